/*
 * Tests WordActivity on a plain dictionary that setUp installs fresh for every test; dir is the
 * folder holding dict.db and fav.db. Articles are opened either by searching in MainActivity
 * through fromMain or by an intent built by hand. The checks read the shown TextViews, the HTML
 * last loaded into the WebView, and the drawable resource behind the favourite button. History and
 * favourites are read straight from fav.db as lists of dict_id.
 */
package ru.dalvibex.ref.enkuen.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/* WordActivity: the article, its favourite button, swipes and Locate */
@RunWith(RobolectricTestRunner.class)
public class WordScreenTest {

	private File dir;
	private MyApplication app;

	@Before
	public void setUp() throws Exception {
		dir = Fixture.install(false);
		app = Fixture.app();
	}

	// MainActivity opens a found word's article in WordActivity, with the page's bridge, and records it to history
	@Test
	public void mainOpensTheArticleOfAFoundWord() throws Exception {
		// Searching "ap" lists Apple in row 0 and Apricot in row 1; Apricot has dict_id 2.
		WordActivity word = fromMain("ap", 1);
		WebView page = (WebView) word.findViewById(R.id.word_webViewHtml);
		assertEquals("Apricot", text(word, R.id.word_wordtextView));
		// The expected page is built with the app's own buildArticleHtml, so only the article's
		// markup is under test and the page template is not.
		assertEquals(app.buildArticleHtml("<descr>zerdelû</descr>", true), html(page));
		assertTrue(page.getSettings().getJavaScriptEnabled());
		assertNotNull(shadowOf(page).getJavascriptInterface("Android"));
		assertEquals(Arrays.asList(2), ids("history"));
		// The grey art means the shown word is not a favourite.
		assertEquals(R.drawable.favoritesgrey, art(word.findViewById(R.id.word_AddFavButton)));
	}

	// the favourite button adds and removes the shown word, in the database and on its art
	@Test
	public void favouriteButtonTogglesTheWord() throws Exception {
		WordActivity word = fromMain("ap", 0);
		View fav = word.findViewById(R.id.word_AddFavButton);
		fav.performClick();
		// Apple, row 0 of "ap", is dict_id 1.
		assertEquals(Arrays.asList(1), ids("favorites"));
		assertEquals(R.drawable.favorites, art(fav));
		fav.performClick();
		assertEquals(Arrays.asList(), ids("favorites"));
		assertEquals(R.drawable.favoritesgrey, art(fav));
	}

	// swipes step through the list the article came from, wrapping at both ends and skipping ids over 100000000
	@Test
	public void swipesWrapAndSkipSpecialIds() throws Exception {
		// The app's database is closed before the encrypted install replaces the dictionary files.
		app.getDatabase().close();
		Fixture.install(true);
		app.getDatabase().addFavorite("apple", "Apple", 1, 1, false);
		// Selection 0 is id 7, the sêv article opened below. Ids above 100000000 must be skipped.
		// With flag true, from 7 the swipe goes to 1 past 100000001, then past 100000002 and wraps
		// back to 7. With false it runs the same steps in reverse.
		app.setDictIds(new ArrayList<Integer>(Arrays.asList(7, 100000001, 1, 100000002)));
		app.setSelection(0);
		Intent intent = new Intent(app, WordActivity.class).putExtra("descrhtml", "<descr>apple</descr>")
				.putExtra("word", "sêv").putExtra("caseword", "sêv").putExtra("direction", 2).putExtra("dictid", 7);
		WordActivity word = Robolectric.buildActivity(WordActivity.class, intent).setup().get();
		View page = word.findViewById(R.id.word_webViewHtml);
		// sêv's article is "apple" and Apple's article is "sêv", so the word and the HTML checks
		// below have to agree crosswise.
		String[] expected = {"Apple", "sêv", "Apple", "sêv"};
		for (int i = 0; i < 4; i++) {
			Fixture.fling(page, 160, 100, i < 2);
			assertEquals(expected[i], text(word, R.id.word_wordtextView));
		}
		assertEquals(app.buildArticleHtml("<descr>apple</descr>", true), html(page));
		Fixture.fling(page, 160, 100, false);
		assertEquals(app.buildArticleHtml("<descr>sêv</descr>", true), html(page));
		assertEquals(R.drawable.favorites, art(word.findViewById(R.id.word_AddFavButton)));
		// Each word shown has one history row, even after it was shown several times.
		assertEquals(Arrays.asList(1, 7), ids("history"));
	}

	// Locate shows and records the word the page asked for; an unknown word closes the screen and stays as pending query
	@Test
	public void locateShowsAFoundWordOrKeepsAnUnknownOne() throws Exception {
		// Searching "mal" shows dict_id 6 in row 0; House, found later, is id 4.
		WordActivity word = fromMain("mal", 0);
		View page = word.findViewById(R.id.word_webViewHtml);
		View bar = word.findViewById(R.id.word_wordtopbar);
		// The page's request fills the search field and shows the top bar; the Locate button then
		// looks the word up.
		Fixture.findword(page, "house");
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("house", text(word, R.id.word_wordSrch));
		word.findViewById(R.id.word_LocateButton).performClick();
		assertEquals("House", text(word, R.id.word_wordtextView));
		assertEquals(app.buildArticleHtml("<descr>mal, xanî</descr>", true), html(page));
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(Arrays.asList(4, 6), ids("history"));

		// "apx" matches no word. The screen closes, writes no history row and keeps the query
		// pending for MainActivity.
		Fixture.findword(page, "apx");
		word.findViewById(R.id.word_LocateButton).performClick();
		assertTrue(word.isFinishing());
		assertEquals(Arrays.asList(4, 6), ids("history"));
		assertTrue(app.hasPendingQuery());
	}

	/* types the query in MainActivity, taps the row and opens the WordActivity it starts, MainActivity paused */
	private WordActivity fromMain(String query, int row) {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		((EditText) main.get().findViewById(R.id.main_searchEditText)).setText(query);
		((ListView) main.get().findViewById(R.id.main_listView)).performItemClick(null, row, 0);
		// The started intent is taken before MainActivity is paused; the intent is then built into
		// a running WordActivity.
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		main.pause();
		return Robolectric.buildActivity(WordActivity.class, intent).setup().get();
	}

	private static String text(WordActivity word, int id) {
		return ((TextView) word.findViewById(id)).getText().toString();
	}

	private static String html(View page) {
		// The article is read from loadDataWithBaseURL. If the page had been loaded any other way
		// this would be null, and .data would throw.
		return shadowOf((WebView) page).getLastLoadDataWithBaseURL().data;
	}

	private static int art(View button) {
		// The background's source resource id tells favorites apart from favoritesgrey; the
		// drawables cannot be compared directly.
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	/* dict_ids in the table of fav.db, ascending */
	private List<Integer> ids(String table) {
		List<Integer> ids = new ArrayList<Integer>();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dir, "fav.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// ORDER BY makes each list ascending, so the checks do not depend on insertion order. The
		// table name is concatenated into the query and is only ever a literal here.
		Cursor c = db.rawQuery("SELECT dict_id FROM " + table + " ORDER BY dict_id", null);
		while (c.moveToNext()) ids.add(c.getInt(0));
		c.close();
		db.close();
		return ids;
	}

}

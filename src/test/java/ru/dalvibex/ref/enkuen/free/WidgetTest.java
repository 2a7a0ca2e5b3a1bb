/*
 * Tests the home-screen widget drawn by WordAppWidgetProvider through Robolectric's
 * ShadowAppWidgetManager, reading the word and article TextViews of the view it renders. The
 * direction is chosen before drawing by storing a string resource's text under the widgetDirection
 * preference. The dictionary comes from Fixture.install, plain or encrypted. The cases are the
 * article of a direction, the error text with no dictionary or no article, a redraw from Next, and
 * a tap that opens WordActivity.
 */
package ru.dalvibex.ref.enkuen.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/* WordAppWidgetProvider added by the host on the home screen */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * This has to match the provider's text character for character, because both error tests
	 * compare against it.
	 */
	private static final String ERROR = "Error while opening database. Please run the dictionary application and check if the dictionary installed.";
	private ShadowAppWidgetManager host;

	@Before
	public void setUp() {
		host = shadowOf(AppWidgetManager.getInstance(Fixture.app()));
	}

	private View widget() {
		// Each call creates a new widget id, so every call draws afresh instead of reusing an
		// earlier view.
		return host.getViewFor(host.createWidget(WordAppWidgetProvider.class, R.layout.word_appwidget));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * The preference holds the resource's text, not its id, so it follows whatever string the
	 * app's resources give.
	 */
	private static void direction(int name) {
		PreferenceManager.getDefaultSharedPreferences(Fixture.app()).edit()
				.putString("widgetDirection", Fixture.app().getString(name)).commit();
	}

	// shows the longest drawn article of the chosen direction, plain and encrypted
	@Test
	public void showsTheLongestArticleOfTheChosenDirection() throws Exception {
		// Both install modes must give the same result. "mal" and the rendered description of
		// Fixture.WORDS[5] are expected as the longest direction-two article in the fixture.
		for (boolean encrypted : new boolean[] {false, true}) {
			Fixture.install(encrypted);
			direction(R.string.direction2);
			View view = widget();
			assertEquals("mal", text(view, R.id.widgetWord));
			// Html.fromHtml(...).toString() drops the markup, so the comparison is against the
			// text the widget shows.
			assertEquals(Html.fromHtml((String) Fixture.WORDS[5][3]).toString(), text(view, R.id.widgetArticle));
		}
	}

	// without a dictionary (no dbpath, or dbpath without dict.db) the widget shows the error text
	@Test
	public void showsTheErrorTextWithoutADictionary() throws Exception {
		// The first pass runs with no dbpath preference. The second runs with dbpath set to
		// files/none, a path that holds no dict.db.
		for (int i = 0; i < 2; i++) {
			View view = widget();
			assertEquals("Error", text(view, R.id.widgetWord));
			assertEquals(ERROR, text(view, R.id.widgetArticle));
			PreferenceManager.getDefaultSharedPreferences(Fixture.app()).edit()
					.putString("dbpath", new File(Fixture.app().getFilesDir(), "none").getPath()).commit();
		}
	}

	// with no article in the chosen direction the draw ends (on a thread of its own, waited for 20 s) and the error text stays
	@Test
	public void showsTheErrorTextWithoutAnArticleInTheDirection() throws Exception {
		File dir = Fixture.install(false);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dir + "/dict.db", null, SQLiteDatabase.OPEN_READWRITE);
		// With every direction-two row deleted, the draw has nothing to pick.
		db.execSQL("DELETE FROM dictionary WHERE direction = 2");
		db.close();
		direction(R.string.direction2);
		// The draw runs on its own daemon thread. If it never ended, get would throw
		// TimeoutException after 20 s, and the daemon flag keeps a stuck thread from holding the
		// JVM open.
		FutureTask<View> draw = new FutureTask<View>(this::widget);
		Thread thread = new Thread(draw);
		thread.setDaemon(true);
		thread.start();
		View view = draw.get(20, TimeUnit.SECONDS);
		assertEquals("Error", text(view, R.id.widgetWord));
		assertEquals(ERROR, text(view, R.id.widgetArticle));
	}

	// the Next button's broadcast makes the provider draw again (here in the newly chosen direction)
	@Test
	public void nextButtonDrawsAgain() throws Exception {
		Fixture.install(false);
		View view = widget();
		// With no widgetDirection stored, any of these four words may be the one shown, so only
		// membership is checked.
		assertTrue(Arrays.asList("Apple", "Apricot", "Book", "House").contains(text(view, R.id.widgetWord)));
		direction(R.string.direction2);
		view.findViewById(R.id.widgetNextButton).performClick();
		// Idling delivers the button's broadcast. The same view object then shows the redraw, now
		// in direction two.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("mal", text(view, R.id.widgetWord));
	}

	// tapping the article opens it in WordActivity, which records it in history and ignores swipes
	@Test
	public void tapOpensTheArticleAndRecordsItInHistory() throws Exception {
		File dir = Fixture.install(false);
		View view = widget();
		view.findViewById(R.id.widgetArticle).performClick();
		// The tap's intent is started from the application, not from an activity, so it is read
		// from the application's shadow.
		Intent intent = shadowOf(Fixture.app()).getNextStartedActivity();
		assertEquals(WordActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("camefromwidget", false));
		WordActivity word = Robolectric.buildActivity(WordActivity.class, intent).setup().get();
		assertEquals(text(view, R.id.widgetWord), text(word.getWindow().getDecorView(), R.id.word_wordtextView));
		SQLiteDatabase fav = SQLiteDatabase.openDatabase(dir + "/fav.db", null, SQLiteDatabase.OPEN_READONLY);
		Cursor history = fav.rawQuery("SELECT dict_id, caseword FROM history", null);
		assertEquals(1, history.getCount());
		history.moveToFirst();
		assertEquals(intent.getIntExtra("dictid", 0), history.getInt(0));
		assertEquals(text(view, R.id.widgetWord), history.getString(1));
		history.close();
		fav.close();
		// The list holds the shown id first with selection 0, so a swipe would reach id 5. The
		// word must still be there afterwards, because a screen opened from the widget ignores
		// swipes.
		Fixture.app().setDictIds(new ArrayList<Integer>(Arrays.asList(intent.getIntExtra("dictid", 0), 5)));
		Fixture.app().setSelection(0);
		Fixture.fling(word.findViewById(R.id.word_webViewHtml), 160, 100, true);
		assertEquals(text(view, R.id.widgetWord), text(word.getWindow().getDecorView(), R.id.word_wordtextView));
	}

}

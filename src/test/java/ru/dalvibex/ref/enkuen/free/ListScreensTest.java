/*
 * Drives the History and Favorites screens that MainActivity's side menu opens, over a fav.db
 * seeded with the same three words in both tables. Each test loops over both screens, and SCREENS
 * turns a short view name into that screen's own id, so the same steps check both. open and back
 * replay the lifecycle order of going to a screen and returning to the main one. The ids helper
 * reads a table straight from fav.db to check what the screens wrote. Screens are driven by item
 * clicks, context menu selections and dialog buttons through Robolectric shadows.
 */
package ru.dalvibex.ref.enkuen.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/* HistoryActivity and FavoritesActivity opened from MainActivity's side menu, and that menu */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

	/* view id prefix and table of each list screen, in side menu order */
	private static final String[][] SCREENS = {{"hist", "history"}, {"fav", "favorites"}};

	/**
	 * Directory filled by Fixture.install; fav.db is opened from it directly.
	 */
	private File dir;
	private MyApplication app;
	/**
	 * Main screen controller kept for the whole test, so open can click its side menu and back can
	 * resume it.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		// false installs the plain dictionary; the returned directory holds fav.db.
		dir = Fixture.install(false);
		app = Fixture.app();
		SQLiteDatabase db = fav();
		for (String table : new String[] {"history", "favorites"}) {
			// Dict ids 1, 3 and 4 get updatetime 1000, 3000 and 4000, so newest first is 4, 3, 1
			// (House, Book, Apple) in both tables; w[1], w[2] and w[4] of each Fixture.WORDS row
			// fill word, caseword and direction.
			for (int id : new int[] {1, 3, 4}) {
				Object[] w = Fixture.WORDS[id - 1];
				db.execSQL("INSERT INTO " + table + " (word, caseword, direction, dict_id, updatetime) VALUES (?, ?, ?, ?, ?)",
						new Object[] {w[1], w[2], w[4], id, id * 1000});
			}
		}
		// The rows are written and the handle closed before MainActivity is set up, so the screens
		// start from this data.
		db.close();
		main = Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void tearDown() throws Exception {
		// Nulls the static player field of org.a.a_2 by reflection, so a value left in it by one
		// test does not reach the next while the class stays loaded.
		Field player = org.a.a_2.class.getDeclaredField("player");
		player.setAccessible(true);
		player.set(null, null);
	}

	// the side menu opens History newest first and Favorites by word; a tap opens the word in WordActivity and records it
	@Test
	public void sideMenuOpensTheListsAndATapOpensTheWordScreen() throws Exception {
		// History rows come newest first (4, 3, 1), Favorites rows by word; row 1 is Book (dict 3)
		// on both, which the tap below opens.
		String[] order = {"[House, Book, Apple]", "[Apple, Book, House]"};
		for (int s = 0; s < 2; s++) {
			ActivityController<? extends Activity> screen = open(s);
			ListView list = (ListView) view(screen.get(), s, "listView");
			assertEquals(order[s], rows(list));
			list.performItemClick(null, 1, 0);
			Intent intent = shadowOf(screen.get()).getNextStartedActivity();
			assertEquals(WordActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals("Book", intent.getStringExtra("caseword"));
			assertEquals("<descr>pirtûk</descr>", intent.getStringExtra("descrhtml"));
			// dictIds holds the ids of the listed rows in list order, and the selection is the
			// tapped position.
			assertEquals(s == 0 ? Arrays.asList(4, 3, 1) : Arrays.asList(1, 3, 4), app.dictIds);
			assertEquals(1, (int) app.getSelection());
			// The tap records Book in history with a newer time, so id 3 moves ahead of 4 and 1,
			// and stays there after the second screen's tap.
			assertEquals(Arrays.asList(3, 4, 1), ids("history"));
			back(screen);
		}
	}

	// beside the list a tap shows the article; the favourite, full-screen and speech buttons act on it; a swipe back wraps to the last word
	@Test
	public void articleBesideTheListAndItsButtons() throws Exception {
		// With the article shown beside the list, a tap fills the right-hand pane that the checks
		// below read.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showArticleNearList", true).commit();
		Fixture.online();
		// Per screen: display word, lowercase word, article, dict id of row 0, and the word a
		// swipe back reaches; from the first row it wraps to the last, House to Apple in History
		// and Apple to House in Favorites.
		String[][] first = {{"House", "house", "<descr>mal, xanî</descr>", "4", "Apple"}, {"Apple", "apple", "<descr>sêv</descr>", "1", "House"}};
		for (int s = 0; s < 2; s++) {
			String[] w = first[s];
			int id = Integer.parseInt(w[3]);
			ActivityController<? extends Activity> screen = open(s);
			Activity a = screen.get();
			ListView list = (ListView) view(a, s, "listView");
			list.performItemClick(null, 0, 0);
			assertEquals(View.VISIBLE, view(a, s, "rightLinearLayout").getVisibility());
			assertEquals(w[0], text(a, s, "wordtextView"));
			assertEquals(app.buildArticleHtml(w[2], true), html(a, s));

			View fav = view(a, s, "AddFavButton");
			// Every seeded word starts as a favourite. The first press removes it and greys the
			// button. History keeps 3 rows because it lists the history table, while Favorites
			// drops to 2. The second press restores the row.
			assertEquals(R.drawable.favorites, art(fav));
			fav.performClick();
			assertFalse(ids("favorites").contains(id));
			assertEquals(R.drawable.favoritesgrey, art(fav));
			assertEquals(s == 0 ? 3 : 2, list.getCount());
			fav.performClick();
			assertTrue(ids("favorites").contains(id));
			assertEquals(3, list.getCount());

			view(a, s, "FullScreenButton").performClick();
			// Full screen starts an activity carrying the shown word's dict id.
			assertEquals(id, shadowOf(a).getNextStartedActivity().getIntExtra("dictid", 0));
			view(a, s, "SpeechButton").performClick();
			// Speech gets the lowercase form w[1], not the displayed w[0].
			assertEquals(w[1], org.a.a_2.a(a).text);
			// Runs queued main-looper work before the word view's window position is read for the
			// fling.
			shadowOf(Looper.getMainLooper()).idle();
			int[] at = new int[2];
			view(a, s, "wordtextView").getLocationInWindow(at);
			// The fling starts 5 px inside the word view's top-left corner.
			Fixture.fling(a.getWindow().getDecorView(), at[0] + 5, at[1] + 5, false);
			assertEquals(w[4], text(a, s, "wordtextView"));
			back(screen);
		}
	}

	// Locate beside the list shows and records the word the page asked for; on an unknown word it closes the screen
	@Test
	public void locateBesideTheListShowsAFoundWordOrCloses() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showArticleNearList", true).commit();
		for (int s = 0; s < 2; s++) {
			ActivityController<? extends Activity> screen = open(s);
			Activity a = screen.get();
			((ListView) view(a, s, "listView")).performItemClick(null, 0, 0);
			View bar = view(a, s, "wordlocatebar");
			// Fixture.findword has the page ask for "mal", which shows the locate bar holding that
			// word.
			Fixture.findword(view(a, s, "webViewHtml"), "mal");
			assertEquals(View.VISIBLE, bar.getVisibility());
			assertEquals("mal", text(a, s, "wordSrch"));
			view(a, s, "LocateButton").performClick();
			assertEquals("mal", text(a, s, "wordtextView"));
			// "mal" is Fixture.WORDS row 5, dict id 6, so its article replaces the tapped one and
			// id 6 heads history.
			assertEquals(app.buildArticleHtml(Fixture.WORDS[5][3].toString(), true), html(a, s));
			assertEquals(View.GONE, bar.getVisibility());
			assertEquals(6, (int) ids("history").get(0));

			// An unknown word makes Locate close the screen instead of showing anything.
			Fixture.findword(view(a, s, "webViewHtml"), "malx");
			view(a, s, "LocateButton").performClick();
			assertTrue(a.isFinishing());
			back(screen);
		}
	}

	// the context menu removes one word and clears all; the side menu's clear item asks first, then clears database and list
	@Test
	public void contextMenuAndSideMenuRemoveAndClear() throws Exception {
		for (int s = 0; s < 2; s++) {
			String table = SCREENS[s][1];
			ActivityController<? extends Activity> screen = open(s);
			Activity a = screen.get();
			ListView list = (ListView) view(a, s, "listView");
			// Item 0 removes the first row: House (4) in History, Apple (1) in Favorites.
			contextItem(a, list, 0);
			assertEquals(2, list.getCount());
			assertFalse(ids(table).contains(s == 0 ? 4 : 1));

			((ListView) view(a, s, "SideMenuLeftListView")).performItemClick(null, 2, 0);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals(2, ids(table).size());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Arrays.asList(), ids(table));
			assertEquals(0, list.getCount());

			// Words added while the screen is paused appear once it resumes. Adding Book to both
			// tables lets the same steps fit either screen.
			screen.pause();
			app.getDatabase().addFavorite("book", "Book", 1, 3, false);
			app.getDatabase().addHistory("book", "Book", 1, 3, false);
			screen.resume();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, list.getCount());
			// Item 1 clears the whole table.
			contextItem(a, list, 1);
			assertEquals(Arrays.asList(), ids(table));
			assertEquals(0, list.getCount());

			// the menu redrawn without the clear item: its old place is Settings now, which asks nothing
			NavigationMenu menu = s == 0 ? ((HistoryActivity) a).sideMenu : ((FavoritesActivity) a).sideMenu;
			menu.updateMenu(true, true, true, true, false, false);
			// The latest dialog is kept so the Settings click can be shown to create no new one.
			dialog = ShadowAlertDialog.getLatestAlertDialog();
			((ListView) view(a, s, "SideMenuLeftListView")).performItemClick(null, 2, 0);
			assertEquals(Preferences.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
			assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
			back(screen);
		}
	}

	// removing another favourite through the context menu leaves the shown article, its button and its next press as they were
	@Test
	public void contextMenuRemovesAnotherFavoriteAndKeepsTheShownArticle() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showArticleNearList", true).commit();
		Activity a = open(1).get();
		ListView list = (ListView) view(a, 1, "listView");
		// Row 1, Book (3), is shown. Removing row 0, Apple (1), leaves 4 and 3 newest first and
		// keeps the button filled. The next press therefore removes Book, not Apple.
		list.performItemClick(null, 1, 0);
		contextItem(a, list, 0);
		assertEquals(Arrays.asList(4, 3), ids("favorites"));
		View fav = view(a, 1, "AddFavButton");
		assertEquals(R.drawable.favorites, art(fav));
		fav.performClick();
		assertEquals(Arrays.asList(4), ids("favorites"));
	}

	/* clicks the side menu item of the screen in MainActivity and opens the screen it starts, MainActivity paused */
	private ActivityController<? extends Activity> open(int s) throws Exception {
		((ListView) main.get().findViewById(R.id.main_SideMenuLeftListView)).performItemClick(null, s, 0);
		// Side menu position picks the screen, 0 History and 1 Favorites; the screen is built from
		// the started intent itself, so it gets its extras.
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		// MainActivity is paused, as Android does when another screen covers it.
		main.pause();
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
	}

	/**
	 * Returns in Android's order: the leaving screen pauses, the main screen resumes, then the
	 * leaving screen stops and is destroyed.
	 */
	private void back(ActivityController<? extends Activity> screen) {
		screen.pause();
		main.resume();
		screen.stop().destroy();
	}

	/* long-presses the first row and picks the context menu item */
	private static void contextItem(Activity a, ListView list, int item) {
		// Only the first row is long-pressed; the menu info below gives position 0 whichever item
		// is picked.
		View row = list.getChildAt(0);
		assertTrue(list.showContextMenuForChild(row));
		final ContextMenuInfo info = new AdapterContextMenuInfo(row, 0, 0);
		// The RoboMenuItem id is the item to run, and its getMenuInfo is overridden so the
		// selection carries the row's info at position 0.
		a.onContextItemSelected(new RoboMenuItem(item) {
			public ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	private static View view(Activity a, int s, String name) {
		// Resolves the id by name, e.g. "listView" on screen 0 becomes hist_listView, so one
		// helper serves both layouts.
		return a.findViewById(a.getResources().getIdentifier(SCREENS[s][0] + "_" + name, "id", a.getPackageName()));
	}

	private static String text(Activity a, int s, String name) {
		return ((TextView) view(a, s, name)).getText().toString();
	}

	private static String html(Activity a, int s) {
		// Article HTML last passed to loadDataWithBaseURL.
		return shadowOf((WebView) view(a, s, "webViewHtml")).getLastLoadDataWithBaseURL().data;
	}

	private static int art(View button) {
		// Resource id the background was created from, which tells the filled favourites icon from
		// the grey one.
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	private static String rows(ListView list) {
		List<Object> rows = new ArrayList<Object>();
		// Adapter items as strings, e.g. [House, Book, Apple].
		for (int i = 0; i < list.getCount(); i++) rows.add(list.getItemAtPosition(i));
		return rows.toString();
	}

	private SQLiteDatabase fav() {
		// Opened read-write on each call; every caller here closes it.
		return SQLiteDatabase.openDatabase(new File(dir, "fav.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	/* dict_ids in the table of fav.db, newest first */
	private List<Integer> ids(String table) {
		List<Integer> ids = new ArrayList<Integer>();
		SQLiteDatabase db = fav();
		Cursor c = db.rawQuery("SELECT dict_id FROM " + table + " ORDER BY updatetime DESC", null);
		while (c.moveToNext()) ids.add(c.getInt(0));
		c.close();
		db.close();
		return ids;
	}

}

/*
 * Exercises MainActivity over a fresh install in each test. It covers typed searches and the
 * direction filter, opening an article, the prefix fallback after a failed Locate in WordActivity,
 * browsing a reference book, and the launch counter kept in the apprater preferences. Helpers read
 * the list through its adapter's row views and tap rows with those views. visit replays the
 * lifecycle order in which the article screen covers and uncovers the main one. writeReference
 * swaps the dictionary file for a small sectioned book before MainActivity opens it.
 */
package ru.dalvibex.ref.enkuen.free;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/* MainActivity on an installed dictionary: search, open, pending query, reference browsing, rate dialog */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * One day in milliseconds, used to backdate the first launch.
	 */
	static final long DAY = 86400000L;
	MyApplication app;

	@Before
	public void setUp() {
		// Each test does its own install, since each picks a plain, encrypted or reference
		// dictionary.
		app = Fixture.app();
	}

	// search: a typed prefix lists its words, the direction button filters them, an empty query empties the list
	@Test
	public void searchListsPrefixMatchesInTheChosenDirection() throws Exception {
		Fixture.install(false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Button direction = main.findViewById(R.id.main_DirectionButton);
		// With "A", all three words match, so the button starts on both directions.
		main.searchText.setText("A");
		assertEquals(asList("Apple", "Apricot", "av"), rows(main));
		String[] labels = {app.getString(R.string.direction1), app.getString(R.string.direction2), app.getString(R.string.directionboth)};
		List<?>[] lists = {asList("Apple", "Apricot"), asList("av"), asList("Apple", "Apricot", "av")};
		// Each press moves on one step: direction 1 keeps Apple and Apricot, direction 2 keeps av,
		// then both brings back all three.
		for (int i = 0; i < 3; i++) {
			direction.performClick();
			assertEquals(labels[i], direction.getText().toString());
			assertEquals(lists[i], rows(main));
		}
		// A blank query counts as empty, so the list empties.
		main.searchText.setText(" ");
		assertEquals(0, rows(main).size());
	}

	// open: tapping a row opens WordActivity with the row's (encrypted) article and records it in history
	@Test
	public void tappingARowOpensItsArticleAndRecordsIt() throws Exception {
		Fixture.install(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With "ap" the rows are Apple (dict 1) and Apricot (dict 2); row 1 is opened.
		main.searchText.setText("ap");
		Bundle b = open(main, 1).getExtras();
		assertEquals("<descr>zerdelû</descr>", b.getString("descrhtml"));
		// The extras carry the article as readable HTML, the word in both cases, direction 1, dict
		// id 2, parent 0 and a false widget flag.
		assertEquals("apricot|Apricot|1|2|0|false", b.getString("word") + "|" + b.getString("caseword") + "|" + b.getInt("direction")
				+ "|" + b.getInt("dictid") + "|" + b.getInt("parentid") + "|" + b.getBoolean("camefromwidget"));
		// dictIds holds the listed ids in order, and the selection is the tapped row.
		assertEquals(asList(1, 2), app.dictIds);
		assertEquals(1, (int) app.getSelection());
		assertEquals(asList("apricot|Apricot|2"), history());
	}

	// pending query: Locate of an unknown word closes the article, the main screen then shows the longest matching prefix
	@Test
	public void failedLocateShowsTheNearestWordsOnReturn() throws Exception {
		Fixture.install(false);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		c.get().searchText.setText("book");
		// Locate of "apz" fails and WordActivity finishes. By the time visit returns, the main
		// screen has turned the pending query into its longest matching prefix "ap", filled the
		// search box with it and consumed the query.
		visit(c, open(c.get(), 0), word -> {
			Fixture.findword(word.findViewById(R.id.word_webViewHtml), "apz");
			word.findViewById(R.id.word_LocateButton).performClick();
			assertTrue(word.isFinishing());
		});
		assertEquals("ap", c.get().searchText.getText().toString());
		assertEquals(asList("Apple", "Apricot"), rows(c.get()));
		assertFalse(app.hasPendingQuery());
	}

	// reference mode: sections then articles, into sections and back up one level (also after an article), title search, then the words index (nothing for punctuation)
	@Test
	public void referenceModeBrowsesSectionsAndSearchesTheWordsIndex() throws Exception {
		// Reference mode is set before MainActivity is built, and the direction button is hidden
		// in it.
		writeReference(Fixture.install(false));
		app.reference = true;
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		assertEquals(View.GONE, main.findViewById(R.id.main_DirectionButton).getVisibility());
		// The top level lists the children of Contents (parent 1) by ordernum: section Grammar
		// (1), then article Alphabet (2).
		assertEquals(asList("Grammar", "Alphabet"), rows(main));
		tap(main, 0);
		assertEquals(asList("Verbs", "Tenses"), rows(main));
		tap(main, 0);
		assertEquals(asList("Irregular verbs"), rows(main));
		// Inside Verbs only Irregular verbs is listed; back goes up one level.
		main.onBackPressed();
		assertEquals(asList("Verbs", "Tenses"), rows(main));
		// Row 1 under Grammar is the article Tenses (11, parent 2).
		Intent article = open(main, 1);
		Bundle b = article.getExtras();
		assertEquals("<p>past, present</p>|11|2", b.getString("descrhtml") + "|" + b.getInt("dictid") + "|" + b.getInt("parentid"));
		// Sections enter dictIds as 100000000 plus their id, so Verbs (3) is 100000003 beside the
		// article's own 11. History stores the section path and title as caseword.
		assertEquals(asList(100000003, 11), app.dictIds);
		assertEquals(asList("tenses|Grammar  |  Tenses|11"), history());
		// Returning from the article leaves the Grammar level in place.
		visit(c, article, word -> { });
		main.searchText.setText("Tense");
		assertEquals(asList("Tenses"), rows(main));
		main.searchText.setText("");
		assertEquals(asList("Verbs", "Tenses"), rows(main));
		main.onBackPressed();
		assertEquals(asList("Grammar", "Alphabet"), rows(main));
		// At the top, "Past" goes through the index tables: structwords leads to section Verbs (3)
		// and words leads to article Irregular verbs (12). Punctuation alone finds nothing.
		main.searchText.setText("Past");
		assertEquals(asList("Verbs", "Irregular verbs"), rows(main));
		main.searchText.setText("?!");
		assertEquals(asList(), rows(main));
		main.searchText.setText("");
		// Back at the top level closes the screen.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	// rate dialog: due from the 25th launch once three days have passed since the first; "No thanks" stops it for good
	@Test
	public void rateDialogIsDueOnTheTwentyFifthLaunchAfterThreeDays() throws Exception {
		Fixture.install(false);
		SharedPreferences rater = app.getSharedPreferences("apprater", 0);
		long now = System.currentTimeMillis();
		// A first launch sets the count to 1 and stamps the first launch time.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		assertEquals(1, rater.getLong("launch_count", 0));
		assertTrue(rater.getLong("date_firstlaunch", 0) >= now);
		// A stored 23 makes this the 24th launch, which is too early even after four days.
		assertEquals(0, launch(rater, 23, now - 4 * DAY));
		// The 25th launch, but still one minute short of three days.
		assertEquals(0, launch(rater, 24, now - 3 * DAY + 60000));
		// One second past three days shows the dialog; launch counts every dialog shown so far in
		// the test, hence 1.
		assertEquals(1, launch(rater, 24, now - 3 * DAY - 1000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		find(dialog.getWindow().getDecorView(), app.getString(R.string.nothanks)).performClick();
		assertFalse(dialog.isShowing());
		// After "No thanks", even launch 100 after nine days adds nothing, so the total stays 1.
		assertEquals(1, launch(rater, 99, now - 9 * DAY));
		assertTrue(rater.getBoolean("dontshowagain", false));
	}

	private interface Step {
		void on(WordActivity word) throws Exception;
	}

	/* the article screen opens over the main screen, does the step and closes, in Android's lifecycle order */
	private static void visit(ActivityController<MainActivity> c, Intent article, Step step) throws Exception {
		// Main is stopped, not only paused, so coming back runs its restart path.
		c.pause().stop();
		ActivityController<WordActivity> w = Robolectric.buildActivity(WordActivity.class, article).setup();
		step.on(w.get());
		w.get().finish();
		w.pause();
		c.restart().resume();
		w.stop().destroy();
	}

	/**
	 * Backdates the stored count and first-launch time, runs one full launch, and returns how many
	 * dialogs the whole test has shown so far.
	 */
	private static int launch(SharedPreferences rater, long count, long first) {
		rater.edit().putLong("launch_count", count).putLong("date_firstlaunch", first).commit();
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		return ShadowDialog.getShownDialogs().size();
	}

	/**
	 * Depth-first search for a TextView with exactly this text; returns null when none matches.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	private static List<String> rows(MainActivity main) {
		ListView list = main.findViewById(R.id.main_listView);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row's view is built through the adapter, so the check sees the label text as
			// displayed.
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.row_rowlabel)).getText().toString());
		}
		return rows;
	}

	private static void tap(MainActivity main, int position) {
		ListView list = main.findViewById(R.id.main_listView);
		// The built row view is passed as the clicked view, and the position doubles as the row
		// id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static Intent open(MainActivity main, int position) {
		tap(main, position);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(WordActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	private List<String> history() {
		List<String> rows = new ArrayList<String>();
		// word|caseword|dict_id per history row, in the cursor's order.
		Cursor c = app.getDatabase().getHistory();
		while (c.moveToNext()) rows.add(c.getString(c.getColumnIndex("word")) + "|" + c.getString(c.getColumnIndex("caseword")) + "|" + c.getInt(c.getColumnIndex("dict_id")));
		c.close();
		return rows;
	}

	/* a reference book: Contents > Grammar > Verbs, articles in each, and a words index */
	private static void writeReference(File dir) {
		File file = new File(dir, "dict.db");
		// The installed dictionary file is deleted first, so the reference tables go into a fresh
		// database.
		file.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// structure holds the sections Contents 1 > Grammar 2 > Verbs 3. dictionary holds the
		// articles with their parent section and order. words/wordsindex map index words to
		// articles, and structwords/structwordsindex map them to sections.
		for (String sql : new String[] {
			"CREATE TABLE structure (_id INTEGER PRIMARY KEY, name, casename, parentid INTEGER, ordernum INTEGER, searchable INTEGER)",
			"CREATE TABLE dictionary (_id INTEGER PRIMARY KEY, word, caseword, descr, direction INTEGER, parentid INTEGER, ordernum INTEGER, searchable INTEGER)",
			"CREATE TABLE words (_id INTEGER PRIMARY KEY, word)",
			"CREATE TABLE wordsindex (wordid INTEGER, articleid INTEGER)",
			"CREATE TABLE structwords (_id INTEGER PRIMARY KEY, word)",
			"CREATE TABLE structwordsindex (structid INTEGER, wordid INTEGER)",
			"INSERT INTO structure VALUES (1, 'contents', 'Contents', 0, 0, 0), (2, 'grammar', 'Grammar', 1, 1, 1), (3, 'verbs', 'Verbs', 2, 1, 1)",
			"INSERT INTO dictionary VALUES (10, 'alphabet', 'Alphabet', '<p>a, b</p>', 0, 1, 2, 1), (11, 'tenses', 'Tenses', '<p>past, present</p>', 0, 2, 2, 1),"
					+ " (12, 'irregular verbs', 'Irregular verbs', '<p>go, went</p>', 0, 3, 1, 1)",
			"INSERT INTO words VALUES (1, 'tense'), (2, 'past')",
			"INSERT INTO wordsindex VALUES (1, 12), (2, 12)",
			"INSERT INTO structwords VALUES (1, 'past')",
			"INSERT INTO structwordsindex VALUES (3, 1)"}) {
			db.execSQL(sql);
		}
		db.close();
	}

}

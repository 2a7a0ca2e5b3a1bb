/*
 * Opens screens by their side menu label and checks Preferences and the information screen. It
 * then picks list values in Preferences and follows their effect into the article screen. fromMenu
 * finds the item by its text and builds whatever activity the click started, so the tests do not
 * depend on menu positions. The article checks read the window background, the word colour and the
 * HTML last loaded into the web view.
 */
package ru.dalvibex.ref.enkuen.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/* Settings and information screens opened from the side menu, and what the chosen settings change */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	MyApplication app;
	ActivityController<MainActivity> controller;
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		Fixture.install(false);
		app = Fixture.app();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	// side menu: settings opens Preferences, which stores the defaults the code reads, and information opens InfoActivity with its text and link
	@Test
	public void sideMenuOpensSettingsAndInformation() throws Exception {
		assertTrue(fromMenu(R.string.settings) instanceof Preferences);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		// Each fallback here is null or differs from the expected value, so the assertion holds
		// only if opening Preferences stored every default.
		assertEquals("2|20|true|false|true|" + app.getString(R.string.direction1), sp.getString("listTheme", null) + "|" + sp.getString("fontsize", null)
				+ "|" + sp.getBoolean("useEmbeddedFont", false) + "|" + sp.getBoolean("showFullScreen", true) + "|" + sp.getBoolean("webviewZoom", false)
				+ "|" + sp.getString("widgetDirection", null));
		// This key gets no stored default.
		assertFalse(sp.contains("showArticleNearList"));

		Activity info = fromMenu(R.string.information);
		// The info text is the first child of the content view.
		TextView text = (TextView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(text.getText().toString().startsWith("English-Kurdish Dictionary Free"));
		URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
		assertEquals("market://details?id=ru.dalvibex.ref.enkuen", links[0].getURL());
		// A URL span together with LinkMovementMethod makes the link tappable.
		assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
	}

	// a theme and font size chosen in Preferences colour the article screen and size its article
	@Test
	public void chosenThemeAndFontSizeStyleTheArticleScreen() throws Exception {
		Preferences settings = (Preferences) fromMenu(R.string.settings);
		// Values are picked by display entry and take effect in the article screen opened
		// afterwards.
		choose(settings, "listTheme", "Orange");
		choose(settings, "fontsize", "24");
		main.searchText.setText("book");
		ListView list = main.findViewById(R.id.main_listView);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Main is paused before the article screen is built from the intent it started.
		controller.pause();
		WordActivity word = Robolectric.buildActivity(WordActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		assertEquals(((ColorDrawable) app.getDrawable(R.drawable.mainbg_orange_ics)).getColor(),
				((ColorDrawable) shadowOf(word.getWindow()).getBackgroundDrawable()).getColor());
		assertEquals(app.getColor(R.color.orangeword), ((TextView) word.findViewById(R.id.word_wordtextView)).getCurrentTextColor());
		String html = shadowOf((WebView) word.findViewById(R.id.word_webViewHtml)).getLastLoadDataWithBaseURL().data;
		String descr = app.getString(R.string.orangedescr);
		// Font size 24 appears in the article style as 18.0pt, three quarters of the chosen value.
		assertTrue(html, html.contains("color:" + descr + "; font-size: 18.0pt;"));
		assertTrue(html, html.contains("<body bgcolor=\"" + app.getString(R.string.orangebg) + "\"><font color=" + descr + ">pirtûk</font>"));
		File font = new File(app.getFilesDir(), "code2000.ttf");
		// The embedded font file sits in the app's files directory, is non-empty and is referenced
		// by a file URL.
		assertTrue(html.contains("url('file://" + font.getAbsolutePath() + "')") && font.length() > 0);
	}

	private Activity fromMenu(int item) throws Exception {
		ListView side = main.findViewById(R.id.main_SideMenuLeftListView);
		for (int i = 0; i < side.getCount(); i++) {
			// Clicks any item whose text matches the label; with no match nothing starts and next
			// is null.
			if (side.getAdapter().getItem(i).equals(app.getString(item))) side.performItemClick(side.getAdapter().getView(i, null, side), i, i);
		}
		Intent next = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
	}

	@SuppressWarnings("deprecation")
	private static void choose(Preferences settings, String key, String entry) {
		ListPreference list = (ListPreference) settings.findPreference(key);
		for (int i = 0; i < list.getEntries().length; i++) {
			// Entries are matched by display text; setValueIndex stores the matching value, and no
			// match leaves the value unchanged.
			if (list.getEntries()[i].toString().equals(entry)) list.setValueIndex(i);
		}
	}

}

/*
 * Robolectric tests of DBCopyActivity, the screen that downloads, unzips and sets up the
 * dictionary. setUp points a MirrorServer at an empty temporary folder, uses it as the proxy, and
 * reports a connected network and a mounted card. serve then fills the folder with a zipped test
 * dictionary and a matching config. install opens the screen, checks a storage choice, presses
 * Install, and pumps the looper until the screen finishes or shows the copy error. Each test then
 * asserts on the final state: preferences, files in the target folder, the started activity and
 * the request URLs the mirror logged.
 */
package ru.dalvibex.ref.enkuen.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mirror.MirrorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/* DBCopyActivity installs the dictionary from the mirrors (the mirror stand-in serves what each test makes) */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File served;
	private MirrorServer mirror;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		served = tmp.newFolder();
		mirror = new MirrorServer(served);
		mirror.useAsProxy();
		Fixture.online();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		prefs = PreferenceManager.getDefaultSharedPreferences(Fixture.app());
	}

	@After
	public void tearDown() {
		mirror.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/* serves dict.db.zip holding the test dictionary as entry, and a config announcing version and the real sizes */
	private void serve(String entry, int version) throws Exception {
		// The caller names the entry, so a test can serve a zip whose only entry is not dict.db or
		// points outside the folder.
		File db = Fixture.writeDictionary(tmp.newFolder(), false);
		File zip = new File(served, "dict.db.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry(entry));
		out.write(Files.readAllBytes(db.toPath()));
		out.close();
		// The announced sizes are the real lengths of dict.db and of the zip.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n" + item("dbversion", version)
				+ item("dictdbsize", db.length()) + item("dictdbzipsize", zip.length()) + item("imagessize", 0) + "</resources>\n";
		Files.write(new File(served, "dictshortinfo.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	private static String item(String name, long value) {
		return "\t<string name=\"" + name + "\">" + value + "</string>\n";
	}

	private static String text(DBCopyActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/* presses Install with the radio button checked; waits until the screen moves on or shows an error */
	private DBCopyActivity install(int radio) throws Exception {
		final DBCopyActivity activity = Robolectric.buildActivity(DBCopyActivity.class).setup().get();
		((RadioButton) activity.findViewById(radio)).setChecked(true);
		activity.findViewById(R.id.dbc_buttonInstall).performClick();
		final String error = activity.getString(R.string.copydberror);
		// Finishing means the install succeeded and started MainActivity; the copydberror status
		// means it failed; anything else runs into idleUntil's 20-second limit.
		Fixture.idleUntil(() -> activity.isFinishing() || error.equals(text(activity, R.id.dbc_status)));
		return activity;
	}

	/* Install to phone memory and to the card: the config's version (not the bundled one, with its own sizes) is downloaded, unzipped, fav.db copied, dbpath saved, the recorded update cleared, MainActivity opened */
	@Test
	public void installsTheAnnouncedVersionToPhoneMemoryAndCard() throws Exception {
		serve("dict.db", 9);
		// Phone memory is the databases folder beside files; the card target is
		// Android/data/<package> under the external files folder.
		String phone = new File(Fixture.app().getFilesDir().getParentFile(), "databases").getPath();
		String card = new File(Fixture.app().getExternalFilesDir(null), "Android/data/" + Fixture.app().getPackageName()).getPath();
		for (Object[] place : new Object[][] {{R.id.dbc_memRadioButton, phone}, {R.id.dbc_cardRadioButton, card}}) {
			// Clearing first makes each target start with no dbpath. The recorded zip size is 3 <<
			// 20 = 3,145,728 bytes, which the form shows as 3.00 MB instead of the served zip's
			// own size.
			prefs.edit().clear().putInt("updated_dbversion", 9).putInt("updated_dictdbsize", 5 << 20)
					.putInt("updated_dictdbzipsize", 3 << 20).putInt("updated_imagessize", 0).commit();
			// Only this run's requests remain, so the last one is its download.
			mirror.requests.clear();
			DBCopyActivity activity = install((Integer) place[0]);
			assertTrue(text(activity, R.id.dbc_zipsizetext), text(activity, R.id.dbc_zipsizetext).endsWith("3.00 MB"));
			assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			String dir = (String) place[1];
			assertEquals(dir, prefs.getString("dbpath", ""));
			assertTrue(prefs.getBoolean("basewascreated", false));
			// The -1 default tells a stored 0 apart from a missing key.
			assertEquals(0, prefs.getInt("updated_dbversion", -1));
			assertTrue(new File(dir, "fav.db").length() > 0);
			assertFalse(new File(dir, "dict.db.zip").exists());
			SQLiteDatabase db = SQLiteDatabase.openDatabase(dir + "/dict.db", null, SQLiteDatabase.OPEN_READONLY);
			assertEquals(Fixture.WORDS.length, DatabaseUtils.queryNumEntries(db, "dictionary"));
			db.close();
			String last = mirror.requests.get(mirror.requests.size() - 1);
			// The download URL carries the announced version 9.
			assertTrue(last, last.endsWith("/enkuen/9/dict.db.zip"));
		}
	}

	/* A zip without dict.db, one whose entry leaves the folder (nothing written there), and all three mirrors failing: the form shows copydberror and offers Install again */
	@Test
	public void zipWithoutDictionaryAndFailingMirrorsOfferInstallAgain() throws Exception {
		serve("words.db", 1);
		assertOfferedAgain(install(R.id.dbc_cardRadioButton));
		// An entry named ../dict.db would land in the target's parent; the check below shows
		// nothing was written there.
		serve("../dict.db", 1);
		assertOfferedAgain(install(R.id.dbc_cardRadioButton));
		assertFalse(new File(Fixture.app().getExternalFilesDir(null), "Android/data/dict.db").exists());
		// With the zip gone, every mirror fails; each of the three is asked exactly once, in any
		// order, and basewascreated stays unset.
		new File(served, "dict.db.zip").delete();
		mirror.requests.clear();
		assertOfferedAgain(install(R.id.dbc_cardRadioButton));
		List<String> hosts = new ArrayList<String>();
		for (String url : mirror.requests) if (url.endsWith("dict.db.zip")) hosts.add(URI.create(url).getHost());
		assertEquals(3, hosts.size());
		assertEquals(new HashSet<String>(Arrays.asList("www.primary-mirror.example", "www.secondary-mirror.example",
				"files.backup-mirror.example")), new HashSet<String>(hosts));
		assertFalse(prefs.getBoolean("basewascreated", false));
	}

	/**
	 * After a failure the screen stays open, starts nothing and shows an enabled Install button
	 * again.
	 */
	private static void assertOfferedAgain(DBCopyActivity activity) {
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		Button install = activity.findViewById(R.id.dbc_buttonInstall);
		assertEquals(activity.getString(R.string.install), install.getText().toString());
		assertTrue(install.isEnabled());
	}

	/* An installed valid dictionary opens MainActivity at once and gets a missing fav.db back; one left on the card is adopted; an empty one shows the form */
	@Test
	public void installedDictionaryGoesStraightToMainActivity() throws Exception {
		// With a valid install and fav.db deleted, the screen restores fav.db, opens MainActivity
		// and makes no mirror request.
		File dir = Fixture.install(false);
		new File(dir, "fav.db").delete();
		assertOpensMain();
		assertTrue(new File(dir, "fav.db").length() > 0);
		assertTrue(mirror.requests.isEmpty());

		// With preferences cleared, a dictionary left in the card folder is found, saved as dbpath
		// and given a fav.db.
		prefs.edit().clear().commit();
		File card = new File(Environment.getExternalStorageDirectory(), "Android/data/" + Fixture.app().getPackageName());
		Fixture.writeDictionary(card, false);
		assertOpensMain();
		assertEquals(card.getPath(), prefs.getString("dbpath", ""));
		assertTrue(prefs.getBoolean("basewascreated", false));
		assertTrue(new File(card, "fav.db").length() > 0);

		// An empty dict.db does not count as installed, so the form stays open with Install
		// enabled.
		Files.write(new File(card, "dict.db").toPath(), new byte[0]);
		DBCopyActivity form = Robolectric.buildActivity(DBCopyActivity.class).setup().get();
		assertFalse(form.isFinishing());
		assertTrue(form.findViewById(R.id.dbc_buttonInstall).isEnabled());
	}

	/**
	 * setup runs the screen to resume; a valid dictionary must make it finish at once and start
	 * MainActivity.
	 */
	private static void assertOpensMain() {
		DBCopyActivity activity = Robolectric.buildActivity(DBCopyActivity.class).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

}

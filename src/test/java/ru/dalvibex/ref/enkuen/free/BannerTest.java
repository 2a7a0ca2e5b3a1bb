/*
 * Robolectric tests for the free build's banner rotation and its remote ad and update settings.
 * Each test starts from the plain dictionary Fixture installs. It drives MainActivity through its
 * lifecycle with an ActivityController and advances the main looper's clock with idleFor, so the
 * rotator's delayed work runs. It then inspects app.bannerRotator and the ads container. Config
 * downloads go through a local HTTP proxy: either the MirrorServer serving a temporary folder, or
 * an HttpServer that answers by requested host. tearDown stops whichever server a test started and
 * clears the JVM proxy properties, so a later test in the same JVM does not send requests to a
 * stopped proxy.
 */
package ru.dalvibex.ref.enkuen.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import mirror.MirrorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/* The free version's banners (BannerRotator, ReaderSlot, the three banners) and the remote settings (AdConfigLoader) */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {

	/**
	 * The config hosts in the order the loader asks them; when the primary answers 404, the
	 * fallback test expects exactly these two, primary first.
	 */
	private static final String PRIMARY = "www.config-primary.example", BACKUP = "www.config-backup.example";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private MyApplication app;
	private SharedPreferences prefs;
	private MirrorServer mirror;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Each test begins with the plain dictionary installed and dbpath saved, so MainActivity's
		// database calls find a dictionary; the fetch test replaces it with an encrypted one.
		Fixture.install(false);
		app = Fixture.app();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@After
	public void tearDown() {
		if (mirror != null) mirror.stop();
		if (server != null) server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/* a dictshortinfo.xml; the sizes are version * 1000, * 100, * 10 */
	private static String config(int version, String id, int weight) {
		// Sizes follow the version: version 7 gives 7000, 700 and 70, which the fetch test checks.
		// The same id fills all three ad id entries, and the same weight fills both weight
		// entries.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n" + item("dbversion", version) + item("dictdbsize", version * 1000)
				+ item("dictdbzipsize", version * 100) + item("imagessize", version * 10) + item("mopubweight", weight) + item("mobfoxweight", weight)
				+ item("mopubid320android", id) + item("mopubid728android", id) + item("mobfoxidandroid", id) + "</resources>\n";
	}

	private static String item(String name, Object value) {
		return "\t<string name=\"" + name + "\">" + value + "</string>\n";
	}

	/**
	 * Runs the main looper tasks that fall due within ms milliseconds of simulated time, so
	 * rotation and fade timers fire without real waiting.
	 */
	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private RelativeLayout ads(MainActivity main) {
		return main.findViewById(R.id.main_adsLinearLayout);
	}

	/* the ad container shows exactly the rotator's current banner, faded in */
	private void assertShowsCurrentBanner(MainActivity main) {
		// A non-zero index means a slot other than the first is current; the container must hold
		// that slot's view alone, visible and at full alpha, so the fade-in has finished.
		assertNotEquals(0, app.bannerRotator.currentIndex);
		View shown = app.bannerRotator.banners.get(app.bannerRotator.currentIndex).getView();
		assertEquals(1, ads(main).getChildCount());
		assertEquals(shown, ads(main).getChildAt(0));
		assertEquals(View.VISIBLE, shown.getVisibility());
		assertEquals(1f, shown.getAlpha(), 0f);
	}

	/* Without ad settings a screen shows only the full-version offer, and tapping it asks for the market page */
	@Test
	public void withoutAdSettingsOnlyTheOfferIsShownAndOpensTheMarket() {
		// setup runs create through resume with no ad ids stored; after 40 idled seconds the
		// container still holds a single child.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleFor(40000);
		assertEquals(View.VISIBLE, ads(main).getVisibility());
		assertEquals(1, ads(main).getChildCount());
		ads(main).getChildAt(0).findViewById(R.id.banner_bannerOfferFull).performClick();
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + app.getString(R.string.linktofull), market.getDataString());
	}

	/* Once the config server's ad ids and weights are read, the next resume (installed over 3 hours ago) adds the weighted banners and a loaded one is swapped in */
	@Test
	public void readAdSettingsAddWeightedBannersOnResumeAndALoadedOneIsSwappedIn() throws Exception {
		File folder = tmp.newFolder();
		Files.write(new File(folder, "dictshortinfo.xml").toPath(), config(1, "unit", 2).getBytes(StandardCharsets.UTF_8));
		mirror = new MirrorServer(folder);
		mirror.useAsProxy();
		Fixture.online();
		// Only create runs here: onCreate starts the config loader, and the first resume waits
		// until its results are stored.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).create();
		// AsyncTask becomes FINISHED only after onPostExecute has run on the main thread, which
		// idleUntil keeps pumping, so the settings are in preferences by the next line.
		Fixture.idleUntil(() -> ((AsyncTask<?, ?, ?>) app.adConfigLoader.task).getStatus() == AsyncTask.Status.FINISHED);
		assertEquals("unit", prefs.getString("MopubID320", ""));
		assertEquals(2, prefs.getInt("MobFoxWeight", 0));

		// An install one hour old is inside the three-hour window, so resume builds only the first
		// slot.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis() - 3600000;
		screen.start().postCreate(null).resume().visible();
		assertEquals(1, app.bannerRotator.banners.size());

		// Install time zero is far older than three hours, so pause and resume rebuild the list as
		// the first slot plus two slots per weighted banner, matching weight 2.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = 0;
		screen.pause().resume();
		List<Integer> modes = new ArrayList<Integer>();
		for (ReaderSlot slot : app.bannerRotator.banners) modes.add(slot.mode);
		assertEquals(Arrays.asList(0, 5, 5, 2, 2), modes);
		idleFor(1000);
		assertShowsCurrentBanner(screen.get());
	}

	/* parseConfig and updateDbVersion: a newer version than the installed one is saved with its sizes, an equal or older one is not; a config missing from the primary server is read from the backup; an invalid one changes nothing */
	@Test
	public void fetchConfigRecordsOnlyNewerVersionsFallsBackToBackupAndIgnoresInvalidConfigs() throws Exception {
		// Swaps in an encrypted dictionary whose version row is 6, the installed version the
		// loader compares against; reopening the databases lets it read that row.
		Fixture.install(true);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(prefs.getString("dbpath", "") + "/dict.db", null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("INSERT INTO encrypted VALUES (6)");
		db.close();
		assertTrue(app.getDatabase().openDatabases());
		final Map<String, String> configs = new ConcurrentHashMap<String, String>();
		final List<String> asked = new CopyOnWriteArrayList<String>();
		// Port 0 picks a free loopback port; the handler answers by the host in the absolute URL
		// that a proxied request carries.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String host = exchange.getRequestURI().getHost();
			asked.add(host);
			byte[] body = configs.containsKey(host) ? configs.get(host).getBytes(StandardCharsets.UTF_8) : new byte[0];
			exchange.sendResponseHeaders(configs.containsKey(host) ? 200 : 404, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		AdConfigLoader loader = app.adConfigLoader;

		configs.put(PRIMARY, config(7, "first", 3));
		// 7 is newer than 6, so the version and its three sizes are stored, and the ad id and
		// weight reach the rotator at once.
		assertTrue(loader.fetchConfig());
		assertEquals(Arrays.asList(7, 7000, 700, 70), Arrays.asList(prefs.getInt("updated_dbversion", 0),
				prefs.getInt("updated_dictdbsize", 0), prefs.getInt("updated_dictdbzipsize", 0), prefs.getInt("updated_imagessize", 0)));
		assertEquals("first", app.bannerRotator.mopubId320);
		assertEquals(3, app.bannerRotator.mobFoxWeight);

		for (int version : new int[] {6, 5}) {
			prefs.edit().remove("updated_dbversion").commit();
			configs.put(PRIMARY, config(version, "first", 3));
			assertTrue(loader.fetchConfig());
			assertFalse(prefs.contains("updated_dbversion"));
		}

		// With the primary answering 404, the backup is asked next and its values are stored.
		configs.clear();
		configs.put(BACKUP, config(8, "backup", 4));
		asked.clear();
		assertTrue(loader.fetchConfig());
		assertEquals(Arrays.asList(PRIMARY, BACKUP), asked);
		assertEquals(8, prefs.getInt("updated_dbversion", 0));
		assertEquals("backup", prefs.getString("MobFoxID", ""));

		// A config cut short before its closing tag and an HTML page are both rejected:
		// fetchConfig fails, dbVersion drops to 0, and the values saved from the backup stay.
		configs.put(PRIMARY, config(9, "bad", 5).replace("</resources>", ""));
		configs.put(BACKUP, "<html>no config</html>");
		assertFalse(loader.fetchConfig());
		assertEquals(0, (int) loader.dbVersion);
		assertEquals(8, prefs.getInt("updated_dbversion", 0));
		assertEquals("backup", prefs.getString("MobFoxID", ""));
		assertEquals(4, prefs.getInt("MopubWeight", 0));
	}

	/* Pause and setVisible(false) stop the rotation and hide the banners */
	@Test
	public void pauseAndSetVisibleFalseHideTheBannersAndStopRotating() {
		prefs.edit().putString("MopubID320", "unit").putString("MopubID728", "unit").putString("MobFoxID", "unit").commit();
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		idleFor(1000);
		assertShowsCurrentBanner(screen.get());

		// onPause calls bannerRotator.pause, after which the banners must stay hidden and nothing
		// may stay scheduled.
		screen.pause();
		assertHiddenAfterRotationTime(screen.get());

		screen.resume();
		idleFor(1000);
		assertShowsCurrentBanner(screen.get());
		app.bannerRotator.setVisible(false);
		assertHiddenAfterRotationTime(screen.get());
	}

	/**
	 * Checks twice, 40 simulated seconds apart, that the container is empty and every slot is
	 * gone. Then it checks that the main looper has no task left, so the rotation did not
	 * reschedule itself.
	 */
	private void assertHiddenAfterRotationTime(MainActivity main) {
		for (int i = 0; i < 2; i++) {
			assertEquals(0, ads(main).getChildCount());
			for (ReaderSlot slot : app.bannerRotator.banners) assertEquals(View.GONE, slot.getView().getVisibility());
			idleFor(40000);
		}
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

}

/*
 * Static helpers the Robolectric tests share. install builds dict.db from WORDS in the app's files
 * folder, copies the bundled fav.db beside it, and saves dbpath and basewascreated: the state a
 * finished install leaves. Tests that place or serve a dictionary elsewhere call writeDictionary
 * alone. online fakes a connected network, idleUntil pumps the main looper while background work
 * runs, and findword and fling drive a shown article page as its script or a user would.
 */
package ru.dalvibex.ref.enkuen.free;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/* What the tests share: a small installed dictionary, the host's network, waiting for background work. */
class Fixture {

	/* _id, word, caseword, article, direction; "mal" links "house" through the bridge */
	static final Object[][] WORDS = {
		{1, "apple", "Apple", "<descr>sêv</descr>", 1},
		{2, "apricot", "Apricot", "<descr>zerdelû</descr>", 1},
		{3, "book", "Book", "<descr>pirtûk</descr>", 1},
		{4, "house", "House", "<descr>mal, xanî</descr>", 1},
		{5, "av", "av", "<descr>water</descr>", 2},
		{6, "mal", "mal", "<descr>house</descr> <a href=\"javascript:Android.findword('house')\">house</a>", 2},
		{7, "sêv", "sêv", "<descr>apple</descr>", 2},
	};

	/**
	 * Unlike BooleanSupplier, holds may throw, so conditions can call code with checked
	 * exceptions.
	 */
	interface Condition {
		boolean holds() throws Exception;
	}

	static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	static void online() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network, subtype 0, marked available.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/* idles the main looper until the condition holds, for at most 20 seconds */
	static void idleUntil(Condition condition) throws Exception {
		// The 20-second limit is wall-clock time because background threads run in real time;
		// sleeping between idles lets them progress.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			// Runs what those threads posted to the main thread, such as AsyncTask results.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/* calls the bridge the way the page's Android.findword('word') does */
	static void findword(View page, String word) throws Exception {
		Object bridge = shadowOf((WebView) page).getJavascriptInterface("Android");
		// The bridge's class is only known at run time, so findword is found by reflection and
		// made accessible in case it is not public.
		Method findword = bridge.getClass().getDeclaredMethod("findword", String.class);
		findword.setAccessible(true);
		findword.invoke(bridge, word);
		// Runs the work the bridge posted to the main thread before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/* a quick horizontal swipe delivered to the view from x, y: right to left when next */
	static void fling(View view, int x, int y, boolean next) {
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		// Events are 20 ms apart and x moves 100 px per step: from x = 500 with next, the points
		// are 500, 400 and 300 at 0, 20 and 40 ms.
		for (int i = 0; i < 3; i++) view.dispatchTouchEvent(MotionEvent.obtain(0, 20 * i, actions[i], x + i * (next ? -100 : 100), y, 0));
	}

	/* writes dict.db of WORDS (articles zlib-compressed in descrblob when encrypted) into dir */
	static File writeDictionary(File dir, boolean encrypted) throws Exception {
		dir.mkdirs();
		File file = new File(dir, "dict.db");
		// Removing an earlier file makes openOrCreateDatabase start empty, so the inserts do not
		// clash with existing _ids.
		file.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE dictionary (_id INTEGER PRIMARY KEY, word TEXT, caseword TEXT, " + (encrypted ? "descrblob BLOB" : "descr TEXT") + ", direction INTEGER)");
		// The encrypted table starts empty; a test inserts a version row when it needs one.
		if (encrypted) db.execSQL("CREATE TABLE encrypted (versionid)");
		for (Object[] w : WORDS) {
			ContentValues row = new ContentValues();
			row.put("_id", (Integer) w[0]);
			row.put("word", (String) w[1]);
			row.put("caseword", (String) w[2]);
			// DeflaterOutputStream writes the zlib format that an Inflater with default settings
			// reads.
			if (encrypted) row.put("descrblob", deflate((String) w[3])); else row.put("descr", (String) w[3]);
			row.put("direction", (Integer) w[4]);
			db.insert("dictionary", null, row);
		}
		db.close();
		return file;
	}

	/* installs the dictionary as DBCopyActivity does: dict.db and fav.db in dbpath */
	static File install(boolean encrypted) throws Exception {
		File dir = new File(app().getFilesDir(), "dictionary");
		writeDictionary(dir, encrypted);
		copyAsset("fav.db", new File(dir, "fav.db"));
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString("dbpath", dir.getPath()).putBoolean("basewascreated", true).commit();
		return dir;
	}

	private static void copyAsset(String name, File to) throws Exception {
		InputStream in = app().getAssets().open(name);
		FileOutputStream out = new FileOutputStream(to);
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
		out.close();
		in.close();
	}

	private static byte[] deflate(String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DeflaterOutputStream out = new DeflaterOutputStream(bytes);
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.close();
		return bytes.toByteArray();
	}

}

package ru.dalvibex.ref.enkuen.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import mirror.MirrorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/*
 * Starts the app under Robolectric, its host here (README: mvn -B test -Dtest=StartApp).
 * The mirror stand-in serves stubs/mirror/sample; the app installs the dictionary and lands on its main screen.
 * Not part of the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		MirrorServer mirror = new MirrorServer(new File("stubs/mirror/sample"));
		// This only sets the http.proxyHost and http.proxyPort system properties, so it has to
		// come before the app makes its first request.
		mirror.useAsProxy();
		Fixture.online();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class name is read from the launch intent, so this follows whatever activity the
		// manifest marks as launcher; asSubclass throws ClassCastException if that class is not an
		// Activity.
		Activity install = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println("== " + install.getClass().getSimpleName());
		print(install.getWindow().getDecorView());

		install.findViewById(R.id.dbc_buttonInstall).performClick();
		System.out.println("== pressed Install");
		final Activity installing = install;
		// The install goes on after the click, so the intent it started is only read once the
		// activity is finishing.
		Fixture.idleUntil(new Fixture.Condition() {
			public boolean holds() { return installing.isFinishing(); }
		});
		// This returns null if nothing was started, and the next line would then throw
		// NullPointerException.
		Intent next = shadowOf(install).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// Work posted to the main looper during setup runs here, before the screen is printed.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + main.getClass().getSimpleName());
		print(main.getWindow().getDecorView());
		mirror.stop();
	}

	/**
	 * Walks the tree depth first in child order. An INVISIBLE or GONE view is skipped together
	 * with all its children, and any TextView subclass with non-empty text, buttons included,
	 * prints one line.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}

}

/*
 * Stand-in for the online speech library's player (a speech service and a sound device, not available here).
 * a(text) tells the listener that playing started and posts its end to the main looper;
 * a second a(text) before that end is refused as busy.
 */
package org.a;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class a_2 {

	private static a_2 player;

	private b_2 listener;
	/* the voice and the text that play */
	public String voice;
	public String text;
	private boolean playing = false;

	/* the one player */
	public static a_2 a(Activity activity) throws org.a.b.b {
		if (player == null) player = new a_2();
		return player;
	}

	public void a(b_2 listener) {
		this.listener = listener;
	}

	public void b(String voice) {
		this.voice = voice;
	}

	public void a(String text) throws org.a.b.a, org.a.b.c {
		if (playing) throw new org.a.b.a();
		playing = true;
		this.text = text;
		final b_2 current = listener;
		current.a();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				playing = false;
				current.b();
			}
		});
	}

}

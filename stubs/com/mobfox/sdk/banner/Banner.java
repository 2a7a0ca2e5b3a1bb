/*
 * Stand-in for the MobFox SDK's banner (an ad service, not available here): a blank view.
 * load() answers later on the main looper: loaded when an ad unit id is set, no fill when it is empty.
 */
package com.mobfox.sdk.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class Banner extends View {

	public interface Listener {
		void onBannerLoaded(Banner banner);
		void onBannerError(Banner banner, Exception error);
		void onNoFill(Banner banner);
		void onBannerFinished();
		void onBannerClicked(Banner banner);
		void onBannerClosed(Banner banner);
	}

	private final String adUnitId;
	private final Listener listener;

	public Banner(Context context, int width, int height, String adUnitId, Listener listener) {
		super(context);
		this.adUnitId = adUnitId;
		this.listener = listener;
	}

	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (adUnitId == null || adUnitId.equals("")) {
					listener.onNoFill(Banner.this);
				} else {
					listener.onBannerLoaded(Banner.this);
				}
			}
		});
	}

	public void onPause() {}

	public void onResume() {}

}

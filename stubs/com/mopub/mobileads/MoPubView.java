/*
 * Stand-in for the MoPub SDK's banner view (an ad service, not available here): a blank view.
 * loadAd() answers later on the main looper: loaded when an ad unit id is set, no fill when it is empty.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class MoPubView extends View {

	public interface BannerAdListener {
		void onBannerLoaded(MoPubView banner);
		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
		void onBannerClicked(MoPubView banner);
		void onBannerExpanded(MoPubView banner);
		void onBannerCollapsed(MoPubView banner);
	}

	private String adUnitId = "";
	private BannerAdListener listener;

	public MoPubView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setBannerAdListener(BannerAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener == null) return;
				if (adUnitId == null || adUnitId.equals("")) {
					listener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
				} else {
					listener.onBannerLoaded(MoPubView.this);
				}
			}
		});
	}

}

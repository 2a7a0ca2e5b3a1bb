package ru.dalvibex.ref.enkuen.free;

import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.mobfox.sdk.banner.Banner;

/////////////////////////////////////////////////////////////////////////////
/*
 * MobFox Ads Banner object.  
 * It gets an ad id and loads a banner with that id. 
 */

public class MobFoxBanner {

	ReaderSlot callback;
	BannerRotator rotator;
	public Banner banner;

	public MobFoxBanner(BannerRotator rotator, ReaderSlot callback) {
		this.callback = callback;
		this.rotator = rotator;
		// MobFox callback methods
		Banner.Listener listener = new Banner.Listener() {
			public void onBannerLoaded(final Banner banner) {
				Log.i("EVOADS","Mobfox ads received");
				MobFoxBanner.this.callback.start();
				}
			public void onBannerError(final Banner banner, final Exception error) {
				Log.i("EVOADS","Mobfox ads failed");
				// An error and a no-fill are treated the same way.
				MobFoxBanner.this.callback.cancel();
				}
			public void onNoFill(final Banner banner) {
				Log.i("EVOADS","Mobfox ads no fill");
				MobFoxBanner.this.callback.cancel();
				}
			public void onBannerFinished() {}
			public void onBannerClicked(Banner banner) {}
			public void onBannerClosed(Banner banner) {}
			};  	
			
		// get the size of the banner
		int w = 320; int h = 50;
		int screen = rotator.activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screen == Configuration.SCREENLAYOUT_SIZE_XLARGE) { w = 728; h = 90; } 																			// tablet control

	    if (screen == Configuration.SCREENLAYOUT_SIZE_LARGE) { w = 728; h = 90; } 	
		
		
		banner = new Banner(rotator.application, w, h, rotator.mobFoxId , listener);
		// get correct resolution for Mobfox - we need to adjust the width and height by the device resolution
		float scale = rotator.application.getResources().getDisplayMetrics().density;
		// Converts dp to pixels, and the +0.5 rounds. Example: density 2.0 turns 320x50 into
		// 640x100 px, and density 1.5 turns 728x90 into 1092x135.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) (w * scale + 0.5f), (int) (h * scale + 0.5f));
		// add banner
		banner.setLayoutParams(params);
		banner.load();
		// Hidden until onBannerLoaded calls callback.start().
		banner.setVisibility(View.GONE);  
		// Called immediately after load() is issued, not when the ad arrives.
		callback.complete();
		callback.started = false;
	}  		
	public void pause() { banner.onPause(); } 
	public void resume() { banner.onResume(); } 
	public void destroy() {}
	
}

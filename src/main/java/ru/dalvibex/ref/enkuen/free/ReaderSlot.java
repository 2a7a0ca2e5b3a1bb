/*
 * Tracks one banner slot owned by a BannerRotator. The mode passed to the constructor decides
 * which banner object exists, and every mode-specific method branches on the same values: 0, 2 and
 * 5. The flag and timestamp fields record a load cycle: start marks the slot active and asks the
 * host to rotate, complete or cancel ends the cycle, and markShown and markHidden follow
 * visibility. Any other mode creates no banner, so getView returns null for it.
 */
package ru.dalvibex.ref.enkuen.free;

import android.view.View;

public class ReaderSlot {

	Boolean started = false;
	Boolean active = false;
	Boolean completed = false;
	Boolean wasShown = false;
	Boolean loading = false;
	Boolean shown = false;

	Double probability;

	Long shownAt;
	Long completedAt;
	Long startedAt;
	
	Integer mode;
	
	MyApplication app;
	
	BannerRotator host;
	FullVersionBanner fullVersionBanner;
	MoPubBanner mopubBanner;
	MobFoxBanner mobFoxBanner;

	public ReaderSlot(Integer _mode, MyApplication _app, BannerRotator _host) {
		probability = 0.0;
		shownAt = 0L;
		completedAt = 0L;
		startedAt = 0L;
		
		app = _app;
		mode = _mode;
		host = _host;
		active = false;
		completed = false;
		shown = false;
		wasShown = false;
		loading = false;
		shownAt = 0L;
		completedAt = 0L;
		startedAt = 0L;
		
		// mode 0: full version banner, 2: MoPub, 5: MobFox
		if(mode==0){
			fullVersionBanner = new FullVersionBanner(host);
		}
		if(mode==2){
			mopubBanner = new MoPubBanner(host,this);
		}
		if(mode==5){
			mobFoxBanner = new MobFoxBanner(host,this);
		}
	}
	
	/**
	 * The weight is read from the host for the ad modes. Mode 0 and unknown modes return 0.
	 */
	public int getWeight(){
		int retval =0;
		if(mode==2){
			retval = host.mopubWeight;
		}
		if(mode==5){
			retval = host.mobFoxWeight;
		}
		return retval;
	}
	
	public View getView(){
		if(mode==0){
			return fullVersionBanner.container;
		}
		if(mode==2){
			return mopubBanner.mopubView;
		}
		if(mode==5){
			return mobFoxBanner.banner;
		}
		return null;
	}
	
	/**
	 * Only the ad banners are destroyed; mode 0 has nothing to tear down.
	 */
	public void refresh(){
		if(mode==2){
			mopubBanner.destroy();
		}
		if(mode==5){
			mobFoxBanner.destroy();
		}
	}


	public void start() {
		active = true;
		wasShown = false;
		loading = false;
		startedAt = System.currentTimeMillis();
		// Flags are reset and the start time is stamped before rotate runs, so the host already
		// sees this slot's new state during rotation.
		host.rotate();
	}

	public void cancel() {
		active = false;
		loading = false;
	}

	public void complete() {
		active = false;
		completed = true;
		// loading becomes true on completion, while start and cancel both set it false.
		loading = true;
		completedAt = System.currentTimeMillis();
	}

	public void markShown() {
		shown = true;
		wasShown = true;
		shownAt = System.currentTimeMillis();
	}

	public void markHidden() {
		shown = false;
		// shownAt returns to 0 but wasShown stays true, so the cycle keeps a record that the slot
		// was shown until start resets it.
		shownAt = 0L;
	}

	public void pauseAd() {
		if(mode==2){
			mopubBanner.pause();
		}
		if(mode==5){
			mobFoxBanner.pause();
		}
	}

	public void resumeAd() {
		if(mode==2){
			mopubBanner.resume();
		}
		if(mode==5){
			mobFoxBanner.resume();
		}
	}

}

/*
 * Wraps a MoPub banner view for the rotator and reports the load result to a ReaderSlot: a loaded
 * ad calls start and a failed ad calls cancel. The view is created hidden and starts loading in
 * the constructor. pause, resume and destroy are empty, so the view's lifecycle is not forwarded.
 */
package ru.dalvibex.ref.enkuen.free;

import android.content.res.Configuration;
import android.util.Log;
import android.view.View;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

/////////////////////////////////////////////////////////////////////////////
/*
 * MoPub Ads Banner object.  
 * It gets an ad id and loads a banner with that id. 
 */

public class MoPubBanner implements MoPubView.BannerAdListener {
	
	ReaderSlot callback;
	BannerRotator rotator;
	public MoPubView mopubView;
	
	public MoPubBanner(BannerRotator rotator, ReaderSlot callback) {	
		this.rotator = rotator;
		this.callback = callback;
		// Create the banner
		mopubView = new MoPubView(rotator.application); 
		mopubView.setAdUnitId(rotator.mopubId320); 
		mopubView.setBannerAdListener(this); 
		int screenSize = rotator.activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// XLARGE screens get the 728 unit id and all others the 320 id, replacing the id set just
		// after creation.
		if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) { mopubView.setAdUnitId(rotator.mopubId728); } 																			// tablet control
		else { mopubView.setAdUnitId(rotator.mopubId320); }
		// The view is hidden here, and nothing in this class makes it visible.
		mopubView.setVisibility(View.GONE); 
		mopubView.loadAd();			 
		// complete and the cleared started flag run in the constructor right after loadAd,
		// whatever the later listener outcome.
		callback.complete();
		callback.started = false;
	}  	
	
	public void pause() {}
	public void resume() {}
	public void destroy() {}	
	 
	@Override public void onBannerLoaded(MoPubView arg0) { 
		Log.i("EVOADS","Mopub ads received");
		callback.start();
		} 
	@Override public void onBannerFailed(MoPubView arg0, MoPubErrorCode arg1) { 
		Log.i("EVOADS","Mopub ads failed");
		callback.cancel();
		} 
	@Override public void onBannerClicked(MoPubView arg0){}
	@Override public void onBannerExpanded(MoPubView arg0){}
	@Override public void onBannerCollapsed(MoPubView arg0){}
			
}

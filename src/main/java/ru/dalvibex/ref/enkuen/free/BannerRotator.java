/*
 * Rotates a list of ad slots inside a RelativeLayout container, fading one slot's view out and
 * another in on a Handler timer. The constructor creates slot 0, which recreateBanner never
 * replaces, reads weights and IDs from default shared preferences and initializes the MoPub SDK.
 * start() sizes the container, adds the weighted slots, shows slot 0 and schedules rotateTask
 * every rotateIntervalMs. rotate() picks the next slot by a weighted random draw and hands it to
 * replaceBanner, which animates the swap and calls showBanner, while the replacing flag blocks a
 * second swap. Slots that are not active go through checkAndRecreate and are replaced in place
 * once their timeouts pass.
 */
package ru.dalvibex.ref.enkuen.free;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BannerRotator{

	/**
	 * Index into banners of the slot on screen; replaceBanner moves it to the target before the
	 * fade-out even starts.
	 */
	int currentIndex = 0;
	int mobFoxWeight;
	int mopubWeight;
	
	String mopubId320="";
	String mopubId728="";
	String mobFoxId="";

	/**
	 * 2*60*5*1000 = 600000 ms (ten minutes), the age of startedAt after which checkAndRecreate
	 * recreates an active slot. minRotateGapMs (14000) sits just under rotateIntervalMs (15000),
	 * so a slot shown on one tick can be swapped on the next.
	 */
	int shownBannerTimeoutMs = 2*60*5*1000;
	int minRotateGapMs = 14000;
	int rotateIntervalMs = 15000;
	/**
	 * Both 120000 ms: hiddenBannerTimeoutMs for slots not active, zeroBannerTimeoutMs for slots
	 * still loading, each measured from completedAt in checkAndRecreate.
	 */
	int hiddenBannerTimeoutMs = 2*60*1000;
	int zeroBannerTimeoutMs = 2*60*1000;
	
	RelativeLayout container;
	Boolean paused=false;
	Boolean replacing=false;
	Boolean fixedOrientation = false;
	
	Activity activity;
	ArrayList<ReaderSlot> banners;
	MyApplication application;
	
    /**
     * The no-argument Handler uses the constructing thread's Looper, so rotateTask runs on that
     * thread.
     */
    Handler handler = new Handler();       
    
    public BannerRotator(MyApplication application)
    {
    	this.application = application;
		banners = new ArrayList<ReaderSlot>();
		// Slot 0 must be first: showZeroBanner shows index 0, and checkAndRecreate and
		// recreateBanner skip it.
		banners.add(new ReaderSlot(0, this.application, this));		

    	// Must run before the builder below, which takes mopubId320 as its ad unit id; it is empty
    	// until the preference is saved.
    	loadPreferences();

		List<String> networksToInit = new ArrayList<String>();
		
    	SdkConfiguration.Builder configBuilder =
    	        new SdkConfiguration.Builder(mopubId320).withNetworksToInit(networksToInit);

    	MoPub.initializeSdk(this.application, configBuilder.build(), createInitializationListener());    	
    }    
    
    /**
     * Reposts itself after each rotate(), so it repeats until pause() or setVisible(false) removes
     * it.
     */
    Runnable rotateTask = new Runnable()
    {
        @Override
        public void run() {
        	rotate();
        	handler.postDelayed(this, rotateIntervalMs);
        }
    };
    
    private SdkInitializationListener createInitializationListener() {
        return new SdkInitializationListener() {
            /* MoPub SDK initialized. */
            @Override
            public void onInitializationFinished() {
                Log.i("MOPUB", "onInitializationFinished");
            }
        };
    }

    /**
     * Adds two mode 5 slots and two mode 2 slots, each pair only when no slot of that mode exists
     * yet and its weight is positive, and only once isInstalledLongAgo holds. The mode check keeps
     * repeated start() calls from adding the pairs twice.
     */
    private void addWeightedBanners()
    {
    	Boolean hasMobFoxBanner = false;
    	Boolean hasMopubBanner = false;
    	
    	for(int i=0; i<banners.size(); i++)
    	{
    		if(banners.get(i).mode == 5)
    		{
    			hasMobFoxBanner = true;
    		}
    		if(banners.get(i).mode == 2)
    		{
    			hasMopubBanner = true;
    		}
    	}
    	
    	if (isInstalledLongAgo())
    	{
        	if(!hasMobFoxBanner && mobFoxWeight > 0)
        	{
        		banners.add(new ReaderSlot(5, this.application, this));
        		banners.add(new ReaderSlot(5, this.application, this));
        	}

	    	if(!hasMopubBanner && mopubWeight > 0)
	    	{
	    		banners.add(new ReaderSlot(2, this.application, this));
	    		banners.add(new ReaderSlot(2, this.application, this));
	    	}
    	}
    }
    
    /**
     * Slot 0's view must not be attached yet; start() runs hideAllBanners first, which empties the
     * container.
     */
    private void showZeroBanner()
    {
    	Log.i("AndV1", "Show zero banner");
    	ReaderSlot showbanner = banners.get(0);
		showbanner.markShown();
		container.addView(showbanner.getView());
		showbanner.getView().setVisibility(View.VISIBLE);
		// The cast holds because RelativeLayout gives a child its own LayoutParams type when
		// addView attaches it.
		RelativeLayout.LayoutParams rp=(RelativeLayout.LayoutParams) showbanner.getView().getLayoutParams();
		rp.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
		showbanner.getView().setLayoutParams(rp);
    	currentIndex = 0;
    }
    
    private void hideAllBanners()
    {
    	for(int i=0; i<this.banners.size(); i++)
		{
    		ReaderSlot slot = banners.get(i);
    		slot.shown=false;
    		slot.shownAt=0L;		
			if(this.banners.get(i).getView() != null)
			{
				this.banners.get(i).getView().setVisibility(View.GONE);
			}
		}
    	// Detaching every view lets showBanner and showZeroBanner call addView again, which throws
    	// for a view that still has a parent.
    	container.removeAllViews();
    }
    
    public void pause()
    {
    	paused = true;
    	handler.removeCallbacks(rotateTask);
    	hideAllBanners();
    	replacing=false;
    	for(int i=0; i<this.banners.size(); i++)
    	{
    		this.banners.get(i).pauseAd();
    	}
    }
    
    /**
     * Rules: slot 0 is never touched; a never-shown active slot is kept; a loading slot is
     * recreated once completedAt is over 120000 ms old; a shown active slot once startedAt is over
     * 600000 ms old; any other slot once completedAt is over 120000 ms old. Example: a non-active
     * slot completed 130 s ago is recreated. recreateBanner still skips currentIndex.
     */
    private void checkAndRecreate(int index)
    {
    	Log.i("AndV1","\u0421heckAndRecreate " + index);
    	if(index == 0)
    	{
    		return;
    	}
    	Long now = System.currentTimeMillis();
    	ReaderSlot b = banners.get(index);
    	
    	if(!b.wasShown)
    	{
    		if(b.active)
    		{
    			return;
    		}
    	}
    	
    	if(b.loading)
    	{
    		if(b.completedAt < now-zeroBannerTimeoutMs)
    		{
    			recreateBanner(index);
    		}
    		return;
    	}
    	
    	if(b.active)
    	{
    		if(b.startedAt < now - shownBannerTimeoutMs) 
    		{
    			recreateBanner(index);
    		}else{
    			return;
    		}
    	}else{
    		if(b.completedAt < now - hiddenBannerTimeoutMs)
    		{
    			recreateBanner(index);
    		}
    	}
    }
    
    public void start(Activity activity, RelativeLayout container)
    {
        this.container = container;
        this.activity = activity;

        if(this.application.free)
        {
            // 55 dp, or 95 dp on large and xlarge screens.
            int dpHeight = 55;
            if ((this.activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) dpHeight = 95;
            if ((this.activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) dpHeight = 95;           
 
            // Rounds dp to pixels, e.g. 55 dp at density 2.0 gives 110.5, cast to 110.
            int pixels = (int) (dpHeight * application.getResources().getDisplayMetrics().density + 0.5f);
     	    ViewGroup.LayoutParams bannerLayoutParams = container.getLayoutParams();
     	    bannerLayoutParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
     	    bannerLayoutParams.height = pixels;
     	    container.setLayoutParams(bannerLayoutParams);            
            
            // Order matters: views are cleared before slot 0 is added, preferences are reread
            // before addWeightedBanners checks the weights, and paused is cleared before rotate(),
            // which returns while paused.
            hideAllBanners();
    		replacing=false;
        	loadPreferences();

        	addWeightedBanners();

        	showZeroBanner();

        	paused = false; 
        	
        	rotate();
        	
            handler.postDelayed(rotateTask, rotateIntervalMs);
            for(int i=0; i<this.banners.size(); i++)
            {
            	this.banners.get(i).resumeAd();
            }
            
    	}else
    	{
            // free is false here, so this only stops rotation and clears the container.
            setVisible(this.application.free);    		
    	}
    }
	
	
	
	/**
	 * For mode 1 slots, the old slot is refreshed and removed and a new one appended to the end,
	 * so later indexes shift down by one; rotate() then picks again.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		Boolean portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
		for(int i=0; i<this.banners.size(); i++)
		{
			ReaderSlot b = this.banners.get(i);
			if(b.mode == 1)
			{
				// With fixedOrientation false, slots are skipped when the new orientation is
				// landscape and recreated when it is portrait.
				if(portrait == fixedOrientation) continue;
				
				if(!fixedOrientation)
				{
					b.refresh();
					this.banners.remove(i);
					ReaderSlot newbanner = new ReaderSlot(1, this.application, this);
					this.banners.add(newbanner);
				}
			}
		}
		rotate();
	}
	
	/**
	 * Sets replacing and currentIndex at once; replacing is cleared by showBanner's fade-in end,
	 * or by start() or pause(). The outgoing view fades out in 200 ms before anything else
	 * happens.
	 */
	private void replaceBanner(final Integer from, final Integer to)
    {
    	Log.i("AndV1","Replace banner " + from.toString() + " to " + to.toString());

    	if(replacing)
    	{
    		return;
    	}
    	replacing = true;
    	currentIndex=to;
    	
    	final ReaderSlot outgoing = banners.get(from);
    	
    	if(outgoing.getView() != null)
    	{
    		
    		outgoing.markHidden();
    		
			outgoing.getView().animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
	            @Override
	            public void onAnimationEnd(Animator animation) {
			    	Log.i("AndV1","onAnimationEnd, will show next = "+to.toString());
	            	outgoing.getView().setVisibility(View.GONE);
	            	hideAllBanners();
	            	// Restores full opacity so the view is not invisible the next time it is
	            	// shown.
	            	outgoing.getView().setAlpha(1);
	            	// currentIndex already points at to, so recreateBanner's current-slot guard
	            	// does not block the outgoing slot.
	            	checkAndRecreate(from);
	            	showBanner(to);
	            }
			});
			
    	}else{
    		Log.i("AndV1","ERROR: Now get view is null");
    	}
    }
	
    /**
     * Adds the view at alpha 0 and fades it in over 200 ms; a null view leaves the container
     * empty.
     */
    private void showBanner(Integer index)
    {
    	Log.i("AndV1","Show banner: " + index.toString());
    	final ReaderSlot b = banners.get(index);
    	if(b.getView() != null)
    	{
    		b.markShown();
    		container.addView(b.getView());
    		
    		b.getView().setAlpha(0f);
    		b.getView().setVisibility(View.VISIBLE);

    		RelativeLayout.LayoutParams rp=(RelativeLayout.LayoutParams) b.getView().getLayoutParams();
    		rp.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
    		b.getView().setLayoutParams(rp);
    		    		
    		b.getView().animate().alpha(1f).setDuration(200).setListener(new AnimatorListenerAdapter() {
	            @Override
	            public void onAnimationEnd(Animator animation) {
	            	b.getView().setVisibility(View.VISIBLE);
	            	b.getView().setAlpha(1);
	            	replacing = false;
	            }
    		});
    	}
    }
	
	private void recreateBanner(int index)
	{
    	Integer bannerType = 0;
    	Log.i("AndV1","Recreate or refresh " + index);
    	if(index == 0) return; //never refresh zero banner
    	if(index == currentIndex) return; //never refresh current banner
    	Log.i("AndV1","Recreating " + index);
    	ReaderSlot b = banners.get(index);
    	bannerType = b.mode;
    	
    	// The old slot is refreshed before the new slot of the same mode takes its index.
    	b.refresh();
    	ReaderSlot newb = new ReaderSlot(bannerType, this.application, this);
    	// in its own slot: the later banners and currentIndex keep their places
    	banners.set(index, newb);
	}
	
	
	/**
	 * Returns early while a swap runs or while paused, and keeps the current slot until
	 * minRotateGapMs has passed, unless it is slot 0 or not active.
	 */
	public void rotate()
	{
       	if(replacing) return;
       	if(paused) return;
       	
       	Integer nextIndex = 0;
       	Boolean changeNow = false;

    	Log.i("AndV1","Rotate");
    	
       	Long now = System.currentTimeMillis();
       	Boolean intervalIsOver = banners.get(currentIndex).shownAt < now - minRotateGapMs || !banners.get(currentIndex).active;
       	if(currentIndex == 0 )
       	{
       		intervalIsOver = true;
       	}
       	
	   	if(!banners.get(currentIndex).active)
	   	{
	   		intervalIsOver = true;
	   	}
    	
	   	if(!intervalIsOver)
	   	{
	   		Log.i("AndV1","ROTATE: No need to replace.");
	   		return;
	   	}
	   	
	   	
	   	// Starts at 1, so the divisor below is at least 1 even when every weight is 0 or negative.
	   	int maxWeight = 1;

       	for(int i=1; i<banners.size(); i++)
    	{
    		ReaderSlot b = banners.get(i);
    		if(b.getWeight() > maxWeight)
    		{
    			maxWeight = b.getWeight();
    		}
    	}
       	/* random draw per banner, scaled by its weight */
    	for(Integer i = 0; i<banners.size(); i++)
    	{
    		ReaderSlot b = banners.get(i);   		
    		if(i == 0)
    		{
        		b.probability = 0d;
    		}
    		else if(b.active)
    		{
    			if(i == currentIndex)
    			{
    				b.probability = 0d;
    			}else{
    		    	int randomDraw = new Random().nextInt(Integer.MAX_VALUE);
    				// Example: maxWeight 2, slot A weight 2 draws 1000 and scores 1000, slot B
    				// weight 1 draws 1500 and scores 750, so A wins.
    				b.probability = Double.valueOf(randomDraw)*(Double.valueOf(b.getWeight())/Double.valueOf(maxWeight));
    			}
    		}else{
    			b.probability = 0d;
				// Slots not active never win a draw; this is where they get recreated after their
				// timeouts.
				checkAndRecreate(i);
    		}
    		Log.i("AndV1","Banner "+i.toString()+": probability "+b.probability.toString());
    	}
    	
       	Double max = -1d;
    	// Strict > keeps the lowest index on ties; when every score is 0, slot 0 wins since its 0
    	// beats the starting -1.
    	for(int i=0; i<banners.size(); i++)
    	{
    		ReaderSlot b = banners.get(i);
    		if(b.probability > max)
    		{
    			max = b.probability;
    			nextIndex = i;
    		}
    	}
    	// Falling back to slot 0 only happens when the current slot has stopped being active.
    	if(currentIndex != 0 && nextIndex == 0 && banners.get(currentIndex).active) /* when replacing, do not show zero banner */
    	{
    		nextIndex = currentIndex;
    	}

    	if(nextIndex != currentIndex)
    	{
    		changeNow = true;
    	}
       	
       	if(!changeNow) return;
    	// The swap needs a target that is active and has a view.
    	if(!banners.get(nextIndex).active) return;
    	if(banners.get(nextIndex).getView() == null) return;

    	replaceBanner(currentIndex, nextIndex);
	}
    
    /**
     * true does nothing; start() does the showing.
     */
    public void setVisible(Boolean v)
    {
    	if(!v)
    	{
        	handler.removeCallbacks(rotateTask);
    		hideAllBanners();
    		paused = true;
    	}
    }
	
    
    /**
     * Weights default to 1 and drop to 0 when their IDs are empty; mopubWeight needs both the 320
     * and the 728 IDs set.
     */
    public void loadPreferences()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        mobFoxWeight = prefs.getInt("MobFoxWeight", 1);
        mopubWeight = prefs.getInt("MopubWeight", 1);
        mobFoxId = prefs.getString("MobFoxID", "");
        mopubId320 = prefs.getString("MopubID320", "");
        mopubId728 = prefs.getString("MopubID728", "");     

        if(mobFoxId.equals(""))
        {
        	mobFoxWeight = 0;
        }
        
        if(mopubId320.equals(""))
        {
        	mopubWeight = 0;
        }
        
        if(mopubId728.equals(""))
        {
        	mopubWeight = 0;
        }
    }       
    
    /* the remote settings were saved: reread them, the next start() adds the banners */
    public void onConfigLoaded()
    {
    	loadPreferences();
    }
    
    public void destroy()
    {
    	Log.i("AndV1","Destroy");
    }
    
	/**
	 * 3*60*60*1000 = 10800000 ms (three hours). Example: installed two hours ago gives 7200000 <
	 * 10800000, so false. If the package lookup fails, true.
	 */
	boolean isInstalledLongAgo()
    {
		Long now = System.currentTimeMillis();
		long firstInstallTime = now;
        PackageManager pm = application.getPackageManager();
        try {
           PackageInfo packageInfo = pm.getPackageInfo(application.getPackageName(), 0);
           firstInstallTime =  packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e1) {
        	return true;
        }
        if (now-firstInstallTime < 3*60*60*1000) return false;
        return true;
	}
    
    
    
    
}

package ru.dalvibex.ref.enkuen.free;

import android.view.View;

public class ReaderSlot {

	Boolean started = false;
	Boolean active = false;
	Boolean completed = false;
	Boolean idle = false;
	Boolean abandoned = false;
	Boolean suspended = false;

	Double progress;

	Long suspendedAt;
	Long completedAt;
	Long startedAt;
	
	Integer mode;
	
	MyApplication app;
	
	BannerRotator host;
	FullVersionBanner listPanel;
	MoPubBanner pagerPanel;
	MobFoxBanner slidePanel;

	public ReaderSlot(Integer _mode, MyApplication _app, BannerRotator _host) {
		progress = 0.0;
		suspendedAt = (long) 0;
		completedAt = (long) 0;
		startedAt = (long) 0;
		
		app = _app;
		mode = _mode;
		host = _host;
		active = false;
		completed = false;
		suspended = false;
		idle = false;
		abandoned = false;
		suspendedAt = (long) 0;
		completedAt = (long) 0;
		startedAt = (long) 0;
		
		// mode 0: full version banner, 2: MoPub, 5: MobFox
		if(mode==0){
			listPanel = new FullVersionBanner(host);
		}
		if(mode==2){
			pagerPanel = new MoPubBanner(host,this);
		}
		if(mode==5){
			slidePanel = new MobFoxBanner(host,this);
		}
	}
	
	public int getHeight(){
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
			return listPanel.container;
		}
		if(mode==2){
			return pagerPanel.mopubView;
		}
		if(mode==5){
			return slidePanel.banner;
		}
		return null;
	}
	
	public void refresh(){
		if(mode==2){
			pagerPanel.destroy();
		}
		if(mode==5){
			slidePanel.destroy();
		}
	}


	public void start() {
		active = true;
		idle = false;
		abandoned = false;
		startedAt = System.currentTimeMillis();
		host.rotate();
	}

	public void cancel() {
		active = false;
		abandoned = false;
	}

	public void complete() {
		active = false;
		completed = true;
		abandoned = true;
		completedAt = System.currentTimeMillis();
	}

	public void suspend() {
		suspended = true;
		idle = true;
		suspendedAt = System.currentTimeMillis();
	}

	public void resume() {
		suspended = false;
		suspendedAt = (long) 0;
	}

	public void show() {
		if(mode==2){
			pagerPanel.pause();
		}
		if(mode==5){
			slidePanel.pause();
		}
	}

	public void hide() {
		if(mode==2){
			pagerPanel.resume();
		}
		if(mode==5){
			slidePanel.resume();
		}
	}

}

/*
 * Fetches a small XML config from a primary host and falls back to a backup host if the first
 * response is empty or lacks the XML declaration or the closing resources tag. When a response
 * passes those checks, parseConfig reads the database version and size values into fields and
 * saves ad weights and ids to the default SharedPreferences. updateDbVersion then records update
 * details if a newer database is offered, and the banner rotator is told the config has loaded.
 * start runs all of this on a background AsyncTask, and only when the device reports being online.
 */
package ru.dalvibex.ref.enkuen.free;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/////////////////////////////////////////////////////////////////////////////
/*
 * Load and parse data file begins here, and the data is 
 * saved into preferences.
 */

public class AdConfigLoader {
	
	/**
	 * These four values are filled by parseConfig, stay 0 until a valid config has been parsed,
	 * and are reset to 0 whenever fetchConfig fails.
	 */
	Integer dbVersion = 0;
	Integer dictDbSize = 0;
	Integer dictDbZipSize = 0;
	Integer imagesSize = 0;
	
	MainActivity activity;
	MyApplication application; 
	ConfigTask task;
	
	// constructor
	public AdConfigLoader(MyApplication application) { this.application = application; }
	
	/**
	 * Returns true only if a response passed the text checks and parseConfig, updateDbVersion and
	 * the rotator callback all ran without throwing. It does blocking network I/O, so it is called
	 * from ConfigTask's background thread.
	 */
	public Boolean fetchConfig () {
		
		boolean valid = false;
		
		// Get the file containing data size information
		String dataInfoFile = "http://www.config-primary.example/" + this.application.getString(R.string.appfolder) + "/" + this.application.getString(R.string.appid) + "/dictshortinfo.xml";
		String resultString = new NetworkUtils().fetchUrl(dataInfoFile);
		// Falls back to the backup host on an empty body, a missing XML declaration or a missing
		// closing resources tag, which usually means a truncated or error page.
		if (resultString.equals("") || !resultString.contains("<?xml version=\"1.0\" encoding=\"utf-8\"?>") || !resultString.contains("</resources>")) {			
			dataInfoFile = "http://www.config-backup.example/" + this.application.getString(R.string.appfolder) + "/" + this.application.getString(R.string.appid) + "/dictshortinfo.xml";
			resultString = new NetworkUtils().fetchUrl(dataInfoFile);
		}
		// The same three checks are applied to whichever response was kept, so a second failure
		// leaves valid false.
		if (!resultString.equals("") && resultString.contains("<?xml version=\"1.0\" encoding=\"utf-8\"?>") && resultString.contains("</resources>")) {
			try {
				// save output to preferences			
				parseConfig(resultString);	
				updateDbVersion(resultString); // save db size information in case we need to update
				// The rotator is notified only after parseConfig has committed the new ids and
				// weights, so it can read them from preferences.
				if(application.bannerRotator != null) { application.bannerRotator.onConfigLoaded(); }
				valid = true; // validated the config file
				}
			catch(Exception ex) {}
			}
		
		// Clearing the sizes means a failed fetch never leaves values from an earlier successful
		// fetch.
		if (!valid) { dbVersion = 0; dictDbSize = 0; dictDbZipSize = 0; imagesSize = 0; }
		
		return valid;	
		
	} 
	
	
	/**
	 * Walks pull-parser events, tracking whether it is inside resources and inside a string
	 * element. The name attribute of the latest start tag chooses which local variable receives
	 * the next text. Parse errors are swallowed, so anything collected before an error is still
	 * saved. Example: <string name="mopubweight">3</string> sets mopubWeight to "3", which is
	 * stored as the int 3 under MopubWeight.
	 */
	public void parseConfig(String resultString){

		String parseTag = "";
		String text = "";
		String dbVersionText = "";
		String dictDbSizeText = "";
		String dictDbZipSizeText = "";
		String imagesSizeText = "";
		String mopubPriority = "";
		String mopubWeight = "";
		String mobFoxWeight = "";
		String mopubId320 = "";
		String mopubId728 = "";
		String mobFoxId = "";
		String attributeName = "";
		Boolean resFound = false;
		Boolean strFound = false;	
		try{		
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput( new StringReader ( resultString ) );
			int eventType = xpp.getEventType();						
			// Get the parsed data from the file available online
			while (eventType != XmlPullParser.END_DOCUMENT){
				switch (eventType) {				
				case XmlPullParser.START_DOCUMENT:						
					break;
				case XmlPullParser.START_TAG:
					// Tag names are lowercased so tag matching ignores case, but attribute names
					// and values below are compared exactly.
					parseTag = xpp.getName().toLowerCase();
					if (parseTag.equals("resources")) resFound = true;
					// A string element only counts when a resources start tag has already been
					// seen.
					if (resFound & parseTag.equals("string")) { strFound = true; }
					for (int i=0; i< xpp.getAttributeCount(); i++){
						if (xpp.getAttributeName(i).equals("name")) { attributeName=xpp.getAttributeValue(i); }
					}
					break;
				case XmlPullParser.TEXT:
					// If one element produces several text events, the last one wins.
					text = xpp.getText();
					if (strFound) {
						if (attributeName.equals("dbversion")) { dbVersionText = text; }
						if (attributeName.equals("dictdbsize")) { dictDbSizeText = text;}		
						if (attributeName.equals("dictdbzipsize")) { dictDbZipSizeText = text;}	
						if (attributeName.equals("imagessize")) { imagesSizeText = text;}	
						if (attributeName.equals("mopubpriority")) { mopubPriority = text; }	
						if (attributeName.equals("mopubweight")) { mopubWeight = text; }	
						if (attributeName.equals("mobfoxweight")) { mobFoxWeight = text; }	
						if (attributeName.equals("mopubid320android")) { mopubId320 = text; }	
						if (attributeName.equals("mopubid728android")) { mopubId728 = text; }	
						if (attributeName.equals("mobfoxidandroid")) { mobFoxId = text; }	
					}
					break;
				case XmlPullParser.END_TAG:
					parseTag = xpp.getName().toLowerCase();
					if (resFound) {				
						if (parseTag.equals("resources")) { resFound = false; }
						if (parseTag.equals("string")) { strFound = false; }
					}
					// The name is cleared at every end tag so that text after an element is not
					// credited to it.
					attributeName = "";
					break;
				}
				eventType = xpp.next();
			}
		}						 			            	
		catch (Exception ex) {}
		
		// save results to preferences 
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.application);		
		SharedPreferences.Editor editor = prefs.edit();
		// Each number is parsed on its own. A malformed value is skipped and leaves that field or
		// preference at its previous value, while the other values are still applied.
		if(!dbVersionText.equals("")) {try{ this.dbVersion = Integer.parseInt(dbVersionText); }catch(Exception e){}}
		if(!dictDbSizeText.equals("")) {try{ this.dictDbSize = Integer.parseInt(dictDbSizeText); }catch(Exception e){}}
		if(!dictDbZipSizeText.equals("")) {try{ this.dictDbZipSize = Integer.parseInt(dictDbZipSizeText); }catch(Exception e){}}
		if(!imagesSizeText.equals("")) {try{ this.imagesSize = Integer.parseInt(imagesSizeText); }catch(Exception e){}}
		if(!mopubPriority.equals("")) {try{ editor.putInt("MopubPriority", Integer.parseInt(mopubPriority)); }catch(Exception e){}}
		if(!mopubWeight.equals("")) {try{ editor.putInt("MopubWeight", Integer.parseInt(mopubWeight)); }catch(Exception e){}}
		if(!mobFoxWeight.equals("")) {try{ editor.putInt("MobFoxWeight", Integer.parseInt(mobFoxWeight)); }catch(Exception e){}}
		// The ad unit ids are stored as raw text with no parsing or checks.
		if(!mopubId320.equals("")) { editor.putString("MopubID320", mopubId320); }
		if(!mopubId728.equals("")) { editor.putString("MopubID728", mopubId728); }
		if(!mobFoxId.equals("")) { editor.putString("MobFoxID", mobFoxId); }
		// commit writes synchronously, which blocks until the preferences are written.
		editor.commit();	
		
	}  
	
	/**
	 * Keeps the activity for the rotator. When offline, nothing is fetched and the fields keep
	 * whatever values they had.
	 */
	public void start(MainActivity activity) {
		this.activity = activity;
		// Load the config file
		boolean online = new NetworkUtils().isOnline(this.application); 
		if (online) { // fetch the config file in the background
			this.task = new ConfigTask(); 
			this.task.execute();
		}
	}	
	
	/**
	 * The baseline is the larger of the installed database's version and the version bundled in
	 * resources. Each value is cut out with two regex passes: the first removes everything up to
	 * and including the opening tag, and the second removes everything from the next closing tag
	 * on. Example: with installed 3 and bundled 5, the baseline is 5, so a config saying 6 is
	 * stored and returned, while 5 returns 0.
	 */
	public int updateDbVersion(String resultConfigString) {
		int currentDbVersion = this.application.getDatabase().getEncryptedVersion();
		int appDbVersion = Integer.parseInt(this.application.getString(R.string.dbversion));
		if (appDbVersion > currentDbVersion) { currentDbVersion = appDbVersion; }
		
		int updatedDbVersion = 0;
		int updatedDbSize = 0;
		int updatedDbZipSize = 0;
		int updatedImagesSize = 0;

		if (!resultConfigString.equals("") && resultConfigString.contains("<?xml version=\"1.0\" encoding=\"utf-8\"?>") && resultConfigString.contains("</resources>")) {			 
			try { // all of the string on the page has been received and seems to contain the correct resources check
				updatedDbVersion = Integer.parseInt(resultConfigString.replaceAll("(.*?)<string name=\"dbversion\">", "").replaceAll("</string>(.*)",""));
				updatedImagesSize = Integer.parseInt(resultConfigString.replaceAll("(.*?)<string name=\"imagessize\">", "").replaceAll("</string>(.*)",""));
				updatedDbSize = Integer.parseInt(resultConfigString.replaceAll("(.*?)<string name=\"dictdbsize\">", "").replaceAll("</string>(.*)",""));
				updatedDbZipSize = Integer.parseInt(resultConfigString.replaceAll("(.*?)<string name=\"dictdbzipsize\">", "").replaceAll("</string>(.*)",""));
				if (updatedDbVersion > currentDbVersion) {					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);		
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("updated_dbversion", updatedDbVersion);
					editor.putInt("updated_imagessize", updatedImagesSize);
					editor.putInt("updated_dictdbsize", updatedDbSize);
					editor.putInt("updated_dictdbzipsize", updatedDbZipSize);
					editor.commit();
					return updatedDbVersion; // we have a result and the db is newer than the one we have so send it back					
					}
				}
			catch(Exception ex) {} // no valid result could be obtained so return 0
			}		
		// A return of 0 means either no newer version or an unreadable value. fetchConfig ignores
		// this return value.
		return 0; // no newer version found, so return 0
		} 			
	
	/**
	 * doInBackground delegates to loadConfig, which runs fetchConfig off the UI thread and always
	 * returns 0. The boolean result of fetchConfig is dropped, and onPostExecute hands 0 to
	 * handleResult, which does nothing.
	 */
	private class ConfigTask extends AsyncTask<String, Void, Integer> {
		
		protected Integer loadConfig(String... params) {				
			fetchConfig(); // fetch and parse the config file
	    	return 0;	    
			}
		
		protected void handleResult(Integer result) {}
		
		@Override
		protected Integer doInBackground(String... params) {
			return loadConfig(params);
			}
		
		protected void onCancelled () {}
		
		protected void onPostExecute(Integer result) {
			handleResult(result);
			}
		
		}	
	
	
}

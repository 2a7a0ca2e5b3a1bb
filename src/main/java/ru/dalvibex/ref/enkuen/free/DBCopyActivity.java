/*
 * Lets the user pick phone or card storage for a dictionary database, then downloads a zipped
 * copy, unpacks it and installs a favorites database beside it before opening MainActivity.
 * onResume first checks any database already recorded in preferences, or a fixed external-storage
 * path when none is recorded, and goes straight to MainActivity when it opens; otherwise
 * refreshViews measures free space and fills the form. The Install button starts a DownloadTask
 * whose worker thread runs downloadDatabase, which calls downloadFile and then unzipArchive; both
 * poll the task's cancelled state and write downloadedBytes, which updateProgress shows. The
 * volatile downloading flag, the size fields and the path fields are shared between the UI thread
 * and that worker, and an empty path string means that storage is unusable.
 */
package ru.dalvibex.ref.enkuen.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DBCopyActivity extends Activity {
/**
 * File names and path pieces joined onto a chosen storage directory; the external data piece is
 * also used by onResume to probe a fixed folder under the external storage root.
 */
private static String DICT_DB_NAME = "dict.db";
private static String FAV_DB_NAME = "fav.db";
private static String EXTERNAL_DATA_PATH = "/Android/data/";
private static String DATABASES_DIR = "/databases";

/**
 * Parent of the app's files directory, set in onCreate; findInternalDbDir measures free space
 * here, so phone space cannot be checked before onCreate runs.
 */
private String appDataDir;

/**
 * Set by findWritableExternalDir from the external storage state; both must be true before the
 * card is offered.
 */
boolean 	extReadable = false;
boolean 	extWritable = false;

/**
 * Free space and expected sizes, all in bytes; refreshViews loads the three sizes from preferences
 * or resources before the directory finders compare them with free space.
 */
Long 	cardFreeBytes = 0L;
Long 	phoneFreeBytes = 0L;
Integer  dbVersion = 0;
Long 	dictDbSize = 0L;
Long 	favDbSize = 0L;
Long 	dictZipSize = 0L;
Long 	imagesSize = 0L;
/**
 * An empty phonePath or cardPath means that storage is missing, too small or its folder could not
 * be created; the radios and the Install button are enabled from these.
 */
String  dbPath = "";
String 	phonePath = "";
String 	cardPath = "";
/**
 * Running byte count written by the worker in downloadFile and unzipArchive and read on the UI
 * thread by updateProgress.
 */
Long 	downloadedBytes = 0L; 
/**
 * Length of a partial archive already on disk, used as the resume offset.
 */
Long 	existingBytes = 0L; 
/**
 * Reasons collected by isDatabaseValid and checkFavDb, cleared at the top of onResume and shown by
 * refreshViews.
 */
String	errorLog = "";
/**
 * Volatile because the cancel loop in onClick, on the UI thread, waits for the worker to clear it.
 */
volatile Boolean downloading = false;

/**
 * Set by checkFavDb; when false, downloadDatabase keeps the existing fav.db instead of copying it
 * again from assets.
 */
Boolean needsCopy = true;
DownloadTask downloadTask;

/**
 * Takes the chosen storage directory, reports percent progress and returns a status code: 0
 * installed, -1 fav.db copy failed, -2 no server delivered the archive, -3 unpacking failed or was
 * cancelled.
 */
private class DownloadTask extends AsyncTask	<String, Integer, Integer> {
	ProgressBar 	progressBar;
	TextView		volumeText;
	TextView		statusText;
	Button			installButton;
	
    /**
     * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so handleResult does not
     * run after a cancel and the click handler resets the form itself.
     */
    @Override
    protected void onCancelled() {
    }
    
    
	/*** Downloads database. Operates in worker thread ***/
	protected Integer downloadDatabase(String... params){
		// Runs on the worker: fetches the current version and sizes, picks mirrors at random until
		// the archive arrives, unpacks it into params[0], copies fav.db when needed and records
		// the path in preferences. Every exit clears downloading so the cancel loop in onClick can
		// end.
		progressBar = (ProgressBar)findViewById(R.id.dbc_progressBar);
		volumeText = (TextView)findViewById(R.id.dbc_status_vol);
		statusText = (TextView)findViewById(R.id.dbc_status);
		
		installButton = (Button) findViewById(R.id.dbc_buttonInstall);
		String 	dbFile = params[0] + "/" +  DICT_DB_NAME;
		Boolean dbFileDownloaded = false;
		Boolean server1tried = false;
		Boolean server2tried = false;
		Boolean server3tried = false;
		
		String dictUpdateUrl = getString(R.string.dictweblocation);
		
		// When the loader reports a version above zero, its sizes replace those refreshViews
		// loaded; otherwise dbVersion keeps the value read from preferences.
		AdConfigLoader adConfigLoader = new AdConfigLoader((MyApplication)getApplicationContext());
		adConfigLoader.fetchConfig();
		int version = adConfigLoader.dbVersion;
		if(version > 0){
			dbVersion = version;
			dictDbSize = (long) adConfigLoader.dictDbSize;
			dictZipSize = (long) adConfigLoader.dictDbZipSize;
			imagesSize = (long) adConfigLoader.imagesSize;
		}
		
		// Puts the version into the archive path, e.g. ".../12/dict.db.zip" with dbVersion 15
		// becomes ".../15/dict.db.zip".
		if(dbVersion > 0){
			dictUpdateUrl = dictUpdateUrl.replaceAll("/[0-9]+/dict.db.zip", 
						"/".concat(dbVersion.toString()) + "/dict.db.zip");
		}

		Random random = new Random(); 	
		int chosenServer = 1;
		
		/*** We continue loop until the file is downloaded,
		 *   download attempts from all servers have failed
		 *   or the user has cancelled the downloading process.  
		 *   
		 *   ****/
		while ((!server1tried || !server2tried || !server3tried) && 
				!dbFileDownloaded && !downloadTask.isCancelled()) {
			
			// A server is marked tried only after it fails and is never chosen again once marked,
			// so there are at most three attempts. With none tried, nextInt(300) gives server 3
			// for 0 to 100, server 2 for 101 to 200 and server 1 for 201 to 299; with one tried, a
			// draw of 0 to 50 out of 100 picks between the other two; with two tried, the last one
			// is chosen.
			if (!server1tried) {
				if(server2tried){
					if (!server3tried && random.nextInt(100) <= 50) {
						chosenServer = 3;
					} else {
						chosenServer = 1;
					}
				} else if(server3tried){
					int rand_num = random.nextInt(100);
					if (rand_num <= 50) {
						chosenServer = 2;		
					} else {
						chosenServer = 1;
					}
				} else {
					int rand_num = random.nextInt(300);
					if (rand_num <= 100) {
						chosenServer = 3;
					} else if (rand_num <= 200) {
						chosenServer = 2;
					} else {
						chosenServer = 1;
					}
				}
			} else {
				if(server2tried || (!server3tried && random.nextInt(100) <= 50)){
					chosenServer = 3;
				} else {
					chosenServer = 2;
				}
			}
			
			// The host part of the URL is swapped for the chosen mirror's host; the replacement
			// still matches the pattern, so a later pass can swap it again.
			if(chosenServer == 1){
				dictUpdateUrl = dictUpdateUrl.replaceAll("http://([a-z0-9\\-\\.]*?)/", 
									  	 "http://www.primary-mirror.example/");
			} else if(chosenServer == 2){
				dictUpdateUrl = dictUpdateUrl.replaceAll("http://([a-z0-9\\-\\.]*?)/", 
				  	 					 "http://www.secondary-mirror.example/");
			} else if(chosenServer == 3){
				dictUpdateUrl = dictUpdateUrl.replaceAll("http://([a-z0-9\\-\\.]*?)/", 
				  	 					 "http://files.backup-mirror.example/");
			}
			
			/*** Checking if we can download database from random chosen server.
			 *   If not, then we try to download it from another two servers.
			 *   ****/
			
			dbFileDownloaded = downloadFile(dictUpdateUrl, dbFile + ".zip");
			
			/*** Switching tried servers switches ****/
			if(!dbFileDownloaded){
				if(chosenServer == 1){
					server1tried = true;
				}
				if(chosenServer == 2){
					server2tried = true;
				}
				if(chosenServer == 3){
					server3tried = true;
				}
			}
			/*** End of switching ****/
			
		}
			
		// Runs even after a failed download so the byte counter is cleared from the screen.
		runOnUiThread(new Runnable() {
			  public void run() {
					volumeText.setText("");
					
			  }
		});
		
		/*** Stop downloading if nothing was downloaded ****/
		if (dbFileDownloaded == false) {
			downloading = false;
			return -2;
		}
		/** End of downloading **/
		

		/*** Zip archive unpacking block ****/
		runOnUiThread(new Runnable() {
			  public void run() {
				statusText.setText(getString(R.string.unzipping));
			  }
		});
			
		(new File(dbFile)).delete();
		// The old dict.db was deleted just before, so a failed or cancelled unpack leaves no stale
		// database for isDatabaseValid to accept on the next onResume.
		Boolean isUnzipped = unzipArchive(dbFile + ".zip", params[0]);
			
		runOnUiThread(new Runnable() {
			  public void run() {
				volumeText.setText("");
			  }
		});
			
		if(!isUnzipped){
			downloading = false;
			return -3;
		}
		/*** End of unpacking block ****/
			
		
		/*** Fav.db database copying from assets ****/
		try {
			// needsCopy comes from the last checkFavDb run in onResume; it starts true, so without
			// such a check fav.db is copied.
			if(needsCopy){
				copyFavFromAssets(params[0]);
			}
		} catch (IOException e) {
			e.printStackTrace();
			downloading = false;
			return -1;
		}
			
		
		/*** Apply database path to preferences ****/
		SharedPreferences sharedPref = PreferenceManager.
									getDefaultSharedPreferences(getBaseContext());
		
		SharedPreferences.Editor prefEdit = sharedPref.edit();
		// dbpath together with basewascreated lets onResume open the database directly next time.
		prefEdit.putString("dbpath", params[0] );
		prefEdit.putBoolean("basewascreated", true);
			
		prefEdit.commit();
			
		downloading = false;
		return 0;
	}
	
	/*** Results handling part. On success the MainActivity is started, otherwise the form is reset.
	 * @param result 
	 ****/
	protected void handleResult(Integer result){
			// onPostExecute calls this on the UI thread, so the posted Runnables run there as
			// well.
			if(result.equals(0)) {
				runOnUiThread(new Runnable() {
				  public void run() {
					volumeText.setText("");
					statusText.setText("");
					progressBar.setVisibility(View.GONE);
					installButton.setText(R.string.install);
				  }
				});
				downloading = false;
				
				/** reseting updated DB parameters **/
				SharedPreferences dbPref = PreferenceManager.
						getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor prefEdit = dbPref.edit();
				// Zeroing the updated_* values makes refreshViews fall back to the sizes in string
				// resources.
				prefEdit.putInt("updated_dbversion", 0);
				prefEdit.putInt("updated_dictdbsize", 0);
				prefEdit.putInt("updated_dictdbzipsize", 0);
				prefEdit.putInt("updated_imagessize", 0);
				prefEdit.commit();
				/** end of reset **/
				
				Intent i = new Intent(getBaseContext(), MainActivity.class);
				startActivity(i);
				finish();
				return;
			} 
			
			// Non-zero codes restore the form; each radio and the Install button stay enabled only
			// for storage that refreshViews found usable.
			runOnUiThread(new Runnable() {
			  public void run() {
				progressBar.setVisibility(View.GONE);
				statusText.setText(getString(R.string.copydberror));
				volumeText.setText("");
				installButton.setText(R.string.install);
				RadioButton cardRadio = (RadioButton) findViewById(R.id.dbc_cardRadioButton);
				RadioButton memRadio = (RadioButton) findViewById(R.id.dbc_memRadioButton);
				// We disable radioButtons if we have no writable partition mounted
				if(cardPath.equals("")) { cardRadio.setEnabled(false); } else { cardRadio.setEnabled(true); }
				if(phonePath.equals("")) { memRadio.setEnabled(false); } else { memRadio.setEnabled(true); }
				if(cardPath.equals("") && phonePath.equals("")){
					installButton.setEnabled(false);
				} else {
					installButton.setEnabled(true);	
				}
			  }
			});
			downloading = false;
	}
	
	 /* Update a progress bar */
	protected final void updateProgress(Integer... progress) {
        // Called from the worker inside downloadFile and unzipArchive; only the text update is
        // posted to the UI thread, and it reads downloadedBytes when it runs, not when it was
        // posted.
        progressBar.setProgress(progress[0]);
        runOnUiThread(new Runnable() {
			  public void run() {
				  NumberFormat nf = NumberFormat.getInstance();
			        nf.setGroupingUsed(true);
			        // getting a number with group separator
			        String formatedNumber = nf.format(downloadedBytes);
				  volumeText.setText(formatedNumber + " " + getString(R.string.bytes));
			  }
			});
    }
	
	/*** Method runs by AsyncTask Object ****/
	@Override
	protected Integer doInBackground(String... params) {
			return downloadDatabase(params);
	}

	@Override
    protected void onPostExecute(Integer result) {
			handleResult(result);
    }
}

@Override
protected void onDestroy() {
	super.onDestroy();
}

/*** Checking internet availability **/
public static boolean isOnline(Context cx) {
	// Online only when an active network exists and reports itself both available and connected.
	ConnectivityManager cm = (ConnectivityManager) cx.getSystemService(Context.CONNECTIVITY_SERVICE);
    return cm.getActiveNetworkInfo() != null && 
       cm.getActiveNetworkInfo().isAvailable() && 
       cm.getActiveNetworkInfo().isConnected();
}

/** Checking integrity of database file **/
private boolean isDatabaseValid(String dbPath){
	// Appends a reason to errorLog on each failure; a file that opens read-only counts as valid,
	// with no check of its tables.
	String dbFileName = dbPath + "/" + DICT_DB_NAME;
	SQLiteDatabase db;
	
	// check if database file exist
	File dbFile = new File(dbFileName);
	// File.length gives 0 for a missing file, so the existence test must come first for the right
	// message.
	Long length = dbFile.length();
	// check file exist
	
	if (!dbFile.exists()) {
		errorLog = errorLog.concat("Database file not found. Download required. ");
		return false;
	}
	
	// check file size
	if (length.equals(0L)) {
	    errorLog = errorLog.concat("Database has 0 bytes size. ");
	    return false;
	}
	
	// try to open readonly
	try {
		db = SQLiteDatabase.openDatabase(dbFileName, null, SQLiteDatabase.OPEN_READONLY);
	} catch (SQLiteException e) {
		errorLog = errorLog.concat("Error while database file opening. ");
		return false;
	}
	
	if (db != null) {
	    db.close();
	    return true;
	} else {
	    errorLog = errorLog.concat("Error while database file opening (#2). ");
	}
	return false;
}

/**
 * The sizes must be loaded before findInternalDbDir and findWritableExternalDir run, since both
 * compare them with free space.
 */
private void refreshViews(){
	RadioButton cardRadio = (RadioButton) findViewById(R.id.dbc_cardRadioButton);
	RadioButton memRadio  = (RadioButton) findViewById(R.id.dbc_memRadioButton);
	
	RadioGroup radioGroup = (RadioGroup) findViewById(R.id.dbc_RadioGroup);
	radioGroup.clearCheck();
	
	TextView 	 zip = (TextView)findViewById(R.id.dbc_zipsizetext);
	TextView 	 unzip = (TextView)findViewById(R.id.dbc_unzipsizetext);
	TextView	 reqSpace = (TextView)findViewById(R.id.dbc_totalreqtext);
	TextView 	 phoneFree = (TextView)findViewById(R.id.dbc_phonefreetext);
	TextView 	 sdFree = (TextView)findViewById(R.id.dbc_sdfreetext);
	TextView	 status = (TextView)findViewById(R.id.dbc_status);
	
	SharedPreferences dbPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	// getting updated values or assume them to be default
	dbVersion = dbPreferences.getInt("updated_dbversion", 0);
	
	// A stored version above zero means newer sizes were saved in preferences; otherwise the sizes
	// in string resources are used.
	if(dbVersion > 0){
		dictDbSize = (long) dbPreferences.getInt("updated_dictdbsize", 0);
		dictZipSize = (long) dbPreferences.getInt("updated_dictdbzipsize", 0);
		imagesSize = (long) dbPreferences.getInt("updated_imagessize", 0);
	} else {
		dictDbSize = (long) Integer.parseInt(getString(R.string.dictdbsize));
		dictZipSize = (long) Integer.parseInt(getString(R.string.dictdbzipsize));
		imagesSize = (long) Integer.parseInt(getString(R.string.imagessize));
	}
	
	String freephone = "";
	phonePath = findInternalDbDir();
	if (phonePath.equals("")) {
		memRadio.setEnabled(false);
		memRadio.setChecked(false);
		freephone = getString(R.string.phonememnotavailable);
	} else { 
		memRadio.setEnabled(true); 
		memRadio.setChecked(true);
		// Bytes to megabytes, e.g. 52,428,800 free bytes shows as 50.00, formatted in the default
		// locale.
		float mbFree = (float) phoneFreeBytes / 1024 / 1024;
		String formatedNumber = String.format("%.02f", mbFree);
		freephone = getString(R.string.phonememavailable) + " " + formatedNumber +
				             getString(R.string.mbfree);
	}
	
	String freesd = "";
	cardPath = findWritableExternalDir();
	if (cardPath.equals("")) {
		cardRadio.setEnabled(false);
		cardRadio.setChecked(false);
		freesd = getString(R.string.cardmemnotavailable);
	} else { 
		cardRadio.setEnabled(true); 
		// Both radios sit in one RadioGroup, so checking the card last leaves the card selected
		// whenever both are usable.
		cardRadio.setChecked(true);
		float mbFree = (float) cardFreeBytes / 1024 / 1024;
		String formatedNumber = String.format("%.02f", mbFree);
		freesd = getString(R.string.cardmemavailable) + " " + formatedNumber + 
								 getString(R.string.mbfree);
	}
	
	// result requires
	String downLoadReq = getString(R.string.downloadvolume) + ": " + 
				String.format("%.02f", (float) dictZipSize / 1024 / 1024) + getString(R.string.mb);
	
	// Unpacked space adds 1 MiB (1<<20) of margin: 30,000,000 + 5,000,000 + 1,048,576 = 36,048,576
	// bytes, shown as 34.38 MB.
	long req = dictDbSize + imagesSize + (1<<20);
	String unZipReq = getString(R.string.unzippedvolume) + ": " + 
			String.format("%.02f", (float) req / 1024 / 1024) 
																	+ getString(R.string.mb);
	
	// The total also counts the archive, which stays beside the unpacked files until unzipArchive
	// deletes it.
	req = dictDbSize + imagesSize + dictZipSize + (1<<20);
	String totalReq = getString(R.string.spacereq) + ": " + 
						String.format("%.02f", (float) req / 1024 / 1024) + getString(R.string.mb);
	
	zip.setText(downLoadReq);
	unzip.setText(unZipReq);
	reqSpace.setText(totalReq);
	phoneFree.setText(freephone);
	sdFree.setText(freesd);
	
	Button installButton = (Button)findViewById(R.id.dbc_buttonInstall);
	
	// We disable the Install button if not sufficient partitions avaliable
	if (cardPath.equals("") && phonePath.equals("")) {
		installButton.setEnabled(false);
	} else {
		installButton.setEnabled(true);
	}
	
	status.setText(errorLog);
}

/** Checking inside fav.db existence & size of fav.db before open **/
private boolean checkFavDb(String dbPath){
	// Compares the on-disk fav.db with the asset copy and sets needsCopy for downloadDatabase; a
	// file shorter than the asset is deleted, and only a file that opens read-write counts as
	// valid.
	String dbFileName = dbPath + "/" + FAV_DB_NAME;
	SQLiteDatabase favDb = null;
	
	// check if database file exist
	File dbFile = new File(dbFileName);
	Long length = dbFile.length();

	// checking assets version of fav.db
	try {
		InputStream open = getAssets().open(FAV_DB_NAME);
		// The asset stream's available() count serves as the minimum size expected on disk.
		favDbSize = (long) open.available();
		open.close();
	} catch (IOException e) {
		e.printStackTrace();
		errorLog = errorLog.concat("Error while opening fav.db in assets. ");
		needsCopy = true;
		return false;
	}
	
	// check file exist
	if (!dbFile.exists()) {
		errorLog = errorLog.concat("Favorites file not found. ");
		needsCopy = true;
		return false;
	}
	
	// check file lenght
		if (length < favDbSize) {
		errorLog = errorLog.concat("Wrong fav.db file size. ");
		dbFile.delete();
		needsCopy = true;
		return false;
	}
	
	// try to open for reading and writing
	try {
		favDb = SQLiteDatabase.openDatabase(dbFileName, null, SQLiteDatabase.OPEN_READWRITE);
		needsCopy = false;
	} catch (SQLiteException e) {
		errorLog = errorLog.concat("Error while opening fav.db file. ");
		needsCopy = true;
	}
	
	if (favDb != null) {
	    favDb.close();
	    return true;
	} else {
	    errorLog = errorLog.concat("Error while opening fav.db file (2). ");
	}
	return false;
}

/*** This method searches preferable places to store database. Currently it is External Card partition
 * @return  path to database  ****/
private String findWritableExternalDir(){
	// Only a read-write mounted state is accepted; read-only media still yields "". The card must
	// hold database, archive and images plus 8192 bytes, e.g. 30,000,000 + 10,000,000 + 5,000,000
	// + 8192 = 45,008,192; cardFreeBytes is recorded on the way for refreshViews.
	String state = Environment.getExternalStorageState();
	String dbDir = "";
	long dbSize = 0; 
	long reqSize = 0;
	
	dbSize = dictDbSize;
	reqSize = dictZipSize;
	if (Environment.MEDIA_MOUNTED.equals(state)) {
	    // We can read and write the media
	    extWritable = true;
	    extReadable = true;
	} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	    // We can only read the media
	    extReadable = true;
	    extWritable = false;
	} else {
	    // Something else is wrong. It may be one of many other states,
	    // but all we need to know is we can neither read nor write
	    extReadable = false;
	    extWritable = false;
	}
	
	if (extReadable && extWritable) {
		try {
			// Any exception while getting the directory or its free space gives "".
			dbDir = getExternalFilesDir(null).getAbsolutePath();
			cardFreeBytes = getExternalFilesDir(null).getUsableSpace();
		} catch(Exception e){
			return "";
		}
		
		long reqAmount = dbSize + reqSize + imagesSize + 8192;
		// insufficient space avaliable
		if (reqAmount > cardFreeBytes) {
			return "";
		}
		
		// getting downloading directory
		String dir = dbDir + EXTERNAL_DATA_PATH + getPackageName();
		File sdDownload = new File(dir);
		
		// exists?
		if (sdDownload.isDirectory()) {
			return dir;
		}
		
		// otherwise trying to create 
		Boolean isCreated = sdDownload.mkdirs();
		if(isCreated.equals(true)) {
			return dir;
		}
			
	} else {
		return "";
	}
	
	return "";	
}

private boolean copyFavFromAssets(String path) throws IOException {  
	 String strOutFileName = "";
	 
	 AssetManager am = getAssets();
	 // the streams are closed on leaving the blocks, also on an error
	 try (InputStream in = am.open(FAV_DB_NAME)) {
	 
	   // The old fav.db is removed first, so the result is a fresh copy of the asset and favorites
	   // already on disk are replaced.
	   strOutFileName = path + "/" + FAV_DB_NAME;
	    
	    // making sure destination file has possible previous version 
	    // removed before copying 
	  	(new File(strOutFileName)).delete();	    

	    try (OutputStream output = new FileOutputStream(strOutFileName)) {
	    
	    // Transfer bytes from the inputfile to the outputfile
	    byte[] buffer = new byte[1024];
	    int length;
	    // read returns -1 at the end of the asset, ending the copy.
	    while ((length = in.read(buffer)) > 0) {
	    	output.write(buffer, 0, length);
	    }
	    
	    output.flush();
	    }
	 }

	    // Failures surface as IOException, so a normal return is always true.
	    return true;
}

/*** Attept to find internal directory for storing databases ***/
private String findInternalDbDir() {
	// Free space is measured on the partition holding appDataDir and stored in phoneFreeBytes
	// before the size test, which needs database, archive and images plus 100000 bytes. The
	// databases folder beneath it is returned if it exists or can be created, else "".
	String dir = "";
	File dbDir = null;
	String path = "";
	// the databases folder lies in the app's data folder: its partition's free space counts
	path = appDataDir;
	dbDir = new File(appDataDir);
	phoneFreeBytes = dbDir.getUsableSpace();
	
	if ((dictDbSize + dictZipSize + imagesSize + 100000 ) > phoneFreeBytes) {
		return "";
	}
	
	dir = appDataDir + DATABASES_DIR;
	File internalDir = new File(dir);
	
	// exists?
	if (internalDir.isDirectory()) {
		return dir;
	}
	
	// otherwise trying to create 
	Boolean isCreated = internalDir.mkdirs();
	if(isCreated.equals(true)) {
		return dir;
	}
	
	return "";
}

/*** Downloading file from url destination and save it to destination path  ***/
public boolean downloadFile(String url, String destinationPath) {
	// Resumes a partial file with an HTTP Range request; a file already as long as dictZipSize
	// counts as done and connect is never called.
	try { 
		  URL u = new URL(url); 
		  HttpURLConnection c = (HttpURLConnection) u.openConnection(); 
		  c.setConnectTimeout(5000);
		  existingBytes = 0L;
		  
		  // checking if file exists
		  File f = new File(destinationPath); 
		  OutputStream fos = null;
		  if (f.exists()) {
			  existingBytes = f.length();
			  if (existingBytes.equals(dictZipSize)) {
				  return true;
			  }
			  c.setRequestProperty("Range", "bytes=" + f.length() + "-");
		  } else {
			  c.setRequestProperty("Range", "bytes=" + existingBytes + "-");
		  }
		  
		  c.setDoInput(true); 
		  c.setDoOutput(true); 
		  c.connect(); 
		  
		  // The reply must carry exactly the missing bytes: with dictZipSize 10,000,000 and
		  // 4,000,000 on disk, any Content-Length other than 6,000,000 fails this server.
		  int responseLength = c.getContentLength();

		  if (responseLength != (dictZipSize - existingBytes)){ 
			  return false;
		  } else { 

			  // A 206 reply continues the file in append mode; any other reply with the right
			  // length rewrites it from the start.
			  if (c.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {    		          
		    	  if (existingBytes.equals(0)) {
		    		  fos = new FileOutputStream(destinationPath, false);
		    	  } else {
		    		  fos = new FileOutputStream(destinationPath, true);
		    	  }
			  } else {
				  fos = new FileOutputStream(destinationPath, false);
			  }
			  
			    InputStream in = new BufferedInputStream(c.getInputStream());
			    BufferedOutputStream buf = new BufferedOutputStream(fos); 
			    // Progress starts from the bytes already on disk, so a resumed download does not
			    // drop back to zero.
			    downloadedBytes = existingBytes;
			    Integer progress = 0;
				
				// Read bytes to the Buffer until there is nothing more to read(-1). 
			    // Cancel task when operation is cancelled
			    if (downloadTask.isCancelled()) {
					buf.flush();
					buf.close();
				    fos.flush();
				    fos.close();
				    in.close();
				    return false;
			    }
			    
			    byte[] buffer = new byte[256]; 
			    int bytesRead = 0;
			    progress = 0;
			    Double progressCase = 0.0 ;
			    while ((bytesRead = in.read(buffer)) > 0 && !downloadTask.isCancelled()) { 
			    	buf.write(buffer, 0 , bytesRead);
			    	downloadedBytes += bytesRead;
			         // Here when receive of chunk completes increase progress
			    	progressCase = 100 / ((double) dictZipSize / downloadedBytes);
			    	progress = (int)Math.round(progressCase);
			    	if (downloadTask.isCancelled()) {
						buf.flush();
						buf.close();
					    fos.flush();
					    fos.close();
					    in.close();
					    return false;
				    }
			    	downloadTask.updateProgress(progress);
			    } 
			    
			    // Each exit closes both output streams and the input; a cancelled download keeps
			    // the partial file, which the next call resumes.
			    if (downloadTask.isCancelled()) {
					buf.flush();
					buf.close();
				    fos.flush();
				    fos.close();
				    in.close();
				    return false;
			    } else{
					 buf.flush();
					 buf.close();
					 fos.flush();
					 fos.close();
					 in.close();
					 return !downloadTask.isCancelled();
			    }
		  }
		  
		} catch (IOException e) { 
		} 
		// An IOException from connecting or reading ends here as a failed attempt, leaving any
		// partial file for a later resume.
		return false;

}

/**
 * Unpacks every entry under destinationDir and succeeds only if an entry named dict.db was seen;
 * any exception deletes the archive and returns false, and a cancel returns false.
 */
public boolean unzipArchive(String archive, String destinationDir){
	try {
		ZipEntry zipEntry;
	    FileInputStream fin = new FileInputStream(archive);
	    BufferedInputStream  bin = new BufferedInputStream (fin);
	    ZipInputStream zin = new ZipInputStream (bin);
	    Boolean isDbFileFound = false;
	    
	    // Reset so progress here counts unpacked bytes against dictDbSize + imagesSize.
	    downloadedBytes = 0L;
	    Integer progress = 0;
	    
	   byte[] buffer = new byte[1024*8];
	   if (downloadTask.isCancelled()) {
			zin.close();
			return false;
		}
	   
	   while ((zipEntry = zin.getNextEntry()) != null && !downloadTask.isCancelled()) {
		  try {
			  
			  // Only an entry named exactly dict.db, at the top of the archive, counts.
			  if(zipEntry.getName().equals(DICT_DB_NAME)){
				  isDbFileFound = true;
			  }
			  
			  // an entry may not leave the destination folder
			  if (!new File(destinationDir, zipEntry.getName()).getCanonicalPath()
					  .startsWith(new File(destinationDir).getCanonicalPath() + File.separator)) {
				  // The exception is caught below, which deletes the archive and fails the unpack.
				  throw new IOException("Zip entry outside of the destination folder: " + zipEntry.getName());
			  }
			  
			  if (zipEntry.isDirectory()) {
				  String dir = destinationDir + "/" + zipEntry.getName();
				  File entryDir = new File(dir);
		          if(!entryDir.exists()) entryDir.mkdirs();

		          continue;
		      }
			  
			  String fullPath = destinationDir + "/" + zipEntry.getName();
			  // fullPath always contains the "/" added after destinationDir, so the backward scan
			  // stops at the last slash and leaves the entry's parent folder.
			  int i = fullPath.length() -1;
			  while (fullPath.charAt(i) != '/') {
				  i--;
			  }
			  
			  String dirPath = fullPath.substring(0, i);
			  File f = new File(dirPath);
			  if(!f.exists()) f.mkdirs();
			  
		      FileOutputStream fos = new FileOutputStream(destinationDir + "/" + zipEntry.getName());
		      BufferedOutputStream bos = new BufferedOutputStream (fos);
		            int bytesRead;

			        while ((bytesRead = zin.read(buffer)) > 0 && !downloadTask.isCancelled()) { 
			        	bos.write(buffer, 0 , bytesRead); 
			        	downloadedBytes += bytesRead;
				        // Here when receive of chunk completes increase progress
			        	Double progressCase = 0.0 ;
				    	// Percent of the expected unpacked size, e.g. 9,000,000 of 36,000,000
				    	// bytes gives 25.
				    	progressCase = 100 / ((double) (dictDbSize + imagesSize) / downloadedBytes);
				    	progress = (int)Math.round(progressCase);
				    	if (downloadTask.isCancelled()) {
							bos.flush();
						    bos.close();
						    fos.flush();
						    fos.close();
						    zin.close();
						    return false;
					    }
				    	downloadTask.updateProgress(progress);
			        }
			        if (downloadTask.isCancelled()) {
						bos.flush();
					    bos.close();
					    fos.flush();
					    fos.close();
					    zin.close();
					    return false;
				    }
					bos.flush();
					bos.close();
					fos.flush();
					fos.close();
					zin.closeEntry();
				
		  } catch (Exception e) {
			  // Any failure within an entry removes the archive so the next attempt downloads it
			  // again.
			  zin.close();
			  (new File(archive)).delete();
			  return false;
		  }
	   }
	   
	   zin.close();
	   bin.close();
	   fin.close();
       
        // A cancelled unpack keeps the archive, and since downloadFile treats a file of
        // dictZipSize bytes as complete, the next install skips the download.
        if(!downloadTask.isCancelled()){
        	// removing zip archive . We don't need it anymore
        	(new File(archive)).delete();
        }
		
		if (isDbFileFound) {
			return true;
		}
		
		return false;
		
	} catch (Exception e) {
		(new File(archive)).delete();
		 return false;
	}
}

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// appDataDir must be set before onResume, which may reach findInternalDbDir through
	// refreshViews.
	appDataDir = getBaseContext().getFilesDir().getParentFile().getPath();
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.dbcopy);

	final Button installButton = (Button)findViewById(R.id.dbc_buttonInstall);
	TextView status = (TextView)findViewById(R.id.dbc_status);
	status.setText("");
	final ProgressBar progressBar = (ProgressBar)findViewById(R.id.dbc_progressBar);
	progressBar.setVisibility(View.GONE);
	
	installButton.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
			RadioButton cardRadio = (RadioButton) findViewById(R.id.dbc_cardRadioButton);
			RadioButton memRadio  = (RadioButton) findViewById(R.id.dbc_memRadioButton);
			Button installButton = (Button)findViewById(R.id.dbc_buttonInstall);
			ProgressBar progressBar = (ProgressBar)findViewById(R.id.dbc_progressBar);
			TextView status = (TextView)findViewById(R.id.dbc_status);
			TextView	 status_vol = (TextView)findViewById(R.id.dbc_status_vol);
			
			// A click while downloading cancels: the handler sleeps in 100 ms steps, up to 600
			// times (about 60 s), until the worker clears downloading.
			if (downloading) {
				installButton.setEnabled(false);
				if (downloadTask != null) {
					downloadTask.cancel(true);
				}
				
				int waited = 0;
				while (downloading && waited < 600) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					waited++ ;
				}
				
				installButton.setText(R.string.install);
				status.setText(R.string.cancelled);
				status_vol.setText("");
				installButton.setEnabled(true);

			} else {
				status.setText(getString(R.string.downloading));
				installButton.setText(R.string.cancel);
				// The checked radio picks the target only if its path is non-empty.
				if (cardRadio.isChecked() && !cardPath.equals("")) {
					cardRadio.setEnabled(false);
					memRadio.setEnabled(false);
					progressBar.setVisibility(View.VISIBLE);
					downloadTask = new DownloadTask();
					downloadTask.execute(cardPath);
				} else if (memRadio.isChecked() && !phonePath.equals("")){
					cardRadio.setEnabled(false);
					memRadio.setEnabled(false);
					progressBar.setVisibility(View.VISIBLE);
					downloadTask = new DownloadTask();
					downloadTask.execute(phonePath);
				}
				
				// Marks the screen busy so the next click takes the cancel branch.
				downloading = true;
					
			}
		}
	  });
}

@Override
protected void onPause() {
	super.onPause();
	// Leaving the screen cancels the task and clears the flag at once, so onResume runs its checks
	// again.
	if (downloadTask != null) {
		downloadTask.cancel(true);
		downloading = false;
	}
}

@Override
public void onResume(){
	super.onResume();
	// While a download runs, only the button label is restored.
	if(!downloading){
		errorLog = "";
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		dbPath = sharedPref.getString("dbpath", "");
		Boolean baseWasCreated = sharedPref.getBoolean("basewascreated" , false);
		
		Button installButton = (Button)findViewById(R.id.dbc_buttonInstall);
		installButton.setText(getString(R.string.install));
		
		final ProgressBar progressBar = (ProgressBar)findViewById(R.id.dbc_progressBar);
		progressBar.setVisibility(View.GONE);
		
		TextView	 status = (TextView)findViewById(R.id.dbc_status);
		if (!isOnline(getBaseContext())) {
			status.setText(getString(R.string.no_internet_connection));
		} else {
			status.setText("");	
		}
		
		// A recorded database that opens goes straight to MainActivity, after restoring fav.db
		// from assets if checkFavDb rejected it; a failed copy falls through to the form.
		if (baseWasCreated.equals(true)) {
			if(!dbPath.equals("")) {
				Boolean dbValid = isDatabaseValid(dbPath);
				Boolean favDbValid = checkFavDb(dbPath);
				if (dbValid) {
					try {
						if(!favDbValid){
							copyFavFromAssets(dbPath);
						}
						Intent i = new Intent(getBaseContext(), MainActivity.class);
						startActivity(i);
						finish();
						return;
					} catch (Exception e) {
						
					}
				}
			}
		} else {
			// Without a recorded database, a fixed folder under the external storage root is
			// probed and, if its database opens, saved as dbpath.
			String extdbpath = Environment.getExternalStorageDirectory().getPath() + EXTERNAL_DATA_PATH + 
								getPackageName();
			dbPath = extdbpath;
			Boolean dbValid = isDatabaseValid(extdbpath);
			Boolean favDbValid = checkFavDb(extdbpath);
			if (dbValid) {
				try {
					if(!favDbValid){
						copyFavFromAssets(extdbpath);
					}
					
					SharedPreferences.Editor prefEdit = sharedPref.edit();
					prefEdit.putString("dbpath", extdbpath );
					prefEdit.putBoolean("basewascreated", true);
						
					prefEdit.commit();
					
					Intent i = new Intent(getBaseContext(), MainActivity.class);
					startActivity(i);
					finish();
					return;
				} catch (Exception e) {
					
				}
				
				
			}
		}

		// Reached when no usable database was found; fills the form and offers the storage
		// choices.
		refreshViews();
	} else {
		Button installButton = (Button)findViewById(R.id.dbc_buttonInstall);
		installButton.setText(getString(R.string.cancel));
	}
}

@Override
protected void onStop() {
	super.onStop();
	if (downloadTask != null) {
		downloadTask.cancel(true);
		downloading = false;
	}
}

}

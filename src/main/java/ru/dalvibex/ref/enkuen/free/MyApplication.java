/*
 * Holds application-wide state for a dictionary app: the single DictionaryDatabase, the lookup
 * state, and the helpers that style output for the numeric listTheme preference (1 to 8, default
 * 2). buildArticleHtml turns an article's custom markup into a themed HTML page, and the resource
 * getters map the same theme number to color and drawable ids. Word lookup and prefix fallback
 * share pendingQuery. lookupWord stores a query that found no row, hasPendingQuery reports it, and
 * findPrefixMatch consumes it once, shortening it until some word matches. Screens keep the list
 * offset, selection and dictionary ids here through plain setters and getters, and isReady probes
 * the database once and caches the answer.
 */
package ru.dalvibex.ref.enkuen.free;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class MyApplication extends Application {
	/**
	 * Holds the trimmed query that lookupWord could not resolve; an empty string means nothing is
	 * pending. findPrefixMatch clears it before searching, so each pending query is consumed at
	 * most once.
	 */
	String pendingQuery = "";
	Integer offset = 0;
	/**
	 * Starts at -1 and changes only through setSelection; getSelection is the only reader here.
	 */
	Integer selection = -1;
	/**
	 * Both ad helpers are public and are created in onCreate, after the database and the lookup
	 * state.
	 */
	public BannerRotator bannerRotator;
	public AdConfigLoader adConfigLoader;
	/**
	 * Created in onCreate and closed in onLowMemory or onTerminate when open; every lookup here
	 * reaches it through getDatabase.
	 */
	DictionaryDatabase database; 
	/**
	 * Stays null until setDictIds is called; getDictId and getDictIdCount dereference it directly,
	 * so callers must set it first.
	 */
	ArrayList<Integer> dictIds;
	/**
	 * Set in onCreate from string resources, and true only when the resource reads exactly "true".
	 */
	Boolean reference;
	Boolean free = false;
	Boolean initialized = false;
	/**
	 * Caches the result of isReady: -1 means not yet checked, 1 means the words table exists, and
	 * 0 means it does not.
	 */
	Integer readyState = -1;
	
	/**
	 * Wraps an article body in a full HTML page styled for the current theme. The theme number
	 * picks the body text color and the page background, custom tags become font elements in that
	 * theme's colors, and the font size is the fontsize preference minus 6 points.
	 */
	public String buildArticleHtml(String text, Boolean inline) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Throws NumberFormatException if the stored theme is not an integer. An integer outside 1
		// to 8 matches no case, so both colors keep the #000000 default and no tags are recolored.
		Integer listBackgroundId = Integer.valueOf(settings.getString("listTheme", "2"));
		String descrColorId = "#000000";
		String bgColorId = "#000000";
		// For example, fontsize "20" gives 20.0 - 6 = 14.0, which goes into the CSS below as
		// "14.0".
		String fontSize = Float.valueOf(Float.valueOf(settings.getString("fontsize", "20")) - 6).toString(); 
		switch (listBackgroundId) {
		case 1: 
			descrColorId = getString(R.string.blackdescr);
			break;
		case 2:
			descrColorId = getString(R.string.bluedescr);
			break;
		case 3:
			descrColorId = getString(R.string.greendescr);
			break;
		case 4:
			descrColorId = getString(R.string.greydescr);
			break;
		case 5:
			descrColorId = getString(R.string.orangedescr);
			break;
		case 6:
			descrColorId = getString(R.string.pinkdescr);
			break;
		case 7:
			descrColorId = getString(R.string.purpledescr);
			break;
		case 8:
			descrColorId = getString(R.string.whitedescr);
			break;
		}
		
		// This is a second lookup on the same theme number, this time for the page background used
		// in the body tag at the end.
		switch (listBackgroundId) {
		case 1: 
			bgColorId = getString(R.string.blackbg);
			break;
		case 2:
			bgColorId = getString(R.string.bluebg);
			break;
		case 3:
			bgColorId = getString(R.string.greenbg);
			break;
		case 4:
			bgColorId = getString(R.string.greybg);
			break;
		case 5:
			bgColorId = getString(R.string.orangebg);
			break;
		case 6:
			bgColorId = getString(R.string.pinkbg);
			break;
		case 7:
			bgColorId = getString(R.string.purplebg);
			break;
		case 8:
			bgColorId = getString(R.string.whitebg);
			break;
		}
		Boolean embeddedFont = false;
		// The resource default applies only while the preference has never been stored.
		if (settings.getBoolean("useEmbeddedFont", getString(R.string.usedefaultembeddedfont).equals("true"))) 
			embeddedFont = true;
		
		// Writes the resolved flag back with commit, so after the first call the preference exists
		// and the resource default no longer matters.
		SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean("useEmbeddedFont", embeddedFont);
	    editor.commit();
		
	    String html;
		// The embedded variant declares an @font-face pointing at code2000.ttf in the app's files
		// directory, so the face loads only if that file exists there. The other variant sets only
		// color and size.
		if (embeddedFont) {
			html = "<head><style>@font-face {font-family: 'Code2000';src: url('file://" + getApplicationContext().getFilesDir().getAbsolutePath() +
					"/code2000.ttf');}body { font-family: 'Code2000'; color:" + descrColorId + "; font-size: " + fontSize + "pt; }" +
					"</style></head>";
		} else {
			html = "<head><style>body { color:" + descrColorId + "; font-size: " + fontSize + "pt; }" +
					"</style></head>";
		}
		text = text.replaceAll("(\\%\\%IMAGESFOLDER\\%\\%\\\\)", "file://" + 
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("dbpath", "") + "/images/");
		
	    // Wraps brace-enclosed lowercase labels such as {pl} in b1 tags, so the theme pass below
	    // colors them.
	    text = text.replaceAll("(\\{[a-z]+\\})", "<b1>$1</b1>");
	    
		// Marks list numbering at the start of the text or right after a tag. "1. " becomes <b1>1.
		// </b1>, "2) " becomes <b2>2) </b2>, and "a) " (also after whitespace) becomes <b3>a)</b3>
		// plus the space. These passes must run before the theme switch, which turns b1 to b3 into
		// colored font tags.
		text = text.replaceAll("([>]|^)([0-9]+[\\.][\\s])", "$1<b1>$2</b1>");
		text = text.replaceAll("([>]|^)([0-9]+[\\)][\\s])", "$1<b2>$2</b2>");
		text = text.replaceAll("([\\s]|[>]|^)([a-z])[\\)] ", "$1<b3>$2)</b3> ");
		
		// Each case swaps the custom tags for font elements in one theme's colors, and t and tr
		// content gets brackets. For example, <t>word</t> becomes <font color=C>[word]</font>, and
		// tr also adds a line break. The #tavtrn and #tavsp markers are replaced with bare color
		// values.
		switch (listBackgroundId) {
		case 1: 
			// The literal <t> pattern does not match <tr>, so the two tags are converted
			// independently.
			text = text.replaceAll("<t>", "<font color=" + getText(R.string.blacksynonim) + ">[");
			text = text.replaceAll("</t>", "]</font>");

			text = text.replaceAll("<tr>", "<font color=" + getText(R.string.blacksynonim) + ">[");
			text = text.replaceAll("</tr>", "]</font><br />");
			
			text = text.replaceAll("<synonims>", "<font color=" + getText(R.string.blacksynonim) + ">");
			text = text.replaceAll("</synonims>", "</font>");
			
			text = text.replaceAll("<num>", "<font color=" + getText(R.string.blacknum) + ">");
			text = text.replaceAll("</num>", "</font>");
			
			text = text.replaceAll("<descr>", "<font color=" + getText(R.string.blackdescr) + ">");
			text = text.replaceAll("</descr>", "</font>");
			
			text = text.replaceAll("<sppart>", "<font color=" + getText(R.string.blacksppart) + ">");
			text = text.replaceAll("</sppart>", "</font>");

			text = text.replaceAll("<b1>", "<font color=" + getText(R.string.blackb1) + ">");
			text = text.replaceAll("</b1>", "</font>");
			text = text.replaceAll("<b2>", "<font color=" + getText(R.string.blackb2) + ">");
			text = text.replaceAll("</b2>", "</font>");
			text = text.replaceAll("<b3>", "<font color=" + getText(R.string.blackb3) + ">");
			text = text.replaceAll("</b3>", "</font>");
			text = text.replaceAll("<b4>", "<font color=" + getText(R.string.blackb4) + ">");
			text = text.replaceAll("</b4>", "</font>");
			
			text = text.replaceAll("#tavtrn", (String) getText(R.string.blacksynonim));
			text = text.replaceAll("#tavsp", (String) getText(R.string.blacksppart));
		case 2:
			text = text.replaceAll("<t>", "<font color=" + getText(R.string.bluesynonim) + ">[");
			text = text.replaceAll("</t>", "]</font>");

			text = text.replaceAll("<tr>", "<font color=" + getText(R.string.bluesynonim) + ">[");
			text = text.replaceAll("</tr>", "]</font><br />");
			
			text = text.replaceAll("<synonims>", "<font color=" + getText(R.string.bluesynonim) + ">");
			text = text.replaceAll("</synonims>", "</font>");
			
			text = text.replaceAll("<num>", "<font color=" + getText(R.string.bluenum) + ">");
			text = text.replaceAll("</num>", "</font>");
			
			text = text.replaceAll("<descr>", "<font color=" + getText(R.string.bluedescr) + ">");
			text = text.replaceAll("</descr>", "</font>");
			
			text = text.replaceAll("<sppart>", "<font color=" + getText(R.string.bluesppart) + ">");
			text = text.replaceAll("</sppart>", "</font>");

			text = text.replaceAll("<b1>", "<font color=" + getText(R.string.blueb1) + ">");
			text = text.replaceAll("</b1>", "</font>");
			text = text.replaceAll("<b2>", "<font color=" + getText(R.string.blueb2) + ">");
			text = text.replaceAll("</b2>", "</font>");
			text = text.replaceAll("<b3>", "<font color=" + getText(R.string.blueb3) + ">");
			text = text.replaceAll("</b3>", "</font>");
			text = text.replaceAll("<b4>", "<font color=" + getText(R.string.blueb4) + ">");
			text = text.replaceAll("</b4>", "</font>");
			
			text = text.replaceAll("#tavtrn", (String) getText(R.string.bluesynonim));
			text = text.replaceAll("#tavsp", (String) getText(R.string.bluesppart));
		case 3:
			text = text.replaceAll("<t>", "<font color=" + getText(R.string.greensynonim) + ">[");
			text = text.replaceAll("</t>", "]</font>");

			text = text.replaceAll("<tr>", "<font color=" + getText(R.string.greensynonim) + ">[");
			text = text.replaceAll("</tr>", "]</font><br />");
			
			text = text.replaceAll("<synonims>", "<font color=" + getText(R.string.greensynonim) + ">");
			text = text.replaceAll("</synonims>", "</font>");
			
			text = text.replaceAll("<num>", "<font color=" + getText(R.string.greennum) + ">");
			text = text.replaceAll("</num>", "</font>");
			
			text = text.replaceAll("<descr>", "<font color=" + getText(R.string.greendescr) + ">");
			text = text.replaceAll("</descr>", "</font>");
			
			text = text.replaceAll("<sppart>", "<font color=" + getText(R.string.greensppart) + ">");
			text = text.replaceAll("</sppart>", "</font>");

			text = text.replaceAll("<b1>", "<font color=" + getText(R.string.greenb1) + ">");
			text = text.replaceAll("</b1>", "</font>");
			text = text.replaceAll("<b2>", "<font color=" + getText(R.string.greenb2) + ">");
			text = text.replaceAll("</b2>", "</font>");
			text = text.replaceAll("<b3>", "<font color=" + getText(R.string.greenb3) + ">");
			text = text.replaceAll("</b3>", "</font>");
			text = text.replaceAll("<b4>", "<font color=" + getText(R.string.greenb4) + ">");
			text = text.replaceAll("</b4>", "</font>");
			
			text = text.replaceAll("#tavtrn", (String) getText(R.string.greensynonim));
			text = text.replaceAll("#tavsp", (String) getText(R.string.greensppart));
		case 4:  
			text = text.replaceAll("<t>", "<font color=" + getText(R.string.greysynonim) + ">[");
			text = text.replaceAll("</t>", "]</font>");

			text = text.replaceAll("<tr>", "<font color=" + getText(R.string.greysynonim) + ">[");
			text = text.replaceAll("</tr>", "]</font><br />");
			
			text = text.replaceAll("<synonims>", "<font color=" + getText(R.string.greysynonim) + ">");
			text = text.replaceAll("</synonims>", "</font>");
			
			text = text.replaceAll("<num>", "<font color=" + getText(R.string.greynum) + ">");
			text = text.replaceAll("</num>", "</font>");
			
			text = text.replaceAll("<descr>", "<font color=" + getText(R.string.greydescr) + ">");
			text = text.replaceAll("</descr>", "</font>");
			
			text = text.replaceAll("<sppart>", "<font color=" + getText(R.string.greysppart) + ">");
			text = text.replaceAll("</sppart>", "</font>");

			text = text.replaceAll("<b1>", "<font color=" + getText(R.string.greyb1) + ">");
			text = text.replaceAll("</b1>", "</font>");
			text = text.replaceAll("<b2>", "<font color=" + getText(R.string.greyb2) + ">");
			text = text.replaceAll("</b2>", "</font>");
			text = text.replaceAll("<b3>", "<font color=" + getText(R.string.greyb3) + ">");
			text = text.replaceAll("</b3>", "</font>");
			text = text.replaceAll("<b4>", "<font color=" + getText(R.string.greyb4) + ">");
			text = text.replaceAll("</b4>", "</font>");
			
			text = text.replaceAll("#tavtrn", (String) getText(R.string.greysynonim));
			text = text.replaceAll("#tavsp", (String) getText(R.string.greysppart));
			
		case 5:
			text = text.replaceAll("<t>", "<font color=" + getText(R.string.orangesynonim) + ">[");
			text = text.replaceAll("</t>", "]</font>");

			text = text.replaceAll("<tr>", "<font color=" + getText(R.string.orangesynonim) + ">[");
			text = text.replaceAll("</tr>", "]</font><br />");
			
			text = text.replaceAll("<synonims>", "<font color=" + getText(R.string.orangesynonim) + ">");
			text = text.replaceAll("</synonims>", "</font>");
			
			text = text.replaceAll("<num>", "<font color=" + getText(R.string.orangenum) + ">");
			text = text.replaceAll("</num>", "</font>");
			
			text = text.replaceAll("<descr>", "<font color=" + getText(R.string.orangedescr) + ">");
			text = text.replaceAll("</descr>", "</font>");
			
			text = text.replaceAll("<sppart>", "<font color=" + getText(R.string.orangesppart) + ">");
			text = text.replaceAll("</sppart>", "</font>");

			text = text.replaceAll("<b1>", "<font color=" + getText(R.string.orangeb1) + ">");
			text = text.replaceAll("</b1>", "</font>");
			text = text.replaceAll("<b2>", "<font color=" + getText(R.string.orangeb2) + ">");
			text = text.replaceAll("</b2>", "</font>");
			text = text.replaceAll("<b3>", "<font color=" + getText(R.string.orangeb3) + ">");
			text = text.replaceAll("</b3>", "</font>");
			text = text.replaceAll("<b4>", "<font color=" + getText(R.string.orangeb4) + ">");
			text = text.replaceAll("</b4>", "</font>");
			
			text = text.replaceAll("#tavtrn", (String) getText(R.string.orangesynonim));
			text = text.replaceAll("#tavsp", (String) getText(R.string.orangesppart));
			
		case 6: 
			text = text.replaceAll("<t>", "<font color=" + getText(R.string.pinksynonim) + ">[");
			text = text.replaceAll("</t>", "]</font>");

			text = text.replaceAll("<tr>", "<font color=" + getText(R.string.pinksynonim) + ">[");
			text = text.replaceAll("</tr>", "]</font><br />");
			
			text = text.replaceAll("<synonims>", "<font color=" + getText(R.string.pinksynonim) + ">");
			text = text.replaceAll("</synonims>", "</font>");
			
			text = text.replaceAll("<num>", "<font color=" + getText(R.string.pinknum) + ">");
			text = text.replaceAll("</num>", "</font>");
			
			text = text.replaceAll("<descr>", "<font color=" + getText(R.string.pinkdescr) + ">");
			text = text.replaceAll("</descr>", "</font>");
			
			text = text.replaceAll("<sppart>", "<font color=" + getText(R.string.pinksppart) + ">");
			text = text.replaceAll("</sppart>", "</font>");

			text = text.replaceAll("<b1>", "<font color=" + getText(R.string.pinkb1) + ">");
			text = text.replaceAll("</b1>", "</font>");
			text = text.replaceAll("<b2>", "<font color=" + getText(R.string.pinkb2) + ">");
			text = text.replaceAll("</b2>", "</font>");
			text = text.replaceAll("<b3>", "<font color=" + getText(R.string.pinkb3) + ">");
			text = text.replaceAll("</b3>", "</font>");
			text = text.replaceAll("<b4>", "<font color=" + getText(R.string.pinkb4) + ">");
			text = text.replaceAll("</b4>", "</font>");
			
			text = text.replaceAll("#tavtrn", (String) getText(R.string.pinksynonim));
			text = text.replaceAll("#tavsp", (String) getText(R.string.pinksppart));
			
		case 7: 
			text = text.replaceAll("<t>", "<font color=" + getText(R.string.purplesynonim) + ">[");
			text = text.replaceAll("</t>", "]</font>");

			text = text.replaceAll("<tr>", "<font color=" + getText(R.string.purplesynonim) + ">[");
			text = text.replaceAll("</tr>", "]</font><br />");
			
			
			text = text.replaceAll("<synonims>", "<font color=" + getText(R.string.purplesynonim) + ">");
			text = text.replaceAll("</synonims>", "</font>");
			
			text = text.replaceAll("<num>", "<font color=" + getText(R.string.purplenum) + ">");
			text = text.replaceAll("</num>", "</font>");
			
			text = text.replaceAll("<descr>", "<font color=" + getText(R.string.purpledescr) + ">");
			text = text.replaceAll("</descr>", "</font>");
			
			text = text.replaceAll("<sppart>", "<font color=" + getText(R.string.purplesppart) + ">");
			text = text.replaceAll("</sppart>", "</font>");

			text = text.replaceAll("<b1>", "<font color=" + getText(R.string.purpleb1) + ">");
			text = text.replaceAll("</b1>", "</font>");
			text = text.replaceAll("<b2>", "<font color=" + getText(R.string.purpleb2) + ">");
			text = text.replaceAll("</b2>", "</font>");
			text = text.replaceAll("<b3>", "<font color=" + getText(R.string.purpleb3) + ">");
			text = text.replaceAll("</b3>", "</font>");
			text = text.replaceAll("<b4>", "<font color=" + getText(R.string.purpleb4) + ">");
			text = text.replaceAll("</b4>", "</font>");
			
			text = text.replaceAll("#tavtrn", (String) getText(R.string.purplesynonim));
			text = text.replaceAll("#tavsp", (String) getText(R.string.purplesppart));
			
		case 8:
			text = text.replaceAll("<t>", "<font color=" + getText(R.string.whitesynonim) + ">[");
			text = text.replaceAll("</t>", "]</font>");

			text = text.replaceAll("<tr>", "<font color=" + getText(R.string.whitesynonim) + ">[");
			text = text.replaceAll("</tr>", "]</font><br />");
			
			text = text.replaceAll("<synonims>", "<font color=" + getText(R.string.whitesynonim) + ">");
			text = text.replaceAll("</synonims>", "</font>");
			
			text = text.replaceAll("<num>", "<font color=" + getText(R.string.whitenum) + ">");
			text = text.replaceAll("</num>", "</font>");
			
			text = text.replaceAll("<descr>", "<font color=" + getText(R.string.whitedescr) + ">");
			text = text.replaceAll("</descr>", "</font>");
			
			text = text.replaceAll("<sppart>", "<font color=" + getText(R.string.whitesppart) + ">");
			text = text.replaceAll("</sppart>", "</font>");

			text = text.replaceAll("<b1>", "<font color=" + getText(R.string.whiteb1) + ">");
			text = text.replaceAll("</b1>", "</font>");
			text = text.replaceAll("<b2>", "<font color=" + getText(R.string.whiteb2) + ">");
			text = text.replaceAll("</b2>", "</font>");
			text = text.replaceAll("<b3>", "<font color=" + getText(R.string.whiteb3) + ">");
			text = text.replaceAll("</b3>", "</font>");
			text = text.replaceAll("<b4>", "<font color=" + getText(R.string.whiteb4) + ">");
			text = text.replaceAll("</b4>", "</font>");
			
			text = text.replaceAll("#tavtrn", (String) getText(R.string.whitesynonim));
			text = text.replaceAll("#tavsp", (String) getText(R.string.whitesppart));
			break;
		}
		// Adds a trailing attribution paragraph with an external link, but only when the
		// linktofull resource contains either of the two substrings checked here.
		if (getString(R.string.linktofull).contains("caloriesrus") || getString(R.string.linktofull).contains("dobavkirus")) {
			text = text.concat("<p>" + getString(R.string.calorizator) + "<a href=\"http://www.calorizator.ru\" style=\"color: #fc9500;\">Calorizator.ru</a></p><br>");
		}

		// On API 15 and later the body gets the theme background color. On older versions it is
		// transparent, so whatever lies behind the rendered page shows through.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			text = "<html>" + html + "<body bgcolor=\"" + bgColorId + "\">" + text + "</body></html>";  
		} else {
			text = "<html>" + html + "<body bgcolor=\"transparent\" style=\"background-color:transparent;\">" + text + "</body></html>"; 
		}
		return text; 
	}

	/**
	 * Returns the instance created in onCreate; before onCreate runs it is null.
	 */
	public DictionaryDatabase getDatabase() {
		return database;
	}
	

	
	/**
	 * Returns the first row matching the trimmed word as a ListItem, or null. A blank query clears
	 * pendingQuery and a hit also clears it. A query with no row, or with a null cursor, is stored
	 * in pendingQuery for a later findPrefixMatch.
	 */
	public ListItem lookupWord(String initial) {
		initial = initial.trim();
		if (initial.length() < 1) {
			pendingQuery = "";
			return null;
		}
		
		Cursor cursor = getDatabase().queryByWord(initial);
		if (cursor != null) {
        	if (cursor.moveToFirst()) {
        		String word;
        		String caseword;
        		String descr;
				Integer direction;
				Integer id;
				Integer iWord = cursor.getColumnIndex("word");
				Integer iCaseword = cursor.getColumnIndex("caseword");
				Integer iID = cursor.getColumnIndex("_id");
				Integer iDirection = cursor.getColumnIndex("direction");
				// When the database is flagged encrypted, the article comes from the descrblob
				// column and is decoded by StringDecoder; otherwise the plain descr column is
				// read.
				if (getDatabase().encrypted) {
					byte[] encdescr = cursor.getBlob(cursor.getColumnIndex("descrblob"));
					descr = new StringDecoder().decode(encdescr);
				} else {
					descr = cursor.getString(cursor.getColumnIndex("descr"));
				}
				word = cursor.getString(iWord);
				caseword = cursor.getString(iCaseword);
				direction = cursor.getInt(iDirection);
				id = cursor.getInt(iID);
				pendingQuery = "";
				ListItem item = new ListItem(word, caseword, descr, direction, id);
				// The cursor is closed in both the hit and the empty-result branches; only a null
				// cursor skips the close.
				cursor.close();
        		return item;
        	}
			else {
				pendingQuery = initial;
        		cursor.close();
			}
     	} else {
     		pendingQuery = initial;
     	}
		return null;
	}
	
	

	public void setOffset(Integer offset) {
		this.offset = offset;
	}

	public void setDictIds(ArrayList<Integer> dictIds) {
		this.dictIds = dictIds;
	}

	/**
	 * Maps the theme number to the main background drawable, choosing the _ics set on API 14 and
	 * later. It returns 0 for a theme outside 1 to 8, which callers must treat as no resource.
	 */
	public int getMainBackgroundRes() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        Integer listBackgroundId = Integer.valueOf(settings.getString("listTheme", "2")); 
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
	        switch (listBackgroundId) {
	        case 1: 
	        	return R.drawable.mainbg_black_ics;
	        case 2:
	        	return R.drawable.mainbg_blue_ics;
	        case 3:
	        	return R.drawable.mainbg_green_ics;
	        case 4:
	        	return R.drawable.mainbg_grey_ics;
	        case 5:
	        	return R.drawable.mainbg_orange_ics;
	        case 6:
	        	return R.drawable.mainbg_pink_ics;
	        case 7:
	        	return R.drawable.mainbg_purple_ics;
	        case 8: 
	        	return R.drawable.mainbg_white_ics;
	        }
        } else {
        	switch (listBackgroundId) {
	        case 1: 
	        	return R.drawable.mainbg_black;
	        case 2:
	        	return R.drawable.mainbg_blue;
	        case 3:
	        	return R.drawable.mainbg_green;
	        case 4:
	        	return R.drawable.mainbg_grey;
	        case 5:
	        	return R.drawable.mainbg_orange;
	        case 6:
	        	return R.drawable.mainbg_pink;
	        case 7:
	        	return R.drawable.mainbg_purple;
	        case 8: 
	        	return R.drawable.mainbg_white;
	        }
        }
        return 0;
	}

	/**
	 * Throws if dictIds is unset or position is out of range.
	 */
	public Integer getDictId(Integer position) {
		return  dictIds.get(position);
	}

	/**
	 * Gives the word text color per theme. Like the other resource getters, it re-reads the
	 * preference on every call and returns 0 for an unknown theme.
	 */
	public int getWordColorRes() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        Integer listBackgroundId = Integer.valueOf(settings.getString("listTheme", "2")); 
        switch (listBackgroundId) {
        case 1: 
        	return R.color.blackword;
        case 2:
        	return R.color.blueword;
        case 3:
        	return R.color.greenword;
        case 4:
        	return R.color.greyword;
        case 5:
        	return R.color.orangeword;
        case 6:
        	return R.color.pinkword;
        case 7:
        	return R.color.purpleword;
        case 8: 
        	return R.color.whiteword;
        }
        return 0;
	}

	public void setSelection(Integer id) {
		this.selection = id;
	}
	
	/**
	 * Gives the top bar drawable per theme and returns 0 for a theme outside 1 to 8.
	 */
	public int getTopBackgroundRes() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        Integer listBackgroundId = Integer.valueOf(settings.getString("listTheme", "2")); 
        switch (listBackgroundId) {
        case 1: 
        	return R.drawable.topbg_black;
        case 2:
        	return R.drawable.topbg_blue;
        case 3:
        	return R.drawable.topbg_green;
        case 4:
        	return R.drawable.topbg_grey;
        case 5:
        	return R.drawable.topbg_orange;
        case 6:
        	return R.drawable.topbg_pink;
        case 7:
        	return R.drawable.topbg_purple;
        case 8: 
        	return R.drawable.topbg_white;
        }
        return 0;
	}

	/**
	 * Uses the same mapping as getTopBackgroundRes, but to the _180 drawables.
	 */
	public int getTopBackground180Res() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        Integer listBackgroundId = Integer.valueOf(settings.getString("listTheme", "2")); 
        switch (listBackgroundId) {
        case 1: 
        	return R.drawable.topbg_black_180;
        case 2:
        	return R.drawable.topbg_blue_180;
        case 3:
        	return R.drawable.topbg_green_180;
        case 4:
        	return R.drawable.topbg_grey_180;
        case 5:
        	return R.drawable.topbg_orange_180;
        case 6:
        	return R.drawable.topbg_pink_180;
        case 7:
        	return R.drawable.topbg_purple_180;
        case 8: 
        	return R.drawable.topbg_white_180;
        }
        return 0;
	}

	/**
	 * Gives the button color per theme and returns 0 for an unknown theme.
	 */
	public int getButtonColorRes() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        Integer listBackgroundId = Integer.valueOf(settings.getString("listTheme", "2")); 
        switch (listBackgroundId) {
        case 1: 
        	return R.color.blackbutton;
        case 2:
        	return R.color.bluebutton;
        case 3:
        	return R.color.greenbutton;
        case 4:
        	return R.color.greybutton;
        case 5:
        	return R.color.orangebutton;
        case 6:
        	return R.color.pinkbutton;
        case 7:
        	return R.color.purplebutton;
        case 8: 
        	return R.color.whitebutton;
        }
        return 0;
	}

	/**
	 * Consumes pendingQuery and returns its longest prefix for which searchWords(prefix, 0) yields
	 * a row, or an empty string. For example, if "housx" finds nothing but "hous" does, the loop
	 * drops one character, queries again and returns "hous". The pending query is cleared before
	 * the search, so a second call returns an empty string until lookupWord sets a new one.
	 */
	public String findPrefixMatch() {
		String pq = pendingQuery;
		if (pendingQuery.equals("")) return "";
		pendingQuery = "";
		pq = pq.trim();
		if (pq.length() < 1) return "";
		
		Cursor cursor = getDatabase().searchWords(pq,0);
		if (cursor != null) {
			// Shorten the query until some word matches it
			while (!cursor.moveToFirst()) {
				// Once the prefix is already empty, the loop stops, the cursor is closed below,
				// and the empty prefix is returned.
				if (pq.length() > 0) {
					cursor.close();
					pq = pq.substring(0, pq.length() - 1 );
				} else {
					break;
				}
				cursor = getDatabase().searchWords(pq,0);
				// A null cursor partway through ends the search with an empty result; the previous
				// cursor was already closed above.
				if (cursor == null ) return "";
			}
			cursor.close();
        	return pq;
		}
		return "";
	}

	/**
	 * Gives the article text color per theme and returns 0 for a theme outside 1 to 8.
	 */
	public int getDescrColorRes() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        Integer listBackgroundId = Integer.valueOf(settings.getString("listTheme", "2")); 
        switch (listBackgroundId) {
        case 1: 
        	return R.color.blackdescr;
        case 2:
        	return R.color.bluedescr;
        case 3:
        	return R.color.greendescr;
        case 4:
        	return R.color.greydescr;
        case 5:
        	return R.color.orangedescr;
        case 6:
        	return R.color.pinkdescr;
        case 7:
        	return R.color.purpledescr;
        case 8: 
        	return R.color.whitedescr;
        }
        return 0;
	}

	/**
	 * Returns true after lookupWord misses, until findPrefixMatch or a successful or blank lookup
	 * clears it.
	 */
	public boolean hasPendingQuery() {
		return !pendingQuery.equals("");
	}
	
	public Integer getOffset() {
		return offset;
	}

	public Boolean getReference() {
		return reference;
	}
	
	/**
	 * Throws NullPointerException if setDictIds has not been called.
	 */
	public Integer getDictIdCount() {
		return dictIds.size();
	}

	public Integer getSelection() {
		return selection;
	}
	
	/**
	 * Checks for the words table only on the first call and caches the answer in readyState. Later
	 * calls return the cached value without asking the database again, for the life of this
	 * application instance.
	 */
	public Boolean isReady() {
		if (readyState.equals(-1)) {
			if (getDatabase().hasWordsTable()) {
				readyState = 1;
			} else {
				readyState = 0;
				return false;
			}
		} else {
			if (readyState.equals(1))
				return true;
			else
				return false;
		}
		return true;
	}
	
	/**
	 * Loads code2000.ttf from the APK assets and builds a new Typeface on every call. This is a
	 * different location from the files-directory copy that buildArticleHtml references.
	 */
	public Typeface getCodeFont() {
		return Typeface.createFromAsset(getAssets(), "fonts/code2000.ttf");
	}
	
	/**
	 * Android runs this once per process before any activity starts. It creates the database that
	 * getDatabase returns, resets the lookup state, reads the reference and free flags from string
	 * resources, and then builds the ad helpers with this application as context.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		database = new DictionaryDatabase(this);
		pendingQuery = "";
		offset = 0;
		
		reference = false;
		if (getString(R.string.isreference).equals("true")) reference = true;
		free = false;
		if (getString(R.string.isfree).equals("true")) free = true;
		adConfigLoader = new AdConfigLoader(this);
		bannerRotator = new BannerRotator(this);
	}
	
    /**
     * Closes the database on a low-memory signal, but only if it is open.
     */
    @Override
    public void onLowMemory() {
        
		super.onLowMemory();
        if (database.isOpen())
        	database.close();
    }

    /**
     * Performs the same close as onLowMemory. Android calls onTerminate only in emulated
     * processes, so on devices this close cannot be counted on.
     */
    @Override
    public void onTerminate() {
        
		super.onTerminate();
        if (database.isOpen())
        	database.close();
    }
	
	
}

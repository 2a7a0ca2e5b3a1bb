/*
 * Home-screen widget that shows a randomly chosen article from a SQLite file whose folder is
 * stored under the "dbpath" preference. onUpdate opens the database read-only, draws random rows
 * by _id that match the widget's direction, shows the one with the longest description and makes a
 * tap on the article open WordActivity with that row in the extras. The next button broadcasts
 * nextButtonAction back to this provider, and onReceive reruns onUpdate for every widget instance.
 * The database field is shared by openDatabase, getCasePath and closeDatabase within one onUpdate
 * call; if anything fails, the error texts set at its start are shown.
 */
package ru.dalvibex.ref.enkuen.free;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.RemoteViews;

import java.util.Random;

public class WordAppWidgetProvider extends AppWidgetProvider
{
	public static String openWordAction = "OpenWord";
	public static String nextButtonAction = "NextButtonClick";
	
	private SQLiteDatabase database;
	/**
	 * Sizes the arrays; the draw loop fills at most itemCount-1 = 29 of them, so the last entry
	 * stays null.
	 */
	private int itemCount = 30;
	
	private void closeDatabase(Context context)
	{
		if(database != null)
		{
			database.close();
		}
	}
	
	/**
	 * True only when the path preference is non-empty and dict.db in that folder opens; an empty
	 * path or any exception gives false.
	 */
	private boolean openDatabase(Context context)
	{
		try
		{
	        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	        String dbPath = preferences.getString("dbpath", "");
	        if (!dbPath.equals(""))
	        {
	        	database = SQLiteDatabase.openDatabase(dbPath+"/dict.db", null, SQLiteDatabase.OPEN_READONLY);
	        	return true;
	        }
		}catch(Exception e){
			return false;
		}
		return false;
	}
	
	/**
	 * Walks parentid links upward, prepending each casename with " | ", and stops at id 0 or after
	 * 7 lookups. The row whose parent is 0 is not added. Example: 12 (B) → 5 (A) → 3 (root) → 0
	 * gives "A | B". A missing row leaves caseId unchanged, so the loop uses up its 7 lookups.
	 */
	public String getCasePath(Integer caseId)
	{
		 Integer loopCount = 0;
		 String result = "";

	        while(!(caseId == 0) && loopCount<7)
	        {
	            Cursor cursor = database.rawQuery("SELECT _id, casename, parentid FROM structure WHERE (_id = ?) LIMIT 1", new String[]{caseId.toString()});
	            if (cursor.moveToFirst())
	            {
	                int casename = cursor.getColumnIndex("casename");
	                Integer parentId = cursor.getInt(cursor.getColumnIndex("parentid"));
	                if(!parentId.equals(0))
	                {
	                    if(!result.equals(""))
	                    {
	                        result = " | "+ result;
	                    }
	                    result = cursor.getString(casename)+result;
	                }
	                caseId = parentId;
	            }
	            loopCount += 1;
	            cursor.close();
	        }
	        return result;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The base class still dispatches the standard widget broadcasts; only nextButtonAction is
		// handled here.
		super.onReceive(context, intent);
		if (intent.getAction().equals(nextButtonAction))
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), WordAppWidgetProvider.class.getName()));
            onUpdate(context, appWidgetManager, widgetIds);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.word_appwidget);
		
		Intent nextButtonIntent = new Intent(context, WordAppWidgetProvider.class);
		nextButtonIntent.setAction(nextButtonAction);
		remoteViews.setOnClickPendingIntent(R.id.widgetNextButton, PendingIntent.getBroadcast(context, 0, nextButtonIntent, 0));
		
		boolean dbOpened = false;
		boolean encrypted = false;
		Integer direction = 0;
		Integer parentId = 0;
		// Shown unchanged when the database cannot be opened or no row is drawn.
		String word = "Error";
		String descrhtml = "Error while opening database. Please run the dictionary application and check if the dictionary installed.";
		String caseWord = "Error";
		String casePath = "";
		// The string resource decides whether rows carry parentid and whether the case path is
		// built and prefixed to the word.
		boolean isReference = context.getString(R.string.isreference).equals("true");
		
		// Any exception inside is swallowed: the values reached so far are kept and the widget is
		// still updated below.
		try
		{
			dbOpened = openDatabase(context);
			
			if(dbOpened)
			{
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				// Cached row count; when 0, it is computed once from MAX(_id) and saved so later
				// updates skip that query.
				int dbWordsCount = preferences.getInt("dbwordscount", 0);
				String selectedDirection = preferences.getString("widgetDirection", context.getString(R.string.direction1));
				boolean firstDirection = selectedDirection.equals(context.getString(R.string.direction1));
				direction = firstDirection? 1 : 2;				
				// A table named 'encrypted' marks the file; its rows are then read from descrblob
				// and decoded by StringDecoder instead of descr.
				Cursor cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'encrypted'", null);
				if(cursor != null)
				{
					if(cursor.getCount() > 0)
					{
						cursor.close();
						encrypted = true;
					}
					cursor.close();
				}
				if(dbWordsCount==0)
				{
					cursor = database.rawQuery("SELECT MAX(_id) AS cnt FROM dictionary", null);
					if(cursor.moveToFirst())
					{
						dbWordsCount = cursor.getInt(cursor.getColumnIndex("cnt"));
						SharedPreferences.Editor edit = preferences.edit();
						edit.putInt("dbwordscount", dbWordsCount);
						edit.commit();
					}
					cursor.close();
				}
				if(dbWordsCount > 0)
				{
					int[] articleidarray = new int[itemCount];					
					Integer[] directionarray = new Integer[itemCount];
					Integer[] parentidarray = new Integer[itemCount];
					String[] casewordarray = new String[itemCount];
					String[] wordarray = new String[itemCount];
					String[] descrarray = new String[itemCount];
					int randomInt = 0;
					int attempts = 0;
					// a slot is only filled (and i advanced) by a found row with a matching direction;
					// the draw ends after itemCount*100 attempts, with fewer or no slots filled where such rows are rare
					for(int i=0; i<itemCount-1 && attempts<itemCount*100; attempts++)
					{
						casePath = "";
						Random rNum = new Random();
						// An id in 1..dbWordsCount; ids with no row yield no match and only use up
						// an attempt.
						randomInt = rNum.nextInt(dbWordsCount)+1;
						if(isReference)
						{
							if(encrypted)
							{
								cursor = database.rawQuery("SELECT _id, word, caseword, descrblob, direction, parentid FROM dictionary WHERE _id=?", new String[]{String.valueOf(randomInt)});
							}else{
								cursor = database.rawQuery("SELECT _id, word, caseword, descr, direction, parentid FROM dictionary WHERE _id=?", new String[]{String.valueOf(randomInt)});
							}
						}
						else
						{
							if(encrypted)
							{
								cursor = database.rawQuery("SELECT _id, word, caseword, descrblob, direction FROM dictionary WHERE _id=?", new String[]{String.valueOf(randomInt)});
							}else{
								cursor = database.rawQuery("SELECT _id, word, caseword, descr, direction FROM dictionary WHERE _id=?", new String[]{String.valueOf(randomInt)});
							}
						}
						if (cursor.moveToFirst())
						{
							byte[] rawdescr;
							String currentDescription;
							int columnIndexdirection = cursor.getColumnIndex("direction");
							int columnIndexarticleid = cursor.getColumnIndex("_id");
							int columnIndexword = cursor.getColumnIndex("word");
							int columnIndexcaseword = cursor.getColumnIndex("caseword");
							if(encrypted)
							{
								rawdescr = cursor.getBlob(cursor.getColumnIndex("descrblob"));
								StringDecoder decoder = new StringDecoder();
								currentDescription = decoder.decode(rawdescr);								
							}else{
								currentDescription = cursor.getString(cursor.getColumnIndex("descr"));
							}
							
							Integer currentDirection = cursor.getInt(columnIndexdirection);
							Integer currentId = cursor.getInt(columnIndexarticleid);
							String currentWord = cursor.getString(columnIndexword);
							String currentCaseword = cursor.getString(columnIndexcaseword);
							Integer currentParentId = 0;
							if(isReference)
							{
								currentParentId = cursor.getInt(cursor.getColumnIndex("parentid"));							
							}							
							cursor.close();
							
							// Keeps rows whose direction is the selected one (1 or 2) or 0.
							if(!(currentDirection == direction || currentDirection == 0)) 
							{
								continue;
							}
							
							articleidarray[i] = currentId;
							wordarray[i] = currentWord;
							casewordarray[i] = currentCaseword;
							descrarray[i] = currentDescription;
							directionarray[i] = currentDirection;
							if(isReference) 
							{
								parentidarray[i] = currentParentId;
							}
							i++;
						}
						else
						{
							cursor.close();
						}
					}
					// no slot filled: the texts above stay
					if(descrarray[0] != null)
					{
                   // Picks the longest description among the filled entries, skipping nulls; on
                   // ties, the earlier entry stays.
                   int maxarticleindex = 0;
                   for(int i=1; i<itemCount-1; i++) 
                   {
                       if(descrarray[i] != null && descrarray[i].length() > descrarray[maxarticleindex].length())
                       {
                           maxarticleindex = i;
                       }
                   }
                   Integer articleid = articleidarray[maxarticleindex];
                   // Entries stay null when not isReference; the bundle then stores 0 and
                   // getCasePath is not called.
                   parentId = parentidarray[maxarticleindex];
                   direction = directionarray[maxarticleindex];
                   word = wordarray[maxarticleindex];
                   caseWord = casewordarray[maxarticleindex];
                   descrhtml = descrarray[maxarticleindex];
                   
                   if(isReference)
                   {
                	   casePath = getCasePath(parentId);
                   }

            		Bundle bundle = new Bundle();
            		bundle.putString("descrhtml", descrhtml);
            		bundle.putString("word", word);
            		bundle.putString("caseword", caseWord);
            		bundle.putInt("direction", direction);
            		bundle.putInt("dictid", articleid);
            		bundle.putInt("parentid", parentId != null ? parentId : 0);
            		bundle.putBoolean("camefromwidget",true);
		            Intent wordIntent = new Intent(context, WordActivity.class);
		            wordIntent.putExtras(bundle);
		            wordIntent.setAction(openWordAction);
		            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with
		            // request code 0, so a tap opens this article rather than an earlier one.
		            remoteViews.setOnClickPendingIntent(R.id.widgetArticle, PendingIntent.getActivity(context, 0, wordIntent, PendingIntent.FLAG_UPDATE_CURRENT));
					}
				}
				closeDatabase(context);
			}
		}catch(Exception e){
		}
		
        String resultWord = "";
        if(isReference)
        {
            // Example: path "A | B" and caseWord "word" give "A | B | word"; with the empty
            // default path it starts with " | ".
            resultWord = casePath + " | "+caseWord;
        }
        else
        {
            resultWord = caseWord;
        }
		
        // Tests caseWord, but cuts resultWord, which contains caseWord and so is at least as long:
        // a 450-char caseWord shows the first 400 chars of resultWord plus "...".
        if(caseWord.length() > 400)
        {
        	resultWord = resultWord.substring(0, 400) + "...";
        }
		remoteViews.setTextViewText(R.id.widgetWord, resultWord);
		remoteViews.setTextViewText(R.id.widgetArticle, Html.fromHtml(descrhtml));
		// The same views go to every id passed in, so all instances show the same article.
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
	}	

}

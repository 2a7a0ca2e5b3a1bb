package ru.dalvibex.ref.enkuen.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

// history
@SuppressLint("SetJavaScriptEnabled")
public class HistoryActivity extends Activity implements View.OnClickListener{

	/* stores the word list */
	ArrayList<String> wordList;
	/* stores dict_id's */
	ArrayList<Integer> dictIdList;
	/* history list */
	ListView historyList;
	/* list adapter class */
	HistoryAdapter adapter;
	/* listview theme */
	Integer listTheme = 2;
	/* text size */
	Float fontSize = 20f;
	Integer selectedPosition = -1;
	String word = "";
	String descrHtml = "";
	Integer direction = 0;
	Integer dictId = 0;
	Integer parentId = 0;
	String caseWord = "";
	String searchWord;
	/* using in context menu to separate the several actions */
	Integer menuMode = 0;
	/* detects left to right and right to left swipes */
    private GestureDetector gestureDetector;
    /* touch listener, add to the controls that should detect swipes */
    View.OnTouchListener touchListener;
    /* side navigation menu */
	NavigationMenu sideMenu;
	/* the sliding drawer */
	DrawerLayout drawerLayout;
	/* a list for side menu */
	ListView sideMenuList;
	/* text speaker class */
	TextSpeaker textSpeaker;
	/* an overall loaded html string */
	String html;
	/* show definition near the history list */
	Boolean showNearList;
	/* used for face font instead of devices font */
	Boolean useEmbeddedFont = false;
	/* custom font for word's, if any */
	Typeface typeface;
	Context baseContext;
	RelativeLayout adsLayout;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		MyApplication myApp;
		ImageButton sideMenuButton;

		/* remove title bar */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must be called before setContentView, or the platform throws.
		setContentView(R.layout.history);
		adsLayout = (RelativeLayout) findViewById(R.id.hist_adsLinearLayout);
		myApp = ((MyApplication)getApplicationContext());
		baseContext = getBaseContext();
		sideMenuButton = (ImageButton) findViewById(R.id.hist_MenuButton);
		textSpeaker = new TextSpeaker(myApp, this, new NetworkUtils());

		/* init side menu */
		drawerLayout = (DrawerLayout) findViewById(R.id.hist_slideHolderLeft);
    	sideMenuList = (ListView) findViewById(R.id.hist_SideMenuLeftListView);
		sideMenu = new NavigationMenu(this, myApp, drawerLayout, sideMenuList);
		sideMenu.updateMenu(false, false, true, true, false, true);

		/* build found word locate button */
		/* locate button layout */
		FrameLayout wordLocateLay;
		wordLocateLay = (FrameLayout) findViewById(R.id.hist_wordlocatebar);
		// The locate bar stays hidden until page script reports a word through findword().
		wordLocateLay.setVisibility(View.GONE);

		/* words shown in the list */
		wordList = new ArrayList<String>();
		/* dictionary ids of the listed words */
		dictIdList = new ArrayList<Integer>();
		/* initialize adapter */
		adapter = new HistoryAdapter(getApplicationContext(), R.layout.row, wordList);

		// use separate view for the word if the device has a large or extra large screen
		showNearList = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showArticleNearList", (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		
		/* button for adding word to favorites */
		final Button addFavButton = (Button) findViewById(R.id.hist_AddFavButton);
		addFavButton.setVisibility(View.GONE);
		
		/* button that speaks the word */
		final Button speechButton = (Button) findViewById(R.id.hist_SpeechButton);
		speechButton.setVisibility(View.GONE);

		/* button to show word in full screen */
		Button fullScreenButton = (Button) findViewById(R.id.hist_FullScreenButton);
		fullScreenButton.setVisibility(View.GONE);

		/* intialize history list */
		historyList = (ListView) findViewById(R.id.hist_listView);
		/* needed for displaying context menu for each list item */
		registerForContextMenu(historyList);
		/* set adapter to list control */
		historyList.setAdapter(adapter);

		/* articles look words up through Android.findword() */
		WebView articleView = (WebView) findViewById(R.id.hist_webViewHtml);
		articleView.getSettings().setJavaScriptEnabled(true);
		articleView.addJavascriptInterface(new WordSearchBridge(), "Android");

		/* swiping on left and right */
		gestureDetector = new GestureDetector(baseContext, new SwipeGestureListener());
		touchListener = new View.OnTouchListener() {
			@Override
		    public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
		    }
		};
		LinearLayout motherLayout = (LinearLayout)findViewById(R.id.hist_motherLayout);
		motherLayout.setOnClickListener(this);
		motherLayout.setOnTouchListener(touchListener);
		LinearLayout mainLayout = (LinearLayout)findViewById(R.id.hist_mainLayout);
		mainLayout.setOnClickListener(this);
		mainLayout.setOnTouchListener(touchListener);
		addFavButton.setOnClickListener(this);
		addFavButton.setOnTouchListener(touchListener);
		speechButton.setOnClickListener(this);
		speechButton.setOnTouchListener(touchListener);
		fullScreenButton.setOnClickListener(this);
		fullScreenButton.setOnTouchListener(touchListener);
		
		// This replaces the click listener set to this activity above. The swipe touch listener
		// stays attached, so the button both speaks on tap and still passes flings on.
		speechButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				textSpeaker.speak(word, direction);
			}
		});

		// Replaces the earlier click listener, as for the speech button. The extras carry the
		// current article, and the application object gets the selected position and the id list.
		fullScreenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent;

				Bundle myData = new Bundle();

				MyApplication myApp = ((MyApplication)getApplicationContext());

				myData.putString("descrhtml", descrHtml);
				myData.putString("word", word);
				myData.putString("caseword", caseWord);
				myData.putInt("direction", direction);
				myData.putInt("dictid", dictId);
				myData.putBoolean("camefromwidget", false);
				myApp.setSelection(selectedPosition);
				myApp.setDictIds(dictIdList);
				myIntent = new Intent(getBaseContext(), WordActivity.class);
				myIntent.putExtras(myData);
				startActivityForResult(myIntent, 0);
			}
		});

		/* find appropriate record for selected word pair */
		Button locateButton = (Button) findViewById(R.id.hist_LocateButton);
		// Replaces the earlier click listener as well. Nothing happens while dictId is 0, that is,
		// before any word has been loaded.
		addFavButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				/* toggle the favorite state of the current word */
				if (!dictId.equals(0)) {
					MyApplication myApp = ((MyApplication)getApplicationContext());
					// The tap flips the current favorite state, and the button icon is switched to
					// match.
					if (myApp.getDatabase().isFavorite(dictId).equals(true)) {
						myApp.getDatabase().deleteFavorite(dictId);
						Toast.makeText(getApplicationContext(), getText(R.string.removedfromfav),
							Toast.LENGTH_SHORT).show();
						addFavButton.setBackgroundResource(R.drawable.favoritesgrey);
					}else {
						myApp.getDatabase().addFavorite(word, caseWord, direction, dictId, myApp.getReference());
						Toast.makeText(getApplicationContext(), getText(R.string.addedtofav),
							Toast.LENGTH_SHORT).show();
						addFavButton.setBackgroundResource(R.drawable.favorites);
					}
				}
			}
		});

		/* clicks on word results */
		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				/* store selected position */
				selectedPosition = position;
				/* hold intent data */
				Bundle myData = new Bundle();
				/* update dictid */
				dictId = dictIdList.get(position);

				/* locate button layout */
				FrameLayout wordLocateLay;
				wordLocateLay = (FrameLayout) findViewById(R.id.hist_wordlocatebar);
				wordLocateLay.setVisibility(View.GONE);
				/* get cursor for selected list item, using the passed _id column */
				MyApplication myApp = ((MyApplication)getApplicationContext());
				Cursor c;
				// Reference mode reads the full article details and also takes parentid, which is
				// passed to the application as the offset. Otherwise the record is fetched by id.
				if (myApp.getReference()) {
					c = myApp.getDatabase().getArticleDetails(dictId);
				} else {
					c = myApp.getDatabase().queryById(dictId);
				}
				/* column handlers */
				int wordColumn;
				int caseWordColumn;
				int directionColumn;
				int descrColumn;
				int parentIdColumn;
				/* move on the returned record */
				if (c.moveToFirst()) {
					/* find index of the necessary columns */
					wordColumn = c.getColumnIndex("word");
					caseWordColumn = c.getColumnIndex("caseword");
					directionColumn = c.getColumnIndex("direction");
					if (myApp.getDatabase().encrypted) {
						/* get description blob from db */
						byte[] blob = c.getBlob(c.getColumnIndex("descrblob"));
						/* decode blob */
						StringDecoder decoder = new StringDecoder();
						descrHtml = decoder.decode(blob);
					} else {
						descrColumn = c.getColumnIndex("descr");
						descrHtml = c.getString(descrColumn);
					}
					/* read the values */
					word = c.getString(wordColumn);
					caseWord = c.getString(caseWordColumn);
					direction = c.getInt(directionColumn);
					if (myApp.getReference()) {
						parentIdColumn = c.getColumnIndex("parentid");
						parentId = c.getInt(parentIdColumn);
						myApp.setOffset(parentId);
					}
				}
				/* close cursor */
				c.close();
				/* record this view to history database */
				myApp.getDatabase().addHistory(word, caseWord, direction, dictId, myApp.getReference());

				/* set select to the clicked element in the list */
				ListView listView;
				listView = (ListView) findViewById(R.id.hist_listView);
				listView.setItemChecked(position,true);
						
				/* use separate view for the word */
				if (showNearList) {
					WebView webView;
					TextView wordView;

					html = myApp.buildArticleHtml(descrHtml, true);
					webView = (WebView) findViewById(R.id.hist_webViewHtml);
					/* word heading */
					wordView = (TextView) findViewById(R.id.hist_wordtextView);
					/* slide in the definition panel if it is hidden */
					Animation animation = AnimationUtils.loadAnimation(baseContext, R.anim.slide_right_in);
					LinearLayout rightLayout = (LinearLayout) findViewById(R.id.hist_rightLinearLayout);
					// The slide-in runs only when the panel was hidden, so repeated taps don't
					// replay it.
					if (rightLayout.getVisibility() != View.VISIBLE) {
						rightLayout.startAnimation(animation);
					}
					rightLayout.setVisibility(View.VISIBLE);
					// Captions longer than 400 chars are cut to their first 400 and "..." is
					// appended, so the heading shows at most 403 chars.
					wordView.setText((caseWord.length()>400)?caseWord.substring(0,400).concat("..."):caseWord);
					Float wordSize = Float.valueOf(PreferenceManager.getDefaultSharedPreferences(baseContext).getString("fontsize", "20"));
					/* compute proper font size for word textview */
					if (caseWord.length() > 0) {
						// The heading shrinks as the caption grows. The size is 50 / length ×
						// fontsize, clamped to the range 10 to fontsize + 2. With fontsize 20, a
						// 5-char caption gives 200, clamped to 22. A 50-char caption gives 20. A
						// 200-char caption gives 5, raised to 10. An empty caption keeps the plain
						// fontsize.
						wordSize = 1.0f/caseWord.length()*50.0f*wordSize;
					}
					if (wordSize>(Float.valueOf(PreferenceManager.getDefaultSharedPreferences(baseContext).getString("fontsize", "20"))+2)) {
						wordSize = Float.valueOf(PreferenceManager.getDefaultSharedPreferences(baseContext).getString("fontsize", "20")) + 2;
					}
					if (wordSize<10) {
						wordSize = 10f;
					}
					wordView.setTextSize(wordSize);
					webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");
					/* set transparent background */
					webView.setBackgroundColor(Color.TRANSPARENT);
					/* locate the favorites button */
					Button button = (Button) findViewById(R.id.hist_AddFavButton);
					button.setVisibility(View.VISIBLE);
					/* find the button */
					button = (Button) findViewById(R.id.hist_FullScreenButton);
					button.setVisibility(View.VISIBLE);
					/* choose proper icon */
					if (myApp.getDatabase().isFavorite(dictId).equals(true)) {
						addFavButton.setBackgroundResource(R.drawable.favorites);
					} else {
						addFavButton.setBackgroundResource(R.drawable.favoritesgrey);
					}

					/* show text to speech button if necessary */
					if (textSpeaker.canSpeak(direction)) {
						speechButton.setVisibility(View.VISIBLE);
					} else {
						speechButton.setVisibility(View.GONE);
					}

				} else {
					myData.putString("descrhtml", descrHtml);
					myData.putString("word", word);
					myData.putString("caseword", caseWord);
					myData.putInt("direction", direction);
					myData.putInt("dictid", dictId);
					myData.putBoolean("camefromwidget", false);
					// The application object receives the position and the id list along with the
					// extras.
					myApp.setSelection(position);
					myApp.setDictIds(dictIdList);
					/* call word view */
					Intent myIntent = new Intent(getBaseContext(), WordActivity.class);
					myIntent.putExtras(myData);
					startActivityForResult(myIntent, 0);
				}
			}
		});
			
		// Looks up the word last passed from the page. On a hit, that article replaces the current
		// one and is added to history. When lookupWord returns null, the activity closes.
		locateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyApplication myApp;
				myApp = ((MyApplication)getApplicationContext());
				ListItem itm;
				WebView webView;
				TextView wordView;
				itm = myApp.lookupWord(searchWord);
				ListView listView;
				listView = (ListView) findViewById(R.id.hist_listView);
				// Any list selection is cleared first, since the located word need not be in the
				// history list.
				if (selectedPosition >= 0 && selectedPosition < listView.getCount()) {
					listView.setItemChecked(selectedPosition,false);
				}
				if (itm != null) {
					descrHtml = itm.getDescr();
					html = myApp.buildArticleHtml(descrHtml, true);
					word = itm.getWord();
					caseWord = itm.getCaseWord();
					direction = itm.getDirection();
					dictId = itm.getId();
					webView = (WebView) findViewById(R.id.hist_webViewHtml);
					wordView = (TextView) findViewById(R.id.hist_wordtextView);
					webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");
					webView.setBackgroundColor(Color.TRANSPARENT);
					wordView.setText((caseWord.length()>400)?caseWord.substring(0,400).concat("..."):caseWord);
					Float wordSize;
					wordSize = Float.valueOf(PreferenceManager.getDefaultSharedPreferences(baseContext).getString("fontsize", "20"));
					/* proper icon */
					if (!dictId.equals(0)) {
						if (myApp.getDatabase().isFavorite(dictId).equals(true)) {
							addFavButton.setBackgroundResource(R.drawable.favorites);
						} else {
							addFavButton.setBackgroundResource(R.drawable.favoritesgrey);
						}
					}
					/* compute proper font size for word textview */
					if (caseWord.length() > 0) {
						wordSize = 1.0f/caseWord.length()*50.0f*wordSize;
					}
					if (wordSize>(Float.valueOf(PreferenceManager.getDefaultSharedPreferences(baseContext).getString("fontsize", "20"))+2)) {
						wordSize = Float.valueOf(PreferenceManager.getDefaultSharedPreferences(baseContext).getString("fontsize", "20")) + 2;
					}
					if (wordSize<10) {
						wordSize = 10f;
					}
					wordView.setTextSize(wordSize);
					myApp.getDatabase().addHistory(word, caseWord, direction, dictId, myApp.getReference());
					/* hide locate button layout */
					FrameLayout wordLocateLay;
					wordLocateLay = (FrameLayout) findViewById(R.id.hist_wordlocatebar);
					wordLocateLay.setVisibility(View.GONE);
					if (textSpeaker.canSpeak(direction)) {
						speechButton.setVisibility(View.VISIBLE);
					} else {
						speechButton.setVisibility(View.GONE);
					}
				} else {
					finish();
				}
			}
		});
		
		/* main menu button, opens sliding menu */
		sideMenuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				drawerLayout.openDrawer(Gravity.START);
			}
		});

	}

	/**
     * Click handler for the views that only need swipe detection
     */
	public void onClick(View view) {
		
	}	

	/** 
	 * This method is called when defining context menu. 
	 */
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo){
		if (view.getId()==R.id.hist_listView){
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			menu.setHeaderTitle(wordList.get(info.position));
			String[] menuItems = getResources().getStringArray(R.array.histcontextmenu);
			for (int i = 0; i<menuItems.length; i++){
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
			// Marks that the open context menu is the list's, so onContextItemSelected acts only
			// on menus built here.
			menuMode = 1;
		}
	}

	/**
	 * Method is executed when item of context menu is clicked
	 */
	public boolean onContextItemSelected(MenuItem item){
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Integer menuActionId = item.getItemId();
		if (menuMode.equals(1)) {
			/* this is word context menu */
			MyApplication myApp;
			// Item 0 removes one entry. Any other item clears the whole history.
			if (menuActionId.equals(0)) {
				caseWord = wordList.get(info.position);
				dictId = dictIdList.get(info.position);
				myApp = ((MyApplication)getApplicationContext());
				// The row is deleted from the database by id before both parallel lists drop the
				// same index, which keeps them aligned.
				myApp.getDatabase().deleteHistory(dictId);
				wordList.remove(info.position);
				dictIdList.remove(info.position);
				adapter.notifyDataSetChanged();
				Toast.makeText(getApplicationContext(), getText(R.string.removedfromhist),
					Toast.LENGTH_SHORT).show();
			} else {
				myApp = ((MyApplication)getApplicationContext());
				myApp.getDatabase().clearHistory();
				wordList.clear();
				dictIdList.clear();
				adapter.notifyDataSetChanged();
				Toast.makeText(getApplicationContext(), getText(R.string.historycleared),
					Toast.LENGTH_SHORT).show();
			}
		}
		return true;
	}

	public class HistoryAdapter extends ArrayAdapter<String> {
		
		public HistoryAdapter(Context context, int layoutId, ArrayList<String> items){
			super(context, layoutId, items);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View rowView = getLayoutInflater().inflate(R.layout.row, parent, false);
			TextView row = (TextView) rowView.findViewById(R.id.row_rowlabel);
			/* set the word and font size */
			row.setText(wordList.get(position));
			row.setTextSize(fontSize);
			// Padding is half the font size on every side. For example, fontsize 20 gives 10.
			Integer p = (int) (fontSize / 2);
			row.setPadding(p,p,p,p);
			if (useEmbeddedFont) {
				row.setTypeface(typeface);
			}
			ListView listView = (ListView) findViewById(R.id.hist_listView);
			/* translet list theme into selected color scheme */
			/* high light the selected row */
			int checkedPosition = listView.getCheckedItemPosition();
			// Only the row matching the list's checked position gets a highlight background.
			// Themes 1 to 8 pick the drawable; any other value leaves the row's default.
			if (checkedPosition == position) {
				switch (listTheme){
					case 1:
						row.setBackgroundResource(R.drawable.row_sel_bg_black);
						break;
					case 2:
						row.setBackgroundResource(R.drawable.row_sel_bg_blue);
						break;
					case 3:
						row.setBackgroundResource(R.drawable.row_sel_bg_green);
						break;
					case 4:
						row.setBackgroundResource(R.drawable.row_sel_bg_grey);
						break;
					case 5:
						row.setBackgroundResource(R.drawable.row_sel_bg_orange);
						break;
					case 6:
						row.setBackgroundResource(R.drawable.row_sel_bg_pink);
						break;
					case 7:
						row.setBackgroundResource(R.drawable.row_sel_bg_purple);
						break;
					case 8:
						row.setBackgroundResource(R.drawable.row_sel_bg_white);
						break;
				}
			}
			// Theme values outside 1 to 8 leave the row's default text color.
			switch (listTheme) {
				case 1:
					row.setTextColor(getResources().getColor(R.color.blacktext));
					break;
				case 2:
					row.setTextColor(getResources().getColor(R.color.bluetext));
					break;
				case 3:
					row.setTextColor(getResources().getColor(R.color.greentext));
					break;
				case 4:
					row.setTextColor(getResources().getColor(R.color.greytext));
					break;
				case 5:
					row.setTextColor(getResources().getColor(R.color.orangetext));
					break;
				case 6:
					row.setTextColor(getResources().getColor(R.color.pinktext));
					break;
				case 7:
					row.setTextColor(getResources().getColor(R.color.purpletext));
					break;
				case 8:
					row.setTextColor(getResources().getColor(R.color.whitetext));
					break;
			}
			return rowView;
		}
	}

	/**
	 * Called when the activity is destroyed
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		MyApplication myApp = (MyApplication)getApplicationContext();
		myApp.bannerRotator.destroy();
		myApp.getDatabase().close();
		// The offset is reset to 0 so a later screen does not inherit the parentid set here.
		myApp.setOffset(0);
	}

	@Override
	public void onPause(){
		super.onPause();
		MyApplication myApp = (MyApplication)getApplicationContext();
		myApp.bannerRotator.pause();
		// The database is closed on every pause. onResume reopens it when isOpen() reports false.
		myApp.getDatabase().close();
	}

	/**
	 * method is called on program start is resumed
	 */
	@Override
	public void onResume(){
		super.onResume();
		MyApplication myApp = (MyApplication)getApplicationContext();
		myApp.bannerRotator.start(this, adsLayout);
		updateAdVisibility();

		/* load history data */
		/* check if db is open */
		DictionaryDatabase db = myApp.getDatabase();
		// The database may have been closed by onPause, so it is reopened before history is read.
		if (!db.isOpen()) {
			db.openDatabases();
		}
		// finish() only schedules closing; the rest of this method still runs against the reopened
		// database.
		if (myApp.hasPendingQuery()) {
			finish();
		}
		/* if there was a previous selection - remove it */
				ListView listView;
				listView =  (ListView) findViewById(R.id.hist_listView);
				if (selectedPosition >= 0 && selectedPosition < listView.getCount()) {
					listView.setItemChecked(selectedPosition,false);
				}
		ListView list = (ListView) findViewById(R.id.hist_listView);
		/* read the history records */
		Cursor c = myApp.getDatabase().getHistory();
		/* clear stored ids */
		dictIdList.clear();
		/* hold column values */
		int captionColumn;
		int keyColumn;
		/* fill list adapter */
		wordList.clear();
		/* for non empty result */
		if (c.moveToFirst()) {
			/* find the necessary columns */
			captionColumn = c.getColumnIndex("caseword");
			keyColumn = c.getColumnIndex("dict_id");
			/* iterate on the returned columns and add them in list */
			do {
				/* get current record caption */
				String caption = c.getString(captionColumn);
				/* get key */
				dictId = c.getInt(keyColumn);
				/* add the caption to the array adapter */
				wordList.add(caption);
				/* add the key */
				dictIdList.add(dictId);
			} while (c.moveToNext());
		}
		/* close cursor */
		c.close();
		/* signal that content of the data has changed */
		adapter.notifyDataSetChanged();
		
		/* tint side menu button */
		ImageButton sideMenuButton = (ImageButton) findViewById(R.id.hist_MenuButton);
		sideMenuButton.getBackground().setColorFilter(getResources().getColor(myApp.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);
		
		/* read preferences */
		SharedPreferences mysp = PreferenceManager.getDefaultSharedPreferences(this);
		Boolean showFullScreen = mysp.getBoolean("showFullScreen", false);
		/* apply zoom settings */
		WebView webView;
		webView = (WebView) findViewById(R.id.hist_webViewHtml);
		// Zoom is configured only in reference mode; otherwise the WebView keeps its current zoom
		// settings.
		if (myApp.getReference()) {
			Boolean showZoomControls = mysp.getBoolean("webviewZoom", true);
			webView.getSettings().setSupportZoom(true);
			if (showZoomControls) {
				webView.getSettings().setBuiltInZoomControls(true);
			} else {
				webView.getSettings().setBuiltInZoomControls(false);
			}
		}
		/* assign font size */
		fontSize = Float.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("fontsize", "20"));
		/* set full screen option */
		if (showFullScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		/* hide right side definition layout */
		LinearLayout rightLayout;
		rightLayout = (LinearLayout) findViewById(R.id.hist_rightLinearLayout);
		// The definition panel starts hidden on each resume. A list tap slides it back in.
		rightLayout.setVisibility(View.GONE);

		/* main layout */
		LinearLayout topLayout;
		topLayout = (LinearLayout) findViewById(R.id.hist_topLinearLayout);
		
		/* retrieve selected list theme */
		listTheme = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("listTheme", "2"));
		/* word text view */
		TextView wordView;
		wordView = (TextView) findViewById(R.id.hist_wordtextView);
		// Redisplays whatever word is current when the activity resumes, sized by the same 50 /
		// length rule with the 10 to fontsize + 2 clamp.
		wordView.setText((caseWord.length()>400)?caseWord.substring(0,400).concat("..."):caseWord);
		Float wordSize = Float.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("fontsize", "20"));
		/* compute proper font size for word textview */
		if (caseWord.length() > 0) {
			wordSize = 1.0f/caseWord.length()*50.0f*wordSize;
		}
		if (wordSize>(Float.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("fontsize", "20"))+2)) {
			wordSize = Float.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("fontsize", "20")) + 2;
		}
		if (wordSize<10) {
			wordSize = 10f;
		}
		wordView.setTextSize(wordSize);
		/* build the article html */
		html = myApp.buildArticleHtml(descrHtml, true);
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");
		/* set transparent background */
		webView.setBackgroundColor(Color.TRANSPARENT);
		/* set backgrounds according to color scheme */
		getWindow().setBackgroundDrawableResource(myApp.getMainBackgroundRes());
		topLayout.setBackgroundResource(myApp.getTopBackgroundRes());
		/* find word text color according to color scheme */
		wordView.setTextColor(getResources().getColor(myApp.getWordColorRes()));

		/* get embedded font */
		TextView searchView;
		searchView = (TextView) findViewById(R.id.hist_wordSrch);
		useEmbeddedFont = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("useEmbeddedFont", true);
		// The embedded font is kept in typeface so the adapter can apply it to each row as well.
		if (useEmbeddedFont) {
			typeface = myApp.getCodeFont();
			searchView.setTypeface(typeface);
			wordView.setTypeface(typeface);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		MyApplication myApp = (MyApplication)getApplicationContext();
		myApp.bannerRotator.onConfigurationChanged(newConfig);
	}

	public void updateAdVisibility() {
		MyApplication myApp;
		myApp = ((MyApplication)getApplicationContext());
		// Banner rotation and the banner layout are shown only while the application's free flag
		// is set.
		myApp.bannerRotator.setVisible(myApp.free);
		/* set ads visibility */
		adsLayout.setVisibility(myApp.free ? View.VISIBLE : View.GONE);
	}

	/**
	 * Retrieves next record
	 */
	public void showNextWord() {
		/* do nothing if no proper position is selected */
		if (selectedPosition.equals(-1)) {
			return;
		}
		/* make a step forward, if the selected item is not the last one */
		Integer newPosition = selectedPosition + 1;
		// Stepping forward from the last index wraps to 0. For example, with 5 entries and
		// position 4 selected, the next position is 0.
		if (selectedPosition.equals(dictIdList.size() - 1)) {
			newPosition = 0;
		}
		/* sometimes we have a leftover word locate bar */
		FrameLayout wordLocateLay;
		// The locate bar is hidden on each step so a bar from the previous article does not
		// remain.
		wordLocateLay = (FrameLayout) findViewById(R.id.hist_wordlocatebar);
		wordLocateLay.setVisibility(View.GONE);
		/* don't do anything if there are fewer than two real records */
		Integer realPhrasesCount = 0;
		for (int i=0; i<dictIdList.size(); i++) {
			if (dictIdList.get(i) < 100000000) {
				realPhrasesCount++;
			}
		}
		if (realPhrasesCount < 2) {
			return;
		}
		/* skip records with special ids */
		while (dictIdList.get(newPosition) > 100000000 && selectedPosition != newPosition) {
			newPosition++;
			if (newPosition.equals(dictIdList.size())) {
				newPosition = 0;
			}
		}
		/* fetch next record */
		if (selectedPosition != newPosition) {
			/* de-select the previous word */
			ListView listView;
			listView = (ListView) findViewById(R.id.hist_listView);
			if (selectedPosition >= 0 && selectedPosition < listView.getCount()) {
				listView.setItemChecked(selectedPosition,false);
			}

			/* pickup next record from the list */
			if (newPosition >= 0 && newPosition < listView.getCount()) {
				listView.setItemChecked(newPosition,true);
			}

			dictId = dictIdList.get(newPosition);
			selectedPosition = newPosition;

			/* get cursor for selected list item, using the passed _id column */
			MyApplication myApp = ((MyApplication)getApplicationContext());
			// Unlike a list tap, this always uses queryById, even in reference mode, and leaves
			// the offset unchanged.
			Cursor c = myApp.getDatabase().queryById(dictId);

			/* column handlers */
			int wordColumn;
			int caseWordColumn;
			int directionColumn;
			int descrColumn;
			/* move on the returned record */
			if (c.moveToFirst()) {
				/* find index of the necessary columns */
				wordColumn = c.getColumnIndex("word");
				caseWordColumn = c.getColumnIndex("caseword");
				directionColumn = c.getColumnIndex("direction");
				if (myApp.getDatabase().encrypted) {
					/* get description blob from db */
					byte[] blob = c.getBlob(c.getColumnIndex("descrblob"));
					/* decode blob */
					StringDecoder decoder = new StringDecoder();
					descrHtml = decoder.decode(blob);
				} else {
					descrColumn = c.getColumnIndex("descr");
					descrHtml = c.getString(descrColumn);
				}
				/* read the values */
				word = c.getString(wordColumn);
				caseWord = c.getString(caseWordColumn);
				direction = c.getInt(directionColumn);
			}
			/* close cursor */
			c.close();

			/* record this view to history database */
			myApp.getDatabase().addHistory(word, caseWord, direction, dictId, myApp.getReference());

			/* use separate view for the word */
			WebView webView;
			TextView wordView;
			html = myApp.buildArticleHtml(descrHtml, true);
			/* find corresponding object */
			webView = (WebView) findViewById(R.id.hist_webViewHtml);
			/* word heading */
			wordView = (TextView) findViewById(R.id.hist_wordtextView);
			wordView.setText((caseWord.length()>400)?caseWord.substring(0,400).concat("..."):caseWord);
			Float wordSize = Float.valueOf(PreferenceManager.getDefaultSharedPreferences(baseContext).getString("fontsize", "20"));
			/* compute proper font size for word textview */
			if (caseWord.length() > 0) {
				wordSize = 1.0f/caseWord.length()*50.0f*wordSize;
			}
			if (wordSize>(Float.valueOf(PreferenceManager.getDefaultSharedPreferences(baseContext).getString("fontsize", "20"))+2)) {
				wordSize = Float.valueOf(PreferenceManager.getDefaultSharedPreferences(baseContext).getString("fontsize", "20")) + 2;
			}
			if (wordSize<10) {
				wordSize = 10f;
			}
			wordView.setTextSize(wordSize);
			/* assign content to webview */
			webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");
			/* set transparent background */
			webView.setBackgroundColor(Color.TRANSPARENT);

			/* locate the favorites button */
			Button button = (Button) findViewById(R.id.hist_AddFavButton);
			button.setVisibility(View.VISIBLE);
			/* locate the full screen button */
			((Button) findViewById(R.id.hist_FullScreenButton)).setVisibility(View.VISIBLE);

			/* choose proper icon */
			if (myApp.getDatabase().isFavorite(dictId).equals(true)) {
				button.setBackgroundResource(R.drawable.favorites);
			} else {
				button.setBackgroundResource(R.drawable.favoritesgrey);
			}

			/* show text to speech button if necessary */
			if (textSpeaker.canSpeak(direction)) {
				button = (Button) findViewById(R.id.hist_SpeechButton);
				button.setVisibility(View.VISIBLE);
			} else {
				button = (Button) findViewById(R.id.hist_SpeechButton);
				button.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Retrieves previous record
	 */
	public void showPreviousWord() {
		/* do nothing if no proper position is selected */
		if (selectedPosition.equals(-1)) {
			return;
		}
		/* make a step back, if the selected item is not the first one */
		Integer newPosition = selectedPosition - 1;
		// Stepping back from index 0 wraps to the last index. For example, with 5 entries the new
		// position is 4.
		if (selectedPosition.equals(0)) {
			newPosition = dictIdList.size() - 1;
		}
		/* sometimes we have a leftover word locate bar */
		FrameLayout wordLocateLay;
		wordLocateLay = (FrameLayout) findViewById(R.id.hist_wordlocatebar);
		wordLocateLay.setVisibility(View.GONE);
		/* don't do anything if there are fewer than two real records */
		Integer realPhrasesCount = 0;
		for (int i=0; i<dictIdList.size(); i++) {
			if (dictIdList.get(i) < 100000000) {
				realPhrasesCount++;
			}
		}
		if (realPhrasesCount < 2) {
			return;
		}
		/* skip records with special ids */
		while (dictIdList.get(newPosition) > 100000000 && selectedPosition != newPosition) {
			newPosition--;
			if (newPosition.equals(-1)) {
				newPosition = dictIdList.size() - 1;
			}
		}
		/* fetch previous record */
		if (selectedPosition != newPosition) {
			/* de-select the previous word */
			ListView listView;
			listView = (ListView) findViewById(R.id.hist_listView);
			if (selectedPosition >= 0 && selectedPosition < listView.getCount()) {
				listView.setItemChecked(selectedPosition,false);
			}

			/* select the new record in the list */
			if (newPosition >= 0 && newPosition < listView.getCount()) {
				listView.setItemChecked(newPosition,true);
			}

			dictId = dictIdList.get(newPosition);
			selectedPosition = newPosition;

			/* get cursor for selected list item, using the passed _id column */
			MyApplication myApp = ((MyApplication)getApplicationContext());
			// Same lookup as in showNextWord; parentid and the offset are not touched here.
			Cursor c = myApp.getDatabase().queryById(dictId);

			/* column handlers */
			int wordColumn;
			int caseWordColumn;
			int directionColumn;
			int descrColumn;
			/* move on the returned record */
			if (c.moveToFirst()) {
				/* find index of the necessary columns */
				wordColumn = c.getColumnIndex("word");
				caseWordColumn = c.getColumnIndex("caseword");
				directionColumn = c.getColumnIndex("direction");
				if (myApp.getDatabase().encrypted) {
					/* get description blob from db */
					byte[] blob = c.getBlob(c.getColumnIndex("descrblob"));
					/* decode blob */
					StringDecoder decoder = new StringDecoder();
					descrHtml = decoder.decode(blob);
				} else {
					descrColumn = c.getColumnIndex("descr");
					descrHtml = c.getString(descrColumn);
				}
				/* read the values */
				word = c.getString(wordColumn);
				caseWord = c.getString(caseWordColumn);
				direction = c.getInt(directionColumn);
			}
			/* close cursor */
			c.close();

			/* record this view to history database */
			myApp.getDatabase().addHistory(word, caseWord, direction, dictId, myApp.getReference());

			/* use separate view for the word */
			WebView webView;
			TextView wordView;
			html = myApp.buildArticleHtml(descrHtml, true);
			/* find corresponding object */
			webView = (WebView) findViewById(R.id.hist_webViewHtml);
			/* word heading */
			wordView = (TextView) findViewById(R.id.hist_wordtextView);
			wordView.setText((caseWord.length()>400)?caseWord.substring(0,400).concat("..."):caseWord);
			Float wordSize = Float.valueOf(PreferenceManager.getDefaultSharedPreferences(baseContext).getString("fontsize", "20"));
			/* compute proper font size for word textview */
			if (caseWord.length() > 0) {
				wordSize = 1.0f/caseWord.length()*50.0f*wordSize;
			}
			if (wordSize>(Float.valueOf(PreferenceManager.getDefaultSharedPreferences(baseContext).getString("fontsize", "20"))+2)) {
				wordSize = Float.valueOf(PreferenceManager.getDefaultSharedPreferences(baseContext).getString("fontsize", "20")) + 2;
			}
			if (wordSize<10) {
				wordSize = 10f;
			}
			wordView.setTextSize(wordSize);
			/* assign content to webview */
			webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");
			/* set transparent background */
			webView.setBackgroundColor(Color.TRANSPARENT);

			/* locate the favorites button */
			Button button = (Button) findViewById(R.id.hist_AddFavButton);
			button.setVisibility(View.VISIBLE);
			/* locate the full screen button */
			((Button) findViewById(R.id.hist_FullScreenButton)).setVisibility(View.VISIBLE);

			/* choose proper icon */
			if (myApp.getDatabase().isFavorite(dictId).equals(true)) {
				button.setBackgroundResource(R.drawable.favorites);
			} else {
				button.setBackgroundResource(R.drawable.favoritesgrey);
			}

			/* show text to speech button if necessary */
			if (textSpeaker.canSpeak(direction)) {
				button = (Button) findViewById(R.id.hist_SpeechButton);
				button.setVisibility(View.VISIBLE);
			} else {
				button = (Button) findViewById(R.id.hist_SpeechButton);
				button.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Clears the displayed history list
	 */
	public void clearHistory() {
		wordList.clear();
		dictIdList.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Class that processes the left to right and right to left swipes
	 */
	class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        // Any exception while handling a fling is swallowed, and the fling is reported as not
	        // consumed.
	        try {
	            // A fling is ignored when it drifts more than 250 px vertically. A swipe needs
	            // more than 120 px of horizontal travel at over 200 px/s.
	            if (Math.abs(e1.getY() - e2.getY()) > 250) {
	                return false;
	            }
	            // Right-to-left moves to the next entry. Left-to-right moves to the previous
	            // entry, or closes the activity when no definition panel is shown beside the list.
	            if(e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
	            	if (showNearList) {
	            		showNextWord();
	            	}
	            }  else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
	            	if (showNearList) {
	            		showPreviousWord();
	            	} else {
	            		finish();
	            	}
	            }
	        } catch (Exception e) {

	        }
	        // Returning false never consumes the fling.
	        return false;
	    }
	}

	/**
	 * Communication between java and javascript.
	 */
	private class WordSearchBridge {
	    /**
	     * Page script calls this off the UI thread. The word is kept in searchWord so the locate
	     * button can look it up later. The views are touched only inside runOnUiThread.
	     */
	    @JavascriptInterface 
	    public void findword(String word) {
	    	searchWord = word;
	    	runOnUiThread(new Runnable() {
	    		  public void run() {
	    			TextView wordSrch = (TextView) findViewById(R.id.hist_wordSrch);
	    			wordSrch.setText(searchWord);
	    			/* locate button layout */
	    			FrameLayout wordLocateLay;
	    			wordLocateLay = (FrameLayout) findViewById(R.id.hist_wordlocatebar);
	    			// The bar slides in every time a word arrives, even when it is already
	    			// visible.
	    			wordLocateLay.startAnimation(AnimationUtils.loadAnimation(baseContext, R.anim.slide_down_in));
	    			wordLocateLay.setVisibility(View.VISIBLE);
	    		  }
	    	});
	    }
	}

}

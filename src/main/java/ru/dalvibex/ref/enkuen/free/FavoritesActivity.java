/*
 * Shows the saved favorites as a list and opens the chosen article, either in a pane beside the
 * list or in WordActivity when the side pane is off. onResume reloads the list from the database
 * on every return. The list clicks, the locate bar, the favorite toggle, the context menu and
 * horizontal flings all share the same fields for the current article (dictId, word, caseWord,
 * direction, descrHtml, selectedPosition). words and dictIds are parallel lists: index i of one
 * always belongs with index i of the other, and the adapter renders words.
 */
package ru.dalvibex.ref.enkuen.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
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

/**
 * JavaScript is enabled on the article WebView so article pages can call back through
 * SearchBridge.
 */
@SuppressLint("SetJavaScriptEnabled")
public class FavoritesActivity extends Activity implements OnClickListener {

	/**
	 * The favorites list; its checked item marks the article currently shown.
	 */
	ListView listView;
	/**
	 * Row labels (case-preserved words); the adapter reads this list directly, so edits here need
	 * notifyDataSetChanged.
	 */
	ArrayList<String> words;
	/**
	 * Database ids parallel to words; every add or remove must touch both lists at the same index.
	 */
	ArrayList<Integer> dictIds;
	FavoriteAdapter adapter;
	/**
	 * articleNearList chooses between the side pane and WordActivity; it stays null until onCreate
	 * reads the preference.
	 */
	Boolean articleNearList, useEmbeddedFont = false;
	Float fontSize = 20.0f;
	private GestureDetector gestureDetector;
	View.OnTouchListener touchListener;
	/**
	 * listTheme picks row colours (1 to 8) in the adapter; selectedPosition is -1 while no row is
	 * selected.
	 */
	Integer listTheme = 2, selectedPosition = -1;
	/**
	 * searchWord is written by SearchBridge on the JavaScript thread and read by the locate
	 * button.
	 */
	String descrHtml = "", htmlPage, word = "", caseWord = "", searchWord;
	Context baseContext;
	/**
	 * dictId 0 means no article is loaded, and the favorite toggle then does nothing;
	 * contextMenuMode is set to 1 once the list context menu is built.
	 */
	Integer direction = 0, dictId = 0, parentId = 0, contextMenuMode = 0;
	TextSpeaker textSpeaker;
	RelativeLayout adsLayout;
	Typeface typeface;
	NavigationMenu sideMenu;
	ListView sideMenuListView;
	DrawerLayout drawerLayout;

	/**
	 * Builds the views and wires every listener; the list contents themselves are filled later in
	 * onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.favorites);

		adsLayout = (RelativeLayout) findViewById(R.id.fav_adsLinearLayout);

		baseContext = getBaseContext();
		final MyApplication app = (MyApplication) getApplicationContext();

		drawerLayout = (DrawerLayout) findViewById(R.id.fav_slideHolderLeft);
		sideMenuListView = (ListView) findViewById(R.id.fav_SideMenuLeftListView);
		sideMenu = new NavigationMenu(this, app, drawerLayout, sideMenuListView);
		// Passes flags that set up the side drawer for this screen; their meaning lives in
		// NavigationMenu.
		sideMenu.updateMenu(false, false, true, true, true, false);

		textSpeaker = new TextSpeaker(app, this, new NetworkUtils());

		final FrameLayout wlb = (FrameLayout) findViewById(R.id.fav_wordlocatebar);
		// The locate bar stays hidden until an article link reports a word through SearchBridge.
		wlb.setVisibility(View.GONE);

		final ImageButton menuButton = (ImageButton) findViewById(R.id.fav_MenuButton);

		words = new ArrayList<String>();
		dictIds = new ArrayList<Integer>();
		adapter = new FavoriteAdapter(getApplicationContext(), R.layout.row, words);

		// When the preference is unset, large and xlarge screens default to showing the article
		// beside the list, and smaller screens default to opening WordActivity.
		articleNearList = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showArticleNearList",
				(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
						|| (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

		// The favorite, speech and full-screen buttons stay hidden until an article is shown in
		// the side pane.
		final Button addFavButton = (Button) findViewById(R.id.fav_AddFavButton);
		addFavButton.setVisibility(View.GONE);

		final Button speechButton = (Button) findViewById(R.id.fav_SpeechButton);
		speechButton.setVisibility(View.GONE);

		final Button fullScreenButton = (Button) findViewById(R.id.fav_FullScreenButton);
		fullScreenButton.setVisibility(View.GONE);

		listView = (ListView) findViewById(R.id.fav_listView);
		// Long presses on rows open the context menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		listView.setAdapter(adapter);

		// Articles look words up through Android.findword()
		WebView articleView = (WebView) findViewById(R.id.fav_webViewHtml);
		// Pages call Android.findword(word); the name "Android" must match what the article HTML
		// calls.
		articleView.getSettings().setJavaScriptEnabled(true);
		articleView.addJavascriptInterface(new SearchBridge(), "Android");

		// Swipes on the registered views go to FlingListener, which moves to the next or previous
		// favorite.
		gestureDetector = new GestureDetector(baseContext, new FlingListener());

		// Returning the detector's result lets the view's normal click handling run whenever no
		// gesture is consumed.
		touchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		// Set listeners on views
		LinearLayout motherLayout = (LinearLayout) findViewById(R.id.fav_motherLayout);
		// The activity's own onClick is empty; these registrations mainly serve to attach the
		// touch listener for swipes.
		motherLayout.setOnClickListener(this);
		motherLayout.setOnTouchListener(touchListener);

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.fav_mainLayout);
		mainLayout.setOnClickListener(this);
		mainLayout.setOnTouchListener(touchListener);

		addFavButton.setOnClickListener(this);
		addFavButton.setOnTouchListener(touchListener);

		speechButton.setOnClickListener(this);
		speechButton.setOnTouchListener(touchListener);

		fullScreenButton.setOnClickListener(this);
		fullScreenButton.setOnTouchListener(touchListener);

		// This replaces the activity listener set just above; only the last setOnClickListener on
		// a view stays active.
		speechButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				textSpeaker.speak(word, direction);
			}
		});

		// Passes the current article to WordActivity, and also stores the selection and the id
		// list in the application, so WordActivity can page through the same favorites.
		fullScreenButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Put selected word info to pass to word activity
				Bundle bundle = new Bundle();
				final MyApplication app = (MyApplication) getApplicationContext();

				bundle.putString("descrhtml", descrHtml);
				bundle.putString("word", word);
				bundle.putString("caseword", caseWord);
				bundle.putInt("direction", direction);
				bundle.putInt("dictid", dictId);
				bundle.putBoolean("camefromwidget", false);

				// selectedPosition may still be -1 here if the article came from the locate bar
				// rather than from a row.
				app.setSelection(selectedPosition);
				app.setDictIds(dictIds);

				Intent myIntent = new Intent(getBaseContext(), WordActivity.class);
				myIntent.putExtras(bundle);
				startActivityForResult(myIntent, 0);
			}
		});

		// Toggles whether the shown article is a favorite and keeps the in-memory lists in step
		// with the database, so the list updates without a reload.
		addFavButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// With dictId 0 no article is loaded, so the click is ignored.
				if (!dictId.equals(0)) {
					MyApplication context = (MyApplication) getApplicationContext();
					if (context.getDatabase().isFavorite(dictId).equals(true)) {
						context.getDatabase().deleteFavorite(dictId);
						Toast.makeText(getApplicationContext(), getText(R.string.removedfromfav), Toast.LENGTH_SHORT)
								.show();
						addFavButton.setBackgroundResource(R.drawable.favoritesgrey);
						// The word is removed by the index of its id, before that id leaves
						// dictIds, so both lists lose the same slot.
						words.remove(dictIds.indexOf(dictId));
						dictIds.remove(dictIds.indexOf(dictId));
					} else {
						context.getDatabase().addFavorite(word, caseWord, direction, dictId, context.getReference());
						Toast.makeText(getApplicationContext(), getText(R.string.addedtofav), Toast.LENGTH_SHORT)
								.show();
						addFavButton.setBackgroundResource(R.drawable.favorites);
						// A re-added favorite goes to the top of the list, at index 0 of both
						// lists.
						words.add(0, caseWord);
						dictIds.add(0, dictId);
					}
					adapter.notifyDataSetChanged();
				}
			}
		});

		// Handle list item clicks
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Loads the tapped favorite by id, records it in history, then shows it in the side
			// pane or hands it to WordActivity.
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				selectedPosition = position;
				// Get word details
				Bundle bundle = new Bundle();
				dictId = dictIds.get(position);

				final FrameLayout wlb = (FrameLayout) findViewById(R.id.fav_wordlocatebar);
				wlb.setVisibility(View.GONE);

				final MyApplication app = (MyApplication) getApplicationContext();
				Cursor cursor = null;
				// Reference mode reads article details, which also carry a parent id; the other
				// mode queries by id.
				if (app.getReference()) {
					cursor = app.getDatabase().getArticleDetails(dictId);
				} else {
					cursor = app.getDatabase().queryById(dictId);
				}

				// If the cursor is empty, the fields keep the previous article's values, and those
				// values are then used below.
				if (cursor.moveToFirst()) {
					int wordPos = cursor.getColumnIndex("word");
					int casePos = cursor.getColumnIndex("caseword");
					int directionPos = cursor.getColumnIndex("direction");
					// Encrypted databases store the article body as a blob that StringDecoder
					// turns back into HTML; plain ones use the descr text column.
					if (app.getDatabase().encrypted) {
						int descrPos = cursor.getColumnIndex("descrblob");
						byte[] blob = cursor.getBlob(descrPos);
						StringDecoder sd = new StringDecoder();
						descrHtml = sd.decode(blob);
					} else {
						int descrPos = cursor.getColumnIndex("descr");
						descrHtml = cursor.getString(descrPos);
					}
					word = cursor.getString(wordPos);
					caseWord = cursor.getString(casePos);
					direction = cursor.getInt(directionPos);
					// Only reference articles have a parentid; it is stored as the application
					// offset, and onDestroy resets it to 0.
					if (app.getReference()) {
						int parentIdPos = cursor.getColumnIndex("parentid");
						parentId = cursor.getInt(parentIdPos);
						app.setOffset(parentId);
					}
				}
				cursor.close();

				// Every opened article is added to history, whether or not it was already a
				// favorite.
				app.getDatabase().addHistory(word, caseWord, direction, dictId, app.getReference());

				ListView list = (ListView) findViewById(R.id.fav_listView);
				// Marking the row checked makes the adapter paint it with the theme's selected
				// background.
				list.setItemChecked(position, true);

				// In side-pane mode the article renders here; otherwise the same fields travel in
				// a bundle to WordActivity.
				if (articleNearList) {

					htmlPage = app.buildArticleHtml(descrHtml, true);

					WebView mwebView = (WebView) findViewById(R.id.fav_webViewHtml);
					TextView tv = (TextView) findViewById(R.id.fav_wordtextView);

					// Use animation to introduce article if not visible already
					Animation a = AnimationUtils.loadAnimation(baseContext, R.anim.slide_right_in);
					LinearLayout rightLinearLayout = (LinearLayout) findViewById(R.id.fav_rightLinearLayout);
					// The slide-in animation plays only on the first reveal, not when the user
					// switches between articles.
					if (rightLinearLayout.getVisibility() != View.VISIBLE) {
						rightLinearLayout.startAnimation(a);
					}
					rightLinearLayout.setVisibility(View.VISIBLE);

					// Headwords longer than 400 characters are cut to 400 and followed by "...".
					String out = caseWord.length() > 400 ? caseWord.substring(0, 400).concat("...") : caseWord;
					tv.setText(out);

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

					// The title size shrinks as the word gets longer and stays between 10 and
					// fontsize+2. For example, with fontsize 20: "hello" (5 chars) gives 200,
					// capped to 22; 50 chars gives 20; 200 chars gives 5, raised to 10.
					Float baseSize = Float.valueOf(prefs.getString("fontsize", "20"));
					Float wordSize = baseSize;
					if (caseWord.length() > 0) {
						wordSize = (1 / Float.valueOf(caseWord.length())) * 50 * baseSize;
					}
					if (wordSize > (baseSize + 2)) {
						wordSize = baseSize + 2;
					}
					if (wordSize < 10) {
						wordSize = 10f;
					}
					tv.setTextSize(wordSize);

					// A null base URL with about:blank as the history URL loads the HTML straight
					// from the string.
					mwebView.loadDataWithBaseURL(null, htmlPage, "text/html", "utf-8", "about:blank");
					mwebView.setBackgroundColor(Color.TRANSPARENT);

					Button addFavButton = (Button) findViewById(R.id.fav_AddFavButton);
					addFavButton.setVisibility(View.VISIBLE);

					Button fullScreenButton = (Button) findViewById(R.id.fav_FullScreenButton);
					fullScreenButton.setVisibility(View.VISIBLE);

					// The star shows filled if the article is still in the favorites table, and
					// grey after it has been removed.
					if (app.getDatabase().isFavorite(dictId).equals(true)) {
						addFavButton.setBackgroundResource(R.drawable.favorites);
					} else {
						addFavButton.setBackgroundResource(R.drawable.favoritesgrey);
					}

					// The speech button appears only for directions the TextSpeaker supports.
					if (textSpeaker.canSpeak(direction)) {
						speechButton.setVisibility(View.VISIBLE);
					} else {
						speechButton.setVisibility(View.GONE);
					}

				} else {
					// This is the same payload as the full-screen button; WordActivity reads these
					// keys.
					bundle.putString("descrhtml", descrHtml);
					bundle.putString("word", word);
					bundle.putString("caseword", caseWord);
					bundle.putInt("direction", direction);
					bundle.putInt("dictid", dictId);
					bundle.putBoolean("camefromwidget", false);

					// The tapped position and the id list go to the application so WordActivity
					// can continue paging.
					app.setSelection(position);
					app.setDictIds(dictIds);

					final Intent myIntent = new Intent(getBaseContext(), WordActivity.class);
					myIntent.putExtras(bundle);
					startActivityForResult(myIntent, 0);
				}
			}
		});

		// Looks up the word last reported by SearchBridge and shows it in the side pane, or closes
		// the activity if nothing is found.
		final Button locateButton = (Button) findViewById(R.id.fav_LocateButton);
		locateButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				final MyApplication app = (MyApplication) getApplicationContext();

				ListView list = (ListView) findViewById(R.id.fav_listView);
				// The bounds check guards against a stale selectedPosition after the list has
				// shrunk.
				if (selectedPosition >= 0 && selectedPosition < list.getCount()) {
					list.setItemChecked(selectedPosition, false);
				}

				// Look up the searched word
				ListItem result = app.lookupWord(searchWord);
				// A null result from lookupWord falls through to finish().
				if (result != null) {
					descrHtml = result.getDescr();

					htmlPage = app.buildArticleHtml(descrHtml, true);

					word = result.getWord();
					caseWord = result.getCaseWord();
					direction = result.getDirection();
					dictId = result.getId();

					WebView mwebView = (WebView) findViewById(R.id.fav_webViewHtml);
					TextView tv = (TextView) findViewById(R.id.fav_wordtextView);

					mwebView.loadDataWithBaseURL(null, htmlPage, "text/html", "utf-8", "about:blank");
					mwebView.setBackgroundColor(Color.TRANSPARENT);

					String out = caseWord.length() > 400 ? caseWord.substring(0, 400).concat("...") : caseWord;
					tv.setText(out);

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

					Float baseSize = Float.valueOf(prefs.getString("fontsize", "20"));
					Float wordSize = baseSize;
					if (caseWord.length() > 0) {
						wordSize = (1 / Float.valueOf(caseWord.length())) * 50 * baseSize;
					}
					if (wordSize > (baseSize + 2)) {
						wordSize = baseSize + 2;
					}
					if (wordSize < 10) {
						wordSize = 10f;
					}
					tv.setTextSize(wordSize);

					// The star is updated only for a real id; the addFavButton and speechButton
					// used here are the ones captured from onCreate.
					if (!dictId.equals(0)) {
						if (app.getDatabase().isFavorite(dictId).equals(true)) {
							addFavButton.setBackgroundResource(R.drawable.favorites);
						} else {
							addFavButton.setBackgroundResource(R.drawable.favoritesgrey);
						}
					}

					// Add history item
					app.getDatabase().addHistory(word, caseWord, direction, dictId, app.getReference());

					// Hide locatebar
					final FrameLayout wlb = (FrameLayout) findViewById(R.id.fav_wordlocatebar);
					wlb.setVisibility(View.GONE);

					// Check if to show speech button
					if (textSpeaker.canSpeak(direction)) {
						speechButton.setVisibility(View.VISIBLE);
					} else {
						speechButton.setVisibility(View.GONE);
					}

				} else {
					// The searched word was not found, so this screen closes.
					finish();
				}
			}
		});

		// Opens the navigation drawer from the start edge.
		menuButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				drawerLayout.openDrawer(Gravity.START);
			}
		});
	}

	/**
	 * The database is closed on every pause, and onResume reopens it before any query runs.
	 */
	@Override
	public void onPause() {
		super.onPause();
		((MyApplication) getApplicationContext()).bannerRotator.pause();
		((MyApplication) getApplicationContext()).getDatabase().close();
	}

	/**
	 * Reopens the database, rebuilds the favorites list, then reapplies preferences, theme colours
	 * and the last article to the views.
	 */
	@Override
	public void onResume() {
		super.onResume();

		final MyApplication app = (MyApplication) getApplicationContext();
		app.bannerRotator.start(this, adsLayout);
		updateAdsVisibility();

		DictionaryDatabase db = app.getDatabase();
		// This reopen has to come before getFavorites below, because onPause closed the database.
		if (!db.isOpen()) {
			db.openDatabases();
		}

		// finish() only schedules closing, so the rest of onResume still runs.
		if (app.hasPendingQuery()) {
			finish();
		}

		final ListView list = (ListView) findViewById(R.id.fav_listView);
		// Clears the old check, because the list is rebuilt below and the previous index may no
		// longer match.
		if (selectedPosition >= 0 && selectedPosition < list.getCount()) {
			list.setItemChecked(selectedPosition, false);
		}

		registerForContextMenu((ListView) findViewById(R.id.fav_listView));

		// Rows are read in the order getFavorites returns them, and both parallel lists are
		// rebuilt from scratch.
		Cursor cursor = app.getDatabase().getFavorites();

		words.clear();
		dictIds.clear();

		final FrameLayout wlb = (FrameLayout) findViewById(R.id.fav_wordlocatebar);
		wlb.setVisibility(View.GONE);

		// An empty cursor leaves both lists empty, which shows an empty list.
		if (cursor.moveToFirst()) {
			int caseposition = cursor.getColumnIndex("caseword");
			int dictIdIndex = cursor.getColumnIndex("dict_id");
			String newword;

			do {
				newword = cursor.getString(caseposition);
				// The loop reuses the dictId field, so after a reload dictId holds the id of the
				// last row read.
				dictId = cursor.getInt(dictIdIndex);
				words.add(newword);
				dictIds.add(dictId);
			} while (cursor.moveToNext());
		}
		cursor.close();

		// notifyDataSetChanged must follow any edit to words, or the ListView keeps showing stale
		// rows.
		adapter.notifyDataSetChanged();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		final ImageButton menuButton = (ImageButton) findViewById(R.id.fav_MenuButton);
		menuButton.getBackground().setColorFilter(getResources().getColor(app.getButtonColorRes()), Mode.MULTIPLY);

		WebView mwebView = (WebView) findViewById(R.id.fav_webViewHtml);

		// Zoom is configured only in reference mode; the built-in controls follow the webviewZoom
		// preference.
		if (app.getReference()) {
			Boolean showZoomControls = prefs.getBoolean("webviewZoom", true);
			mwebView.getSettings().setSupportZoom(true);
			if (showZoomControls) {
				mwebView.getSettings().setBuiltInZoomControls(true);
			} else {
				mwebView.getSettings().setBuiltInZoomControls(false);
			}
		}

		// fontSize is used by the adapter for row text size and padding; it is a string preference
		// parsed to a float.
		fontSize = Float.valueOf(prefs.getString("fontsize", "20"));
		Boolean showFullScreen = prefs.getBoolean("showFullScreen", false);
		if (showFullScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		final LinearLayout rightLinearLayout = (LinearLayout) findViewById(R.id.fav_rightLinearLayout);
		// The side pane is hidden on every resume and shows again when a row is tapped.
		rightLinearLayout.setVisibility(View.GONE);

		final LinearLayout topLinearLayout = (LinearLayout) findViewById(R.id.fav_topLinearLayout);
		
		// The string preference is parsed to the theme number 1 to 8 that the adapter switches on.
		listTheme = Integer.valueOf(prefs.getString("listTheme", "2"));

		TextView tv = (TextView) findViewById(R.id.fav_wordtextView);
		String out = caseWord.length() > 400 ? caseWord.substring(0, 400).concat("...") : caseWord;
		tv.setText(out);

		// Same title sizing as on selection: 20 / length × 50, capped to fontsize+2 and raised to
		// at least 10; an empty caseWord keeps the base size.
		Float baseSize = Float.valueOf(prefs.getString("fontsize", "20"));
		Float wordSize = baseSize;
		if (caseWord.length() > 0) {
			wordSize = (1 / Float.valueOf(caseWord.length())) * 50 * baseSize;
		}
		if (wordSize > (baseSize + 2)) {
			wordSize = baseSize + 2;
		}
		if (wordSize < 10) {
			wordSize = 10f;
		}
		tv.setTextSize(wordSize);

		// Re-renders the last article, or an empty descrHtml on first start, into the WebView.
		htmlPage = app.buildArticleHtml(descrHtml, true);
		mwebView.loadDataWithBaseURL(null, htmlPage, "text/html", "utf-8", "about:blank");
		mwebView.setBackgroundColor(Color.TRANSPARENT);

		getWindow().setBackgroundDrawableResource(app.getMainBackgroundRes());
		topLinearLayout.setBackgroundResource(app.getTopBackgroundRes());

		tv.setTextColor(getResources().getColor(app.getWordColorRes()));
		TextView tv2 = (TextView) findViewById(R.id.fav_wordSrch);

		// The embedded font applies to the title, the locate-bar word, and, through the typeface
		// field, the list rows.
		useEmbeddedFont = prefs.getBoolean("useEmbeddedFont", true);
		if (useEmbeddedFont) {
			typeface = app.getCodeFont();
			tv2.setTypeface(typeface);
			tv.setTypeface(typeface);
		}
	}

	/**
	 * Releases the banner rotator and the database, and resets the offset that reference articles
	 * set.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication app = (MyApplication) getApplicationContext();
		app.bannerRotator.destroy();
		app.getDatabase().close();
		app.setOffset(0);
	}

	/**
	 * Banners are shown only when the application's free flag is set; otherwise the ad area is
	 * removed from the layout.
	 */
	public void updateAdsVisibility() {
		MyApplication app = (MyApplication) getApplicationContext();
		app.bannerRotator.setVisible(app.free);
		if (app.free) {
			adsLayout.setVisibility(View.VISIBLE);
		} else {
			adsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Exposed to page JavaScript as "Android"; it records a tapped word and reveals the locate
	 * bar.
	 */
	private class SearchBridge {

		@JavascriptInterface
		public void findword(String word) {

			searchWord = word;

			// JavaScript bridge calls arrive off the UI thread, so view changes are posted to it;
			// searchWord is set first, so the runnable and the locate button both see it.
			FavoritesActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					// Display word
					TextView wordSrch = (TextView) findViewById(R.id.fav_wordSrch);
					wordSrch.setText(searchWord);

					// Show bar with word
					final FrameLayout wordBar = (FrameLayout) findViewById(R.id.fav_wordlocatebar);
					Animation a = AnimationUtils.loadAnimation(baseContext, R.anim.slide_down_in);
					wordBar.startAnimation(a);
					wordBar.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Empties only the in-memory lists and the view, not the database.
	 */
	public void clearFavorites() {
		words.clear();
		dictIds.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Moves to the next favorite, wrapping from the last row to the first and skipping ids above
	 * 100000000, then loads and shows it as in the side pane.
	 */
	public void nextWord() {

		// Nothing is selected, so there is no position to move from.
		if (selectedPosition.equals(-1))
			return;

		// Calculate next item number
		Integer nextPosition = selectedPosition + 1;
		// From the last row, the move wraps to row 0.
		if (selectedPosition.equals(dictIds.size() - 1))
			nextPosition = 0;

		final FrameLayout wlb = (FrameLayout) findViewById(R.id.fav_wordlocatebar);
		wlb.setVisibility(View.GONE);

		// Need at least two entries with ids below 100000000
		int count = 0;
		for (int i = 0; i < dictIds.size(); i++) {
			if (dictIds.get(i) < 100000000)
				count++;
		}
		// Example: with dictIds [5, 200000000, 7] and selectedPosition 0, the count is 2, position
		// 1 is skipped, and row 2 is chosen. If fewer than two ids qualify, the method returns
		// before the loop.
		if (count < 2)
			return;

		// Calculate next item to jump to
		while (dictIds.get(nextPosition) > 100000000 && selectedPosition != nextPosition) {
			// The loop stops on the first id not above 100000000, or when it has wrapped back to
			// the current row.
			nextPosition++;
			if (nextPosition.equals(dictIds.size()))
				nextPosition = 0;
		}

		// Both operands are Integer objects, so this compares identity; values from -128 to 127
		// are cached and compare equal.
		if (selectedPosition == nextPosition)
			return;

		ListView list = (ListView) findViewById(R.id.fav_listView);
		if (selectedPosition >= 0 && selectedPosition < list.getCount()) {
			list.setItemChecked(selectedPosition, false);
		}
		if (nextPosition >= 0 && nextPosition < list.getCount()) {
			list.setItemChecked(nextPosition, true);
		}

		// The selection moves before the query; the article is always read through queryById, even
		// in reference mode.
		dictId = dictIds.get(nextPosition);
		selectedPosition = nextPosition;

		final MyApplication app = (MyApplication) getApplicationContext();
		Cursor cursor = app.getDatabase().queryById(dictId);

		if (cursor.moveToFirst()) {
			int wordPos = cursor.getColumnIndex("word");
			int casePos = cursor.getColumnIndex("caseword");
			int directionPos = cursor.getColumnIndex("direction");
			if (app.getDatabase().encrypted) {
				int descrPos = cursor.getColumnIndex("descrblob");
				byte[] blob = cursor.getBlob(descrPos);
				StringDecoder sd = new StringDecoder();
				descrHtml = sd.decode(blob);
			} else {
				int descrPos = cursor.getColumnIndex("descr");
				descrHtml = cursor.getString(descrPos);
			}
			word = cursor.getString(wordPos);
			caseWord = cursor.getString(casePos);
			direction = cursor.getInt(directionPos);
		}
		cursor.close();

		// Paging to an article adds it to history just as a tap does.
		app.getDatabase().addHistory(word, caseWord, direction, dictId, app.getReference());

		htmlPage = app.buildArticleHtml(descrHtml, true);

		WebView mwebView = (WebView) findViewById(R.id.fav_webViewHtml);
		TextView tv = (TextView) findViewById(R.id.fav_wordtextView);

		String out = caseWord.length() > 400 ? caseWord.substring(0, 400).concat("...") : caseWord;
		tv.setText(out);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		Float baseSize = Float.valueOf(prefs.getString("fontsize", "20"));
		Float wordSize = baseSize;
		if (caseWord.length() > 0) {
			wordSize = (1 / Float.valueOf(caseWord.length())) * 50 * baseSize;
		}
		if (wordSize > (baseSize + 2)) {
			wordSize = baseSize + 2;
		}
		if (wordSize < 10) {
			wordSize = 10f;
		}
		tv.setTextSize(wordSize);

		mwebView.loadDataWithBaseURL(null, htmlPage, "text/html", "utf-8", "about:blank");
		mwebView.setBackgroundColor(Color.TRANSPARENT);

		Button addFavButton = (Button) findViewById(R.id.fav_AddFavButton);
		addFavButton.setVisibility(View.VISIBLE);

		Button fullScreenButton = (Button) findViewById(R.id.fav_FullScreenButton);
		fullScreenButton.setVisibility(View.VISIBLE);

		if (app.getDatabase().isFavorite(dictId).equals(true)) {
			addFavButton.setBackgroundResource(R.drawable.favorites);
		} else {
			addFavButton.setBackgroundResource(R.drawable.favoritesgrey);
		}

		// Check if to show speech button
		Button speechButton = (Button) findViewById(R.id.fav_SpeechButton);
		if (textSpeaker.canSpeak(direction)) {
			speechButton.setVisibility(View.VISIBLE);
		} else {
			speechButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Mirror of nextWord: it steps backward, wraps from row 0 to the last row and skips the same
	 * large ids.
	 */
	public void previousWord() {
		if (selectedPosition.equals(-1))
			return;

		// From row 0, the move wraps to the last index.
		Integer nextPosition = selectedPosition - 1;
		if (selectedPosition.equals(0))
			nextPosition = dictIds.size() - 1;

		final FrameLayout wlb = (FrameLayout) findViewById(R.id.fav_wordlocatebar);
		wlb.setVisibility(View.GONE);

		// Need at least two entries with ids below 100000000
		int count = 0;
		for (int i = 0; i < dictIds.size(); i++) {
			if (dictIds.get(i) < 100000000)
				count++;
		}
		if (count < 2)
			return;

		// Calculate next item to jump to
		while (dictIds.get(nextPosition) > 100000000 && selectedPosition != nextPosition) {
			// Stepping below 0 wraps to the last index, so the search circles the whole list.
			nextPosition--;
			if (nextPosition.equals(-1))
				nextPosition = dictIds.size() - 1;
		}

		// Again an Integer identity comparison, as in nextWord.
		if (selectedPosition == nextPosition)
			return;

		ListView list = (ListView) findViewById(R.id.fav_listView);
		if (selectedPosition >= 0 && selectedPosition < list.getCount()) {
			list.setItemChecked(selectedPosition, false);
		}
		if (nextPosition >= 0 && nextPosition < list.getCount()) {
			list.setItemChecked(nextPosition, true);
		}

		dictId = dictIds.get(nextPosition);
		selectedPosition = nextPosition;

		final MyApplication app = (MyApplication) getApplicationContext();
		Cursor cursor = app.getDatabase().queryById(dictId);

		if (cursor.moveToFirst()) {
			int wordPos = cursor.getColumnIndex("word");
			int casePos = cursor.getColumnIndex("caseword");
			int directionPos = cursor.getColumnIndex("direction");
			if (app.getDatabase().encrypted) {
				int descrPos = cursor.getColumnIndex("descrblob");
				byte[] blob = cursor.getBlob(descrPos);
				StringDecoder sd = new StringDecoder();
				descrHtml = sd.decode(blob);
			} else {
				int descrPos = cursor.getColumnIndex("descr");
				descrHtml = cursor.getString(descrPos);
			}
			word = cursor.getString(wordPos);
			caseWord = cursor.getString(casePos);
			direction = cursor.getInt(directionPos);
		}
		cursor.close();

		app.getDatabase().addHistory(word, caseWord, direction, dictId, app.getReference());

		htmlPage = app.buildArticleHtml(descrHtml, true);

		WebView mwebView = (WebView) findViewById(R.id.fav_webViewHtml);
		TextView tv = (TextView) findViewById(R.id.fav_wordtextView);

		String out = caseWord.length() > 400 ? caseWord.substring(0, 400).concat("...") : caseWord;
		tv.setText(out);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		Float baseSize = Float.valueOf(prefs.getString("fontsize", "20"));
		Float wordSize = baseSize;
		if (caseWord.length() > 0) {
			wordSize = (1 / Float.valueOf(caseWord.length())) * 50 * baseSize;
		}

		if (wordSize > (baseSize + 2)) {
			wordSize = baseSize + 2;
		}
		if (wordSize < 10) {
			wordSize = 10f;
		}
		tv.setTextSize(wordSize);

		mwebView.loadDataWithBaseURL(null, htmlPage, "text/html", "utf-8", "about:blank");
		mwebView.setBackgroundColor(Color.TRANSPARENT);

		Button addFavButton = (Button) findViewById(R.id.fav_AddFavButton);
		addFavButton.setVisibility(View.VISIBLE);

		Button fullScreenButton = (Button) findViewById(R.id.fav_FullScreenButton);
		fullScreenButton.setVisibility(View.VISIBLE);

		if (app.getDatabase().isFavorite(dictId).equals(true)) {
			addFavButton.setBackgroundResource(R.drawable.favorites);
		} else {
			addFavButton.setBackgroundResource(R.drawable.favoritesgrey);
		}

		Button speechButton = (Button) findViewById(R.id.fav_SpeechButton);
		if (textSpeaker.canSpeak(direction)) {
			speechButton.setVisibility(View.VISIBLE);
		} else {
			speechButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Passes rotation and size changes to the banner rotator so it can adjust the ad layout.
	 */
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);

		MyApplication context = (MyApplication) getApplicationContext();
		context.bannerRotator.onConfigurationChanged(configuration);

	}

	/**
	 * Receives clicks from the two layouts registered in onCreate and does nothing; the buttons
	 * have their own listeners.
	 */
	@Override
	public void onClick(View v) {

	}

	/**
	 * Builds the row menu from the favcontextmenu string array, using each item's array index as
	 * its id, with the long-pressed word as the title.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {

		if (v.getId() == R.id.fav_listView) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			menu.setHeaderTitle(words.get(info.position));
			String[] menuItems = getResources().getStringArray(R.array.favcontextmenu);
			for (int i = 0; i < menuItems.length; i++) {
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
			// Marks that the menu came from the favorites list; onContextItemSelected acts only in
			// this mode.
			contextMenuMode = 1;
		}

	}

	/**
	 * Item 0 removes the pressed favorite; any other item clears all favorites. The event is
	 * reported as handled in every case.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		Integer menuItemIndex = item.getItemId();

		Button addFavButton = (Button) findViewById(R.id.fav_AddFavButton);

		if (contextMenuMode.equals(1)) {
			// The id is read before the lists are changed, so the check below still compares the
			// removed entry.
			if (menuItemIndex.equals(0)) {
				// the shown article's state stays; its button greys only when it is the one removed
				Integer removedId = dictIds.get(info.position);
				MyApplication app = (MyApplication) getApplicationContext();
				app.getDatabase().deleteFavorite(removedId);
				words.remove(info.position);
				dictIds.remove(info.position);
				adapter.notifyDataSetChanged();
				// Integer.equals compares values, so the star greys only when the removed id is
				// the shown article.
				if (removedId.equals(dictId)) {
					addFavButton.setBackgroundResource(R.drawable.favoritesgrey);
				}
				Toast.makeText(getApplicationContext(), getText(R.string.removedfromfav), Toast.LENGTH_SHORT).show();
			} else {
				// Clears the favorites table and both lists; the shown article stays visible but
				// its star turns grey.
				MyApplication app = (MyApplication) getApplicationContext();
				app.getDatabase().clearFavorites();

				words.clear();
				dictIds.clear();
				adapter.notifyDataSetChanged();

				addFavButton.setBackgroundResource(R.drawable.favoritesgrey);
				Toast.makeText(getApplicationContext(), getText(R.string.favoritescleared), Toast.LENGTH_SHORT).show();
			}
		}
		// Returning true consumes the selection even when contextMenuMode is not 1.
		return true;
	}

	/**
	 * Renders words with the current fontSize, typeface and listTheme, highlighting the checked
	 * row.
	 */
	public class FavoriteAdapter extends ArrayAdapter<String> {
		public FavoriteAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
			super(context, textViewResourceId, objects);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = getLayoutInflater();
			// A new row is inflated on each call, so preference changes apply to every row after
			// notifyDataSetChanged.
			View row = inflater.inflate(R.layout.row, parent, false);
			TextView label = (TextView) row.findViewById(R.id.row_rowlabel);
			label.setText(words.get(position));

			label.setTextSize(fontSize);
			// Padding is half the font size on each side, for example 10 px for fontsize 20.
			Integer padding = (int) (fontSize / 2);
			label.setPadding(padding, padding, padding, padding);
			if (useEmbeddedFont) {
				label.setTypeface(typeface);
			}

			ListView listView = (ListView) findViewById(R.id.fav_listView);
			// Only the checked row gets the theme's selected background; themes outside 1 to 8
			// keep the layout default.
			if (listView.getCheckedItemPosition() == position) {
				switch (listTheme) {
				case 1:
					label.setBackgroundResource(R.drawable.row_sel_bg_black);
					break;
				case 2:
					label.setBackgroundResource(R.drawable.row_sel_bg_blue);
					break;
				case 3:
					label.setBackgroundResource(R.drawable.row_sel_bg_green);
					break;
				case 4:
					label.setBackgroundResource(R.drawable.row_sel_bg_grey);
					break;
				case 5:
					label.setBackgroundResource(R.drawable.row_sel_bg_orange);
					break;
				case 6:
					label.setBackgroundResource(R.drawable.row_sel_bg_pink);
					break;
				case 7:
					label.setBackgroundResource(R.drawable.row_sel_bg_purple);
					break;
				case 8:
					label.setBackgroundResource(R.drawable.row_sel_bg_white);
					break;
				}
			}

			// Text colour follows the same theme numbers; other values keep the layout's colour.
			switch (listTheme) {
			case 1:
				label.setTextColor(getResources().getColor(R.color.blacktext));
				break;
			case 2:
				label.setTextColor(getResources().getColor(R.color.bluetext));
				break;
			case 3:
				label.setTextColor(getResources().getColor(R.color.greentext));
				break;
			case 4:
				label.setTextColor(getResources().getColor(R.color.greytext));
				break;
			case 5:
				label.setTextColor(getResources().getColor(R.color.orangetext));
				break;
			case 6:
				label.setTextColor(getResources().getColor(R.color.pinktext));
				break;
			case 7:
				label.setTextColor(getResources().getColor(R.color.purpletext));
				break;
			case 8:
				label.setTextColor(getResources().getColor(R.color.whitetext));
				break;
			}

			return row;
		}
	}

	/**
	 * Turns horizontal swipes into favorite navigation, ignoring swipes that drift too far
	 * vertically.
	 */
	class FlingListener extends SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {

				// A vertical drift of more than 250 px means the gesture is not treated as a
				// horizontal swipe.
				if (Math.abs(e1.getY() - e2.getY()) > 250) {
					return false;
				}

				// A leftward swipe of more than 120 px at more than 200 px/s goes to the next
				// word, but only when the side pane is on.
				if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
					if (articleNearList) {
						nextWord();
					}
				} else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
					// A rightward swipe goes to the previous word in side-pane mode; otherwise it
					// closes the activity.
					if (articleNearList) {
						previousWord();
					} else {
						finish();
					}
				}
			} catch (Exception e) {

			}
			// Returning false leaves the touch event to the view's own handling.
			return false;
		}
	}
}

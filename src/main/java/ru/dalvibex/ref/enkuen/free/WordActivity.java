/*
 * Shows one dictionary article: the headword in a TextView sized from the font-size preference,
 * and its HTML description rendered in a WebView, with favorite, speech, locate and side-menu
 * buttons. onCreate reads the entry from the launching intent's extras into fields such as word,
 * caseWord, descrHtml, direction and dictId, and every later redraw reads those fields. Horizontal
 * swipes step through the application's current id list through showNextWord and showPreviousWord.
 * A JavaScript bridge lets a tapped word in the article open a top bar whose locate button swaps
 * in that word's article. onPause closes the application's database and onResume reopens it before
 * rebuilding the title, theme, fonts and article, so database reads in onResume must follow the
 * reopen.
 */
package ru.dalvibex.ref.enkuen.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Clicks on the layout and web view reach the empty onClick below, while the touch listener
 * attached to them feeds swipes to the gesture detector.
 */
public class WordActivity extends Activity implements OnClickListener {

	/**
	 * Entry currently shown. word goes to the speaker and, with caseWord, to history and
	 * favorites, while only caseWord is displayed.
	 */
	String word;
	String caseWord;
	/**
	 * Raw article description, which buildArticleHtml turns into the page on each redraw.
	 */
	String descrHtml;
	/**
	 * Passed to TextSpeaker.canSpeak and speak, so it decides whether the speech button is shown
	 * for this entry.
	 */
	Integer direction;
	/**
	 * Database id of the shown entry. A value of 0 makes the favorite button do nothing.
	 */
	Integer dictId;
	/**
	 * Used only when opened from the widget in reference mode, where it becomes the application's
	 * offset.
	 */
	Integer parentId;
	Context appContext;
	/**
	 * Last word sent from the article's script through WordSearchBridge. The locate button looks
	 * this word up.
	 */
	String searchWord;
	String html;
	Boolean useEmbeddedFont = false;
	Typeface embeddedTypeface;
	RelativeLayout adsLayout;

	/**
	 * Turns raw touches from the layout, buttons and web view into fling callbacks handled by
	 * FlingListener.
	 */
	private GestureDetector gestureDetector;
	View.OnTouchListener touchListener;
	/**
	 * A value of -1 makes both swipe handlers return at once.
	 */
	Integer currentIndex = -1;// index of the current word in the list
	/**
	 * When true, the word is added to history on create and swipes are ignored.
	 */
	Boolean cameFromWidget;

	ListView sideMenuList;
	DrawerLayout drawerLayout;
	NavigationMenu sideMenu;
	TextSpeaker textSpeaker;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// No more title please
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The title feature request above must come before this call, because requesting a window
		// feature after the content is set throws.
		setContentView(R.layout.word);



		adsLayout = (RelativeLayout) findViewById(R.id.word_adsLinearLayout);

		MyApplication model = (MyApplication) getApplicationContext();

		textSpeaker = new TextSpeaker(model, this, new NetworkUtils());

		drawerLayout = (DrawerLayout) findViewById(R.id.word_slideHolderLeft);
		sideMenuList = (ListView) findViewById(R.id.word_SideMenuLeftListView);
		sideMenu = new NavigationMenu(this, model, drawerLayout, sideMenuList);
		sideMenu.updateMenu(true, true, true, true, false, false);
		ImageButton menuButton = (ImageButton) findViewById(R.id.word_MenuButton);
		appContext = getApplicationContext();
		FrameLayout topBar = (FrameLayout) findViewById(R.id.word_wordtopbar);
		// The search top bar stays hidden until the article script reports a word through
		// WordSearchBridge.
		topBar.setVisibility(View.GONE);

		//Get data from intent
		Bundle b = getIntent().getExtras();
		// Each extra read with get().toString() must be present in the intent, or the call fails
		// on null.
		descrHtml = b.get("descrhtml").toString();
		caseWord = b.get("caseword").toString();
		word = b.get("word").toString();
		// getInt returns 0 for a missing key, so a missing dictid leaves the favorite toggle
		// disabled.
		direction = b.getInt("direction");
		dictId = b.getInt("dictid");
		parentId = b.getInt("parentid");
		cameFromWidget = b.getBoolean("camefromwidget");


		currentIndex = model.getSelection(); // position of the word in the current list

		//Opened from the widget: add the word to the history
		if (cameFromWidget) {
			model.getDatabase().addHistory(word, caseWord, direction, dictId, model.getReference());
			if (model.getReference()) {
				// In reference mode the parent id becomes the offset that onResume turns into the
				// title path.
				model.setOffset(parentId);
			}
		}

		if (textSpeaker.canSpeak(direction)) {
			Button speechButton = (Button) findViewById(R.id.word_SpeechButton);
			speechButton.setVisibility(View.VISIBLE);
		} else {
			Button speechButton = (Button) findViewById(R.id.word_SpeechButton);
			speechButton.setVisibility(View.GONE);
		}

		//Show word
		TextView wordText = (TextView) findViewById(R.id.word_wordtextView);
		// Headwords over 200 characters are cut to 200 and given "...". Every redraw below applies
		// the same cut.
		if (caseWord.length() > 200) {
			wordText.setText(caseWord.substring(0, 200).concat("..."));
		} else {
			wordText.setText(caseWord);
		}

		//Adjust word size to font size settings
		Float fontSize = Float.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("fontsize", "20"));
		Float wordSize;

		// Size shrinks with length as 50 / length × fontSize, then is clamped between 10 and
		// fontSize + 2. With fontSize 20, a 10-letter word gives 100 and is cut to 22, a 60-letter
		// word gives about 16.7, and a 150-letter word gives about 6.7 and is raised to 10.
		if (caseWord.length() > 0) {
			wordSize = 50 * (1 / Float.valueOf(caseWord.length())) * fontSize;
		} else {
			// An empty headword would divide by zero, so it takes the plain font size.
			wordSize = fontSize;
		}

		if (wordSize > (fontSize + 2)) {
			wordSize = (fontSize + 2);
		}

		if (wordSize < 10) {
			wordSize = 10f;
		}
		wordText.setTextSize(wordSize);


		Button button = (Button) findViewById(R.id.word_AddFavButton);
		if (model.getDatabase().isFavorite(dictId).equals(true)) {
			button.setBackgroundResource(R.drawable.favorites);
		} else {
			button.setBackgroundResource(R.drawable.favoritesgrey);
		}


		WebView webView = (WebView) findViewById(R.id.word_webViewHtml);
		// JavaScript must be on so article pages can call findword on the object registered as
		// "Android".
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new WordSearchBridge(), "Android");


		gestureDetector = new GestureDetector(appContext, new FlingListener());
		touchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.word_motherLayout);
		buttonLayout.setOnClickListener(this);
		buttonLayout.setOnTouchListener(touchListener);
		// The click listeners set here on the favorite and speech buttons are replaced further
		// down. Only the layout and web view keep the empty onClick.
		button.setOnClickListener(this);
		button.setOnTouchListener(touchListener);
		Button speechButton = (Button) findViewById(R.id.word_SpeechButton);
		speechButton.setOnClickListener(this);
		speechButton.setOnTouchListener(touchListener);
		webView.setOnClickListener(this);
		webView.setOnTouchListener(touchListener);

		Button locateButton = (Button) findViewById(R.id.word_LocateButton);

		OnClickListener speaker = new OnClickListener() {
			@Override
			public void onClick(View v) {
				textSpeaker.speak(word, direction);
			}
		};

		OnClickListener fav = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Entries with id 0 cannot be favorited, so the tap is ignored.
				if (!dictId.equals(0)) {
					MyApplication model = (MyApplication) getApplicationContext();
					Button favbutton = (Button) findViewById(R.id.word_AddFavButton);
					// Acts as a toggle. An existing favorite is removed and its icon greyed;
					// otherwise the entry is added with the same fields history receives.
					if (model.getDatabase().isFavorite(dictId).equals(true)) {
						model.getDatabase().deleteFavorite(dictId);
						Toast.makeText(getApplicationContext(), getText(R.string.removedfromfav), Toast.LENGTH_SHORT).show();
						favbutton.setBackgroundResource(R.drawable.favoritesgrey);
					} else {
						model.getDatabase().addFavorite(word, caseWord, direction, dictId, model.getReference());
						Toast.makeText(getApplicationContext(), getText(R.string.addedtofav), Toast.LENGTH_SHORT).show();
						favbutton.setBackgroundResource(R.drawable.favorites);
					}
				}
			}
		};


		OnClickListener locater = new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApplication model = (MyApplication) getApplicationContext();
				// Looks up the word that the article script last sent.
				ListItem listItem = model.lookupWord(searchWord);
				// On a hit the shown entry is replaced and redrawn. currentIndex is left as it
				// was, so swipes continue from the earlier list position.
				if (listItem != null) {
					descrHtml = listItem.getDescr();
					html = model.buildArticleHtml(descrHtml, true);
					word = listItem.getWord();
					caseWord = listItem.getCaseWord();
					direction = listItem.getDirection();
					dictId = listItem.getId();
					WebView webView = (WebView) findViewById(R.id.word_webViewHtml);
					webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");
					TextView wordText = (TextView) findViewById(R.id.word_wordtextView);

					if (caseWord.length() > 200) {
						wordText.setText(caseWord.substring(0, 200).concat("..."));
					} else {
						wordText.setText(caseWord);
					}

					//Adjust word size to font size settings
					Float fontSize = Float.valueOf(PreferenceManager.getDefaultSharedPreferences(appContext).getString("fontsize", "20"));
					Float wordSize;

					if (caseWord.length() > 0) {
						wordSize = 50 * (1 / Float.valueOf(caseWord.length())) * fontSize;
					} else {
						wordSize = fontSize;
					}

					if (wordSize > (fontSize + 2)) {
						wordSize = (fontSize + 2);
					}

					if (wordSize < 10) {
						wordSize = 10f;
					}

					wordText.setTextSize(wordSize);

					if (model.getDatabase().isFavorite(dictId).equals(true)) {
						button.setBackgroundResource(R.drawable.favorites);
					} else {
						button.setBackgroundResource(R.drawable.favoritesgrey);
					}

					// The looked-up word joins history and the search bar is closed again.
					model.getDatabase().addHistory(word, caseWord, direction, dictId, model.getReference());
					FrameLayout topBar = (FrameLayout) findViewById(R.id.word_wordtopbar);
					topBar.setVisibility(View.GONE);

					if (textSpeaker.canSpeak(direction)) {
						Button speechButton = (Button) findViewById(R.id.word_SpeechButton);
						speechButton.setVisibility(View.VISIBLE);
					} else {
						Button speechButton = (Button) findViewById(R.id.word_SpeechButton);
						speechButton.setVisibility(View.GONE);
					}
				} else {
					// If the looked-up word is not found, the activity closes.
					finish();
				}
			}
		};



		// A view keeps only its last click listener, so this replaces the activity listener set
		// earlier.
		speechButton.setOnClickListener(speaker);

		button.setOnClickListener(fav);

		locateButton.setOnClickListener(locater);

		menuButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(GravityCompat.START);

			}
		});
	}


	/**
	 * Moves to the following position in the application's id list, wrapping from the last
	 * position to the first and skipping ids above 100000000. It then loads that entry from the
	 * database and redraws the word, article, favorite icon and speech button. With ids [5,
	 * 200000000, 7] at index 0, index 1 is skipped and index 2 with id 7 is shown; from index 2 it
	 * wraps to index 0.
	 */
	public void showNextWord() {
		MyApplication model = (MyApplication) getApplicationContext();

		if (currentIndex.equals(-1)) {
			return;
		}

		Integer nextIndex = currentIndex + 1;

		if (currentIndex.equals(model.getDictIdCount() - 1)) {
			nextIndex = 0;
		}

		// Counts ids below 100000000. With fewer than two there is nothing to step to.
		int posWithValueCount = 0;

		for (int i = 0; i < model.getDictIdCount(); i++) {
			Integer value = model.getDictId(i);
			if (value < 100000000) {
				posWithValueCount += 1;
			}
		}

		if (posWithValueCount < 2) {
			return;
		}

		// Walks forward, wrapping to 0 at the end of the list, until it reaches an id not above
		// 100000000. The count check above ensures at least one such id exists.
		while (model.getDictId(nextIndex) > 100000000 && currentIndex != nextIndex) {
			nextIndex = nextIndex + 1;
			if (nextIndex.equals(model.getDictIdCount())) {
				nextIndex = 0;
			}
		}

		// If the scan ends on the current position, nothing is redrawn.
		if (currentIndex == nextIndex) {
			return;
		}

		dictId = model.getDictId(nextIndex);
		currentIndex = nextIndex;

		Cursor wordCursor = model.getDatabase().queryById(dictId);

		if (wordCursor.moveToFirst()) {
			int wordColumn = wordCursor.getColumnIndex("word");
			int caseWordColumn = wordCursor.getColumnIndex("caseword");
			int directionColumn = wordCursor.getColumnIndex("direction");
			// Encrypted databases keep the description in the descrblob column, which
			// StringDecoder turns into text; otherwise the plain descr column is read.
			if (model.getDatabase().encrypted) {
				byte[] blob = wordCursor.getBlob(wordCursor.getColumnIndex("descrblob"));
				descrHtml = new StringDecoder().decode(blob);
			} else {
				descrHtml = wordCursor.getString(wordCursor.getColumnIndex("descr"));
			}
			word = wordCursor.getString(wordColumn);
			caseWord = wordCursor.getString(caseWordColumn);
			direction = wordCursor.getInt(directionColumn);
		}
		wordCursor.close();
		// Each swipe adds the newly shown word to history.
		model.getDatabase().addHistory(word, caseWord, direction, dictId, model.getReference());
		html = model.buildArticleHtml(descrHtml, true);
		WebView webView = (WebView) findViewById(R.id.word_webViewHtml);
		TextView wordText = (TextView) findViewById(R.id.word_wordtextView);

		if (caseWord.length() > 200) {
			wordText.setText(caseWord.substring(0, 200).concat("..."));
		} else {
			wordText.setText(caseWord);
		}

		//Adjust word size to font size settings
		Float fontSize = Float.valueOf(PreferenceManager.getDefaultSharedPreferences(appContext).getString("fontsize", "20"));
		Float wordSize;

		if (caseWord.length() > 0) {
			wordSize = 50 * (1 / Float.valueOf(caseWord.length())) * fontSize;
		} else {
			wordSize = fontSize;
		}

		if (wordSize > (fontSize + 2)) {
			wordSize = (fontSize + 2);
		}

		if (wordSize < 10) {
			wordSize = 10f;
		}
		wordText.setTextSize(wordSize);
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");
		// A transparent page background lets the window's background drawable show through the
		// article.
		webView.setBackgroundColor(Color.TRANSPARENT);

		Button button = (Button) findViewById(R.id.word_AddFavButton);
		// The favorite button is made visible, then tinted to match the new entry's favorite
		// state.
		button.setVisibility(View.VISIBLE);

		if (model.getDatabase().isFavorite(dictId).equals(true)) {
			button.setBackgroundResource(R.drawable.favorites);
		} else {
			button.setBackgroundResource(R.drawable.favoritesgrey);
		}

		if (textSpeaker.canSpeak(direction)) {
			Button speechButton = (Button) findViewById(R.id.word_SpeechButton);
			speechButton.setVisibility(View.VISIBLE);
		} else {
			Button speechButton = (Button) findViewById(R.id.word_SpeechButton);
			speechButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Mirror of showNextWord stepping backward. From index 0 it starts at the last position, and
	 * the scan moves down, wrapping from -1 to the last index. With ids [5, 200000000, 7] at index
	 * 2, it steps to index 1, skips it and lands on index 0 with id 5.
	 */
	public void showPreviousWord() {
		MyApplication model = (MyApplication) getApplicationContext();

		if (currentIndex.equals(-1)) {
			return;
		}

		Integer nextIndex = currentIndex - 1;

		if (currentIndex.equals(0)) {
			nextIndex = model.getDictIdCount() - 1;
		}

		int posWithValueCount = 0;

		for (int i = 0; i < model.getDictIdCount(); i++) {
			Integer value = model.getDictId(i);
			if (value < 100000000) {
				posWithValueCount += 1;
			}
		}

		if (posWithValueCount < 2) {
			return;
		}


		// Walks backward past ids above 100000000. The count check above ensures the walk reaches
		// a usable id.
		while (model.getDictId(nextIndex) > 100000000 && currentIndex != nextIndex) {
			nextIndex = nextIndex - 1;
			if (nextIndex.equals(-1)) {
				nextIndex = model.getDictIdCount() - 1;
			}
		}

		if (currentIndex == nextIndex) {
			return;
		}
		
		dictId = model.getDictId(nextIndex);
		currentIndex = nextIndex;

		Cursor wordCursor = model.getDatabase().queryById(dictId);

		if (wordCursor.moveToFirst()) {
			int wordColumn = wordCursor.getColumnIndex("word");
			int caseWordColumn = wordCursor.getColumnIndex("caseword");
			int directionColumn = wordCursor.getColumnIndex("direction");
			if (model.getDatabase().encrypted) {
				byte[] blob = wordCursor.getBlob(wordCursor.getColumnIndex("descrblob"));
				descrHtml = new StringDecoder().decode(blob);
			} else {
				descrHtml = wordCursor.getString(wordCursor.getColumnIndex("descr"));
			}
			word = wordCursor.getString(wordColumn);
			caseWord = wordCursor.getString(caseWordColumn);
			direction = wordCursor.getInt(directionColumn);
		}
		wordCursor.close();
		// Like a forward swipe, this adds the entry to history.
		model.getDatabase().addHistory(word, caseWord, direction, dictId, model.getReference());
		html = model.buildArticleHtml(descrHtml, true);
		WebView webView = (WebView) findViewById(R.id.word_webViewHtml);
		TextView wordText = (TextView) findViewById(R.id.word_wordtextView);

		if (caseWord.length() > 200) {
			wordText.setText(caseWord.substring(0, 200).concat("..."));
		} else {
			wordText.setText(caseWord);
		}

		//Adjust word size to font size settings
		Float fontSize = Float.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("fontsize", "20"));
		Float wordSize;

		if (caseWord.length() > 0) {
			wordSize = 50 * (1 / Float.valueOf(caseWord.length())) * fontSize;
		} else {
			wordSize = fontSize;
		}

		if (wordSize > (fontSize + 2)) {
			wordSize = (fontSize + 2);
		}

		if (wordSize < 10) {
			wordSize = 10f;
		}

		wordText.setTextSize(wordSize);

		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");
		webView.setBackgroundColor(Color.TRANSPARENT);


		Button button = (Button) findViewById(R.id.word_AddFavButton);
		button.setVisibility(View.VISIBLE);

		if (model.getDatabase().isFavorite(dictId).equals(true)) {
			button.setBackgroundResource(R.drawable.favorites);
		} else {
			button.setBackgroundResource(R.drawable.favoritesgrey);
		}

		if (textSpeaker.canSpeak(direction)) {
			Button speechButton = (Button) findViewById(R.id.word_SpeechButton);
			speechButton.setVisibility(View.VISIBLE);
		} else {
			Button speechButton = (Button) findViewById(R.id.word_SpeechButton);
			speechButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		MyApplication model = (MyApplication) getApplicationContext();
		model.bannerRotator.destroy();
		model.getDatabase().close();
		// Clears the offset that onCreate may have set from parentId when opened from the widget.
		model.setOffset(0);
	}


	@Override
	public void onPause() {
		super.onPause();
		MyApplication model = (MyApplication) getApplicationContext();
		model.bannerRotator.pause();
		// The database is closed on every pause and reopened in onResume, so no database work may
		// run while the activity is paused.
		model.getDatabase().close();
	}


	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();

		MyApplication model = (MyApplication) getApplicationContext();
		// Starts banner rotation in adsLayout. Whether ads show depends on the free flag checked
		// next.
		model.bannerRotator.start(this, adsLayout);
		updateAdsVisibility();

		// The reopen must come before getCaseNamePath and the other database calls below.
		if (!model.getDatabase().isOpen()) {
			model.getDatabase().openDatabases();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);


		int bgcolor = model.getButtonColorRes();
		ImageButton menuButton = (ImageButton) findViewById(R.id.word_MenuButton);
		// MULTIPLY tints the menu button's background with the theme's button colour.
		menuButton.getBackground().setColorFilter(getResources().getColor(bgcolor), PorterDuff.Mode.MULTIPLY);

		Boolean fullScreenMode = prefs.getBoolean("showFullScreen", false);
		LinearLayout topLayout = (LinearLayout) findViewById(R.id.word_topLinearLayout);
		TextView topTitle = (TextView) findViewById(R.id.word_TitleTextView);

		// In reference mode the top bar shows the path for the current offset, falling back to the
		// short app name when the path is empty, and is sized with the same length formula as the
		// headword. Outside reference mode, full screen hides the top bar and normal mode shows
		// it.
		if (fullScreenMode) {
			if (model.getReference()) {
				String nameVolumeString = model.getDatabase().getCaseNamePath(model.getOffset());
				if (nameVolumeString.equals("")) {
					nameVolumeString = getString(R.string.shortname);
				}
				if (nameVolumeString.length() > 200) {
					topTitle.setText(nameVolumeString.substring(0, 200).concat("..."));
				} else {
					topTitle.setText(nameVolumeString);
				}

				//Adjust word size to font size settings
				Float fontSize = Float.valueOf(prefs.getString("fontsize", "20"));
				Float wordSize;

				if (nameVolumeString.length() > 0) {
					wordSize = 50 * (1 / Float.valueOf(nameVolumeString.length())) * fontSize;
				} else {
					wordSize = fontSize;
				}

				if (wordSize > (fontSize + 2)) {
					wordSize = (fontSize + 2);
				}

				if (wordSize < 10) {
					wordSize = 10f;
				}

				topTitle.setTextSize(wordSize);

			} else {
				topLayout.setVisibility(View.GONE);
			}
			Window win = getWindow();
			// Full-screen mode adds this window flag, and the other branch clears it, so toggling
			// the preference takes effect on the next resume.
			win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			if (model.getReference()) {
				String nameVolumeString = model.getDatabase().getCaseNamePath(model.getOffset());
				if (nameVolumeString.equals("")) {
					nameVolumeString = getString(R.string.shortname);
				}
				if (nameVolumeString.length() > 200) {
					topTitle.setText(nameVolumeString.substring(0, 200).concat("..."));
				} else {
					topTitle.setText(nameVolumeString);
				}
				//Adjust word size to font size settings
				Float fontSize = Float.valueOf(prefs.getString("fontsize", "20"));
				Float wordSize;

				if (nameVolumeString.length() > 0) {
					wordSize = 50 * (1 / Float.valueOf(nameVolumeString.length())) * fontSize;
				} else {
					wordSize = fontSize;
				}

				if (wordSize > (fontSize + 2)) {
					wordSize = (fontSize + 2);
				}

				if (wordSize < 10) {
					wordSize = 10f;
				}

				topTitle.setTextSize(wordSize);
			} else {
				topLayout.setVisibility(View.VISIBLE);
			}
			Window win = getWindow();
			win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		TextView wordText = (TextView) findViewById(R.id.word_wordtextView);
		TextView wordTextSrch = (TextView) findViewById(R.id.word_wordSrch);



		// This size drives the search bar text directly and the headword through the length
		// formula below.
		Float fontSize = Float.valueOf(prefs.getString("fontsize", "20"));

		wordTextSrch.setTextSize(fontSize);

		WebView webView = (WebView) findViewById(R.id.word_webViewHtml);
		// Zoom settings change only in reference mode. Pinch zoom is enabled, and the webviewZoom
		// preference turns the built-in controls on or off.
		if (model.getReference()) {
			Boolean showZoomControls = prefs.getBoolean("webviewZoom", true);

			WebSettings webSettings = webView.getSettings();
			webSettings.setSupportZoom(true);
			if (showZoomControls) {
				webSettings.setBuiltInZoomControls(true);
			} else {
				webSettings.setBuiltInZoomControls(false);
			}

			// setDisplayZoomControls exists from API 11 on. Passing false hides the on-screen zoom
			// buttons while keeping zoom gestures.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webSettings.setDisplayZoomControls(false);
			}
		}


		// Theme resources come from the application and are reapplied on each resume.
		getWindow().setBackgroundDrawableResource(model.getMainBackgroundRes());
		topLayout.setBackgroundResource(model.getTopBackgroundRes());
		wordText.setTextColor(getResources().getColor(model.getWordColorRes()));

		wordTextSrch.setTextColor(getResources().getColor(model.getDescrColorRes()));


		if (caseWord.length() > 200) {
			wordText.setText(caseWord.substring(0, 200).concat("..."));
		} else {
			wordText.setText(caseWord);
		}

		//Adjust word size to font size settings
		Float wordSize;

		if (caseWord.length() > 0) {
			wordSize = 50 * (1 / Float.valueOf(caseWord.length())) * fontSize;
		} else {
			wordSize = fontSize;
		}

		if (wordSize > (fontSize + 2)) {
			wordSize = (fontSize + 2);
		}

		if (wordSize < 10) {
			wordSize = 10f;
		}

		wordText.setTextSize(wordSize);

		// The article page is rebuilt from descrHtml on every resume, after the database has been
		// reopened.
		html = model.buildArticleHtml(descrHtml, true);
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");
		webView.setBackgroundColor(Color.TRANSPARENT);

		// The embedded font is applied to the headword and search text only when this preference
		// is on; the preference defaults to on.
		useEmbeddedFont = prefs.getBoolean("useEmbeddedFont", true);

		if (useEmbeddedFont) {

			embeddedTypeface = model.getCodeFont();

			wordTextSrch.setTypeface(embeddedTypeface);
			wordText.setTypeface(embeddedTypeface);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		MyApplication model = (MyApplication) getApplicationContext();
		// Forwards configuration changes so the banner rotator can adjust to them.
		model.bannerRotator.onConfigurationChanged(newConfig);
	}

	/**
	 * Makes the banner area visible, and tells the rotator to show ads, only when the
	 * application's free flag is set.
	 */
	public void updateAdsVisibility() {
		MyApplication model = (MyApplication) getApplicationContext();
		model.bannerRotator.setVisible(model.free);
		if (model.free) {
			adsLayout.setVisibility(View.VISIBLE);
		} else {
			adsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing. The layout and web view register it, so tapping them has no effect beyond
	 * feeding the gesture detector.
	 */
	@Override
	public void onClick(View v) {
	}

	/**
	 * Turns horizontal swipes into list navigation. A leftward swipe shows the next word and a
	 * rightward swipe the previous one, provided vertical drift is at most 250 px, horizontal
	 * travel exceeds 120 px and horizontal speed exceeds 200 px/s. A swipe from x=400 to x=250 at
	 * 300 px/s with 40 px of drift calls showNextWord. Exceptions are swallowed and false is
	 * always returned.
	 */
	class FlingListener extends SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// When opened from the widget, swiping is turned off entirely.
			if (cameFromWidget) {
				return false;
			}
			try {
				// ignore mostly vertical gestures
				if (Math.abs(e1.getY() - e2.getY()) > 250) 
					return false;
				// right to left swipe
				if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200)
					showNextWord();
				else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
					// left to right swipe
					showPreviousWord();
				}

			} catch (Exception e) {
				// nothing
			}

			return false;

		}
	}

	private class WordSearchBridge {
		@JavascriptInterface
		public void findword(String word) {
			// WebView calls bridge methods on a background thread, so views are touched only
			// inside runOnUiThread. searchWord is stored first for the locate button to read.
			searchWord = word;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextView wSrch = (TextView) findViewById(R.id.word_wordSrch);
					wSrch.setText(searchWord);
					FrameLayout topBar = (FrameLayout) findViewById(R.id.word_wordtopbar);
					// The top bar slides down into view showing the tapped word.
					Animation animSlideDown = AnimationUtils.loadAnimation(appContext, R.anim.slide_down_in);
					topBar.startAnimation(animSlideDown);
					topBar.setVisibility(View.VISIBLE);
				}
			});
		}
	}
}

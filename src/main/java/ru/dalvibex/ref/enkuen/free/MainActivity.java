package ru.dalvibex.ref.enkuen.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

// main screen: search and browse the dictionary
public class MainActivity extends Activity {

	/* stores the word list */
	ArrayList<String> wordList;
	/* stores dict_id's, sections as _id + 100000000 */
	ArrayList<Integer> dictIdList;
	/* sections entered in reference mode, the way down */
	ArrayList<Integer> sectionPath;
	/* words list */
	ListView wordsList;
	/* list adapter class */
	WordsAdapter adapter;
	/* listview theme */
	Integer listTheme = 2;
	/* text size */
	Float fontSize = 20f;
	/* search direction: 0 both, 1 or 2 */
	Integer direction = 0;
	/* the query */
	EditText searchText;
	/* side navigation menu */
	NavigationMenu sideMenu;
	/* the sliding drawer */
	DrawerLayout drawerLayout;
	/* a list for side menu */
	ListView sideMenuList;
	/* used for face font instead of devices font */
	Boolean useEmbeddedFont = false;
	/* custom font for word's, if any */
	Typeface typeface;
	/**
	 * Container for the banners; updateAdVisibility shows it only when the application's free flag
	 * is set.
	 */
	RelativeLayout adsLayout;

	/**
	 * Builds the screen, wires the listeners, starts the remote settings load and copies the
	 * embedded font into the files folder once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		MyApplication myApp;
		ImageButton sideMenuButton;

		/* remove title bar */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		adsLayout = (RelativeLayout) findViewById(R.id.main_adsLinearLayout);
		myApp = ((MyApplication)getApplicationContext());
		sideMenuButton = (ImageButton) findViewById(R.id.main_MenuButton);

		/* init side menu */
		drawerLayout = (DrawerLayout) findViewById(R.id.main_slideHolderLeft);
		sideMenuList = (ListView) findViewById(R.id.main_SideMenuLeftListView);
		sideMenu = new NavigationMenu(this, myApp, drawerLayout, sideMenuList);
		sideMenu.updateMenu(true, true, true, true, false, false);

		/* words shown in the list */
		wordList = new ArrayList<String>();
		/* dictionary ids of the listed words */
		dictIdList = new ArrayList<Integer>();
		// An empty path means the top level of the reference; the last entry is the section being
		// shown.
		sectionPath = new ArrayList<Integer>();
		/* initialize adapter */
		adapter = new WordsAdapter(getApplicationContext(), R.layout.row, wordList);
		wordsList = (ListView) findViewById(R.id.main_listView);
		wordsList.setAdapter(adapter);

		/* direction button cycles both, first and second direction */
		final Button directionButton = (Button) findViewById(R.id.main_DirectionButton);
		directionButton.setText(R.string.directionboth);
		// In reference mode updateList never reads the direction, so the button is hidden there.
		if (myApp.getReference()) {
			directionButton.setVisibility(View.GONE);
		}
		directionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This cycles 0, 1, 2 and back: with the direction at 2, (2 + 1) % 3 gives 0,
				// which means both directions.
				direction = (direction + 1) % 3;
				if (direction.equals(1)) {
					directionButton.setText(R.string.direction1);
				} else if (direction.equals(2)) {
					directionButton.setText(R.string.direction2);
				} else {
					directionButton.setText(R.string.directionboth);
				}
				updateList();
			}
		});

		/* typing refreshes the list */
		searchText = (EditText) findViewById(R.id.main_searchEditText);
		searchText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				updateList();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		/* clicks on word results */
		wordsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes dictIdList directly because addRows fills both lists
				// together, one id per caption.
				Integer dictId = dictIdList.get(position);
				// Section ids carry 100000000 on top of their _id, so section _id 42 is listed as
				// 100000042 and is entered as 42.
				if (dictId > 100000000) {
					/* enter the section */
					sectionPath.add(dictId - 100000000);
					// Clearing the query fires the text watcher, whose updateList lists the
					// entered section.
					searchText.setText("");
				} else {
					openArticle(position);
				}
			}
		});

		/* main menu button, opens sliding menu */
		sideMenuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				drawerLayout.openDrawer(Gravity.START);
			}
		});

		/* load the remote settings, ask for a rating when it is due */
		myApp.adConfigLoader.start(this);
		new RateDialog().showRateDialogIfDue(this);
		/* the article's @font-face reads the embedded font from the files folder */
		File fontFile = new File(getFilesDir(), "code2000.ttf");
		// The copy runs only when the file is absent, so later starts skip it.
		if (!fontFile.exists()) {
			try (InputStream in = getAssets().open("fonts/code2000.ttf");
					OutputStream output = new FileOutputStream(fontFile)) {
				byte[] buffer = new byte[1024];
				int length;
				// read returns -1 at the end of the stream; the loop also stops on a zero-length
				// read.
				while ((length = in.read(buffer)) > 0) {
					output.write(buffer, 0, length);
				}
			} catch (IOException e) {
				// A failed copy deletes the partial file, so the exists check retries on the next
				// start instead of keeping a truncated font.
				fontFile.delete();
			}
		}
	}

	/**
	 * Reads the article at the position, records it to history and shows it
	 */
	public void openArticle(int position) {
		MyApplication myApp = ((MyApplication)getApplicationContext());
		Integer dictId = dictIdList.get(position);
		String word = "";
		String caseWord = "";
		String descrHtml = "";
		Integer wordDirection = 0;
		Integer parentId = 0;
		Cursor c;
		if (myApp.getReference()) {
			c = myApp.getDatabase().getArticleDetails(dictId);
		} else {
			c = myApp.getDatabase().queryById(dictId);
		}
		if (c.moveToFirst()) {
			// Encrypted databases keep the article as a blob in descrblob rather than as text in
			// descr.
			if (myApp.getDatabase().encrypted) {
				descrHtml = new StringDecoder().decode(c.getBlob(c.getColumnIndex("descrblob")));
			} else {
				descrHtml = c.getString(c.getColumnIndex("descr"));
			}
			word = c.getString(c.getColumnIndex("word"));
			caseWord = c.getString(c.getColumnIndex("caseword"));
			wordDirection = c.getInt(c.getColumnIndex("direction"));
			if (myApp.getReference()) {
				parentId = c.getInt(c.getColumnIndex("parentid"));
			}
		}
		c.close();
		/* record this view to history database */
		myApp.getDatabase().addHistory(word, caseWord, wordDirection, dictId, myApp.getReference());

		Bundle myData = new Bundle();
		myData.putString("descrhtml", descrHtml);
		myData.putString("word", word);
		myData.putString("caseword", caseWord);
		myData.putInt("direction", wordDirection);
		myData.putInt("dictid", dictId);
		myData.putInt("parentid", parentId);
		myData.putBoolean("camefromwidget", false);
		// The position and the whole current id list are stored on the application object, next to
		// the extras.
		myApp.setSelection(position);
		myApp.setDictIds(dictIdList);
		/* call word view */
		Intent myIntent = new Intent(getBaseContext(), WordActivity.class);
		myIntent.putExtras(myData);
		startActivityForResult(myIntent, 0);
	}

	/**
	 * Fills the list for the query, or with the current section's children
	 */
	public void updateList() {
		MyApplication myApp = ((MyApplication)getApplicationContext());
		DictionaryDatabase db = myApp.getDatabase();
		// Because of trim, a query of only spaces counts as empty.
		String query = searchText.getText().toString().trim();
		wordList.clear();
		dictIdList.clear();
		if (myApp.getReference()) {
			/* the current section: the article screens reset the offset when they close */
			myApp.setOffset(sectionPath.isEmpty() ? 0 : sectionPath.get(sectionPath.size() - 1));
			if (query.length() == 0) {
				addRows(db.getStructureChildren(myApp.getOffset()), "casename", 100000000);
				addRows(db.getDictionaryChildren(myApp.getOffset()), "caseword", 0);
			} else {
				addRows(db.searchStructure(query), "casename", 100000000);
				addRows(db.searchDictionary(query), "caseword", 0);
				/* nothing by titles: search the words index */
				if (wordList.isEmpty() && myApp.isReady()) {
					// The words index is searched in lower case, using the default locale.
					addRows(db.searchStructureByWords(query.toLowerCase(Locale.getDefault())), "casename", 100000000);
					addRows(db.searchDictionaryByWords(query.toLowerCase(Locale.getDefault())), "caseword", 0);
				}
			}
		} else if (query.length() > 0) {
			// The direction is 0 for both, or 1 or 2 as set by the button.
			addRows(db.searchWords(query, direction), "caseword", 0);
		}
		/* signal that content of the data has changed */
		adapter.notifyDataSetChanged();
	}

	/**
	 * Adds the rows' captions and their ids plus the offset to the list
	 */
	private void addRows(Cursor c, String captionColumnName, Integer idOffset) {
		if (c.moveToFirst()) {
			int captionColumn = c.getColumnIndex(captionColumnName);
			int keyColumn = c.getColumnIndex("_id");
			do {
				wordList.add(c.getString(captionColumn));
				dictIdList.add(c.getInt(keyColumn) + idOffset);
			} while (c.moveToNext());
		}
		c.close();
	}

	/**
	 * Back leaves the section for its parent, at the top it leaves the screen
	 */
	@Override
	public void onBackPressed() {
		MyApplication myApp = ((MyApplication)getApplicationContext());
		if (myApp.getReference() && !sectionPath.isEmpty()) {
			sectionPath.remove(sectionPath.size() - 1);
			searchText.setText("");
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Rows read wordList directly, the same list given to the superclass, and a fresh row is
	 * inflated on every call.
	 */
	public class WordsAdapter extends ArrayAdapter<String> {

		public WordsAdapter(Context context, int layoutId, ArrayList<String> items){
			super(context, layoutId, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View rowView = getLayoutInflater().inflate(R.layout.row, parent, false);
			TextView row = (TextView) rowView.findViewById(R.id.row_rowlabel);
			/* set the word and font size */
			row.setText(wordList.get(position));
			row.setTextSize(fontSize);
			// Text size is in sp but padding is in pixels: a size of 20 gives 10 px on each side,
			// and 15 gives 7 because the cast truncates.
			Integer p = (int) (fontSize / 2);
			row.setPadding(p,p,p,p);
			if (useEmbeddedFont) {
				row.setTypeface(typeface);
			}
			// Themes 1 to 8 pick a text colour; any other value keeps the colour from the row
			// layout.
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
	}

	@Override
	public void onPause(){
		super.onPause();
		MyApplication myApp = (MyApplication)getApplicationContext();
		myApp.bannerRotator.pause();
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

		/* check if db is open */
		DictionaryDatabase db = myApp.getDatabase();
		if (!db.isOpen()) {
			db.openDatabases();
		}
		/* read preferences */
		SharedPreferences mysp = PreferenceManager.getDefaultSharedPreferences(this);
		// These preferences are stored as strings, so they must hold numbers; a non-numeric value
		// throws NumberFormatException.
		fontSize = Float.valueOf(mysp.getString("fontsize", "20"));
		listTheme = Integer.valueOf(mysp.getString("listTheme", "2"));
		// Here the embedded font defaults to on, although the field starts as false.
		useEmbeddedFont = mysp.getBoolean("useEmbeddedFont", true);
		if (useEmbeddedFont) {
			typeface = myApp.getCodeFont();
			searchText.setTypeface(typeface);
		}
		/* set full screen option */
		if (mysp.getBoolean("showFullScreen", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		/* set backgrounds according to color scheme */
		getWindow().setBackgroundDrawableResource(myApp.getMainBackgroundRes());
		findViewById(R.id.main_topLinearLayout).setBackgroundResource(myApp.getTopBackgroundRes());
		adsLayout.setBackgroundResource(myApp.getTopBackground180Res());
		/* tint side menu button */
		ImageButton sideMenuButton = (ImageButton) findViewById(R.id.main_MenuButton);
		sideMenuButton.getBackground().setColorFilter(getResources().getColor(myApp.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);

		/* an article screen found no article: show the nearest words */
		if (myApp.hasPendingQuery()) {
			// Setting the text fires the watcher, which refreshes the list, so updateList is only
			// called in the other branch.
			searchText.setText(myApp.findPrefixMatch());
		} else {
			updateList();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		MyApplication myApp = (MyApplication)getApplicationContext();
		myApp.bannerRotator.onConfigurationChanged(newConfig);
	}

	/**
	 * Both the rotator and the container follow the free flag.
	 */
	public void updateAdVisibility() {
		MyApplication myApp;
		myApp = ((MyApplication)getApplicationContext());
		myApp.bannerRotator.setVisible(myApp.free);
		/* set ads visibility */
		adsLayout.setVisibility(myApp.free ? View.VISIBLE : View.GONE);
	}

}

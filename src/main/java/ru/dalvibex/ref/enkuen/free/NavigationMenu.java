/*
 * Builds and drives a side drawer menu whose entries change at run time. updateMenu rebuilds the
 * shared items list from visibility flags and records each visible entry's position in an index
 * field. MenuAdapter reads the same list and index fields to give each row its icon, and
 * ItemClickListener compares the clicked position against those fields to launch a screen or show
 * a confirm dialog. The constructor wires the adapter and listener, and the menu shows nothing
 * until updateMenu runs, because items starts empty.
 */
package ru.dalvibex.ref.enkuen.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class NavigationMenu { 
	/**
	 * Each index field holds its entry's position in items, or -1 while the entry is hidden.
	 * Positions are never negative, so a hidden entry never matches a click or an icon check.
	 */
	Integer removeAdsIndex = -1;
	Integer favoritesIndex = -1;
	Integer clearFavIndex = -1;
	Integer clearHistIndex = -1;
	Integer infoIndex = -1;
	Integer historyIndex = -1;
	Integer settingsIndex = -1;
	
	ListView listView;
	DrawerLayout drawer;

	/**
	 * The adapter holds this same list, and the list is changed in place. The adapter sees those
	 * changes once notifyDataSetChanged is called.
	 */
	ArrayList<String> items;
	
	private MyApplication app;
	private Activity activity;

	MenuAdapter adapter;

	public NavigationMenu(Activity _activity, MyApplication _app, DrawerLayout _drawer, ListView _listView){
		listView = _listView;
		 
		activity=_activity;
		app = _app;
		drawer = _drawer;
		
		items = new ArrayList<String>();
		
		drawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		adapter = new MenuAdapter(app,R.layout.side_menu_list_item, items);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new ItemClickListener());
	}

	/**
	 * The flags are unboxed, so a null argument throws. Entries are always added in a fixed order
	 * (history, favorites, settings, information, clear favorites, clear history), whatever the
	 * parameter order. For example, if only favorites, settings and clear favorites are visible,
	 * items becomes [favorites, settings, clearfav], with favoritesIndex 0, settingsIndex 1,
	 * clearFavIndex 2 and every other index -1.
	 */
	public void updateMenu(Boolean favoritesVisible, Boolean historyVisible, Boolean settingsVisible, Boolean infoVisible, Boolean clearFavoritesVisible, Boolean clearHistoryVisible){

		// Every index is reset first, so an entry hidden in this call cannot keep a stale position
		// from the last call.
		removeAdsIndex=-1;
		favoritesIndex=-1;
		historyIndex=-1;
		settingsIndex=-1;
		infoIndex=-1;
		clearFavIndex=-1;
		clearHistIndex=-1;
		
		// The counter starts at -1 and is incremented before each add, so it always equals the
		// index of the item just added.
		Integer counter = -1;
		
		items.clear();
		
		if(historyVisible){
			counter++;
			items.add(app.getString(R.string.history));
			historyIndex = counter;
		}
		
		if(favoritesVisible){
			counter++;
			items.add(app.getString(R.string.favorites));
			favoritesIndex = counter;
		}
		
		
		if(settingsVisible){
			counter++;
			items.add(app.getString(R.string.settings));
			settingsIndex = counter;
		}

		if(infoVisible){
			counter++;
			items.add(app.getString(R.string.information));
			infoIndex = counter;
		}
	
		if(clearFavoritesVisible){
			counter++;
			items.add(app.getString(R.string.clearfav));
			clearFavIndex = counter;
		}
		
		if(clearHistoryVisible){
			counter++;
			items.add(app.getString(R.string.clearhist));
			clearHistIndex = counter;
		}
		
		// This makes the ListView query the adapter again after the in-place clear and adds.
		adapter.notifyDataSetChanged();
		
	}
	
	private class ItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> adapterView, View view, int idx, long id) {
			// The drawer closes before any action runs. The checks are separate ifs, but at most
			// one can match, because visible entries have distinct positions and hidden ones hold
			// -1.
			drawer.closeDrawer(listView);
		    if(idx==removeAdsIndex){
				// Opens the store details page for the id held in the linktofull string resource.
				Intent launchPurchase = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse("market://details?id="+app.getString(R.string.linktofull)));
				activity.startActivity(launchPurchase);
		    }
		    
		    if(idx==historyIndex){
		    	Intent intent = new Intent(activity,HistoryActivity.class);
				// Every screen launched from this menu uses request code 0, so the host cannot
				// tell them apart by request code in its result handling.
				activity.startActivityForResult(intent, 0);
		    }
		    
		    if(idx==favoritesIndex){
		    	Intent intent = new Intent(activity,FavoritesActivity.class);
				activity.startActivityForResult(intent, 0);
		    }
		    
		    if(idx==settingsIndex){
		    	Intent intent = new Intent(activity,Preferences.class);
				activity.startActivityForResult(intent, 0);
		    }
		    
		    if(idx==clearHistIndex){
		    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    	builder.setTitle("")
		    		   .setMessage(activity.getString(R.string.clearhist))
		    		   .setCancelable(true)
		    		   .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
		    		   public void onClick(DialogInterface dialog, int id) {
		    			   // Stored history is cleared first. The host activity is then cast to
		    			   // HistoryActivity so its displayed list is cleared too, and the toast
		    			   // confirms afterwards.
		    			   app.getDatabase().clearHistory();
		    			   ((HistoryActivity)activity).clearHistory();
		    			   Toast.makeText(app, activity.getText(R.string.historycleared), Toast.LENGTH_SHORT).show();
		    		   }
		    		   })
		    		   .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
		    		   public void onClick(DialogInterface dialog, int id) {
		    		     dialog.cancel();
		    		   }
		    		   })
		    		   .setIcon(R.drawable.deleteall);
		    	AlertDialog alertDialog = builder.create();
		    	alertDialog.show();
		    }

		    if(idx==clearFavIndex){
		    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    	builder.setTitle("")
		    		   .setMessage(activity.getString(R.string.clearfav))
		    		   .setCancelable(true)
		    		   .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
		    		   public void onClick(DialogInterface dialog, int id) {
		    			   // Same sequence as the history branch: database, then the host cast to
		    			   // FavoritesActivity, then the toast.
		    			   app.getDatabase().clearFavorites();
		    			   ((FavoritesActivity)activity).clearFavorites();
		    			   Toast.makeText(app, activity.getText(R.string.favoritescleared), Toast.LENGTH_SHORT).show();
		    		   }
		    		   })
		    		   .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
		    		   public void onClick(DialogInterface dialog, int id) {
		    		     dialog.cancel();
		    		   }
		    		   })
		    		   .setIcon(R.drawable.deleteall);
		    	AlertDialog alertDialog = builder.create();
		    	alertDialog.show();
		    }
		    
		    if(idx==infoIndex){
		    	// The intent is built from the application context, but it is still started
		    	// through the activity.
		    	Intent intent = new Intent(app,InfoActivity.class);
				activity.startActivityForResult(intent, 0);
		    }
		    
		}
	}
	
	
	public class MenuAdapter extends ArrayAdapter<String> {
		public MenuAdapter(Context context, int resource, ArrayList<String>  data) {
			super(context, resource, data);		
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated for every position, and convertView is never reused. The text
			// comes straight from items rather than from the superclass.
			LayoutInflater inflater = activity.getLayoutInflater();
			View rowView = inflater.inflate(R.layout.side_menu_list_item, parent, false);
			
			TextView textView = (TextView) rowView.findViewById(R.id.row_rowlabel);
			textView.setText(items.get(position));
			textView.setTextColor(ContextCompat.getColor(app, R.color.blacktext));
			
			// The icon is picked by matching the position against the index fields set by
			// updateMenu, so each icon follows its entry wherever it moves in the list.
			if(position==removeAdsIndex){
				textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.removeads, 0, 0, 0);
			}
			
			if(position==historyIndex){
				textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.iconhistory, 0, 0, 0);
			}
			
			if(position==favoritesIndex){
				textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.viewfavorites, 0, 0, 0);
			}
			
			if(position==settingsIndex){
				textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.settings, 0, 0, 0);
			}
			
			if(position==infoIndex){
				textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.info, 0, 0, 0);
			}
			
			if(position==clearFavIndex){
				textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.deleteall, 0, 0, 0);
			}
			
			if(position==clearHistIndex){
				textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.deleteall, 0, 0, 0);
			}
			
	        // Sets a 16-pixel gap between the icon and the label.
	        textView.setCompoundDrawablePadding(16);
	        
			return rowView;
		}

	}
	
}

/*
 * Counts launches and records the first-launch time in the private "apprater" preferences. It
 * shows a three-button rating dialog once there have been at least 25 launches and three days have
 * passed since the first, unless the user has opted out. "Rate" and "No thanks" set dontshowagain,
 * while "Remind me later" zeroes the count. The buttons write through the same editor that
 * showRateDialogIfDue created.
 */
package ru.dalvibex.ref.enkuen.free;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

//////////////////////////////////////////////////////////////////////////////
/*
 * This class's role is to show a dialog for the user to
 * rate the app on Play Store. It decides whether or 
 * not it is time to display the dialog to the user.
 */

public class RateDialog {
	
	/**
	 * Call this once per launch, because each call adds one to the counter. Example: the first
	 * call on day 0 stores the time, the 25th call on day 2 shows nothing, and the 26th call on
	 * day 3 shows the dialog.
	 */
	public void showRateDialogIfDue(final Context context) { 
		final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE); 
		if (prefs.getBoolean("dontshowagain", false)) { return ; }  
		final SharedPreferences.Editor editor = prefs.edit();  
		// Increment launch counter 
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);  
		// Get date of first launch 
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0); 
		// A stored 0 means no first-launch date has been recorded yet.
		if (date_firstLaunch == 0) { 
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}
		// Wait for enough launches and at least n days before opening
		if (launch_count >= 25) {
			if (System.currentTimeMillis() >= date_firstLaunch +(3 * DateUtils.DAY_IN_MILLIS)) { //72 hours
				// The dialog shows without blocking, so the commit below still runs at once, and
				// each button commits its own change later.
				showRateDialog(context, editor);
			}
		}
		// The commit runs even when no dialog is shown, so the counter and first-launch date are
		// kept.
		editor.commit();
	}   
		
	public void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
		final Dialog dialog = new Dialog(context);
		dialog.setTitle(R.string.ratethisapp);
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		TextView tv = new TextView(context);
		tv.setText(R.string.rateifyouenjoy);
		// The width is in pixels, not density-independent units.
		tv.setWidth(240);
		tv.setPadding(4, 0, 4, 10);
		ll.addView(tv);
		Button b1 = new Button(context);
		b1.setText(R.string.ratethisapp);
		b1.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				// Links to the Play Store page for this app's own package name.
				String link = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				if (editor != null) { 
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
				} 
		});
		ll.addView(b1);
		Button b2 = new Button(context); 
		b2.setText(R.string.remindmelater); b2.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				dialog.dismiss();
				if (editor != null) {
					// Only the count is reset and the first-launch date is kept, so the three-day
					// rule stays met and the dialog returns after 25 more launches.
					editor.putLong("launch_count", 0);
					editor.commit();
				} 
			}
		});
		ll.addView(b2);
		Button b3 = new Button(context);
		b3.setText(R.string.nothanks);
		b3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				if (editor != null) { 
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
				}
		});
		ll.addView(b3);
		dialog.setContentView(ll);
		dialog.show();
	}


}

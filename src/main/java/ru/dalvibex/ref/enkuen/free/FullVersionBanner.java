/*
 * Inflates a full-width, wrap-content banner layout and wires its offer button to open the market
 * listing of the package named in R.string.linktofull. The public container lets the rotator place
 * the banner, and the text view is exposed for changes.
 */
package ru.dalvibex.ref.enkuen.free;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

///////////////////////////////////////////////////////////////////////// 
/*
 * Free version only - shows a banner asking the user to download the full version.
 */

public class FullVersionBanner { 

	BannerRotator rotator;
	public LinearLayout container;
	public LinearLayout offerButton;
	public TextView offerText;
 
	public FullVersionBanner(BannerRotator rotator) {
		this.rotator = rotator;
		LayoutInflater mInflater = LayoutInflater.from(rotator.application);
		// It is inflated with no parent, so its layout params are set explicitly on the next line.
		container = (LinearLayout) mInflater.inflate(R.layout.layout_banner, null, false);
		container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		offerButton = (LinearLayout) container.findViewById(R.id.banner_bannerOfferFull);
		offerText = (TextView) container.findViewById(R.id.banner_bannerTxtOfferFull);
		offerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + rotator.application.getString(R.string.linktofull)));
				// The intent is started from the rotator's activity rather than the application
				// context, so it needs no new-task flag.
				rotator.activity.startActivity(i);
			}
		});		
	}		

}

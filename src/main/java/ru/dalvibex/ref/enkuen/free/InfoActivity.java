/*
 * Shows the dictionary's info string, parsed as HTML, in one TextView built in code, with links
 * made tappable.
 */
package ru.dalvibex.ref.enkuen.free;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

// information about the dictionary, opened from the side menu
public class InfoActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView infoText = new TextView(this);
		infoText.setText(Html.fromHtml(getString(R.string.infotext)));
		// Without this movement method, links in the HTML would be drawn but would not respond to
		// taps.
		infoText.setMovementMethod(LinkMovementMethod.getInstance());
		setContentView(infoText);
	}

}

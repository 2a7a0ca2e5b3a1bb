/*
 * Builds the settings screen from the preferences XML resource through the deprecated
 * PreferenceActivity API.
 */
package ru.dalvibex.ref.enkuen.free;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// settings screen, opened from the side menu
public class Preferences extends PreferenceActivity {

	/**
	 * This suppresses the deprecation warning from addPreferencesFromResource.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

}

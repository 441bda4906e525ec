/*
 * Shows the preference screen defined in R.xml.preferences; its values are stored in default
 * shared preferences.
 */
package com.dorveno.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the modes and colours that DorvenoMark2Activity.getPrefs() reads.
 */
public class DorvenoPreferenceActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}

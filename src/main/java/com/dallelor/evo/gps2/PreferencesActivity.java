package com.dallelor.evo.gps2;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings that the other screens read from the default shared preferences.
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

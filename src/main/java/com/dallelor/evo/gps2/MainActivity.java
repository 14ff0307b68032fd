/*
 * Main menu screen: onCreate routes the five buttons' clicks to this activity, and onClick starts
 * the matching screen with an "action" extra that the target reads to choose its mode. The compass
 * button picks the light or dark navigator class from the "liteTheme" preference at click time, so
 * a settings change takes effect without restarting this screen.
 */
package com.dallelor.evo.gps2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * The main menu: opens the compass, the two ways of saving a point, the saved list and the
 * settings.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // All five buttons share onClick, which tells them apart by view id.
        findViewById(R.id.compassBtn).setOnClickListener(this);
        findViewById(R.id.savePositionBtn).setOnClickListener(this);
        findViewById(R.id.enterCoordinatesBtn).setOnClickListener(this);
        findViewById(R.id.savedLocationsBtn).setOnClickListener(this);
        findViewById(R.id.settingsBtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        if(v.getId()==R.id.compassBtn) {            // COMPASS BTN
            // Read on each click, not cached in onCreate; when the key is unset it defaults to the
            // dark Navigator.
            boolean liteTheme = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("liteTheme", false);
            Intent intent = new Intent(MainActivity.this, liteTheme ? NavigatorLite.class : Navigator.class);
            intent.putExtra("action", "compass");
            startActivity(intent);
        }
        if(v.getId()==R.id.savePositionBtn) {       // SAVE MY POSITION BTN
            Intent intent = new Intent(MainActivity.this, SavePoint.class);
            intent.putExtra("action", "current");
            startActivity(intent);
        }
        if(v.getId()==R.id.enterCoordinatesBtn) {   // ENTER COORDINATES BTN
            Intent intent = new Intent(MainActivity.this, SavePoint.class);
            intent.putExtra("action", "manual");
            startActivity(intent);
        }
        if(v.getId()==R.id.savedLocationsBtn) {     // SAVED LOCATIONS BTN
            Intent intent = new Intent(MainActivity.this, LocationsList.class);
            intent.putExtra("action", "list");
            startActivity(intent);
        }
        if(v.getId()==R.id.settingsBtn) {           // SETTINGS BTN
            // Settings needs no action extra, so none is added.
            startActivity(new Intent(MainActivity.this, PreferencesActivity.class));
        }
    }
}

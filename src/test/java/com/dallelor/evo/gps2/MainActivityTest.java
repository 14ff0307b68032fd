/*
 * Robolectric test that the launcher intent opens MainActivity, that each menu button starts the
 * expected screen with the expected action extra, and that each started screen can be created from
 * that intent.
 */
package com.dallelor.evo.gps2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachButtonOpensItsScreenWithTheActionItReads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestDevice.grantPermissions();
        // Resolving the launcher through the package manager checks that the manifest makes
        // MainActivity the entry point.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        assertOpens(main, R.id.compassBtn, Navigator.class, "compass");
        assertOpens(main, R.id.savePositionBtn, SavePoint.class, "current");
        assertOpens(main, R.id.enterCoordinatesBtn, SavePoint.class, "manual");
        assertOpens(main, R.id.savedLocationsBtn, LocationsList.class, "list");
        // Settings gets no action extra, so the expected value is null.
        assertOpens(main, R.id.settingsBtn, PreferencesActivity.class, null);

        // The theme preference is read on every click, so flipping it switches the compass to
        // NavigatorLite on the same menu.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("liteTheme", true).commit();
        assertOpens(main, R.id.compassBtn, NavigatorLite.class, "compass");
    }

    /** Clicks the button, checks the screen it starts, then opens that screen from the intent. */
    private static void assertOpens(Activity main, int button, Class<? extends Activity> target, String action) {
        main.findViewById(button).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(target.getName(), started.getComponent().getClassName());
        assertEquals(action, started.getStringExtra("action"));
        // Creating the target proves it accepts the intent; the null check confirms the click
        // started only one activity.
        Robolectric.buildActivity(target, started).setup();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}

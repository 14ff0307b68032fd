/*
 * Tests the point-saving screen under Robolectric. Each test opens it with an "action" extra:
 * "current" waits for a GPS fix, and "manual" takes typed coordinates or a point picked on the
 * map. A save is followed into the list screen it starts, and the rows are then read back from the
 * app's SQLite database. Location fixes and permissions come from TestDevice, which moves the main
 * looper on so that the screen's callbacks run before each check.
 */
package com.dallelor.evo.gps2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SavePointTest {

    /**
     * Each test starts with location, camera and storage permissions granted; the last test then
     * takes fine location back.
     */
    @Before
    public void grant() {
        TestDevice.grantPermissions();
    }

    @Test
    public void currentPositionWaitsForAFixAndIsSavedWithItsTimestamp() {
        SavePoint save = open("current");
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());

        // The expected text shows an accuracy of 4.8 m as "Accuracy: 4 m", so the fraction is
        // dropped rather than rounded.
        TestDevice.fix(45.5, 9.25, 4.8f);
        assertFalse(waiting.isShowing());
        assertEquals("Accuracy: 4 m", text(save, R.id.accuracyFld));

        type(save, R.id.description, "Home");
        List<String[]> rows = saveAndStore(save);
        assertEquals(1, rows.size());
        // Column 0 joins the description and the save time with "|", as in "Home|2024/05/01
        // 18:30h"; the failure message prints the row that was read.
        assertTrue(rows.get(0)[0], rows.get(0)[0].matches("Home\\|\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\dh"));
        assertEquals("45.5", rows.get(0)[1]);
        assertEquals("9.25", rows.get(0)[2]);
    }

    @Test
    public void typedCoordinatesAreCheckedBeforeSaving() {
        SavePoint save = open("manual");
        type(save, R.id.latitudeFld, "45.5");
        type(save, R.id.longitudeFld, "north");
        // With a non-numeric longitude, the warning must appear both with an empty description and
        // with a filled one, so the coordinate check stands on its own.
        type(save, R.id.description, "");
        assertWarned(save);
        type(save, R.id.description, "Hut");
        assertWarned(save);

        type(save, R.id.longitudeFld, "-9.25");
        List<String[]> rows = saveAndStore(save);
        assertTrue(rows.get(0)[0].startsWith("Hut|"));
        assertEquals("-9.25", rows.get(0)[2]);
    }

    @Test
    public void aLongPressOnTheMapFillsTheFieldsWithThePoint() {
        SavePoint save = open("manual");
        save.findViewById(R.id.getFromMap).performClick();
        Intent toMap = shadowOf(save).getNextStartedActivity();
        assertEquals("compass", toMap.getStringExtra("action"));
        Map map = Robolectric.buildActivity(Map.class, toMap).setup().get();
        // Opened for "compass", the map hides its distance button.
        assertEquals(View.INVISIBLE, map.findViewById(R.id.distanceButton).getVisibility());
        TestDevice.fix(45.5, 9.25, 4f);

        // The long press lands on the map fragment's panel, which passes the camera's target to
        // the map's long-press listener; the expected 45.5 and 9.25 match the fix sent just
        // before.
        map.getFragmentManager().findFragmentById(R.id.map).getView().performLongClick();
        Intent back = shadowOf(map).getNextStartedActivity();
        assertEquals("saveFromMap", back.getStringExtra("action"));
        SavePoint picked = Robolectric.buildActivity(SavePoint.class, back).setup().get();
        assertEquals("45.5", text(picked, R.id.latitudeFld));
        assertEquals("9.25", text(picked, R.id.longitudeFld));
    }

    @Test
    public void withNoProviderTheWaitListensToTheNetworkAgainAfterAPauseAndAsksOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(false);
        // Fine location is denied and the location service is off.
        SavePoint save = open("current");
        ShadowActivity.PermissionsRequest asked = shadowOf(save).getLastRequestedPermission();
        save.onPause();
        save.onResume();
        // The same request object after a pause and resume shows that resuming did not ask again;
        // the screen is still registered for network updates.
        assertSame(asked, shadowOf(save).getLastRequestedPermission());
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(save));
    }

    private static SavePoint open(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SavePoint.class).putExtra("action", action);
        // setup() runs create, start and resume, so the screen is live when it is returned.
        return Robolectric.buildActivity(SavePoint.class, intent).setup().get();
    }

    private static void type(Activity activity, int field, String text) {
        ((TextView) activity.findViewById(field)).setText(text);
    }

    /** The text of a view, as the screen shows it. */
    static String text(Activity activity, int view) {
        return ((TextView) activity.findViewById(view)).getText().toString();
    }

    private static void assertWarned(SavePoint save) {
        save.findViewById(R.id.saveBtn).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Warning", shadowOf(warning).getTitle().toString());
        // Dismissing clears the dialog, so the next check finds a new one; no started activity
        // means nothing went on to be saved.
        warning.dismiss();
        assertNull(shadowOf(save).getNextStartedActivity());
    }

    /** Clicks Save, opens the list it starts, and returns the stored rows. */
    private static List<String[]> saveAndStore(SavePoint save) {
        save.findViewById(R.id.saveBtn).performClick();
        Intent toList = shadowOf(save).getNextStartedActivity();
        assertEquals("save", toList.getStringExtra("action"));
        // The rows are read only after the list screen is set up with the save intent, so the
        // storing happens there and not on the click.
        Robolectric.buildActivity(LocationsList.class, toList).setup();
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("GPSLocationsDB", Context.MODE_PRIVATE, null);
        List<String[]> rows = new ArrayList<String[]>();
        Cursor c = db.rawQuery("SELECT * FROM locations", null);
        while (c.moveToNext()) rows.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
        c.close();
        return rows;
    }
}

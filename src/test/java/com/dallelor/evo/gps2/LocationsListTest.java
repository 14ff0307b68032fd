/*
 * Robolectric tests of the saved-locations list. Each test stores points by opening the list with
 * a "save" action, as SavePoint does, then drives rows, the long-press menu, dialogs and the GPX
 * import and export buttons, and reads back what the adapter renders. Helpers at the bottom turn
 * each gesture into one call, and several of them idle the main looper afterwards so posted work
 * and dialog callbacks run before the next assertion. Location fixes and permission grants go
 * through TestDevice.
 */
package com.dallelor.evo.gps2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationsListTest {

    @Before
    public void grant() {
        // Runs before each test because save builds and sets up a list activity at once.
        TestDevice.grantPermissions();
    }

    @Test
    public void rowsShowNewestFirstWithTimeAndDistanceAndCanBeSearched() throws Exception {
        // Each save opens a new list that shows every stored point, so the second call's list
        // holds both points, with the later one first.
        save("Lake", "45.5", "9.2");
        LocationsList list = save("Peak", "45.4", "9.1");
        assertEquals("Peak", row(list, 0)[0]);
        assertEquals("Lake", row(list, 1)[0]);
        // The second line starts with a four-digit year, two two-digit date fields and an HH:mm
        // time followed by h.
        assertTrue(row(list, 0)[1], row(list, 0)[1].matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\dh"));

        // A fix at Peak's coordinates adds a distance to each row: 0.0 km for Peak itself and
        // 13.59 km to Lake, which is 0.1° further in both latitude and longitude.
        TestDevice.fix(45.4, 9.1, 5f);
        assertTrue(row(list, 1)[1], row(list, 1)[1].endsWith("h  |  13.59 km"));
        assertTrue(row(list, 0)[1], row(list, 0)[1].endsWith("h  |  0.0 km"));

        // Search ignores case and also matches the second line, so a distance text finds Lake; an
        // empty query restores both rows.
        search(list, "lAKE", 1);
        assertEquals("Lake", row(list, 0)[0]);
        search(list, "13.59 KM", 1);
        assertEquals("Lake", row(list, 0)[0]);
        search(list, "", 2);
        assertEquals("Peak", row(list, 0)[0]);

        // With imperialSys on, the next fix renders the distance in miles: 13.59 km / 1.609 ≈ 8.45
        // mi.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("imperialSys", true).commit();
        TestDevice.fix(45.4, 9.1, 5f);
        assertTrue(row(list, 1)[1], row(list, 1)[1].endsWith("h  |  8.45 mi"));

        // A list taken through pause, stop and destroy must no longer be registered with either
        // the GPS or the network provider.
        ActivityController<LocationsList> closed = Robolectric.buildActivity(LocationsList.class,
                new Intent(list, LocationsList.class).putExtra("action", "list")).setup().pause().stop().destroy();
        LocationManager locations = (LocationManager) list.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(closed.get()));
        assertFalse(shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(closed.get()));
    }

    @Test
    public void longPressEditsOpensSharesAndDeletesARow() {
        // The negative latitude checks that the sign survives in the navigation URI, the share
        // text and the DMS form.
        LocationsList list = save("Peak", "-33.5", "9.25");
        String stamp = row(list, 0)[1];

        menuItem(list, 0, "Edit description");
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.editTextDialogUserInput)).setText("Summit");
        // Editing changes only the description line; the timestamp line stays as it was.
        press(edit, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Summit", row(list, 0)[0]);
        assertEquals(stamp, row(list, 0)[1]);

        menuItem(list, 0, "Open in a navigation app");
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The URI carries latitude,longitude in decimal form.
        assertEquals("google.navigation:q=-33.5,9.25", open.getDataString());

        menuItem(list, 0, "Share");
        Intent share = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // In DMS, 0.5° is 30' and 0.25° is 15', and the sign stays on the degrees.
        assertEquals("Summit\r\nLatitude: -33°30'0.0\"\r\nLongitude: 9°15'0.0\"\r\n"
                + "Map: http://maps.google.com/maps?q=-33.5,9.25", share.getStringExtra(Intent.EXTRA_TEXT));
        // A value under one degree keeps its minus sign: 0.1246 × 60 = 7.476 gives 7', and 0.476 ×
        // 60 = 28.56".
        assertEquals("-0°7'28.56\"", list.decimalToDMS(-0.1246));

        menuItem(list, 0, "Cancel");
        menuItem(list, 0, "Delete");
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count(list));
        assertEquals("Summit was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportBrowsesFoldersAndWritesAFileThatReimportsAsNothingNew() throws Exception {
        // Export opens a folder browser that starts at external storage; Download/Maps is created
        // so the browser has a nested folder to enter.
        LocationsList list = save("Lake", "45.5", "9.2");
        File root = Environment.getExternalStorageDirectory();
        new File(root, "Download/Maps").mkdirs();

        list.findViewById(R.id.exportGPX).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView path = (TextView) dialog.findViewById(R.id.tvJamesBond);
        ListView folders = (ListView) dialog.findViewById(R.id.lvDirectories);
        assertEquals(root.toString(), path.getText().toString());
        pick(folders, "Download");
        assertEquals(root + "/Download", path.getText().toString());
        // Inside a subfolder the first entry is "...", which goes back to the parent.
        assertEquals("...", folders.getItemAtPosition(0));
        assertEquals("Maps", folders.getItemAtPosition(1));
        pick(folders, "...");
        assertEquals(root.toString(), path.getText().toString());
        pick(folders, "Download");
        // Confirming writes gpx_explorer.gpx into the chosen folder, with one wpt per point whose
        // name is the description, a | and the timestamp line.
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        File gpx = new File(root, "Download/gpx_explorer.gpx");
        String text = new String(Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.matches(".*<gpx><wpt lat=\"45.5\" lon=\"9.2\"><name>Lake\\|[^<]*h</name></wpt></gpx>"));
        // Importing the exported file adds nothing, because its only waypoint duplicates the
        // stored point.
        importFile(list, gpx);
        assertEquals(1, count(list));

        list.findViewById(R.id.exportGPX).performClick();
        // Cancelling the browser, and confirming a folder that was deleted after it was picked,
        // both end with the same toast and write nothing.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Nothing was saved", ShadowToast.getTextOfLatestToast());
        // The reset makes sure the second toast check cannot pass on the first toast.
        ShadowToast.reset();
        list.findViewById(R.id.exportGPX).performClick();
        dialog = ShadowDialog.getLatestDialog();
        pick((ListView) dialog.findViewById(R.id.lvDirectories), "Download");
        pick((ListView) dialog.findViewById(R.id.lvDirectories), "Maps");
        new File(root, "Download/Maps").delete();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Nothing was saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importAddsEachNewWaypointAndRejectsAFileThatIsNotXml() throws Exception {
        LocationsList list = save("Lake", "45.5", "9.2");
        File file = new File(list.getCacheDir(), "picked.gpx");
        // The file holds one new waypoint and one whose name repeats the stored row exactly, so
        // only Spring is added, and as the newest it sorts first.
        write(file, "<?xml version=\"1.0\"?>\n<gpx xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                + "<wpt lat=\"1.5\" lon=\"2.5\"><name>Spring</name></wpt>\n"
                + "<wpt lat=\"45.5\" lon=\"9.2\"><name>" + stored(list) + "</name></wpt>\n</gpx>\n");
        importFile(list, file);
        assertEquals(2, count(list));
        assertEquals("Spring", row(list, 0)[0]);

        // Plain text fails to parse: a toast reports it and the list keeps both rows.
        write(file, "Spring 1.5 2.5");
        importFile(list, file);
        assertEquals("Unable to parse the file", ShadowToast.getTextOfLatestToast());
        assertEquals(2, count(list));
    }

    @Test
    public void clearDeletesAllOnlyAfterConfirming() {
        LocationsList list = save("Lake", "45.5", "9.2");
        list.findViewById(R.id.clearList).performClick();
        // The negative button keeps the point. Only the positive one clears it, after which the
        // list shows a dialog titled No saved locations.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, count(list));

        list.findViewById(R.id.clearList).performClick();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count(list));
        assertEquals("No saved locations", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    /** The stored description of the first row. */
    private static String stored(LocationsList activity) {
        // Joins the two rendered lines with |, the form the export writes into a waypoint name.
        String[] row = row(activity, 0);
        return row[0] + "|" + row[1];
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Presses Import and hands the picked file back to the list. */
    private static void importFile(LocationsList activity, File file) {
        activity.findViewById(R.id.importGPX).performClick();
        // Import starts a picker for a result. The test answers it with RESULT_OK and a file URI,
        // then idles the looper so the import has run before this returns.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pick(ListView list, String item) {
        // Clicks the first entry equal to the name, and fails if the browser does not list it.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(item)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no folder " + item);
    }

    /** Types into the search box and waits for the filter to leave that many rows. */
    private static void search(LocationsList activity, String text, int rows) throws InterruptedException {
        ((TextView) activity.findViewById(R.id.inputSearch)).setText(text);
        // List filters publish their results later, so the count is polled instead of read at
        // once.
        TestDevice.await(() -> count(activity) == rows);
        assertEquals(rows, count(activity));
    }

    private static int count(LocationsList activity) {
        return ((ListView) activity.findViewById(R.id.listViewContainer)).getAdapter().getCount();
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling lets the button's effects, such as toasts and list refreshes, show up before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the row and picks the context menu item with that title. */
    private static void menuItem(LocationsList activity, int position, String title) {
        ListView listView = (ListView) activity.findViewById(R.id.listViewContainer);
        // Idling first gives the list its laid-out rows, so getChildAt finds the row.
        shadowOf(Looper.getMainLooper()).idle();
        listView.showContextMenuForChild(listView.getChildAt(position));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (menu.getListView().getItemAtPosition(i).toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                // Idling after the click puts the item's effect in place for the caller, such as a
                // dialog or a started activity.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Opens the list as SavePoint does, storing one point. */
    static LocationsList save(String description, String latitude, String longitude) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationsList.class).putExtra("action", "save")
                .putExtra("description", description).putExtra("latitude", latitude).putExtra("longitude", longitude);
        // setup runs create, start and resume, so the point is stored and shown before this
        // returns.
        return Robolectric.buildActivity(LocationsList.class, intent).setup().get();
    }

    /** The two lines of a row as the list shows them. */
    private static String[] row(LocationsList activity, int position) {
        ListView listView = (ListView) activity.findViewById(R.id.listViewContainer);
        // Builds a fresh row view from the adapter instead of reading the on-screen child, so this
        // also works for rows not yet laid out.
        android.view.View view = listView.getAdapter().getView(position, null, listView);
        return new String[]{((TextView) view.findViewById(android.R.id.text1)).getText().toString(),
                ((TextView) view.findViewById(android.R.id.text2)).getText().toString()};
    }
}

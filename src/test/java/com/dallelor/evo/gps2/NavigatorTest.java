/*
 * Robolectric tests of the navigator and compass screens: NavigatorLite and its dark-theme
 * subclass Navigator. Each test opens a screen either directly with an action extra or by tapping
 * a saved row, feeds fixes through TestDevice and sensor events through the SensorManager shadow,
 * then reads the labels. A media player create listener counts each sound the screen plays and
 * keeps the last one. getBetterLocation and calculateAltitude are also called directly with built
 * Location objects.
 */
package com.dallelor.evo.gps2;

import static com.dallelor.evo.gps2.SavePointTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NavigatorTest {

    /**
     * Number of media players created during this test, one per sound played; JUnit gives each
     * test a new instance, so the count starts at zero.
     */
    private int sounds;
    private ShadowMediaPlayer lastSound;

    @Before
    public void device() {
        TestDevice.grantPermissions();
        // Gives every media source a 100 ms duration with no preparation delay, so players can be
        // created without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            sounds++;
            lastSound = shadow;
        });
    }

    @Test
    public void compassFollowsTheSensorAndCyclesItsDisplays() throws Exception {
        // The orientation sensor gives the compass a heading and the magnetic sensor gives it a
        // field reading; the flash feature lets the torch button work.
        Sensor orientation = addSensor(Sensor.TYPE_ORIENTATION);
        Sensor magnetic = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        NavigatorLite nav = open(Navigator.class, "compass");
        // The expected declination uses the first fix's position, even though the second fix moves
        // the coordinates.
        TestDevice.fix(42.3601, -71.0589, 5f);
        TestDevice.fix(45.5, 9.25, 5f);
        float declination = new GeomagneticField(42.3601f, -71.0589f, 0f, System.currentTimeMillis()).getDeclination();
        send(orientation, 100f, 0f, 0f);
        assertEquals((int) (100 + declination) + "°", text(nav, R.id.directionTextView));
        // A heading of 5 plus the declination there falls below zero, so the display wraps it by
        // adding 360.
        send(orientation, 5f, 0f, 0f);
        assertEquals((int) (365 + declination) + "°", text(nav, R.id.directionTextView));
        // The declination label rounds to one decimal.
        assertEquals("DECL: " + Math.round(declination * 10) / 10.0 + "°", text(nav, R.id.declinationTextView));

        int before = sounds;
        // A field of magnitude √(30²+40²+50²) ≈ 70.7 turns the ring red and plays one sound; ≈
        // 58.3 keeps it red, and 50 restores the normal ring.
        send(magnetic, 30f, 40f, 50f);
        assertEquals(R.drawable.circle_red, ring(nav));
        assertEquals(1, sounds - before);
        send(magnetic, 30f, 40f, 30f);
        assertEquals(R.drawable.circle_red, ring(nav));
        send(magnetic, 30f, 40f, 0f);
        assertEquals(R.drawable.circle, ring(nav));

        // Tapping the heading cycles three displays, each with a toast: field and accuracy,
        // altitude, then heading again.
        nav.findViewById(R.id.directionTextView).performClick();
        assertEquals("Magnetic field and GPS accuracy", ShadowToast.getTextOfLatestToast());
        // The accuracy comes from the last fix's 5 m.
        assertEquals("ACC: 5 m", text(nav, R.id.declinationTextView));
        send(magnetic, 30f, 40f, 0f);
        // In this mode the large label shows the field magnitude, √(30²+40²) = 50.
        assertEquals("50mt", text(nav, R.id.directionTextView));
        nav.findViewById(R.id.directionTextView).performClick();
        assertEquals("GPS altitude in metres", ShadowToast.getTextOfLatestToast());
        nav.findViewById(R.id.directionTextView).performClick();
        assertEquals("Heading from north", ShadowToast.getTextOfLatestToast());

        Address address = new Address(Locale.ITALY);
        address.setAddressLine(0, "Via Roma 1");
        // The screen's own Geocoder is fetched by reflection and its shadow set to return one
        // address.
        shadowOf((Geocoder) ReflectionHelpers.getField(nav, "geocoder")).setFromLocation(Collections.singletonList(address));
        nav.findViewById(R.id.gpsCoordinates).performClick();
        // Tapping the coordinates cycles DMS, decimal, then the address, which arrives later, so
        // the test waits for it.
        assertEquals("45°30'0.0\" / 9°15'0.0\"", text(nav, R.id.gpsCoordinates));
        nav.findViewById(R.id.gpsCoordinates).performClick();
        assertEquals("45.5 / 9.25", text(nav, R.id.gpsCoordinates));
        nav.findViewById(R.id.gpsCoordinates).performClick();
        TestDevice.await(() -> text(nav, R.id.gpsCoordinates).startsWith("Via"));
        assertEquals("Via Roma 1  ", text(nav, R.id.gpsCoordinates));
        assertEquals("Current address", ShadowToast.getTextOfLatestToast());

        // Sun times are computed for the first fix's position in the default time zone, matching
        // what the screen shows.
        SunriseSunsetCalculator sun = new SunriseSunsetCalculator(new com.luckycatlabs.sunrisesunset.dto.Location(42.3601, -71.0589), TimeZone.getDefault());
        int width = nav.findViewById(R.id.distanceBk).getWidth();
        // The sun button animates the ring image to 800 px wide, and a second press restores its
        // earlier width.
        nav.findViewById(R.id.sunButton).performClick();
        // One second of looper time lets the resize animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(sun.getOfficialSunriseForDate(Calendar.getInstance()), text(nav, R.id.sunriseTime));
        assertEquals(sun.getOfficialSunsetForDate(Calendar.getInstance()), text(nav, R.id.sunsetTime));
        assertEquals(800, nav.findViewById(R.id.distanceBk).getWidth());
        nav.findViewById(R.id.sunButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(width, nav.findViewById(R.id.distanceBk).getWidth());

        // The torch toggles on and off. After a third press, a pause and a resume, the screen is
        // registered for network updates again, and the next press lights the torch on the camera
        // field read afresh.
        nav.findViewById(R.id.flashLight).performClick();
        Camera camera = ReflectionHelpers.getField(nav, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        nav.findViewById(R.id.flashLight).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        nav.findViewById(R.id.flashLight).performClick();
        nav.onPause();
        nav.onResume();
        LocationManager locations = (LocationManager) nav.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(nav));
        nav.findViewById(R.id.flashLight).performClick();
        camera = ReflectionHelpers.getField(nav, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        // In compass mode the map button passes the same action on to the map.
        nav.findViewById(R.id.mapButton).performClick();
        assertEquals("compass", shadowOf(nav).getNextStartedActivity().getStringExtra("action"));
    }

    @Test
    public void withoutAMagnetometerTheHeadingComesFromTwoFixes() {
        // With no sensors added, the screen warns with a dialog; with no active network, the
        // coordinates show in DMS form.
        NavigatorLite nav = open(NavigatorLite.class, "compass");
        assertEquals("Warning", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        shadowOf((ConnectivityManager) nav.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The heading comes from the bearing between consecutive fixes: east along the equator is
        // 90°, then north is 0°.
        TestDevice.fix(0, 1, 5f);
        TestDevice.fix(0, 2, 5f);
        assertEquals("90°", text(nav, R.id.directionTextView));
        assertEquals("0°0'0.0\" / 2°0'0.0\"", text(nav, R.id.gpsCoordinates));
        TestDevice.fix(1, 2, 5f);
        assertEquals("0°", text(nav, R.id.directionTextView));
        nav.findViewById(R.id.gpsCoordinates).performClick();
        TestDevice.fix(2, 2, 5f);
        assertEquals("2.0 / 2.0", text(nav, R.id.gpsCoordinates));
    }

    @Test
    public void navigatorLeadsToTheTappedPoint() {
        NavigatorLite nav = tapRow("Peak", "-33.5", "18.25", Navigator.class);
        Dialog waiting = ShadowDialog.getLatestDialog();

        // A 400 m fix is too inaccurate to dismiss the waiting dialog, and the distance stays at
        // 0.0 km.
        TestDevice.fix(-33.4, 18.25, 400f);
        assertTrue(waiting.isShowing());
        assertEquals("0.0 km", text(nav, R.id.displayTextView));
        int before = sounds;
        long start = System.currentTimeMillis();
        // The first accurate fix dismisses the dialog and plays one sound at left volume 10. Being
        // 0.1° of latitude from the point gives 11.09 km, and progress starts at 0.
        TestDevice.fix(-33.4, 18.25, 5f, 10f);
        assertFalse(waiting.isShowing());
        assertEquals(1, sounds - before);
        assertEquals(10f, lastSound.getLeftVolume(), 0f);
        assertEquals("Distance to Peak", text(nav, R.id.fieldLabel));
        assertEquals("11.09 km", text(nav, R.id.displayTextView));
        assertEquals(0, ((ProgressBar) nav.findViewById(R.id.progressBar)).getProgress());

        nav.findViewById(R.id.speedButton).performClick();
        assertEquals("Current speed", text(nav, R.id.fieldLabel));
        assertEquals("36.0 km/h", text(nav, R.id.displayTextView));
        nav.findViewById(R.id.displayTextView).performClick();
        assertEquals("Estimated time of arrival", text(nav, R.id.fieldLabel));
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm");
        // The ETA is now plus 11.09 km at 36 km/h, about 18.5 minutes; both the start time and the
        // end time are accepted in case the minute changes during the test.
        long trip = (long) (11.09 / 36 * 3600000);
        String eta = text(nav, R.id.displayTextView);
        assertTrue(eta, eta.equals(clock.format(new Date(start + trip))) || eta.equals(clock.format(new Date(System.currentTimeMillis() + trip))));
        nav.findViewById(R.id.displayTextView).performClick();
        nav.findViewById(R.id.distanceButton).performClick();
        assertEquals("11.09 km", text(nav, R.id.displayTextView));

        // This fix is halfway from the first fix at -33.4 to the point at -33.5, giving 50%
        // progress; it carries no speed, so the ETA button shows infinity.
        TestDevice.fix(-33.45, 18.25, 5f);
        assertEquals(50, ((ProgressBar) nav.findViewById(R.id.progressBar)).getProgress());
        assertEquals("\u221e", text(nav, R.id.etaButton));

        // In navigator mode the coordinates label shows the destination, not the user.
        nav.findViewById(R.id.gpsCoordinates).performClick();
        assertEquals("-33°30'0.0\" / 18°15'0.0\"", text(nav, R.id.gpsCoordinates));
        nav.findViewById(R.id.gpsCoordinates).performClick();
        assertEquals("-33.5 / 18.25", text(nav, R.id.gpsCoordinates));

        before = sounds;
        // Being 0.00008° of latitude, about 9 m, from the point plays one more sound.
        TestDevice.fix(-33.50008, 18.25, 5f);
        assertEquals(1, sounds - before);

        nav.findViewById(R.id.shareButton).performClick();
        Intent share = shadowOf(nav).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // 0.50008 × 60 = 30.0048 gives 30', and 0.0048 × 60 = 0.288".
        assertEquals("I'm at\r\nLatitude: -33°30'0.288\"\r\nLongitude: 18°15'0.0\"\r\n"
                + "Map: http://maps.google.com/maps?q=-33.50008,18.25", share.getStringExtra(Intent.EXTRA_TEXT));
        // 0.0754 × 60 = 4.524 gives 4', and 0.524 × 60 = 31.44".
        assertEquals("-0°4'31.44\"", nav.decimalToDMS(-0.0754));
        nav.findViewById(R.id.mapButton).performClick();
        Intent map = shadowOf(nav).getNextStartedActivity();
        // The map button forwards the destination and the navigator action.
        assertEquals("-33.5", map.getStringExtra("destLatitude"));
        assertEquals("18.25", map.getStringExtra("destLongitude"));
        assertEquals("navigator", map.getStringExtra("action"));
        nav.onBackPressed();
        assertTrue(nav.isFinishing());
    }

    @Test
    public void settingsHoldTheDefaultsAndChangeWhatTheNavigatorDoes() {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Each of the six checkboxes and the minTimeSeconds list must hold its default, then each
        // is flipped so that the navigator opened below runs with every non-default value.
        String[] keys = {"liteTheme", "imperialSys", "networkLocation", "showOnLockScreen", "soundFx", "declinationCorrection"};
        boolean[] defaults = {false, false, true, false, true, true};
        for (int i = 0; i < keys.length; i++) {
            CheckBoxPreference preference = (CheckBoxPreference) settings.findPreference(keys[i]);
            assertEquals(keys[i], defaults[i], preference.isChecked());
            preference.setChecked(!defaults[i]);
        }
        ListPreference minTime = (ListPreference) settings.findPreference("minTimeSeconds");
        assertEquals("2000", minTime.getValue());
        minTime.setValue("5000");

        NavigatorLite nav = tapRow("Peak", "-33.5", "18.25", NavigatorLite.class);
        LocationManager locations = (LocationManager) nav.getSystemService(Context.LOCATION_SERVICE);
        // The new 5000 ms interval reaches the GPS request, networkLocation off leaves no network
        // listener, and showOnLockScreen sets the window flag.
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).stream().anyMatch(r -> r.getIntervalMillis() == 5000));
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(nav));
        assertFalse(shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(nav));
        assertTrue(shadowOf(nav.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED));
        TestDevice.fix(-33.4, 18.25, 5f, 10f);
        nav.findViewById(R.id.speedButton).performClick();
        // In imperial units, 36 km/h ≈ 22.37 mi/h and 11.09 km ≈ 6.89 mi; with soundFx off, no
        // player is created.
        assertEquals("22.37 mi/h", text(nav, R.id.displayTextView));
        assertEquals("6.89 mi", text(nav, R.id.distanceButton));
        assertEquals(0, sounds);
    }

    @Test
    public void squareButtonsMeasureOnTheirSmallerSide() {
        View share = open(NavigatorLite.class, "compass").findViewById(R.id.shareButton);
        View row = (View) share.getParent();
        // The button row is more than four times as wide as it is tall, so each square button
        // takes the row's height as its side.
        assertTrue(row.getWidth() / 4 > row.getHeight());
        assertEquals(row.getHeight(), share.getWidth());
        assertEquals(row.getHeight(), share.getHeight());
        // Measured alone with a fixed width and an unbounded height, the button still comes out
        // square.
        share.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertTrue(share.getMeasuredHeight() > 0);
        assertEquals(share.getMeasuredHeight(), share.getMeasuredWidth());
    }

    @Test
    public void aDeniedLocationPermissionIsNotAskedAgainOnResume() {
        // A denied fine-location permission leads to one request; pausing and resuming must not
        // ask again, so the last request stays the same object.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NavigatorLite nav = open(NavigatorLite.class, "compass");
        ShadowActivity.PermissionsRequest asked = shadowOf(nav).getLastRequestedPermission();
        nav.onPause();
        nav.onResume();
        assertSame(asked, shadowOf(nav).getLastRequestedPermission());
    }

    @Test
    public void aNewFixReplacesTheBestOneWhenNewerOrMoreAccurate() {
        NavigatorLite nav = open(NavigatorLite.class, "compass");
        // The reference fix is gps, accuracy 50, time 0; each case varies the time, the accuracy
        // or the provider.
        Location best = location("gps", 0, 50);
        assertSame(best, nav.getBetterLocation(best, null));
        // A fix more than two minutes newer wins even at 500 m, and one more than two minutes
        // older loses even at 5 m.
        assertNewer(nav, location("gps", 121000, 500), best);
        assertOlder(nav, location("gps", -121000, 5), best);
        // Within two minutes, a more accurate fix wins even when older, and equal accuracy goes by
        // time. A newer fix up to 100 m worse still wins from the same provider but not from
        // another one, and one 250 m worse loses.
        assertNewer(nav, location("gps", -1000, 40), best);
        assertNewer(nav, location("gps", 1000, 50), best);
        assertOlder(nav, location("gps", -1000, 50), best);
        assertNewer(nav, location("gps", 1000, 150), best);
        assertOlder(nav, location("network", 1000, 150), best);
        assertOlder(nav, location("gps", 1000, 300), best);
    }

    @Test
    public void altitudeIsTheMeanOfTheFourSlotsBeforeTheNewReading() {
        NavigatorLite nav = open(NavigatorLite.class, "compass");
        // Each result averages four slots of earlier readings: 100, 100, 100, 104 give 101 when
        // 108 arrives, then 100, 100, 104, 108 give 103.
        double[] readings = {100, 100, 100, 104, 108, 108};
        double[] means = {100, 100, 100, 100, 101, 103};
        for (int i = 0; i < readings.length; i++) {
            Location location = location("gps", 0, 5);
            location.setAltitude(readings[i]);
            assertEquals(means[i], nav.calculateAltitude(location), 1e-9);
        }
    }

    private static Location location(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        // Times are offsets from a fixed base, so negative offsets still give positive times.
        location.setTime(1000000 + time);
        location.setAccuracy(accuracy);
        return location;
    }

    private static void assertNewer(NavigatorLite nav, Location fix, Location best) {
        assertSame(fix, nav.getBetterLocation(fix, best));
    }

    private static void assertOlder(NavigatorLite nav, Location fix, Location best) {
        assertSame(best, nav.getBetterLocation(fix, best));
    }

    /** Saves a point, taps its row in the list and opens the screen that the tap starts. */
    private static NavigatorLite tapRow(String description, String latitude, String longitude, Class<? extends NavigatorLite> screen) {
        LocationsList list = LocationsListTest.save(description, latitude, longitude);
        ListView rows = (ListView) list.findViewById(R.id.listViewContainer);
        // Tapping a saved row starts a navigator screen, whose class follows the liteTheme
        // setting.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent tapped = shadowOf(list).getNextStartedActivity();
        assertEquals(screen.getName(), tapped.getComponent().getClassName());
        return Robolectric.buildActivity(screen, tapped).setup().get();
    }

    private static Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensorManager()).addSensor(sensor);
        return sensor;
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    private static void send(Sensor sensor, float... values) {
        // Delivers the event to every listener registered for this sensor.
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
    }

    private static int ring(Activity activity) {
        // Identifies the ring image by the drawable resource it was created from.
        return shadowOf(((ImageView) activity.findViewById(R.id.distanceBk)).getDrawable()).getCreatedFromResId();
    }

    private static NavigatorLite open(Class<? extends NavigatorLite> screen, String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("action", action);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}

/*
 * Robolectric tests of the Map screen. The first test opens it in navigator mode toward a point,
 * feeds fixes, and inspects the map's markers, polyline and camera through reflection, then works
 * the three info buttons and the options menu. The second opens it in compass mode with location
 * disabled and checks the one-time prompt, and that the sensor listener follows pause and resume.
 */
package com.dallelor.evo.gps2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.widget.Button;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @Test
    public void mapDrawsTheWayToTheDestination() {
        TestDevice.grantPermissions();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Map.class).putExtra("action", "navigator")
                .putExtra("destLatitude", "-33.5").putExtra("destLongitude", "18.25").putExtra("description", "Peak");
        Map map = Robolectric.buildActivity(Map.class, intent).setup().get();
        // The map's markers, polylines and camera target are read from private fields by
        // reflection.
        GoogleMap googleMap = ReflectionHelpers.getField(map, "googleMap");
        List<Marker> markers = ReflectionHelpers.getField(googleMap, "markers");
        // Before any fix, only the destination marker exists.
        assertEquals(1, markers.size());
        assertPoint(-33.5, 18.25, ReflectionHelpers.getField(markers.get(0), "position"));

        // The first usable fix adds a marker for the user and one line to the destination. Later
        // fixes update that line instead of adding another, and the camera follows the user while
        // centring is on.
        TestDevice.fix(-33.4, 18.25, 5f, 10f);
        assertEquals(2, markers.size());
        assertPoint(-33.4, 18.25, ReflectionHelpers.getField(markers.get(1), "position"));
        List<Polyline> lines = ReflectionHelpers.getField(googleMap, "polylines");
        assertEquals(1, lines.size());
        TestDevice.fix(-33.45, 18.25, 5f, 10f);
        assertEquals(1, lines.size());
        List<LatLng> points = ReflectionHelpers.getField((PolylineOptions) ReflectionHelpers.getField(lines.get(0), "options"), "points");
        assertPoint(-33.45, 18.25, points.get(0));
        assertPoint(-33.5, 18.25, points.get(1));
        assertPoint(-33.45, 18.25, ReflectionHelpers.getField(googleMap, "cameraTarget"));

        Button distance = (Button) map.findViewById(R.id.distanceButton);
        // The user is 0.05° of latitude from the destination, shown as 5.54 km; the speed of 10
        // reported with the fix shows as 10 m/s × 3.6 = 36.0 km/h.
        assertEquals("Distance: 5.54 km", distance.getText().toString());
        // Each click cycles distance, speed and ETA, then back to distance.
        distance.performClick();
        assertEquals("Speed: 36.0 km/h", distance.getText().toString());
        distance.performClick();
        assertTrue(distance.getText().toString().matches("ETA: \\d\\d:\\d\\d"));
        distance.performClick();
        assertEquals("Distance: 5.54 km", distance.getText().toString());

        Button center = (Button) map.findViewById(R.id.autoCenterButton);
        // Turning centring off swaps the button background and freezes the camera at its last
        // target; turning it back on jumps the camera to the newest fix.
        center.performClick();
        assertEquals("Center: off", center.getText().toString());
        assertEquals(R.drawable.rounded_button, shadowOf(center.getBackground()).getCreatedFromResId());
        TestDevice.fix(-33.47, 18.25, 5f);
        assertPoint(-33.45, 18.25, ReflectionHelpers.getField(googleMap, "cameraTarget"));
        center.performClick();
        assertEquals("Center: on", center.getText().toString());
        assertPoint(-33.47, 18.25, ReflectionHelpers.getField(googleMap, "cameraTarget"));

        Button type = (Button) map.findViewById(R.id.rotateMapsBtn);
        String[] names = {"Satellite", "Hybrid", "Normal", "Terrain"};
        int[] types = {GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_TERRAIN};
        // Each press moves to the next map type, in the order satellite, hybrid, normal, terrain.
        for (int i = 0; i < names.length; i++) {
            type.performClick();
            assertEquals(names[i], type.getText().toString());
            assertEquals(types[i], googleMap.getMapType());
        }

        // The options menu is built by hand on a RoboMenu so its settings item can be selected,
        // which must open PreferencesActivity.
        RoboMenu menu = new RoboMenu(map);
        map.onCreateOptionsMenu(menu);
        assertTrue(map.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
        assertEquals(PreferencesActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withNoProviderTheMapOpensAsksOnceAndRestsItsSensorWhilePaused() {
        // With location disabled, the screen shows a toast and requests permission once. Pausing
        // drops the sensor listener and resuming restores it, and the permission request is not
        // repeated.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        ActivityController<Map> controller = Robolectric.buildActivity(Map.class,
                new Intent(RuntimeEnvironment.getApplication(), Map.class).putExtra("action", "compass")).setup();
        Map map = controller.get();
        assertEquals("Please enable GPS provider and accept location permissions!", ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest asked = shadowOf(map).getLastRequestedPermission();
        SensorManager sensors = (SensorManager) map.getSystemService(Context.SENSOR_SERVICE);
        controller.pause();
        assertFalse(shadowOf(sensors).hasListener(map));
        controller.resume();
        assertTrue(shadowOf(sensors).hasListener(map));
        assertSame(asked, shadowOf(map).getLastRequestedPermission());
    }

    private static void assertPoint(double latitude, double longitude, LatLng point) {
        // Coordinates match to within 1e-6 degrees.
        assertEquals(latitude, point.latitude, 1e-6);
        assertEquals(longitude, point.longitude, 1e-6);
    }
}

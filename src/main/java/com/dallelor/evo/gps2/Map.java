package com.dallelor.evo.gps2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the current position as a rotating arrow. The "action" extra picks the mode: "compass" has
 * no destination and lets a long press save a point; any other value draws a line to the
 * destination from the intent.
 */
public class Map extends Activity implements LocationListener, SensorEventListener, OnMapReadyCallback {

    private String action;
    private LatLng destPoint;
    private float destLatitude, destLongitude;
    private GoogleMap googleMap;
    private Button distanceButton;

    private LocationManager locationManager;
    private String provider;
    /**
     * Time between location updates in milliseconds; onCreate replaces this with the stored
     * preference before any request is made.
     */
    private int updateMinTime = 400;

    private SensorManager mSensorManager;

    private boolean mapInit = false;
    private Marker currentMarker = null;
    private Polyline direction = null;
    /**
     * Added to the magnetic compass heading to get a heading from true north; stays 0 until the
     * first location fix computes it.
     */
    private float declination = 0f;
    private LatLng latLng = null;
    private GeomagneticField geoFld;
    private float degree = 0f;

    private boolean autoCenter = true;
    private double distance = 0;
    private String displayAction = "distance", eta;
    private double initialDistance = 0, speed = 0;
    private boolean imperial;
    // Set once onResume has asked for location, so that resuming after the answer asks no more.
    private boolean permissionAsked = false;

    public Map(){
        speed = 0;
        // Until a nonzero speed arrives, the ETA shows the infinity sign.
        this.eta= Character.toString('\u221e'); // infinite
        imperial = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // The permission request returns at once; the location updates below are registered
        // without waiting for the answer.
        if ((ContextCompat.checkSelfPermission(this, // request permission when it is not granted.
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, // request permission when it is not granted.
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) ) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    1);
        }

        // Must be non-null, since equals is called on it in onLocationChanged and onMapReady.
        action = getIntent().getStringExtra("action");
        distanceButton = (Button)findViewById(R.id.distanceButton);

        // get settings from preferencesActivity or default if it is first time user
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        imperial = sharedPref.getBoolean("imperialSys", false);
        // Stored as a string preference, so a non-numeric value throws here; 2000 ms is used when
        // it was never set.
        updateMinTime = Integer.parseInt(sharedPref.getString("minTimeSeconds", "2000"));

        locationManager = (LocationManager) Map.this.getSystemService(Context.LOCATION_SERVICE);
        provider = getProviderName();
        try{
            // Minimum distance 0, so updates are limited only by time. Throws when provider is null
            // or permission is missing; the toast is shown instead.
            locationManager.requestLocationUpdates(provider, updateMinTime, 0, this);
            Boolean useNetworkLocation = sharedPref.getBoolean("networkLocation", true);
            // Both providers report to the same onLocationChanged, so network and best-provider fixes
            // interleave.
            if (useNetworkLocation) locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, updateMinTime, 0, this);
        }catch(Exception ex){
            Toast.makeText(this, "Please enable GPS provider and accept location permissions!", 2000).show();
        }

        // managing rotation monitoring, for movement of marker based on compass data
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // get a reference to the map fragment and call back for when the map is ready
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // googleMap stays null until onMapReady, so the location and sensor callbacks return early
        // until then.
        mapFragment.getMapAsync(this);

    }

    // get the best location provider
    private String getProviderName() {
        LocationManager locationManager = (LocationManager) Map.this.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM); // Chose your desired power consumption level.
        criteria.setAccuracy(Criteria.ACCURACY_FINE); // Choose your accuracy requirement.
        criteria.setSpeedRequired(true); // Chose if speed for first location fix is required.
        criteria.setAltitudeRequired(false); // Choose if you use altitude.
        criteria.setBearingRequired(true); // Choose if you use bearing.
        criteria.setCostAllowed(false); // Choose if this provider can waste money :-)

        // only enabled providers are considered
        return locationManager.getBestProvider(criteria, true); // Returns the name of the provider that best meets the given criteria..
    }


    /**
     * cycle through the map types and show the new type on the button
     */
    public void rotateMaps(View v){
        if(googleMap == null) return;

        int mapType = googleMap.getMapType();

        // btn states terrain->satellite->hybrid->normal->terrain
        Button toggleBtn = (Button)findViewById(R.id.rotateMapsBtn);

        if(mapType== GoogleMap.MAP_TYPE_TERRAIN) {                               // TERRAIN -> SATELLITE
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            toggleBtn.setText("Satellite");
        }
        else if(mapType==GoogleMap.MAP_TYPE_SATELLITE) {                         // SATELLITE -> HYBRID
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            toggleBtn.setText("Hybrid");
        }
        else if(mapType==GoogleMap.MAP_TYPE_HYBRID) {                            // HYBRID -> NORMAL
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            toggleBtn.setText("Normal");
        }
        else if(mapType == GoogleMap.MAP_TYPE_NORMAL){                           // NORMAL -> TERRAIN
            googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            toggleBtn.setText("Terrain");
        }

    }
    /**
     * default method called when current location changes. Once the map is ready it
     * updates the current marker position, the direction line and the displayed values.
     */
    @Override
    public void onLocationChanged(Location location) {

            // Stored before the map check so that the first marker can be placed at the latest fix
            // once the map is ready.
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // Tells onSensorChanged that latLng is set and a marker may be created.
            mapInit = true;

        if(googleMap==null) return;

        autoCenter();
        if (mapInit) {
            if (currentMarker != null) {
                currentMarker.setPosition(latLng);
            } else {
                currentMarker = googleMap.addMarker(new MarkerOptions().position(latLng)
                        .title("My position")
                        .rotation(degree)
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_arrow)));
            }
        }

        // The old line is removed on every fix, so only one direction line exists at a time.
        if(direction!=null) direction.remove();

        // Compass mode has no destPoint, so no line is drawn.
        if(!action.equals("compass")){
            direction = googleMap.addPolyline(new PolylineOptions().
                    add(latLng, destPoint)
                    .width(5)
                    .color(Color.BLUE)
                    .geodesic(true));
        }

        // If this throws, the previous declination is kept.
        try{
            geoFld = new GeomagneticField(
                    (float) location.getLatitude(),
                    (float) location.getLongitude(),
                    (float) location.getAltitude(),
                    System.currentTimeMillis()
            );
            declination = geoFld.getDeclination();
        }catch(IndexOutOfBoundsException ex){}

        // Uses the destination set in onMapReady; in compass mode both coordinates are still 0.
        distance = getDistance((float) location.getLatitude(), (float)location.getLongitude(),destLatitude,destLongitude);
        // Truncates to two decimals: 12.3456 km becomes 12.34 km.
        distance = Math.floor(distance*100)/100;
        // Converts m/s to km/h: 5 m/s becomes 18.0 km/h.
        speed =  location.getSpeed()*3.6;
        // The ETA is computed before speed is rounded, so it uses the unrounded value.
        eta = getEta(location, speed);
        speed = Math.round(speed*10)/10.0;

        updateDisplay();
    }
    /**
     * Values are stored in metric units; the imperial conversion happens only for display.
     */
    public void updateDisplay(){
        String speedStr = String.valueOf(speed) + " km/h";
        String distanceStr = String.valueOf(distance)+" km";
        String etaStr = String.valueOf(eta);

        if(imperial){
            // Example: 18 km/h times 0.621371192 is about 11.18 mi/h after rounding to two
            // decimals.
            speedStr = String.valueOf(Math.round(speed * 0.621371192*100)/100.0) + " mi/h";
            distanceStr = String.valueOf(Math.round(distance * 0.621371192*100)/100.0)+" mi";
        }

        if(displayAction=="distance"){
            distanceButton.setText("Distance: "+distanceStr);
        }
        if(displayAction=="speed"){
            distanceButton.setText("Speed: "+speedStr);
        }
        if(displayAction=="eta"){
            distanceButton.setText("ETA: "+etaStr);
        }
    }

    // return the estimated time of arrival, based on the speed and distance
    public String getEta(Location location, double speed){
        if( speed!= 0){
            long etaMs = (long) (distance / speed * 60*60*1000);
            // Shows only the clock time in 24-hour form, so an arrival more than a day away shows
            // just the hour and minute.
            SimpleDateFormat df = new SimpleDateFormat("HH:mm");

            etaMs = System.currentTimeMillis() + etaMs;
            eta = df.format(new Date(etaMs));
            return eta;
        }
        return Character.toString('\u221e'); // infinite
    }

    // toggle between distance, speed and ETA on button press
    public void toggleDistance(View v){
        if(displayAction=="distance") displayAction = "speed";
        else if(displayAction == "speed") displayAction = "eta";
        else if(displayAction == "eta") displayAction = "distance";
        updateDisplay();

    }

    //get distance in km between 2 coordinates
    public float getDistance(float srcLat, float srcLng, float destLat, float destLng){
        Location src= new Location("");
        src.setLatitude(srcLat);
        src.setLongitude(srcLng);

        Location dest = new Location("");
        dest.setLatitude(destLat);
        dest.setLongitude(destLng);

        return src.distanceTo(dest)/1000;
    }


    // constantly auto center to current position If autocenter initiated
    private void autoCenter() {
        if(googleMap==null) return;

        if (autoCenter && latLng != null) {
            CameraUpdate center = CameraUpdateFactory.newLatLngZoom(latLng, 17);
            googleMap.animateCamera(center);
        }
    }

    // toggle auto center button status
    public void toggleAutoCenter(View v) {
        Button autoCenterButton = (Button) findViewById(R.id.autoCenterButton);
        if (autoCenter) {
            autoCenterButton.setBackgroundResource(R.drawable.rounded_button);
            autoCenterButton.setText(getString(R.string.centeroff));
            autoCenter = false;

        } else {
            autoCenterButton.setBackgroundResource(R.drawable.rounded_button_active);
            autoCenterButton.setText(getString(R.string.centeron));
            autoCenter = true;
            autoCenter();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, PreferencesActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        Toast.makeText(this, provider + " provider is enabled!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProviderDisabled(String provider) {
        Toast.makeText(this, provider + " provider is disabled!", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // request permission when it is not granted, once: the answer itself resumes the activity.
        if (!permissionAsked && ((ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, // request permission when it is not granted.
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED))) {
            permissionAsked = true;
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                1);
        }
        try{
            // Throws when provider is null or permission is missing; the toast is shown instead.
            locationManager.requestLocationUpdates(provider, updateMinTime, 0, this);
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("networkLocation", true)) locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, updateMinTime, 0, this);
        }catch(Exception ex){
            Toast.makeText(this, "Please enable GPS provider and accept location permissions!", 2000).show();
        }
        // onResume also follows onCreate, so the sensor is registered only here and released in
        // onPause. A fast delay rate keeps the arrow rotation smooth.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // removeUpdates drops every request for this listener, both the best provider and the
        // network one; onResume makes both again. The orientation sensor rests until then too.
        locationManager.removeUpdates(this);
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        locationManager.removeUpdates(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if(googleMap == null) return;

        // Azimuth in degrees from magnetic north; adding declination can push it past 360 or below
        // 0, e.g. 350 + 15 = 365.
        degree = event.values[0];// get the angle around the z-axis rotated
        degree += declination;

        // mapInit ensures latLng is already set before a marker is created here.
        if (mapInit) { // if the map has been inited
            if(currentMarker!=null) currentMarker.setRotation(degree);
            else currentMarker=googleMap.addMarker(new MarkerOptions().position(latLng)
                    .title(getString(R.string.myposition))
                    .rotation(degree)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_arrow)));
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


    /**
     * This call back method will be triggered when the Map fragment is ready. Here we can init elements.
     * We can also set up the savePoint by long pressing ( google map event).
     */
    @Override
    public void onMapReady(GoogleMap gMap) {

        googleMap = gMap;

        Intent intent = getIntent();
        String destLatitude = intent.getStringExtra("destLatitude");
        String destLongitude = intent.getStringExtra("destLongitude");
        String description = intent.getStringExtra("description");
        if (googleMap != null) {

            // Non-compass modes need destLatitude and destLongitude extras as numeric strings; a
            // null or non-numeric value throws here.
            if(!action.equals("compass")) {
                this.destLatitude = Float.valueOf(destLatitude);
                this.destLongitude = Float.valueOf(destLongitude);
                this.destPoint = new LatLng(this.destLatitude, this.destLongitude);
                googleMap.addMarker(new MarkerOptions().position(destPoint).title(description));

                CameraUpdate center = CameraUpdateFactory.newLatLngZoom(destPoint, 17);
                googleMap.animateCamera(center);
            }
            else distanceButton.setVisibility(View.INVISIBLE); // if COMPASS mode is on

            googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            googleMap.getUiSettings().setZoomGesturesEnabled(true);
            // Keeps the map north-up, so the arrow's rotation in degrees from north matches the
            // map.
            googleMap.getUiSettings().setRotateGesturesEnabled(false);
            if(action.equals("compass")) {
                Toast toast = Toast.makeText(this, "Tap and hold on map to save position!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                // A long press passes the point to SavePoint as strings and closes this map.
                googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                    @Override
                    public void onMapLongClick(LatLng point) {

                        Intent intent = new Intent(com.dallelor.evo.gps2.Map.this, SavePoint.class);
                        intent.putExtra("action", "saveFromMap");
                        intent.putExtra("latitude", String.valueOf(point.latitude));
                        intent.putExtra("longitude", String.valueOf(point.longitude));
                        startActivity(intent);
                        finish();
                    }
                });
            }
        } else {
            Toast.makeText(this, "Map is not available!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}

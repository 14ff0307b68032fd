/*
 * Lets the user store a named point in one of three ways: typed by hand, passed in from a long
 * press on the map, or taken from the device's current position. The "action" intent extra picks
 * the mode in onCreate, and the same value later decides whether onResume, onPause and onStop
 * touch location updates. In current-position mode a progress dialog waits for onLocationChanged
 * to fill the hidden coordinate fields. Pressing save runs showAlert, which validates the fields
 * and, when they are valid, forwards them to LocationsList with action "save"; the map button
 * opens Map in compass mode instead.
 */
package com.dallelor.evo.gps2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SavePoint extends Activity implements LocationListener, View.OnClickListener {

    /**
     * The last fix, stored as floats; a float keeps only about seven significant digits, so the
     * text written to the fields is rounded from the provider's double.
     */
    private float currentLatitude, currentLongitude;

    private EditText descriptionFld, latitudeField, longitudeField;
    /**
     * Created only in current-position mode, the only mode that requests updates and so reaches
     * onLocationChanged, where it is dismissed.
     */
    private ProgressDialog pd;
    private TextView accuracyTextView;

    private LocationManager locationManager;
    /**
     * Stays null in the hand and map modes, and also when no enabled provider meets the criteria;
     * both request sites check it before use.
     */
    private String provider = null;
    private String action;
    /**
     * Rebuilt on each showAlert call, but started only when validation passes.
     */
    private Intent saveIntent;
    // Set once onResume has asked for location, so that resuming after the answer asks no more.
    private boolean permissionAsked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_point);

        // Asks for both location permissions when either is missing; the answer comes back
        // asynchronously, so the update requests further down may still throw and land in their
        // catch.
        if ((ContextCompat.checkSelfPermission(this, // request permission when it is not granted.
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, // request permission when it is not granted.
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) ) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    1);
        }

        // Storage permissions are requested with the same request code 1 as the location ones.
        if ((ContextCompat.checkSelfPermission(this, // request permission when it is not granted.
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, // request permission when it is not granted.
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) ) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    1);
        }

        // Get the action (manual, saveFromMap or save from current position)
        Intent intent = getIntent();
        // "manual" and "saveFromMap" select the editable modes; any other value falls into the
        // current-position branch below.
        action = intent.getStringExtra("action");

        latitudeField = (EditText) findViewById(R.id.latitudeFld);
        longitudeField = (EditText) findViewById(R.id.longitudeFld);
        accuracyTextView = (TextView) findViewById(R.id.accuracyFld);

        descriptionFld = (EditText) findViewById(R.id.description);
        TextView explaining = (TextView) findViewById(R.id.savePointActivity);

        // No fix is taken in these two modes, so the accuracy line is hidden and the coordinate
        // fields are left editable.
        if(action.equals("manual") || action.equals("saveFromMap")){
            accuracyTextView.setVisibility(View.GONE);

            latitudeField.setEnabled(true);
            longitudeField.setEnabled(true);

            if(!action.equals("saveFromMap")){
                explaining.setText(getString(R.string.entercoordinates));
            }
            else {
                // Map's long-press listener supplies these extras as String.valueOf of the pressed
                // point's doubles, so the fields arrive already filled but can still be edited.
                explaining.setText(getString(R.string.savefrommap));
                //setup location coordinates
                intent = getIntent();
                String destLatitude = intent.getStringExtra("latitude");
                String destLongitude = intent.getStringExtra("longitude");
                latitudeField.setText(destLatitude);
                longitudeField.setText(destLongitude);
            }

            // The map button is removed when isOnline finds no connected or connecting network.
            if(!isOnline()) findViewById(R.id.getFromMap).setVisibility(View.GONE);
        }
        else {
            explaining.setText(getString(R.string.savelocation));
            try {
                locationManager = (LocationManager) SavePoint.this.getSystemService(Context.LOCATION_SERVICE);
                provider = getProviderName();
                // Minimum time 400 ms and distance 0, so updates are limited only by time; a null
                // provider skips this request, but the network request below can still run.
                if(provider !=null) locationManager.requestLocationUpdates(provider, 400, 0, this);
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                // The preference defaults to true, so network updates are requested unless the
                // user turned them off.
                Boolean useNetworkLocation = sharedPref.getBoolean("networkLocation", true);
                if (useNetworkLocation) locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 400, 0, this);
            } catch (Exception e) {
                Toast.makeText(this, "Please enable GPS provider and accept location permissions!", 2000).show();
            }
            // The fields are hidden but still used: onLocationChanged writes into them and
            // showAlert reads them, so save works once a fix has arrived.
            latitudeField.setEnabled(false);
            latitudeField.setVisibility(View.GONE);
            longitudeField.setEnabled(false);
            longitudeField.setVisibility(View.GONE);
            findViewById(R.id.label1).setVisibility(View.GONE);
            findViewById(R.id.label2).setVisibility(View.GONE);
            findViewById(R.id.getFromMap).setVisibility(View.GONE);

            // The indeterminate dialog blocks the screen until the first fix; cancelling it
            // finishes the activity without saving.
            pd = ProgressDialog.show(SavePoint.this, "", getString(R.string.waitinggps), true);
            pd.setCancelable(true);

            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        }

        // Both buttons share onClick, which tells them apart by view id.
        findViewById(R.id.saveBtn).setOnClickListener(this);
        findViewById(R.id.getFromMap).setOnClickListener(this);
    }

    // get the best location provider
    private String getProviderName() {
        LocationManager locationManager = (LocationManager) SavePoint.this.getSystemService(Context.LOCATION_SERVICE);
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

    @Override
    public void onClick(View v) {

        if(v.getId()==R.id.saveBtn) {            // SAVE BTN
            final String descriptionTxt = descriptionFld.getText().toString();
            showAlert(descriptionTxt);
        }
        if(v.getId()==R.id.getFromMap){         // MAP BTN - opens the map to pick a position

            // In compass mode a long press on Map starts SavePoint again with action "saveFromMap"
            // and the pressed coordinates; finishing here keeps this instance off the back stack.
            Intent mapActivity = new Intent(SavePoint.this, com.dallelor.evo.gps2.Map.class);
            mapActivity.putExtra("action", "compass");
            startActivity(mapActivity);
            finish();
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        try{
            // Runs on every fix, not only the first, because updates keep arriving every 400 ms or
            // so.
            pd.dismiss();
        }catch(IndexOutOfBoundsException ex){
            System.err.println("Caught IOException: " + ex.getMessage());
        }


        // These writes go to hidden fields in current-position mode; they are what showAlert later
        // validates and sends.
        currentLatitude = (float) location.getLatitude();
        currentLongitude = (float) location.getLongitude();
        latitudeField.setText(String.valueOf(currentLatitude));
        longitudeField.setText(String.valueOf(currentLongitude));

        // The cast truncates, so an accuracy of 12.8 m is shown as 12 m.
        int acc = (int)location.getAccuracy();
        accuracyTextView.setText(getString(R.string.acc)+": "+ acc +" m");
    }

    // Save the point if all fields are valid, otherwise show a warning dialog
    public void showAlert(String description) {

        // The intent is filled before validation and carries the raw field text, not the float
        // fields.
        saveIntent = new Intent(SavePoint.this, LocationsList.class);
        saveIntent.putExtra("description", description);
        saveIntent.putExtra("latitude", latitudeField.getText().toString());
        saveIntent.putExtra("longitude", longitudeField.getText().toString());
        saveIntent.putExtra("action", "save");

        // The description and both coordinates must be non-empty, and both coordinates must parse
        // as doubles; only parsing is checked, so for example 200 passes as a latitude.
        if( description.isEmpty() || latitudeField.getText().toString().isEmpty() ||
                longitudeField.getText().toString().isEmpty() ||
                isNumeric(longitudeField.getText().toString()) == false ||
                isNumeric(latitudeField.getText().toString()) == false) {
            // The dialog's only button just closes it, leaving the user on this screen to correct
            // the fields.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.warning))
                    .setMessage(getString(R.string.getvalid))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        else {
            // finish is called before startActivity, but the start still happens because finish
            // only schedules the close.
            finish();
            startActivity(saveIntent);
        }
    }



    /**
     * Method to verify if the fields edittexts are numbers. If they are not it will be false
     *
     * @param str text to check
     * @return true if str is numeric and false if it is not
     */
    public static boolean isNumeric(String str) {
        try {
            // Double.parseDouble ignores surrounding whitespace and also accepts forms such as
            // "1e3", "NaN" and "Infinity", so all of these count as numeric.
            Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only current-position mode requested updates and set locationManager, so the other two
        // modes skip it; the same condition is repeated in onPause and onResume.
        if(!(action.equals("manual") || action.equals("saveFromMap") )) locationManager.removeUpdates(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // removeUpdates drops every request for this listener, both the best provider and the
        // network one, so onResume has to make both again.
        if(!(action.equals("manual") || action.equals("saveFromMap") )) locationManager.removeUpdates(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Repeats onCreate's mode test, so hand and map entry never start location updates.
        if(!(action.equals("manual") || action.equals("saveFromMap") )){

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
                // As in onCreate, a null provider is skipped and the network request still made.
                // Throws when permission is missing; the toast is shown instead.
                if(provider !=null) locationManager.requestLocationUpdates(provider, 400, 0, this);
                // Re-reads the preference on each resume, so a change made while paused applies
                // here.
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("networkLocation", true)) locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 400, 0, this);
            }catch(Exception ex){
                Toast.makeText(this, "Please enable GPS provider and accept location permissions!", 2000).show();
            }
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onProviderEnabled(String provider) {
        Toast.makeText(this, provider + " provider is enabled!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProviderDisabled(String provider) {
        Toast.makeText(this, provider + " provider is disabled!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true only when an active network exists and is connected or connecting; a null
     * active network means offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
}

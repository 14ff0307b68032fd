/*
 * Runs one screen that guides the user to a destination coordinate, or works as a plain compass
 * when the intent's action is "compass". Location readings reach onLocationChanged, which drops
 * readings whose accuracy is 300 m or worse and keeps the better of the old and new one. From that
 * location it updates distance, bearing, speed, arrival time, altitude and the coordinate or
 * address line, then calls updateDisplay. Sensor events turn the dial and the destination arrow
 * and raise a magnetic-interference alert; both paths share currentDegree and bearing. onCreate
 * must run first, and onResume, onPause and onStop register or remove the listeners and release
 * the torch camera.
 */
package com.dallelor.evo.gps2;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallelor.evo.gps2.utils.ResizeAnimation;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import junit.framework.Assert;

/**
 * The activity is its own location, sensor and click listener, so this one instance is handed to
 * LocationManager, SensorManager and each button, and all callbacks write to the fields below.
 */
public class NavigatorLite extends Activity implements LocationListener, SensorEventListener, View.OnClickListener {
	
	private SensorManager mSensorManager;
	
	private TextView gpsCoordinatesField;
	private TextView fieldLabel;
	private TextView directionField;
	private TextView displayField;
	private TextView declinationTextView;
	
	private TextView sunsetTime;
	private TextView sunriseTime;
	private TextView sunriseLabel;
	private TextView sunsetLabel;
	
	private ImageView arrow;
	private View compass;
	private ImageView roundDisplay;
	
	private Button shareButton;
	private Button mapButton;
	private Button sunButton;
	private Button flashLightButton;
	private String provider;
	private ProgressBar mProgress;
	
	/**
	 * Selects which value the large field shows. It only ever holds the literals "distance",
	 * "speed" or "eta"; onClick and rotateDisplays assign them and updateDisplay compares them.
	 */
	private String   displayAction = "distance";
	
	/**
	 * Set the first time the floored distance drops below 0.01 km. Nothing in this class clears
	 * it, so the arrival sound plays at most once per activity instance.
	 */
	private boolean arrived = false;
	
	/**
	 * Two minutes in milliseconds. getBetterLocation uses it to let a much newer reading win, or a
	 * much older one lose, regardless of accuracy.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	private LocationManager locationManager;
	  
	/**
	 * Last rotation given to the dial: the negated heading in degrees. Each new RotateAnimation
	 * starts from here, so the dial turns on from where the last animation left it.
	 */
	private float currentDegree = 0f;
	
	/**
	 * Destination parsed from the intent extras in onCreate; in compass mode both are 0.
	 */
	private float destLatitude;
	private float destLongitude;
	/**
	 * oldLatitude/oldLongitude and currentLatitude/currentLongitude are only written when there is
	 * no magnetometer, where the last two readings give the heading.
	 */
	private float oldLatitude;
	private float oldLongitude;
	private float currentLatitude;
	private float currentLongitude;
	/**
	 * Bearing from the current position to the destination, 0 to 360 degrees. The compass branches
	 * reset it to 0 so the arrow follows the dial.
	 */
	private float bearing;
	
	private String action = "navigator";
	/**
	 * Distance in km, floored to two decimals once a reading is accepted. initialDistance holds
	 * the first such distance and is the base of the progress bar.
	 */
	private double distance = 0;
	private double initialDistance = 0;
	/**
	 * Speed in km/h rounded to one decimal. eta holds the arrival clock time "HH:mm", or a
	 * one-character placeholder while speed is zero.
	 */
	private double speed = 0;
	private String eta = Character.toString ((char) 0x221E);
	
    /**
     * Built once from the first accepted reading. Until then declination stays 0, so the heading
     * correction has no effect.
     */
    private GeomagneticField geoFld = null;
	private float  declination = 0;
    private Geocoder geocoder = null;
    private boolean imperial = false;
    private  boolean showOnLockScreen = false;
    /**
     * Mode of the coordinate line: "address", "currentDeg", "currentDec", "destinationDeg" or
     * "destinationDec". changeGPSCoordinates cycles it and onLocationChanged redraws the line in
     * that mode.
     */
    private String showDestinationCoordinates = "address";
    private Location currentLocation = null;
    /**
     * Minimum interval between location updates in milliseconds, passed straight to
     * requestLocationUpdates.
     */
    private int updateMinTime  = 2000;
    /**
     * Exactly one of these three flags is true at a time. rotateDisplays them in turn to choose
     * what the small declination line and the direction field show.
     */
    private boolean showDeclination = true;
    private boolean showMicroTesla = false;
    private boolean showAltitude = false;
    private boolean loading = false;
    /**
     * Accuracy radius of the latest reading in meters, truncated to an int; the "ACC" label shows
     * it.
     */
    private int accuracy;
    private boolean declinationCorrection;
    private String oldStreetTxt = null;
    private String streetTxt = null;
    private boolean soundFx = true;
    private boolean magneticAlert = true;
    private boolean isConnected = false;
    private boolean networkLocation = false;
	private SunriseSunsetCalculator sunCalculator;
	/**
	 * Sunrise and sunset text, computed once from the first location (isSunsetGet). isSunOpened
	 * tells whether showSunrise's panel is open.
	 */
	String officialSunrise = "";
	String officialSunSet = "";
	boolean isSunsetGet = false;
	boolean isSunOpened = false;
	/**
	 * Width of the round background saved just before the sun panel widens it, so closing can
	 * restore it.
	 */
	private int roundDisplayWidth;
	private double altitude = 0;
	/**
	 * Four-slot ring of recent altitudes used by calculateAltitude; altCounter is the slot last
	 * written.
	 */
	private double[] altArray;
	private int altCounter = 0;
	private String description;
	private ProgressDialog pd;
	/**
	 * Static, so the font asset is loaded once per process and reused by later instances.
	 */
	private static Typeface customTypeface;
	private boolean isLightOn = false;
	private Camera camera = null;
	private Camera.Parameters params = null;
	private boolean hasMagnetometer = true;
	// Set once onResume has asked for location, so that resuming after the answer asks no more.
	private boolean permissionAsked = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        
        // Both permission requests use request code 1. Requests are answered asynchronously, so
        // the location registration further down can still run without permission and end in its
        // catch block.
        if (ContextCompat.checkSelfPermission( this, permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED
        		  || ContextCompat.checkSelfPermission( this, permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
        		    ActivityCompat.requestPermissions( this, new String[] { permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION }, 1);      	
        }
        	
        if (ContextCompat.checkSelfPermission( this, permission.CAMERA ) != PackageManager.PERMISSION_GRANTED) {
        		    ActivityCompat.requestPermissions( this, new String[] { permission.CAMERA }, 1);      	
        }
       
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        showOnLockScreen = prefs.getBoolean("showOnLockScreen",false);     
        

        // The lock-screen flag depends on the preference, while keep-screen-on is always set for
        // this screen.
        if (showOnLockScreen)
        {
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
         
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        setContentView(R.layout.activity_navigator_lite);
        
        initialDistance = 0;
        
        // displayAction starts as "distance", so the distance button gets the highlight the other
        // two buttons just lost.
        resetButtonColors();
        
        Button b = (Button)findViewById(R.id.distanceButton);
        b.setBackgroundColor(android.graphics.Color.DKGRAY);
        
        roundDisplay = (ImageView) findViewById(R.id.distanceBk);
	        
       
    	imperial = prefs.getBoolean("imperialSys",false);
        soundFx = prefs.getBoolean("soundFx",true);
        declinationCorrection = prefs.getBoolean("declinationCorrection",true);
        // The preference is stored as a string and parsed here; a non-numeric value throws
        // NumberFormatException. The default "2000" means updates at most every two seconds.
        updateMinTime = Integer.parseInt(prefs.getString("minTimeSeconds","2000"));       
        geocoder = new Geocoder(this, Locale.getDefault());
        description = "";
        String latitude ="0";
        String longitude ="0";
        	      
        Intent intent = getIntent();
        // Any action other than "compass" is treated as navigation mode; many later branches call
        // action.equals on this value.
        action = intent.getStringExtra("action");
        
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Without a magnetometer, onLocationChanged turns the dial from the movement between
        // readings instead of from sensor events. The dialog's button only closes it.
        if (null == mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)) {
            // No magnetometer: warn the user and fall back to GPS-based heading.
        	hasMagnetometer = false;
        	
        	 new AlertDialog.Builder(this)
             .setTitle(getString(R.string.warning))
             .setMessage(getString(R.string.nomagnetometer))
             .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                     
                 }
             })
             .setIcon(android.R.drawable.ic_dialog_alert)
             .show();        	
        }
        	
        
        // Navigation mode shows a blocking progress dialog until the first reading with accuracy
        // under 300 m arrives; onLocationChanged dismisses it.
        if (!action.equals("compass"))
        {       
        	loading = true;
			pd = ProgressDialog.show(this, "", getString(R.string.waitinggps), true);     
			pd.setCancelable(true);
			
			// Cancelling the wait releases the views' drawing caches and finishes the activity,
			// like onBackPressed, but also covers the sun views.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    @Override
			    public void onCancel(DialogInterface dialog) {
	    		    arrow.destroyDrawingCache();
	    		    compass.destroyDrawingCache();
	    		    gpsCoordinatesField.destroyDrawingCache();
	    		    displayField.destroyDrawingCache();
	    		    directionField.destroyDrawingCache();
	    		    fieldLabel.destroyDrawingCache();
    	        	declinationTextView.destroyDrawingCache();
	    		    shareButton.destroyDrawingCache();
	    		    mapButton.destroyDrawingCache();
	    		    sunButton.destroyDrawingCache();
	    		    sunsetLabel.destroyDrawingCache();
	    		    sunsetTime.destroyDrawingCache();
	    		    sunriseLabel.destroyDrawingCache();
	    		    sunriseTime.destroyDrawingCache();
			        	System.gc();
			        	Runtime.getRuntime().gc();	
			        	finish();
			    }
			});
			
    		// The description extra may carry several parts separated by "|"; only the first is
    		// shown. For example "Home|note" gives "Home"; with no "|" the whole string is used.
    		String description_full = intent.getStringExtra("description");
    		String[] description_array = description_full.split("\\|",-1);
    		description = description_array[0];
    		
        	latitude = intent.getStringExtra("latitude");
        	longitude = intent.getStringExtra("longitude");      	
       
        }      
        
        // In compass mode both strings are still "0", so distance and bearing are measured to 0,0,
        // but their views are hidden below.
        destLatitude = Float.valueOf(latitude);
        destLongitude = Float.valueOf(longitude);
        
        gpsCoordinatesField = (TextView) findViewById(R.id.gpsCoordinates);
        displayField = (TextView) findViewById(R.id.displayTextView);
        directionField = (TextView) findViewById(R.id.directionTextView);     
        
        declinationTextView = (TextView) findViewById(R.id.declinationTextView);
       
        Typeface tf = getCustomTypeface();
        displayField.setTypeface(tf);        
        directionField.setTypeface(tf);
        declinationTextView.setTypeface(tf);
      
        sunsetTime = (TextView)findViewById(R.id.sunsetTime);
        sunriseTime = (TextView)findViewById(R.id.sunriseTime);
        sunsetLabel = (TextView)findViewById(R.id.sunsetLabel);
        sunriseLabel = (TextView)findViewById(R.id.sunriseLabel);
        
        // The sunrise and sunset views start fully transparent; showSunrise makes them visible
        // when the panel opens.
        sunsetTime.setAlpha(0);
        sunriseTime.setAlpha(0);
        sunsetLabel.setAlpha(0);
        sunriseLabel.setAlpha(0);
        
        sunsetTime.setTypeface(tf);
        sunriseTime.setTypeface(tf);
        sunsetLabel.setTypeface(tf);
        sunriseLabel.setTypeface(tf);
              
 
		// updateDisplay reads displayField, declinationTextView, action and the three action
		// buttons, so those must be set before this call. arrow and compass are not used there and
		// are bound after it.
		this.updateDisplay();

		arrow = (ImageView) findViewById(R.id.arrowCompass);
		compass = findViewById(R.id.compassDial);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		
		try
		{
		// A null provider or a missing permission throws here and only shows a toast. Updates then
		// start only when onResume registers again.
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);	
		
		// Picks a provider with fine accuracy, speed, altitude and bearing, medium power and no
		// cost. The flag true limits the choice to enabled providers.
		provider = getProviderName();
		locationManager.requestLocationUpdates(provider, this.updateMinTime, 0, this);	
		
		// Network updates go to the same listener as the other provider; getBetterLocation then
		// chooses between the two sources.
		networkLocation = prefs.getBoolean("networkLocation",true);
		if (networkLocation)
		{
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, this.updateMinTime, 0, this);
		}
		}
		catch (Exception ex)
		{
			Toast.makeText(this, "Please enable GPS provider and accept location permissions!",2000).show();
		}
		
		Button distanceButton = (Button)findViewById(R.id.distanceButton);
		distanceButton.setOnClickListener(this);
		
		Button speedButton = (Button)findViewById(R.id.speedButton);
		speedButton.setOnClickListener(this);
		
		Button etaButton = (Button)findViewById(R.id.etaButton);
		etaButton.setOnClickListener(this);
		
		
		// The share button appears after the first accepted reading in navigation mode, and the
		// sun button after the first reading of any accuracy. The map button appears only if a
		// network is up at this moment.
		shareButton = (Button)findViewById(R.id.shareButton);
		shareButton.setOnClickListener(this);
		shareButton.setVisibility(View.INVISIBLE);
		
		mapButton = (Button)findViewById(R.id.mapButton);
		mapButton.setOnClickListener(this);
		mapButton.setVisibility(View.INVISIBLE);
		
		sunButton = (Button)findViewById(R.id.sunButton);
		sunButton.setOnClickListener(this);
		sunButton.setVisibility(View.INVISIBLE);
		
		flashLightButton = (Button)findViewById(R.id.flashLight);
		flashLightButton.setOnClickListener(this);
		if(!getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			flashLightButton.setVisibility(View.INVISIBLE);
        }
		
		if (this.isOnline())
		{
			mapButton.setVisibility(View.VISIBLE);
		}
		
		
		distanceButton.setTypeface(tf);
		speedButton.setTypeface(tf);
		etaButton.setTypeface(tf);
		
		// Compass mode hides the distance, speed and ETA controls, the large field, its background
		// and its label.
		if (action.equals("compass"))
		{
			distanceButton.setVisibility(View.INVISIBLE);
			speedButton.setVisibility(View.INVISIBLE);
			etaButton.setVisibility(View.INVISIBLE);
			displayField.setVisibility(View.INVISIBLE);
			
			View distanceBackground = findViewById(R.id.distanceBackground);
			distanceBackground.setVisibility(View.INVISIBLE);
			
			fieldLabel = (TextView) findViewById(R.id.fieldLabel);
			fieldLabel.setVisibility(View.INVISIBLE);			
		}
		  
		// Four slots, matching the size 4 that calculateAltitude loops over.
		altArray = new double[4];
		
		
    }
    
    /**
     * Fills a Criteria and asks LocationManager for the best enabled provider that matches it.
     */
    private String getProviderName() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM); // Desired power consumption level.
        criteria.setAccuracy(Criteria.ACCURACY_FINE); // Accuracy requirement.
        criteria.setSpeedRequired(true); // Speed is required.
        criteria.setAltitudeRequired(true); // Altitude is used.
        criteria.setBearingRequired(true); // Bearing is used.
        criteria.setCostAllowed(false); // Provider must not incur costs.
       
        // Provide the criteria and flag enabledOnly that tells
        // LocationManager only to return active providers.
        return locationManager.getBestProvider(criteria, true);
      }
    
    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    
    protected Location getBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return location;
        }
        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Time is checked before accuracy: readings more than two minutes apart are decided by age
        // alone.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;
        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            return location;
        // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return currentBestLocation;
        }
        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());
        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return location;
        } else if (isNewer && !isLessAccurate) {
            return location;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return location;
        }
        return currentBestLocation;
    }
    
    /** Checks whether two providers are the same */
    
    private boolean isSameProvider(String provider1, String provider2) {
        // Treats two null provider names as equal and a null against a name as different, without
        // calling equals on null.
        if (provider1 == null) {
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }


	/**
	 * Finds a drawable's resource id from its name in this package. The asserts throw when the
	 * context or name is null, and getIdentifier gives 0 for an unknown name.
	 */
	public static int getDrawable(Context context, String drawableName) {
		Assert.assertNotNull(context);
		Assert.assertNotNull(drawableName);

		return context.getResources().getIdentifier(
				drawableName,
				"drawable",
				context.getPackageName());
	}
    

    @Override
    public void onClick(View v) {
    	playSound("button");
    	
    	// Only the distance, speed and ETA buttons move the highlight; share, map, sun and torch
    	// leave it where it is.
    	if (v.getId() != R.id.shareButton && v.getId() != R.id.mapButton && v.getId() != R.id.sunButton  && v.getId() != R.id.flashLight)
    	{
    		resetButtonColors();
    		v.setBackgroundColor(android.graphics.Color.DKGRAY);
    	}
    	
    	if (v.getId() == R.id.distanceButton)
    	{
    		displayAction = "distance";
    	}
    	if (v.getId() == R.id.speedButton)
    	{
    		displayAction = "speed";
    	}
    	if (v.getId() == R.id.etaButton)
    	{
    		displayAction = "eta";
    	}
    	if (v.getId() == R.id.shareButton)
    	{
    		share();
    	}
    	if (v.getId() == R.id.mapButton)
    	{
    		navigateToMap();  		
    	}
    	if (v.getId() == R.id.sunButton)
    	{
    		showSunrise();	
    	}
    	if (v.getId() == R.id.flashLight)
    	{
    		toggleFlashLight();	
    	}   	
	    // Runs after every button, so the display is redrawn even for share, map, sun and torch.
	    updateDisplay();
    }
    
    public void toggleFlashLight()
    {
    	// The camera is opened on first use and kept until onPause or onStop releases it. A
    	// RuntimeException from open leaves camera null, and later presses try again.
    	if (camera == null)
    	{
    		try
    		{
    			camera = Camera.open();
    			params = camera.getParameters();
    		}
    		catch(RuntimeException ex)
    		{
    			
    		}
    	}
    	
    	// The icon changes before the camera check, and isLightOn changes only when camera and
    	// params are set, so without a camera each press takes this same branch again.
    	if (isLightOn)
    	{   		
    		flashLightButton.setBackgroundResource(R.drawable.torch);
       		
    		if (camera == null || params == null) 
    		{
                return;
    		}      		

    		// Parameters are read again before the flash mode is set. Torch mode is paired with
    		// startPreview and turned off with stopPreview.
    		params = camera.getParameters();
    		params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    		camera.setParameters(params);
    		camera.stopPreview();

    		isLightOn = false;    		
    	}
    	else
    	{
    		flashLightButton.setBackgroundResource(R.drawable.torch_on);
            
    		if (camera == null || params == null) 
    		{
                return;
    		}
    		
    		params = camera.getParameters();
    		params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    		camera.setParameters(params);
    		camera.startPreview();
    		isLightOn = true;       		
    	}   	
    }
    
    /**
     * Opens or closes the sunrise/sunset panel. The texts come from onLocationChanged and are
     * empty before the first reading.
     */
    public void showSunrise()
    {
    		sunsetTime.setText(officialSunSet);
    		sunriseTime.setText(officialSunrise);
    		sunsetLabel.setText(getString(R.string.sunset));
    		sunriseLabel.setText(getString(R.string.sunrise));
    		
    		View compassBack = findViewById(R.id.distanceBk);
    		
    		// Opening fades out the direction and declination text, fades in the sun views 300 ms
    		// later, and saves the background width before resizing it with 800.
    		if (!isSunOpened)
    		{		
    			sunButton.setBackgroundResource(R.drawable.sunset_on);  			
    			
        		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
    			anim.setDuration(600);
    			anim.setFillAfter(true);
    			
    			directionField.startAnimation(anim);
    			declinationTextView.startAnimation(anim); 
    			
				AlphaAnimation anim2 = new AlphaAnimation(0.0f, 1.0f);
     			anim2.setDuration(600);
     			anim2.setStartOffset(300);
     			anim2.setFillAfter(true);
     			
     			// Alpha goes to 1 before the fade-in starts, and setFillAfter keeps each
     			// animation's final alpha, so the views stay visible afterwards.
     			sunsetTime.setAlpha(1);
     			sunriseTime.setAlpha(1);
     			sunsetLabel.setAlpha(1);
     			sunriseLabel.setAlpha(1);
     			
     			
     			sunsetTime.startAnimation(anim2);
     			sunriseTime.startAnimation(anim2);
     			sunsetLabel.startAnimation(anim2);
     			sunriseLabel.startAnimation(anim2);
         	
				roundDisplayWidth = compassBack.getWidth();				
				
				ResizeAnimation a = new ResizeAnimation(compassBack, 800);
				a.setDuration(600);
				compassBack.startAnimation(a);
				
				isSunOpened = true;
    		}
    		else
    		{
    			sunButton.setBackgroundResource(R.drawable.sunset);
    			
    			AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
    			anim.setDuration(600);
    			anim.setFillAfter(true);
    			anim.setStartOffset(300);
    			
    			directionField.startAnimation(anim);
    			declinationTextView.startAnimation(anim);    		
				
    			AlphaAnimation anim2 = new AlphaAnimation(1.0f, 0.0f);
    			anim2.setDuration(600);
    			anim2.setFillAfter(true);  			   			
    			
     			sunsetTime.startAnimation(anim2);
     			sunriseTime.startAnimation(anim2);
     			sunsetLabel.startAnimation(anim2);
     			sunriseLabel.startAnimation(anim2);
          			
    			
    			// Closing reverses the opening: the sun views fade out, the direction text fades
    			// back in after 300 ms, and the width saved on opening is passed back to
    			// ResizeAnimation.
    			ResizeAnimation a = new ResizeAnimation(compassBack, roundDisplayWidth);
				a.setDuration(600);
				compassBack.startAnimation(a);
				
				isSunOpened = false;
     		
    		}   	
    }
    
    public void navigateToMap()
    {
		// Hands the destination to the Map activity as strings, with the description and whether
		// this screen is in compass or navigation mode.
		Intent intent = new Intent(this, Map.class);
		intent.putExtra("destLatitude", Float.toString(this.destLatitude));
		intent.putExtra("destLongitude", Float.toString(this.destLongitude));
		intent.putExtra("description",description);
		if (action.equals("compass"))
		{
			intent.putExtra("action", "compass");  
		}
		else
		{
			intent.putExtra("action", "navigator");  
		}
		
		startActivity(intent);    	
    }
    
    /**
     * Cycles the large field distance → speed → eta → distance, moves the highlight to the
     * matching button and redraws. displayAction holds only literals assigned in this class, so ==
     * matches them.
     */
    public void rotateDisplays(View view)
    {
    	//get the current action button
    	resetButtonColors();
    	Button currentButton = (Button)findViewById(R.id.distanceButton);
    	if (displayAction == "distance")
    	{
    		currentButton = (Button)findViewById(R.id.speedButton);
    		displayAction = "speed";
    	}
    	
    	else if (displayAction == "speed")
    	{
    		currentButton  = (Button)findViewById(R.id.etaButton);
    		displayAction = "eta";
    	}
    	
    	else if (displayAction == "eta")
    	{
    		currentButton = (Button)findViewById(R.id.distanceButton);
    		displayAction = "distance";
    	}
		playSound("button");
    	currentButton.setBackgroundColor(android.graphics.Color.DKGRAY);
    	
	    updateDisplay();
    }
    
    /**
     * Clears the highlight from the three action buttons; callers then highlight the selected one.
     */
    public void resetButtonColors()
    {
    	Button distanceButton = (Button)findViewById(R.id.distanceButton);
		Button speedButton = (Button)findViewById(R.id.speedButton);
		Button etaButton = (Button)findViewById(R.id.etaButton);
		distanceButton.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		speedButton.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		etaButton.setBackgroundColor(android.graphics.Color.TRANSPARENT);
    }

    /**
     * Builds the distance, speed and ETA texts, puts them on the three buttons, and copies the
     * selected one to the large field. The selected button then shows its caption instead of its
     * value.
     */
    public void updateDisplay()
	{ 
	
		// Metric by default; String.valueOf prints the stored value, e.g. 12.34 gives "12.34 km".
		String speedText = String.valueOf(this.speed) + " km/h";
		String distanceText =  String.valueOf(this.distance) + " km";
		String etaText = String.valueOf(this.eta);
		
    	if (imperial)
    	{
    		// Converts km to miles and rounds to two decimals: 10 km × 0.621371192 = 6.2137…,
    		// round(621.37) = 621, giving "6.21 mi".
    		speedText = String.valueOf(Math.round((this.speed * 0.621371192) * 100.0)/100.0) + " mi/h";
    		distanceText = String.valueOf(Math.round((this.distance * 0.621371192) * 100.0)/100.0) + " mi";
    	}
		
		
		Button btn = (Button)findViewById(R.id.distanceButton);
	    btn.setText(distanceText);
	    btn = (Button)findViewById(R.id.speedButton);
	    btn.setText(speedText);
	    btn = (Button)findViewById(R.id.etaButton);
	    btn.setText(etaText);
		
		this.fieldLabel = (TextView) findViewById(R.id.fieldLabel);
		
		if (displayAction == "distance")
		{			
			this.fieldLabel.setText(getString(R.string.distanceto) + this.description);
			
			displayField.setText(distanceText);
			
			 btn = (Button)findViewById(R.id.distanceButton);
		     btn.setText(getString(R.string.distance));
			
		}
		if (displayAction == "speed")
		{
			this.fieldLabel.setText(getString(R.string.curspeed));
			
			displayField.setText(speedText);		
			

		    btn = (Button)findViewById(R.id.speedButton);
		    btn.setText(getString(R.string.speed2));
		    
		    
		}
		if (displayAction == "eta")
		{
			this.fieldLabel.setText(getString(R.string.etatxt));
			
			displayField.setText(etaText);
			
			 btn = (Button)findViewById(R.id.etaButton);
		     btn.setText(getString(R.string.eta));
			
		}	
		
		mProgress = (ProgressBar)findViewById(R.id.progressBar);
		if (!action.equals("compass"))
		{
			// Share of the way covered: initial 10 km, now 4 km → (10−4)/10 × 100 = 60. Before the
			// first reading both are 0, which gives NaN, and the int cast turns it into 0.
			int percentage = (int)(((initialDistance - distance) / initialDistance) * 100);	
			mProgress.setProgress(percentage);
		}
		else
		{
			mProgress.setVisibility(View.INVISIBLE);
		}
		
		if (showDeclination)
		{
			// Rounds the declination to one decimal: 3.47 → round(34.7) = 35 → 3.5. In altitude
			// mode this line shows only the label; the value goes to directionField from the
			// location and sensor callbacks.
			this.declinationTextView.setText("DECL: " + String.valueOf((Math.round(this.declination *10))/10.0) + "°");
		}
		else if (showMicroTesla)
		{
			this.declinationTextView.setText("ACC: " + this.accuracy + " m");		
		}
		else if (showAltitude)
		{
			this.declinationTextView.setText("GPS ALT");	
		}
	}
    
    
    @Override
    protected void onResume() {
      super.onResume();
      
      // permissionAsked limits this to one automatic request per instance, so answering the dialog
      // and returning does not reopen it. The request made in onCreate does not set the flag.
      if (!permissionAsked && (ContextCompat.checkSelfPermission( this, permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED
			  || ContextCompat.checkSelfPermission( this, permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED)) {
			    permissionAsked = true;
			    ActivityCompat.requestPermissions( this, new String[] { permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION }, 1);      	
		}  
      
      // Registers the GPS provider by name rather than the provider onCreate chose, and adds
      // network updates when the preference is on. A null locationManager or a missing permission
      // ends in the catch block.
      try
      {
    	  // Request location updates
    	  locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, this.updateMinTime, 0, this);

	      if (networkLocation)
	      {
	    	  locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, this.updateMinTime, 0, this);
	      }
      }
      catch (Exception ex)
      {
    	  Toast.makeText(this, "Please enable GPS provider and accept location permissions!",2000).show();
      }
      	  // Orientation drives the dial and arrow; the magnetic field drives the interference
      	  // alert. Both use the game rate and are removed again in onPause.
      	  mSensorManager.registerListener(this,
              mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
              SensorManager.SENSOR_DELAY_GAME);

      	  mSensorManager.registerListener(this,
              mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
              SensorManager.SENSOR_DELAY_GAME);
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
    }
    
    @Override
    protected void onPause() {
      super.onPause();
      
      // Stopping the location and sensor callbacks here means no view updates while the screen is
      // in the background; onResume registers them again.
      locationManager.removeUpdates(this);
      mSensorManager.unregisterListener(this);
      
      // Releasing here frees the camera while the activity is not in front. The torch icon and
      // its flag are reset to off.
      if (camera != null) 
      {
    		camera.release();
    		camera = null;
    		flashLightButton.setBackgroundResource(R.drawable.torch);
    		isLightOn = false;
      }
      
    }
    
    @Override
    protected void onStop() {
      super.onStop();
      
      // Repeats the onPause cleanup. After onPause the camera is already null, so the release
      // block is skipped.
      locationManager.removeUpdates(this);
      mSensorManager.unregisterListener(this);
      
      if (camera != null) 
      {
    		camera.release();
    		camera = null;
    		flashLightButton.setBackgroundResource(R.drawable.torch);
    		isLightOn = false;
      }
      
    }
    
    /**
     * Looks up a raw resource by name and plays it when sound effects are enabled. The names used
     * here are "button", "connected", "arrived" and "alert".
     */
    public void playSound(String type)
    {  
    	if (soundFx)
    	{
    	  int soundId = getApplicationContext().getResources().getIdentifier(type, "raw", getApplicationContext().getPackageName());
      	  MediaPlayer mp = MediaPlayer.create(getApplicationContext(), soundId);
      	  // The callers pass string literals, so the == comparisons match them; other names play
      	  // at the default volume.
      	  if (type == "button")
      	  {
      		mp.setVolume(0.1f, 0.1f);
      	  }
      	  if (type == "connected")
      	  {
      		mp.setVolume(10.0f, 10.0f);
      	  }
      	  mp.start();
       	  // Each call creates its own MediaPlayer, and this listener releases it when playback
       	  // ends, so rapid presses can overlap.
       	  mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    			@Override
    			public void onCompletion(MediaPlayer mp) {
    				mp.reset();
    				mp.release();
    			}
      	  });
       	  
       	
    	}
    }
    
    /**
     * Returns the mean of the four slots and then stores the new altitude. A slot still at 0 takes
     * the current altitude first. Readings 100, 104, 108 return 100, 100, 101: the first fills all
     * slots, the second stores 104 after averaging, the third sums 100+100+104+100 = 404.
     */
    public double calculateAltitude(Location location)
    {
    	double altitude = location.getAltitude();
    	int size = 4;	
    	double sum = 0;
    	
    	for (int i = 0; i < size; i++)
    	{
    		if (altArray[i] == 0) { altArray[i] = altitude; }
    		sum = sum + altArray[i];
    	}
        
        // altCounter runs 0 → 1 → 2 → 3 → 0…; it starts at 0, so the first stored slot is 1.
        if (altCounter == 3) { altCounter = -1; }
        altCounter++;
        altArray[altCounter] = altitude;       
    
    	return (sum / size);
    }


	@Override
	public void onLocationChanged(Location location) { 
		
		accuracy = (int) location.getAccuracy();
		altitude = calculateAltitude(location);
		
		// Sunrise and sunset are computed once, from the first reading of any accuracy, in the
		// device's default time zone, for today's date.
		if (!isSunsetGet)
		{
			TimeZone timeZone = new GregorianCalendar().getTimeZone();
			com.luckycatlabs.sunrisesunset.dto.Location locationSunset = new com.luckycatlabs.sunrisesunset.dto.Location(location.getLatitude(),location.getLongitude());
			sunCalculator = new SunriseSunsetCalculator(locationSunset,timeZone);
			officialSunrise = sunCalculator.getOfficialSunriseForDate(Calendar.getInstance());
			officialSunSet = sunCalculator.getOfficialSunsetForDate(Calendar.getInstance());
			isSunsetGet = true;
			sunButton.setVisibility(View.VISIBLE);
		}
		
		// accept the best accuracy readings
		if (accuracy < 300)
		{
			currentLocation = this.getBetterLocation(location, this.currentLocation);
			
			// In navigation mode the first accepted reading ends the wait: it plays the connected
			// sound, closes the progress dialog, shows the share button and computes the
			// declination once.
			if (!action.equals("compass"))
			{
				loading = false;
				if (!this.isConnected)
				{				
					playSound("connected");
					pd.dismiss(); // dismiss dialog
					this.isConnected = true;
					
					shareButton.setVisibility(View.VISIBLE);	
					
					if (geoFld == null)
					{
						try
						{
							// The field model is built from the first accepted location and the
							// current time; the catch leaves declination at 0.
							geoFld = new GeomagneticField(
							         Double.valueOf(currentLocation.getLatitude()).floatValue(),
							         Double.valueOf(currentLocation.getLongitude()).floatValue(),
							         Double.valueOf(currentLocation.getAltitude()).floatValue(),
							         System.currentTimeMillis());
							declination = geoFld.getDeclination();
						}
						catch(IndexOutOfBoundsException e)
						{
							
						}
					}					
				}

			}
			else
			{
				if (geoFld == null)
				{
					try
					{
						geoFld = new GeomagneticField(
						         Double.valueOf(currentLocation.getLatitude()).floatValue(),
						         Double.valueOf(currentLocation.getLongitude()).floatValue(),
						         Double.valueOf(currentLocation.getAltitude()).floatValue(),
						         System.currentTimeMillis());
						declination = geoFld.getDeclination();
					}
					catch(IndexOutOfBoundsException e)
					{
						
					}
				}
			}
			
			// Without a magnetometer the heading is the bearing from the previous reading to this
			// one. The position fields start at 0, so the first heading is measured from 0,0.
			if (!hasMagnetometer)
			{
							
				oldLatitude = currentLatitude;
				oldLongitude = currentLongitude;
				
				currentLatitude = (float)currentLocation.getLatitude();
				currentLongitude =  (float)currentLocation.getLongitude();		
				
				// Without a magnetometer the heading comes from the last two GPS fixes
				float bearingValue = (float) getBearing(oldLatitude, oldLongitude, currentLatitude, currentLongitude);
				
				if (action.equals("compass"))
				{
					bearing = 0;
					double degrees = (bearingValue);
					
					if (degrees > 360)
					{
						degrees -= 360; 
					}		
					if (showDeclination) this.directionField.setText( String.valueOf((int)degrees) + "°" );
				}
				else
				{
					if (showDeclination) this.directionField.setText( String.valueOf((int)(currentDegree + bearing)) + "°" );
				}	
				
				
				if (showAltitude)
				{
					String altString = "N/A";
					
					if (altitude != 0)
					{
						if (imperial)
						{
							altString = Math.round(altitude * 3.2808399) + "";
						}
						else
						{
							altString = Math.round(altitude) + "m";
						}
					}
					directionField.setText(altString);
				}
				
				// Negated like the sensor path: the dial turns against the heading, and the arrow
				// adds the destination bearing on top.
				float degree = -bearingValue;
		
				RotateAnimation ra = new RotateAnimation(
			            currentDegree + bearing,
			            degree + bearing,
			            Animation.RELATIVE_TO_SELF, 0.5f,
			            Animation.RELATIVE_TO_SELF,
			            0.5f);
		
		 		ra.setDuration(210);
		 		ra.setFillAfter(true);
		
				this.arrow.startAnimation(ra);
				
				RotateAnimation rac = new RotateAnimation(
			            currentDegree,
			            degree,
			            Animation.RELATIVE_TO_SELF, 0.5f,
			            Animation.RELATIVE_TO_SELF,
			            0.5f);
		
		 		rac.setDuration(210);
		 		rac.setFillAfter(true);
		
				this.compass.startAnimation(rac);
				
				currentDegree = degree;
			}
								
			float latitude = (float)currentLocation.getLatitude();
			float longitude = (float)currentLocation.getLongitude();
			
			// Straight-line distance in km from the accepted location to the destination.
			distance = getDistance(latitude, longitude, destLatitude, destLongitude);
			
			// Only the first non-zero distance becomes the baseline; if that first value is
			// exactly 0, the next reading sets it.
			if (initialDistance == 0) initialDistance = distance;
			
			
			
			
			bearing = (float) getBearing(latitude, longitude, destLatitude, destLongitude);
			
			// showDestinationCoordinates is compared with ==, which works only because it is only
			// ever assigned string literals in this class. The current position follows each fix
			// in the mode the coordinate button set; destination modes keep the button's text.
			if (showDestinationCoordinates == "currentDeg")
			{
				 this.showCurrent(false);
			}
			else if (showDestinationCoordinates == "currentDec")
			{
				showCurrentDec(false);
			}
		    else if (showDestinationCoordinates == "destinationDeg")
		    {
		    	showDestination(false);
		    }
		    else if (showDestinationCoordinates == "address")
		    {
		    	// In address mode each accepted reading starts a reverse-geocode task when online.
		    	// Offline, the line falls back to degrees and the mode stays "currentDeg" until
		    	// the user cycles it.
		    	if (this.isOnline())
		    	{
		    		getMyLocationAddress();
		    	}
		    	else
				{
		    		showCurrent(false);
		    		showDestinationCoordinates = "currentDeg";
				}
		    }
		    
			
			// Floors to two decimals, e.g. 1.2389 → 1.23, so any distance under 0.01 km becomes 0
			// and the arrival check below succeeds.
			distance = Math.floor(distance * 100)/100;
			
			if (distance < 0.01 || distance == 0)
			{
				if (!arrived) 
				{
					arrived = true;
					playSound("arrived");
				}
			}
			
			// Location speed is m/s; ×3.6 gives km/h, e.g. 12.5 → 45.0. The ETA uses this
			// unrounded value, and only then is speed rounded to one decimal.
			speed = currentLocation.getSpeed() * 3.6;		
			eta = getEta(currentLocation, speed);
			speed = (double) Math.round(speed * 10) / 10;
			this.updateDisplay();
		}
	}
	
	

	/**
	 * Reverse-geocodes currentLocation on a background thread and shows the result on the main
	 * thread. Any address mode call, from onLocationChanged or showAddress, goes through here.
	 */
	public void getMyLocationAddress() {

	  new AsyncTask<Void, Void, Void>() {

	    @Override
	    protected Void doInBackground(Void... params) {
	      // Runs off the main thread because the geocoder may do network I/O. An empty result or
	      // an IOException gives "", which onPostExecute treats as no address.
	      if (geocoder != null) {
	        try {
	          List<Address> addressList = geocoder.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);
	          if (addressList != null && addressList.size() > 0) {
	            Address address = addressList.get(0);
	            StringBuilder sb = new StringBuilder();
	            // The upper bound is inclusive because getMaxAddressLineIndex is an index; lines
	            // are joined with two spaces.
	            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
	              sb.append(address.getAddressLine(i)).append("  ");
	            }
	            streetTxt = sb.toString();              
	          }
	          else
	          {
	        	streetTxt = "";
	          }
	        } catch (IOException e) {
	          streetTxt = "";
	        }
	      }
	      return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	      super.onPostExecute(result);
	      if (streetTxt.equals("")) { showCurrent(false); }
	      else
	      {
	    	  
	    	  // String.valueOf turns a null oldStreetTxt into the text "null", so the first
	    	  // address compares without an exception. An unchanged address is not set again.
	    	  if (!String.valueOf(oldStreetTxt).equals(streetTxt))
	    	  {
	    		  oldStreetTxt = streetTxt;
	    		  gpsCoordinatesField.setText(streetTxt);
	    	  }
	      }
	    }

	  }.execute();
	}
	
	/**
	 * Cycles the coordinate line on tap. Navigation: destinationDec → currentDeg → currentDec →
	 * address → destinationDeg → destinationDec; offline, address is skipped for destinationDeg.
	 * Before the first accepted reading only the sound plays.
	 */
	public void changeGPSCoordinates(View view)
	{	
		// The show methods for the current position read currentLocation, so nothing changes until
		// a reading has been accepted.
		if (currentLocation != null)
		{
			if (!action.equals("compass"))
			{
				if (this.showDestinationCoordinates == "destinationDec")
				{
					showDestinationCoordinates = "currentDeg";
					showCurrent(true);
				}
				else if (this.showDestinationCoordinates == "currentDeg")
			    {
					showDestinationCoordinates = "currentDec";
					showCurrentDec(true);
			    }
			    else if (this.showDestinationCoordinates == "currentDec")
			    {
			    	showDestinationCoordinates = "address";
			    	if (this.isOnline())
			    	{
			    		showAddress(true);
			    	}
			    	else
					{
			    		showDestinationCoordinates = "destinationDeg";
						showDestination(true);
					}
			    }
			    else if (this.showDestinationCoordinates == "address")
			    {
			    	showDestinationCoordinates = "destinationDeg";
			    	showDestination(true);
			    }
			    else if (this.showDestinationCoordinates == "destinationDeg")
			    {
			    	showDestinationCoordinates = "destinationDec";
			    	showDestinationDec(true);
			    }
			}
			else
			{
				// Compass mode cycles only the current position: address → currentDeg → currentDec
				// → address.
				if (this.showDestinationCoordinates == "address")
				{
					showDestinationCoordinates = "currentDeg";
					showCurrent(true);
				}
				else if (this.showDestinationCoordinates == "currentDeg")
			    {
					showDestinationCoordinates = "currentDec";
					showCurrentDec(true);
			    }
			    else if (this.showDestinationCoordinates == "currentDec")
			    {
			    	showDestinationCoordinates = "address";
			    	if (this.isOnline())
			    	{
			    		showAddress(true);
			    	}
			    	else
					{
						// Offline, the mode stays "address" while degrees are shown; the next
						// accepted reading then switches it to "currentDeg".
						showCurrent(true);
					}
			    }
				
			}
		}
		
		playSound("button");
	}
	
	/**
	 * Shows the destination in degrees, minutes and seconds. When asked, a centered toast names
	 * the mode, shifted 630 pixels down.
	 */
	public void showDestination(boolean isMessage)
	{
		this.gpsCoordinatesField.setText(this.decimalToDMS(destLatitude) + " / " + this.decimalToDMS(destLongitude));
		if (isMessage)
		{
			Toast toast = Toast.makeText(this, getString(R.string.destinationdeg), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 630);
			toast.show();
		}
	}
	
	/**
	 * Same as showDestination, with the raw decimal floats.
	 */
	public void showDestinationDec(boolean isMessage)
	{
		this.gpsCoordinatesField.setText(destLatitude + " / " + destLongitude);
		if (isMessage)
		{
			Toast toast = Toast.makeText(this, getString(R.string.destinationdecimal), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 630);
			toast.show();
		}
	}
	
	/**
	 * Needs a non-null currentLocation; the callers reach it only after a reading has been
	 * accepted.
	 */
	public void showCurrent(boolean isMessage)
	{
		float latitude = (float)currentLocation.getLatitude();
        float longitude = (float)currentLocation.getLongitude();
        
		this.gpsCoordinatesField.setText(this.decimalToDMS(latitude) + " / " + this.decimalToDMS(longitude));
		if (isMessage)
		{
			Toast toast = Toast.makeText(this, getString(R.string.currentdeg), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 630);
			toast.show();
		}
	}
	
	public void showCurrentDec(boolean isMessage)
	{
		float latitude = (float)currentLocation.getLatitude();
        float longitude = (float)currentLocation.getLongitude();
        
		this.gpsCoordinatesField.setText(latitude + " / " + longitude);

		if (isMessage)
		{
			Toast toast = Toast.makeText(this, getString(R.string.currentdecimal), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 630);
			toast.show();
		}
	}
	
	/**
	 * Clearing oldStreetTxt makes the next geocoder result redraw even if the address has not
	 * changed since it was last shown.
	 */
	public void showAddress(boolean isMessage)
	{
		oldStreetTxt = "";
		getMyLocationAddress();
		
		if (isMessage)
		{
			Toast toast = Toast.makeText(this, getString(R.string.currentaddress), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 630);
			toast.show();
		}
		
	}
	
	/**
	 * Adds the travel time at the given speed to the current time and formats it as a local
	 * "HH:mm" arrival time. At speed 0 it returns the placeholder character.
	 */
	public String getEta(Location location,double speed)
	{
		String eta="";
		if (speed != 0)
		{
			// The distance field is in km and speed in km/h, so hours × 3,600,000 gives
			// milliseconds: 12 km at 48 km/h = 0.25 h = 900,000 ms, an arrival 15 minutes from
			// now.
			long time = (long)((distance / speed) * 60 * 60 * 1000);
			
			// Only the time of day is shown, so an arrival after midnight or days away shows just
			// its clock time.
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
			long millis = System.currentTimeMillis() + time;
			Date resultdate = new Date(millis);
			eta = formatter.format(resultdate);
		}
		else
		{
			eta = Character.toString ((char) 0x221E);
		}
		return eta;
	}
	
	/**
	 * Wraps both points in provider-less Location objects so distanceTo can measure between them;
	 * it returns meters, and dividing by 1000 gives km.
	 */
	public float getDistance(float latitude, float longitude, float destLatitude, float destLongitude)
	{
		Location currentLocation = new Location("");
		currentLocation.setLatitude(latitude);
		currentLocation.setLongitude(longitude);
		
		Location destinationLocation = new Location("");
		destinationLocation.setLatitude(destLatitude);
		destinationLocation.setLongitude(destLongitude);
		
		float distance = currentLocation.distanceTo(destinationLocation) /1000;
		
		return distance;
	}
	
	/**
	 * Initial great-circle bearing from point 1 to point 2 in degrees clockwise from north. From
	 * (0,0) to (0,1): y = sin(1°), x = 0, atan2 gives 90.
	 */
	protected double getBearing(float lat1, float lon1, float lat2, float lon2){

	    double latitude1 = (float) Math.toRadians(lat1);
	    double latitude2 = (float) Math.toRadians(lat2);
	    double longDiff= Math.toRadians(lon2-lon1);
	    double y= Math.sin(longDiff)*Math.cos(latitude2);
	    double x=Math.cos(latitude1)*Math.sin(latitude2)-Math.sin(latitude1)*Math.cos(latitude2)*Math.cos(longDiff);

	    // atan2 returns −180 to 180; adding 360 and taking % 360 maps it to 0 to 360, e.g. −90 →
	    // 270.
	    return (Math.toDegrees(Math.atan2(y, x))+360)%360;
	}
	
	@Override
	public void onProviderEnabled(String provider) {
		Toast.makeText(this, provider + " provider is enabled!",
				Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		Toast.makeText(this, provider + " provider is disabled!",
				Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	

	/**
	 * Magnetic events feed the interference alert and the optional field-strength readout;
	 * orientation events turn the dial and arrow.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_MAGNETIC_FIELD:
			
			float[] data = event.values.clone();
		    if (data != null) {
		        // Field strength is the length of the three-axis vector, e.g. (30, 40, 0) → 50.
		        double intensity = Math.sqrt(Math.abs(data[0] * data[0]) + Math.abs(data[1] * data[1]) + Math.abs(data[2] * data[2]));
		        if (showMicroTesla)
		        {
		        	this.directionField.setText( String.valueOf((int)intensity) + "mt" );
		        }
		       
		        // Two thresholds: above 65 the alert sounds once and the ring turns red; only a
		        // value below 55 resets it. Readings between 55 and 65 leave the state as it is,
		        // so values near one threshold do not toggle it.
		        if (intensity > 65 && magneticAlert)
		        {
		            // strong magnetic interference
		        	playSound("alert");
		            magneticAlert = false;
		            roundDisplay.setImageResource(R.drawable.circle_red);
		        }

		       if (intensity < 55)
		       {
		            magneticAlert = true; 
		            roundDisplay.setImageResource(R.drawable.circle);
		       }
		    }				
			break;
		case Sensor.TYPE_ORIENTATION:
			
			// values[0] of the orientation sensor is the azimuth in degrees.
			float degree = event.values.clone()[0];
		    	  
		    // Correct for Magnetic Declination  
		    if (declinationCorrection) degree = (degree + declination);   
		           
			if (action.equals("compass"))
			{
				bearing = 0;
				double degrees = (degree);
				
				// Adding the declination can push the azimuth past 360 or below 0, so one subtraction
				// or addition brings it back. For example, 358 + 4 = 362 becomes 2, and 5 - 13.9
				// becomes 351.1.
				if (degrees > 360)
				{
					degrees -= 360; 
				}
				else if (degrees < 0)
				{
					degrees += 360;
				}
				
				if (showDeclination) this.directionField.setText( String.valueOf((int)degrees) + "°" );
				
			}
			else
			{
				// currentDegree still holds the rotation from the previous event here, since it is
				// only updated at the end of this case.
				if (showDeclination) this.directionField.setText( String.valueOf((int)(currentDegree + bearing)) + "°" );
			}	
			
			if (showAltitude)
			{
				String altString = "N/A";
				
				if (altitude != 0)
				{
					if (imperial)
					{
						altString = Math.round(altitude * 3.2808399) + "";
					}
					else
					{
						altString = Math.round(altitude) + "m";
					}
				}
				directionField.setText(altString);
			}
			
			// The dial must turn against the heading to keep north in place. Heading 90, bearing
			// 45: the dial goes to −90, and the arrow to −45, 45° left of the top of the screen.
			degree = -degree;
	
			// Both animations start from the stored rotation and setFillAfter keeps their end
			// angle, so each 210 ms turn continues from the last one.
			RotateAnimation ra = new RotateAnimation(
		            currentDegree + bearing,
		            degree + bearing,
		            Animation.RELATIVE_TO_SELF, 0.5f,
		            Animation.RELATIVE_TO_SELF,
		            0.5f);
	
	 		ra.setDuration(210);
	 		ra.setFillAfter(true);
	
			this.arrow.startAnimation(ra);
			
			RotateAnimation rac = new RotateAnimation(
		            currentDegree,
		            degree,
		            Animation.RELATIVE_TO_SELF, 0.5f,
		            Animation.RELATIVE_TO_SELF,
		            0.5f);
	
	 		rac.setDuration(210);
	 		rac.setFillAfter(true);
	
			this.compass.startAnimation(rac);
			
			currentDegree = degree;
			
			break;
		default:
			break;
		}
	}
	
    /**
     * Formats decimal degrees as degrees°minutes'seconds" with seconds to three decimals; the sign
     * is kept only on the degrees.
     */
    public String decimalToDMS(double coord) {
        String output, degrees, minutes, seconds;

        // The % and cast both keep the sign of coord, and the degrees carry it, even below one
        // degree. For example, -12.5 gives degrees "-12" and a fraction of -0.5; -0.5 gives "-0".
        double mod = coord % 1;
        int intPart = (int)coord;

        degrees = (coord < 0 ? "-" : "") + Math.abs(intPart);

        // Minutes come from the fraction × 60: 12.5125 → 0.5125 × 60 = 30.75 → "30", leaving 0.75.
        coord = mod * 60;
        mod = coord % 1;
        intPart = (int)coord;
        if (intPart < 0) {
            // Convert number to positive if it's negative.
            intPart *= -1;
        }

        minutes = String.valueOf(intPart);

        coord = mod * 60;
        // Seconds are the remaining fraction × 60, rounded to three decimals: 0.75 × 60 = 45,
        // printed "45.0", for 12°30'45.0". The rounding also absorbs float error such as 44.99999.
        coord = (double)Math.round(coord * 1000) / 1000;

        seconds = String.valueOf(Math.abs(coord));

        output = degrees + "°" + minutes + "'" + seconds + "\"" ;
        return output;
     }
        

    
    /**
     * Shares the current position as text through a chooser. The share button appears only after
     * an accepted reading, so currentLocation is set by the time this runs from it.
     */
    public void share()
    {
    	
    	float latitude = (float)currentLocation.getLatitude();
        float longitude = (float)currentLocation.getLongitude();
    	
    	
		// The map link uses the decimal values, while the text lines use degrees, minutes and
		// seconds.
		String coordsURI = "http://maps.google.com/maps?q=" + String.valueOf(latitude) + "," + String.valueOf(longitude);
		
		String myLatitude = this.decimalToDMS(latitude);
		String myLongitude = this.decimalToDMS(longitude);
				
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		
		String msg = "I'm at\r\n"
                + getString(R.string.lat) + ": " + myLatitude  + "\r\n"
                + getString(R.string.lon) + ": " + myLongitude + "\r\n"
                + getString(R.string.gmap) + ": " + coordsURI;
		
		sendIntent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.myposition));
		sendIntent.putExtra(Intent.EXTRA_TEXT,msg);
		
		startActivity(Intent.createChooser(sendIntent, getString(R.string.sharevia)));
    }
    
    /**
     * Online means an active network exists and is connected or connecting; nothing checks whether
     * the internet is actually reachable.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    
    /**
     * Loads the font from assets on first use and caches it in the static field.
     */
    public Typeface getCustomTypeface() 
    {
    	if (customTypeface == null)
    	{
    		customTypeface = Typeface.createFromAsset(getAssets(), "fonts/digital_7.ttf");
    	}   	
    	return customTypeface;
    }
    
    /**
     * Cycles the direction line declination → field/accuracy → altitude → declination, with a
     * mode-specific toast, then redraws. While the sun panel is open, a tap closes the panel
     * instead.
     */
    public void rotateDirectionText(View view)
    {  	
    	playSound("button");
    	if (!isSunOpened)
    	{
        	if (showDeclination)
        	{
        		showDeclination = false;
        		showMicroTesla = true;
        		
        		if (action.equals("compass"))
        		{
        			Toast.makeText(this, getString(R.string.magdec), Toast.LENGTH_SHORT).show();
        		}
        		else
        		{
        			Toast.makeText(this, getString(R.string.magacc), Toast.LENGTH_SHORT).show();
        		}
        	}
        	else if (showMicroTesla)
        	{
        		showMicroTesla = false;
        		showAltitude = true;
        		
        		if (imperial)
        		{
        			Toast.makeText(this, getString(R.string.altft), Toast.LENGTH_SHORT).show();
        		}
        		else
        		{
        			Toast.makeText(this, getString(R.string.gpsalt), Toast.LENGTH_SHORT).show();
        		}
        		
        	}
        	else if (showAltitude)
        	{
        		showAltitude = false;
        		showDeclination = true;
        		
        		if (action.equals("compass"))
        		{
        			Toast.makeText(this, getString(R.string.dirnorth), Toast.LENGTH_SHORT).show();
        		}
        		else
        		{
        			Toast.makeText(this, getString(R.string.dirloc), Toast.LENGTH_SHORT).show();
        		}
        	}    		
        	updateDisplay();
    	}
    	else
    	{
    		showSunrise();
    	}		
    }

    /**
     * Releases the main views' drawing caches and finishes the activity directly instead of using
     * the default back handling.
     */
    @Override
    public void onBackPressed() {
	    arrow.destroyDrawingCache();
	    compass.destroyDrawingCache();
	    gpsCoordinatesField.destroyDrawingCache();
	    displayField.destroyDrawingCache();
	    directionField.destroyDrawingCache();
	    fieldLabel.destroyDrawingCache();
	    declinationTextView.destroyDrawingCache();
	    shareButton.destroyDrawingCache();
	    mapButton.destroyDrawingCache();
        System.gc();
        Runtime.getRuntime().gc();	
        finish();
    }   
}

package com.dallelor.evo.gps2;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class MyApplication extends Application{


	private static final String TAG = "GPS Explorer";
	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

	public static int 	  GENERAL_TRACKER 	= 0;
	
    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
        GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
        ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company.
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Creates at most one tracker per name and reuses it. The method is synchronized so that
     * concurrent callers share one instance.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = null;
            // Any name other than APP_TRACKER or GLOBAL_TRACKER, including null, gets the
            // ecommerce configuration.
            if(trackerId == TrackerName.APP_TRACKER)       t = analytics.newTracker(R.xml.app_tracker);
            else if(trackerId == TrackerName.GLOBAL_TRACKER)    t = analytics.newTracker(PROPERTY_ID);
            else                                                t = analytics.newTracker(R.xml.ecommerce_tracker);

            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

}

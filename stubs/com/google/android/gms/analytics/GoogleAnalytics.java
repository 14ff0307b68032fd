/*
 * Stand-in for Google Analytics (an analytics service, not served here): trackers are made and
 * kept, and nothing is sent. Only the members that the app calls.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** A tracker set up from an XML resource, such as R.xml.app_tracker. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /** A tracker for a property id such as "UA-XXXXXXXX-X". */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}

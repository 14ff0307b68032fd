/*
 * Stand-in for Google Analytics (an analytics service, not served here): trackers are made and
 * kept, and nothing is sent. Only the members that the app calls.
 */
package com.google.android.gms.analytics;

public class Tracker {

    Tracker() {
    }
}

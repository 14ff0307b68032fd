/*
 * Checks that MyApplication.getTracker keeps one tracker per TrackerName: repeated calls return
 * the same instance, and the three names get three different instances.
 */
package com.dallelor.evo.gps2;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void eachTrackerNameHasOneTracker() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        Tracker appTracker = app.getTracker(MyApplication.TrackerName.APP_TRACKER);
        Tracker global = app.getTracker(MyApplication.TrackerName.GLOBAL_TRACKER);
        Tracker ecommerce = app.getTracker(MyApplication.TrackerName.ECOMMERCE_TRACKER);
        // A second call must return the kept instance, not a new one.
        assertSame(appTracker, app.getTracker(MyApplication.TrackerName.APP_TRACKER));
        assertSame(global, app.getTracker(MyApplication.TrackerName.GLOBAL_TRACKER));
        assertSame(ecommerce, app.getTracker(MyApplication.TrackerName.ECOMMERCE_TRACKER));
        // The pairwise checks cover all three names, so no two names share a tracker.
        assertNotSame(appTracker, global);
        assertNotSame(appTracker, ecommerce);
        assertNotSame(global, ecommerce);
    }
}

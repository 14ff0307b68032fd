/*
 * Stand-in for the Google Maps Android API (a map renderer, not served here): it keeps the
 * state that the app sets and reads, and draws no map. Only the members that the app calls.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}

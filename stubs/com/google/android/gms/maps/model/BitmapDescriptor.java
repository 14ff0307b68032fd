/*
 * Stand-in for the Google Maps Android API (a map renderer, not served here): it keeps the
 * state that the app sets and reads, and draws no map. Only the members that the app calls.
 */
package com.google.android.gms.maps.model;

/** An image for a marker: here, the id of a drawable resource. */
public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}

/*
 * Stand-in for the Google Maps Android API (a map renderer, not served here): it keeps the
 * state that the app sets and reads, and draws no map. Only the members that the app calls.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    /** Gestures only matter to a renderer. */
    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}

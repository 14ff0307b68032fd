/*
 * Stand-in for the Google Maps Android API (a map renderer, not served here): it keeps the
 * state that the app sets and reads, and draws no map. Only the members that the app calls.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Polyline {

    private final PolylineOptions options;
    private final Collection<Polyline> onMap;

    /** A line drawn on a map, which holds it in onMap until it is removed. */
    public Polyline(PolylineOptions options, Collection<Polyline> onMap) {
        this.options = options;
        this.onMap = onMap;
    }

    public void remove() {
        onMap.remove(this);
    }
}

/*
 * Holds one saved place as three strings (description, latitude, longitude). setLocation stores
 * them together, and getLocation returns them as a new array in that same order.
 */
package com.dallelor.evo.gps2;

class LocPoints {

    private String description;
    private String latitude;
    private String longitude;

    public String[] getLocation() {
        String[] parts = {description, latitude, longitude};
        return parts;
    }

    public boolean setLocation(String description, String latitude, String longitude) {
        this.description = description;
        this.latitude = latitude;
        this.longitude = longitude;
        return true;
    }
}

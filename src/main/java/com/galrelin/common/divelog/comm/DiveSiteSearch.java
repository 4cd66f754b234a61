/*
 * Holds the criteria that createSiteFilterRequest turns into site-search parameters, where zero
 * coordinates or radius, null strings and false flags each mean that the criterion is not set.
 */
package com.galrelin.common.divelog.comm;

import android.location.Location;

public class DiveSiteSearch {
    public double longitude;
    public double latitude;
    public float searchRadius;
    public String name;
    public String country;
    public String state;
    public boolean searchPending;
    public boolean noLimit;

    public DiveSiteSearch() {
        this.longitude = 0.0;
        this.latitude = 0.0;
        this.searchRadius = 0.0f;
        this.name = null;
        this.country = null;
        this.state = null;
        this.searchPending = false;
        this.noLimit = false;
    }

    /**
     * Searches around the given location with noLimit set and a radius of 0, so no radius is sent;
     * the text fields stay null.
     */
    public DiveSiteSearch(Location location) {
        this.longitude = location.getLongitude();
        this.latitude = location.getLatitude();
        this.noLimit = true;
    }

    /**
     * Like the location constructor, but also sends the radius when it is nonzero.
     */
    public DiveSiteSearch(Location location, float searchRadius) {
        this(location);
        this.searchRadius = searchRadius;
    }
}

/*
 * Holds one queried circle, with its centre in latitude and longitude and its radius in the same
 * units, plus the sites found there. It scores how far a point or another circle reaches into it.
 */
package com.galrelin.common.divelog.map;

import com.galrelin.common.divelog.log.DiveSite;

import java.util.ArrayList;
import java.util.List;

/**
 * An area of the map that is searched by a single query.
 */
public class SearchArea
{
    public double latitude;
    public double longitude;
    public float radius;
    public List<DiveSite> sites;

    public SearchArea(double latitude, double longitude, float radius)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        sites = new ArrayList<>();
    }

    /**
     * Returns the combined radius minus the straight-line distance. It returns zero when the point
     * lies outside the square around the combined radius or when the result is not positive. For
     * example, radius 0.5, overlap 0.2 and offsets 0.3 and 0.4 give 0.7 minus 0.5, which is 0.2.
     */
    public double overlapScore(double lat, double lng, float acceptableOverlap)
    {
        double overlap = 0.0;
        float radius = (this.radius + acceptableOverlap);
        double latDiff = Math.abs(latitude - lat);
        double lngDiff = Math.abs(longitude - lng);

        if (radius > latDiff && radius > lngDiff)
        {
            overlap = radius - Math.sqrt(latDiff * latDiff + lngDiff * lngDiff);
            if (!(overlap > 0))
                overlap = 0.0;
        }

        return overlap;
    }

    public double overlapScoreWith(SearchArea other)
    {
        return overlapScore(other.latitude, other.longitude, other.radius);
    }
}

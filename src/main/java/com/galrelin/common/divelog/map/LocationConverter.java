/*
 * Converts between Android Location objects and map LatLng values, copying only latitude and
 * longitude.
 */
package com.galrelin.common.divelog.map;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class LocationConverter
{
    public static Location toLocation(LatLng latlng)
    {
        // The provider name only labels the Location; no time, accuracy or other fields are set.
        Location l = new Location("converted_lat_lng");
        l.setLongitude(latlng.longitude);
        l.setLatitude(latlng.latitude);
        return l;
    }

    public static LatLng toLatLng(Location location)
    {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }
}

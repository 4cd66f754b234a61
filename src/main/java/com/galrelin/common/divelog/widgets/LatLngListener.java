/*
 * Callback receiving the LatLng passed when a location is selected.
 */
package com.galrelin.common.divelog.widgets;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngListener
{
    void onLatLngSelected(LatLng value);
}

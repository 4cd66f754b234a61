// Stand-in for Google Maps (com.google.android.gms.maps.Projection): the area the camera shows.
// At zoom z one 256-pixel tile spans 360 / 2^z degrees; latitude is treated like longitude.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int widthPx;
    private final int heightPx;

    Projection(CameraPosition camera, int widthPx, int heightPx) {
        this.camera = camera;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
    }

    public VisibleRegion getVisibleRegion() {
        double degreesPerPixel = 360.0 / (256.0 * Math.pow(2.0, camera.zoom));
        double halfWidth = Math.min(180.0, widthPx * degreesPerPixel / 2.0);
        // Latitude gets as many degrees per pixel as longitude, unlike the real Mercator
        // projection, and longitudes are not wrapped past ±180.
        double halfHeight = Math.min(90.0, heightPx * degreesPerPixel / 2.0);
        LatLng c = camera.target;
        LatLng southwest = new LatLng(Math.max(-90.0, c.latitude - halfHeight), c.longitude - halfWidth);
        LatLng northeast = new LatLng(Math.min(90.0, c.latitude + halfHeight), c.longitude + halfWidth);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}

/*
 * Holds a UTM coordinate (northing, easting, zone number and hemisphere) that cannot change after
 * construction, and converts it to latitude and longitude. toLocation applies the inverse
 * transverse Mercator series. It removes the false easting and, for southern points, the false
 * northing. It then finds the footprint latitude from the meridional arc and corrects latitude and
 * longitude with series in the scaled easting D.
 */
package com.galrelin.common.util;

import android.location.Location;

public class UtmPoint {

  private double northing;
  private double easting;
  private int zone;
  private boolean north;
  
  /**
   * Private, so outside this class the four-argument constructor is the only way to build a point.
   */
  @SuppressWarnings("unused")
  private UtmPoint() {}
  
  public UtmPoint(double northing, double easting, int zone, boolean north) {
    this.northing = northing;
    this.easting = easting;
    this.zone = zone;
    this.north = north;
  }
  
  public double getNorthing() {
    return northing;
  }
  
  public double getEasting() {
    return easting;
  }
  
  public int getZone() {
    return zone;
  }

  public boolean isNorth() {
    return north;
  }
  
  public static Location toLocation(UtmPoint point) {
    // A null point yields a null Location instead of an exception.
    if (point == null) {
      return null;
    }
    
    final double k1		= 0.9996;			// scale along long0
    final double a		 	= 6378137; 			// GRS80 semi-major
    final double e2	 	= 0.00669438; 			// GRS80 first eccentricity squared
    final double e1p	 	= e2 / (1 - e2); 		// Derived Coeff: e1p = e2 / (1 - e2);
    final double M0	= 0;				// M is the "true distance along the central meridian from the Equator to lat"
    final double e1 = (1 - Math.sqrt(1 - e2)) / (1 + Math.sqrt(1 - e2));
    
    // Removes the 500000 m false easting: easting 500000 gives x = 0, so D = 0 and the longitude
    // falls exactly on the zone's central meridian.
    final double x = point.getEasting() - 500000d;
    // Southern northings carry a 10000000 m offset. Removing it makes y negative, e.g. 9000000
    // becomes -1000000, which yields a southern latitude.
    final double y = point.isNorth() ? point.getNorthing() : point.getNorthing() - 10000000d;
    // Zone 33, for example, gives a central meridian of (33 - 1) * 6 - 180 + 3 = 15 degrees in the
    // longitude sum below.
    final int zone = point.getZone();
    
    // Calculate the Meridional Arc
    double M = y / k1 + M0;
    
    // Calculate Footprint Latitude
    final double mu = M / (a * (1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256));
    final double phi1Rad = mu +
					(3 * e1 / 2 - 27 * e1 * e1 * e1 / 32) * Math.sin(2 * mu) +
					(21 * e1 * e1 / 16 - 55 * e1 * e1 * e1 * e1 / 32) * Math.sin(4 * mu) +
					(151 * e1 * e1 * e1 / 96) * Math.sin(6 * mu);
    
    // Calculate Latitude and Longitude
    final double N1 = a / Math.sqrt(1 - e2 * Math.sin(phi1Rad) * Math.sin(phi1Rad));
    final double T1 = Math.tan(phi1Rad) * Math.tan(phi1Rad);
    final double C1 = e1p * Math.cos(phi1Rad) * Math.cos(phi1Rad);
    final double R1 = a * (1 - e2) / Math.pow((1 - e2 * Math.sin(phi1Rad) * Math.sin(phi1Rad)), 1.5);
    // The easting distance divided by the scaled footprint radius; the latitude and longitude
    // corrections are power series in this ratio.
    final double D = x / (N1 * k1);
    final double latRad =  phi1Rad - ((N1 * Math.tan(phi1Rad)) / R1) * (D * D / 2
						    - (5 + 3 * T1 + 10 * C1 - 4 * C1 * C1 - 9 * e1p) * D * D * D * D / 24
    						    + (61 + 90 * T1 + 298 * C1 + 45 * T1 * T1 - 252 * e1p - 3 * C1 * C1) * D * D * D * D * D * D / 720);
    // Central meridian of the zone (zones are numbered from 1)
    double lon = (((zone - 1) * 6 - 180 + 3.0) + 
		Math.toDegrees((D
					    - (1 + 2 * T1 + C1) * D * D * D / 6
					    + (5 - 2 * C1 + 28 * T1 - 3 * C1 * C1 + 8 * e1p + 24 * T1 * T1) * D * D * D * D * D / 120) / Math.cos(phi1Rad)));
    
    // Only latitude and longitude are set, both in degrees; "UTM" is just the provider name.
    Location location = new Location("UTM");
    location.setLatitude(Math.toDegrees(latRad));
    location.setLongitude(lon);
    
    return location;
  }
}

/*
 * Formats decimal-degree coordinates as degrees, minutes and seconds text with a hemisphere
 * letter. formatLongitude and formatLatitude share formatDms. It splits the value into parts and
 * prints their absolute values, leaving the sign to the E/W or N/S suffix.
 */
package com.galrelin.common.util;

/**
 * Coordinate formatting helper class.
 * <br />
 * See example use below.
 *
 {@code
  import com.galrelin.common.util.CoordinateFormatter;

  String lonString = CoordinateFormatter.formatLongitude(longitude, 2);
  String latString = CoordinateFormatter.formatLatitude(latitude, 1);
 }
 */

public class CoordinateFormatter {
  /**
   * Returns longitude format.
   * @param longitude degrees decimal coordinates
   * @param precision 0 = prints 170°E, 1 = prints 170°28'E, 2 = prints 170°28'23.6"E
   * @return 170°28'23.6"E
   */
  public static String formatLongitude(double longitude, int precision) {
    String result = formatDms(longitude, precision);
    // Only strictly positive values count as east; 0 and negative values get "W".
    String o = longitude > 0 ? "E" : "W";
    return result.concat(o);
  }

  /**
   * Returns latitude format.
   * @param latitude degrees decimal coordinates
   * @param precision 0 = prints 17°S, 1 = prints 17°28'S, 2 = prints 17°28'23.6"S
   * @return 17°28'23.6"S
   */
  public static String formatLatitude(double latitude, int precision) {
    String result = formatDms(latitude, precision);
    // Only strictly positive values count as north; 0 and negative values get "S".
    String o = latitude > 0 ? "N" : "S";
    return result.concat(o);
  }

  /**
   * Returns unsigned degree text for precision 0 to 2. Any other precision yields an empty string,
   * so the callers return only the hemisphere letter.
   */
  private static String formatDms(double coordinate, int precision) {
    String result = new String();

    // Extract DMS components.
    int degree = (int) coordinate;
    int minute = (int) ((coordinate - degree) * 60);
    // For example, 170.473222 gives degree 170 and minute 28 (0.473222 × 60 = 28.39). The seconds
    // are then (0.473222 − 0.466667) × 3600 ≈ 23.6.
    double second = (coordinate - degree -  minute/60f) * 3600;
    // The cases fall through from the finest part outward, each wrapping the text built so far.
    // Precision 2 builds 23.6", then 28'23.6", then 170°28'23.6".
    switch(precision) {
      case 2:
        // String.format uses the default locale, so the decimal separator may be a comma.
        result = String.format("%.1f\"", Math.abs(second));
        // Fall-through.
      case 1:
        result = String.format("%d'%s", Math.abs(minute),
            result);
        // Fall-through.
      case 0:
        result = String.format("%d°%s", Math.abs(degree),
            result);
    }

    return result;
  }
}

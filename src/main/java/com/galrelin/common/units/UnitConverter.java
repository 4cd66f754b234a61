package com.galrelin.common.units;

/**
 * Provides utility methods to convert between different units measurements.
 */
public class UnitConverter
{
	/**
	 * The double and float meter-to-foot factors differ past the sixth digit, so the two toFeet
	 * overloads disagree slightly: 10 m gives 32.808399 ft as double and about 32.8084 ft as
	 * float.
	 */
	private static final double kMetersToFeet = 3.2808399d;
	private static final float kMetersToFeetFloat = 3.28084f;
	/**
	 * 0.3048 m per foot is the exact international definition, but a float holds it only
	 * approximately, so toMeters(toFeet(x)) may not give back x exactly.
	 */
	private static final float kFeetToMeters = 0.3048f;
	private static final float kBarPoundsPerSquareInchConv = 14.503774f;
	private static final float kCubicFeetPerLiter = 0.035314668f;
	private static final float kCelsiusFahrenheitScale = 9.0f / 5.0f;
	private static final float kCelsiusFahrenheitScaleInv = 5.0f / 9.0f;
	private static final float kCelsiusFahrenheitOffset = 32.0f;

    /**
     * Converts a measurement in meters to feet.
     * @param measureInMeters The measurement in meters to convert.
     * @return The measurement in feet
     */
	public static double toFeet(double measureInMeters)
	{
		return measureInMeters * kMetersToFeet;
	}

    /**
     * Converts a measurement in meters to feet.
     * @param measureInMeters The measurement in meters to convert.
     * @return The measurement in feet
     */
	public static float toFeet(float measureInMeters)
	{
		return measureInMeters * kMetersToFeetFloat;
	}

    /**
     * Converts a measurement in feet to meters.
     * @param measureInFeet The measurement in feet to convert.
     * @return The measurement in meters
     */
	public static float toMeters(float measureInFeet)
	{
		return measureInFeet * kFeetToMeters;
	}
	
    /**
     * Converts a measurement in bars to pounds per square inch
     * @param measureInBars The measurement in bar to convert.
     * @return The measurement in pounds per square inch (psi).
     */
	public static float toPsi(float measureInBars)
	{
		return measureInBars * kBarPoundsPerSquareInchConv;
	}

    /**
     * Converts a measurement in pounds per square inch (psi) to bars
     * @param measureInPsi The measurement in pounds per square inch (psi) to convert.
     * @return The measurement in bars.
     */
	public static float toBar(float measureInPsi)
	{
		// Roughly the reciprocal of kBarPoundsPerSquareInchConv, so a bar to psi to bar round trip
		// lands near, not exactly on, the starting value.
		return measureInPsi * 0.068947576f;
	}
	
    /**
     * Converts a measurement in liters to cubic feet
     * @param measureInLiters The measurement in liters to convert.
     * @return The measurement in cubic feet.
     */
	public static float toCubicFeet(float measureInLiters)
	{
		return measureInLiters * kCubicFeetPerLiter;
	}

    /**
     * Converts a measurement in Fahrenheit to Celsius
     * @param measureInFahrenheit The measurement in Fahrenheit to convert
     * @return The measurement in Celsius
     */
	public static float toCelsius(float measureInFahrenheit)
	{
		// The offset is removed before scaling: 212 °F gives (212 - 32) * 5/9 = 100 °C.
		return (measureInFahrenheit - kCelsiusFahrenheitOffset) * kCelsiusFahrenheitScaleInv;
	}

    /**
     * Converts a measurement in Celsius to Fahrenheit
     * @param measureInCelsius The measurement in Celsius to convert
     * @return The measurement in Fahrenheit
     */
	public static float toFahrenheit(float measureInCelsius)
	{
		// Scaling comes before the offset is added: 100 °C gives 100 * 9/5 + 32 = 212 °F.
		return measureInCelsius * kCelsiusFahrenheitScale + kCelsiusFahrenheitOffset;
	}
	
    /**
     * Converts a measurement in kilograms to pounds
     * @param measureInKilograms The measurement in kilograms to convert
     * @return The measurement in pounds
     */
	public static float toPounds(float measureInKilograms)
    {
        return measureInKilograms * 2.20462250f;
    }
	
    /**
     * Converts a measurement in pounds to kilograms
     * @param measureInPounds The measurement in pounds to convert
     * @return The measurement in kilograms
     */
	public static float toKilograms(float measureInPounds)
    {
        // 0.45359236 kg per pound is the exact definition, held here as an approximate float;
        // toPounds uses a rounded reciprocal, so a round trip can drift in the last digit.
        return measureInPounds * 0.45359236f;
    }
}

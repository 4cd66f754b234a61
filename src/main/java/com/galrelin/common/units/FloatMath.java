package com.galrelin.common.units;

public class FloatMath
{
    /**
     * Clamps the specified value to within the specified range.
     * @param value The value to clamp
     * @param min The minimum bounds
     * @param max The maximum bounds
     * @return The clamped value.
     */
    public static float clamp(float value, float min, float max)
    {
        // min is not checked against max; when min exceeds max the result is always min or max,
        // never value itself.
        if (value < min) {
            return min;
        } else if (value > max) {
            return max;
        }
        else
        {
            return value;
        }
    }
    
    /**
     * Tests if two values are reasonably near one-another.
     * @param value1 The first value
     * @param value2 The second value
     * @param tolerance The margin of error.
     * @return True if the absolute value of the difference (delta) between "value1" and "value2" is strictly less than "tolerance", false otherwise.
     */
    public static boolean isNear(float value1, float value2, float tolerance)
    {
        // Strict less-than means a zero tolerance never matches, even for equal values, and any
        // NaN input returns false.
        return (Math.abs(value1 - value2) < tolerance);
    }
}

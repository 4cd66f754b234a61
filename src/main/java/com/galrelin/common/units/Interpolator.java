package com.galrelin.common.units;

public class Interpolator
{
    /**
     * Linear interpolation function.
     * @param min The minimum (zero) value
     * @param max The max value
     * @param interpolationCoeff Interpolation coefficient in range [0,1]
     * @return Interpolated value between min and max.
     */
    public static float lerp(float min, float max, float interpolationCoeff)
    {
        // No clamping: a coefficient outside [0,1] extrapolates past min or max, e.g. lerp(0, 10,
        // 1.5) returns 15.
        return min + (max - min) * interpolationCoeff;
    }
}

/*
 * Checks each of UnitConverter's four metric–imperial pairs (depth, pressure, temperature, weight)
 * at one sample value and by converting back. Each pair has a tolerance that fits its float error.
 */
package com.galrelin.common.units;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitConverterTest {

    @Test
    public void convertsBetweenMetricAndImperial() {
        // 30 m must give about 98.425 ft, within 0.01.
        assertEquals(98.425f, UnitConverter.toFeet(30f), 0.01f);
        assertEquals(30f, UnitConverter.toMeters(UnitConverter.toFeet(30f)), 0.001f);
        assertEquals(2900.75f, UnitConverter.toPsi(200f), 0.05f);
        assertEquals(200f, UnitConverter.toBar(UnitConverter.toPsi(200f)), 0.01f);
        // 20 °C to 68 °F comes out exact to within 1e-4.
        assertEquals(68f, UnitConverter.toFahrenheit(20f), 1e-4f);
        assertEquals(20f, UnitConverter.toCelsius(68f), 1e-4f);
        assertEquals(22.046f, UnitConverter.toPounds(10f), 0.001f);
        assertEquals(10f, UnitConverter.toKilograms(UnitConverter.toPounds(10f)), 0.001f);
    }
}

package com.galrelin.common.libcomputer.tool;

import com.galrelin.common.units.UnitConversion;

/**
 * Converts a temperature to Fahrenheit for water temperature subtype 1.
 */
class TemperatureUnitConverter implements UnitConverter
{
	@Override
	public float convert (float value)
	{
		return UnitConversion.toFahrenheit(value);
	}
}

/*
 * Adapts the shared toFahrenheit conversion to this package's UnitConverter interface.
 */
package com.galrelin.common.libcomputer.tool;


class TemperatureUnitConverter implements UnitConverter
{
	@Override
	public float convert (float value)
	{
		return com.galrelin.common.units.UnitConverter.toFahrenheit(value);
	}
}

package com.galrelin.common.libcomputer.tool;


/**
 * Converts a consumption rate with toCubicFeet for air usage subtype 3.
 */
public class RateUnitConverter implements UnitConverter
{
	@Override
	public float convert (float value)
	{
		return com.galrelin.common.units.UnitConverter.toCubicFeet(value);
	}
}

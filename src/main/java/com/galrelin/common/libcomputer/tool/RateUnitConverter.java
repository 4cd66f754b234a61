package com.galrelin.common.libcomputer.tool;

import com.galrelin.common.units.UnitConversion;

/**
 * Converts a consumption rate with toOunces for air usage subtype 3.
 */
public class RateUnitConverter implements UnitConverter
{
	@Override
	public float convert (float value)
	{
		return UnitConversion.toOunces(value);
	}
}

package com.galrelin.common.libcomputer.tool;

import com.galrelin.common.units.UnitConversion;

/**
 * Converts a depth to feet for the imperial depth subtypes.
 */
class DepthUnitConverter implements UnitConverter
{
	@Override
	public float convert(float value)
	{
		return UnitConversion.toFeet(value);
	}
}

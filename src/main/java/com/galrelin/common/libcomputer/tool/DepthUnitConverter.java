/*
 * Adapts the shared toFeet conversion to this package's UnitConverter interface.
 */
package com.galrelin.common.libcomputer.tool;


class DepthUnitConverter implements UnitConverter
{
	@Override
	public float convert(float value)
	{
		return com.galrelin.common.units.UnitConverter.toFeet(value);
	}
}

/*
 * Adapts the shared toPsi conversion to this package's UnitConverter interface.
 */
package com.galrelin.common.libcomputer.tool;


class PressureUnitConverter implements UnitConverter
{
	@Override
	public float convert (float value)
	{
		return com.galrelin.common.units.UnitConverter.toPsi(value);
	}
}

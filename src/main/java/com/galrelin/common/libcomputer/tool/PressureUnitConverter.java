package com.galrelin.common.libcomputer.tool;

import com.galrelin.common.units.UnitConversion;

/**
 * Converts a pressure to psi for the imperial pressure subtype.
 */
class PressureUnitConverter implements UnitConverter
{
	@Override
	public float convert (float value)
	{
		return UnitConversion.toPsi(value);
	}
}

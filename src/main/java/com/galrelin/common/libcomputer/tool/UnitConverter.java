package com.galrelin.common.libcomputer.tool;

/**
 * Maps a metric value into an alternate display unit for the indicator.
 */
interface UnitConverter 
{
	float convert(float value);
}

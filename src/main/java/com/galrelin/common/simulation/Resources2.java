package com.galrelin.common.simulation;

/**
 * Holds a layout resource identifier constant inside a nested Layout class.
 */
public final class Resources2
{
	public static final class Layout
	{
		public static final int epg_create = 0x7f0d0010;
	}
}

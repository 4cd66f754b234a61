/*
 * Serves bitmaps and typefaces by name from two dictionaries supplied by the caller. Every name
 * requested through getBitmap is recorded so that isMarked can report it later. Typeface lookups
 * are not recorded.
 */
package com.galrelin.common.libcomputer;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import java.util.Dictionary;
import java.util.Hashtable;

public class ResourceCache
{
	private Dictionary<String, Bitmap> bitmaps;
	
	private Dictionary<String, Typeface> typefaces;
	
	private Dictionary<String, Boolean> usedFlags = new Hashtable<String, Boolean>();
	
	public ResourceCache(Dictionary<String, Bitmap> bitmaps, Dictionary<String, Typeface> typefaces)
	{
		this.bitmaps = bitmaps;
		this.typefaces = typefaces;
	}
	
	public Typeface getTypeface(String name)
	{
		return typefaces.get(name);
	}
	
	public Bitmap getBitmap(String name)
	{
		// A name is marked on its first request even when no bitmap exists for it, so isMarked
		// reports requests rather than successful loads.
		if (usedFlags.get(name) == null)
		{
			usedFlags.put(name, true);
		}
		return bitmaps.get(name);
	}
	
	public boolean isMarked(String name)
	{
		Boolean used = usedFlags.get(name);
		return used != null && used == true;
	}
}

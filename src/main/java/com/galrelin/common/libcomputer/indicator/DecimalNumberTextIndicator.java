/*
 * Draws the value as text with a fixed number of decimal places. readFields reads the precision,
 * defaulting to 0. load turns the precision into a format pattern, so load must run after
 * readFields and before draw.
 */
package com.galrelin.common.libcomputer.indicator;

import android.graphics.Canvas;

import com.galrelin.common.libcomputer.DiveComputer;
import com.galrelin.common.libcomputer.ResourceCache;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;

import java.util.Locale;

public class DecimalNumberTextIndicator extends TextIndicator
{
	private int precision;
	
	private String format2;

	@Override
	public void draw(Canvas canvas, float value)
	{
		value = normalizeValue(value);
		// Locale.US fixes the decimal separator as a point. At precision 2, the value 3.14159 is
		// drawn as "3.14".
		drawText(canvas, String.format(Locale.US, this.format2, value));
	}

	@Override
	public void load(DiveComputer computer, ResourceCache resourceCache)
	{
		// The doubled percent produces a literal percent sign, so precision 2 gives "%.2f".
		this.format2 = String.format("%%.%df", this.precision);
		super.load(computer, resourceCache);
	}

	@Override
	public boolean readFields(PropertyStore store)
	{
		boolean success = false;
		if (super.readFields(store))
		{
			success = true;
			Holder<Integer> precision = new Holder<Integer>();
			if (store.readInt("precision", precision))
			{
				this.precision = precision.getValue();
			}
			else
			{
				this.precision = 0;
			}
		}
		
		return success;
	}
}

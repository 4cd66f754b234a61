/*
 * Base class for indicators that draw a float value. readFields loads an optional hint, the min
 * and max from a "range" point, and the wrap flag. normalizeValue brings values into that range
 * for subclasses. Subclasses read their fields, load resources and receive bounds before drawing,
 * and they share sourceRect and destRect.
 */
package com.galrelin.common.libcomputer.indicator;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.galrelin.common.libcomputer.DiveComputer;
import com.galrelin.common.libcomputer.ResourceCache;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.Serializable;

public abstract class DiveComputerIndicator extends Serializable
{
	private String hint;
	
	private float min;
	
	private float max;
	
	private float range;
	
	private boolean wrapToRange;
	
	protected float getMin()
	{
		return min;
	}
	
	protected float getMax()
	{
		return max;
	}
	
	protected float getRange()
	{
		return range;
	}
	
	/**
	 * Wrapping shifts the value by whole ranges: with a range of 0 to 360, 370 becomes 10 and -30
	 * becomes 330. Without wrapping, values are clamped to min or max. readFields rejects wrapping
	 * with a zero range, since these loops could then never finish.
	 */
	protected float normalizeValue(float value)
	{
		if (isWrapToRange())
		{
			while (value > max)
			{
				value -= range;
			}
			
			while (value < min)
			{
				value += range;
			}
		}
		else
		{
			if (value > max)
			{
				value = max;
			}
			else if (value < min)
			{
				value = min;
			}
		}
		
		return value;
	}
	
	public abstract void draw(Canvas canvas, float value);

	public abstract void setBounds(Point bounds, Point location);

	public abstract void load(DiveComputer computer, ResourceCache resourceCache);
	
	protected Rect destRect;
	
	protected Rect sourceRect;
	
	@Override
	public boolean readFields(PropertyStore store)
	{
		boolean success = true;
		
		Holder<String> hint = new Holder<String>();
		Holder<Boolean> wrap = new Holder<Boolean>();

		store.readOptionalString("hint", hint);
		this.hint = hint.getValue();
		
		PointF extremas = new PointF();
		store.readPointF("range", extremas);
		this.min = extremas.x;
		this.max = extremas.y;
		this.range = this.max - this.min;
		// A max below min is rejected, and in that case the wrap flag is not read.
		if (this.range < 0)
		{
			success = false;
		}
		else
		{
			store.readBoolean("wrapToRange", wrap);
			this.wrapToRange = wrap.getValue();
			if (this.wrapToRange && this.range == 0)
			{
				success = false;
			}
		}
		return success;
	}
	
	public String getHint()
	{
		return this.hint;
	}
	
	public boolean isWrapToRange()
	{
		return this.wrapToRange;
	}
}

/*
 * Draws a bar image cropped in proportion to where a value lies within the indicator's range, so
 * the bar fills from one edge. readFields reads the range through the base class, then the image,
 * the reverse flag and the fill direction. load resolves the image and sets sourceRect to its full
 * size, and setBounds sets destRect. All three must run before draw, which crops both rectangles
 * by the same fraction.
 */
package com.galrelin.common.libcomputer.indicator;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.galrelin.common.libcomputer.DiveComputer;
import com.galrelin.common.libcomputer.ResourceCache;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;

public class ContinuousBarIndicator extends DiveComputerIndicator
{
	private enum Direction
	{
		Up,
		Down,
		Left,
		Right
	}
	
	private ToolBitmap bar;
	
	/**
	 * Direction in which the bar grows. Up grows from the bottom edge toward the top.
	 */
	private Direction direction;
	
	private boolean reverse;
	
	@Override
	public void draw(Canvas canvas, float value)
	{
		if (bar.bitmap != null)
		{
			value = normalizeValue(value);
			
			// Reversing mirrors the value within the range. With min 0 and max 100, a value of 30
			// becomes 70.
			if (reverse)
			{
				value = getMax() - value;
				value += getMin();
			}
			
			// Fraction of the range covered: 0 at min, 1 at max. A value of 25 in the range 0 to
			// 100 gives 0.25.
			float computedValue = (value - getMin()) / getRange();
			
			// At or below zero nothing is drawn. At or above one the whole image is drawn
			// uncropped.
			if (!(computedValue <= 0))
			{
				if (computedValue >= 1)
				{
					canvas.drawBitmap(bar.bitmap, this.sourceRect, destRect, this.bar.paint);
				}
				else
				{
					// These locals shadow the fields. Source and destination are cut by the same
					// fraction, so the visible part keeps the scale of a full draw.
					Rect sourceRect;
					Rect destRect;
					switch (this.direction)
					{
						// Down keeps the top part. With a destination 200 pixels high and a
						// fraction of 0.25, the drawn part runs from top to top + 50.
						case Down:
						{
							sourceRect = new Rect(
								this.sourceRect.left,
								this.sourceRect.top,
								this.sourceRect.right,
								(int)(this.sourceRect.top + (this.sourceRect.height() * computedValue)));
							destRect = new Rect(
								this.destRect.left,
								this.destRect.top,
								this.destRect.right,
								(int)(this.destRect.top + (this.destRect.height() * computedValue )));
							break;
						}
						// Left keeps the right part, moving the left edge inward by (1 - fraction)
						// of the width.
						case Left:
						{
							sourceRect = new Rect(
								(int)(this.sourceRect.left + (this.sourceRect.width() * (1 - computedValue))),
								this.sourceRect.top,
								this.sourceRect.right,
								this.sourceRect.bottom);
							destRect = new Rect(
								(int)(this.destRect.left + (this.destRect.width() * (1 - computedValue ))),
								this.destRect.top,
								this.destRect.right,
								this.destRect.bottom);
							break;
						}
						// Right keeps the left part, ending at fraction times the width.
						case Right:
						{
							sourceRect = new Rect(
								this.sourceRect.left,
								this.sourceRect.top,
								(int)(this.sourceRect.left + (this.sourceRect.width() * computedValue)),
								this.sourceRect.bottom);
							destRect = new Rect(
								this.destRect.left,
								this.destRect.top,
								(int)(this.destRect.left + (this.destRect.width() * computedValue )),
								this.destRect.bottom);
							break;
						}
						// Up keeps the bottom part, moving the top edge down by (1 - fraction) of
						// the height. For example, with a fraction of 0.25 and a height of 200,
						// the top moves down by 150.
						default:
						{
							sourceRect = new Rect(
								this.sourceRect.left,
								(int)(this.sourceRect.top + (this.sourceRect.height() * (1 - computedValue))),
								this.sourceRect.right,
								this.sourceRect.bottom);
							destRect = new Rect(
								this.destRect.left,
								(int)(this.destRect.top + (this.destRect.height() * (1 - computedValue ))),
								this.destRect.right,
								this.destRect.bottom);
							break;
						}
					}
					canvas.drawBitmap(bar.bitmap, sourceRect, destRect, this.bar.paint);
				}
			}
		}
	}

	@Override
	public void setBounds(Point bounds, Point location)
	{
		// bounds gives the size and location the top-left corner.
		destRect = new Rect(location.x, location.y, location.x + bounds.x, location.y + bounds.y);
	}
	
	@Override
	public void load(DiveComputer computer, ResourceCache resourceCache)
	{
		if (bar != null)
		{
			bar.prepare(resourceCache);
			if (bar.bitmap != null)
			{
				// Set only when the image resolved. draw checks bar.bitmap before it uses
				// sourceRect.
				this.sourceRect = new Rect(0, 0, bar.bitmap.getWidth(), bar.bitmap.getHeight());
			}
		}
	}
	
	@Override
	public boolean readFields(PropertyStore store)
	{
		boolean success = true;
		if (!super.readFields(store))
		{
			success = false;
		}
		else
		{
			Holder<String> directionName = new Holder<String>();
			Holder<Boolean> reverseHolder = new Holder<Boolean>();
			
			this.bar = new ToolBitmap();
			// Failing to read the image or the direction makes the result false. The reverse flag
			// is read without affecting the result.
			success &= store.readObject("bar" /* image */, this.bar);
			store.readBoolean("reverse", reverseHolder);
			this.reverse = reverseHolder.getValue();
			success &= store.readStringInto("direction", directionName);
			// A missing or empty direction name selects Up.
			if (directionName.getValue() == null || directionName.getValue().equals("Up") || directionName.getValue().equals(""))
			{
				this.direction = Direction.Up;
			}
			else if (directionName.getValue().equals("Down"))
			{
				this.direction = Direction.Down;
			}
			else if (directionName.getValue().equals("Left"))
			{
				this.direction = Direction.Left;
			}
			else if (directionName.getValue().equals("Right"))
			{
				this.direction = Direction.Right;
			}
		}
		
		return success;
	}
}

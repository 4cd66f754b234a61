/*
 * Draws a scale that slides past a fixed mark, with labels positioned so the current value sits at
 * the middle of the destination. The destination spans trackLength value units. readFields reads
 * the direction, image, text format, track length, label step, value offset and label text size.
 * load resolves the image and text format and sets sourceRect. setBounds sets destRect, the pixel
 * step between labels and one text size dimension. draw needs all three to have run first.
 */
package com.galrelin.common.libcomputer.indicator;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.galrelin.common.libcomputer.DiveComputer;
import com.galrelin.common.libcomputer.ResourceCache;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;

public class FixedNeedleIndicator extends DiveComputerIndicator
{
	private enum Direction
	{
		Up,
		Down,
		Left,
		Right
	}
	
	private Direction direction;
	
	private ToolBitmap bitmap;
	
	private ToolTextFormat textFormat;
	
	/**
	 * Value units covered by the full destination length, half on each side of the current value.
	 */
	private float trackLength;
	
	/**
	 * Value step between consecutive labels. setBounds converts it to a pixel step in offset.
	 */
	private float repeatFrequency;
	
	/**
	 * Subtracted from every incoming value before it is normalised.
	 */
	private float valueOffset;
	
	private Point textSize;
	
	/**
	 * Pixel shift between consecutive labels and between image copies. It is non-zero only along
	 * the track axis.
	 */
	protected Point offset;

	@Override
	public void draw(Canvas canvas, float value)
	{
		if (this.bitmap.bitmap != null)
		{
			value -= this.valueOffset;
			value = normalizeValue(value);
			// Positions of max and min as fractions of the track, with 0.5 at the current value.
			// With trackLength 20, min 0 and value 4, borderMinValue is 0.5 + (0 - 4) / 20 = 0.3.
			float borderMaxValue = 0.5f + (getMax() - value) / trackLength;
			float borderMinValue = 0.5f + (getMin() - value) / trackLength;
			// Visible part of the range in value units. It bounds which labels are drawn.
			float trackStart = Math.max(value - trackLength / 2, getMin());
			float trackEnd = Math.min(value + trackLength / 2, getMax());
			// Steps from min by repeatFrequency to the first label at or after trackStart. With
			// min 0, a step of 5 and trackStart 7, the first label is 10.
			float labelValue = getMin();
			while (labelValue < trackStart)
			{
				labelValue += this.repeatFrequency;
			}
			RectF clip;
			Rect clipmax;
			Point labelStart;
			switch (this.direction)
			{
				case Right:
				case Left:
					// clipmax covers one image width from the destination's left edge, which is
					// where the first copy goes.
					clipmax = new Rect(
							this.destRect.left, 
							this.destRect.top, 
							this.destRect.left + this.sourceRect.width(),
							this.destRect.bottom);
					// One image copy covers 1 / clipStride of the destination width.
					// borderMinValue is raised by that share until it is no lower than minus one
					// share. With a destination 300 wide and a source 100 wide, -0.9 becomes
					// -0.233.
					float clipStride = (float)this.destRect.width() / (float)this.sourceRect.width();
					float maxClipStride = -1/clipStride;
					while (borderMinValue < maxClipStride)
					{
						borderMinValue -= maxClipStride;
					}
					// Pixel start of the drawn part. This local shadows the offset field. When max
					// falls inside the track, the right side is cut at max's position.
					int offset = (int)(this.destRect.width() * borderMinValue);
					clip = new RectF(offset, 0, this.destRect.width(), this.destRect.height());
					if (borderMaxValue < 1.0f)
					{
						clip.right = this.destRect.width() * borderMaxValue;
					}
					// The label's x coordinate is its track fraction times the width, moved left
					// by half the text width so the text is centred.
					float labelProportion = 0.5f + (labelValue - value) /  trackLength;
					labelStart = new Point(
							(int)(labelProportion * this.destRect.width() - textSize.x / 2 + this.destRect.left), 
							this.destRect.top);
					break;
				default:
					clipmax = new Rect(
							this.destRect.left, 
							this.destRect.top, 
							this.destRect.right,
							this.destRect.top + this.sourceRect.height());
					// Same wrapping as the horizontal case, measured on heights instead.
					float clipStrideV = (float)this.destRect.height() / (float)this.sourceRect.height();
					float maxClipStrideV = -1/clipStrideV;
					while (borderMinValue < maxClipStrideV)
					{
						borderMinValue -= maxClipStrideV;
					}
					int offsetV = (int)(this.destRect.height() * borderMinValue);
					clip = new RectF(0, offsetV, this.destRect.width(), this.destRect.height());
					if (borderMaxValue < 1.0f)
					{
						clip.bottom = this.destRect.height() * borderMaxValue;
					}
					float labelProportionV = 0.5f + (labelValue - value) /  trackLength;
					// The text is twice the destination width (set in setBounds), so starting half
					// a width to the left centres it on the destination.
					labelStart = new Point(this.destRect.left - this.destRect.width() / 2, 
							(int)(labelProportionV * this.destRect.height() - textSize.y / 2 + this.destRect.top));
					break;
			}
			
			// The first copy has its source and destination grown by the clip offset, keeping
			// their scale equal. Later copies step by offset until the destination's far edge is
			// reached. The last copy is trimmed equally in source and destination.
			if (this.bitmap.tiled)
			{
				Rect killerClip = new Rect(this.sourceRect);
				killerClip.top -= clip.top;
				killerClip.left -= clip.left;
				clipmax.bottom += clip.top;
				clipmax.right += clip.left;
				canvas.drawBitmap(bitmap.bitmap, killerClip, clipmax, this.bitmap.paint);
				killerClip.top = this.sourceRect.top;
				killerClip.left = this.sourceRect.left;
				clipmax.top += clip.top;
				clipmax.left += clip.left;
				while (clipmax.bottom < this.destRect.bottom || clipmax.right < this.destRect.right)
				{
					clipmax.offset(offset.x, offset.y);
					if (clipmax.bottom > this.destRect.bottom)
					{
						killerClip.bottom -= clipmax.bottom - this.destRect.bottom;
						clipmax.bottom = this.destRect.bottom;
					}
					if (clipmax.right > this.destRect.right)
					{
						killerClip.right -= clipmax.right - this.destRect.right;
						clipmax.right = this.destRect.right;
					}
					canvas.drawBitmap(bitmap.bitmap, killerClip, clipmax, this.bitmap.paint);
				}
			}
			else
			{
				// Without tiling, the image is stretched over the whole destination and does not
				// move with the value; only the labels move.
				canvas.drawBitmap(bitmap.bitmap, this.sourceRect, destRect, this.bitmap.paint);
			}
			// Each label advances by repeatFrequency in value and by offset in pixels until
			// trackEnd. A label is drawn with no decimals, so 10.0 shows as "10".
			while (labelValue < trackEnd)
			{
				Path path = textFormat.createPath(labelStart, textSize);
				canvas.drawTextOnPath(String.format("%.0f", labelValue), path, 0, 0, textFormat.paint);
				labelStart.offset(offset.x, offset.y);
				labelValue += this.repeatFrequency;
			}
		}
	}

	@Override
	public void setBounds(Point bounds, Point location)
	{
		this.destRect = new Rect(location.x, location.y, location.x + bounds.x, location.y + bounds.y);
		// Up and Down step vertically: with repeatFrequency 5, trackLength 20 and a height of 200,
		// labels are 50 pixels apart. Left and Right step horizontally instead. textSize must
		// already exist from readFields.
		switch (this.direction)
		{
			default:
				this.offset = new Point(0, (int)((repeatFrequency / trackLength) * this.destRect.height()));
				this.textSize.x = this.destRect.width() * 2;
				break;
			case Right:
			case Left:
				this.offset = new Point((int)((repeatFrequency / trackLength) * this.destRect.width()), 0);
				this.textSize.y = this.destRect.height();
				break;
		}
	}

	@Override
	public void load(DiveComputer computer, ResourceCache resourceCache)
	{
		if (bitmap != null)
		{
			bitmap.prepare(resourceCache);
			if (bitmap.bitmap != null)
			{
				this.sourceRect = new Rect(0, 0, bitmap.bitmap.getWidth(), bitmap.bitmap.getHeight());
			}
		}
		if (textFormat != null)
		{
			textFormat.prepare(computer, resourceCache);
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
			Holder<Float> floatHolder = new Holder<Float>();
			
			store.readStringInto("direction", directionName);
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
			
			bitmap = new ToolBitmap();
			
			success &= store.readObject("bitmapName", bitmap);

			this.textFormat = new ToolTextFormat();
			// The result of reading the text format does not affect success, and neither does
			// reading the text size below.
			this.textFormat.readFields(store);

			success &= store.readFloat("trackLength", floatHolder);
			this.trackLength = floatHolder.getValue();
			// The same holder is reused, and each read overwrites the previous value.
			success &= store.readFloat("trackRepeatFrequency", floatHolder);
			this.repeatFrequency = floatHolder.getValue();
			success &= store.readFloat("trackValueOffset", floatHolder);
			this.valueOffset = floatHolder.getValue();

			PointF extremas = new PointF();
			store.readPointF("textSize", extremas);
			textSize = new Point((int)extremas.x, (int)extremas.y);
		}
		
		return success;
	}
}

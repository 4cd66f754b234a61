/*
 * Shows one of several images chosen by the value. Each state has a threshold, and draw picks the
 * last state in ascending order whose threshold does not exceed the value. readFields reads a
 * "states" element of "state" children and inserts each one at its sorted position. load resolves
 * every state's image, and setBounds sets the destination. A state with a positive blink rate is
 * drawn on alternate draw calls.
 */
package com.galrelin.common.libcomputer.indicator;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.galrelin.common.libcomputer.DiveComputer;
import com.galrelin.common.libcomputer.ResourceCache;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;

import java.util.ArrayList;
import java.util.List;

public class LEDIndicator extends DiveComputerIndicator
{
	protected class LedState
	{
		public ToolBitmap bitmap = new ToolBitmap();
		
		public float value;
		
		public float blinkRate;
		
		public float blinkCycle;
		
		public float blinkCount;
		
		public LedState()
		{
		}
	}
	
	private List<LedState> states;
	
	/**
	 * Flipped by every draw of a blinking state and shared by all states, so blinking follows how
	 * often draw is called rather than elapsed time.
	 */
	private boolean blinkOn;

	@Override
	public void draw(Canvas canvas, float value)
	{
		if (states != null && states.size() != 0)
		{
			// Values below the lowest threshold still show the first state.
			LedState drawMe = states.get(0);
			for (int i = 0; i < states.size(); i++)
			{
				LedState thisState = states.get(i);
				// Because the list is in ascending order, the scan can stop at the first higher
				// threshold. With thresholds 0, 10 and 20, a value of 15 picks the state at 10.
				if (thisState.value > value)
				{
					break;
				}
				else
				{
					drawMe = thisState;
				}
			}
			if (drawMe != null && drawMe.bitmap.bitmap != null && drawMe.bitmap.isVisible())
			{
				if (drawMe.blinkRate > 0)
				{
					// The toggle skips drawing on every other call.
					blinkOn = !blinkOn;
					if (blinkOn)
					{
						return;
					}
				}
				canvas.drawBitmap(drawMe.bitmap.bitmap, drawMe.bitmap.bounds, this.destRect, drawMe.bitmap.paint);
			}
		}
	}

	@Override
	public void setBounds(Point bounds, Point location)
	{
		this.destRect = new Rect(location.x, location.y, location.x + bounds.x, location.y + bounds.y);
	}

	@Override
	public void load(DiveComputer computer, ResourceCache resourceCache)
	{
		// Expects readFields to have created the states list.
		for (int i = 0; i < states.size(); i++)
		{
			LedState thisState = states.get(i);
			thisState.bitmap.prepare(resourceCache);
		}
	}
	
	@Override
	public boolean readFields(PropertyStore store)
	{
		boolean success = false;
		if (super.readFields(store))
		{
			if (store.startElement("states"))
			{
				success = true;
				this.states = new ArrayList<LedState>();
				Object encodedState = store.nextElement(null, "state");
				while (encodedState != null)
				{
					LedState newState = new LedState();
					boolean readError;
					try
					{
						// If reading the image throws, that state is skipped entirely. A false
						// result instead keeps the state but makes the overall result false.
						readError = !store.readObject("bitmapName", newState.bitmap);
					}
					catch (Exception e)
					{
						encodedState = store.nextElement(encodedState, "state");
						continue;
					}
					success &= !readError;
					Holder<Float> floatHolder = new Holder<Float>();
					// A false result when reading the value clears success. The blink reads never
					// affect it. One holder is reused across all four reads.
					success &= store.readOptionalFloat("value", floatHolder);
					newState.value = floatHolder.getValue();
					store.readOptionalFloat("blinkRate", floatHolder);
					newState.blinkRate = floatHolder.getValue();
					store.readOptionalFloat("blinkCount", floatHolder);
					newState.blinkCount = floatHolder.getValue();
					store.readOptionalFloat("blinkCycle", floatHolder);
					newState.blinkCycle = floatHolder.getValue();
					// Keep the states sorted by their threshold value
					boolean added = false;
					for (int i = 0; i < this.states.size(); i++)
					{
						LedState existing = this.states.get(i);
						// Strictly greater means a state whose threshold equals an existing one
						// goes after it, so file order is kept among ties.
						if (existing.value > newState.value)
						{
							this.states.add(i, newState);
							added = true;
							break;
						}
					}
					if (!added)
					{
						this.states.add(newState);
					}
					encodedState = store.nextElement(encodedState, "state");
				}
				
				// Reached only when a "states" element was found. Without one, the result stays
				// false.
				store.endElement();
			}
		}
		
		return success;
	}
}

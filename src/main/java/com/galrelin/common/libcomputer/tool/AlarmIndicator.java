/*
 * Draws an alarm bitmap over the tool area, but only while the dive status reports the diver
 * surfaced. readFields picks the bitmap whose hint is onIndicator, and bind prepares it from the
 * resource cache. layout needs the offset set by the base bind; it turns offset and size into the
 * destination rectangle that draw uses.
 */
package com.galrelin.common.libcomputer.tool;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.galrelin.common.libcomputer.DiveComputer;
import com.galrelin.common.libcomputer.ResourceCache;
import com.galrelin.common.libcomputer.indicator.ToolBitmap;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.simulation.DiveStatus;

public class AlarmIndicator extends DiveComputerToolDescription {
	private ToolBitmap bitmap;
	private Rect bounds;
	
	public AlarmIndicator() {
		super();
		this.bitmap = null;
	}
	
	@Override
	public void layout() {
		super.layout();
		if (this.bitmap != null) {
			// Destination rectangle in screen coordinates; for example, offset (10, 20) and size
			// (40, 30) give left 10, top 20, right 50 and bottom 50.
			this.bounds = new Rect(this.offset.x, this.offset.y, this.offset.x + this.size.x,
					this.offset.y + this.size.y);
		}
	}
	
	@Override
	public void draw(Canvas canvas, DiveStatus status) {
		if (status.isSurfaced() && (this.bitmap != null)) {
			canvas.drawBitmap(this.bitmap.bitmap, this.bitmap.bounds, this.bounds,
					this.bitmap.paint);
		}
	}
	
	@Override
	public void bind(DiveComputer computer, ResourceCache cache) {
		super.bind(computer, cache);
		if (this.bitmap != null) {
			this.bitmap.prepare(cache);
		}
	}
	
	@Override
	public boolean readFields(PropertyStore store) {
		Object objectRef = store.nextElement(null, "bitmap");
		this.bitmap = null;
		Holder<String> hint = new Holder<String>();
		// Look for the bitmap with the correct hint
		while ((objectRef != null) && (this.bitmap == null)) {
			if ((store.readOptionalString("hint", hint)) && (hint.getValue().equals("onIndicator"))) {
				// We found it, read the bitmap settings
				this.bitmap = new ToolBitmap();
				this.bitmap.readFields(store);
				store.endElement();
			} else {
				objectRef = store.nextElement(objectRef, "bitmap");
			}
		}
		
		boolean retVal = super.readFields(store);
		
		// See if there is an overridden blink rate for the alarm
		Holder<Float> rate = new Holder<Float>();
		// Example: with a blinkRate of 0 read by the base class, an alarmBlinkRate of 2 sets it to
		// 2; a base rate of 1, or an override of 0 or less, leaves it unchanged.
		if (store.readFloat("alarmBlinkRate", rate)) {
			// There is an override
			if (this.getBlinkRate() == 0) {
				// Only override when no blink rate was read
				if (rate.getValue() > 0) {
					this.blinkRate = rate.getValue();
				}
			}
		}
		
		return retVal;
	}
}

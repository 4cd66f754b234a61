package com.galrelin.common.libcomputer.tool;

import android.graphics.Canvas;
import android.graphics.Point;

import com.galrelin.common.libcomputer.DiveComputer;
import com.galrelin.common.libcomputer.ResourceCache;
import com.galrelin.common.libcomputer.indicator.DiveComputerIndicator;
import com.galrelin.common.libcomputer.indicator.IndicatorFactory;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.simulation.DiveStatus;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base for all tool descriptions: geometry, blink rate and indicators keyed by hint.
 */
public abstract class DiveComputerToolDescription extends Serializable {
	protected Point                       size;
	protected Point                       position;
	protected Point                       offset;
	protected float                       blinkRate;
	protected Dictionary<String, DiveComputerIndicator> indicators;

	public DiveComputerToolDescription() {
		super();
		this.indicators = new Hashtable<String, DiveComputerIndicator>();
	}
	
	public float evaluate(DiveStatus status) {
		// The lowest possible float, so that "highest value" comparisons prefer any real value.
		return -Float.MAX_VALUE;
	}
	
	/**
	 * Operations to perform prior to drawing.
	 */
	public void layout() {
		//  propagate layout call to all indicators
		if (this.indicators != null) {
			Enumeration<DiveComputerIndicator> enumeration = this.indicators.elements();
			while (enumeration.hasMoreElements()) {
				enumeration.nextElement().setBounds(this.size, this.offset);
			}
		}
	}
	
	/**
	 * The <b>draw</b> method implements the actual drawing logic for tools.
	 * <br>Should operate on the boundaries defined during <b>layout</b>.
	 * @param canvas The drawing canvas.
	 * @param status The current dive status.
	 */
	public abstract void draw(Canvas canvas, DiveStatus status);
	
	public void setPosition(Point p) {
		this.position = p;
	}

	public void bind(DiveComputer computer, ResourceCache cache) {
		
		//  load each indicator
		if (this.indicators != null) {
			Enumeration<DiveComputerIndicator> enumeration = this.indicators.elements();
			while (enumeration.hasMoreElements()) {
				enumeration.nextElement().load(computer, cache);
			}
		}

		this.offset = new Point();
		// Converts position to screen coordinates, e.g. position (120,40) with display offset
		// (100,20) gives offset (20,20).
		this.offset.x = this.position.x  - computer.getMainDisplayOffset().x;
		this.offset.y = this.position.y - computer.getMainDisplayOffset().y;
	}
	
	@Override
	public boolean readFields(PropertyStore store) {
		Holder<String> strVal = new Holder<String>();
		Holder<Float> f = new Holder<Float>();
		this.size = new Point();
		this.position = new Point();
		store.readPoint("size", this.size);
		store.readPoint("position", this.position);
		
		store.readFloat("blinkRate", f);
		// blinkRate comes straight from the stored float; 0 means no blinking.
		this.blinkRate = f.getValue().floatValue();
		
		Object obj = store.nextElement(null, "indicator");
		while (obj != null) {
			store.readOptionalString("class", strVal);
			// Indicators with an unknown class or a failed read are skipped without failing the
			// whole description.
			DiveComputerIndicator indicator = IndicatorFactory.create(strVal.getValue());
			if (indicator != null) {
				if (indicator.readFields(store)) {
					//  read for this indicator was successful, we can add it to the
					//  dictionary
					this.indicators.put(indicator.getHint(), indicator);
				}
			}
			obj = store.nextElement(obj, "indicator");
		}
		
		// Always reports success, even with no indicators.
		return true;
	}
	
	public Point getSize() {
		return this.size;
	}
	
	public Point getPosition() {
		return this.position;
	}
	
	public Point getOffset() {
		return this.offset;
	}
	
	public float getBlinkRate() {
		return this.blinkRate;
	}
	
	/**
	 * Tests whether description specifies blinking indicators.
	 * @return True if the blinkRate is other than 0.
	 */
	public boolean isBlinking() {
		return this.blinkRate != 0;
	}


}

/*
 * Shows the depth and remaining time of one decompression stop, picked by stopNumber, as two
 * indicators that split the tool area. bind loads all indicators through the base class and keeps
 * the ones hinted timeIndicator and depthIndicator. layout divides the size along one axis by
 * dividerRatio and gives each of the two indicators its share. draw feeds them the ceiling depth,
 * converted if a converter is set, and the remaining time.
 */
package com.galrelin.common.libcomputer.tool;

import android.graphics.Canvas;
import android.graphics.Point;

import com.galrelin.common.libcomputer.DiveComputer;
import com.galrelin.common.libcomputer.ResourceCache;
import com.galrelin.common.libcomputer.indicator.DiveComputerIndicator;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.simulation.DiveStatus;
import com.galrelin.common.simulation.Metric;

import java.util.Enumeration;

public class StopDepthTimeIndicator extends DiveComputerToolDescription {
	private enum Direction { Up, Down, Left, Right };
	private DiveComputerIndicator depthIndicator;
	private DiveComputerIndicator timeIndicator;
	private Direction             direction;
	/**
	 * Fraction of the size given to the first part of the split, measured from the offset.
	 */
	private float                 dividerRatio;
	private int                   stopNumber;
	private UnitConverter         converter;

	/**
	 * Creates an indicator without a unit converter.
	 */
	public StopDepthTimeIndicator() {
		super();
		this.depthIndicator = null;
		this.timeIndicator  = null;
		this.converter      = null;
	}
	
	/** Allows the setting of a UnitConverter.
	 */
	public StopDepthTimeIndicator(UnitConverter converter) {
		this();
		this.converter = converter;
	}

	@Override
	public float evaluate(DiveStatus status) {
		// Evaluates to the ceiling depth of the configured stop, converted when a converter is
		// set; the stop time plays no part in this value.
		if (this.converter == null) {
			return status.getMetricAt(Metric.DecoCeiling, this.stopNumber);
		} else {
			return this.converter.convert(status.getMetricAt(Metric.DecoCeiling, this.stopNumber));
		}
	}
	
	@Override
	public void layout() {
		Point depthInd, timeInd, offsetTime;
		// Example: offset (10, 20), size (100, 60) and a ratio of 0.25 split vertically at y 35.
		// This gives a first part of 100 by 15 at (10, 20) and a second part of 100 by 45 at (10,
		// 35). Left and Right split along x in the same way.
		if ((this.direction == Direction.Up) || (this.direction == Direction.Down)) {
			int x = this.offset.y + ((int)(this.size.y * this.dividerRatio));
			depthInd = new Point(this.size.x, (int)(this.size.y * this.dividerRatio));
			timeInd  = new Point(this.size.x, (int)(this.size.y * (1 - this.dividerRatio)));
			offsetTime = new Point(this.offset.x, x);
		} else {
			int x = this.offset.x + ((int)(this.size.x * this.dividerRatio));
			depthInd = new Point((int)(this.size.x * this.dividerRatio), this.size.y);
			timeInd = new Point((int)(this.size.x * (1 - this.dividerRatio)), this.size.y);
			offsetTime = new Point(x, this.offset.y);
		}
		// Down and Left put the depth indicator in the first part and the time indicator in the
		// second; Up and Right swap them. The base layout is not called, so only these two
		// indicators receive bounds.
		switch (this.direction) {
		case Down:
		case Left:
			if (this.timeIndicator != null) {
				this.timeIndicator.setBounds(timeInd, offsetTime);
			}
			if (this.depthIndicator != null) {
				this.depthIndicator.setBounds(depthInd, this.offset);
			}
			break;
		default:
			if (this.timeIndicator != null) {
				this.timeIndicator.setBounds(depthInd, this.offset);
			}
			if (this.depthIndicator != null) {
				this.depthIndicator.setBounds(timeInd, offsetTime);
			}
			break;
		}
	}

	@Override
	public void draw(Canvas canvas, DiveStatus status) {
		float depth = status.getMetricAt(Metric.DecoCeiling, this.stopNumber);
		float time = status.getMetricAt(Metric.DecoFirstStopTimeRemaining, this.stopNumber);
		// Nothing is drawn unless both the depth and the remaining time are above 0; only the
		// depth goes through the converter.
		if ((depth > 0) && (time > 0)) {
			if (this.converter != null) {
				depth = this.converter.convert(depth);
			}
			if (this.depthIndicator != null) {
				this.depthIndicator.draw(canvas, depth);
			}
			if (this.timeIndicator != null) {
				this.timeIndicator.draw(canvas, time);
			}
		}
	}

	@Override
	public void bind(DiveComputer computer, ResourceCache cache) {
		super.bind(computer, cache);
		
		if (this.indicators != null) {
			// Assign depth and time indicators
			Enumeration<DiveComputerIndicator> enumeration = this.indicators.elements();
			while (enumeration.hasMoreElements()) {
				DiveComputerIndicator ind = enumeration.nextElement();
				// Indicators with any other hint are loaded but never drawn.
				if (ind.getHint().equals("timeIndicator")) {
					this.timeIndicator = ind;
				} else if (ind.getHint().equals("depthIndicator")) {
					this.depthIndicator = ind;
				}
			}
		}
	}
	
	@Override
	public boolean readFields(PropertyStore store) {
		Holder<Float> f = new Holder<Float>();
		Holder<Integer> intVal = new Holder<Integer>();
		// The 'divider distance' holds the relative distance between depth
		// indicator and the time indicator
		store.readFloat("dividerDistance", f);
		this.dividerRatio = f.getValue().floatValue();
		
		// The stop number where applies the indicator
		store.readInt("stopNumber", intVal);
		this.stopNumber = intVal.getValue().intValue();
		
		// Read the direction
		store.readInt("direction", intVal);
		// Codes 1 to 3 select Down, Left and Right; any other value, including 0, selects Up.
		switch (intVal.getValue().intValue()) {
		case 1:
			this.direction = Direction.Down;
			break;
		case 2:
			this.direction = Direction.Left;
			break;
		case 3:
			this.direction = Direction.Right;
			break;
		default:
			this.direction = Direction.Up;
			break;
		}
		
		return super.readFields(store);
	}
}

/*
 * Shows vertical speed with one of three indicators, chosen from the sign of the ascent-rate
 * metric and, while ascending, from the current depth. bind runs the base bind, which loads every
 * indicator, and then sorts them by hint into ascent, shallow-ascent and descent slots. readFields
 * reads the depth cut before the base fields. draw and evaluate both pass the rate as a magnitude,
 * so the indicators never receive a negative value.
 */
package com.galrelin.common.libcomputer.tool;

import android.graphics.Canvas;

import com.galrelin.common.libcomputer.DiveComputer;
import com.galrelin.common.libcomputer.ResourceCache;
import com.galrelin.common.libcomputer.indicator.DiveComputerIndicator;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.simulation.DiveStatus;
import com.galrelin.common.simulation.Metric;

import java.util.Enumeration;

public class AscentRateTool extends DiveComputerToolDescription {
	private DiveComputerIndicator       ascentIndicator;
	private DiveComputerIndicator       shallowAscentIndicator;
	private DiveComputerIndicator       descentIndicator;
	/**
	 * Depth below which an ascent uses the shallow-ascent indicator; it is 0 when ascDepCut is
	 * absent.
	 */
	private float                       ascentDepthCut;

	public AscentRateTool() {
		super();
		this.ascentIndicator     = null;
		this.shallowAscentIndicator = null;
		this.descentIndicator    = null;
	}

	@Override
	public float evaluate(DiveStatus status) {
		float value = 0;
		// A rate is returned only when a matching indicator exists. An ascent with no ascent
		// indicator evaluates to 0, even when a shallow-ascent indicator is set, and a level rate
		// also gives 0.
		if ((this.ascentIndicator != null) && (status.getMetric(Metric.AscentRate) > 0)) {
			value = status.getMetric(Metric.AscentRate);
		} else if ((this.descentIndicator != null) && (status.getMetric(Metric.AscentRate) < 0)) {
			value = (-status.getMetric(Metric.AscentRate));
		}
		
		return value;
	}
	
	@Override
	public void draw(Canvas canvas, DiveStatus status) {
		DiveComputerIndicator indicator = null;
		
		float ascRate = status.getMetric(Metric.AscentRate);
		
		// Example: a rate of 1.5 at depth 4 with a cut of 6 picks the shallow indicator if
		// present, else the ascent one; a rate of -2 draws the descent indicator with 2.
		if (ascRate > 0) {
			//  ascent
			if (status.getMetric(Metric.CurrentDepth) < this.ascentDepthCut) {
				//  use shallow ascent indicator if it exists
				if (this.shallowAscentIndicator != null) {
					indicator = this.shallowAscentIndicator;
				} else {
					indicator = this.ascentIndicator;
				}
			} else {
				indicator = this.ascentIndicator;
			}
			
		} else if (ascRate < 0) {
			// descent
			indicator = this.descentIndicator;
		} else {
			// level off
			indicator = null;
		}
		
		if (indicator != null) {
			indicator.draw(canvas, Math.abs(ascRate));
		}

	}

	@Override
	public void bind(DiveComputer computer, ResourceCache cache) {
		super.bind(computer, cache);

		if (this.indicators != null) {
			// Assign up and down indicators
			Enumeration<DiveComputerIndicator> enumeration = this.indicators.elements();
			while (enumeration.hasMoreElements()) {
				DiveComputerIndicator ind = enumeration.nextElement();
				if (ind.getHint().equals("ascentInd")) {
					this.ascentIndicator = ind;
				} else if (ind.getHint().equals("shalAscentInd")) {
					this.shallowAscentIndicator = ind;
				} else {
					this.descentIndicator = ind;
				}
			}
		}
	}
	
	@Override
	public boolean readFields(PropertyStore store) {
		Holder<Float> cut = new Holder<Float>();
		if (store.readFloat("ascDepCut", cut)) {
			this.ascentDepthCut = cut.getValue();
		} else {
			this.ascentDepthCut = 0f;
		}
		return super.readFields(store);
	}
}

/*
 * Reports one status metric, optionally passed through a unit converter, and draws it with a
 * single indicator.
 */
package com.galrelin.common.libcomputer.tool;

import android.graphics.Canvas;

import com.galrelin.common.libcomputer.indicator.DiveComputerIndicator;
import com.galrelin.common.simulation.DiveStatus;
import com.galrelin.common.simulation.Metric;

import java.util.Enumeration;

/**
 * A tool which displays a Metric,
 * possibly converted through a unit converter.
 */
public class GenericIndicatorTool extends DiveComputerToolDescription {
	private Metric        parameter;
	private UnitConverter converter;

	public GenericIndicatorTool(Metric parameter) {
		super();
		this.parameter = parameter;
		this.converter = null;
	}

	/**
	 * Allows the specification of a converter.
	 */
	public GenericIndicatorTool(Metric parameter, UnitConverter converter) {
		super();
		this.parameter = parameter;
		this.converter = converter;
	}
	
	@Override
	public float evaluate(DiveStatus status) {
		if (this.converter == null) {
			return status.getMetric(this.parameter);
		} else {
			return this.converter.convert(status.getMetric(this.parameter));
		}
	}

	@Override
	public void draw(Canvas canvas, DiveStatus status) {
		if (this.indicators != null) {
			Enumeration<DiveComputerIndicator> enumeration = this.indicators.elements();
			// Only the first indicator the dictionary enumerates is drawn; any others are still
			// loaded and given bounds by the base class but are never shown.
			if (enumeration.hasMoreElements()) {
				enumeration.nextElement().draw(canvas, evaluate(status));
			}
		}
	}
}

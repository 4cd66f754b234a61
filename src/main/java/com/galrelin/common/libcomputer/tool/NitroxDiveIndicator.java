package com.galrelin.common.libcomputer.tool;

import android.graphics.Canvas;

import com.galrelin.common.simulation.DiveStatus;
import com.galrelin.common.simulation.Metric;

/**
 * Implements a tool which draws itself only 
 * in case of a NITROX dive.
 */
public class NitroxDiveIndicator extends StaticItemTool {

	@Override
	public void draw(Canvas canvas, DiveStatus status) {
		// Only an O2 value of exactly 21 hides the item; 20.9 or 21.1 still draw it.
		if (status.getMetric(Metric.AirMixO2) != 21) {
			super.draw(canvas, status);
		}
	}

}

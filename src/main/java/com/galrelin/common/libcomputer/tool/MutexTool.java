/*
 * Chooses one child tool out of the compound list on each draw and draws only that one, using a
 * rule read from the condition property. selectActive stores the choice in activeIndex, and
 * evaluate forwards to that same child, so evaluate reflects the choice made at the most recent
 * draw. The threshold field serves both as the comparison point for the threshold rules and as the
 * rotation period.
 */
package com.galrelin.common.libcomputer.tool;

import android.graphics.Canvas;

import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.simulation.DiveStatus;
import com.galrelin.common.simulation.Metric;

/**
 * Represents a collection of tools, where only one is displayed at a time.
 */
public class MutexTool extends CompoundTool {
	private enum SelectionMode { Lowest, Highest, FirstNonZero, LastAboveThreshold, LastBelowThreshold, TimeRotation, Route }
	private enum RouteKind { Unknown, Tank1Status }
	/**
	 * This is -1 when the list is empty. A route rule may set an index past the end of the list,
	 * and draw and evaluate both skip such an index.
	 */
	private int            activeIndex;
	private SelectionMode  selectionMode;
	private String         routeName;
	private RouteKind      routeKind;
	private float          threshold;
	/**
	 * CurrentTime value at which the last rotation step happened.
	 */
	private float          lastRotationTime;

	public MutexTool() {
		super();
		this.activeIndex         = 0;
		this.selectionMode       = SelectionMode.Lowest;
		this.routeName           = null;
		this.threshold           = 0f;
		this.lastRotationTime    = 0f;
	}
	
	private void selectActive(DiveStatus status) {
		if ((this.tools != null) && (this.tools.size() != 0)) {
			float value;
			int i = 0;
			// Every rule except rotation starts again from tool 0, so tool 0 stays active when no
			// other child wins.
			if (this.selectionMode != SelectionMode.TimeRotation) this.activeIndex = 0;
			if (this.selectionMode == SelectionMode.TimeRotation) {
				//  ignore the route or alert, use threshold as rotation time
				value = status.getMetric(Metric.CurrentTime);
				// Example: with a threshold of 5 and the last rotation at 0, a time of 6 advances
				// the index and records 6, so the next step comes after time 11; past the last
				// tool the index wraps to 0.
				if (value > this.lastRotationTime + this.threshold) {
					this.activeIndex++;
					if (this.activeIndex >= this.tools.size()) {
						this.activeIndex = 0;
					}
					this.lastRotationTime = value;
				}
			} else if (this.selectionMode == SelectionMode.Route) {
				switch (this.routeKind) {
				case Tank1Status:
					// An oxygen share in mix 0 between 20.9 and 21.1 counts as air and selects
					// tool 1; otherwise any helium selects tool 3, and the rest select tool 2.
					if ((status.getMetricAt(Metric.AirMixO2, 0) < 21.1) && (status.getMetricAt(Metric.AirMixO2, 0) > 20.9)) {
						// Air
						this.activeIndex = 1;
					} else if (status.getMetricAt(Metric.AirMixHe, 0) > 0) {
						// Trimix
						this.activeIndex = 3;
					} else {
						// Nitrox
						this.activeIndex = 2;
					}
					break;
				default:
					this.activeIndex = 0;
				}
			} else {
				// The threshold rules start from the threshold itself and the other rules from
				// tool 0's value. The loop begins at 1, so under the threshold rules tool 0 is
				// never evaluated and is chosen only as the default.
				value = (this.selectionMode != SelectionMode.LastAboveThreshold && this.selectionMode != SelectionMode.LastBelowThreshold) ? this.tools.get(0).getDescription().evaluate(status) : this.threshold;
				
				for (i = 1; i < this.tools.size(); i++) {
					float current = this.tools.get(i).getDescription().evaluate(status);
					switch (this.selectionMode) {
						// Example: values 5, 3 and 4 give index 1, since 3 is below 5 and 4 is not
						// below 3.
						case Lowest:
							if (current < value) {
								this.activeIndex = i;
								value = current;
							}
							break;
						
						case Highest:
							if (current > value) {
								this.activeIndex = i;
								value = current;
							}
							break;
						
						case FirstNonZero:
							// Switches to tool i only when the current choice is exactly 0 and tool
							// i evaluates to non-zero; after that the choice no longer changes.
							if ((value == 0) && (current != 0)) {
								this.activeIndex = i;
								value = current;
							}
							break;
						
						// Example: a threshold of 10 and values 20, 12 and 8 give index 1, because
						// the last tool above the threshold wins.
						case LastAboveThreshold:
							if (current > this.threshold) {
								this.activeIndex = i;
								value = current;
							}
							break;
						
						case LastBelowThreshold:
							if (current < this.threshold) {
								this.activeIndex = i;
								value = current;
							}
							break;
							
						default:
							break;
						} // switch (selectionMode)
					}
				}
		} else {
			this.activeIndex = -1;
		}
	}
	
	@Override
	public float evaluate(DiveStatus status) {
		// Delegate the call to the active tool description
		if ((this.activeIndex >= 0) && (this.activeIndex < this.tools.size())) {
			return this.tools.get(this.activeIndex).getDescription().evaluate(status);
		} else {
			return super.evaluate(status);
		}
	}
	
	@Override
	public void draw(Canvas canvas, DiveStatus status) {
		selectActive(status);
		
		// Delegate draw call to the active tool
		if ((this.activeIndex >= 0) && (this.activeIndex < this.tools.size()))
			this.tools.get(this.activeIndex).draw(canvas, status);
	}
	
	@Override
	public boolean readFields(PropertyStore store) {
		if (super.readFields(store)) {
			// Read my stuff.
			// There should be 'condition' tag, which provides the way to select the active tool among those defined.
			Holder<String> strVal = new Holder<String>();
			// Because this starts at 0, modes that read no setPoint end with a threshold of 0.
			Holder<Float> fVal = new Holder<Float>(0f);
			if (store.readStringInto("condition", strVal)) {
				if (strVal.getValue().equals("low")) {
					this.selectionMode = SelectionMode.Lowest;
				} else if (strVal.getValue().equals("high")) {
					this.selectionMode = SelectionMode.Highest;
				} else if (strVal.getValue().equals("nonzero")) {
					this.selectionMode = SelectionMode.FirstNonZero;
				} else if (strVal.getValue().equals("aboveThreshold")) {
					this.selectionMode = SelectionMode.LastAboveThreshold;
					store.readFloat("setPoint", fVal);
				} else if (strVal.getValue().equals("belowThreshold")) {
					this.selectionMode = SelectionMode.LastBelowThreshold;
					store.readFloat("setPoint", fVal);
				} else if (strVal.getValue().equals("rotate")) {
					this.selectionMode = SelectionMode.TimeRotation;
					store.readFloat("setPoint", fVal);
				} else if ((strVal.getValue().startsWith("route:")) && (strVal.getValue().length() > "route:".length())) {
					this.routeName = strVal.getValue().substring("route:".length());
					this.selectionMode = SelectionMode.Route;
					if (this.routeName == null) {
						this.routeKind = RouteKind.Unknown;
					} else if (this.routeName.equals("tank1Status")) {
						this.routeKind = RouteKind.Tank1Status;
					} else {
						this.routeKind = RouteKind.Unknown;
					}
				}
			}
			this.threshold = fVal.getValue(); 
			
			return true;
		} else {
			return false;
		}
	}
}

/*
 * Takes one snapshot of dive status at a single profile sample from one or two gas simulators. The
 * constructor copies the 16 compartments, takes the highest load, the shortest time to limit and a
 * leading compartment, then evaluates the first deco stop from the current depth. Depth, pressure,
 * air and pressure group values start at zero and are filled only through the package-private
 * setValue. getMetric and getMetricAt read these values out, and hasAlert, isDiving and isSurfaced
 * derive alert states from them.
 */
package com.galrelin.common.divelog.simulator;

import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.simulation.AlertType;
import com.galrelin.common.simulation.Compartment;
import com.galrelin.common.simulation.DecoModel;
import com.galrelin.common.simulation.DecoStop;
import com.galrelin.common.simulation.DiveStatus;
import com.galrelin.common.simulation.DiveTables;
import com.galrelin.common.simulation.GasSimulator;
import com.galrelin.common.simulation.Metric;

public class DecoSimulation implements DiveStatus {

	/**
	 * The fields from pressureGroup through airTimeRemaining stay 0 until setValue sets them, so
	 * metrics and alerts built on them read 0 before that.
	 */
	private int pressureGroup;
	private float ambientPressure;
	private float ascentRate;
	private float averageDepth;
	private float maxDepth;
	private float airPressure;
	private float airTimeRemaining;
	private DiveLogProfile.DiveSample profileSample;
	private boolean saltWater;

	private float cnsLevel;
	private float oxygenToxicityUnits;
	private float oxygenToxicityLoad;
	private float oxygenToxicityTimeRemaining;
	
	private float o2Fraction;
	private float heFraction;
	private float n2Fraction;

	private Compartment [] compartments;
	private float compartmentLoad;
	
	private float noDecoTime;
	private int leadingCompartment;
	private float decoTotalAscentTime;
	private float decoCeiling;
	private float decoRealCeiling;
	private float decoFirstStopTime;

	/**
	 * Setup a deco simulation for the given gas mixture state.
	 * @param primary Primary saturation state
	 * @param secondary Optional secondary saturation state
	 * @param model Oxygen toxicity model
	 * @param sample Sample point 
	 * @param saltWater Selects the stop depth increment and the deep stop threshold
	 */
	public DecoSimulation (GasSimulator primary, GasSimulator secondary, DecoModel model, DiveLogProfile.DiveSample sample, boolean saltWater) {
		this.profileSample = sample;
		this.saltWater = saltWater;
        // CNS level and toxicity units both start from the model's supersaturation, the load from
        // its ceiling, and the time remaining from its stop time scaled by 60.
        this.cnsLevel = model.getSupersaturation();
        this.oxygenToxicityUnits = model.getSupersaturation();
        this.oxygenToxicityLoad = model.getCeiling();
        this.oxygenToxicityTimeRemaining = model.getStopTime() * 60;

        // Without a tank on the sample the oxygen fraction defaults to 0.21.
        if (this.profileSample.tank != null) {

        	this.o2Fraction = this.profileSample.tank.o2Fraction;

		} else {

        	this.o2Fraction = 0.21f;

		}
		// The loop below reads exactly this many tanks from the gas simulator.
		this.compartments = new Compartment [16];

		// Gas simulator holding the compartment state, combined from both
		// mixtures when a secondary mixture is given
		
		GasSimulator gasSimulator = null;

        // Retrieve the Nitrogen fraction from the primary mixture and the
        // Helium fraction from the optional secondary mixture.

        this.n2Fraction = primary.getMaxPressure();

        // With one mixture the primary simulator is read directly and helium is 0.
        if (secondary == null) {

			this.heFraction = 0;
			gasSimulator = primary;

		} else {

			this.heFraction = secondary.getMaxPressure();

			// With two mixtures a combined simulator is built, set to the primary's surface
			// pressure and pressure per depth, and advanced to the sample depth before its
			// compartments are read.
			DiveTables tables = new DiveTables(primary, secondary);
			gasSimulator = tables.copy();

			gasSimulator.setConditions(primary.getSurfacePressure(), primary.getPressurePerDepth());
			gasSimulator.advance(this.profileSample.depth, gasSimulator.getMaxPressure(), 0);

		}

		this.compartmentLoad = 0;
		this.noDecoTime = Integer.MAX_VALUE;
		this.leadingCompartment = 0;

		// Load the simulated compartments. Search for the
		// most-loaded compartment and the most-limiting compartment.

		for (int i = 0; i < compartments.length; i++) {

			// Each compartment slot gets a new Compartment built from the simulator's one.
			Compartment c = gasSimulator.getTank(i);
			compartments[i] = new Compartment(c);
			
			if (compartments [i].saturation > compartmentLoad) {

				compartmentLoad = compartments [i].saturation;

			}

			// Ratio of the primary load to the combined load of both mixtures
			
			if (gasSimulator != primary) {

				float heLoad = secondary.getTank(i).saturation;
				float n2Load = primary.getTank(i).saturation;
				// Share of the primary load in the combined load. Example: primary load 0.6 and
				// secondary load 0.2 give 0.6 / 0.8 = 0.75.
				compartments[i].loadScale = n2Load / (heLoad + n2Load);

			}

			// A shorter time to limit always lowers noDecoTime, even when the leading compartment
			// is then kept unchanged.
			if (c.timeToLimit < noDecoTime) {
				
				noDecoTime = c.timeToLimit;

				if (leadingCompartment >= 0) {

					// Keep a supersaturated leading compartment over an unsaturated one
					
					if ((compartments [i].saturation < 1.0f) &&
						(compartments [leadingCompartment].saturation > 1.0f)) {
						// Skips only the leading-compartment update; noDecoTime has already been
						// lowered.
						continue;
					}

				}
				
				leadingCompartment = i;
				
			} else if (compartments [i].saturation > 1.0f) {

				// Some compartments could already be supersaturated at the current
				// depth. The leading compartment must be one of these otherwise no
				// compartment would ever be listed.
				
				if (leadingCompartment == -1) {
					
					// No leading compartment yet selected
					
					leadingCompartment = i;
					
				} else if ((compartments [i].isSaturating) &&
						(!compartments [leadingCompartment].isSaturating)) {
					
					// Prefer a saturating compartment over one that is not
					
					leadingCompartment = i;
					
				} else if (compartments [i].saturation > compartments [leadingCompartment].saturation) {

					// Otherwise select the one with higher supersaturation
					
					leadingCompartment = i;

				}
				
			} else {

				// This compartment is not limiting. Choose it if it is saturating
				// while the selected compartment is neither saturating nor
				// supersaturated
				
				if (leadingCompartment <= -1) {

					continue;

				}

				if (compartments [i].isSaturating &&
					(!compartments [leadingCompartment].isSaturating) &&
					(compartments [leadingCompartment].saturation < 1.0f)) {

					leadingCompartment = i;

				}
			}
		}

		// Scaled by 60, like the first stop time below; this also scales the Integer.MAX_VALUE
		// start when no compartment had a shorter time.
		this.noDecoTime *= 60;

		decoTotalAscentTime = 0;

		// Simulate the ascent to the first stop

		DecoStop stop = gasSimulator.evaluateDefault(
				getMetric(Metric.CurrentDepth),
				1000,
				(saltWater) ? 3.0f : 3.028f);

		// getMetric(CurrentDepth) is usable inside the constructor because profileSample was set
		// first. The last argument is 3.0 in salt water and 3.028 otherwise. No stop leaves every
		// deco value at 0, which makes isDiving false.
		if (stop == null) {

			this.decoCeiling = 0;
			this.decoRealCeiling = 0;
			this.decoFirstStopTime = 0;

		} else {

			this.decoCeiling = stop.stopDepth;
			this.decoRealCeiling = stop.ascentTime;
			this.decoFirstStopTime = stop.stopTime * 60;

		}
	}

	@Override
	public float getMetric(Metric m) {

		// The -1 start survives only for LeadingCompartment when no compartment qualifies; the
		// default branch returns 0.
		float value = -1;

		switch (m) {

			case AirMixN2:
				value = n2Fraction * 100;
				break;
			case AirMixHe:
				value = heFraction * 100;
				break;
			case AirMixO2:
				value = o2Fraction * 100;
				break;
			case OxygenCenteralNervousSystemLevel:
				value = cnsLevel;
				break;
			case OxygenToxicityUnits:
				value = oxygenToxicityUnits;
				break;
			case OxygenToxicityLoad:
				value = oxygenToxicityLoad;
				break;
			case OxygenToxicityTimeRemaining:
				value = oxygenToxicityTimeRemaining;
				break;
			case CompartmentLoad:
				value = compartmentLoad;
				break;
			case NoDecoTime:
				value = noDecoTime;
				break;
			case LeadingCompartment:

				// The index is reported only when that compartment is saturating or above 1.0
				// saturation; otherwise the result is -1.
				if (leadingCompartment >= 0 &&
						(compartments[leadingCompartment].isSaturating  ||
								compartments[leadingCompartment].saturation > 1.0f)) {

					value = leadingCompartment;

				}

				break;
			case DecoCeiling:
				value = decoCeiling;
				break;
			case DecoRealCeiling:
				value = decoRealCeiling;
				break;
			case DecoFirstStopTime:
				value = decoFirstStopTime;
				break;
			case DecoTotalAscentTime:
				value = decoTotalAscentTime;
				break;
			case EstimatedPressureGroup:
				value = pressureGroup;
				break;
			case AmbientPressure:
				value = ambientPressure;
				break;
			case AscentRate:
				value = ascentRate;
				break;
			case AverageDepth:
				value = averageDepth;
				break;
			case MaxDepth:
				value = maxDepth;
				break;
			case AirPressure:
				value = airPressure;
				break;
			case AirTimeRemaining:
				value = airTimeRemaining;
				break;
			case EquivalentAirDepth:

				// Example: nitrogen 0.64 at 30 gives 0.64 * 40 / 0.79 - 10, about 22.4; air's 0.79
				// at 30 gives 30. Negative results are clamped to 0.
				value = (n2Fraction * (profileSample.depth + 10) / 0.79f) - 10.0f;

				if (value < 0) {

					value = 0;

				}

				break;

			case CurrentDepth:
				value = profileSample.depth;
				break;
			case WaterTemperature:
				value = profileSample.waterTemperature;
				break;
			case PPN2:
				// These partial pressures scale the fractions by ambientPressure, which is 0 until
				// setValue supplies it.
				value = n2Fraction * ambientPressure;
				break;
			case PPO2:
				value = o2Fraction * ambientPressure;
				break;
			case PPHe:
				value = heFraction * ambientPressure;
				break;
			case CurrentTime:

				value = profileSample.time;

				break;
			case CompassHeading:
				value = profileSample.heading;
				break;
			case DeepStopDepth:

				// Deep stop at half the max depth

				value = 0;

				// Example: maxDepth 30 in salt water gives a deep stop at 15; at 20 or less in
				// salt water, or 18.288 or less otherwise, it is 0.
				if (saltWater) {
					if (maxDepth > 20.0f) {
						value = maxDepth / 2;
					}
				} else {
					if (maxDepth > 18.288f) {
						value = maxDepth / 2;
					}
				}

				break;
			case DeepStopTime:
				value = 120;
				break;
			case MaxPPO2:
				value = 1.4f;
				break;
			default:
				value = 0;

		}

		return value;

	}

	@Override
	public float getMetricAt(Metric m, int compartment) {

		float value = 0;
		switch (m) {

			case CompartmentLoad:
				// Only CompartmentLoad uses the index; every other metric ignores it and comes
				// from getMetric.
				if (compartments != null && compartment >= 0 && compartment < compartments.length) {

					value = compartments [compartment].saturation;
					break;

				}
				// Out of range compartments fall back to the total load
			default:
				value = getMetric(m);

		}
		return value;

	}

	@Override
	public int getCompartmentCount () {

		return compartments.length;

	}

	@Override
	public Compartment getCompartment (int compartment) {

		// Returns null rather than throwing for an index outside 0 to 15.
		if (compartments == null || compartment < 0 || compartment >= compartments.length) {

			return null;

		}
		return compartments [compartment];

	}

	/**
	 * Inverse of getMetric for stored values; metrics derived from the sample or from constants
	 * are not settable.
	 */
	void setValue (Metric m, float value) {

		switch (m) {

			case AirMixO2:
				// Mix values come in as percentages, matching getMetric, which multiplies by 100.
				o2Fraction = value / 100;
				break;
			case AirMixHe:
				heFraction = value / 100;
				break;
			case AirMixN2:
				n2Fraction = value / 100;
				break;
			case CompartmentLoad:
				compartmentLoad = value;
				break;
			case OxygenCenteralNervousSystemLevel:
				cnsLevel = value;
				break;
			case OxygenToxicityUnits:
				oxygenToxicityUnits = value;
				break;
			case OxygenToxicityLoad:
				oxygenToxicityLoad = value;
				break;
			case NoDecoTime:
				noDecoTime = value;
				break;
			case OxygenToxicityTimeRemaining:
				oxygenToxicityTimeRemaining = value;
				break;
			case LeadingCompartment:
				// Fractional input is truncated by the int cast, as for the pressure group.
				leadingCompartment = (int) value;
				break;
			case DecoCeiling:
				decoCeiling = value;
				break;
			case DecoRealCeiling:
				decoRealCeiling = value;
				break;
			case DecoFirstStopTime:
				decoFirstStopTime = value;
				break;
			case DecoTotalAscentTime:
				decoTotalAscentTime = value;
				break;
			case EstimatedPressureGroup:
				pressureGroup = (int) value;
				break;
			case AmbientPressure:
				ambientPressure = value;
				break;
			case AscentRate:
				ascentRate = value;
				break;
			case AverageDepth:
				averageDepth = value;
				break;
			case MaxDepth:
				maxDepth = value;
				break;
			case AirPressure:
				airPressure = value;
				break;
			case AirTimeRemaining:
				airTimeRemaining = value;
				break;
			// Metrics not listed here are silently ignored.
			default:
				break;

		}

	}

	@Override
	public boolean hasAlert (AlertType alert) {

		switch (alert) {
			case Deco: return isDiving();
			// A violation means the ceiling lies deeper than the sample's current depth while a
			// ceiling exists.
			case DecoViolation: return isDiving() && decoCeiling > profileSample.depth;
			// Example: a first stop time of 0 with a positive ceiling raises this alert; a time of
			// 10 or more does not.
			case DecoEntry: return isDiving() && decoFirstStopTime < 10;
			case FastAscent: return ascentRate > 0.16666667f;
			case SafetyStop: return false;
			case CNSLimit: return cnsLevel > 0.8f;
			// Example: 299 seconds left raises the alert; 300 does not.
			case LowAirTime: return airTimeRemaining < 5 * 60;
			// Compares against the fixed 1.4 from MaxPPO2, so it stays false until ambientPressure
			// is set high enough.
			case PPO2Violation: return (getMetric(Metric.PPO2) > getMetric(Metric.MaxPPO2));
			// Any is answered by isSurfaced, which ORs six of the alerts; Deco and SafetyStop are
			// not among them.
			case Any: return isSurfaced();
			default: return false;
		}
	}

	@Override
	public boolean isDiving () {

		// True only when the first stop evaluation gave a positive stop depth.
		return decoCeiling > 0;

	}

	@Override
	public boolean isSurfaced () {

		// Returns true as soon as one of these six alerts holds; isDiving is reached through the
		// first two.
		return hasAlert(AlertType.DecoViolation) ||
				hasAlert(AlertType.DecoEntry) ||
				hasAlert(AlertType.FastAscent) ||
				hasAlert(AlertType.CNSLimit) ||
				hasAlert(AlertType.LowAirTime) ||
				hasAlert(AlertType.PPO2Violation);

	}
}

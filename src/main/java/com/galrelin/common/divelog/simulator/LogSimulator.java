/*
 * Replays a dive profile second by second through nitrogen and helium tissue graphs and a
 * DecoModel, producing a list of DiveStatus states. simulate seeds the models from an optional
 * previous dive status and its surface interval. It then either steps through the logged samples,
 * or, for an auto-plan square profile, builds and simulates a descent, bottom, safety-stop and
 * ascent plan and writes it back into the profile. simulateStep advances every model by one second
 * and tracks gas. addStepAt thins the output so that a state is recorded only after 15 unrecorded
 * steps. addPoint computes each recorded state's derived metrics and resets the thinning counter.
 */
package com.galrelin.common.divelog.simulator;

import android.graphics.PointF;
import android.location.Location;
import android.util.Log;

import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.simulation.DecoModel;
import com.galrelin.common.simulation.DiveModel;
import com.galrelin.common.simulation.DiveModel.PressureGroup;
import com.galrelin.common.simulation.DiveSiteAttributes;
import com.galrelin.common.simulation.DiveStatus;
import com.galrelin.common.simulation.DiveTables;
import com.galrelin.common.simulation.GasSimulator;
import com.galrelin.common.simulation.Metric;
import com.galrelin.common.simulation.tank.TankInformation;
import com.galrelin.common.units.UnitConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to implement the simulation stage of the Profile logic. In this case
 * we look only at the actual timing of the profile points and recalculate the
 * pressure group for the profile to the alloted time/depth points.
 */
public class LogSimulator
{
	private List<DiveStatus>     states;
	private GasSimulator         primaryGraph;
	private GasSimulator         secondaryGraph;
	private DiveSite             site;
	private DecoModel          tissueModel;
	private PressureGroup        saturationGroup;

	/**
	 * previousPoint and currentPoint bound the segment being stepped; simulateStep needs both set.
	 */
	private DiveLogProfile.DiveSample   previousPoint;
	private DiveLogProfile.DiveSample   currentPoint;
	/**
	 * Only the logged-sample loop sets this, to a sample up to 100 positions back; simulateStep
	 * divides the logged pressure drop since it by the elapsed time.
	 */
	private DiveLogProfile.DiveSample   lastLogPoint;

	private float                airTimeMinutes;
	private float                airPressure;

	private float                remainingGas;
	private float                gasRate;
	private float                tankCapacity;
	private float                averageDepth;
	private float                maxDepth;

	private boolean              hasHelium;
	private DiveLogHeader        header;
	private DiveLogProfile       profile;
	private DiveStatus           diveStatus;
	/**
	 * Counts steps since the last recorded state; addPoint resets it to 0.
	 */
	private int                  sampleCount;

	/**
	 * Starting tissue tensions for the 16 compartments, or null when no prior graph was given.
	 */
	private float                primaryValues[];
	private float                secondaryValues[];
	private int                  diveMode;
	private boolean              useDefaultSafety;
	private DiveModel	        diveModel;
	private PointF               targetPoint;

	public LogSimulator(DiveLogHeader h)
	{
		header = h;
		profile = h.getProfile();
		diveStatus = null;
		primaryValues = null;
		secondaryValues = null;
		diveMode = profile.getConservativism();
		useDefaultSafety = true;
		diveModel = DiveModel.getInstance();
		// x holds time and y holds depth; MAX_VALUE in both means no target limits the auto plan.
		targetPoint = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
	}

	/**
	 * Continues from a previous dive: status seeds oxygen exposure and pressure group, and the
	 * graphs' tensions become the starting tensions.
	 */
	public LogSimulator(DiveLogHeader h, DiveStatus status, GasSimulator primary, GasSimulator secondary)
	{
		this(h);
		diveStatus = status;

		if (primary != null)
			primaryValues = new float[16];
		if (secondary != null)
			secondaryValues = new float[16];

		int i;
		for (i = 0; i < 16; i++) {
			if (primaryValues != null)
				primaryValues[i] = primary.getTank(i).tissueTension;
			if (secondaryValues != null)
				secondaryValues[i] = secondary.getTank(i).tissueTension;
		}
	}

	/**
	 * Records a state once enough steps have passed since the last recorded
	 * one, interpolated between the previous and the current sample.
	 * 
	 * @return the recorded state, or null if none was recorded
	 */
	private DecoSimulation addStepAt(float percent)
	{
		// Calls with sampleCount 0 to 14 return null, so the 16th call records a state, giving one
		// state per 16 one-second steps.
		int thinningPoint = 15;

		if ((sampleCount++ < thinningPoint) || (currentPoint == null))
			return null;

		// With no previous point there is nothing to interpolate, so the current sample is
		// recorded as is.
		if (previousPoint == null)
			return addPoint(currentPoint);

		// Interpolate a sample between the current and the previous point.
		DiveLogProfile.DiveSample currentSample = DiveLogProfile.DiveSample.interpolate(currentPoint, previousPoint, percent);
		return addPoint(currentSample);
	}

	private DecoSimulation simulateStep(int time, float maxTime, float inertPpo2, float inertPpn2, float inertPphe2)
	{
		// Example: previous depth 10 m, current 20 m, time 30 of maxTime 60 gives percent 0.5 and
		// depth 15 m.
		float percent = (float)time / maxTime;
		float depth = (currentPoint.depth * percent) + (previousPoint.depth * (1 - percent));
		tissueModel.step(depth, inertPpo2, 1.0f);
		primaryGraph.advance(depth, inertPpn2, 1.0f);
		if (hasHelium) {
			secondaryGraph.advance(depth, inertPphe2, 1.0f);
		}

		// Compute the gas use according to the dive profile
		if (profile.hasAirPressures()) {
			// Interpolate the logged air pressure.
			airPressure = currentPoint.airPressure * percent + previousPoint.airPressure * (1 - percent);

			// Estimate time left from the consumption since the last logged point.
			float elapsedTime = previousPoint.time + time;
			// Example: 200 at the last log point, 190 now, 100 s later gives a rate of 0.1 per
			// second and 190 / 0.1 / 60 ≈ 31.7 minutes left; a non-positive rate keeps the
			// previous estimate.
			float diveRate = (lastLogPoint.airPressure - airPressure) / (elapsedTime - lastLogPoint.time);
			if (diveRate > 0.0f)
				airTimeMinutes = (airPressure / diveRate) / 60;
			remainingGas = tankCapacity * airPressure;
		}
		else {
			// Estimate consumption from the gas rate and the ambient pressure.
			float rmv = gasRate;
			// Gas used in this one-second step is ambient pressure times gasRate per minute, over
			// 60.
			float depthRate = site.pressureAt(depth) * rmv / 60.0f;
			remainingGas -= depthRate;
			if (remainingGas < 0)
				remainingGas = 0;

			airPressure = remainingGas / tankCapacity;
			// Example: ambient 2, gasRate 20 gives 0.667 per step, and 2400 remaining gives 2400 /
			// 0.667 / 60 = 60 minutes.
			airTimeMinutes = remainingGas / depthRate / 60;
		}

		DecoSimulation simulation = addStepAt(percent);

		return simulation;
	}

	private DecoSimulation addPoint(DiveLogProfile.DiveSample sample)
	{
		// Time and depth come from the sample, but the air pressure is the value simulateStep last
		// computed.
		float currentDepth = sample.depth;
		float currentTime = sample.time;
		float currentPressure = airPressure;

		DecoSimulation state;
		if (hasHelium) {
			state = new DecoSimulation(primaryGraph, secondaryGraph, tissueModel, sample, useDefaultSafety);
		}
		else {
			state = new DecoSimulation(primaryGraph, null, tissueModel, sample, useDefaultSafety);
		}

		if (states.isEmpty()) {
			averageDepth = currentDepth;
		}
		else {
			DiveStatus lastState = states.get(states.size() - 1);
			// Time-weighted running mean. Example: average 10 m at 60 s, then 20 m at 120 s gives
			// (10·60 + 60·20) / 120 = 15 m.
			averageDepth = ((lastState.getMetric(Metric.AverageDepth) * lastState.getMetric(Metric.CurrentTime)) + ((currentTime - lastState.getMetric(Metric.CurrentTime)) * currentDepth))
					/ currentTime;
		}

		state.setValue(Metric.AverageDepth, averageDepth);

		if (maxDepth < currentDepth) {
			maxDepth = currentDepth;
		}
		state.setValue(Metric.MaxDepth, maxDepth);

		if ((currentPoint != null) && (previousPoint != null)) {
			// This isn't completely accurate. The ascent rate requires both
			// a forward and a backward point.
			float ascentRate = (previousPoint.depth - currentPoint.depth) / (currentPoint.time - previousPoint.time);
			state.setValue(Metric.AscentRate, ascentRate);
		}

		if (site != null) {
			float pressure = site.pressureAt(currentDepth);
			state.setValue(Metric.AmbientPressure, pressure);
		}

		if (diveModel != null) {
			// A group carried over from a previous dive is advanced from that group; otherwise the
			// group is computed from average depth and time alone.
			if ((saturationGroup != null) && (saturationGroup != PressureGroup.Desaturated)) {
				PressureGroup newSaturationGroup;
				newSaturationGroup = diveModel.nextPressureGroup(saturationGroup, averageDepth, currentTime);
				state.setValue(Metric.EstimatedPressureGroup, PressureGroup.toValue(newSaturationGroup));
			}
			else {
				PressureGroup newSaturationGroup;
				newSaturationGroup = diveModel.nextPressureGroup(averageDepth, currentTime);
				state.setValue(Metric.EstimatedPressureGroup, PressureGroup.toValue(newSaturationGroup));
			}
		}

		// Air Pressure
		state.setValue(Metric.AirPressure, currentPressure);

		// Air time remaining, stored in minutes and reported in seconds
		state.setValue(Metric.AirTimeRemaining, airTimeMinutes * 60);

		states.add(state);
		// Restarts thinning so the next recorded state comes 16 steps after this one.
		sampleCount = 0;

		return state;
	}

	public void setTarget(float depth, float time)
	{
		// Stored as (time, depth); the auto plan stops descending at the depth or ends the bottom
		// phase near the time.
		targetPoint = new PointF(time, depth);
	}

	public void setUseDefaultSafety(boolean ignore)
	{
		// When true, the auto plan uses a 5 m safety depth, otherwise 15 converted by
		// UnitConverter.toMeters. The same flag is passed to every DecoSimulation.
		useDefaultSafety = ignore;
	}

	/**
	 * Runs the entire simulation for all points within the profile of the
	 * header for which this log simulator is defined.
	 * 
	 * @return true if the simulation ran
	 */
	public boolean simulate()
	{
		boolean valid = false;

		// Returns false, leaving states untouched, when there is no profile or it has no points.
		if ((profile != null) && (profile.getPointCount() != 0)) {
			site = null;
			if ((header.getUserData() != null) && (header.getUserData().getSite() != null)) {
				site = header.getUserData().getSite();
			}
			else {
				// Without a site in the user data, a salt-water site is assumed.
				site = new DiveSite();
				site.setWaterType(DiveSiteAttributes.WaterType.Salt);
				site.setLocation(new Location("null"));
			}

			Log.i("LogSimulator", "Starting Log Simulation");
			states = new ArrayList<DiveStatus>();
			tissueModel = new DecoModel();

			DiveTables primary;
			// Conservatism selects the nitrogen table: 1 liberal, 2 conservative, 3 moderate, 0 or
			// any other value default.
			switch (diveMode) {
				case 1:
					primary = new DiveTables(DiveTables.liberalTable, primaryValues, 0.79f);
					break;
				case 2:
					primary = new DiveTables(DiveTables.conservativeTable, primaryValues, 0.79f);
					break;
				case 3:
					primary = new DiveTables(DiveTables.moderateTable, primaryValues, 0.79f);
					break;
				case 0:
				default:
					primary = new DiveTables(DiveTables.defaultTable, primaryValues, 0.79f);
					break;
			}
			DiveTables secondary = new DiveTables(DiveTables.lowTable, secondaryValues, 0.0f);

			if (diveStatus != null) {
				// Set the exposure levels on the sub compartment graphs.
				tissueModel.initialize(diveStatus.getMetric(Metric.OxygenCenteralNervousSystemLevel), diveStatus.getMetric(Metric.OxygenToxicityUnits));
			}
			else {
				tissueModel.reset();
			}
			// The zero offset and slope are replaced just below whenever a site is set, which the
			// branch above always does.
			tissueModel.setOffsetAndSlope(0, 0);

			primaryGraph = primary.copy();
			secondaryGraph = secondary.copy();

			if (site != null) {
				primaryGraph.setConditions(site.getPressureAtElevation(), site.getWaterDensity());
				secondaryGraph.setConditions(site.getPressureAtElevation(), site.getWaterDensity());
				tissueModel.setOffsetAndSlope(site.getPressureAtElevation(), site.getWaterDensity());
			}

			if ((diveStatus != null) && (profile.getSurfaceInterval() > 0)) {
				// Simulate the surface interval minute by minute.
				for (float fTime = 0; fTime < profile.getSurfaceInterval(); fTime += 60.0f) {
					primaryGraph.advance(0, 0.79f, 60);
					secondaryGraph.advance(0, 0.00f, 60);
					tissueModel.step(0, 0.21f, 60);
				}

				// Look up where the pressure group ends up after the surface interval.
				if(diveModel != null)
				{
					PressureGroup initialGroup = PressureGroup.fromValue((int)diveStatus.getMetric(Metric.EstimatedPressureGroup));
					saturationGroup = diveModel.nextPressureGroup(initialGroup, profile.getSurfaceInterval());
				}
				else
				{
					saturationGroup = PressureGroup.Desaturated;
				}
			}
			else {
				saturationGroup = PressureGroup.Desaturated;
			}

			hasHelium = false;
			// Any non-zero starting helium tension keeps the helium graph active from the start.
			if (secondaryValues != null) {
				for (int i = 0; i < secondaryValues.length; i++)
					hasHelium |= (secondaryValues[i] > 0.0f);
			}

			currentPoint = null;
			previousPoint = null;
			lastLogPoint = null;

			averageDepth = 0;
			maxDepth = 0;
			// Stands for an unknown remaining time until gas tracking computes one.
			airTimeMinutes = 99999;
			if (profile.getTankCount() > 0) {
				TankInformation tank = profile.getTank(0);
				airPressure = tank.startPressure;
				remainingGas = tank.getStartGasLitres();
				tankCapacity = tank.getWaterVolume();
				gasRate = profile.getSac();
			}
			else {
				airPressure = 0;
				remainingGas = 0;
				// A capacity of 1 keeps the pressure-from-gas division finite when there is no
				// tank.
				tankCapacity = 1;
				gasRate = 0;
			}
			
			if(profile.isAutoPlanSquare())
			{
				// Exactly one of the planned depth and the planned time must be set.
				boolean plannedMaxDepth = profile.getDepth() == 0.0f;
				boolean plannedMaxTime = profile.getTime() == 0.0f;
				if(!(plannedMaxDepth ^ plannedMaxTime))
				{
					Log.w("LogSimulator", "Autoplan Square dive with both a max depth and time, or neither.");
					return false;
				}

				// Only the first tank is used.
				List<PointF> autoPlan = new ArrayList<PointF>();
				// getTank(0) is read even when getTankCount is 0; a null tank falls back to air.
				TankInformation singleTank = profile.getTank(0);
				float pO2 = 0.21f;
				float pN2 = 0.79f;
				float pHe = 0.0f;
				if (singleTank != null) {
					pO2 = singleTank.o2Fraction;
					pHe = singleTank.heFraction;
					pN2 = 1.0f - pO2 - pHe;
				}

				float safeDepth;
				if(useDefaultSafety)
				{
					safeDepth = 5.0f;
				}
				else
				{
					safeDepth = UnitConverter.toMeters(15.0f);
				}
				float safeAscentRate = 0.15f;
				float stepsPerSecond = 1.0f;
				
				// Time needed to ascend from the safe depth to the surface.
				float safeAscentTime = safeDepth * stepsPerSecond / safeAscentRate;

				// Start at the surface.
				previousPoint = new DiveLogProfile.DiveSample();
				previousPoint.depth = 0;
				previousPoint.time = 0;
				previousPoint.tank = singleTank;
				autoPlan.add(new PointF(0, 0));
				
				currentPoint = new DiveLogProfile.DiveSample();
				float expectedTime;
				if(plannedMaxTime)
				{
					// Descend to the planned depth at 3 seconds per meter.
					currentPoint.depth = profile.getDepth();
					// Descent takes 3 seconds per meter; 30 m gives 90 s.
					currentPoint.time = 3 * profile.getDepth();
					currentPoint.tank = singleTank;
					
					float totalTime = currentPoint.time - previousPoint.time;
					DecoSimulation current = null;
					for(float fTime = 0; fTime < totalTime; fTime++)
					{
						current = simulateStep((int)fTime, totalTime, pO2, pN2, pHe);
					}
					
					// Records the segment end unless the last step already recorded a state.
					if (sampleCount != 0) {
						current = addPoint(currentPoint);
					}
					
					autoPlan.add(new PointF(currentPoint.time, currentPoint.depth));
					
					previousPoint = currentPoint;
					
					// Stay at depth until the limits are met.
					currentPoint = new DiveLogProfile.DiveSample(); 
					currentPoint.depth = profile.getDepth();
					// The bottom phase lasts the no-deco time reported at the end of the descent,
					// capped at one hour.
					currentPoint.time = previousPoint.time + Math.min(current.getMetric(Metric.NoDecoTime), 3600.0f);
					currentPoint.tank = singleTank;
					
					// Time to ascend from the bottom to the safe depth.
					expectedTime = Math.max(profile.getDepth() - safeDepth, 0) * stepsPerSecond/safeAscentRate;
					
					float timeToSurface;
					// Deeper than 10 m adds a 180 s stop: 33.3 + 166.7 + 180 = 380 s for 30 m.
					// Shallower dives fold the whole ascent into safeAscentTime and make no stop.
					if(profile.getDepth() > 10)
						timeToSurface = safeAscentTime + expectedTime + 180;
					else
					{
						safeAscentTime += expectedTime;
						timeToSurface = safeAscentTime;
					}
	
					totalTime = currentPoint.time - previousPoint.time;
					
					for(float fTime = 0; fTime < totalTime; fTime++)
					{
						current = simulateStep((int)fTime, totalTime, pO2, pN2, pHe);
						// Limits can only be checked on steps that recorded a state, about every
						// 16 s.
						if(current == null)
							continue;
						
						float timeLeft = current.getMetric(Metric.NoDecoTime);
						timeLeft = Math.min(timeLeft, current.getMetric(Metric.OxygenToxicityTimeRemaining));
						
						// Leaves the bottom once the smaller of the no-deco and oxygen toxicity
						// times can no longer cover the ascent.
						if(timeLeft < (timeToSurface))
						{
							currentPoint.time = current.getMetric(Metric.CurrentTime);
							break;
						}
						
						if(targetPoint != null)
						{
							// Also leaves the bottom early enough that the ascent ends about a
							// second before the target time.
							if ((current.getMetric(Metric.CurrentTime) + timeToSurface) > (targetPoint.x - 1))
							{
								currentPoint.time = current.getMetric(Metric.CurrentTime);
								break;
							}
						}
					}
					
					if (sampleCount != 0) {
						addPoint(currentPoint);
					}
					
					// The found total time is the end of the bottom phase plus the full ascent.
					profile.setTime(currentPoint.time + timeToSurface);
				}
				else if(plannedMaxDepth)
				{
					float maxDepth = 0;
					float maxAppo2;
					
					// 0: ppO2 = 1.4
					if(profile.getConservativism() == 0)
						maxAppo2 = 1.4f;
					// 1: ppO2 = 1.2
					else if(profile.getConservativism() == 1)
						maxAppo2 = 1.2f;
					// otherwise: ppO2 = 1.6
					else
						maxAppo2 = 1.6f;
					
					float maxTime = profile.getTime() * 10;

					// Descend one second at a time until a limit is reached.
					float timeToSurface;
					for(float fTime = 0; ; fTime++)
					{
						currentPoint = new DiveLogProfile.DiveSample();
						currentPoint.time = fTime;
						// Depth grows by one meter every 3 seconds, starting at 1/3 m at second 0.
						currentPoint.depth = (fTime + 1.0f)/3.0f;  // 3 seconds per meter
						currentPoint.tank = singleTank;

						// Get immediate feedback to see if we are going to break the toxicity levels.
						DecoSimulation current = simulateStep(1, 1, pO2, pN2, pHe);

						// Time to ascend from the bottom to the safe depth.
						expectedTime = Math.max(currentPoint.depth - safeDepth, 0) * stepsPerSecond/safeAscentRate;

						// Based on the depth of the previous step.
						if(maxDepth > 10)
							timeToSurface = safeAscentTime + expectedTime + 180;
						else
						{
							timeToSurface = safeAscentTime + expectedTime;
						}

						// Forcing a state each second makes this loop record a state per step, and
						// it keeps addStepAt from ever recording here.
						if(current == null)
							current = addPoint(currentPoint);
						
						// A 300 s margin is taken off the smaller of the two remaining times.
						float timeLeft = Math.min(current.getMetric(Metric.NoDecoTime), current.getMetric(Metric.OxygenToxicityTimeRemaining)) - 300.0f;
						
						float ppo2 = current.getMetric(Metric.PPO2);
						
						maxDepth = currentPoint.depth;
	
						// Stop as soon as the plan can no longer be finished within the limits.
						if(((currentPoint.time + timeToSurface) < profile.getTime())
								&& ((timeLeft + (currentPoint.time + timeToSurface)) > profile.getTime())
								&& (currentPoint.depth < targetPoint.y)
								&& (ppo2 < maxAppo2))
						{
							continue;
						}
						break;
						
					}
					
					autoPlan.add(new PointF(currentPoint.time, currentPoint.depth));
					previousPoint = currentPoint;

					currentPoint = new DiveLogProfile.DiveSample();
					currentPoint.depth = maxDepth;
					// The bottom phase ends just early enough that the ascent finishes at the
					// planned time.
					currentPoint.time = profile.getTime() - timeToSurface;
					currentPoint.tank = singleTank;
					float totalTime = currentPoint.time - previousPoint.time;

					for(float fTime = 0; fTime < totalTime; fTime++)
					{
						simulateStep((int)fTime, totalTime, pO2, pN2, pHe);
					}
					
					if (sampleCount != 0) {
						addPoint(currentPoint);
					}					
					// The stored depth is one meter deeper than where the descent stopped.
					profile.setDepth(maxDepth+1.0f);
					if(profile.getDepth() <= 10.0f)
						safeAscentTime += expectedTime;
				}
				else
				{
					expectedTime = 0;
				}
				
				float fTime;
				float totalTime;
				// Dives deeper than 10 m get an ascent to the safe depth and a 180 s stop there
				// before the last ascent.
				if(profile.getDepth() > 10.0f)
				{
					// Ascend to the safe depth.
					autoPlan.add(new PointF(currentPoint.time, currentPoint.depth));
					
					previousPoint = currentPoint;
					
					currentPoint = new DiveLogProfile.DiveSample();
					currentPoint.depth = safeDepth;
					currentPoint.time = expectedTime + previousPoint.time;
					currentPoint.tank = singleTank;
					
					totalTime = currentPoint.time - previousPoint.time;
					for(fTime = 0; fTime < totalTime; fTime++)
					{
						simulateStep((int)fTime, totalTime, pO2, pN2, pHe);
					}
					
					if (sampleCount != 0) {
						addPoint(currentPoint);
					}					

					// Stay at the safe depth.
					autoPlan.add(new PointF(currentPoint.time, currentPoint.depth));
					previousPoint = currentPoint;
					
					currentPoint = new DiveLogProfile.DiveSample();
					currentPoint.depth = safeDepth;
					currentPoint.time = previousPoint.time + 180;
					currentPoint.tank = singleTank;
					
					totalTime = currentPoint.time - previousPoint.time;
					for(fTime = 0; fTime < totalTime; fTime++)
					{
						simulateStep((int)fTime, totalTime, pO2, pN2, pHe);
					}
					
					if (sampleCount != 0) {
						addPoint(currentPoint);
					}					
				}
				
				// Ascend to the surface.
				autoPlan.add(new PointF(currentPoint.time, currentPoint.depth));
				previousPoint = currentPoint;

				currentPoint = new DiveLogProfile.DiveSample();
				currentPoint.depth = 0;
				// The last ascent lasts safeAscentTime, which for shallow dives already includes
				// the whole climb from the bottom.
				currentPoint.time = previousPoint.time + safeAscentTime;
				currentPoint.tank = singleTank;

				totalTime = currentPoint.time - previousPoint.time;
				for(fTime = 0; fTime < totalTime; fTime++)
				{
					simulateStep((int)fTime, totalTime, pO2, pN2, pHe);
				}
				if (sampleCount != 0) {
					addPoint(currentPoint);
				}					
				
				autoPlan.add(new PointF(currentPoint.time, currentPoint.depth));
				
				// The profile now holds the plan, and the flag is cleared, so a later simulate
				// steps through these points as a logged dive.
				profile.setPoints(autoPlan);
				profile.setAutoPlanSquare(false);
			}
			else
			{
				// The loop begins at index -1; whatever getSample returns there goes through the
				// same null checks.
				for (int iSampleNum = -1; iSampleNum < profile.getPointCount(); iSampleNum++) {
					currentPoint = profile.getSample(iSampleNum);
					if ((currentPoint != null) && (previousPoint != null)) {
						float thisTime = currentPoint.time - previousPoint.time;
						Log.i("LogSimulator", String.format("Simulating up to time %f of simulation", currentPoint.time));
						// Segments with zero or negative duration are not stepped, and their end
						// point is not recorded.
						if (thisTime > 0) {
							// Air is used when the sample has no tank.
							float inertPpo2 = 0.21f;
							float inertPphe2 = 0.00f;
							float inertPpn2 = 1 - inertPpo2 - inertPphe2;
	
							TankInformation currentTank = currentPoint.tank;
							if (currentTank != null) {
								inertPpo2 = currentTank.o2Fraction;
								inertPphe2 = currentTank.heFraction;
								inertPpn2 = 1.0f - inertPpo2 - inertPphe2;
							}
		
							hasHelium |= (inertPphe2 > 0);
		
							float maxTime = thisTime;
	
							// One step per second of the segment, each using that segment's end
							// sample's gas.
							for (float fTime = 0; fTime < maxTime; fTime++) {
								simulateStep((int)fTime, maxTime, inertPpo2, inertPpn2, inertPphe2);
							}
							
							if (sampleCount != 0) {
								addPoint(currentPoint);
							}
						}
					}
					else if (currentPoint != null) {
						// The first non-null point has nothing before it, so it is recorded
						// directly.
						addPoint(currentPoint);
					}
	
					previousPoint = currentPoint;
					// Clamped at index 0, so early in the log the rate is measured from the first
					// sample.
					lastLogPoint = profile.getSample(Math.max(0, iSampleNum - 100));
				}
			}

			Log.i("LogSimulator", "Ending Log Simulation");
			valid = true;
		}

		return valid;
	}

	public List<DiveStatus> getStates()
	{
		// Null until simulate has run with a non-empty profile.
		return states;
	}

	public GasSimulator getPrimaryGraph()
	{
		return primaryGraph;
	}

	public GasSimulator getSecondaryGraph()
	{
		return secondaryGraph;
	}
}

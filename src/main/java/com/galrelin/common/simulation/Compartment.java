/*
 * Holds one model compartment's public coefficients and state, and derives saturation, time to
 * limit and stop data from them. merge combines two compartments. computeSaturation stores the
 * ratio that computeStop later reads to decide whether a stop is needed, so it has to run first.
 */
package com.galrelin.common.simulation;

import com.galrelin.common.units.Interpolator;

public class Compartment
{
	public float	decayRate;
	public float	ambientLimit;
	public float	slope;
	public float	intercept;
	public float 	halfTime;
	public float	tissueTension;
	public float	elapsedTime;
	public float	saturation;
	public float	tissueVolume;
	public float	timeToLimit;
	
	public float	loadScale;
	public boolean	isSaturating;
	
	public Compartment()
	{
		// loadScale defaults to 1; every other field starts at 0 or false.
		this.loadScale = 1.0f;
	}
	
	public Compartment(Compartment c)
	{
		this.decayRate = c.decayRate;
		this.ambientLimit = c.ambientLimit;
		this.slope = c.slope;
		this.intercept = c.intercept;
		this.halfTime = c.halfTime;
		this.tissueTension = c.tissueTension;
		this.elapsedTime = c.elapsedTime;
		this.saturation = c.saturation;
		this.tissueVolume = c.tissueVolume;
		this.timeToLimit = c.timeToLimit;
		this.isSaturating = c.isSaturating;
		this.loadScale = c.loadScale;
	}
	
	/**
	 * Sums elapsedTime and tissueTension, and averages intercept, slope, saturation and
	 * ambientLimit weighted by each side's tissueTension. For example, tensions 1 and 3 with
	 * intercepts 2 and 6 give (2+18)/4 = 5. halfTime is weighted by elapsedTime instead, and
	 * decayRate is recomputed as ln 2 over it. tissueVolume and timeToLimit are left at 0 and
	 * loadScale at 1.
	 */
	public static Compartment merge (Compartment a, Compartment b)
	{
		Compartment result = new Compartment();
		
		float k = (float) Math.log(2.0);
		
		result.elapsedTime = a.elapsedTime + b.elapsedTime;
		result.tissueTension = a.tissueTension + b.tissueTension;
		
		float totalWeight = a.tissueTension + b.tissueTension;
		
		result.intercept = (a.intercept * a.tissueTension + b.intercept * b.tissueTension) / totalWeight;
		result.slope = (a.slope * a.tissueTension + b.slope * b.tissueTension) / totalWeight;
		result.saturation = (a.saturation * a.tissueTension + b.saturation * b.tissueTension ) / totalWeight;
		result.ambientLimit = (a.ambientLimit * a.tissueTension + b.ambientLimit * b.tissueTension) / totalWeight;
		
		if (result.elapsedTime != 0.0f) 
			result.halfTime = (a.halfTime * a.elapsedTime + b.halfTime * b.elapsedTime) / result.elapsedTime;
		else
		{
			result.halfTime = 0.5f * a.halfTime + 0.5f * b.halfTime;
		}
		
		result.decayRate = (float) (k / result.halfTime);
		result.isSaturating = result.tissueTension < result.elapsedTime;
		
		return result;
	}
	
	public float computeTimeToLimit()
	{
		float result = 299.0f;
		
		// Computes -ln((E-limit)/(E-tension))/halfTime with E = elapsedTime; E=3, limit 2, tension
		// 1 gives ln 2/halfTime. A tension already past the limit gives 0, and any other case
		// gives 299.
		if (this.elapsedTime > this.ambientLimit && this.elapsedTime > this.tissueTension)
			result = -(float) Math.log((this.elapsedTime - this.ambientLimit)/(this.elapsedTime - this.tissueTension)) / this.halfTime;
		else if (this.tissueTension > this.ambientLimit)
			result = 0.0f;
		
		this.timeToLimit = result;
		
		return result;
	}
	
	public float computeSaturation(float depth, float ambientPressure)
	{
		float s = this.tissueTension;
		float a = this.ambientLimit;
		float result = 0.0f;
		
		// Above the limit, the result is 1 plus the excess over the span from a to tc; s=2.5, a=2,
		// tc=3 gives 1.5. Otherwise the tension is placed between ambientPressure and a, and
		// negative results clamp to 0.
		if (s > a) // Saturating
		{
			float tc = (depth * this.slope) + this.intercept;
			
			if ((tc - 0.000001f) > a)
			{
				result = ((s - a) / (tc - a)) + 1.0f; 
			}
			else
			{
				result = ((s - ambientPressure) / (a - ambientPressure));
			}
		}
		else
		{
			result = ((s - ambientPressure) / (a - ambientPressure));
		}
		
		if (result < 0.0f) result = 0.0f;
		
		this.saturation = result;
		
		return result;
	}
	
	public DecoStop computeStop(float currentDepth, float sampleInterval, float depthScale, float descentRate, float maxStopDepth, float stopDepthInterval, float gradientFactorLo, float gradientFactorHi, float ascentRate)
	{		
		DecoStop result = new DecoStop();

		// Uses the saturation stored by computeSaturation; at or below 0.98, the stop is returned
		// as all zeros.
		if (this.saturation > 0.98f) // Decompressing
		{
			// Next stop pressure limit
			float nextStopLimit, slope;

			// Below 1, the limit and slope are replaced by values blended with Interpolator.lerp
			// from both gradient factors; a negative slope clamps to 0.
			if (gradientFactorLo < 1.0f)
			{			
				nextStopLimit = Interpolator.lerp(depthScale, this.ambientLimit, gradientFactorHi);
				slope = (nextStopLimit - Interpolator.lerp((-ascentRate * sampleInterval + currentDepth) * depthScale, this.slope * -ascentRate * sampleInterval + nextStopLimit, gradientFactorLo)) / ascentRate / sampleInterval;
				
				if (slope < 0) slope = 0;
			}
			else
			{
				nextStopLimit = this.ambientLimit;
				slope = this.slope;
			}
			
			float tt = this.tissueTension;
			result.ascentTime = (nextStopLimit - tt) / slope / sampleInterval;
			// A positive ascentTime becomes 0 and a negative one is negated, so the result is
			// never negative.
			if (result.ascentTime > 0.0f) 
				result.ascentTime = 0.0f;
			else 
				result.ascentTime *= -1.0f;

			// Rounds up to the next multiple of the interval, then steps down until the depth is
			// below maxStopDepth. For example, 7 with interval 3 gives 9, and a maximum of 9
			// lowers it to 6.
			result.stopDepth = stopDepthInterval * ((int) (result.ascentTime / stopDepthInterval) + 1);
			while (result.stopDepth >= maxStopDepth) result.stopDepth -= stopDepthInterval;

			float ambientPressure = (result.stopDepth * sampleInterval + currentDepth) * depthScale;
			float nextDepth = result.stopDepth - stopDepthInterval;
			float nextLimit = nextDepth > 0.0f ? (slope * -nextDepth * sampleInterval + nextStopLimit) : 0.98f * nextStopLimit;
				
			// When ambientPressure is not below nextLimit, ln 0.1 takes the place of the ratio.
			result.stopTime = -(ambientPressure < nextLimit ? (float) Math.log((nextLimit - ambientPressure) / (tt - ambientPressure)) : (float) Math.log(0.1f)) / this.halfTime;
			if (result.stopTime < 0.0f) result.stopTime = 3.0f;
			// Rounds up to whole units, times 60, minus 1; for example, 2.4 gives 60*3-1 = 179.
			result.stopTime =  60.0f * ((int) (result.stopTime + 1.0f)) - 1.0f;
		}
		else
		{
			result.ascentTime = 0.0f;
			result.stopDepth = 0.0f;
			result.stopTime = 0.0f;
		}
		
		return result;
	}
}

/*
 * Steps two accumulators, supersaturation and tissueLoad, against a pressure derived from depth,
 * then recomputes stopTime and ceiling from them on every step. setOffsetAndSlope supplies the
 * depth-to-pressure line, and reset or initialize sets the starting state.
 */
package com.galrelin.common.simulation;

public class DecoModel 
{
	private float tissueLoad; 
	private float supersaturation; 
	private float ceiling; 
	private float stopTime; 
	private float ambientOffset; 
	private float slope; 
	private final float[][] coefficientTable; 
	private float gradientLimit;
	
	public DecoModel()
	{
		gradientLimit = 1.4f;
		// Each row is picked in step; column 1 is subtracted from the pressure and column 0
		// divides the difference.
		coefficientTable = new float[][] 
		{ 
				{-0.0005555556f, 1.00f}, 
				{-0.0006666667f, 1.08f}, 
				{-0.0008333333f, 1.175f}, 
				{-0.0011111111f, 1.30f}, 
				{-0.0016666667f, 1.50f}, 
				{-0.0016666667f, 1.50f},
				{-0.0033333334f, 1.90f}, 
				{-0.0033333334f, 1.90f}, 
				{-0.0033333334f, 1.90f},
				{-0.0033333334f, 1.90f}, 
				{-0.0013333333f, 1.66f}, 
				{-0.006666667f, 1.90f} 
		}; 
	}
	
	public void reset() 
	{ 
		tissueLoad = 0.0f; 
		supersaturation = 0.0f; 
		ceiling = 0.0f; 
		stopTime = 555.0f * 60.0f; 
	} 
	
	public void initialize(float loadRatio, float load) 
	{
		tissueLoad = load;
		supersaturation = loadRatio;
		ceiling = 0.0f;
		stopTime = 555.0f * 60.0f;
	}
		
	public void step(float depth, float gradientFactor, float floatTime) 
	{ 
		
		float pressureAtDepth = depth > 0.0f ? slope * depth + ambientOffset : ambientOffset; 
		float ambientPressure = gradientFactor * (pressureAtDepth - 0.0627f); 
		
		// The row index is tenths of pressure minus 5, clamped to 0..11; a pressure of 1.23 gives
		// 12-5 = 7.
		int row = Math.max(Math.min((int)(10.0f * ambientPressure) - 5, 11), 0); 
		if(ambientPressure > 0.50f) 
		{ 
			// At a pressure of 1 the rate is 1, so each step adds floatTime/60 to the load.
			float insertionRate = (float)(Math.pow(2.0f * (ambientPressure - 0.5f), (5.0f / 6.0f))); 
			tissueLoad += insertionRate * floatTime / 60.0f; 
			
			float saturationLimit = (ambientPressure - coefficientTable[row][1]) / coefficientTable[row][0] * 60.0f; 
			// The floor of 60 caps each step's gain at floatTime/60, and supersaturation never
			// exceeds 2.
			if(saturationLimit < 60.0f) saturationLimit = 60.0f; 
			float saturationRate = floatTime / (saturationLimit); 
			supersaturation += saturationRate; 
			if(supersaturation > 2.0f) supersaturation = 2.0f; 
		} 
		else 
		{
			if(floatTime == 1.0f) 
			{ 
				// These factors equal 0.5^(1/5400) and 0.5^(1/21600), so a step of 1 decays
				// exactly as the general branch below would.
				supersaturation *= 0.9998716f;
				tissueLoad *= 0.99996793f;
			} 
			else 
			{
				float r = (float) Math.pow(0.5, floatTime / 5400.0f);
				float s = (float) Math.pow(0.5, floatTime / 21600.0f);
				supersaturation *= r;
				tissueLoad *= s;
			}
		} 
		
		float stopLimit;
		if(supersaturation > 0.0f) 
		{ 
			stopLimit = 60.0f * ((ambientPressure - coefficientTable[row][1]) / coefficientTable[row][0])* (1.0f - supersaturation); 
			if(stopLimit < 60.0f) stopLimit = 60.0f; 
		} 
		else 
		{
			stopLimit = 33333.0f;
		}
			
		// stopTime falls linearly to 0 as supersaturation approaches gradientLimit.
		if(supersaturation < gradientLimit) 
		{ 
			stopTime = stopLimit * (gradientLimit - supersaturation) / 60.0f; 
		} 
		else 
		{
			stopTime = 0.0f;
		}
			
		ceiling = supersaturation;
		// The ceiling is whichever is larger: supersaturation or tissueLoad/300.
		if( (tissueLoad/(float)300.0) > ceiling) ceiling = (tissueLoad/(float)300.0); 
	} 
		
	public float getSupersaturation() 
	{ 
		return supersaturation; 
	}
	
	public void setOffsetAndSlope(float ambientOffset, float slope) 
	{ 
		this.ambientOffset = ambientOffset; 
		this.slope = slope; 
	}
		
	public float getCeiling() 
	{ 
		return ceiling; 
	}
		
	public float getStopTime() 
	{ 
		return stopTime; 
	}
}

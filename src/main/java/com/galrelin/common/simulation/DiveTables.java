/*
 * Supplies compartment coefficients, loads, depth and duration either from fixed arrays or from
 * one or two GasSimulator models. Every getter checks the primary model first, summing or merging
 * the secondary's tanks when one is set. Without a primary model, the getters fall back to the
 * coefficient array, fixedValues and the default depth and duration. The default, liberal,
 * conservative and moderate tables share columns 0, 2 and 3 and differ only in column 1.
 */
package com.galrelin.common.simulation;

/** 
 * Compartment coefficient tables: one row per compartment; the first column
 * is the half-time and the last one is ln(2) divided by it.
 */
public class DiveTables
{
	public static final float defaultTable[][] =
		{
			{4.0f, 3.4f, 1.9082f, 0.1732868f},
			{8.0f, 2.6f, 1.5352f, 0.0866434f},
			{12.5f, 2.275f, 1.3847f, 0.055451773f},
			{18.5f, 2.015f, 1.278f, 0.037467416f},
			{27.0f, 1.81f, 1.2306f, 0.025672117f},
			{38.3f, 1.6225f, 1.1857f, 0.018097838f},
			{54.3f, 1.505f, 1.1504f, 0.012765141f},
			{77.0f, 1.38f, 1.1223f, 0.009001911f},
			{109.0f, 1.29f, 1.0999f, 0.006359148f},
			{146.0f, 1.2483f, 1.0844f, 0.004747583f},
			{187.0f, 1.2118f, 1.0731f, 0.003706669f},
			{239.0f, 1.1713f, 1.0635f, 0.002900197f},
			{305.0f, 1.152f, 1.0552f, 0.002272614f},
			{390.0f, 1.1318f, 1.0478f, 0.0017773f},
			{498.0f, 1.115f, 1.0414f, 0.001391862f},
			{635.0f, 1.0995f, 1.0359f, 0.00109157f}
		};
	
	public static final float liberalTable[][] =
		{
			{4.0f, 3.2f, 1.9082f, 0.1732868f},
			{8.0f, 2.5f, 1.5352f, 0.0866434f},
			{12.5f, 2.2f, 1.3847f, 0.055451773f},
			{18.5f, 1.93f, 1.278f, 0.037467416f},
			{27.0f, 1.74f, 1.2306f, 0.025672117f},
			{38.3f, 1.58f, 1.1857f, 0.018097838f},
			{54.3f, 1.455f, 1.1504f, 0.012765141f},
			{77.0f, 1.2353f, 1.1223f, 0.009001911f},
			{109.0f, 1.237f, 1.0999f, 0.006359148f},
			{146.0f, 1.2065f, 1.0844f, 0.004747583f},
			{187.0f, 1.1936f, 1.0731f, 0.003706669f},
			{239.0f, 1.1636f, 1.0635f, 0.002900197f},
			{305.0f, 1.1439f, 1.0552f, 0.002272614f},
			{390.0f, 1.1236f, 1.0478f, 0.0017773f},
			{498.0f, 1.1099f, 1.0414f, 0.001391862f},
			{635.0f, 1.099f, 1.0359f, 0.00109157f}
		};
	
	public static final  float conservativeTable[][] =
		{
			{4.0f, 3.6f, 1.9082f, 0.1732868f},
			{8.0f, 2.7f, 1.5352f, 0.0866434f},
			{12.5f, 2.35f, 1.3847f, 0.055451773f},
			{18.5f, 2.1f, 1.278f, 0.037467416f},
			{27.0f, 1.88f, 1.2306f, 0.025672117f},
			{38.3f, 1.665f, 1.1857f, 0.018097838f},
			{54.3f, 1.58f, 1.1504f, 0.012765141f},
			{77.0f, 1.4688f, 1.1223f, 0.009001911f},
			{109.0f, 1.35f, 1.0999f, 0.006359148f},
			{146.0f, 1.29f, 1.0844f, 0.004747583f},
			{187.0f, 1.23f, 1.0731f, 0.003706669f},
			{239.0f, 1.179f, 1.0635f, 0.002900197f},
			{305.0f, 1.16f, 1.0552f, 0.002272614f},
			{390.0f, 1.14f, 1.0478f, 0.0017773f},
			{498.0f, 1.12f, 1.0414f, 0.001391862f},
			{635.0f, 1.1f, 1.0359f, 0.00109157f}
		};
	
	public static final float moderateTable[][] =
		{
			{4.0f, 3.224f, 1.9082f, 0.1732868f},
			{8.0f, 2.54f, 1.5352f, 0.0866434f},
			{12.5f, 2.25f, 1.3847f, 0.055451773f},
			{18.5f, 2.03f, 1.278f, 0.037467416f},
			{27.0f, 1.85f, 1.2306f, 0.025672117f},
			{38.3f, 1.69f, 1.1857f, 0.018097838f},
			{54.3f, 1.59f, 1.1504f, 0.012765141f},
			{77.0f, 1.52f, 1.1223f, 0.009001911f},
			{109.0f, 1.47f, 1.0999f, 0.006359148f},
			{146.0f, 1.43f, 1.0844f, 0.004747583f},
			{187.0f, 1.40f, 1.0731f, 0.003706669f},
			{239.0f, 1.37f, 1.0635f, 0.002900197f},
			{305.0f, 1.34f, 1.0552f, 0.002272614f},
			{390.0f, 1.31f, 1.0478f, 0.0017773f},
			{498.0f, 1.29f, 1.0414f, 0.001391862f},
			{635.0f, 1.27f, 1.0359f, 0.00109157f} 			
		};
	
	/**
	 * Uses shorter half-times; its last column is still ln 2 over the first, for example
	 * 0.693/1.88 ≈ 0.3687.
	 */
	public static final float lowTable[][] =
		{
			{1.88f, 4.1f, 2.3557f, 0.36869532f},
			{3.02f, 3.12f, 1.74f, 0.22951894f},
			{4.72f, 2.72f, 1.5321f, 0.14685322f},
			{6.99f, 2.43f, 1.3845f, 0.09916269f},
			{10.21f, 2.24f, 1.3189f, 0.06788905f},
			{14.48f, 2.08f, 1.2568f, 0.04786928f},
			{20.53f, 1.94f, 1.2079f, 0.03376265f},
			{29.11f, 1.82f, 1.1692f, 0.023811309f},
			{41.20f, 1.72f, 1.1419f, 0.01682396f},
			{55.19f, 1.68f, 1.1232f, 0.012559289f},
			{70.69f, 1.64f, 1.1115f, 0.009805449f},
			{90.34f, 1.62f, 1.1022f, 0.00767265f},
			{115.29f, 1.61f, 1.0963f, 0.0060122055f},
			{147.42f, 1.61f, 1.0904f, 0.0047018533f},
			{188.24f, 1.60f, 1.085f, 0.0036822523f},
			{240.03f, 1.59f, 1.0791f, 0.0028877524f}
		};
	
	/**
	 * All coefficients are zero and no fixed values or models are set, so hasModel is false.
	 */
	public DiveTables()
	{
		this.coefficients = new float[16][4];
		this.fixedValues = null;
		
		this.defaultDuration = this.defaultDepth = 0.0f;
	}
	
	/**
	 * maxDepth serves as both the default depth and the default duration.
	 */
	public DiveTables(float[][] coefficients, float[] fixedValues, float maxDepth)
	{
		this.coefficients = coefficients;
		this.fixedValues = fixedValues;
		
		this.defaultDepth = maxDepth;
		this.defaultDuration = defaultDepth;
	}
		
	/**
	 * Creates a new simulator configured from these tables.
	 */
	public GasSimulator copy()
	{
		GasSimulator result = new GasSimulator();
		result.setConditions(0.0f, 0.0f);
		result.configure(this);
		
		return result;
	}
	
	/**
	 * In this model-backed form the arrays stay null, so getters read the models; compartments
	 * caches up to 16 merged tanks.
	 */
	public DiveTables(GasSimulator primary, GasSimulator secondary)
	{
		this.primaryModel = primary;
		this.secondaryModel = secondary;
		this.compartments = new Compartment[16];
	}
	
	/**
	 * Merges on the first request and reuses the result afterwards, so later calls see the merge
	 * as it stood then. It is reached only when both models are set.
	 */
	private Compartment getCompartment(int index)
	{
		if (this.compartments[index] == null)
		{			
			this.compartments[index] = Compartment.merge(this.primaryModel.getTank(index), this.secondaryModel.getTank(index));
		}
		
		return this.compartments[index];
	}
	
	/**
	 * An index outside 0..15 gives 0. With models, tensions are summed rather than merged;
	 * otherwise the result comes from fixedValues, or is 0 when there are none.
	 */
	public float getCompartmentLoad(int index)
	{
		float result = 0.0f;
		
		if (index < 16 && index >= 0)
		{
			if (null != this.primaryModel)
			{	
				if (null != this.secondaryModel)
				{	
					result = this.primaryModel.getTank(index).tissueTension + this.secondaryModel.getTank(index).tissueTension;
				}
				else
				{
					result = this.primaryModel.getTank(index).tissueTension;
				}
			}
			else if (this.fixedValues != null)
			{
				result = this.fixedValues[index];	
			}
		}
		
		return result;
	}
	
	/**
	 * With a model, types 0..3 read decayRate, ambientLimit, slope and halfTime; otherwise the raw
	 * column is returned. Anything out of range gives 0.
	 */
	public float getCoefficient(int compartmentNumber, int type)
	{
		float result = 0.0f;
	
		if (compartmentNumber < 16 && type < 4 && type >= 0 && compartmentNumber >= 0)
		{		
			if (null != this.primaryModel)
			{
				Compartment tank;
				if (null != this.secondaryModel)
				{			
					tank = this.getCompartment(compartmentNumber);
				}
				else
				{
					tank = this.primaryModel.getTank(compartmentNumber);
				}
			
				switch (type)
				{
				case 0: result = tank.decayRate; break;
				case 1: result = tank.ambientLimit; break;
				case 2: result = tank.slope; break;
				case 3: result = tank.halfTime; break;
				}
			}
			else if (this.coefficients != null)
			{
				result = this.coefficients[compartmentNumber][type];
			}
		}
		
		return result;
	}
	
	public boolean hasModel()
	{
		// A coefficient array alone does not count as a model.
		return this.fixedValues != null || this.primaryModel != null;		
	}
	
	public float getDepth()
	{
		float result;
		if (null != this.primaryModel)
		{
			if (null != this.secondaryModel)
			{
				// With both models, their maximum pressures are added together.
				result = this.primaryModel.getMaxPressure() + this.secondaryModel.getMaxPressure();
			}
			else
			{
				result = this.primaryModel.getMaxPressure();
			}
		}
		else
		{
			result = this.defaultDepth;
		}
		
		return result;
	}
	
	public float getDuration()
	{
		float result;
		if (null != this.primaryModel)
		{
			if (null != this.secondaryModel)
			{
				// The ambient pressures of the models are summed, following the same pattern as
				// getDepth.
				result = this.primaryModel.getAmbientPressure() + this.secondaryModel.getAmbientPressure();
			}
			else
			{
				result = this.primaryModel.getAmbientPressure();
			}
		}
		else
		{
			result = this.defaultDuration;
		}
		
		return result;
	}
	
	/**
	 * Indexed [compartment][type], matching the 16 by 4 bounds the getters check.
	 */
	private float[][] coefficients;
	private float[] fixedValues;
	
	private float defaultDepth;
	private float defaultDuration;
	
	private GasSimulator primaryModel;
	private GasSimulator secondaryModel;
	private Compartment[] compartments;
}

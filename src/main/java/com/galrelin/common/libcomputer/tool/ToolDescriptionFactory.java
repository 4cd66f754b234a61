/*
 * Turns a DiveComputerTool's numeric type and subtype into the description object that evaluates
 * and draws it, and keeps a lookup of descriptions keyed by source, type and subtype.
 * createDescription is a chain of type checks, each then branching on subtype. Most branches build
 * a GenericIndicatorTool for one Metric, and the subtypes that add a converter show the same
 * metric in feet, psi or Fahrenheit. get and put share the static cache, and both act only while
 * it is non-null.
 */
package com.galrelin.common.libcomputer.tool;

import com.galrelin.common.simulation.Metric;

import java.util.Dictionary;
import java.util.Locale;

public class ToolDescriptionFactory
{
	private static Dictionary<String, DiveComputerToolDescription> cache = null;

	public static DiveComputerToolDescription get (DiveComputerTool data)
	{
		if (cache != null)
		{
			String key = cacheKey(data);
			// Returns null for a key that was never put, so a caller cannot tell a missing entry
			// from a null cache.
			return cache.get(key);
		}

		return null;
	}

	public static void put (DiveComputerTool data, DiveComputerToolDescription description)
	{
		if (cache != null)
		{
			String key = cacheKey(data);
			cache.put(key, description);
		}
	}

	/**
	 * Returns null for any type not listed, and for a listed type whose subtype has no branch (for
	 * example type 128 with subtype 2), because such branches fall through to the final return.
	 */
	public static DiveComputerToolDescription createDescription (DiveComputerTool data)
	{
		// Static data
		if (data.getType() == 2048 || data.getType() == 0)
		{
			// Types 2048 and 0 ignore the subtype entirely.
			return new StaticItemTool();
		}
		// Current Time
		else if (data.getType() == 8)
		{
			return new GenericIndicatorTool(Metric.CurrentTime);
		}
		// Current Depth
		else if (data.getType() == 128)
		{
			// Subtype 0 reports the metric as stored, and subtype 1 passes it through
			// DepthUnitConverter. The same 0/1 pattern repeats for pressure, temperature, max
			// depth and average depth.
			if (data.getSubtype() == 0)
				return new GenericIndicatorTool(Metric.CurrentDepth);
			else if (data.getSubtype() == 1)
				return new GenericIndicatorTool(Metric.CurrentDepth, new DepthUnitConverter());
		}
		// Air Pressure
		else if (data.getType() == 1)
		{
			if (data.getSubtype() == 0)
				return new GenericIndicatorTool(Metric.AirPressure);
			else if (data.getSubtype() == 1)
				return new GenericIndicatorTool(Metric.AirPressure, new PressureUnitConverter());
		}
		// Air Usage
		else if (data.getType() == 2)
		{
			// Subtype 1 has no branch here, so it yields null, and subtype 3 is the only converted
			// one.
			if (data.getSubtype() == 0)
				return new GenericIndicatorTool(Metric.AirTimeRemaining);
			else if (data.getSubtype() == 2)
				return new GenericIndicatorTool(Metric.AirConsumptionRate);
			else if (data.getSubtype() == 3)
				return new GenericIndicatorTool(Metric.AirConsumptionRate, new RateUnitConverter());
		}
		// Tank gas mix
		else if (data.getType() == 2097152)
		{
			if (data.getSubtype() == 0)
				return new GenericIndicatorTool(Metric.AirMixO2);
			else if (data.getSubtype() == 1)
				return new GenericIndicatorTool(Metric.AirMixHe);
		}
		else if (data.getType() == 65536)
		{
			return new NitroxDiveIndicator();
		}
		// Compartment load
		else if (data.getType() == 16)
		{
			// Unlike the other groups, any subtype other than 0 and 2 still gets a tool, bound to
			// Metric.Zero, instead of null.
			if (data.getSubtype() == 0)
				return new GenericIndicatorTool(Metric.CompartmentLoad);
			else if (data.getSubtype() == 2)
				return new GenericIndicatorTool(Metric.CompartmentLoad);
			
			return new GenericIndicatorTool(Metric.Zero);
		}
		// Oxygen toxicity load
		else if (data.getType() == 64)
		{
			return new GenericIndicatorTool(Metric.OxygenToxicityLoad);
		}
		else if (data.getType() == 131072)
		{
			return new AlarmIndicator();
		}
		// Water Temperature
		else if (data.getType() == 1024)
		{
			if (data.getSubtype() == 0)
				return new GenericIndicatorTool(Metric.WaterTemperature);
			else if (data.getSubtype() == 1)
				return new GenericIndicatorTool(Metric.WaterTemperature, new TemperatureUnitConverter());
		}
		// Ascent rate
		else if (data.getType() == 32)
		{
			return new AscentRateTool();
		}
		// PPO2
		else if (data.getType() == 4194304)
		{
			return new GenericIndicatorTool(Metric.PPO2);
		}
		// Max Depth
		else if (data.getType() == 256)
		{
			if (data.getSubtype() == 0)
				return new GenericIndicatorTool(Metric.MaxDepth);
			else if (data.getSubtype() == 1)
				return new GenericIndicatorTool(Metric.MaxDepth, new DepthUnitConverter());
		}
		// Average Depth
		else if (data.getType() == 65538)
		{
			if (data.getSubtype() == 0)
				return new GenericIndicatorTool(Metric.AverageDepth);
			else if (data.getSubtype() == 1)
				return new GenericIndicatorTool(Metric.AverageDepth, new DepthUnitConverter());
		}
		// Max PPO2
		else if (data.getType() == 33554432)
		{
			return new GenericIndicatorTool(Metric.MaxPPO2);
		}
		// Compass heading
		else if (data.getType() == 4096)
		{
			return new GenericIndicatorTool(Metric.CompassHeading);
		}
		// No decompression limit
		else if (data.getType() == 4)
		{
			if (data.getSubtype() == 0)
				return new GenericIndicatorTool(Metric.NoDecoTime);
			else if (data.getSubtype() == 1)
				return new GenericIndicatorTool(Metric.NoDecoTimeHelium);
		}
		else if (data.getType() == 8388608)
		{
			return new GenericIndicatorTool(Metric.OxygenToxicityTimeRemaining);
		}
		else if (data.getType() == 524288 || data.getType() == 1048576 || data.getType() == 268435456)
		{
			// These three types always yield a Metric.Zero indicator, whatever the subtype.
			return new GenericIndicatorTool(Metric.Zero);
		}
		// Decompression and stop data
		else if (data.getType() == 536870912)
		{
			// Subtypes come in measured/converted pairs, where 1, 3, 8, 13 and 16 convert to feet.
			// The checks are exact matches, so their listing order, such as 12 and 13 before 6,
			// does not affect the outcome.
			if (data.getSubtype() == 0)
				return new GenericIndicatorTool(Metric.DecoCeiling);
			else if (data.getSubtype() == 1)
				return new GenericIndicatorTool(Metric.DecoCeiling, new DepthUnitConverter());
			else if (data.getSubtype() == 2)
				return new GenericIndicatorTool(Metric.DecoCeilingDistance);
			else if (data.getSubtype() == 3)
				return new GenericIndicatorTool(Metric.DecoCeilingDistance, new DepthUnitConverter());
			else if (data.getSubtype() == 4)
				return new GenericIndicatorTool(Metric.DecoFirstStopTimeRemaining);
			else if (data.getSubtype() == 5)
				return new GenericIndicatorTool(Metric.DecoTotalAscentTime);
			else if (data.getSubtype() == 12)
				return new GenericIndicatorTool(Metric.DecoRealCeiling);
			else if (data.getSubtype() == 13)
				return new GenericIndicatorTool(Metric.DecoRealCeiling, new DepthUnitConverter());
			else if (data.getSubtype() == 6)
				return new GenericIndicatorTool(Metric.SafetyStopTimeRemaining);
			else if (data.getSubtype() == 7)
				return new GenericIndicatorTool(Metric.SafetyStopDepth);
			else if (data.getSubtype() == 8)
				return new GenericIndicatorTool(Metric.SafetyStopDepth, new DepthUnitConverter());
			else if (data.getSubtype() == 9)
				return new GenericIndicatorTool(Metric.DeepStopTimeRemaining);
			else if (data.getSubtype() == 15)
				return new GenericIndicatorTool(Metric.DeepStopDepth);
			else if (data.getSubtype() == 16)
				return new GenericIndicatorTool(Metric.DeepStopDepth, new DepthUnitConverter());
		}
		// Max operating depth
		else if (data.getType() == 67108864)
		{
			// Subtypes 5 and 6 build a StopDepthTimeIndicator instead of a generic indicator, and
			// 6 adds the feet conversion.
			if (data.getSubtype() == 0)
				return new GenericIndicatorTool(Metric.MaxOperatingDepth);
			else if (data.getSubtype() == 1)
				return new GenericIndicatorTool(Metric.MaxOperatingDepth, new DepthUnitConverter());
			else if (data.getSubtype() == 21)
				return new GenericIndicatorTool(Metric.MaxOperatingDepthDistance);
			else if (data.getSubtype() == 22)
				return new GenericIndicatorTool(Metric.MaxOperatingDepthDistance, new DepthUnitConverter());
			else if (data.getSubtype() == 5)
				return new StopDepthTimeIndicator();
			else if (data.getSubtype() == 6)
				return new StopDepthTimeIndicator(new DepthUnitConverter());
		}
		// Compound tool
		else if (data.getType() == 3)
		{
			// The subtype picks the container kind: 0 gives CompoundTool, 2 gives MutexTool and 5
			// gives ValuePegTool. Any other subtype gives null.
			if (data.getSubtype() == 0)
				return new CompoundTool();
			else if (data.getSubtype() == 2)
				return new MutexTool();
			else if (data.getSubtype() == 5)
				return new ValuePegTool();
		}
		// Variable value
		else if (data.getType() == -2)
		{
			// The only negative type. VariableValueTool takes its variable from its own stored
			// fields rather than from the subtype.
			return new VariableValueTool();
		}

		return null;
	}

	/**
	 * Example: source S, type 128 and subtype 1 give "S:128:1". Subtype 0 drops the third part,
	 * giving "S:128". Locale.US keeps the digits ASCII whatever the device locale is.
	 */
	private static String cacheKey (DiveComputerTool data)
	{
		if (data.getSubtype() != 0)
			return String.format(Locale.US, "%s:%d:%d", data.getSource(), data.getType(), data.getSubtype());

		return String.format(Locale.US, "%s:%d", data.getSource(), data.getType());
	}

}

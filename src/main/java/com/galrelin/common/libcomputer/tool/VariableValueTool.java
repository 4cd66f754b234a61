/*
 * Supplies a number chosen by a named variable to the first indicator of this tool. readFields
 * maps the stored "varName" string to a VariableKind, and evaluate turns that kind into a value
 * from the current DiveStatus. draw hands the value to the first element of indicators only and
 * ignores the rest.
 */
package com.galrelin.common.libcomputer.tool;

import android.graphics.Canvas;

import com.galrelin.common.libcomputer.indicator.DiveComputerIndicator;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.simulation.Metric;
import com.galrelin.common.simulation.DiveStatus;

import java.util.Enumeration;

public class VariableValueTool extends DiveComputerToolDescription
{
	private enum VariableKind {Zero, Tank1Status, Tank2Status, Tank3Status, TankCount, Measurement, SimulationTime};
	
	private VariableKind variable = VariableKind.Zero;
	
	@Override
	public float evaluate(DiveStatus status) 
	{
		float value = 0.0f;
		
		// Kinds without a case, including Zero, return 0.
		switch (variable)
		{
		case Tank1Status:
			// Tank 0's O2 fraction strictly between 20.9 and 21.1 gives 1. Otherwise any helium
			// gives 3, and no helium gives 2; for example O2 32 with He 0 gives 2.
			if (status.getMetricAt(Metric.AirMixO2, 0) < 21.1f && status.getMetricAt(Metric.AirMixO2, 0) > 20.9f)
				value = 1;
			else if (status.getMetricAt(Metric.AirMixHe, 0) > 0)
				value = 3;
			else
				value = 2;
			break;
		case TankCount:
			value = 1;
			break;
		case Measurement:
			value = status.getMetric(Metric.MeasurementPreference);
			break;
		case SimulationTime:
			value = status.getMetric(Metric.CurrentTime);
			break;
		}
		
		return value;
	}

	@Override
	public void draw(Canvas c, DiveStatus status) 
	{
		if (indicators != null)
		{
			Enumeration<DiveComputerIndicator> indicator = indicators.elements();
			
			// An empty indicators collection draws nothing.
			if (indicator.hasMoreElements())
				indicator.nextElement().draw(c, evaluate(status));
		}
	}

	@Override
	public boolean readFields(PropertyStore data) 
	{
		// varName is read only after the base fields succeed. When varName is absent the previous
		// variable is kept, and an unrecognised name sets Zero.
		if (super.readFields(data))
		{
			Holder<String> tmpString = new Holder<String>();

			if (data.readStringInto("varName", tmpString))
			{
				if (tmpString.getValue().equals("tank1Status"))
					variable = VariableKind.Tank1Status;
				else if (tmpString.getValue().equals("tank1Status"))
					variable = VariableKind.Tank2Status;
				else if (tmpString.getValue().equals("tank2Status"))
					variable = VariableKind.Tank3Status;
				else if (tmpString.getValue().equals("tankCount"))
					variable = VariableKind.TankCount;
				else if (tmpString.getValue().equals("measurement"))
					variable = VariableKind.Measurement;
				else if (tmpString.getValue().equals("simTime"))
					variable = VariableKind.SimulationTime;
				else
					variable = VariableKind.Zero;
			}
			
			return true;
		}
		
		return false;
	}
	
	
}

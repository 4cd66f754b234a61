package com.galrelin.common.simulation;

/**
 * Read-only view of dive state: metrics, compartments by index, and surfaced, diving and alert
 * flags.
 */
public interface DiveStatus
{
	public float getMetric(Metric metric);
	public float getMetricAt(Metric metric, int location);
	
	public int getCompartmentCount();
	public Compartment getCompartment(int index);
	
	public boolean isDiving();
	public boolean isSurfaced();
	public boolean hasAlert(AlertType alert);
}

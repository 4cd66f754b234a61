/*
 * Holds the per-step extremes that GasSimulator.advance gathers over its compartments.
 */
package com.galrelin.common.simulation;

public class StepResult {
    public float minPressure;
    public float maxPressure;
    public float meanPressure;
}

/*
 * Pairs a pressure with a zero-based step index; getStepNumber and setFromNumber convert to
 * one-based numbers, so setFromNumber(p, 3) stores index 2 and getStepNumber returns 3.
 */
package com.galrelin.common.simulation.tank;

public class PressureStep {

    /** Step pressure. */
    public float pressure;

    /** Step index. */
    public int stepIndex;

    public PressureStep() {}

    public PressureStep(float pressure, int step) {
        setStep(pressure, step);
    }

    public int getStepNumber() {
        return stepIndex + 1;
    }

    public void setStep(float pressure, int step) {
        this.pressure = pressure;
        stepIndex = step;
    }

    public void setFromNumber(float pressure, int stepNumber) {
        this.pressure = pressure;
        this.stepIndex = stepNumber - 1;
    }
}

/*
 * Tracks gas tension in sixteen tissue compartments and turns their state into one combined stop.
 * configure builds each Compartment from a DiveTables instance. advance moves every tension toward
 * a target for one time step and reports the extremes in a StepResult. evaluate merges the
 * per-compartment stops into one DecoStop. setConditions should run before configure, because
 * configure derives each intercept from the surface pressure already stored; advance and evaluate
 * need configure first, since the compartment array starts with null entries.
 */
package com.galrelin.common.simulation;

import java.util.ArrayList;
import java.util.List;

public class GasSimulator {

    /** Number of tissue compartments. */
    private static final int COMPARTMENT_COUNT = 16;

    /** Compartment array. */
    private Compartment[] tanks = new Compartment[COMPARTMENT_COUNT];
    
    /** Unused list of stop records. */
    private List<DecoStop> tankSpecs = new ArrayList<>();

    /** Initial compartment tension taken from the tables. */
    private float maxPressure = 0;

    /** Value taken from the tables and updated on each step. */
    private float ambientPressure = 0;

    /** Largest ascent time of the last evaluation. */
    private float peakLoad = 0;

    /** Surface pressure. */
    private float surfacePressure;

    /** Pressure change per unit of depth. */
    private float pressurePerDepth;

    public float getSurfacePressure() {
        return surfacePressure;
    }

    /**
     * Computes the combined decompression stop over all
     * loaded compartments.
     */
    public DecoStop evaluate(float ambient, float sensitivity, float duration,
            float altitudeGradient, float gasFactorMid, float gasFactorHigh) {
        // peakLoad is reset so that each call reports only this evaluation. Only compartments
        // whose saturation exceeds 1 contribute, and if none do, all three result fields stay 0.
        peakLoad = 0;
        float maxAscentTime = 0;
        float stopBeforeMax = 0;
        for (int i = 0; i < COMPARTMENT_COUNT; i++) {
            if (tanks[i].saturation > 1) {
                DecoStop result = tanks[i].computeStop(
                    surfacePressure, pressurePerDepth, ambientPressure,
                    maxPressure, sensitivity, duration, altitudeGradient,
                    gasFactorMid, gasFactorHigh);
                if (peakLoad < result.ascentTime) {
                    peakLoad = result.ascentTime;
                }
                // The deepest stopDepth wins and brings its stopTime with it, and on equal depth
                // the longer stopTime is kept. The ascent time is maximised separately, so the
                // three fields may come from different compartments; maxAscentTime holds that
                // depth despite its name.
                if (result.stopDepth > maxAscentTime) {
                    maxAscentTime = result.stopDepth;
                    stopBeforeMax = result.stopTime;
                } else if (result.stopDepth == maxAscentTime) {
                    if (result.stopTime > stopBeforeMax) {
                        stopBeforeMax = result.stopTime;
                    }
                }
            }
        }
        DecoStop overall = new DecoStop();
        overall.stopDepth = maxAscentTime;
        overall.stopTime = stopBeforeMax;
        overall.ascentTime = peakLoad;
        return overall;
    }

    public Compartment getTank(int index) {
        // Indices outside 0 to 15 give null instead of throwing.
        if (index < 0 || index >= COMPARTMENT_COUNT) {
            return null;
        }
        return tanks[index];
    }

    public StepResult advance(float ambient, float depth, float duration) {
        StepResult result = new StepResult();
        // minPressure starts at 300 so that the first computeTimeToLimit result below it replaces
        // it; maxPressure starts at 0 for the largest saturation gradient.
        result.minPressure = 300;
        result.maxPressure = 0;
        result.meanPressure = 0;
        
        // The stored ambient pressure is overwritten with the depth argument, and evaluate later
        // passes it to computeStop.
        ambientPressure = depth;
        float p;
        
        // Adjust pressure based on depth
        if (ambient > 0) {
            // Example: gradient 0.1, ambient 20 and surface 1.013 give 3.013, then 2.9503 after
            // the subtraction below.
            p = pressurePerDepth * ambient + surfacePressure;
        } else {
            p = surfacePressure;
        }
        p -= 0.0627f; // Subtract water vapour pressure
        
        // Target tension the compartments move towards during this step
        float gasLoad = p * depth;
        for (int i = 0; i < COMPARTMENT_COUNT; i++) {
            tanks[i].elapsedTime = gasLoad;
                        
            float nextLoad = tanks[i].tissueTension;
            // Exponential approach with a half-time of decayRate: duration is divided by 60 first.
            // So a duration of 300 with decayRate 5 gives 2^-1 and covers half the gap, and a
            // tension of 0.79 moving toward 1.6 becomes 1.195.
            nextLoad += (gasLoad - tanks[i].tissueTension)
                * (1 - (float)Math.pow(2, -(duration / 60)
                / tanks[i].decayRate));

            // Determine if tissue is currently saturating or desaturating
            tanks[i].isSaturating = (nextLoad < tanks[i].elapsedTime);
            // The new tension is stored before computeSaturation and computeTimeToLimit are called
            // for this compartment.
            tanks[i].tissueTension = nextLoad;
            float gradient = tanks[i].computeSaturation(p, maxPressure);
            if (gradient > result.maxPressure) {
                result.maxPressure = gradient;
            }
            
            float expenditure = tanks[i].computeTimeToLimit();
            if (expenditure < result.minPressure) {
                result.minPressure = expenditure;
            }
        }
        return result; 
    }

    public void setConditions(float surface, float pressureGradient) {
        surfacePressure = surface;
        pressurePerDepth = pressureGradient;
    }

    /**
     * Initialises the compartments with the
     * coefficients and loads from the given tables.
     */
    public void configure(DiveTables tables) {
        // The table's depth seeds the initial tension, and its duration seeds the stored ambient
        // pressure.
        maxPressure = tables.getDepth();
        ambientPressure = tables.getDuration();
        for (int i = 0; i < COMPARTMENT_COUNT; i++) {
            tanks[i] = new Compartment();
            tanks[i].decayRate = tables.getCoefficient(i, 0);
            tanks[i].ambientLimit = tables.getCoefficient(i, 1);
            tanks[i].slope = tables.getCoefficient(i, 2);
            tanks[i].halfTime = tables.getCoefficient(i, 3);
            // Uses surfacePressure as stored at this moment, so a later setConditions call leaves
            // existing intercepts unchanged.
            tanks[i].intercept = tanks[i].ambientLimit
                - tanks[i].slope * surfacePressure;
            tanks[i].elapsedTime = maxPressure;
            tanks[i].timeToLimit = 299;
            tanks[i].saturation = 0;
            tanks[i].isSaturating = false;
            // Without a loaded model, every compartment starts at the same tension, maxPressure.
            if (tables.hasModel()) {
                tanks[i].tissueTension = tables.getCompartmentLoad(i);
            } else {
                tanks[i].tissueTension = maxPressure;
            }
        }
    }
    public float getPressurePerDepth() {
        return pressurePerDepth;
    }
    public DecoStop evaluateDefault(float ambient, float sensitivity, float duration) {
        // Passes 1 for the altitude gradient and the middle gas factor, and reuses sensitivity as
        // the high gas factor.
        return evaluate(ambient, sensitivity, duration, 1, 1, sensitivity);
    }

    public float getAmbientPressure() {
        return ambientPressure;
    }

    public float getMaxPressure() {
        return maxPressure;
    }
}

/*
 * One sample. Depth is rawValue divided by 10 as a float, so 253 gives 25.3 and -15 gives -1.5.
 * rawDepth is stored as given, and sequence defaults to 0.
 */
package com.galrelin.common.bluebuddy.model;

public class Reading {
    public int sequence;
    public int rawDepth;
    public float depth;
    public int rawValue;

    public Reading(int rawDepth, int rawValue) {
        this(rawDepth, rawValue, 0);
    }

    public Reading(int rawDepth, int rawValue, int sequenceVal) {
        this.sequence = sequenceVal;
        this.rawDepth = rawDepth;
        this.depth = (float) rawValue / 10;
        this.rawValue = rawValue;
    }
}

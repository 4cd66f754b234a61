/*
 * Result holder filled by Compartment.computeStop with its stop depth, stop time and ascent time.
 */
package com.galrelin.common.simulation;

public class DecoStop
{
	public float stopTime;
	public float stopDepth;
	public float ascentTime;
}

/*
 * Kinds of alert that a DiveStatus can report through hasAlert.
 */
package com.galrelin.common.simulation;

public enum AlertType
{
	None,
	Any,
	SafetyStop,
	Deco,
	DecoEntry,
	DecoHold,
	DecoViolation,
	PPO2Warning,
	PPO2Violation,
	LowAirTime,
	LowNoDecoTime,
	LowOxygenTime,
	CNSLimit,
	FastAscent,
	ExceededMaxDepth,
	ExceededElapsedDiveTime
}

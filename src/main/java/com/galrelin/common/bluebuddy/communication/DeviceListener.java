/*
 * Receives per-phase progress of a device operation, then its overall success.
 */
package com.galrelin.common.bluebuddy.communication;

public interface DeviceListener {
	
	void onPhaseProgress(int phaseId, int value, int phaseMax);

	void onFinished(boolean success);
}

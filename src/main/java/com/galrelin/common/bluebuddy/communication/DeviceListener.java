package com.galrelin.common.bluebuddy.communication;

public interface DeviceListener {
	
	/**
	 * value is progress within phaseId, out of phaseMax.
	 */
	void onProgress2(int phaseId, int value, int phaseMax);

	void onFinished(boolean success);
}

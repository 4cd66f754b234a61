package com.galrelin.common.divelog.simulator;

import com.galrelin.common.simulation.DiveStatus;

import java.util.List;

/**
 * Interface implemented by the class that receives the result from the
 * async ProfileLoadTask.
 * @see com.galrelin.common.divelog.simulator.ProfileLoadTask
 */
public interface ProfilesListener {

	/**
	 * Called when processing of the header logs is done
	 * @param states The resulting DiveStatus elements. The list may be null
	 * to indicate failure.
	 */
	void onProfilesReady (List<DiveStatus> states);

}

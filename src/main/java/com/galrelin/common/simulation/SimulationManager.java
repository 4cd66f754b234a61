/*
 * Creates the shared DiveModel once, from row 6 of DiveTables.defaultTable and default site
 * attributes.
 */
package com.galrelin.common.simulation;

import android.content.Context;

/**
 * Sets up the simulation module when the application starts.
 */
public final class SimulationManager
{
	/**
	 * Creates the shared pressure-group model that the log simulator uses. Later calls keep the
	 * model already made.
	 */
	public static void initialize(Context context)
	{
		// The null check makes repeated calls keep the first model.
		if (DiveModel.instance == null)
			DiveModel.instance = new DiveModel(DiveTables.defaultTable[6], new DiveSiteAttributes());
	}
}

package com.galrelin.common.divelog.simulator;

import android.os.AsyncTask;

import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.simulation.DiveStatus;

import java.util.List;

/**
 * Task that simulates a set of logs in the background and
 * delivers the resulting states to a listener.
 * @see com.galrelin.common.divelog.simulator.ProfilesListener
 */
public class ProfileLoadTask extends AsyncTask<DiveLogHeader, Void, List<DiveStatus>> {

	private ProfilesListener listener;
	private float pressureMin;
	private float pressureMax;
	private boolean saltWater;

	/**
	 * Simulates the headers in order, each one continuing from the last state of the previous
	 * simulation. Returns null for a null or empty array, for a null header, when a simulation
	 * fails, or when no header has a profile. The returned list comes from the last simulator
	 * created.
	 */
	protected List<DiveStatus> loadSimulations (DiveLogHeader ... params) {

		if (params == null || params.length == 0) {

			return null;

		}

		LogSimulator simulator = null;

		// Load all of the specified headers, advancing the simulation with
		// the latest simulation state. Any invalid or corrupt simulations
		// will fail the task.

		for (int i = 0; i < params.length; i++) {

			DiveLogHeader h = params [i];
			if (h == null) {

				return null;

			}

			if (h.getProfile() == null) {

				// This header has no profile, skip it
				continue;

			}

			if (simulator == null) {

				simulator = new LogSimulator(h);

			} else {

				// Continue from the last state of the previous simulation, if any

				DiveStatus prev = null;
				// When the previous run produced no states, the next header starts a fresh
				// simulation.
				if (simulator.getStates().size() > 0) {

					prev = simulator.getStates().get(simulator.getStates().size() - 1);

				}

				if (prev == null) {

					simulator = new LogSimulator(h);

				} else {

					simulator = new LogSimulator(h, prev,
							simulator.getPrimaryGraph(), simulator.getSecondaryGraph());
				}
			}

			simulator.setUseDefaultSafety(saltWater);

			// The target is applied only when both bounds are non-zero; both bounds default to 0.
			if (pressureMin != 0 && pressureMax != 0) {

				simulator.setTarget(pressureMin, pressureMax);

			}

			if (!simulator.simulate()) {

				return null;

			}
		}

		if (simulator == null) {

			return null;

		}

		return simulator.getStates();

	}

	public void setPressureRange (float min, float max) {

		pressureMin = min;
		pressureMax = max;

	}

	public void setListener (ProfilesListener listener) {

		this.listener = listener;

	}

	protected void deliverResult (List<DiveStatus> result) {

		if (listener != null) {

			this.listener.onProfilesReady(result);

		}
	}

	public void setSaltWater (boolean saltWater) {
		this.saltWater = saltWater;
	}

	@Override
	protected List<DiveStatus> doInBackground (DiveLogHeader... params) {

		return loadSimulations(params);

	}

	@Override
	protected void onPostExecute (List<DiveStatus> result) {

		// AsyncTask runs this on the main thread. A null result tells the listener that loading
		// failed.
		deliverResult(result);

	}
}

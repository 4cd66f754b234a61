/*
 * Lists dive computer manufacturers as preference entries that each name
 * DiveComputerDeviceListFragment as their fragment, plus an optional entry for the user's own
 * computers. onCreate restores the two flags, builds an empty screen, asks commClient for the
 * manufacturers when allowed and adds the own-computers entry. manufacturersCallback later appends
 * one entry per result and closes the loading dialog.
 */
package com.galrelin.common.divelog.fragments;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Pair;
import android.widget.Toast;

import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.networking.ResultCallback;

import java.util.List;

public class DiveComputerManufacturerFragment extends PreferenceFragment {

	/**
	 * Both flags are read in onCreate, so their setters must be called before the fragment is
	 * created. A restored fragment takes them from its saved state.
	 */
	private boolean showMine = true;
	private boolean loadOnline = true;
	
	public void setShowMine(boolean showMine) {
		this.showMine = showMine;
	}
	
	public void setLoadOnline(boolean loadOnline) {
		this.loadOnline = loadOnline;
	}
	
	/**
	 * Each pair becomes an entry with first as key and second as title, in list order; on error
	 * the dialog closes, the message is shown and the activity finishes.
	 */
	private ResultCallback<List<Pair<String, String>>> manufacturersCallback = new ResultCallback<List<Pair<String,String>>>() {

		@Override
		public void onError(String error) {
			LoadingDialog.dismissDialog();
			Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
			getActivity().finish();
		}

		@Override
		public void onResult(List<Pair<String, String>> result) {
			LoadingDialog.dismissDialog();
			
			for (int i = 0; i < result.size(); i++) {
				Preference pref = new Preference(getActivity());
				pref.setFragment(DiveComputerDeviceListFragment.class.toString());
				pref.setKey(result.get(i).first);
				pref.setTitle(result.get(i).second);
				getPreferenceScreen().addPreference(pref);
			}
		}
	};
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("showMine", showMine);
		outState.putBoolean("loadOnline", loadOnline);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The current values act as defaults when the bundle lacks a key.
			showMine = savedInstanceState.getBoolean("showMine", showMine);
			loadOnline = savedInstanceState.getBoolean("loadOnline", loadOnline);
		}
		setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
		getActivity().setTitle(AppResources.string.pref_computer_manufacturer);
		
		// With no comm client or loadOnline false no request is made and only the own-computers
		// entry can appear; a request that fails to start closes the activity.
		if (DiveLogGlobals.commClient != null && loadOnline) {
			if (!DiveLogGlobals.commClient.getSettings(manufacturersCallback)) {
				Toast.makeText(getActivity(), AppResources.string.toast_error_noconnection, Toast.LENGTH_LONG).show();
				getActivity().finish();
			} else {
				LoadingDialog.show(getActivity());
			}
		}
		
		// show an entry for "my computers"
		if (showMine) {
			Preference pref = new Preference(getActivity());
			pref.setFragment(DiveComputerDeviceListFragment.class.toString());
			// This fixed key tells the own-computers entry apart from manufacturer entries, whose
			// keys come from the callback results.
			pref.setKey("com.galrelin.common.divelog.fragments.DiveComputerSelectionManufacturerFragment.MINE");
			pref.setTitle(AppResources.string.title_my_computers);
			getPreferenceScreen().addPreference(pref);
		}
	}
}

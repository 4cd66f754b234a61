/*
 * Shows the three gear set slots, titled with their user names, and marks the default one.
 * onCreate loads the screen from XML and replaces each slot's title with the name stored under its
 * slot key, keeping the XML title when that name is empty or missing. onResume reads
 * default_gear_set, which GearSetSettingsFragment writes, and sets the icons again each time the
 * screen comes back.
 */
package com.galrelin.common.divelog.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.common.util.StreamUtil;

/**
 * A simple preference screen that lets you choose your gear set
 */
public class GearSetPreferenceFragment extends PreferenceFragment {

	private Preference gearSetOnePref;
	private Preference gearSetTwoPref;
	private Preference gearSetThreePref;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(AppResources.xml.settings_gear_sets);
		
		// grab the gear set names from shared prefs
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String nameOne = prefs.getString(DiveLogPrefs.slotKey("gear_set_name", 1), null);
		String nameTwo = prefs.getString(DiveLogPrefs.slotKey("gear_set_name", 2), null);
		String nameThree = prefs.getString(DiveLogPrefs.slotKey("gear_set_name", 3), null);
		
		gearSetOnePref = findPreference("user_gear_set_one");
		gearSetTwoPref = findPreference("user_gear_set_two");
		gearSetThreePref = findPreference("user_gear_set_three");
		
		if (!StreamUtil.isEmpty(nameOne)) {
			gearSetOnePref.setTitle(nameOne);
		}
		if (!StreamUtil.isEmpty(nameTwo)) {
			gearSetTwoPref.setTitle(nameTwo);
		}
		if (!StreamUtil.isEmpty(nameThree)) {
			gearSetThreePref.setTitle(nameThree);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// find the default gear set
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// -1 when no default has been chosen; it and any value outside 1 to 3 leave all three
		// unchecked.
		int defaultGearSet = shared.getInt("default_gear_set", -1);
		
		// clear all checks, then check the default gear set
		gearSetOnePref.setIcon(AppResources.DiveIcons.ic_action_unchecked_light);
		gearSetTwoPref.setIcon(AppResources.DiveIcons.ic_action_unchecked_light);
		gearSetThreePref.setIcon(AppResources.DiveIcons.ic_action_unchecked_light);
		
		switch (defaultGearSet) {
			case 1:
				gearSetOnePref.setIcon(AppResources.DiveIcons.ic_action_checked_light);
				break;
			case 2:
				gearSetTwoPref.setIcon(AppResources.DiveIcons.ic_action_checked_light);
				break;	
			case 3:
				gearSetThreePref.setIcon(AppResources.DiveIcons.ic_action_checked_light);
				break;			
		}
	}
}

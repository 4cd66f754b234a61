package com.galrelin.common.divelog.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.galrelin.common.divelog.fragments.GearSetPreferenceFragment;
import com.galrelin.common.divelog.fragments.GearSetSettingsFragment;
import com.galrelin.common.ui.activities.DelegatingPreferenceActivity;
import com.galrelin.common.util.ActivityUtil;

/**
 * Starts on the default gear list and opens a GearSetSettingsFragment for whichever of the three
 * user gear sets was tapped.
 */
public class DefaultGearSettingsActivity extends DelegatingPreferenceActivity {
	private GearSetSettingsFragment gearSetFragment;
	private GearSetPreferenceFragment defaultGearFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		ActivityUtil.enableHomeUp(this);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Added in onPostCreate, after the base onCreate has run. A new instance is added only on
		// first creation; on recreation the restored fragment is kept.
		if (savedInstanceState == null) {
			defaultGearFragment = new GearSetPreferenceFragment();
			
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
			fragTransaction.add(android.R.id.content, defaultGearFragment);
			fragTransaction.commit();
		}
	}
	
	@Override
	public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
		boolean handled = false;
		String key = pref.getKey();
		
		// Only preferences whose fragment attribute is exactly this string are handled here. Any
		// other key leaves the gear set index at the fragment's own default.
		if ( pref.getFragment().equals("DefaultGearSettingsFragment")) {
			gearSetFragment = new GearSetSettingsFragment();
			
			//Detect which button was used to send us here
			if ( key.equals("user_gear_set_one")) {
				gearSetFragment.setGearSetIndex(1);
			}
			else if ( key.equals("user_gear_set_two")) {
				gearSetFragment.setGearSetIndex(2);
			}
			else if ( key.equals("user_gear_set_three")) {
				gearSetFragment.setGearSetIndex(3);
			}
			
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
	
			//Replace the current fragment
			fragTransaction.replace(android.R.id.content, gearSetFragment);
	
			//Place back entry in the stack
			fragTransaction.addToBackStack(null);
	
			// The back stack entry lets Back return to the default gear list instead of closing
			// the activity.
			fragTransaction.commit();
	
			handled = true;
			
		} else  {
			//pass the default behavior
			handled = super.onPreferenceStartFragment(caller, pref);
		} 
		
		return handled;
	}
}

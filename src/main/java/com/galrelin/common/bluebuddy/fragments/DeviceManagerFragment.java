/*
 * Shows the device-management preference screen and sends its actions to whichever of the two
 * communication singletons is present. onCreate loads the preference XML and caches both
 * singletons once. onResume recomputes whether the disconnect item is enabled and wires the
 * proximity-range, reset and auto-disconnect preferences each time the screen returns. A click on
 * the disconnect item disconnects the first connected manager in a fixed order, or shows an error
 * toast when neither is connected.
 */
package com.galrelin.common.bluebuddy.fragments;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.galrelin.common.bluebuddy.R;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BuddyCommsService;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;
import com.galrelin.common.ui.preferences.listeners.SeekBarSummaryListener;
import com.galrelin.common.ui.preferences2.PreferenceTreeFragment;

public class DeviceManagerFragment extends PreferenceTreeFragment {
	
	private BuddyCommsService buddyManager;
	private DcBuddyCommunicationManager dcBuddyManager;
	
	/**
	 * Forwards the auto-disconnect toggle to both managers, skipping any that is null, so the
	 * change applies whichever transport is in use; 180 is passed unchanged as the second
	 * argument. Returning true lets the preference store the new value.
	 */
	private Preference.OnPreferenceChangeListener autoDisconnectListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Boolean enabled = (Boolean) newValue;
			
			if(buddyManager != null) {
				buddyManager.setIdleTimeout(enabled, 180);
			}
			if(dcBuddyManager != null) {
				dcBuddyManager.setIdleTimeout(enabled, 180);
			}
					
			return true;
		}
	};
	
	@Override
	protected void onScreenShown(PreferenceScreen screen) {}
	@Override
	protected void onScreenHidden(PreferenceScreen screen) {}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource( R.xml.prefs_device_manager );
		
		// The singletons are read only here; one that is null at creation stays null for this
		// fragment, and every use below checks for that.
		buddyManager = BuddyCommsService.getInstance();
		dcBuddyManager = DcBuddyCommunicationManager.getInstance();
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		
		if(preference.getKey().equals("device_manage_disconnect") ) {
			
			// The stock service is checked first, so if both are connected, only it is
			// disconnected.
			if(buddyManager != null && buddyManager.isConnected()) {
				buddyManager.disconnect();
			} else if(dcBuddyManager != null && dcBuddyManager.isConnected()) {
				dcBuddyManager.disconnect();
			} else {
				Toast.makeText(getActivity(), R.string.toast_error_no_connection, Toast.LENGTH_LONG).show();
			}
			
			// The item is disabled even after the error toast; onResume enables it again only when
			// a manager reports a connection.
			preference.setEnabled(false);
		}
		
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		boolean buddyConnected = (buddyManager != null && buddyManager.isConnected());
		boolean dcBuddyConnected = (dcBuddyManager != null && dcBuddyManager.isConnected());
		
		Preference disconnect = findPreference("device_manage_disconnect");
		disconnect.setEnabled(buddyConnected || dcBuddyConnected);
		
		Preference proximityRange = findPreference("device_manage_byproximity_range");
		proximityRange.setOnPreferenceChangeListener( new SeekBarSummaryListener(
				proximityRange, 
				R.string.pref_device_manage_proximity_range_summary
		));
		
		findPreference( "device_manage_reset" ).setFragment( ResetFragment.class.getName() );
		findPreference("device_manage_autodisconnect").setOnPreferenceChangeListener(autoDisconnectListener);
	}

}

/*
 * Shows the dive download screen. On each resume it picks a download fragment, depending on
 * whether the DcBuddy manager reports a connection, and registers with both communication
 * singletons as a connection listener; on pause it removes the fragments and unregisters. While
 * connecting, a cancellable loading dialog is shown. On Connected or Disconnected the dialog is
 * dismissed and a newly chosen fragment replaces the current one, unless the current one reports
 * it is finished. DownloadFragment2 can push a manufacturer picker onto the back stack, and
 * clicking a preference in the picker pops it. Intent extras read in onCreate hide the options
 * menu or the fragment's settings button.
 */
package com.galrelin.common.bluebuddyapp.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;

import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager.ConnectionListener;
import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager.ConnectionState;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BuddyCommsService;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;
import com.galrelin.common.bluebuddyapp.download.BaseDownloadFragment;
import com.galrelin.common.bluebuddyapp.download.DownloadFragment;
import com.galrelin.common.bluebuddyapp.download.DownloadFragment2;
import com.galrelin.common.bluebuddyapp.download.EnumPreferenceFragment;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.util.ActivityUtil;

public class DiveDownloadActivity extends AppCompatActivity implements ConnectionListener {
	
	/**
	 * The fragment in the content area. It is replaced on resume and on Connected or Disconnected
	 * callbacks, and removed on pause.
	 */
	private BaseDownloadFragment contentFragment;
	/**
	 * Non-null only while the manufacturer picker is shown. onPause removes the picker and clears
	 * this field.
	 */
	private Fragment pickerFragment;
	/**
	 * Set in onDestroy so that connection callbacks arriving later start no dialog and no fragment
	 * transaction.
	 */
	private boolean destroyed;
	/**
	 * Read from the intent in onCreate. When true, onCreateOptionsMenu leaves the menu to the
	 * superclass.
	 */
	private boolean suppressOptions;
	/**
	 * Read from the intent and passed inverted to setShowSettings on the fragment created in
	 * onResume.
	 */
	private boolean suppressSettingsButton;
	
	/**
	 * Puts the manufacturer picker over the content area on the back stack, so Back or
	 * popBackListener returns to the download fragment. getIdentifier returns 0 when the app has
	 * no "limit_mfr_name_list" array resource, and then every key stays offered.
	 */
	private OnClickListener manufacturerPickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final FragmentTransaction t = getFragmentManager().beginTransaction();

			EnumPreferenceFragment pickerFragment = new EnumPreferenceFragment();
			final int limitMfrNameList = getResources().getIdentifier("limit_mfr_name_list", "array",
                    getPackageName());
			if (limitMfrNameList > 0) {
				String[] allowedList = getResources().getStringArray(limitMfrNameList);
				pickerFragment.setAllowedKeys(allowedList);
			}
			// Kept in the field so onPause can remove the picker if the activity pauses while it
			// is showing.
			DiveDownloadActivity.this.pickerFragment = pickerFragment;
			t.replace(android.R.id.content, pickerFragment);
			t.addToBackStack(null);
			t.commit();
			
			// Any preference click in the picker pops it off the back stack.
			pickerFragment.setExtraClickListener(popBackListener);
		}
	};
	
	private OnPreferenceClickListener popBackListener = new OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			getFragmentManager().popBackStack();
			return true;
		}
	}; 
	
	/**
	 * DownloadFragment2, wired to open the manufacturer picker, is used only when the DcBuddy
	 * manager exists and reports connected. If it is missing or disconnected, DownloadFragment is
	 * used.
	 */
	private BaseDownloadFragment createContentFragment() {
		final BaseDownloadFragment retVal;
		if (DcBuddyCommunicationManager.getInstance() != null && DcBuddyCommunicationManager.getInstance().isConnected()) {
			DownloadFragment2 fragment = new DownloadFragment2();
			fragment.setDeviceClickListener(manufacturerPickListener);
			retVal = fragment;
		}
		else {
			retVal = new DownloadFragment();
		}
		return retVal;
	}
	
	@Override
	public void onConnectionState(ConnectionState state) {
		if (destroyed) {
			return;
		}

		if (state == ConnectionState.Connecting) {
			// Cancelling the loading dialog disconnects whichever of the two communication
			// singletons exists.
			LoadingDialog.show(this, new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (BuddyCommsService.getInstance() != null) {
						BuddyCommsService.getInstance().disconnect();
					}
					if (DcBuddyCommunicationManager.getInstance() != null) {
						DcBuddyCommunicationManager.getInstance().disconnect();
					}
				}
			});
		}
		else if ((state == ConnectionState.Disconnected || state == ConnectionState.Connected)
				&& (contentFragment == null || !contentFragment.isFinished())) {
			// A fragment that reports itself finished stays in place. Otherwise the dialog closes
			// and a fragment matching the new connection state replaces it.
			LoadingDialog.dismissDialog();
			
			final FragmentTransaction t = getFragmentManager().beginTransaction();

			contentFragment = createContentFragment();
			
			t.replace(android.R.id.content, contentFragment);
			t.commit();
		}
	}

	@Override
	public void onRssi(int rssi) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Intent i = getIntent();
		if (i != null) {
			suppressOptions = i.getBooleanExtra("com.galrelin.common.bluebuddy.activities.SUPPRESS_OPTIONS", false);
			suppressSettingsButton = i.getBooleanExtra("com.galrelin.common.bluebuddy.activities.SUPPRESS_SETTINGS_BUTTON", false);
		}
		else {
			suppressOptions = false;
			suppressSettingsButton = false;
		}
		
		ActivityUtil.enableHomeUp(this);
	}
	
	@Override
	protected void onDestroy() {
		// Set before super so callbacks during teardown are already ignored.
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		final FragmentTransaction t = getFragmentManager().beginTransaction();

		// The picker is removed in the same transaction as the content fragment so neither remains
		// attached after the pause.
		if (pickerFragment != null) {
			t.remove(pickerFragment);
			pickerFragment = null;
		}

		// contentFragment is assigned in every onResume, so it is set by the time onPause runs.
		t.remove(contentFragment);
		t.commit();
		
		// Unregistering from both singletons stops connection callbacks until the next onResume
		// registers again.
		if (BuddyCommsService.getInstance() != null) {
			BuddyCommsService.getInstance().unregisterConnectionListener(this);
		}
		if (DcBuddyCommunicationManager.getInstance() != null) {
			DcBuddyCommunicationManager.getInstance().unregisterConnectionListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		final FragmentTransaction t = getFragmentManager().beginTransaction();
		
		// A new fragment is created on each resume because onPause removed the previous one.
		contentFragment = createContentFragment();
		contentFragment.setShowSettings(!suppressSettingsButton);
		t.replace(android.R.id.content, contentFragment);
		t.commit();
		
		// Registration happens after the fragment is placed. Between onResume and onPause,
		// callbacks can then replace it.
		if (BuddyCommsService.getInstance() != null) {
			BuddyCommsService.getInstance().registerConnectionListener(this);
		}
		if (DcBuddyCommunicationManager.getInstance() != null) {
			DcBuddyCommunicationManager.getInstance().registerConnectionListener(this);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With options suppressed, the superclass decides the menu, and
		// DiveLogGlobals.activityHelper adds nothing.
		if (suppressOptions) {
			return super.onCreateOptionsMenu(menu);
		}
		
		DiveLogGlobals.activityHelper.populateMenu(this, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shared helper handles the item first. Items it does not handle, such as home-up, go
		// to the superclass.
		if (DiveLogGlobals.activityHelper.handleMenuItem(this, item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

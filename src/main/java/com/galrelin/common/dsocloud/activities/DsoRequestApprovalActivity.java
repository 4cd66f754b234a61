/*
 * Collects a device approval request through a form fragment and submits it via the static
 * deviceRequest service. Picking an organization or group opens a DeviceSelectionFragment on the
 * back stack, and its listener writes the choice back into the form. currentScreen records which
 * screen is showing, so the menu can hide the submit item during selection and restore it on back.
 * Both static fields are read in onCreate and on submit, so they must be assigned before launch; a
 * null deviceRequest would throw when submitting.
 */
package com.galrelin.common.dsocloud.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.galrelin.common.dsocloud.R;
import com.galrelin.common.dsocloud.callbacks.ItemSelectionListener;
import com.galrelin.common.dsocloud.fragments.DeviceSelectionFragment;
import com.galrelin.common.dsocloud.fragments.DsoRequestFieldsFragment;
import com.galrelin.common.dsocloud.model.CloudNode;
import com.galrelin.common.dsocloud.model.DsoService;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.ui.activities.DelegatingPreferenceActivity;
import com.galrelin.common.util.ActivityUtil;
import com.galrelin.common.util.StreamUtil;

public class DsoRequestApprovalActivity extends DelegatingPreferenceActivity {
	
	/**
	 * Shared service used both for submitting and by the selection fragment to load choices.
	 */
	public static DsoService deviceRequest = null;
	public static DiveLogHeader diveLogHeader = null;
	
	
	private enum Screen {MainFragment, SelectOrg};

	private DeviceSelectionFragment orgFragment;
	private DsoRequestFieldsFragment requestFragment;
	
	/**
	 * Starts as null, which onCreateOptionsMenu treats like MainFragment because it only checks
	 * for SelectOrg.
	 */
	private Screen currentScreen;
	
	
	/**
	 * Writes the picked node's size and name into the form as the organization.
	 */
	private ItemSelectionListener approveListener = new ItemSelectionListener() {		
		@Override
		public void onItemSelected(CloudNode selectedItem) {
			requestFragment.setOrganization(selectedItem.size, selectedItem.name);
		}
	};
	
	/**
	 * Writes the picked node's size and name into the form as the group.
	 */
	private ItemSelectionListener rejectListener = new ItemSelectionListener() {		
		@Override
		public void onItemSelected(CloudNode selectedItem) {
			requestFragment.setGroup(selectedItem.size, selectedItem.name);
		}
	};
	
	/**
	 * Both outcomes first dismiss the loading dialog opened on submit, then show a centered long
	 * toast.
	 */
	private ResultCallback<Void> requestCallback = new ResultCallback<Void>(){
		@Override public void onError(String error) {
			LoadingDialog.dismissDialog();					
			final Toast toast = Toast.makeText(DsoRequestApprovalActivity.this, error, Toast.LENGTH_LONG);
    		toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		@Override public void onResult(Void results) {
			LoadingDialog.dismissDialog();					
			final Toast toast = Toast.makeText(DsoRequestApprovalActivity.this, R.string.toast_request_finished, Toast.LENGTH_LONG);
    		toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	};
	
	@Override
	public void onBackPressed() {
		// Back always returns from the one-level selection screen, so the state is reset and the
		// menu rebuilt to bring the submit item back.
		currentScreen = Screen.MainFragment;
		ActivityUtil.invalidateMenu(this);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestFragment = new DsoRequestFieldsFragment();

		final FragmentManager fragmentManager = this.getFragmentManager();
		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(android.R.id.content, requestFragment);
		fragmentTransaction.commit();
		// The header is bound right after commit, while the fragment's views may not exist yet.
		requestFragment.bindLogHeader(diveLogHeader);		
	}


	// -- Menu handling
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.device_req, menu);
		// The submit item is removed while choosing an organization or group, so a submit can only
		// start from the form.
		if (currentScreen == Screen.SelectOrg) {
			menu.removeItem(R.id.menuitem_submit);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eaten = false;
		if (item.getItemId() == R.id.menuitem_submit) {
			String deviceId = requestFragment.getDeviceId();
			String deviceName = requestFragment.getDeviceName();
			String email = requestFragment.getEmail();
			String diverFirstName = requestFragment.getDiverFirstName();
			String diverLastName = requestFragment.getDiverLastName();
			String phone = requestFragment.getPhone();
			String note = requestFragment.getNote();
			int deviceTypeCode = requestFragment.getDeviceTypeCode();
			int organizationId = requestFragment.getOrganizationId();
			int groupId = requestFragment.getGroupId();

			// Device fields are checked before contact fields; note, organization and group are
			// sent unchecked, so a zero id passes through.
			if (!StreamUtil.isEmpty(deviceId) && !StreamUtil.isEmpty(deviceName) && deviceTypeCode != 0) {
				if (!StreamUtil.isEmpty(email) && !StreamUtil.isEmpty(diverFirstName) &&
						!StreamUtil.isEmpty(diverLastName) && !StreamUtil.isEmpty(phone)) {
					// The loading dialog appears only when the service accepts the call by
					// returning true; requestCallback dismisses it later.
					if (deviceRequest.requestDeviceApproval(deviceId, deviceName, deviceTypeCode, email, diverFirstName, diverLastName, phone, note, organizationId, groupId, requestCallback))
					{
						// Title and message are static on LoadingDialog, so they are set each time
						// before showing.
						LoadingDialog.messageResId = 0;
						LoadingDialog.titleResId = R.string.connecting;
						LoadingDialog.show(DsoRequestApprovalActivity.this);
					}
				} else {
					final Toast toast = Toast.makeText(DsoRequestApprovalActivity.this, R.string.toast_error_request_incomplete, Toast.LENGTH_LONG);
		    		toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			} else {
				final Toast toast = Toast.makeText(DsoRequestApprovalActivity.this, R.string.toast_error_request_no_device, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			// The submit item counts as handled whether or not validation passed.
			eaten = true;
		}
		else {
			eaten = super.onOptionsItemSelected(item);
		}
		return eaten;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
		boolean handled = false;
		final String key = pref.getKey();
		final String className = pref.getFragment();
		// Menu rebuild is requested so onCreateOptionsMenu can reread currentScreen.
		ActivityUtil.invalidateMenu(this);
		if (className == null) {
			handled = super.	onPreferenceStartFragment(caller, pref);
		}
		else {
			final FragmentManager fragmentManager = getFragmentManager();
			final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			
			if (className.equals(DeviceSelectionFragment.class.getName())) {
				currentScreen = Screen.SelectOrg;
				orgFragment = new DeviceSelectionFragment();
				orgFragment.setService(deviceRequest);
				// The group list is filtered by the organization already chosen, for example only
				// groups under id 7 after picking organization 7.
				if (key.equals("org_group")) {
					orgFragment.setFilterId(requestFragment.getOrganizationId());
					orgFragment.setSelectionListener(rejectListener);
				}
				else {
					orgFragment.setSelectionListener(approveListener);
				}
				fragmentTransaction.replace(android.R.id.content, orgFragment);
			}
			// Any non-null fragment class is pushed on the back stack and reported handled, even
			// when nothing was replaced.
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			handled = true;
		}
		return handled;
	}
}

/*
 * Wires up the shared connection area of a download screen inside the rootView that a subclass has
 * inflated. That area holds a settings button, a reconnect button, a label for the last paired
 * device with its icon, and a hint message. Subclasses assign rootView and then call
 * bindConnectionInfo. Both click listeners read the stored device type and address from
 * AppPreferences at click time, not at bind time, so they pick up any later changes.
 */
package com.galrelin.common.bluebuddyapp.download;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BuddyCommsService;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;
import com.galrelin.common.bluebuddyapp.AppPreferences;
import com.galrelin.common.bluebuddyapp.AppResources.DrawableResources;
import com.galrelin.common.bluebuddyapp.AppResources.IdResources;
import com.galrelin.common.bluebuddyapp.AppResources.StringResources;
import com.galrelin.common.bluebuddyapp.activities.BlueBuddyMainActivity;
import com.galrelin.common.util.StreamUtil;

public abstract class BaseDownloadFragment extends Fragment {

	/**
	 * Static, so it is shared by every instance. When it is null, the settings button opens
	 * BlueBuddyMainActivity instead.
	 */
	public static Class<? extends Activity> activityClass = null;
	/**
	 * Read only inside bindConnectionInfo, so it must be set before that call. When false, the
	 * settings button is hidden rather than given a listener.
	 */
	protected boolean showSettings = true;
	protected View rootView;
	
	public void setShowSettings(boolean value) {
		this.showSettings = value;
	}
	
	public abstract boolean isFinished();
	
	protected OnClickListener settingsListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(activityClass != null) {
				Intent intent = new Intent(getActivity(), activityClass);
				startActivity(intent);
			}
			else {
				Intent intent = new Intent(getActivity(), BlueBuddyMainActivity.class);
				startActivity(intent);
			}
		}
	};
	
	protected OnClickListener reconnectListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The manager is chosen from the stored type string. Only the one type compared here
			// uses DcBuddyCommunicationManager; any other type, and a null type, fall back to
			// BuddyCommsService.
			String type = AppPreferences.getDeviceType(getActivity());
			BasicBuddyCommManager manager;
			if(type != null && type.equals("GalreLin-DCbuddy")) {
				manager = DcBuddyCommunicationManager.getInstance();
			}
			else {
				manager = BuddyCommsService.getInstance();
			}
			// A click has no effect when there is no manager, when it is already connected, or
			// when no address was saved.
			if(manager != null && !manager.isConnected()) {
				String address = AppPreferences.getDeviceAddress(getActivity());
				if(!StreamUtil.isEmpty(address)) {
					manager.connectByAddress(address);
				}
			}
		}
	};

	/**
	 * Does nothing until rootView is set. Each view is looked up and skipped if absent, so a
	 * layout may contain any subset of these ids.
	 */
	protected void bindConnectionInfo() {
		if(rootView != null) {
			String type = AppPreferences.getDeviceType(getActivity());
			
			View settings = rootView.findViewById(IdResources.btn_settings);
			if(settings != null) {
				if(showSettings) {
					settings.setOnClickListener(settingsListener);
				}
				else {
					settings.setVisibility(View.GONE);
				}
			}
			View reconnect = rootView.findViewById(IdResources.btn_reconnect);
			if(reconnect != null) {
				reconnect.setOnClickListener(reconnectListener);
				// A non-empty stored type means a device was paired before, so reconnecting is
				// only offered in that case.
				if(!StreamUtil.isEmpty(type)) {
					reconnect.setVisibility(View.VISIBLE);
				}
				else {
					reconnect.setVisibility(View.GONE);
				}
			}
			
			View last = rootView.findViewById(IdResources.lbl_last);
			if(last != null && last instanceof TextView) {
				TextView lastText = (TextView)last;
				// Each known type string picks its own icon. Two strings share the same icon.
				// Unmatched types get the help icon, and one known type uses it as well.
				if(!StreamUtil.isEmpty(type)) {
					if(type.equals("GalreLin-bluebuddy")) {
						lastText.setCompoundDrawablesWithIntrinsicBounds(DrawableResources.ic_computer_bluebuddy_128, 0, 0, 0);
					}
					else if(type.equals("GalreLin-techbuddy")) {
						lastText.setCompoundDrawablesWithIntrinsicBounds(DrawableResources.ic_computer_techbuddy_128, 0, 0, 0);
					}
					else if(type.equals("GalreLinNitroxbuddy")) {
						lastText.setCompoundDrawablesWithIntrinsicBounds(DrawableResources.ic_computer_nitroxbuddy_128, 0, 0, 0);
					}
					else if(type.equals("GalreLin-cootwo")) {
						lastText.setCompoundDrawablesWithIntrinsicBounds(DrawableResources.ic_computer_cootwo_128, 0, 0, 0);
					}
					else if(type.equals("maxtec dive buddy")) {
						lastText.setCompoundDrawablesWithIntrinsicBounds(DrawableResources.ic_computer_maxtec_128, 0, 0, 0);
					}
					else if(type.equals("GalreLin-DCbuddy")) {
						lastText.setCompoundDrawablesWithIntrinsicBounds(DrawableResources.ic_computer_dcbuddy_128, 0, 0, 0);
					}
					else if(type.equals("GalreLin-SmartBuddy") || type.equals("SmartDiveBuddy")) {
						lastText.setCompoundDrawablesWithIntrinsicBounds(DrawableResources.ic_computer_sdb_128, 0, 0, 0);
					}
					else if(type.equals("GalreLin-blueWave")) {
						lastText.setCompoundDrawablesWithIntrinsicBounds(DrawableResources.ic_action_help_light, 0, 0, 0);
					}
					else if(type.equals("GalreLin-GasAnalyzer")) {
						lastText.setCompoundDrawablesWithIntrinsicBounds(DrawableResources.ic_computer_nitroxbuddy2_128, 0, 0, 0);
					}
					else {
						lastText.setCompoundDrawablesWithIntrinsicBounds(DrawableResources.ic_action_help_light, 0, 0, 0);
					}
					lastText.setText(AppPreferences.getDeviceName(getActivity()));
				}
				else {
					// Passing 0 for every position removes the icon, and the label then reads as
					// no paired device.
					lastText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					lastText.setText(StringResources.lbl_paired_none);
				}
			}
			
			// Cast without an instanceof check, unlike the label above, so a view with this id
			// must be a TextView.
			TextView message = (TextView)rootView.findViewById(IdResources.lbl_message);
			if(message != null) {
				if(!StreamUtil.isEmpty(type)) {
					message.setText(StringResources.lbl_download_connect_re);
				}
				else {
					message.setText(StringResources.lbl_download_connect_new);
				}
			}

		}
	}
}

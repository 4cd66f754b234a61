/*
 * Specializes LoginActivity for a device-bound login, with its own layout, a hidden pitch text and
 * an about button that shows a disclaimer. attemptLogin remembers the credentials and starts
 * loginWithDevice with this device's id and the inherited loginCallback. completeLogin later saves
 * those same credentials with login type 2, sets RESULT_OK and closes the activity. When an
 * inherited loginHandler is set, it decides when that saving step runs.
 */
package com.galrelin.common.networking.login;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;

import com.galrelin.common.license.LicenseInfo;
import com.galrelin.common.license.LicenseUtils;
import com.galrelin.common.networking.AppResources;

public class PadiLoginActivity extends LoginActivity {
		
	/**
	 * Set by attemptLogin and read by completeLogin, so a login must be attempted before it
	 * completes or null values get stored.
	 */
	private String username;
	private String hashedPassword2;
	private OnClickListener disclaimerClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(PadiLoginActivity.this);
			builder.setMessage(AppResources.StringIds.padi_disclaimer);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.show();
		}
	};
	
	@Override
	protected int getLayoutId() { return AppResources.LayoutIds.padi_login; }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View pitch = findViewById(AppResources.ViewIds.txt_pitch);
		pitch.setVisibility(View.GONE);
        View aboutButton = findViewById(AppResources.ViewIds.button_about);
        aboutButton.setOnClickListener(disclaimerClickListener);
	}

	@Override
	protected void completeLogin(LicenseInfo user) {
		Runnable crunnable = new Runnable() {
			
			@Override
			public void run() {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("user", username);
				editor.putString("hashed_password", hashedPassword2);
				// Marks this as the device login kind, the same 2 that is passed to handleLogin
				// below.
				editor.putInt("login_type", 2);
				editor.apply();
				PadiLoginActivity.this.setResult(RESULT_OK);
				PadiLoginActivity.this.finished = true;
				PadiLoginActivity.this.finish();
			}
			
		};
		// The handler receives the saving runnable; until it runs it, nothing is stored and the
		// activity stays open.
		if (loginHandler != null) {
			loginHandler.handleLogin(PadiLoginActivity.this, username, user, 2, crunnable);
		} else {
			crunnable.run();
		}
	}

	@Override
	protected boolean attemptLogin(String username, String hashedPassword) {
		this.username = username;
		this.hashedPassword2 = hashedPassword;
		if (accountHandler != null) {
	        return accountHandler.loginWithDevice(username, hashedPassword, LicenseUtils.getDeviceId2(getBaseContext()), loginCallback);
		}
		return false;
	}

}

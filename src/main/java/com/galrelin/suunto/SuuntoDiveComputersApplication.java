/*
 * Configures the app at startup. It creates the server singleton and sets up billing and
 * licensing. It then fills static hooks of shared billing, login, download and menu classes with
 * this app's license callbacks, activity classes and string resources, so the shared screens work
 * with this app.
 */
package com.galrelin.suunto;

import com.galrelin.common.billing.activities.PurchaseLicenseActivity;
import com.galrelin.common.bluebuddyapp.BlueBuddyApplication;
import com.galrelin.common.bluebuddyapp.BlueBuddyServerComm;
import com.galrelin.common.bluebuddyapp.MainMenuHandler;
import com.galrelin.common.bluebuddyapp.download.BaseDownloadFragment;
import com.galrelin.common.divecomputertraining.DctServerCommunicator;
import com.galrelin.common.divecomputertraining.purchase.BillingSetup;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.networking.login.LoginActivity;
import com.galrelin.divecomputertraining.suunto.R;
import com.galrelin.suunto.activities.SuuntoSettingsActivity;
import com.galrelin.suunto.license.LicenseManager;

public class SuuntoDiveComputersApplication extends BlueBuddyApplication {
	
	@Override
	public void onCreate() {
		// Runs before super.onCreate, so the shared service instance is created as a
		// SuuntoDiveService, with its own app id, before the base class does its own setup.
		SuuntoDiveService.uploadDiveSite();
		super.onCreate();
		BillingSetup.initialize(this);

		// Must run before the callbacks below are used, because they read the store, product list
		// and billing helper that init creates; later calls to init do nothing.
		LicenseManager.init(this);

		DiveLogGlobals.billingClient = LicenseManager.createIntentFactory();
		DiveLogGlobals.billingListener = LicenseManager.createBillingCallbacks();
		PurchaseLicenseActivity.account = BlueBuddyServerComm.getInstance();
		PurchaseLicenseActivity.billing = LicenseManager.createBillingCallbacks();

		PurchaseLicenseActivity.loginActivityClass = LoginActivity.class;
		
		LoadingDialog.messageResId = R.string.dialogue_connection;

		DctServerCommunicator.initialize(getString(R.string.network_targetserver),
				getString(R.string.app_id), BlueBuddyServerComm.getInstance());
		BaseDownloadFragment.activityClass = SuuntoSettingsActivity.class;

		MainMenuHandler.settingsActivity = SuuntoSettingsActivity.class;
	}
}

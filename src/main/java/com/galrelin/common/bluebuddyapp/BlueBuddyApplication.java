/*
 * Boots the app process. It starts the two communication services and wires the global singletons
 * and login callbacks used by the shared dive-log and login code. It then restores saved
 * credentials and logs in in the background, opens the site database and registers the cloud share
 * option. Activity lifecycle callbacks, registered at the end of onCreate, count resumed
 * activities and track the started activity. That count decides whether login errors are shown as
 * a toast. onTerminate releases the comms service and unregisters the callbacks.
 */
package com.galrelin.common.bluebuddyapp;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.galrelin.common.bluebuddy.communication.bluebuddy.BuddyCommsService;
import com.galrelin.common.bluebuddy.communication.bluebuddy.NotificationHelper;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.communication.dcbuddy.NotificationFactory;
import com.galrelin.common.bluebuddyapp.activities.BlueBuddyMainActivity;
import com.galrelin.common.bluebuddyapp.log.LocalDiveLogStore;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.local.DatabaseSiteManager;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.share.ShareItem;
import com.galrelin.common.divelog.share.ShareRegistry;
import com.galrelin.common.dsocloud.model.DsoServiceClient;
import com.galrelin.common.dsocloud.ruleset.SubmissionManager;
import com.galrelin.common.license.LicenseCache;
import com.galrelin.common.license.LicenseInfo;
import com.galrelin.common.license.LicenseUtils;
import com.galrelin.common.license.level.LicenseAccess;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.networking.login.LoginActivity;
import com.galrelin.common.networking.login.LoginListener;
import com.galrelin.common.simulation.SimulationManager;
import com.galrelin.common.util.BaseApplication;
import com.galrelin.common.util.StreamUtil;

public class BlueBuddyApplication extends BaseApplication {
	
	/**
	 * Incremented on each resume and decremented on each pause, so it counts the activities
	 * currently resumed.
	 */
	private int resumedCount;
	public boolean isInForeground() {
		return resumedCount > 0;
	}
    private Activity currentActivity;

    /**
     * Passed to both automatic login calls in onCreate. On success it replaces the global resource
     * cache with access built from the returned license.
     */
    private ResultCallback<LicenseInfo> loginCallback = new ResultCallback<LicenseInfo>() {
        @Override
        public void onResult(LicenseInfo result) {
            DiveLogGlobals.resourceCache = new LicenseAccess(result);
        }
        @Override
        public void onError(String message) {
            // Login errors that arrive while no activity is resumed produce no toast.
            if (isInForeground())
                Toast.makeText(BlueBuddyApplication.this, AppResources.StringResources.toast_error_initiallogin_invalid, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Installed as LoginActivity.loginHandler. It accepts every login by returning true, after it
     * installs the license and runs the supplied save-credentials step.
     */
    private LoginActivity.LoginHandler loginActivityCallback = new LoginActivity.LoginHandler() {
        @Override
        public boolean handleLogin(Context context, String licenseApi, LicenseInfo license, int loginType, Runnable onSaveCredentials) {
            DiveLogGlobals.resourceCache = new LicenseAccess(license);
            onSaveCredentials.run();
            return true;
        }
    };

    private LoginListener loginListener = new LoginListener() {
        @Override
        public void onProfileLoaded(LicenseInfo result) {
            // A profile that fails validation clears the cached license.
            if (!result.validated) {
                LicenseCache.clearCache(BlueBuddyApplication.this);
            }

        }
        @Override
        public void onCredentialsSaved(String username, String hashedPassword) {
            // Stores the server's current login result in the license cache together with these
            // credentials.
            LicenseCache.saveCache(BlueBuddyApplication.this, username, hashedPassword, BlueBuddyServerComm.getInstance().getLoginResult(), null);
        }
    };
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {
		
			resumedCount--;

        }

        @Override
        public void onActivityResumed(Activity activity) {
	
			resumedCount++;

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Set when an activity starts, and cleared on stop only if the stopping activity is
            // still the current one. So when B starts before A stops, A's stop leaves B as
            // current.
            currentActivity = activity;

        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (activity == currentActivity)
                currentActivity = null;

        }
    };
    @Override
    public void onCreate() {

        super.onCreate();

        // Start BuddyComms and DCBuddy services
        ComponentName componentNameComms = this.startService(new Intent(this, BuddyCommsService.class));
        ComponentName componentNameDC = this.startService(new Intent(this, DcBuddyCommunicationManager.class));

        // Created inside onCreate, which Android runs on the main thread, so both polling
        // runnables also run there.
        final Handler handler = new Handler();

        // startService returns null when the service cannot be found, and in that case no polling
        // is set up.
        if (componentNameComms != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // startService does not create the service at once, so the instance may not
                    // exist yet. The runnable reposts itself every millisecond until the instance
                    // appears, then applies the auto-disconnect preference with an idle timeout of
                    // 180.
                    BuddyCommsService commsService = BuddyCommsService.getInstance();
                    if (commsService == null) {
                        // service not started yet
                        handler.postDelayed(this, 1);
                    } else {
                        // Set service properties
                        commsService.setIdleTimeout(AppPreferences.isAutoDisconnect(commsService), 180);
                    }
                }
            });

        if (componentNameDC != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Same polling as for the comms service, applied to the dive-computer
                    // communication manager.
                    DcBuddyCommunicationManager dcComms = DcBuddyCommunicationManager.getInstance();
                    if (dcComms == null) {
                        // service not started yet
                        handler.postDelayed(this, 1);
                    } else {
                        // Set service properties
                        dcComms.setIdleTimeout(AppPreferences.isAutoDisconnect(dcComms), 180);
                    }
                }
            });

        // Notifications from both communication layers open the main activity.
        NotificationHelper.contentActivity = BlueBuddyMainActivity.class;
        NotificationFactory.targetActivity = BlueBuddyMainActivity.class;

        // Prepare Log Catalog
        LocalDiveLogStore.getInstance().loadLocalLogs(this);

        // Set-up dependencies
        DiveLogGlobals.commClient = BlueBuddyServerComm.getInstance();
        // Set here so they exist before any activity starts, because Application.onCreate runs
        // before every activity.
        DiveLogGlobals.logCache = LocalDiveLogStore.getInstance();
        DiveLogGlobals.logFilter = DatabaseSiteManager.getInstance();
        DiveLogGlobals.activityHelper = MainMenuHandler.getInstance();

        LoginActivity.accountHandler = BlueBuddyServerComm.getInstance();
        LoginActivity.loginHandler = loginActivityCallback;
        BlueBuddyServerComm.getInstance().setLoginListener(loginListener);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String username = prefs.getString("user", null);
        String hashedPassword = prefs.getString("hashed_password", null);
        // The license cache is loaded with the stored hash even when no username is saved.
        LicenseCache.loadCache(this, hashedPassword);
        // Automatic login runs only when both a username and a hashed password are stored. Its
        // results arrive through loginCallback.
        if (!StreamUtil.isEmpty(username) && !StreamUtil.isEmpty(hashedPassword)) {
            // A missing login_type counts as 1. Types 1 and any unknown value call authenticate
            // and then loginWithDevice; type 2 calls only loginWithDevice.
            switch (prefs.getInt("login_type", 1)) {
                case 1:
                default:
                    BlueBuddyServerComm.getInstance().authenticate(username, hashedPassword, LicenseUtils.getDeviceId2(this), loginCallback);
                    // falls through
                case 2:
                    BlueBuddyServerComm.getInstance().loginWithDevice(username, hashedPassword, LicenseUtils.getDeviceId2(this), loginCallback);
                    break;
            }
        }

        // Open database
        DatabaseSiteManager.getInstance().open(this);

        // The cloud share option is backed by a submission manager built over the shared
        // DsoServiceClient singleton.
        SubmissionManager manager = new SubmissionManager(DsoServiceClient.getInstance(), getBaseContext());
        ShareItem dsocloudShareItem = new ShareItem(manager, AppResources.StringResources.action_dso_upload_share, AppResources.ComputerModelIds.ic_action_dsocloud_upload,
                new ShareItem.ShareFilter() {
                    @Override
                    public boolean accepts(DiveLogHeader header) {
                        // A log is offered for upload only when it exists, the cloud client is set
                        // up, the log carries a non-empty bb_device_id, scientific mode is on and
                        // the log is unmodified.
                        return header != null
                                && DsoServiceClient.getInstance() != null
                                && !StreamUtil.isEmpty(header.getUserDataField("bb_device_id"))
                                && AppPreferences.isScientificMode(getApplicationContext())
                                && !header.isModified();
                    }
                });
        // Added to the registry before populateItems is called.
        ShareRegistry.getInstance().addItem(dsocloudShareItem);
        ShareRegistry.getInstance().populateItems(BlueBuddyServerComm.getInstance(), getBaseContext());

        // Localize strings
        LoadingDialog.titleResId = AppResources.StringResources.connecting;

        // Initialize simulation module
        SimulationManager.initialize(this);

        // Registered last, so activity events that happen before this point are not counted in
        // resumedCount.
        registerActivityLifecycleCallbacks(lifecycleCallbacks);

    }

    @Override
    public void onTerminate() {
        // Release service; it may not have been created yet, or be destroyed already
        if (BuddyCommsService.getInstance() != null)
            BuddyCommsService.getInstance().release();
        LocalDiveLogStore.getInstance().openStore(this);
        // Unregisters the same callback object that onCreate registered.
        unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        super.onTerminate();
    }

}

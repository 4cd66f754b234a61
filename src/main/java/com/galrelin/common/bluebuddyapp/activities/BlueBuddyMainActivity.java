/*
 * Hosts the app's settings screen, swaps feature screens into the content area, and handles
 * picking and connecting a Bluetooth buddy device. onPostCreate installs the root settings
 * fragment. Preference clicks that name a fragment go through onPreferenceStartFragment to
 * showFragment, which builds, configures and pushes the screen on the back stack. A device picked
 * on the scan screen is saved to default shared preferences and handed to the DCbuddy manager or
 * to BuddyCommsService, chosen by its exact name. Connection-state callbacks from both managers,
 * registered in onCreate and removed in onDestroy, are posted to the handler to show or dismiss
 * the loading dialog and store the friendly name.
 */
package com.galrelin.common.bluebuddyapp.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.galrelin.common.bluebuddy.ble.BleDefaults;
import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BuddyCommsService;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.fragments.AutoLogFragment;
import com.galrelin.common.bluebuddy.fragments.DeviceManagerFragment;
import com.galrelin.common.bluebuddy.fragments.DeviceSettingsFragment;
import com.galrelin.common.bluebuddy.fragments.ProductRegistrationFragment;
import com.galrelin.common.bluebuddy.fragments.ResetFragment;
import com.galrelin.common.bluebuddy.fragments.ResetRestoreFragment;
import com.galrelin.common.bluebuddy.fragments.ScanFragment;
import com.galrelin.common.bluebuddy.model.DiscoveredDevice;
import com.galrelin.common.bluebuddyapp.AppPreferences;
import com.galrelin.common.bluebuddyapp.AppResources;
import com.galrelin.common.bluebuddyapp.BlueBuddyServerComm;
import com.galrelin.common.bluebuddyapp.download.DumpFragment;
import com.galrelin.common.bluebuddyapp.download.EnumPreferenceFragment;
import com.galrelin.common.bluebuddyapp.download.SettingsFragment;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.ui.activities.DelegatingPreferenceActivity;
import com.galrelin.common.ui.preferences2.PreferenceTreeFragment;
import com.galrelin.common.util.ActivityUtil;

/**
 * Subclasses can replace the root screen through createContentFragment and add screens for unknown
 * names through createCustomFragment.
 */
public class BlueBuddyMainActivity extends DelegatingPreferenceActivity {


    /**
     * Kept so onBackPressed can let a visible device settings screen pop its nested preference
     * screen before the activity goes back.
     */
    private DeviceSettingsFragment deviceSettingsFragment;
    private DeviceManagerFragment deviceManagerFragment;
    /**
     * Most recent scan screen from showFragment. onPreferenceStartFragment configures it right
     * after creation, and the connection listener checks whether it is still added.
     */
    private ScanFragment scanFragment;
    /**
     * Manager for the current device. It is set on a direct selection without the dialog and again
     * on Connected, where it supplies the friendly name.
     */
    private BasicBuddyCommManager communicationManager;

    /**
     * Given to the scan screen only for the plain scan entry while neither manager is connected;
     * the RSSI entry clears it.
     */
    private ScanFragment.OnDeviceSelectedListener scanListener = new ScanFragment.OnDeviceSelectedListener() {
        @Override
        public void onDeviceSelected( final DiscoveredDevice device) {
            // Both the name checks and the stored type below read device.device, so a missing
            // device is rejected with a toast before anything is saved.
            if (device == null || device.device == null) {
                Toast.makeText(BlueBuddyMainActivity.this, AppResources.StringResources.toast_error_invalid_bt_device, Toast.LENGTH_LONG).show();
                return;
            }
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences (BlueBuddyMainActivity.this);
            // Address and type are stored at selection; the name is cleared to empty and filled in
            // only when Connected arrives.
            preferences.edit()
                    .putString("device_address", device.address)
                    .putString("device_type", device.device.getName())
                    .putString("device_name", "")
                    .apply();
            // The passkey dialog shows unless the user ticked its suppress box on an earlier
            // selection; the first-run value comes from BleDefaults.
            boolean showDialog = preferences.getBoolean("com.galrelin.common.bluebuddy.ConnectionDialogShow", BleDefaults.getConnectionDialogShowDefault());
            if (showDialog) {
                // show dialog
                DialogInterface.OnClickListener gotIt = new DialogInterface.OnClickListener() {
                    // In the dialog path the device is handed to a manager only when OK is tapped,
                    // and communicationManager is left for the Connected callback to set.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a device named exactly "GalreLin-DCbuddy" goes to the DCbuddy
                        // manager. Every other name goes to BuddyCommsService.
                        if("GalreLin-DCbuddy".equals(device.device.getName())){
                            DcBuddyCommunicationManager.getInstance().applyDiscoveredDevice(device);
                        }else if (BuddyCommsService.getInstance() != null)
                        BuddyCommsService.getInstance().applyDiscoveredDevice(device);
                        else
                        Toast.makeText(BlueBuddyMainActivity.this, AppResources.StringResources.toast_error_buddy_service_unavailable, Toast.LENGTH_LONG).show();

                    }
                };
                CompoundButton.OnCheckedChangeListener suppressChanged = new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // A ticked box means suppress, so the stored flag is its negation. For
                        // example, ticking stores false, and the next selection takes the else
                        // branch straight to connecting.
                        preferences.edit().putBoolean("com.galrelin.common.bluebuddy.ConnectionDialogShow", ! isChecked).apply();
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(BlueBuddyMainActivity.this);
                builder.setTitle(AppResources.StringResources.dialog_connect_passkey_title);
                builder.setMessage(AppResources.StringResources.dialog_connect_passkey_instructions);
                // Not cancelable, so the only way out is OK, which always goes on to connect.
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, gotIt);
                // An empty frame becomes the dialog's view so the suppress checkbox layout can be
                // inflated into it once the dialog exists.
                FrameLayout layout = new FrameLayout(BlueBuddyMainActivity.this);
                builder.setView(layout);

                AlertDialog dialog = builder.create();

                // The dialog's own inflater is used after create(), and the checkbox is wired
                // before show(), so the box works from the first display.
                LayoutInflater li = dialog.getLayoutInflater();
                li.inflate(AppResources.LayoutResources.dialog_suppress_custom, layout);

                CheckBox suppressCheckbox = (CheckBox) layout
                        .findViewById(AppResources.IdResources.chk_suppress);

                suppressCheckbox.setOnCheckedChangeListener(suppressChanged);

                dialog.show();
            } else {
                // Without the dialog, the manager is picked by the same exact-name rule and the
                // device is handed over at once.
                if("GalreLin-DCbuddy".equals(device.device.getName())){
                    communicationManager = DcBuddyCommunicationManager.getInstance();
                    if (DcBuddyCommunicationManager.getInstance() != null) {
                        DcBuddyCommunicationManager.getInstance().applyDiscoveredDevice(device);
                    } else {
                        Toast.makeText(BlueBuddyMainActivity.this, AppResources.StringResources.toast_error_buddy_service_unavailable, Toast.LENGTH_LONG).show();
                    }
                } else {
                    communicationManager = BuddyCommsService.getInstance();
                    if (BuddyCommsService.getInstance() != null) {
                        BuddyCommsService.getInstance().applyDiscoveredDevice(device);
                    } else {
                        Toast.makeText(BlueBuddyMainActivity.this, AppResources.StringResources.toast_error_buddy_service_unavailable, Toast.LENGTH_LONG).show();
                    }
                }
            }


        }

    };
    /**
     * Receives state changes from both managers. All UI work is posted to the handler made in
     * onCreate so dialogs and fragments are touched on the main thread.
     */
    private BasicBuddyCommManager.ConnectionListener connectionStateListener = new BasicBuddyCommManager.ConnectionListener() {

        @Override
        public void onConnectionState(final BasicBuddyCommManager.ConnectionState state) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (state == BasicBuddyCommManager.ConnectionState.Connecting) {
                        // The loading dialog's title and message are static fields on
                        // LoadingDialog and are set before each show; zero here means no message.
                        LoadingDialog.titleResId = AppResources.StringResources.connecting;
                        LoadingDialog.messageResId = 0;
                        // Cancelling while connecting disconnects both managers, because this
                        // callback does not know which one started the attempt.
                        LoadingDialog.show(BlueBuddyMainActivity.this, new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (BuddyCommsService.getInstance() != null)
                                    BuddyCommsService.getInstance().disconnect();
								if (DcBuddyCommunicationManager.getInstance() != null)
									DcBuddyCommunicationManager.getInstance().disconnect();
                            }
                        });
                    } else if (state == BasicBuddyCommManager.ConnectionState.Initializing) {
                        // Initializing gets a message telling the user the wait is long.
                        LoadingDialog.titleResId = AppResources.StringResources.initializing;
                        LoadingDialog.messageResId = AppResources.StringResources.initializing_is_long;
                        // replace the connecting dialog with one without a cancel listener
                        LoadingDialog.dismissDialog();
                        LoadingDialog.show(BlueBuddyMainActivity.this);
                    } else {
                        // Any other state, such as Connected, resets the title and message to the
                        // connecting defaults and closes the dialog.
                        LoadingDialog.titleResId = AppResources.StringResources.connecting;
                        LoadingDialog.messageResId = 0;
                        LoadingDialog.dismissDialog();

                        if (state == BasicBuddyCommManager.ConnectionState.Connected) {
                            // The friendly name is stored under "device_name", next to the address
                            // and type saved at selection time. The connection may have been made
                            // elsewhere (the download screen's reconnect), so the connected manager is asked.
                            communicationManager = (BuddyCommsService.getInstance() != null && BuddyCommsService.getInstance().isConnected()) ? BuddyCommsService.getInstance() : DcBuddyCommunicationManager.getInstance();
                            // The friendly name comes from whichever manager was chosen on the
                            // line above, so it matches the connected device.
                            PreferenceManager.getDefaultSharedPreferences(BlueBuddyMainActivity.this).edit()
                                    .putString("device_name", communicationManager.getCurrentDeviceFriendlyName())
                                    .apply();
                            // leave the scan screen once connected
                            if (scanFragment != null && scanFragment.isAdded()) {
                                // With the scan screen on top, none of the three tree fragments is
                                // added, so onBackPressed falls through to super and pops the scan
                                // screen off the back stack.
                                onBackPressed();
                            }
                        }
                    }
                }
            });
        }

        // RSSI updates are not used by this activity.
        @Override
        public void onRssi(int rssi) {

        }

    };

    /**
     * Maps a fragment class name to a new, configured instance, then replaces the content area
     * with it and adds it to the back stack. Returns null and commits nothing when no branch or
     * hook matches.
     */
    public Fragment showFragment(String fragmentName) {
        Fragment fragment = null;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Some names are compared as string literals and others as class names, so a renamed class
        // only breaks the literal branches.
        if (fragmentName.equals("com.galrelin.common.bluebuddy.fragments.ScanFragment")) {
            fragment = scanFragment = new ScanFragment();
            // The proximity filter is read from app preferences each time the scan screen opens,
            // so a changed threshold applies on the next scan.
            scanFragment.setRssiFilter(AppPreferences.isProximityManaged(BlueBuddyMainActivity.this), AppPreferences.getProximityThreshold(BlueBuddyMainActivity.this));
        } else if (fragmentName.equals("com.galrelin.common.bluebuddy.fragments.AutoLogFragment")) {

            AutoLogFragment autoLogFragment = new AutoLogFragment();
            fragment = autoLogFragment;
            autoLogFragment.setUseMetric(AppPreferences.isMetricUnits(BlueBuddyMainActivity.this));
        }else if (fragmentName.equals("com.galrelin.common.bluebuddy.fragments.DeviceManagerFragment")) {
            // Stored so onBackPressed can route back presses to its nested preference screens.
            fragment = deviceManagerFragment = new DeviceManagerFragment();
        } else if (fragmentName.equals("com.galrelin.common.bluebuddy.fragments.DeviceSettingsFragment")) {
            fragment = deviceSettingsFragment = new DeviceSettingsFragment();
            deviceSettingsFragment.setMetricUnits(AppPreferences.isMetricUnits(BlueBuddyMainActivity.this));

        } else if (fragmentName.equals(ResetFragment.class.getName())) {
            ResetFragment resetFragment = new ResetFragment();
            fragment = resetFragment;
            // Each reset choice opens its screen as a new back-stack entry, so back returns to the
            // reset menu.
            resetFragment.setListener(new ResetFragment.ResetListener() {
                @Override
                public void onRecover() {
                    showFragment(ResetRestoreFragment.class.getName());
                }

                @Override
                public void onMasterReset() {
                    showFragment(com.galrelin.common.bluebuddy.fragments.ResetMasterFragment.class.getName());
                }
            });
        } else if (fragmentName.equals(com.galrelin.common.bluebuddy.fragments.ResetMasterFragment.class.getName())) {
            fragment = new com.galrelin.common.bluebuddy.fragments.ResetMasterFragment();
        } else if (fragmentName.equals(com.galrelin.common.bluebuddy.fragments.ResetRestoreFragment.class.getName())) {
            fragment = new com.galrelin.common.bluebuddy.fragments.ResetRestoreFragment();
        } else if (fragmentName.equals(ProductRegistrationFragment.class.getName())) {
            ProductRegistrationFragment productRegistrationFragment = new ProductRegistrationFragment();
            fragment = productRegistrationFragment;
            productRegistrationFragment.setRegistrationListener(new ProductRegistrationFragment.RegistrationListener() {
                @Override
                public void onRegistrationSubmitted() {
                    // After a submission the registration screen pops itself and returns to the
                    // screen beneath.
                    getFragmentManager().popBackStack();
                }
            });
            productRegistrationFragment.setRegistrationService(BlueBuddyServerComm.getInstance());
        } else if (fragmentName.equals("com.galrelin.common.bluebuddy.fragments.DcDiagnosticFragment")) {
            DumpFragment dumpFragment = new DumpFragment();
            fragment = dumpFragment;
            dumpFragment.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFragment(EnumPreferenceFragment.class.getName());
                }
            });
        } else if (fragmentName.equals(EnumPreferenceFragment.class.getName())) {
            EnumPreferenceFragment dumpFragment = new EnumPreferenceFragment();
            fragment = dumpFragment;
            dumpFragment.setExtraClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The extra click pops back to the screen beneath and reports the click as
                    // handled.
                    getFragmentManager().popBackStack();
                    return true;
                }
            });
        } else {
            // Names not listed above go to the subclass hook; the base version returns null.
            fragment = createCustomFragment(fragmentName);
        }

        // On null the begun transaction is simply never committed, so the current screen stays.
        if (fragment != null) {
            transaction.replace(android.R.id.content, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
        return fragment;
    }

    /**
     * Root screen for the content area; subclasses can return a different tree.
     */
    protected PreferenceTreeFragment createContentFragment() {
        return new SettingsFragment();
    }

    /**
     * Subclass hook for extra screens; null means the name is not known.
     */
    protected Fragment createCustomFragment(String fragmentName) {
        return null;
    }

    /**
     * Later checks win, so device settings takes precedence over device manager, which takes
     * precedence over the root. For example, with device settings added, its popPreferenceScreen
     * is tried first; if it returns false, super handles back.
     */
    @Override
    public void onBackPressed() {
        PreferenceTreeFragment fragment = null;

        if (contentFragment.isAdded())
            fragment = contentFragment;
        if (deviceManagerFragment != null && deviceManagerFragment.isAdded())
            fragment = deviceManagerFragment;
        if (deviceSettingsFragment != null && deviceSettingsFragment.isAdded())
            fragment = deviceSettingsFragment;

        boolean consumed = fragment != null && fragment.popPreferenceScreen();
        if (!consumed)
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same listener instance goes to both managers so a connection from either updates
        // this screen.
        BuddyCommsService service = BuddyCommsService.getInstance();
        if (service != null) {
            service.registerConnectionListener(connectionStateListener);
        }
		DcBuddyCommunicationManager dService = DcBuddyCommunicationManager.getInstance();
		if (dService != null) {
			dService.registerConnectionListener(connectionStateListener);
		}

        // Created in onCreate, so the handler is bound to the main thread's looper.
        handler = new Handler();

        ActivityUtil.enableHomeUp(this);
    }

    @Override
    protected void onDestroy() {
        // The same instance is removed from both managers so neither keeps a reference to this
        // activity after it is destroyed.
        BuddyCommsService service = BuddyCommsService.getInstance();
        if (service != null) {
            service.unregisterConnectionListener(connectionStateListener);

        }
		DcBuddyCommunicationManager dService = DcBuddyCommunicationManager.getInstance();
		if (dService != null) {
			dService.unregisterConnectionListener(connectionStateListener);
		}
        super.onDestroy();
    }

    private Handler handler;
    /**
     * Set in onPostCreate and read by onBackPressed to check whether the root screen is showing.
     */
    private PreferenceTreeFragment contentFragment;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate; the root screen stays out of the back stack, so back on it falls
        // through to super.
        contentFragment = createContentFragment();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, contentFragment);
        transaction.disallowAddToBackStack();
        transaction.commit();
    }

    /**
     * Preferences that name a fragment are shown through showFragment instead of the superclass;
     * the two scan entries then configure the new scan screen.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        String key = pref.getKey();

        String fragmentName = pref.getFragment();

        boolean handled;
        // Preferences without a fragment keep the superclass behaviour.
        if (fragmentName == null) {
            handled = super.onPreferenceStartFragment(caller, pref);
        } else {
            // showFragment runs first so scanFragment already refers to the new instance when the
            // keys below are checked.
            showFragment(fragmentName);

            handled = true;
            // On the plain scan entry, a connected manager only marks the screen connected;
            // otherwise selection is enabled with RSSI hidden.
            if (key.equals("device_manage_scan")) {
                if (BuddyCommsService.getInstance() != null && BuddyCommsService.getInstance().isConnected()) {
                    scanFragment.setConnected(true);
                } else if (DcBuddyCommunicationManager.getInstance() != null && DcBuddyCommunicationManager.getInstance().isConnected()){
                    scanFragment.setConnected(true);
                } else {
                    scanFragment.setShowRssi(false);
                    scanFragment.setSelectionListener(scanListener);
                }
            } else if (key.equals("device_manage_scan_rssi")) {
                // The RSSI entry shows signal strength and clears the listener, so picking a
                // device there does not connect it.
                scanFragment.setShowRssi(true);
                scanFragment.setSelectionListener((ScanFragment.OnDeviceSelectedListener) null);
            }
        }
        return handled;
    }

}

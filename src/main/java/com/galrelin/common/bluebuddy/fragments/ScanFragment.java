/*
 * Lists nearby BLE devices and reports the one the user taps. onActivityCreated builds a
 * placeholder adapter and a result adapter and gets a scanner from DeviceVendor. It then registers
 * this fragment with the comm managers, retrying until one exists, reads the name filter from the
 * activity's metadata, and starts a scan if Bluetooth is on. Scanner events pass through
 * bleCallback. onConnected clears the list and shows the "scanning" placeholder. onReadResult
 * drops repeat addresses, applies the name filter, replaces the scanned name with one a
 * communicator knows, and swaps in the result adapter on the first accepted device. The toggle
 * button switches the Bluetooth adapter and can prompt for location settings, and updateHint keeps
 * the label under the list in line with the adapter, permission and location state.
 */
package com.galrelin.common.bluebuddy.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galrelin.common.bluebuddy.R;
import com.galrelin.common.bluebuddy.ConnectionListener;
import com.galrelin.common.bluebuddy.adapters.ScanResultAdapter;
import com.galrelin.common.bluebuddy.ble.BleScanner;
import com.galrelin.common.bluebuddy.ble.DeviceVendor;
import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager;
import com.galrelin.common.bluebuddy.model.DiscoveredDevice;
import com.galrelin.common.util.PermissionUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays a list of devices discovered by a BLE scan. The list entries use the
 * following layout resources:
 *
 * <ul>
 *     <li>layout/list_scanresult</li>
 *     <li>layout/list_scanning</li>
 * </ul>
 *
 * Current RSSI values can be displayed on the list entries by setting {@link #setShowRssi(boolean)}.
 *
 */
public class ScanFragment
    extends Fragment
    implements BasicBuddyCommManager.ConnectionListener{

    /**
     * Implement this interface to listen for device selection notifications.
     */
    public interface OnDeviceSelectedListener {

        /**
         * Called when a device has been selected from the list.
         */
        void onDeviceSelected(DiscoveredDevice device);
    }

    /**
     * Stays null if DeviceVendor throws UnsupportedOperationException, and every use checks for
     * null, so the fragment then shows hints but never scans.
     */
    private BleScanner bleManager;
    private ScanResultAdapter resultAdapter;
    private ArrayAdapter<String> placeholderAdapter;
    private OnDeviceSelectedListener selectionListener;
    /**
     * Addresses already handled in this scan. A device is considered for the list only on its
     * first sighting; later sightings can only refresh its RSSI.
     */
    private List<String> seenAddresses;
    private View rootView;
    private Button scanButton;
    private ToggleButton bluetoothToggle;
    private ListView deviceList;
    private TextView rescanLabel;
    /**
     * True while the list shows the single-row placeholder adapter instead of the results.
     * updateHint hides the hint label in that case.
     */
    private boolean showingPlaceholder;
    /**
     * Comm managers this fragment registers with as a connection listener. It is fetched in
     * onActivityCreated and used to look up known device names and to unregister in onDestroy.
     */
    private BasicBuddyCommManager[] communicators;
    private boolean rssiFilterEnabled;
    private int rssiThreshold;
    private boolean showRssi;
    private boolean connected;
    /**
     * Exact device names accepted into the list. When null, every name is accepted; showRssi also
     * bypasses the filter.
     */
    private String[] scanFilter;

    /**
     * Selects the layout for an already connected device.
     * @param connected true or false.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * OnClick listener for the "scan" button.
     */
    protected View.OnClickListener scanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startScan();
        }
    };

    /**
     * Scan callback listener.
     */
    protected ConnectionListener bleCallback = new ConnectionListener() {
        /** {@inheritDoc} */
        @Override
        public void onConnected() {
            // Each of these resets is guarded because the callback can arrive before
            // onActivityCreated or onCreateView has set the fields, or when the connected layout
            // left the list unbound.
            if (resultAdapter != null) {
                resultAdapter.clear();
            }
            if (seenAddresses != null) {
                seenAddresses.clear();
            }
            if (deviceList != null) {
                if (placeholderAdapter != null) {
                    deviceList.setAdapter(placeholderAdapter);
                    showingPlaceholder = true;
                }
            }
            updateHint();
        }

        /** {@inheritDoc} */
        @Override
        public void onReadResult(DiscoveredDevice device) {
            // Results are dropped until onActivityCreated has created both the address list and
            // the result adapter.
            if (seenAddresses != null) {
                if (resultAdapter != null) {
                    if (seenAddresses.contains(device.address)) {
                        if (showRssi) {
                            resultAdapter.updateRssi(device.address, device.rssi);
                        }
                    }else {
                        // The address is recorded before the filter is checked. A device rejected
                        // once therefore stays rejected on later sightings, even if a later
                        // sighting reports a name that would match.
                        seenAddresses.add(device.address);
                        boolean isAccepted = false;
                        if (scanFilter != null) {
                            // The match uses String.equals, so it is exact and case-sensitive.
                            // With the default filter, "GalreLin-bluebuddy2" is rejected, and a
                            // device with a null name never matches.
                            for (String ac : scanFilter) {
                                if (ac.equals(device.name)) {
                                    isAccepted = true;
                                    break;
                                }
                            }
                        }
                        else {
                            isAccepted = true;
                        }
                        if (showRssi || isAccepted) {
                            // A copy is built so the name can be replaced below without changing
                            // the object the scanner passed in.
                            DiscoveredDevice record = new DiscoveredDevice();
                            record.address = device.address;
                            record.rssi = device.rssi;
                            record.device = device.device;
                            record.name = device.name;
                            record.payload = device.payload;
                            // If no communicator reports a different name, record.name keeps the
                            // last name a communicator knew, or else the scanned one.
                            if (device.device != null && communicators != null) {
                                for (BasicBuddyCommManager communicator : communicators) {
                                    // A null communicator is treated the same as one that does not
                                    // know the device.
                                    String knownName = communicator == null ? null : communicator.getKnownDeviceName(device.device);
                                    if (knownName == null) {
                                        continue;
                                    }
                                    record.name = knownName;
                                    // stop at the first communicator that knows the device under another name
                                    if (!record.name.equals(device.name)) {
                                        break;
                                    }
                                }
                            }
                            // With the RSSI filter set, the adapter applies the threshold itself,
                            // so the fragment does not check rssiThreshold here.
                            resultAdapter.addDevice(record);
                            // The first accepted device replaces the "scanning" placeholder with
                            // the result adapter. Later devices are only added to the adapter.
                            if (showingPlaceholder) {
                                if (deviceList != null) {
                                    deviceList.setAdapter(resultAdapter);
                                }
                                showingPlaceholder = false;
                            }
                        }
                    }
                }
            }
        }

        /** {@inheritDoc} */
        @Override
        public void onDisconnected() {
            // Switches back to the results, which may be empty, so updateHint shows a hint instead
            // of leaving the placeholder in place after the scan ends.
            if (showingPlaceholder) {
                if (deviceList != null) {
                    deviceList.setAdapter(resultAdapter);
                    showingPlaceholder = false;
                }
            }
            updateHint();
        }
    };

    /**
     * OnItemClick listener for the list of scanned devices.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position is checked against the result adapter, not the list view, so tapping
            // the placeholder row while no results exist does nothing.
            if (position >= 0) {
                if (resultAdapter.getCount() > position) {
                    DiscoveredDevice info = (DiscoveredDevice) resultAdapter.getItem(position);
                    if (selectionListener != null) {
                        // The scan is stopped before the listener sees the device. Without a
                        // listener, taps change nothing and the scan keeps running.
                        if (bleManager != null) {
                            bleManager.stopScan();
                        }
                        selectionListener.onDeviceSelected(info);
                    }
                }
            }
        }
    };

    /**
     * Starts a scan if the adapter is enabled and syncs the toggle button.
     */
    private void syncToggleState() {
        // Called from both onActivityCreated and onCreateView, and it acts only when all four
        // fields are set, so it runs from whichever call completes the setup. The toggle shows
        // checked only if Bluetooth and location are both on.
        if (bleManager != null) {
            if (resultAdapter != null) {
                if (rootView != null) {
                    if (bluetoothToggle != null) {
                        if (bleManager.getAdapter().isEnabled()) {
                            startScan();
                        }
                        bluetoothToggle.setChecked(isScanReady());
                    }
                }
            }
        }
    }

    /**
     * Ready only when location is enabled and a scanner exists with its Bluetooth adapter enabled.
     * If either check fails, the result is false.
     */
    private boolean isScanReady() {
        boolean on = true;
        on &= isLocationEnabled();
        on &= (bleManager != null && bleManager.getAdapter().isEnabled());
        return on;
    }

    /**
     * Request code for the location settings dialog, matched in onActivityResult below.
     */
    private static final int REQUEST_CHECK_SETTINGS = 0x250;
    /**
     * Below API level 23 this always returns true. From API 23 on, it reads LOCATION_MODE, and a
     * missing setting leaves the mode at LOCATION_MODE_OFF, so the result is false.
     */
    private boolean isLocationEnabled() {
        boolean isLocationEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            isLocationEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        }
        return isLocationEnabled;
    }

    /**
     * OnClick listener for the power toggle button.
     */
    private View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // isChecked already holds the state after the click. Checked means the user asked to
            // switch Bluetooth on.
            if (bleManager != null) {
                if (bluetoothToggle.isChecked()) {
                    bleManager.getAdapter().enable();
                    // If location is off, Google Play services checks a high-accuracy location
                    // request with a 10000 ms interval and a 5000 ms fastest interval.
                    // setAlwaysShow asks for the dialog to be shown whenever a resolution is
                    // needed.
                    if (!isLocationEnabled()) {
                        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(LocationServices.API).build();
                        googleApiClient.connect();
                        LocationRequest locationRequest = LocationRequest.create();
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        locationRequest.setInterval(10000);
                        locationRequest.setFastestInterval(5000);
                        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                                .addLocationRequest(locationRequest);
                        builder.setAlwaysShow(true);
                        PendingResult<LocationSettingsResult> result =
                            LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
                        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                            @Override
                            public void onResult(LocationSettingsResult result) {
                                final Status status = result.getStatus();
                                switch (status.getStatusCode()) {
                                    case LocationSettingsStatusCodes.SUCCESS:
                                        Log.i("ScanFragment", "All location settings are satisfied.");
                                        break;
                                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                        // Location settings are not satisfied.
                                        Log.i("ScanFragment", "Location settings are not satisfied. Show the user a dialog to " +
                                                "upgrade location settings ");

                                        try {
                                            // Show the dialog by calling startResolutionForResult(),
                                            // and check the result in onActivityResult().
                                            status.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
                                        } catch (IntentSender.SendIntentException e) {
                                            Log.i("ScanFragment", "PendingIntent unable to execute request.");
                                        }
                                        break;
                                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                        // Location settings are not satisfied and cannot be fixed
                                        // here, so no dialog is shown.
                                        Log.i("ScanFragment", "Location settings are inadequate, and cannot be " +
                                                "fixed here. Dialog not created.");
                                        break;
                                }
                            }
                        });
                    }
                } else {
                    // Any running scan is stopped before the adapter is disabled.
                    if (bleManager.isScanning()) {
                        bleManager.stopScan();
                    }
                    bleManager.getAdapter().disable();
                }
            }
            // Runs after both branches so the hint matches the new adapter state right away.
            updateHint();
        }
    };

    /**
     * Displays location enable and rescan hints if appropriate.
     */
    private void updateHint() {
        if (rescanLabel != null) {
            // Hints are checked in order. While the placeholder shows, the label is hidden.
            // Otherwise a missing or disabled adapter wins, then missing scan permissions, then
            // disabled location, and only when all of these pass is the rescan hint shown.
            if (showingPlaceholder) {
                rescanLabel.setVisibility(View.GONE);
            }else {
                rescanLabel.setVisibility(View.VISIBLE);
                if (bleManager != null && bleManager.getAdapter() != null && bleManager.getAdapter().isEnabled()) {
                    String[] scanPermissions = new String[2];
                    scanPermissions[0] = Manifest.permission.ACCESS_COARSE_LOCATION;
                    scanPermissions[1] = Manifest.permission.BLUETOOTH_ADMIN;
                    if (!PermissionUtil.hasPermissions(getActivity(), scanPermissions)) {
                        rescanLabel.setText(R.string.lbl_scan_permission_hint);
                    }else if (!isLocationEnabled()) {
                        rescanLabel.setText(R.string.lbl_scan_location_services_hint);
                    }else {
                        rescanLabel.setText(R.string.lbl_scan_rescan_hint);
                    }
                }else {
                    rescanLabel.setText(R.string.lbl_scan_adapter_hint);
                }
            }
        }
    }

    /**
     * Starts or re-starts a BLE scan.
     */
    public void startScan() {
        // Scanning needs both coarse location and Bluetooth admin permission. The scan starts only
        // when requestPermissionsWithRationale returns true.
        String [] permissions = new String[2];
        permissions[0] = Manifest.permission.ACCESS_COARSE_LOCATION;
        permissions[1] = Manifest.permission.BLUETOOTH_ADMIN;
        if (PermissionUtil.requestPermissionsWithRationale(getActivity(),
                R.string.dialog_rationale_bluetooth_scan , permissions)) {
            if (bleManager != null) {
                // Stopping first makes this a restart when a scan is already running, so the scan
                // button and a disconnect both begin a fresh scan.
                bleManager.stopScan();
                bleManager.startScan();
            }else {
                // Without a scanner or the permissions, only the hint changes, so the label can
                // tell the user why nothing is scanning.
                ScanFragment.this.updateHint();
            }
        }else {
            ScanFragment.this.updateHint();
        }
    }

    /**
     * RSSI updates are ignored.
     */
    @Override
    public void onRssi(int rssi) {
        // Do nothing
    }

    /**
     * Restarts the scan when the connection is lost.
     * @param state current connectivity state.
     */
    @Override
    public void onConnectionState(BasicBuddyCommManager.ConnectionState state) {
        // Only Disconnected has an effect. It runs the same path as the scan button, which starts
        // a new scan.
        if (state == BasicBuddyCommManager.ConnectionState.Disconnected) {
            scanClickListener.onClick(null);
        }
    }

    /**
     * Set the selection listener.
     * @param listener called when a device is selected from the list.
     */
    public void setSelectionListener(OnDeviceSelectedListener listener) {
        // The title is set only while the fragment is attached to an activity. A listener set
        // before that still takes effect, but the title stays as it was.
        selectionListener = listener;
        if (getActivity() != null) {
            getActivity().setTitle(R.string.title_scan);
        }
    }

    /**
     * Shows or hides the current RSSI on the items.
     * @param show true or false.
     */
    public void setShowRssi(boolean show) {
        showRssi = show;
        if (getActivity() != null) {
            getActivity().setTitle(R.string.title_scan_rssi);
        }
    }

    /**
     * Set the RSSI filter settings.
     * @param enabled whether filtering is enabled.
     * @param threshold the bar for inclusion.
     */
    public void setRssiFilter(boolean enabled, int threshold) {
        // Stored so that onActivityCreated can apply the filter when the adapter does not exist
        // yet, and passed on right away when it does.
        rssiFilterEnabled = enabled;
        rssiThreshold = threshold;
        if (resultAdapter != null) {
            resultAdapter.setRssiFilter(enabled, threshold);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // All list state is created here, after the activity exists, because the adapters need it
        // as their context. The list starts out showing results rather than the placeholder.
        resultAdapter = new ScanResultAdapter(getActivity(), R.layout.list_scanresult, new DiscoveredDevice[]{});
        placeholderAdapter = new ArrayAdapter<>(getActivity(), R.layout.list_scanning,
                R.id.lbl_text, new String[] { getString(R.string.scanning) });
        showingPlaceholder = false;
        seenAddresses = new ArrayList<>();
        // Applies a filter that setRssiFilter stored before the adapter existed.
        if (rssiFilterEnabled) {
            resultAdapter.setRssiFilter(rssiFilterEnabled, rssiThreshold);
        }
        try {
            // A device without BLE support makes getScanner throw UnsupportedOperationException.
            // Its message is shown as a toast and bleManager stays null.
            bleManager = DeviceVendor.getScanner(getActivity());
        }catch (UnsupportedOperationException ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
        if (bleManager != null) {
            bleManager.setCallback(bleCallback);
        }
        // Handler() binds to the looper of the thread running onActivityCreated, so retries run on
        // that thread.
        final Handler handler = new Handler();
        communicators = BasicBuddyCommManager.getInstances();
        // retries until at least one communicator is available
        final Runnable regMgr = new Runnable() {
            @Override
            public void run() {
                boolean r = false;
                if (communicators == null || communicators.length == 0) {
                    communicators = BasicBuddyCommManager.getInstances();
                }
                for (BasicBuddyCommManager communicator : communicators) {
                    if (communicator != null) {
                        communicator.registerConnectionListener(ScanFragment.this);
                        r = true;
                    }
                }
                if (!r) {
                    handler.postDelayed(this, 10);
                }
            }
        };
        // The first attempt runs at once, so registration normally completes before this method
        // returns.
        regMgr.run();
        try {
            ActivityInfo activityInfo = getActivity().getPackageManager().getActivityInfo(getActivity().getComponentName(), PackageManager.GET_META_DATA);
            Bundle metaData = activityInfo.metaData;
            // The activity's "scan_filter" metadata holds names separated by semicolons. For
            // example, "a;b" gives the filter {"a", "b"}.
            if (metaData != null && metaData.containsKey("scan_filter")) {
                String af = metaData.getString("scan_filter");
                scanFilter = af.split(";");
            }else {
                // With no metadata key, a filter that is already set is kept; otherwise the three
                // default names are used.
                if (scanFilter == null) {
                    scanFilter = new String[]{"GalreLin-bluebuddy", "GalreLin-techbuddy", "GalreLin-DCbuddy"};
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the activity cannot be found, the defaults are used.
            scanFilter = new String[] { "GalreLin-bluebuddy", "GalreLin-techbuddy", "GalreLin-DCbuddy" };
        }
        // bleManager and the adapters are now set, so this call can start the scan if onCreateView
        // has already bound the toggle.
        syncToggleState();
    }

    /**
     * Handles the result of the location settings dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                // If the user cancels the location dialog, the toggle is unchecked to show that
                // scanning is not ready; if the user accepts, the result is only logged.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i("ScanFragment", "User agreed to make required location settings changes.");
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i("ScanFragment", "User chose not to make required location settings changes.");
                        bluetoothToggle.setChecked(false);
                        break;
                }
                break;
        }
    }

    /**
     * UI creation call back. Hooks up view fields and button listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The connected layout binds none of the list, button or label fields. They stay null, and
        // the null checks elsewhere skip all list and hint work.
        if (connected) {
            rootView = inflater.inflate(R.layout.fragment_scan_connected, container, false);
        }else {
            rootView = inflater.inflate(R.layout.fragment_scan, container, false);
            scanButton = (Button) rootView.findViewById(R.id.btn_scan);
            deviceList = (ListView) rootView.findViewById(R.id.list);
            bluetoothToggle = (ToggleButton) rootView.findViewById(R.id.btn_bt_toggle);
            rescanLabel = (TextView) rootView.findViewById(R.id.label_rescan);
            bluetoothToggle.setOnClickListener(toggleClickListener);
            scanButton.setOnClickListener(scanClickListener);
            deviceList.setOnItemClickListener(itemClickListener);
            // On the first creation, bleManager is still null at this point, so this call does
            // nothing and the call at the end of onActivityCreated starts the scan.
            syncToggleState();
        }
        return rootView;
    }

    /**
     * Tears down the listeners.
     */
    @Override
    public void onDestroy() {
        // Each registration made by regMgr is undone here.
        if (communicators != null) {
            for (BasicBuddyCommManager communicator : communicators) {
                if (communicator != null) {
                    communicator.unregisterConnectionListener(ScanFragment.this);
                }
            }
        }
        if (bleManager != null) {
            // The scanner's callback is cleared after the scan stops, so no late result reaches
            // this fragment once it is destroyed.
            bleManager.stopScan();
            bleManager.setCallback(null);
        }
        super.onDestroy();
    }

    /**
     * Refreshes the hint text.
     */
    @Override
    public void onResume() {
        super.onResume();
        // updateHint reads permissions and location state, and these can change while the fragment
        // is in the background.
        updateHint();
    }
}

/*
 * Shows and edits the settings of a connected device through nested Android preference screens. It
 * works through either a DcBuddyCommunicationManager or a BuddyCommsService, chosen in onCreate
 * and reached through the shared commManager. When a sub-screen is shown, onScreenShown starts a
 * read. The matching callback fills one preference, enables it and posts the next read 1000 ms
 * later on the handler, so data settings and owner fields arrive as chains tracked by
 * pendingSetting, pendingField and pendingRunnable. Edits are written back by the change
 * listeners, which restart a chain still in progress. Listeners are registered in onResume and
 * removed in onPause, and a disconnect unwinds every open screen.
 */
package com.galrelin.common.bluebuddy.fragments;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.widget.EditText;
import android.widget.Toast;

import com.galrelin.common.bluebuddy.R;
import com.galrelin.common.bluebuddy.DeviceInfoCallback.DeviceInfo;
import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager;
import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager.ConnectionListener;
import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager.ConnectionState;
import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager.DateListener;
import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager.DeviceInfoListener;
import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager.OwnerInfoListener;
import com.galrelin.common.bluebuddy.communication.DeviceListener;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BuddyCommsService;
import com.galrelin.common.bluebuddy.communication.bluebuddy.DiagnosticRunner;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BuddyCommsService.DataRecordingListener;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BuddyCommsService.SampleListener;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BuddyCommsService.Setting;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.model.BlueBuddyCodec.CoreMessages.FieldId;
import com.galrelin.common.bluebuddy.model.Reading;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.ui.preferences2.PreferenceTreeFragment;
import com.galrelin.common.units.UnitConverter;
import com.galrelin.common.util.ActivityUtil;
import com.galrelin.common.util.DateTime;
import com.galrelin.common.util.StreamUtil;

import java.text.SimpleDateFormat;

/**
 * Acts as the listener for every callback it subscribes to, so the same instance is passed to the
 * register calls in onResume, the unregister calls in onPause and the DiagnosticRunner started
 * from the diagnostic dialog.
 */
public class DeviceSettingsFragment extends PreferenceTreeFragment implements
        ConnectionListener, DateListener, DeviceInfoListener, OwnerInfoListener,
        DataRecordingListener, SampleListener, DeviceListener {

    /**
     * Assigned only when no connected DC buddy manager exists at creation, and null otherwise;
     * calls that exist only on BuddyCommsService check it before use in several places.
     */
    private BuddyCommsService bluebuddyConnection;
    /**
     * Assigned only when DcBuddyCommunicationManager has a connected instance at the time onCreate
     * runs.
     */
    private DcBuddyCommunicationManager dcBuddyConnection;
    /**
     * Whichever of the two connections onCreate picked; used for every call both connections
     * support, such as owner info, device info, RSSI and private mode.
     */
    private BasicBuddyCommManager commManager;
    /**
     * A new runner is created for each confirmed diagnostic run, and this fragment receives its
     * onFinished callback.
     */
    private DiagnosticRunner diagnosticTask;
    /**
     * Created in onCreate; every delayed read of the setting and field chains is posted here.
     */
    private Handler handler;
    /**
     * Root screen captured in onCreate, so refreshPreferences can add or remove the memory
     * diagnostic entry on it even while a nested screen is current.
     */
    private PreferenceScreen rootScreen;
    /**
     * The three monitor preferences start null and are looked up lazily on the first sample or
     * RSSI value, then kept.
     */
    private Preference temperaturePreference;
    private Preference pressurePreference;
    private Preference rssiPreference;
    private SwitchPreference privatePreference;
    private Preference memDiagPreference;
    /**
     * Last private-mode state known to this screen; privacyChangeListener compares each new switch
     * value against it and the cancel path resets it from the device.
     */
    private boolean privateMode;
    /**
     * False until setMetricUnits is called, so the imperial depth lists and the Fahrenheit
     * temperature format are used by default.
     */
    private boolean metricUnits = false;
    /**
     * The last runnable built by buildFieldTask or buildSettingTask; only this one can be removed
     * from the handler, so each new build replaces the handle.
     */
    private Runnable pendingRunnable = null;
    /**
     * Setting whose read is queued or outstanding in the data chain, or null once
     * MinimumSurfaceInterval has been received.
     */
    private Setting pendingSetting;
    /**
     * Owner or emergency field whose read is queued or outstanding, or null once the field chain
     * has ended.
     */
    private FieldId pendingField;

    /**
     * Notification indicating that an RSSI value has been read.
     */
    @Override
    public void onRssi(int value) {
        // return if the pref is not valid
        if (rssiPreference == null) {
            // The lookup is retried on every call until it succeeds; a value that arrives while
            // the preference can't be found is dropped.
            rssiPreference = findPreference("device_monitor_rssi");
            if (rssiPreference == null)
                return;
        }

        rssiPreference.setSummary(String.format(getActivity().getString(
                R.string.pref_device_monitor_rssi_summary), value));
    }

    /**
     * Progress notification; not shown on this screen.
     */
    @Override
    public void onPhaseProgress(int progress, int current, int total) {
    }

    /**
     * Called when each preference screen is shown
     */
    @Override
    protected void onScreenShown(PreferenceScreen screen) {
        if (screen == null)
            return;

        // A screen without a key, such as an unnamed nested screen, starts no reads.
        String key = screen.getKey();
        if (key == null)
            return;

        // The monitor screen shows the battery level once and starts the RSSI monitor; the water
        // sample monitor exists only on the BuddyCommsService connection, and onScreenHidden stops
        // both.
        if (key.equals("device_connected_monitor")) {
            Preference p = findPreference("device_monitor_battery");
            p.setSummary(String.format(
                    getActivity().getString(
                            R.string.pref_device_monitor_battery_summary),
                    commManager.getBatteryLevel()));

            // Start RSSI and real time monitor, if possible
            commManager.startRssiMonitor();
            if (bluebuddyConnection != null)
                bluebuddyConnection.startWaterSampleMonitor();
        } else if (key.equals("device_connected_data")) {
            // Use the min depth lists that match the unit system
            ListPreference list;
            ListPreference intervalPref;
            ListPreference surfacePref;

            // These three keys must exist on the data screen as ListPreferences, since they are
            // cast and used with no null check.
            list = (ListPreference) findPreference("device_data_mindepth");
            intervalPref = (ListPreference) findPreference("device_data_interval");
            surfacePref = (ListPreference) findPreference("device_data_minsi");
            // The entry list must match the unit system, because onSettingChanged searches
            // the same metric or imperial arrays for the summary.
            if (metricUnits) {
                list.setEntries(R.array.pref_device_data_mindepth_list_metric);
                list.setEntryValues(R.array.pref_device_data_mindepth_values_metric);
            } else {
                list.setEntries(R.array.pref_device_data_mindepth_list_imperial);
                list.setEntryValues(R.array.pref_device_data_mindepth_values_imperial);
            }

            // Special handling for the sample interval and min surface
            // interval preferences on older firmware
            if (bluebuddyConnection.isFirmwareOutdated()) {
                intervalPref.setEntries(R.array.pref_device_data_interval_list_compat);
                intervalPref.setEntryValues(R.array.pref_device_data_interval_values_compat);
                surfacePref.setEntries(R.array.pref_device_data_minsi_list_compat);
                surfacePref.setEntryValues(R.array.pref_device_data_minsi_values_compat);
            } else {
                intervalPref.setEntries(R.array.pref_device_data_interval_list);
                intervalPref.setEntryValues(R.array.pref_device_data_interval_values);
                surfacePref.setEntries(R.array.pref_device_data_minsi_list);
                surfacePref.setEntryValues(R.array.pref_device_data_minsi_values);
            }

            // Disable the preferences and show loading
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                Preference current = screen.getPreference(i);
                current.setEnabled(false);
                current.setOnPreferenceChangeListener(null);
                if (i < screen.getPreferenceCount() - 1)
                    current.setSummary(R.string.connecting);
            }

            // First link of the chain SampleInterval, MinimumDiveTime, MinimumPressureDepth,
            // MinimumSurfaceInterval, driven by onSettingChanged.
            bluebuddyConnection.requestSetting(Setting.SampleInterval);
            // Recorded so that an edit made while the chain runs can restart the read of this
            // setting.
            pendingSetting = Setting.SampleInterval;
        } else if (key.equals("device_connected_date")) {
            // The date preference stays unselectable and the set button disabled until onDate
            // reports the device date.
            bluebuddyConnection.getDeviceDate();
            findPreference("device_date_from").setSelectable(false);
            findPreference("device_date_set").setEnabled(false);
        } else if (key.equals("device_connected_owner")
                || key.equals("device_connected_emergency")) {
            // Disable the preferences and show loading
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                Preference current = screen.getPreference(i);
                current.setEnabled(false);
                current.setOnPreferenceChangeListener(null);
                current.setSummary(R.string.connecting);
            }

            if (key.equals("device_connected_owner")) {
                // Special handling for owner info settings
                if (bluebuddyConnection.isFirmwareOutdated()) {
                    if (findPreference("device_owner_homephone") != null) {
                        screen.removePreference(findPreference("device_owner_homephone"));
                        screen.removePreference(findPreference("device_owner_insurance"));
                        screen.removePreference(findPreference("device_owner_hotline"));
                        screen.removePreference(findPreference("device_owner_note1"));
                        screen.removePreference(findPreference("device_owner_note2"));
                    }
                }

                // Starts the owner chain; each onOwnerInfo call then requests the field after it.
                bluebuddyConnection.getDeviceOwnerInfo(FieldId.OwnerFirstName);
                pendingField = FieldId.OwnerFirstName;
            } else if (key.equals("device_connected_emergency")) {
                // Special handling for emergency info settings
                if (bluebuddyConnection.isFirmwareOutdated()) {
                    // Same removal for the emergency screen, guarded by
                    // device_emergency_homephone, matching the emergency chain that skips these
                    // fields on outdated firmware.
                    if (findPreference("device_emergency_homephone") != null) {
                        screen.removePreference(findPreference("device_emergency_homephone"));
                        screen.removePreference(findPreference("device_emergency_note"));
                    }
                }

                // Starts the emergency chain at its first field, which onOwnerInfo follows field
                // by field.
                bluebuddyConnection.getDeviceOwnerInfo(FieldId.EmergencyFirstName);
                pendingField = FieldId.EmergencyFirstName;
            }
        } else if (key.equals("device_connected_info")) {
            // Request the device information
            commManager.getDeviceInfo();
        }
    }

    /**
     * Notification with a new pressure and temperature reading.
     */
    @Override
    public void onSample(Reading reading) {
        // Both monitor preferences must be found before either summary is updated; a sample
        // arriving before they exist is dropped.
        if (pressurePreference == null) {
            pressurePreference = findPreference("device_monitor_pressure");
            if (pressurePreference == null)
                return;
        }
        if (temperaturePreference == null) {
            temperaturePreference = findPreference("device_monitor_temperature");
            if (temperaturePreference == null)
                return;
        }

        // The pressure summary shows reading.rawDepth as is, with no unit conversion.
        pressurePreference.setSummary(String.format(getActivity().getString(
                R.string.pref_device_monitor_pressure_summary),
                reading.rawDepth));

        // metricUnits picks between the Celsius format with the value as read and the Fahrenheit
        // format with the value passed through UnitConverter.toFahrenheit.
        if (metricUnits)
            temperaturePreference.setSummary(String.format(getActivity()
                    .getString(
                            R.string.pref_device_monitor_temperature_summary_cels),
                    reading.depth));
        else
            temperaturePreference.setSummary(String.format(getActivity()
                    .getString(
                            R.string.pref_device_monitor_temperature_summary_faren),
                    UnitConverter.toFahrenheit(reading.depth)));
    }

    /**
     * Called when a connection state change occurs
     */
    @Override
    public void onConnectionState(ConnectionState currentState) {
        // Connection events can arrive after the fragment is detached, when getActivity would
        // return null, so they are ignored then.
        if (!isAdded())
            return;

        // Close all preference screens if disconnected
        if (currentState == ConnectionState.Disconnected) {
            // Nested preference screens are closed until popPreferenceScreen returns false.
            while (popPreferenceScreen())
                ;

            FragmentManager mgr = getActivity().getFragmentManager();
            // The count is read once before popping, because popBackStack only enqueues each pop
            // and reading the count again inside the loop would not yet show it lower.
            int count = mgr.getBackStackEntryCount();

            // Go all the way back
            while (count > 0) {
                mgr.popBackStack();
                count--;
            }
        } else if (currentState == ConnectionState.Connected) {
            // Re-reads the firmware-dependent diagnostic entry and the private-mode state after a
            // reconnect.
            refreshPreferences();
        }
    }

    /**
     * Brings the root screen in line with the current connection: the memory diagnostic entry and
     * the private-mode switch. Also called from onCreate, where it handles a connection that is
     * already down.
     */
    private void refreshPreferences() {
        if (memDiagPreference == null)
            memDiagPreference = findPreference("device_connected_memdiag");
        if (privatePreference == null)
            privatePreference = (SwitchPreference) findPreference("device_connected_private");

        // A connection already down is handled as if the disconnect event had just arrived,
        // unwinding every open screen.
        if (commManager.getConnectionState() == ConnectionState.Disconnected)
            onConnectionState(ConnectionState.Disconnected);

        // With a connected BuddyCommsService the memory diagnostic entry is kept on the root
        // screen only for outdated firmware and removed otherwise, each step checked first so it
        // runs at most once. Without such a connection the entry is given DcDiagnosticFragment as
        // its fragment.
        if (memDiagPreference != null) {
            if (bluebuddyConnection != null && bluebuddyConnection.isConnected()) {
                if (bluebuddyConnection.isFirmwareOutdated()) {
                    if (rootScreen.findPreference("device_connected_memdiag") == null)
                        rootScreen.addPreference(memDiagPreference);
                } else if (rootScreen.findPreference("device_connected_memdiag") != null) {
                    rootScreen.removePreference(memDiagPreference);
                }
            } else
                memDiagPreference
                        .setFragment("com.galrelin.common.bluebuddy.fragments.DcDiagnosticFragment");
        }

        // Special handling for private mode
        privatePreference = (SwitchPreference) findPreference("device_connected_private");
        // The switch and privateMode both start from the device state, so the first toggle is
        // compared against what the device reports.
        privatePreference.setChecked(commManager.hasPrivateMode());

        privateMode = commManager.hasPrivateMode();
        // The listener is attached only after the state is set.
        privatePreference.setOnPreferenceChangeListener(privacyChangeListener);
    }

    /**
     * Called when a DeviceSetting is changed
     */
    @Override
    public void onSettingChanged(Setting setting, int value) {
        // Each setting received fills its own preference and names the next setting to request:
        // SampleInterval, then MinimumDiveTime, then MinimumPressureDepth, then
        // MinimumSurfaceInterval, after which nextSetting stays null and the chain ends.
        Setting nextSetting = null;

        if (!isAdded())
            return;

        // nextKey holds the key of the preference for the setting just received, and summaryFormat
        // the format it is shown with.
        String nextKey = null;
        String summaryFormat = null;
        String[] values;
        switch (setting) {
        case SampleInterval:
            nextSetting = Setting.MinimumDiveTime;
            nextKey = "device_data_interval";
            summaryFormat = getString(R.string.format_seconds);
            break;
        case MinimumDiveTime:
            nextSetting = Setting.MinimumPressureDepth;
            nextKey = "device_data_mintime";
            summaryFormat = getString(R.string.format_seconds);
            break;
        case MinimumPressureDepth:
            nextSetting = Setting.MinimumSurfaceInterval;

            // Use the list entry whose value is closest to this value
            // as the summary of "device_data_mindepth"
            if (metricUnits) {
                values = getResources().getStringArray(
                        R.array.pref_device_data_mindepth_values_metric);
                String[] cm = getResources().getStringArray(
                        R.array.pref_device_data_mindepth_list_metric);
                summaryFormat = getString(R.string.pref_device_monitor_pressure_summary);

                // Only search when values and entries line up
                if (values != null && cm != null && values.length == cm.length) {
                    for (int i = 0; i < values.length; i++) {
                        // Each value string must parse as an int; a non-numeric entry in the
                        // values array throws NumberFormatException out of this callback.
                        int mval = Integer.parseInt(values[i]);
                        int curDiff = Math.abs(mval - value);
                        // Only the entry right after the first match is compared; entries further
                        // on are not considered even if closer.
                        if (curDiff < 30) {
                            summaryFormat = cm[i];
                            if (i < values.length - 1) {
                                int mval2 = Integer.parseInt(values[i + 1]);
                                int curDiff2 = Math.abs(mval2 - value);
                                if (curDiff2 < curDiff)
                                    summaryFormat = cm[i + 1];
                            }

                            break;
                        }
                    }
                }
            } else {
                // Same search over the imperial arrays, with the same window of 30 and the same
                // look at the one following entry.
                values = getResources().getStringArray(
                        R.array.pref_device_data_mindepth_values_imperial);
                String[] inches = getResources().getStringArray(
                        R.array.pref_device_data_mindepth_list_imperial);
                summaryFormat = getString(R.string.pref_device_monitor_pressure_summary);

                // Only search when values and entries line up
                if (values != null && inches != null
                        && values.length == inches.length) {
                    for (int i = 0; i < values.length; i++) {
                        int mval = Integer.parseInt(values[i]);
                        int curDiff = Math.abs(mval - value);
                        if (curDiff < 30) {
                            summaryFormat = inches[i];
                            if (i < values.length - 1) {
                                int mval2 = Integer.parseInt(values[i + 1]);
                                int curDiff2 = Math.abs(mval2 - value);
                                if (curDiff2 < curDiff)
                                    summaryFormat = inches[i + 1];
                            }

                            break;
                        }
                    }
                }
            }

            nextKey = "device_data_mindepth";
            break;
        // Last link of the chain: nextSetting stays null here, which ends the chain below.
        case MinimumSurfaceInterval:
            nextKey = "device_data_minsi";
            summaryFormat = getString(R.string.format_seconds);
            break;
        }

        // Update the textview on the screen associated to this setting
        if (!StreamUtil.isEmpty(nextKey)) {
            Preference p = findPreference(nextKey);
            p.setSummary(String.format(summaryFormat, value));
            p.setOnPreferenceChangeListener(dataChangeListener);
            p.setEnabled(true);
        }

        // Setup/enable next preference
        if (nextSetting != null)
            handler.postDelayed(buildSettingTask(nextSetting), 1000);
        else
            // Enable the Data Collection toggle
            findPreference("device_data_autolog").setEnabled(true);

        // The next request goes through buildSettingTask, so pendingRunnable refers to it and
        // onScreenHidden can drop it during the 1000 ms wait; null here tells dataChangeListener
        // there is no read left to restart.
        pendingSetting = nextSetting;
    }

    /**
     * Called when the device manufacturer, model, firmware, etc has been read
     * from the device.
     */
    @Override
    public void onDeviceInfo(DeviceInfo info) {
        if (!isAdded())
            return;

        // Each DeviceInfo field goes straight into the summary of its preference on the info
        // screen.
        findPreference("device_info_mfr").setSummary(info.manufacturerName);
        findPreference("device_info_model").setSummary(info.modelNumber);
        findPreference("device_info_hardware").setSummary(info.hardwareRevision);
        findPreference("device_info_firmware").setSummary(info.firmwareRevision);
        findPreference("device_info_software").setSummary(info.softwareRevision);
        findPreference("device_info_uid").setSummary(info.address);
        findPreference("device_info_upc").setSummary(info.vendorInfo);

        // Show the device name, which then requests the serial number
        onOwnerInfo(commManager.getCurrentDeviceFriendlyName(),
                FieldId.DeviceName);
    }

    /**
     * Called with the date read from the device
     */
    @Override
    public void onDate(DateTime date) {
        if (!isAdded())
            return;

        // Formats with a copy, made by DateTime.copyFormat, of the default locale date-time
        // format.
        findPreference("device_date_from").setSummary(
                DateTime.copyFormat((SimpleDateFormat) SimpleDateFormat.getDateTimeInstance())
                        .format(date.toDate()));
        // Dismisses the dialog that onPreferenceTreeClick shows when the date is set; a plain read
        // shows no dialog, hence the check.
        if (LoadingDialog.isShowing())
            LoadingDialog.dismissDialog();
        // Re-enables what onScreenShown and the refresh click disabled.
        findPreference("device_date_from").setSelectable(true);
        findPreference("device_date_set").setEnabled(true);
    }

    /**
     * Called when an individual user info field has been retrieved.
     */
    @Override
    public void onOwnerInfo(String value, FieldId field) {
        if (!isAdded())
            return;

        Preference p = null;
        FieldId nextField;

        // Avoid processing if not on the right page
        PreferenceScreen screen = getPreferenceScreen();
        // Values that arrive after the user moved to another screen are dropped, and no next field
        // is requested on this path, so pendingField keeps its old value.
        String screentag = screen.getKey();
        if (screentag == null
                || (!screentag.equals("device_connected_info")
                        && !screentag.equals("device_connected_owner") && !screentag
                            .equals("device_connected_emergency")))
            return;

        // Each field maps to its preference and to the next field to request. On outdated firmware
        // the owner chain runs PhoneCell, DiveInsurancePolicyNumber, BloodType and stops, skipping
        // home phone, insurance provider, hotline and notes; otherwise it passes through
        // PhoneHome, DiveInsuranceProvider, PhoneDANHotline, NoteOne and NoteTwo. The emergency
        // chain skips EmergencyPhoneHome and EmergencyNote the same way. DeviceName leads only to
        // SerialNumber.
        switch (field) {
        case DeviceName:
            p = findPreference("device_info_name");
            nextField = FieldId.SerialNumber;
            break;
        case SerialNumber:
            p = findPreference("device_info_serial");
            nextField = null;
            break;
        case OwnerFirstName:
            p = findPreference("device_owner_firstname");
            nextField = FieldId.OwnerLastName;
            break;
        case OwnerLastName:
            p = findPreference("device_owner_lastname");
            nextField = FieldId.AddressStreetOne;
            break;
        case AddressStreetOne:
            p = findPreference("device_owner_addr1");
            nextField = FieldId.AddressStreetTwo;
            break;
        case AddressStreetTwo:
            p = findPreference("device_owner_addr2");
            nextField = FieldId.AddressCity;
            break;
        case AddressCity:
            p = findPreference("device_owner_city");
            nextField = FieldId.AddressZip;
            break;
        case AddressZip:
            p = findPreference("device_owner_zip");
            nextField = FieldId.AddressState;
            break;
        case AddressState:
            p = findPreference("device_owner_state");
            nextField = FieldId.AddressCountry;
            break;
        case AddressCountry:
            p = findPreference("device_owner_country");
            nextField = FieldId.PhoneCell;
            break;
        case PhoneCell:
            p = findPreference("device_owner_cellphone");
            if (bluebuddyConnection.isFirmwareOutdated())
                nextField = FieldId.DiveInsurancePolicyNumber;
            else
                nextField = FieldId.PhoneHome;
            break;
        case PhoneHome:
            p = findPreference("device_owner_homephone");
            nextField = FieldId.DiveInsuranceProvider;
            break;
        case DiveInsuranceProvider:
            p = findPreference("device_owner_insurance");
            nextField = FieldId.DiveInsurancePolicyNumber;
            break;
        case DiveInsurancePolicyNumber:
            p = findPreference("device_owner_policynr");
            if (bluebuddyConnection.isFirmwareOutdated())
                nextField = FieldId.BloodType;
            else
                nextField = FieldId.PhoneDANHotline;
            break;
        case PhoneDANHotline:
            p = findPreference("device_owner_hotline");
            nextField = FieldId.BloodType;
            break;
        case BloodType:
            p = findPreference("device_owner_bloodtype");
            if (bluebuddyConnection.isFirmwareOutdated())
                nextField = null;
            else
                nextField = FieldId.NoteOne;
            break;
        case NoteOne:
            p = findPreference("device_owner_note1");
            nextField = FieldId.NoteTwo;
            break;
        case NoteTwo:
            p = findPreference("device_owner_note2");
            nextField = null;
            break;
        case EmergencyFirstName:
            p = findPreference("device_emergency_firstname");
            nextField = FieldId.EmergencyLastName;
            break;
        case EmergencyLastName:
            p = findPreference("device_emergency_lastname");
            nextField = FieldId.EmergencyAddressStreetOne;
            break;
        case EmergencyAddressStreetOne:
            p = findPreference("device_emergency_addr1");
            nextField = FieldId.EmergencyAddressStreetTwo;
            break;
        case EmergencyAddressStreetTwo:
            p = findPreference("device_emergency_addr2");
            nextField = FieldId.EmergencyAddressCity;
            break;
        case EmergencyAddressCity:
            p = findPreference("device_emergency_city");
            nextField = FieldId.EmergencyAddressZip;
            break;
        case EmergencyAddressZip:
            p = findPreference("device_emergency_zip");
            nextField = FieldId.EmergencyAddressState;
            break;
        case EmergencyAddressState:
            p = findPreference("device_emergency_state");
            nextField = FieldId.EmergencyAddressCountry;
            break;
        case EmergencyAddressCountry:
            p = findPreference("device_emergency_country");
            nextField = FieldId.EmergencyPhoneCell;
            break;
        case EmergencyPhoneCell:
            p = findPreference("device_emergency_cellphone");
            if (bluebuddyConnection.isFirmwareOutdated())
                nextField = FieldId.EmergencyRelationship;
            else
                nextField = FieldId.EmergencyPhoneHome;
            break;
        case EmergencyPhoneHome:
            p = findPreference("device_emergency_homephone");
            nextField = FieldId.EmergencyRelationship;
            break;
        case EmergencyRelationship:
            p = findPreference("device_emergency_relationship");
            if (bluebuddyConnection.isFirmwareOutdated())
                nextField = null;
            else
                nextField = FieldId.EmergencyNote;
            break;
        case EmergencyNote:
            p = findPreference("device_emergency_note");
            nextField = null;
            break;
        // A field not listed here fills nothing and ends the chain.
        default:
            p = null;
            nextField = null;
            break;
        }

        // Only an exact EditTextPreference gets its text set, so its edit dialog opens with the
        // device value; subclasses fail the class comparison and get only the summary.
        if (p != null) {
            if (p.getClass() == EditTextPreference.class)
                ((EditTextPreference) p).setText(value.toString());

            p.setSummary(value);
            // Made editable with ownerChangeListener only once the device value has arrived.
            p.setOnPreferenceChangeListener(ownerChangeListener);
            p.setEnabled(true);
        }

        // The next read is posted 1000 ms later through buildFieldTask, which also records it in
        // pendingRunnable so it can be cancelled.
        if (nextField != null)
            handler.postDelayed(buildFieldTask(nextField), 1000);

        // null here marks the chain as finished, so ownerChangeListener no longer restarts a read
        // after an edit.
        pendingField = nextField;
    }

    /**
     * Callback for when a diagnostic test is completed
     */
    @Override
    public void onFinished(boolean success) {
        // Undoes the orientation lock and the LoadingDialog texts set in diagnosticClickListener;
        // messageResId 0 and titleResId connecting are the values put back for later
        // LoadingDialog.show calls.
        ActivityUtil.unlockOrientation(getActivity());

        LoadingDialog.dismissDialog();
        LoadingDialog.messageResId = 0;
        LoadingDialog.titleResId = R.string.connecting;

        // A failed run only closes the dialog, with no toast.
        if (success)
            Toast.makeText(getActivity(),
                    R.string.toast_diagnostic_complete, Toast.LENGTH_SHORT)
                    .show();
    }

    /**
     * Callback when switching screens
     */
    @Override
    protected void onScreenHidden(PreferenceScreen screen) {
        if (screen == null)
            return;

        String key = screen.getKey();
        if (key == null)
            return;

        if (key.equals("device_connected_monitor")) {
            // Stop calls for the monitors are sent only while still connected.
            if (commManager.isConnected()) {
                commManager.stopRssiMonitor();
                if (bluebuddyConnection != null)
                    bluebuddyConnection.stopWaterSampleMonitor();
            }
        } else if (key.equals("device_connected_owner")
                || key.equals("device_connected_emergency")
                || key.equals("device_connected_data")) {
            // Stop these processes if active and we are navigating away
            if (bluebuddyConnection.isConnected())
                bluebuddyConnection.cancelReadOperation();
            // Drops the delayed request that hasn't run yet, so leaving a screen mid-chain issues
            // no further reads for it.
            handler.removeCallbacks(pendingRunnable);
        }
    }

    /**
     * The flag is read when the data screen is shown, on each sample and on each minimum depth
     * value, so a change applies from the next such event.
     */
    public void setMetricUnits(boolean metric) {
        metricUnits = metric;
    }

    /**
     * Called when the fragment is created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A connected DC buddy manager takes precedence; otherwise BuddyCommsService is used
        // whatever its connection state. Each connection loads its own preference XML.
        if (DcBuddyCommunicationManager.getInstance() != null
                && DcBuddyCommunicationManager.getInstance().isConnected()) {
            dcBuddyConnection = DcBuddyCommunicationManager.getInstance();
            addPreferencesFromResource(R.xml.prefs_dcbuddy_device_settings);
            commManager = dcBuddyConnection;
        } else {
            bluebuddyConnection = BuddyCommsService.getInstance();
            addPreferencesFromResource(R.xml.prefs_bluebuddy_device_settings);
            commManager = bluebuddyConnection;
        }

        // rootScreen is captured before refreshPreferences uses it.
        rootScreen = getPreferenceScreen();
        // Handler() binds to the looper of the thread running onCreate, so delayed reads run on
        // that thread.
        handler = new Handler();

        refreshPreferences();
    }

    @Override
    public void onDetach() {
        setPreferenceScreen(null);
        super.onDetach();
    }

    /**
     * Called when the fragment is paused
     */
    @Override
    public void onPause() {
        // Unregister from all events
        commManager.unregisterConnectionListener(this);
        // Mirrors onResume; the BuddyCommsService-only listeners are skipped when a DC buddy
        // connection is in use.
        commManager.unregisterOwnerInfoListener(this);
        commManager.unregisterDeviceInfoListener(this);
        if (bluebuddyConnection != null) {
            bluebuddyConnection.unregisterDateListener(this);
            bluebuddyConnection.unregisterSampleListener(this);
            bluebuddyConnection.unregisterDataRecordingListener(this);
        }

        super.onPause();
    }

    /**
     * Handles clicks on the date and diagnostic preferences
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        // The key is used with no null check, so every clickable preference here must have one.
        String key = preference.getKey();
        if (key.equals("device_date_set")) {
            // Writes a new DateTime to the device and shows a LoadingDialog, which onDate
            // dismisses.
            bluebuddyConnection.setDeviceDate(new DateTime());
            LoadingDialog.show(getActivity());
        } else if (key.equals("device_date_from")) {
            // User wants to refresh the date
            bluebuddyConnection.getDeviceDate();
            // The refresh click disables the date controls as onScreenShown does and shows the
            // connecting text until onDate answers.
            findPreference("device_date_set").setEnabled(false);
            findPreference("device_date_from").setSelectable(false);
            findPreference("device_date_from").setSummary(R.string.connecting);
        } else if (key.equals("device_connected_memdiag")
                && bluebuddyConnection != null) {
            // The diagnostic runs only after the user confirms; both buttons share
            // diagnosticClickListener, which tells them apart by the button code.
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage(R.string.dialog_diagnostic_message);
            dialog.setTitle(R.string.dialog_diagnostic_title);
            dialog.setPositiveButton(android.R.string.yes,
                    diagnosticClickListener);
            dialog.setNegativeButton(android.R.string.no,
                    diagnosticClickListener);
            dialog.show();
        }

        // Every click, handled above or not, is also passed to the superclass.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Called when the fragment is resumed
     */
    @Override
    public void onResume() {
        // Registration happens on each resume, so callbacks arrive only between onResume and
        // onPause.
        super.onResume();

        // Register to all events
        commManager.registerConnectionListener(this);
        commManager.registerOwnerInfoListener(this);
        commManager.registerDeviceInfoListener(this);
        if (bluebuddyConnection != null) {
            bluebuddyConnection.registerDateListener(this);
            bluebuddyConnection.registerSampleListener(this);
            bluebuddyConnection.registerDataRecordingListener(this);
        }
    }

    /**
     * Both builders overwrite pendingRunnable, so only the most recent delayed request, field or
     * setting, can be removed from the handler.
     */
    private Runnable buildFieldTask(final FieldId field) {
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                // Read through commManager, so the field chain works on either connection.
                commManager.getDeviceOwnerInfo(field);
            }
        };

        return pendingRunnable;
    }

    private Runnable buildSettingTask(final Setting setting) {
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                // Settings are read only through BuddyCommsService.
                bluebuddyConnection.requestSetting(setting);
            }
        };

        return pendingRunnable;
    }

    /**
     * Maps the edited list key to its Setting and sends the parsed value with applySetting. If the
     * read chain is still in progress, the outstanding read is cancelled and pendingSetting
     * requested again after 1000 ms, so the chain carries on from where it was.
     */
    private Preference.OnPreferenceChangeListener dataChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            int newInterval = 0;
            Setting prefSetting = null;
            String key = preference.getKey();
            if (key != null) {
                if (key.equals("device_data_interval"))
                    prefSetting = Setting.SampleInterval;
                else if (key.equals("device_data_mindepth"))
                    prefSetting = Setting.MinimumPressureDepth;
                else if (key.equals("device_data_minsi"))
                    prefSetting = Setting.MinimumSurfaceInterval;
                else if (key.equals("device_data_mintime"))
                    prefSetting = Setting.MinimumDiveTime;
            }

            if (prefSetting != null) {
                try {
                    // parseInt throws NumberFormatException, a subclass of
                    // IllegalArgumentException, so a non-numeric value ends up in the toast below,
                    // as does any IllegalArgumentException thrown further down.
                    newInterval = Integer.parseInt(newValue.toString());
                    bluebuddyConnection.applySetting(prefSetting,
                            newInterval);

                    if (pendingSetting != null) {
                        // Refresh
                        bluebuddyConnection.cancelReadOperation();
                        handler.removeCallbacks(pendingRunnable);
                        handler.postDelayed(buildSettingTask(pendingSetting),
                                1000);
                    }

                    // The stored list value and summary change only after applySetting returned
                    // normally; the summary shows the entry text matching the new value.
                    ListPreference p = (ListPreference) preference;
                    p.setValue(newValue.toString());
                    preference.setSummary(p.getEntry());
                } catch (IllegalArgumentException ex) {
                    Toast.makeText(getActivity(), ex.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
            }

            // Returning false keeps the framework from storing the new value itself; this listener
            // stores it and sets the summary.
            return false;
        }
    };

    /**
     * Same pattern as dataChangeListener for text fields: each key maps to one FieldId, the text
     * goes to setDeviceOwnerInfo through commManager, and an unfinished field chain is restarted
     * at pendingField after 1000 ms.
     */
    private Preference.OnPreferenceChangeListener ownerChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            FieldId prefField = null;
            String key = preference.getKey();
            if (key != null) {
                if (key.equals("device_info_name"))
                    prefField = FieldId.DeviceName;
                else if (key.equals("device_owner_firstname"))
                    prefField = FieldId.OwnerFirstName;
                else if (key.equals("device_owner_lastname"))
                    prefField = FieldId.OwnerLastName;
                else if (key.equals("device_owner_addr1"))
                    prefField = FieldId.AddressStreetOne;
                else if (key.equals("device_owner_addr2"))
                    prefField = FieldId.AddressStreetTwo;
                else if (key.equals("device_owner_city"))
                    prefField = FieldId.AddressCity;
                else if (key.equals("device_owner_zip"))
                    prefField = FieldId.AddressZip;
                else if (key.equals("device_owner_state"))
                    prefField = FieldId.AddressState;
                else if (key.equals("device_owner_country"))
                    prefField = FieldId.AddressCountry;
                else if (key.equals("device_owner_homephone"))
                    prefField = FieldId.PhoneHome;
                else if (key.equals("device_owner_cellphone"))
                    prefField = FieldId.PhoneCell;
                else if (key.equals("device_owner_insurance"))
                    prefField = FieldId.DiveInsuranceProvider;
                else if (key.equals("device_owner_policynr"))
                    prefField = FieldId.DiveInsurancePolicyNumber;
                else if (key.equals("device_owner_hotline"))
                    prefField = FieldId.PhoneDANHotline;
                else if (key.equals("device_owner_bloodtype"))
                    prefField = FieldId.BloodType;
                else if (key.equals("device_owner_note1"))
                    prefField = FieldId.NoteOne;
                else if (key.equals("device_owner_note2"))
                    prefField = FieldId.NoteTwo;
                else if (key.equals("device_emergency_firstname"))
                    prefField = FieldId.EmergencyFirstName;
                else if (key.equals("device_emergency_lastname"))
                    prefField = FieldId.EmergencyLastName;
                else if (key.equals("device_emergency_addr1"))
                    prefField = FieldId.EmergencyAddressStreetOne;
                else if (key.equals("device_emergency_addr2"))
                    prefField = FieldId.EmergencyAddressStreetTwo;
                else if (key.equals("device_emergency_city"))
                    prefField = FieldId.EmergencyAddressCity;
                else if (key.equals("device_emergency_zip"))
                    prefField = FieldId.EmergencyAddressZip;
                else if (key.equals("device_emergency_state"))
                    prefField = FieldId.EmergencyAddressState;
                else if (key.equals("device_emergency_country"))
                    prefField = FieldId.EmergencyAddressCountry;
                else if (key.equals("device_emergency_homephone"))
                    prefField = FieldId.EmergencyPhoneHome;
                else if (key.equals("device_emergency_cellphone"))
                    prefField = FieldId.EmergencyPhoneCell;
                else if (key.equals("device_emergency_relationship"))
                    prefField = FieldId.EmergencyRelationship;
                else if (key.equals("device_emergency_note"))
                    prefField = FieldId.EmergencyNote;
            }

            if (prefField != null) {
                try {
                    commManager.setDeviceOwnerInfo(prefField,
                            newValue.toString());

                    if (pendingField != null) {
                        // Refresh
                        commManager.cancelReadOperation();
                        handler.removeCallbacks(pendingRunnable);
                        handler.postDelayed(buildFieldTask(pendingField), 1000);
                    }

                    // Summary and text are set here because false is returned below, so the
                    // framework stores nothing itself.
                    preference.setSummary(newValue.toString());
                    ((EditTextPreference) preference).setText(newValue
                            .toString());
                } catch (IllegalArgumentException ex) {
                    Toast.makeText(getActivity(), ex.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
            }

            return false;
        }
    };

    private DialogInterface.OnClickListener diagnosticClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The negative button only dismisses; any other button code starts the run.
            if (which == DialogInterface.BUTTON_NEGATIVE)
                dialog.dismiss();
            else {
                // Run
                LoadingDialog.messageResId = R.string.dialog_diagnostic_message_inprogress;
                // These static LoadingDialog fields stay changed until onFinished puts them back,
                // so they are set before show reads them.
                LoadingDialog.titleResId = R.string.dialog_diagnostic_title;
                LoadingDialog.show(getActivity());

                // Orientation stays locked until onFinished unlocks it.
                ActivityUtil.lockCurrentOrientation(getActivity());

                // A new runner is created per run and reports to this fragment through onFinished.
                diagnosticTask = new DiagnosticRunner();
                diagnosticTask.registerDiagnosticListener(DeviceSettingsFragment.this);
                diagnosticTask.start();
            }
        }
    };

    private Preference.OnPreferenceChangeListener privacyChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // return if no change
            boolean enabled = (Boolean) newValue;
            // The expression is false exactly when privateMode equals enabled; for example both
            // true gives !true ^ !true, which is false, so a value equal to the known mode returns
            // true with nothing sent.
            if ((!privateMode ^ !enabled) == false)
                return true;

            // Update mode
            privateMode = enabled;

            // Should we set or clear password mode
            if (privateMode) {
                // Enabling asks for a password first; the switch already shows on because the
                // listener returns true below, and cancelListener sets it back from the device
                // state. Disabling sends clearPrivateMode at once with no dialog.
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                final EditText input = new EditText(getActivity());

                final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Reset and exit
                        privateMode = commManager.hasPrivateMode();
                        privatePreference
                                .setChecked(privateMode);
                        dialog.cancel();
                    }
                };

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString();
                        // An empty password is refused with a toast and then handled exactly like
                        // cancel.
                        if (StreamUtil.isEmpty(value)) {
                            // Reset and exit
                            Toast.makeText(getActivity(),
                                    R.string.toast_error_invalid_password,
                                    Toast.LENGTH_LONG).show();
                            cancelListener.onClick(dialog, whichButton);
                        } else {
                            // Set it
                            commManager.setPrivateMode(value);
                            // The dialog is dismissed without re-reading the device, so
                            // privateMode stays true as set above.
                            dialog.dismiss();
                        }
                    }
                };

                alert.setNegativeButton(android.R.string.cancel, cancelListener);
                alert.setPositiveButton(android.R.string.ok, okListener);
                alert.setMessage(R.string.dialog_privacy_message);
                alert.setTitle(R.string.dialog_privacy_title);
                alert.setView(input);
                alert.show();
            } else
                // Disable
                commManager.clearPrivateMode();

            // True to update the state of the Preference with the new
            // value.
            return true;
        }
    };
}

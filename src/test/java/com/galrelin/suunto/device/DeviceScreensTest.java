/*
 * Runs the settings screens for a connected BlueBuddyStandIn and checks each one against the
 * device's own state. Preferences are driven through their change listeners and tree clicks.
 * BuddyHost.idle then lets the device traffic they start finish before a summary or buddy is read.
 * Nested screens are opened from the device tree and left with onBackPressed before the next one
 * opens.
 */
package com.galrelin.suunto.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager.ConnectionState;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BuddyCommsService;
import com.galrelin.common.bluebuddyapp.AppPreferences;
import com.galrelin.common.ui.preferences.SeekBarPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import stubbuddy.BuddyHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceScreensTest extends DeviceTestBase {

    private static void change(PreferenceFragment screen, String key, Object value) {
        Preference p = screen.findPreference(key);
        // Calls the listener directly, as a changed value would, without storing the value in the
        // preference. The listener's return value is ignored, so only what it sends to the device
        // counts.
        p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
        BuddyHost.idle(100);
    }

    private static String summary(PreferenceFragment screen, String key) {
        return String.valueOf(screen.findPreference(key).getSummary());
    }

    /** Opens a nested screen of a preference tree and lets it load. */
    private static void open(PreferenceFragment tree, String key, long millis) {
        // The click goes to the tree's root screen, as a tap on the row would.
        tree.onPreferenceTreeClick(tree.getPreferenceScreen(), tree.findPreference(key));
        BuddyHost.idle(millis);
    }

    @Test
    public void deviceManagerSetsIdleDisconnectAndProximityRangeAndDisconnects() throws Exception {
        BuddyCommsService service = BuddyHost.connect(BuddyCommsService.getInstance(), buddy);
        Activity settings = openSettings();
        PreferenceFragment manager = tap(settings, "device_manage");

        // One click turns auto-disconnect off, so the preference must start on.
        manager.findPreference("device_manage_autodisconnect").performClick(manager.getPreferenceScreen());
        assertFalse(AppPreferences.isAutoDisconnect(app));
        SeekBarPreference range = (SeekBarPreference) manager.findPreference("device_manage_byproximity_range");
        range.setCurrentValue(3);
        // setCurrentValue alone is not kept; closing the dialog with true commits the value and
        // updates the summary.
        range.onDialogClosed(true);
        assertEquals("Range 3", summary(manager, "device_manage_byproximity_range"));

        manager.onPreferenceTreeClick(manager.getPreferenceScreen(), manager.findPreference("device_manage_disconnect"));
        BuddyHost.idle(100);
        assertEquals(ConnectionState.Disconnected, service.getConnectionState());
    }

    @Test
    public void deviceSettingsScreensReadAndWriteTheDevice() throws Exception {
        // Setting 0x04 is the one the data screen reads as the interval: 5 shows as 5 s, and
        // changing it to 10 writes 10 back.
        buddy.settings.put(0x04, 5);
        buddy.setField(1, "Ann");
        // Field 29 appears as the serial on the info screen, and field 1 as the owner's first
        // name.
        buddy.setField(29, "SN77");
        buddy.waterSamples.add(new int[] {1500, 215});
        BuddyHost.connect(BuddyCommsService.getInstance(), buddy);
        Activity settings = openSettings();
        PreferenceFragment device = tap(settings, "device_connected");

        open(device, "device_connected_monitor", 1500);

        assertTrue(summary(device, "device_monitor_battery").contains("2.8"));
        assertTrue(summary(device, "device_monitor_temperature").contains("70.7"));
        // Back pops the nested screen, so the next open starts from the device tree.
        settings.onBackPressed();
        open(device, "device_connected_data", 5000);
        assertEquals("5 s", summary(device, "device_data_interval"));
        change(device, "device_data_interval", "10");
        assertEquals(10, (int) buddy.settings.get(0x04));
        settings.onBackPressed();
        buddy.setClock(0); // far off since the handshake set it
        open(device, "device_connected_date", 100);
        assertTrue(summary(device, "device_date_from").contains("2000"));
        open(device, "device_date_set", 100);
        // 13 × 365 × 86400 is 409,968,000 s, about 13 years, so the clock has been set far past
        // the zero written above.
        assertTrue(buddy.clock() > 13 * 365 * 86400L);
        settings.onBackPressed();
        // The owner and emergency screens read device fields, hence the long wait.
        open(device, "device_connected_owner", 20000);
        assertEquals("Ann", summary(device, "device_owner_firstname"));
        change(device, "device_owner_lastname", "Lee");
        assertEquals("Lee", buddy.field(2));
        settings.onBackPressed();
        open(device, "device_connected_emergency", 20000);
        change(device, "device_emergency_firstname", "Bo");
        // Field 17 holds the emergency contact's first name.
        assertEquals("Bo", buddy.field(17));
        settings.onBackPressed();
        open(device, "device_connected_info", 2000);
        assertEquals("SN77", summary(device, "device_info_serial"));
        settings.onBackPressed();

        // Turning private on first asks for a password in a dialog.
        change(device, "device_connected_private", true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("pw");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BuddyHost.idle(100);
        // The device keeps the password zero-padded to 6 bytes: pw becomes p, w and four zeros.
        assertArrayEquals(Arrays.copyOf("pw".getBytes(), 6), buddy.password);
        change(device, "device_connected_private", false);
        assertNull(buddy.password);
    }
}

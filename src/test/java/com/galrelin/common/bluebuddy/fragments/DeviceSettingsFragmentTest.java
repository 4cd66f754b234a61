package com.galrelin.common.bluebuddy.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.widget.EditText;

import com.galrelin.common.bluebuddy.BuddyTestBase;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BuddyCommsService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceSettingsFragmentTest extends BuddyTestBase {
    private DeviceSettingsFragment settings;

    @Before
    public void openSettings() {
        connect();
        settings = show(new DeviceSettingsFragment());
    }

    private void open(String screen, long millis) {
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference(screen));
        idle(millis);
    }

    private String summary(String key) {
        return String.valueOf(settings.findPreference(key).getSummary());
    }

    private void edit(String key, Object value) {
        Preference p = settings.findPreference(key);
        p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
        idle(100);
    }

    @Test
    public void dataSettingsAreReadAndWritten() {
        device.settings.put(0x04, 5);
        device.settings.put(0x07, 91);
        open("device_connected_data", 5000);
        assertEquals("5 s", summary("device_data_interval"));
        assertEquals("3 ft", summary("device_data_mindepth"));

        edit("device_data_interval", "10");
        assertEquals(10, (int) device.settings.get(0x04));
    }

    @Test
    public void deviceDateIsReadAndSet() {
        device.setClock(0); // 2000-01-01
        open("device_connected_date", 100);
        assertTrue(settings.findPreference("device_date_set").isEnabled());
        assertTrue(summary("device_date_from").contains("2000"));
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("device_date_set"));
        idle(100);
        assertTrue(device.clock() > 13 * 365 * 86400L);
    }

    @Test
    public void ownerFieldsAreReadAndWritten() {
        device.setField(1, "Ann");
        open("device_connected_owner", 20000);
        assertEquals("Ann", summary("device_owner_firstname"));

        edit("device_owner_lastname", "Lee");
        assertEquals("Lee", device.field(2));
    }

    @Test
    public void deviceInfoIsShown() {
        device.setField(29, "SN77");
        open("device_connected_info", 2000);
        assertEquals("Stand-in Devices", summary("device_info_mfr"));
        assertEquals("FW 20140101", summary("device_info_firmware"));
        assertEquals(device.address, summary("device_info_uid"));
        assertEquals("SN77", summary("device_info_serial"));
    }

    @Test
    public void privateModeIsSetAndCleared() {
        edit("device_connected_private", true);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("pw");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertArrayEquals(Arrays.copyOf("pw".getBytes(), 6), device.password);
        assertTrue(BuddyCommsService.getInstance().hasPrivateMode());

        edit("device_connected_private", false);
        assertNull(device.password);
    }
}

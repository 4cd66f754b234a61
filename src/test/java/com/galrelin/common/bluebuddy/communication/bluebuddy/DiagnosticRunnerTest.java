package com.galrelin.common.bluebuddy.communication.bluebuddy;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.galrelin.common.bluebuddy.BuddyTestBase;
import com.galrelin.common.bluebuddy.fragments.DeviceSettingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubbuddy.BlueBuddyStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class DiagnosticRunnerTest extends BuddyTestBase {

    @Test
    public void memoryDiagnosticFlashesAnOutdatedDeviceAndRestoresTheOwner() {
        device.deviceInfo.put(0x2a26, "FW 20120101");
        device.logs.add(new BlueBuddyStandIn.Log(400000000L, new int[][] {{1000, 250}}));
        device.setField(1, "Ann");
        device.setField(29, "SN77");
        connect();
        DeviceSettingsFragment settings = show(new DeviceSettingsFragment());
        assertNotNull(settings.findPreference("device_connected_memdiag"));

        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("device_connected_memdiag"));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(90000);

        assertEquals(1, device.memoryFlashes);
        assertTrue(device.logs.isEmpty());
        assertEquals("Ann", device.field(1));
        assertEquals("SN77", device.field(29));
        assertEquals("Memory diagnostic complete.", ShadowToast.getTextOfLatestToast());
    }
}

package com.galrelin.common.bluebuddy.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.widget.EditText;

import com.galrelin.common.bluebuddy.BuddyTestBase;
import com.galrelin.common.bluebuddy.R;
import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager.ConnectionState;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BuddyCommsService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import stubbuddy.BuddyRadio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ResetFragmentsTest extends BuddyTestBase {

    /** Picks the stand-in on the reset screen's scan list and answers the password dialog. */
    private BuddyCommsService resetWith(Fragment reset, String password) {
        allowScanning();
        BuddyRadio.install(device);
        show(reset);
        BuddyRadio.advertise(device, null);
        idle(100);
        tapFirstDevice((ScanFragment) reset.getChildFragmentManager().findFragmentById(R.id.fragment_scan));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(7000);
        BuddyCommsService service = BuddyCommsService.getInstance();
        assertEquals(ConnectionState.Connected, service.getConnectionState());
        return service;
    }

    @Test
    public void masterResetLocksTheDeviceWithTheNewPasswordAndBlanksTheOwner() {
        device.setPassword("lost");
        device.setField(1, "Ann");
        device.setField(29, "SN77");
        BuddyCommsService service = resetWith(new ResetMasterFragment(), "1234");

        assertArrayEquals(Arrays.copyOf("1234".getBytes(), 6), device.password);
        assertEquals("", device.field(1));
        assertEquals("SN77", device.field(29));
        assertNull(service.getDeviceItemByAddress(device.address).password);
    }

    @Test
    public void restoredPasswordIsVerifiedAndKept() {
        device.setPassword("1234");
        BuddyCommsService service = resetWith(new ResetRestoreFragment(), "1234");

        assertTrue(service.hasPrivateMode());
        assertEquals("1234", service.getDeviceItemByAddress(device.address).password);
    }
}

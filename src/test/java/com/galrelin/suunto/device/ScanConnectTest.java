package com.galrelin.suunto.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager.ConnectionState;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BuddyCommsService;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.fragments.ScanFragment;
import com.galrelin.common.bluebuddy.model.DiscoveredDevice;
import com.galrelin.divecomputertraining.suunto.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubbuddy.BuddyHost;
import stubbuddy.BuddyRadio;
import stubbuddy.DcBuddyStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanConnectTest extends DeviceTestBase {
    private final DcBuddyStandIn dcBuddy = new DcBuddyStandIn("00:11:22:33:44:66");

    /** Settings, scan: both stand-ins are listed; a tap on the one named picks it. */
    private void scanAndPick(Activity settings, String name) {
        // Both devices advertise only after the scan screen is open, and the short idle delivers
        // their results to the list.
        ScanFragment scan = tap(settings, "device_manage_scan");
        BuddyRadio.advertise(buddy, null);
        BuddyRadio.advertise(dcBuddy, null);
        BuddyHost.idle(100);
        ListView list = scan.getView().findViewById(com.galrelin.common.bluebuddy.R.id.list);
        // Exactly two rows are expected, and the loop checks only those two. A name that matches
        // neither row taps nothing.
        assertEquals(2, list.getAdapter().getCount());
        for (int row = 0; row < 2; row++) {
            if (((DiscoveredDevice) list.getAdapter().getItem(row)).device.getName().equals(name)) {
                BuddyHost.tap(list, row);
            }
        }
    }

    /**
     * The title of the connected-device entry tells which kind of device is connected.
     */
    private static CharSequence deviceEntry(Activity settings) {
        PreferenceFragment screen = content(settings);
        return screen.findPreference("device_connected").getTitle();
    }

    @Test
    public void scannedDevicesConnectAfterThePasskeyDialogAndReconnectFromTheDownloadScreen() throws Exception {
        BuddyHost.allowScanning(app);
        BuddyRadio.install(buddy);
        BuddyRadio.install(dcBuddy);
        buddy.setField(0, "Reef");
        // A clock of 0 is far from the current time, so a later value shows the handshake set it.
        buddy.setClock(0); // far off, so the handshake sets it
        Activity settings = openSettings();

        // First connection: the passkey instructions, with "don't show again" ticked.
        scanAndPick(settings, "GalreLin-bluebuddy");
        AlertDialog passkey = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) passkey.findViewById(R.id.chk_suppress)).setChecked(true);
        passkey.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BuddyHost.idle(1000);
        assertEquals(ConnectionState.Connected, BuddyCommsService.getInstance().getConnectionState());
        assertEquals("Reef", PreferenceManager.getDefaultSharedPreferences(app).getString("device_name", null));
        // 13 × 365 × 86400 is 409,968,000 seconds, about 13 years past 0, which a clock left at 0
        // cannot reach.
        assertTrue(buddy.clock() > 13 * 365 * 86400L);
        assertEquals(settings.getString(R.string.pref_device_bluebuddy), deviceEntry(settings));

        // Next time no dialog: the DCbuddy connects at once.
        BuddyCommsService.getInstance().disconnect();
        // Clears recorded dialogs so the next check sees only those raised by the second scan.
        ShadowAlertDialog.reset();
        scanAndPick(settings, "GalreLin-DCbuddy");
        BuddyHost.idle(1000);
        // The latest dialog has no suppress checkbox, so the passkey instructions were not shown
        // again.
        assertNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.chk_suppress));
        DcBuddyCommunicationManager dc = DcBuddyCommunicationManager.getInstance();
        assertEquals(ConnectionState.Connected, dc.getConnectionState());
        assertEquals(settings.getString(R.string.pref_device_dcbuddy), deviceEntry(settings));

        // Dropped; the download screen reconnects to the last device.
        dc.disconnect();
        // Lets the disconnect finish before the connection state is checked.
        BuddyHost.idle(100);
        assertFalse(dc.isConnected());
        Activity download = openDownload();
        download.findViewById(R.id.btn_reconnect).performClick();
        BuddyHost.idle(1000);
        assertTrue(dc.isConnected());
    }

    @Test
    public void aDeviceThePhoneHasNoNameForKeepsItsScannedName() {
        BuddyHost.allowScanning(app);
        // Clears the phone-side name of the installed device, so the list must use the name from
        // the advertisement.
        shadowOf(BuddyRadio.install(dcBuddy)).setName(null);
        ScanFragment scan = tap(openSettings(), "device_manage_scan");
        BuddyRadio.advertise(dcBuddy, null);
        BuddyHost.idle(100);
        ListView list = scan.getView().findViewById(com.galrelin.common.bluebuddy.R.id.list);
        assertEquals("GalreLin-DCbuddy", ((DiscoveredDevice) list.getAdapter().getItem(0)).name);
    }

    @Test
    public void aWrongStoredPasswordIsDropped() {
        BuddyCommsService service = BuddyHost.connect(BuddyCommsService.getInstance(), buddy);
        // Stores "abc" as the device's password. The device's own password is then changed while
        // the service is disconnected.
        service.setPrivateMode("abc");
        BuddyHost.idle(100);
        service.disconnect();
        buddy.setPassword("other"); // changed on the device since
        service.connectByAddress(buddy.address);
        BuddyHost.idle(1000);

        // The reconnect still succeeds, but private mode is off and no password is kept for that
        // address.
        assertEquals(ConnectionState.Connected, service.getConnectionState());
        assertFalse(service.hasPrivateMode());
        assertNull(service.getDeviceItemByAddress(buddy.address).password);
    }
}

package com.galrelin.common.bluebuddy.fragments;

import android.widget.ListView;

import com.galrelin.common.bluebuddy.BuddyTestBase;
import com.galrelin.common.bluebuddy.R;
import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager.ConnectionState;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BuddyCommsService;
import com.galrelin.common.bluebuddy.model.BlueBuddyCodec.CoreMessages;
import com.galrelin.common.util.DateTime;

import org.junit.Test;

import stubbuddy.BuddyRadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanFragmentTest extends BuddyTestBase {

    @Test
    public void scanFindsTheDeviceAndATapConnectsThroughTheHandshake() {
        device.setField(0, "Reef");
        device.setClock(0); // far off, so the handshake sets it
        allowScanning();
        BuddyRadio.install(device);
        ScanFragment scan = new ScanFragment();
        // What the main activity does with a selection: BlueBuddy devices go to BuddyCommsService.
        scan.setSelectionListener(d -> BuddyCommsService.getInstance().applyDiscoveredDevice(d));
        show(scan);
        BuddyRadio.advertise(device, null);
        idle(100);

        ListView list = scan.getView().findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        tapFirstDevice(scan);
        idle(1000);

        BuddyCommsService service = BuddyCommsService.getInstance();
        assertEquals(ConnectionState.Connected, service.getConnectionState());
        assertEquals("Reef", service.getCurrentDeviceFriendlyName());
        byte[] now = CoreMessages.buildTimeSet(new DateTime());
        long nowSeconds = (now[3] & 0xffL) << 24 | (now[4] & 0xff) << 16 | (now[5] & 0xff) << 8 | (now[6] & 0xff);
        assertTrue(Math.abs(device.clock() - nowSeconds) < 5);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aWrongStoredPasswordIsDropped() {
        BuddyCommsService service = connect();
        service.setPrivateMode("abc");
        idle(100);
        service.disconnect();
        device.setPassword("other"); // changed on the device since
        service.connectByAddress(device.address);
        idle(1000);

        assertEquals(ConnectionState.Connected, service.getConnectionState());
        assertFalse(service.hasPrivateMode());
        assertNull(service.getDeviceItemByAddress(device.address).password);
    }
}

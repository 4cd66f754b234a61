package com.galrelin.common.bluebuddy.fragments;

import android.app.Notification;
import android.preference.Preference;

import com.galrelin.common.bluebuddy.BuddyTestBase;
import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager.ConnectionState;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BuddyCommsService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceManagerFragmentTest extends BuddyTestBase {

    @Test
    public void disconnectEntryDropsTheLink() {
        BuddyCommsService service = connect();
        DeviceManagerFragment manager = show(new DeviceManagerFragment());
        Preference disconnect = manager.findPreference("device_manage_disconnect");
        assertTrue(disconnect.isEnabled());

        manager.onPreferenceTreeClick(manager.getPreferenceScreen(), disconnect);
        idle(100);

        assertEquals(ConnectionState.Disconnected, service.getConnectionState());
        assertFalse(disconnect.isEnabled());
    }

    @Test
    public void notificationDisconnectActionDropsTheLink() throws Exception {
        BuddyCommsService service = connect();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Disconnect", notification.actions[0].title.toString());

        notification.actions[0].actionIntent.send();
        idle(100);

        assertEquals(ConnectionState.Disconnected, service.getConnectionState());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}

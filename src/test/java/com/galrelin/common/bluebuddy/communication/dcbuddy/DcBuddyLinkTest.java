package com.galrelin.common.bluebuddy.communication.dcbuddy;

import com.galrelin.common.bluebuddy.BuddyTestBase;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubbuddy.DcBuddyStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DcBuddyLinkTest extends BuddyTestBase {

    @Test
    public void configMessageAndMultiPageReadComeBackFromTheDiveComputer() {
        DcBuddyStandIn bridge = new DcBuddyStandIn("00:11:22:33:44:66");
        bridge.memory = new byte[64];
        for (int i = 0; i < 64; i++) bridge.memory[i] = (byte) (i * 3);
        DcBuddyCommunicationManager manager = connect(DcBuddyCommunicationManager.getInstance(), bridge);
        final List<Boolean> links = new ArrayList<>();
        final List<Integer> sizes = new ArrayList<>();
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        manager.registerDownloadListener(new DcBuddyCommunicationManager.DownloadListener() {
            @Override public void onMessageReply(int size, int status, byte[] reply) { sizes.add(size); }
            @Override public void onBufferNotify(int type, byte[] tail) { data.write(tail, 0, tail.length); }
            @Override public void onLinkChanged(boolean active) { links.add(active); }
        });

        manager.setDiveComputerLinkActivePreset(DeviceProfile.profileFor(DeviceProfile.DiveComputerModel.SuuntoZoop), true);
        // Past the profile's link activation delay: messages wait for it by reposting at once,
        // which a paused test looper would spin on.
        idle(2000);
        assertEquals(Arrays.asList(true), links);
        assertEquals(2, bridge.config[1]); // vendor

        byte[] read = {0x05, 0x00, 0x10, 0x04, 0};
        read[4] = (byte) (read[0] ^ read[1] ^ read[2] ^ read[3]);
        manager.sendDiveComputerMessage(read);
        idle(500);
        assertEquals(Arrays.asList(9), sizes);
        assertArrayEquals(new byte[] {0x05, 0x00, 0x10, 0x04, 48, 51, 54, 57, 0x05 ^ 0x10 ^ 0x04 ^ 48 ^ 51 ^ 54 ^ 57}, data.toByteArray());

        data.reset();
        manager.sendMultiPageRead(0x10, 2, 2);
        idle(500);
        assertEquals(32, (int) sizes.get(1));
        assertArrayEquals(Arrays.copyOfRange(bridge.memory, 32, 64), data.toByteArray());
        assertTrue(manager.isDiveComputerLinked());
    }
}

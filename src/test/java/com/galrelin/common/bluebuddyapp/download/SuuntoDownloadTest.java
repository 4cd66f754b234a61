package com.galrelin.common.bluebuddyapp.download;

import com.galrelin.common.bluebuddyapp.dcdownload.DeviceCatalog.DeviceType;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.util.DateTime;

import org.junit.Test;

import java.util.List;

import stubbuddy.DiveComputerStandIn;

import static org.junit.Assert.assertEquals;

public class SuuntoDownloadTest extends DcDownloadTestBase {

    /** A model 18 log of 76 header bytes and 4 samples (depth in cm) with a temperature byte every 2. */
    private static void log(byte[] memory, int at, int next, int day, int maxCm, int[] cm) {
        put16(memory, at, next);
        put16(memory, at + 2, at + 76 + 10);
        put16(memory, at + 13, maxCm);
        put16(memory, at + 15, 2400);
        memory[at + 21] = 15; // second
        memory[at + 22] = 30; // minute
        memory[at + 23] = 14; // hour
        put16(memory, at + 24, 2021);
        memory[at + 26] = 6;
        memory[at + 27] = (byte) day;
        memory[at + 28] = 20; // seconds a sample
        memory[at + 69] = 2; // samples a temperature
        put16(memory, at + 74, 4);
        int p = at + 76;
        put16(memory, p, cm[0]);
        memory[p + 2] = 24;
        put16(memory, p + 3, cm[1]);
        put16(memory, p + 5, cm[2]);
        memory[p + 7] = 22;
        put16(memory, p + 8, cm[3]);
    }

    /** Device header: serial, profile count, then the newest log, the log count and the oldest log. */
    public static byte[] image(int newest, int count) {
        byte[] memory = new byte[0x320];
        memory[0x24] = 0x12; memory[0x25] = 0x34; memory[0x26] = 0x56; memory[0x27] = 0x78;
        put16(memory, 152, 7);
        put16(memory, 400, newest);
        put16(memory, 402, count);
        put16(memory, 406, 0x2c0);
        log(memory, 0x200, 0x260, 20, 1800, new int[] {300, 1250, 1800, 500});
        log(memory, 0x260, 0x2c0, 12, 2200, new int[] {400, 2200, 1500, 600});
        log(memory, 0x2c0, 0x200, 5, 900, new int[] {200, 900, 700, 300});
        return memory;
    }

    @Test
    public void allLogsAreDecodedAndANewLogsDownloadStopsAtTheKnownFingerprint() {
        DiveComputerStandIn suunto = computer(DiveComputerStandIn.Family.SuuntoNew);
        suunto.model = 18;
        suunto.memory = image(0x260, 2);

        List<DiveLogHeader> all = download(DeviceType.SuuntoD9, false, 30000);
        assertEquals(2, all.size());
        DiveLogHeader older = all.get(0).getDiveDate().toMillis() < all.get(1).getDiveDate().toMillis() ? all.get(0) : all.get(1);
        assertEquals(9.0f, older.getProfile().getDepth(), 0.001f);
        assertEquals(2400f, older.getProfile().getTime(), 0.001f);
        assertEquals(new DateTime(2021, 5, 5, 14, 30, 15).toMillis(), older.getDiveDate().toMillis());
        assertEquals(5, older.getProfile().getPointCount());
        assertEquals(22f, older.getUserData().getWaterTemp(), 0.001f);

        // A newer log arrives; "new" reads it, then meets the newest known log and stops.
        suunto.memory = image(0x200, 3);
        List<DiveLogHeader> fresh = download(DeviceType.SuuntoD9, true, 30000);
        assertEquals(1, fresh.size());
        assertEquals(18.0f, fresh.get(0).getProfile().getDepth(), 0.001f);
        assertEquals(new DateTime(2021, 5, 20, 14, 30, 15).toMillis(), fresh.get(0).getDiveDate().toMillis());
    }
}

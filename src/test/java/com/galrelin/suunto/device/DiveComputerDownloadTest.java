package com.galrelin.suunto.device;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;
import com.galrelin.common.bluebuddyapp.AppPreferences;
import com.galrelin.common.bluebuddyapp.dcdownload.DeviceCatalog.DeviceType;
import com.galrelin.common.bluebuddyapp.log.LocalDiveLogStore;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.units.UnitConverter;
import com.galrelin.common.util.DateTime;
import com.galrelin.divecomputertraining.suunto.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import stubbuddy.BuddyHost;
import stubbuddy.DiveComputerStandIn;
import stubbuddy.DiveComputerStandIn.Family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stubbuddy.BlueBuddyStandIn.put16;

public class DiveComputerDownloadTest extends DeviceTestBase {
    private final LocalDiveLogStore store = LocalDiveLogStore.getInstance();
    /** The messages the last download sent the DCbuddy. */
    private int asked;

    /** Dive list, add, download: presses "all" or "new" for the device, sees it end and returns the logs it stored. */
    private List<DiveLogHeader> download(DeviceType device, boolean onlyNew) throws Exception {
        AppPreferences.saveRecentDevice(device, app);
        int before = store.getHeaderCount();
        Activity screen = openDownload();
        asked = 0;
        screen.findViewById(onlyNew ? R.id.btn_download_new : R.id.btn_download_all).performClick();
        BuddyHost.run(30000);
        assertEquals(app.getString(R.string.toast_download_complete), ((TextView) screen.findViewById(R.id.lbl_progress_total)).getText().toString());
        List<DiveLogHeader> stored = new ArrayList<>();
        for (int i = before; i < store.getHeaderCount(); i++) {
            stored.add(store.loadHeader(app, i));
        }
        return stored;
    }

    private DiveComputerStandIn plugIn(int n, Family family, Consumer<DiveComputerStandIn> image) {
        DiveComputerStandIn computer = new DiveComputerStandIn("00:11:22:33:44:7" + n, family) {
            @Override protected void received(UUID uuid, byte[] message) {
                asked++;
                super.received(uuid, message);
            }
        };
        image.accept(computer);
        BuddyHost.connect(DcBuddyCommunicationManager.getInstance(), computer);
        return computer;
    }

    @Test
    public void eachFamilyDownloadsThroughTheDcBuddyAndNewOnlyStopsAtTheLastFingerprint() throws Exception {
        // stay connected between downloads; the default gear set: 6.3 kg of weights, 50 bar at the end
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("device_manage_autodisconnect", false)
                .putInt("default_gear_set", 1).putInt("slot_1_default_weights", 63).putFloat("slot_1_default_tank_endpressure", 50).apply();
        DiveComputerStandIn suunto = plugIn(0, Family.SuuntoNew, c -> {
            c.model = 18;
            c.memory = suuntoImage(0x260, 2);
        });
        List<DiveLogHeader> all = download(DeviceType.SuuntoD9, false);
        assertEquals(2, all.size());
        DiveLogHeader older = all.get(0).getDiveDate().toMillis() < all.get(1).getDiveDate().toMillis() ? all.get(0) : all.get(1);
        assertEquals(9.0f, older.getProfile().getDepth(), 0.001f);
        assertEquals(2400f, older.getProfile().getTime(), 0.001f);
        assertEquals(new DateTime(2021, 5, 5, 14, 30, 15).toMillis(), older.getDiveDate().toMillis());
        assertEquals(5, older.getProfile().getPointCount());
        assertEquals(22f, older.getUserData().getWaterTemp(), 0.001f);
        // the newer log, dived the same day: its surface interval runs from the older one
        DiveLogHeader newer = all.get(all.get(0) == older ? 1 : 0);
        assertEquals(4790f, newer.getProfile().getSurfaceInterval(), 1f); // 16:30:05 less 14:30:15 and 40 minutes
        // A newer log arrives; "new" reads it, then meets the newest known log and stops.
        suunto.memory = suuntoImage(0x200, 3);
        List<DiveLogHeader> fresh = download(DeviceType.SuuntoD9, true);
        assertEquals(1, fresh.size());
        assertEquals(18.0f, fresh.get(0).getProfile().getDepth(), 0.001f);

        // one small log of each older family: its depth and length, dived on 5 June 2021 at 14:30
        Object[][] families = {
                {Family.SuuntoOld, DeviceType.SuuntoVyper, (Consumer<DiveComputerStandIn>) DiveComputerDownloadTest::suuntoOldImage, UnitConverter.toMeters(30), 80f},
                {Family.Oceanic, DeviceType.OceanicVeo2, (Consumer<DiveComputerStandIn>) DiveComputerDownloadTest::oceanicImage, UnitConverter.toMeters(33), 60f},
                {Family.Veo250, DeviceType.OceanicVeo250, (Consumer<DiveComputerStandIn>) DiveComputerDownloadTest::veo250Image, UnitConverter.toMeters(33), 120f},
                {Family.MaresPuck, DeviceType.MaresPuck, (Consumer<DiveComputerStandIn>) DiveComputerDownloadTest::maresPuckImage, 18.0f, 100f},
                {Family.MaresPuck2, DeviceType.MaresPuck2, (Consumer<DiveComputerStandIn>) DiveComputerDownloadTest::maresPuck2Image, 17.5f, 100f},
                // the Oceanic log header gives the same data pages under this model's layout
                {Family.AltMaresPuck, DeviceType.AerisAtmosAi, (Consumer<DiveComputerStandIn>) c -> {
                    oceanicImage(c);
                    c.memory[8] = 0x42; c.memory[9] = 0x44; // model
                }, null, null},
        };
        for (int i = 0; i < families.length; i++) {
            DcBuddyCommunicationManager.getInstance().disconnect();
            BuddyHost.idle(100);
            @SuppressWarnings("unchecked")
            Consumer<DiveComputerStandIn> image = (Consumer<DiveComputerStandIn>) families[i][2];
            DiveComputerStandIn computer = plugIn(i + 1, (Family) families[i][0], image);
            List<DiveLogHeader> stored = download((DeviceType) families[i][1], false);
            String family = String.valueOf(families[i][0]);
            assertEquals(family, 1, stored.size());
            DiveLogHeader dive = stored.get(0);
            assertEquals(family, 6300f, dive.getUserData().getGearWeights(), 0.001f); // grams
            assertEquals(family, families[i][0] == Family.SuuntoOld ? 120f : 50f, dive.getProfile().getTank(0).endPressure, 0.001f);
            // nothing new: "new" stops at the known log and asks for less than "all" did
            int allAsked = asked;
            assertEquals(family, 0, download((DeviceType) families[i][1], true).size());
            assertTrue(family, asked < allAsked);
            if (families[i][0] == Family.SuuntoOld) { // a Vyper whose memory holds no logs: "new" ends with none
                computer.logs.clear();
                assertEquals(0, download((DeviceType) families[i][1], true).size());
            }
            if (families[i][3] == null) continue; // an image made for another layout: the log is found
            assertEquals(family, (float) families[i][3], dive.getProfile().getDepth(), 0.001f);
            assertEquals(family, (float) families[i][4], dive.getProfile().getTime(), 0.001f);
            assertEquals(family, new DateTime(2021, 5, 5, 14, 30).toMillis() / 60000, dive.getDiveDate().toMillis() / 60000);
        }
    }

    @Test
    public void aVyperLogEndsAtItsEndMarker() throws Exception {
        plugIn(0, Family.SuuntoOld, c -> {
            suuntoOldImage(c);
            // the same log with the end marker after its last depth change
            byte[] log = c.logs.get(0), marked = new byte[log.length + 1];
            System.arraycopy(log, 0, marked, 0, 5);
            marked[5] = (byte) 0x80;
            System.arraycopy(log, 5, marked, 6, log.length - 5);
            c.logs.set(0, marked);
        });
        List<DiveLogHeader> stored = download(DeviceType.SuuntoVyper, false);
        assertEquals(1, stored.size());
        assertEquals(80f, stored.get(0).getProfile().getTime(), 0.001f);
    }

    @Test
    public void aVeo250LogDivedAtNoonKeepsItsHour() throws Exception {
        plugIn(0, Family.Veo250, c -> {
            veo250Image(c);
            c.memory[0x403] = 12; // hour
        });
        List<DiveLogHeader> stored = download(DeviceType.OceanicVeo250, false);
        assertEquals(1, stored.size());
        assertEquals(new DateTime(2021, 5, 5, 12, 30).toMillis() / 60000, stored.get(0).getDiveDate().toMillis() / 60000);
    }

    @Test
    public void aPuckLogWithTemperaturesKeepsThemAsWaterTemperatures() throws Exception {
        plugIn(0, Family.MaresPuck, c -> {
            byte[] m = new byte[0x400];
            m[1] = 19;                      // model: 3-byte samples, a temperature in each
            m[80] = 1;
            put16(m, 107, 0x400);
            byte[] h = {22, 0, 0, 21, 6, 5, 14, 30, 4, 0, 0, 0, 0, 0, 0, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc};
            put16(h, 1, 180);
            System.arraycopy(h, 0, m, 0x400 - 18, 18);
            int data = 0x400 - 18 - 42 - 14;
            put16(m, data, 14 + 60);
            for (int i = 0; i < 4; i++) {
                put16(m, data + 2 + 3 * i, 30 + 50 * i);
                m[data + 4 + 3 * i] = 21;
            }
            c.memory = m;
        });
        DiveLogProfile profile = download(DeviceType.MaresPuck, false).get(0).getProfile();
        assertTrue(profile.hasWaterTemperatures());
        assertFalse(profile.hasAirPressures());
    }

    /** A model 18 log of 76 header bytes and 4 samples (depth in cm) with a temperature byte every 2. */
    private static void log(byte[] memory, int at, int next, int day, int hour, int second, int maxCm, int[] cm) {
        put16(memory, at, next);
        put16(memory, at + 2, at + 76 + 10);
        put16(memory, at + 13, maxCm);
        put16(memory, at + 15, 2400);
        memory[at + 21] = (byte) second;
        memory[at + 22] = 30; // minute
        memory[at + 23] = (byte) hour;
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
    private static byte[] suuntoImage(int newest, int count) {
        byte[] memory = new byte[0x320];
        memory[0x24] = 0x12; memory[0x25] = 0x34; memory[0x26] = 0x56; memory[0x27] = 0x78;
        put16(memory, 152, 7);
        put16(memory, 400, newest);
        put16(memory, 402, count);
        put16(memory, 406, 0x2c0);
        log(memory, 0x200, 0x260, 20, 14, 15, 1800, new int[] {300, 1250, 1800, 500});
        log(memory, 0x260, 0x2c0, 5, 16, 5, 2200, new int[] {400, 2200, 1500, 600});
        log(memory, 0x2c0, 0x200, 5, 14, 15, 900, new int[] {200, 900, 700, 300});
        return memory;
    }

    /** One small log in the memory of a SuuntoOld-family computer. */
    private static void suuntoOldImage(DiveComputerStandIn vyper) {
        vyper.memory = new byte[0x80];
        vyper.memory[0x22] = 0; vyper.memory[0x23] = 3; // log count
        vyper.memory[0x24] = 0x0c;                       // model
        vyper.memory[0x26] = 0x11; vyper.memory[0x27] = 0x22; vyper.memory[0x28] = 0x33; vyper.memory[0x29] = 0x44;
        // depth changes in feet, read from the end backwards: +10, +20, -5, -25; then the trailer
        byte[] log = new byte[5 + 4 + 14];
        log[1] = 60;   // end pressure / 2
        log[3] = 21;   // temperature
        log[5] = -25; log[6] = -5; log[7] = 20; log[8] = 10;
        int t = 9;
        log[t] = 30; log[t + 1] = 14; log[t + 2] = 5; log[t + 3] = 6; log[t + 4] = 21; // min, hour, day, month, year
        log[t + 10] = 20; // seconds a sample
        vyper.logs.add(log);
    }

    /** One small log in the memory of a Oceanic-family computer. */
    private static void oceanicImage(DiveComputerStandIn veo) {
        byte[] m = new byte[0xb00];
        m[8] = 0x43; m[9] = 0x59;           // model
        m[10] = 1; m[11] = 2; m[12] = 3;    // serial
        put16(m, 68, 0x240);                // first log header
        put16(m, 70, 0x240);                // last log header
        m[100] = 10;                        // most logs kept
        // the log header: 2:30 pm, day 5 of month 6 of 2021, data pages 0xA5 to 0xAB
        byte[] h = {0x30, (byte) 0x82, 0, 0x25, 0x65, (byte) 0xa5, (byte) 0xb0, 0x0a};
        System.arraycopy(h, 0, m, 0x240, 8);
        int data = 0xa50;
        m[data + 15] = 1;                   // 15 s a sample
        int[] sixteenthsOfFeet = {160, 528, 320, 80};
        int[] fahrenheit = {75, 72, 70, 72};
        for (int i = 0; i < 4; i++) {
            int r = data + 48 + 8 * i;
            m[r] = 1;
            m[r + 3] = (byte) fahrenheit[i];
            put16(m, r + 4, sixteenthsOfFeet[i]);
        }
        veo.memory = m;
    }

    /** One small log in the memory of a Veo250-family computer. */
    private static void veo250Image(DiveComputerStandIn veo) {
        byte[] m = new byte[0x700];
        m[8] = 0x42; m[9] = 0x4c;           // model
        put16(m, 68, 0x400);
        put16(m, 70, 0x400);
        // day 5 and the year's high bits, minute, hour, data pages 0x61 to 0x66, year's low bits, month 6
        byte[] h = {0, 0x25, 30, 14, 0x61, 0x20, 0x66, 0x60};
        System.arraycopy(h, 0, m, 0x400, 8);
        int data = 0x610;
        m[data + 29] = 2;                   // 30 s a sample
        int[] feet = {10, 33, 20, 5};
        for (int i = 0; i < 4; i++) {
            m[data + 32 + 8 * i] = 1;
            m[data + 32 + 8 * i + 2] = (byte) feet[i];
            m[data + 32 + 8 * i + 7] = 72;
        }
        veo.memory = m;
    }

    /** One small log in the memory of a MaresPuck-family computer. */
    private static void maresPuckImage(DiveComputerStandIn puck) {
        byte[] m = new byte[0x400];
        m[1] = 7;                           // model
        m[8] = 0x0a; m[9] = 0x0b;           // serial
        m[80] = 1;                          // logs
        put16(m, 107, 0x400);               // memory in use
        // the log header under the top: temperature, max depth in tenths, date, sample count
        byte[] h = {22, 0, 0, 21, 6, 5, 14, 30, 4, 0, 0};
        put16(h, 1, 180);
        System.arraycopy(h, 0, m, 0x400 - 11, 11);
        // 42 bytes below it the data: its length field, then depths in tenths
        int data = 0x400 - 11 - 42 - 10;
        put16(m, data, 10 + 53);
        int[] tenths = {30, 125, 180, 50};
        for (int i = 0; i < 4; i++) put16(m, data + 2 + 2 * i, tenths[i]);
        puck.memory = m;
    }

    /** One small log in the memory of a MaresPuck2-family computer. */
    private static void maresPuck2Image(DiveComputerStandIn puck) {
        byte[] m = new byte[0x8000];
        put16(m, 0, 0x11);                  // model
        m[2] = 1; m[3] = 2; m[4] = 3; m[5] = 4;
        m[0x2000] = (byte) 0xaa;
        put16(m, 0x2001, 0x5000);           // top of the newest log
        m[0x6000] = (byte) 0xaa;
        put16(m, 0x6001, 1);                // logs
        int h = 0x5000 - 92;
        put16(m, h + 2, 4);                 // data size in 8-byte records
        put16(m, h + 4, 175);               // max depth in tenths
        put16(m, h + 6, 14);
        put16(m, h + 8, 30);
        put16(m, h + 10, 5);
        put16(m, h + 12, 5);
        put16(m, h + 14, 121);              // years since 1900
        put16(m, h + 20, 32);               // tank 1: 32 % oxygen
        put16(m, h + 24, 0x8000);
        put16(m, h + 28, 0x8000);
        put16(m, h + 70, 215);              // temperature in tenths
        int data = h - 36;
        put16(m, data, 36 + 92);
        int[] tenths = {40, 175, 120, 30};
        for (int i = 0; i < 4; i++) {
            put16(m, data + 4 + 8 * i, tenths[i]);
            put16(m, data + 6 + 8 * i, 215);
        }
        puck.memory = m;
    }
}

package com.galrelin.common.bluebuddyapp.download;

import com.galrelin.common.bluebuddyapp.dcdownload.DeviceCatalog.DeviceType;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.units.UnitConverter;
import com.galrelin.common.util.DateTime;

import org.junit.Test;

import java.util.List;

import stubbuddy.DiveComputerStandIn;

import static org.junit.Assert.assertEquals;

/** One small log from each older family, from the computer's memory to the local store. */
public class DiveComputerFamiliesTest extends DcDownloadTestBase {

    @Test
    public void olderSuuntoLogWithItsTrailerIsDecoded() {
        DiveComputerStandIn vyper = computer(DiveComputerStandIn.Family.SuuntoOld);
        suuntoOldImage(vyper);
        List<DiveLogHeader> stored = download(DeviceType.SuuntoVyper, false, 20000);
        assertEquals(1, stored.size());
        DiveLogHeader dive = stored.get(0);
        assertEquals(UnitConverter.toMeters(30), dive.getProfile().getDepth(), 0.001f);
        assertEquals(80f, dive.getProfile().getTime(), 0.001f);
        assertEquals(new DateTime(2021, 5, 5, 14, 30, 0).toMillis(), dive.getDiveDate().toMillis());
    }

    @Test
    public void oceanicLogFoundThroughItsLogHeaderIsDecoded() {
        DiveComputerStandIn veo = computer(DiveComputerStandIn.Family.Oceanic);
        oceanicImage(veo);
        List<DiveLogHeader> stored = download(DeviceType.OceanicVeo2, false, 20000);
        assertEquals(1, stored.size());
        DiveLogHeader dive = stored.get(0);
        assertEquals(UnitConverter.toMeters(33), dive.getProfile().getDepth(), 0.001f);
        assertEquals(75f, dive.getProfile().getTime(), 0.001f);
        assertEquals(new DateTime(2021, 5, 5, 14, 30).toMillis(), dive.getDiveDate().toMillis());
        assertEquals(UnitConverter.toCelsius(70), dive.getUserData().getWaterTemp(), 0.01f);
    }

    @Test
    public void veo250LogReadInChecksummedPagesIsDecoded() {
        DiveComputerStandIn veo = computer(DiveComputerStandIn.Family.Veo250);
        veo250Image(veo);
        List<DiveLogHeader> stored = download(DeviceType.OceanicVeo250, false, 20000);
        assertEquals(1, stored.size());
        DiveLogHeader dive = stored.get(0);
        assertEquals(UnitConverter.toMeters(33), dive.getProfile().getDepth(), 0.001f);
        assertEquals(150f, dive.getProfile().getTime(), 0.001f);
        assertEquals(new DateTime(2021, 5, 5, 14, 30).toMillis(), dive.getDiveDate().toMillis());
    }

    @Test
    public void maresPuckLogReadDownFromTheTopOfMemoryIsDecoded() {
        DiveComputerStandIn puck = computer(DiveComputerStandIn.Family.MaresPuck);
        maresPuckImage(puck);
        List<DiveLogHeader> stored = download(DeviceType.MaresPuck, false, 20000);
        assertEquals(1, stored.size());
        DiveLogHeader dive = stored.get(0);
        assertEquals(18.0f, dive.getProfile().getDepth(), 0.001f);
        assertEquals(100f, dive.getProfile().getTime(), 0.001f);
        assertEquals(new DateTime(2021, 5, 5, 14, 30).toMillis(), dive.getDiveDate().toMillis());
        assertEquals(22f, dive.getUserData().getWaterTemp(), 0.001f);
    }

    @Test
    public void maresPuck2LogFoundThroughItsStructureAndHistoryBlocksIsDecoded() {
        DiveComputerStandIn puck = computer(DiveComputerStandIn.Family.MaresPuck2);
        maresPuck2Image(puck);
        List<DiveLogHeader> stored = download(DeviceType.MaresPuck2, false, 20000);
        assertEquals(1, stored.size());
        DiveLogHeader dive = stored.get(0);
        assertEquals(17.5f, dive.getProfile().getDepth(), 0.001f);
        assertEquals(100f, dive.getProfile().getTime(), 0.001f);
        assertEquals(new DateTime(2021, 5, 5, 14, 30).toMillis(), dive.getDiveDate().toMillis());
        assertEquals(0.32f, dive.getProfile().getTank(0).o2Fraction, 0.001f);
    }

    /** One small log in the memory of a SuuntoOld-family computer. */
    public static void suuntoOldImage(DiveComputerStandIn vyper) {
        vyper.memory = new byte[0x80];
        vyper.memory[0x22] = 0; vyper.memory[0x23] = 3; // log count
        vyper.memory[0x24] = 0x0c;                       // model
        vyper.memory[0x26] = 0x11; vyper.memory[0x27] = 0x22; vyper.memory[0x28] = 0x33; vyper.memory[0x29] = 0x44;
        // depth changes in feet, read from the end backwards: +10, +20, -5, -25; then the trailer
        byte[] log = new byte[5 + 4 + 14];
        log[1] = 40;   // duration / 2
        log[3] = 21;   // temperature
        log[5] = -25; log[6] = -5; log[7] = 20; log[8] = 10;
        int t = 9;
        log[t] = 30; log[t + 1] = 14; log[t + 2] = 5; log[t + 3] = 6; log[t + 4] = 21; // min, hour, day, month, year
        log[t + 10] = 20; // seconds a sample
        vyper.logs.add(log);
    }

    /** One small log in the memory of a Oceanic-family computer. */
    public static void oceanicImage(DiveComputerStandIn veo) {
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
    public static void veo250Image(DiveComputerStandIn veo) {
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
    public static void maresPuckImage(DiveComputerStandIn puck) {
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
    public static void maresPuck2Image(DiveComputerStandIn puck) {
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

package com.galrelin.common.bluebuddy.communication.bluebuddy;

import com.galrelin.common.bluebuddy.BuddyTestBase;
import com.galrelin.common.bluebuddy.model.Reading;
import com.galrelin.common.bluebuddy.model.StatusReport;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import stubbuddy.BlueBuddyStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LogDownloadTest extends BuddyTestBase {

    @Test
    public void listHeaderAndDownloadDeliverTheDevicesLogs() {
        device.logs.add(new BlueBuddyStandIn.Log(400000000L, new int[][] {{1000, 250}}));
        device.logs.add(new BlueBuddyStandIn.Log(400100000L, new int[][] {{1200, 240}, {1500, 230}, {1800, 220}, {1300, -5}}));
        BuddyCommsService service = connect();
        final List<int[]> config = new ArrayList<>();
        final List<StatusReport> headers = new ArrayList<>();
        final List<Reading> readings = new ArrayList<>();
        service.registerDownloadListener(new BuddyCommsService.DownloadListener() {
            @Override public void onConfig(int mode, int range, int level) { config.add(new int[] {mode, range, level}); }
            @Override public void onReading(Reading record) { readings.add(record); }
            @Override public void onStatusReport(StatusReport report) { headers.add(report); }
        });

        service.requestAllLogsList();
        idle(100);
        service.requestLogHeader(2);
        idle(100);
        assertArrayEquals(new int[] {2, 1, 2}, config.get(0));
        StatusReport second = headers.get(0);
        assertTrue(second.enabled);
        assertEquals(2, second.startValue);
        assertEquals(4, second.limitValue);

        service.startLogDownload(second.startValue);
        idle(500);
        service.finishLogDownload();
        assertEquals(4, readings.size());
        assertEquals(1800, readings.get(2).rawDepth);
        assertEquals(-0.5f, readings.get(3).depth, 0.001f);
    }
}

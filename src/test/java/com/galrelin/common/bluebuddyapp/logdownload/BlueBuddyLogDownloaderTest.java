package com.galrelin.common.bluebuddyapp.logdownload;

import com.galrelin.common.bluebuddy.BuddyTestBase;
import com.galrelin.common.bluebuddy.model.StatusReport;
import com.galrelin.common.bluebuddyapp.log.BlueBuddyLogData;
import com.galrelin.common.bluebuddyapp.log.LocalDiveLogStore;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveSite;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import stubbuddy.BlueBuddyStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class BlueBuddyLogDownloaderTest extends BuddyTestBase {

    @Test
    public void downloadedLogIsSavedWithItsSamplesToTheLocalStore() {
        LocalDiveLogStore store = LocalDiveLogStore.getInstance();
        store.loadLocalLogs(app);
        DiveLogGlobals.logCache = store;
        int before = store.getHeaderCount();

        // Pressure samples: surface, then 2 m and 10 m in fresh default water
        DiveSite site = new DiveSite();
        int surface = Math.round(site.getPressureAtElevation() * 980.66504f);
        float perMetre = site.getWaterDensity() * 980.66504f;
        int[][] samples = {{surface, 240}, {surface + Math.round(2 * perMetre), 230},
                {surface + Math.round(10 * perMetre), 210}, {surface + Math.round(4 * perMetre), 220}};
        device.logs.add(new BlueBuddyStandIn.Log(700000000L, samples));
        device.setField(1, "Ann");
        device.setField(2, "Lee");

        final List<StatusReport[]> listed = new ArrayList<>();
        final List<BlueBuddyLogData> received = new ArrayList<>();
        BlueBuddyLogDownloader downloader = new BlueBuddyLogDownloader(connect());
        downloader.setListener(new BlueBuddyLogDownloader.LogDownloadListener() {
            @Override public void onLogsListed(StatusReport[] status) { listed.add(status); }
            @Override public void onLogReceived(BlueBuddyLogData log) { received.add(log); }
            @Override public void onProgress(int currentIndex, int numLogs, int totalLogs) { }
        });
        downloader.startDownload();
        idle(2000);
        assertEquals(1, listed.get(0).length);
        downloader.downloadLog(listed.get(0)[0]);
        idle(2000);
        assertEquals(1, received.size());
        downloader.saveLogs(app);

        store.loadLocalLogs(app);
        assertEquals(before + 1, store.getHeaderCount());
        DiveLogHeader saved = store.loadHeader(app, store.getHeaderCount() - 1);
        assertNotNull(saved);
        assertEquals(10f, saved.getProfile().getDepth(), 0.05f);
        assertEquals(21.0f, saved.getUserData().getWaterTemp(), 0.01f);
        assertEquals("Ann Lee", saved.getUserDataField("sci_diver"));
    }
}

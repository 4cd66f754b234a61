package com.galrelin.suunto.device;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.galrelin.common.bluebuddy.communication.bluebuddy.BuddyCommsService;
import com.galrelin.common.bluebuddyapp.log.LocalDiveLogStore;
import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.divecomputertraining.suunto.R;

import org.junit.Test;

import stubbuddy.BlueBuddyStandIn;
import stubbuddy.BuddyHost;

import static org.junit.Assert.assertEquals;

public class BlueBuddyDownloadTest extends DeviceTestBase {

    /** A log of pressure samples: the surface, 2 m, the given depth, 4 m. */
    private void addLog(long secondsSince2000, int metres) {
        DiveSite site = new DiveSite();
        int surface = Math.round(site.getPressureAtElevation() * 980.66504f);
        float perMetre = site.getWaterDensity() * 980.66504f;
        buddy.logs.add(new BlueBuddyStandIn.Log(secondsSince2000, new int[][] {{surface, 240},
                {surface + Math.round(2 * perMetre), 230}, {surface + Math.round(metres * perMetre), 210},
                {surface + Math.round(4 * perMetre), 220}}));
    }

    private static void press(Activity screen, int button, long millis) {
        screen.findViewById(button).performClick();
        BuddyHost.idle(millis);
    }

    @Test
    public void allAndNewDownloadsLandInTheLocalStore() throws Exception {
        // stay connected between downloads
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("device_manage_autodisconnect", false).apply();
        buddy.setField(1, "Ann");
        buddy.setField(2, "Lee");
        addLog(700000000L, 10); // 2022-03-07
        addLog(700100000L, 12); // 2022-03-09
        BuddyHost.connect(BuddyCommsService.getInstance(), buddy);
        LocalDiveLogStore store = LocalDiveLogStore.getInstance();

        press(openDownload(), R.id.btn_download_all, 20000);
        assertEquals(2, store.getHeaderCount());
        DiveLogHeader dive = store.loadHeader(app, 0);
        assertEquals(10f, dive.getProfile().getDepth(), 0.05f);
        assertEquals("Ann Lee", dive.getUserDataField("sci_diver"));
        assertEquals(DiveLogPrefs.loadDefaultGearSet(app).airMix, dive.getProfile().getTank(0).o2Fraction, 0.001f);

        // A newer log: "new" lists only that one, and the one ticked is fetched.
        addLog(700300000L, 16); // 2022-03-11
        Activity download = openDownload();
        press(download, R.id.btn_download_new, 2000);
        ListView listed = download.findViewById(R.id.list_logs);
        assertEquals(1, listed.getAdapter().getCount());
        listed.setItemChecked(0, true);
        press(download, R.id.btn_get, 20000);
        assertEquals(3, store.getHeaderCount());
        assertEquals(16f, store.loadHeader(app, 2).getProfile().getDepth(), 0.05f);
    }
}

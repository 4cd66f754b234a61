package com.galrelin.common.bluebuddyapp.download;

import android.preference.PreferenceManager;
import android.widget.Button;

import com.galrelin.common.bluebuddy.BuddyTestBase;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;
import com.galrelin.common.bluebuddyapp.AppPreferences;
import com.galrelin.common.bluebuddyapp.R;
import com.galrelin.common.bluebuddyapp.dcdownload.DeviceCatalog;
import com.galrelin.common.bluebuddyapp.log.LocalDiveLogStore;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.log.DiveLogHeader;


import java.util.ArrayList;
import java.util.List;

import stubbuddy.BlueBuddyStandIn;
import stubbuddy.BuddyHost;
import stubbuddy.DiveComputerStandIn;


/** Downloads through the DCbuddy download screen from a stand-in dive computer into the local store. */
public abstract class DcDownloadTestBase extends BuddyTestBase {
    protected LocalDiveLogStore store;

    protected DiveComputerStandIn computer(DiveComputerStandIn.Family family) {
        store = LocalDiveLogStore.getInstance();
        store.loadLocalLogs(app);
        DiveLogGlobals.logCache = store;
        // stay connected between downloads
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("device_manage_autodisconnect", false).apply();
        DiveComputerStandIn computer = new DiveComputerStandIn("00:11:22:33:44:77", family);
        connect(DcBuddyCommunicationManager.getInstance(), computer);
        return computer;
    }

    /** Presses "all" or "new" on the download screen for the device and returns the logs it stored. */
    protected List<DiveLogHeader> download(DeviceCatalog.DeviceType device, boolean onlyNew, long millis) {
        AppPreferences.saveRecentDevice(device, app);
        int before = store.getHeaderCount();
        DownloadFragment2 screen = show(new DownloadFragment2());
        Button button = screen.getView().findViewById(onlyNew ? R.id.btn_download_new : R.id.btn_download_all);
        button.performClick();
        run(millis);
        store.loadLocalLogs(app);
        List<DiveLogHeader> stored = new ArrayList<>();
        for (int i = before; i < store.getHeaderCount(); i++) {
            stored.add(store.loadHeader(app, i));
        }
        return stored;
    }

    protected static void run(long millis) {
        BuddyHost.run(millis);
    }

    protected static void put16(byte[] b, int i, int v) {
        BlueBuddyStandIn.put16(b, i, v);
    }
}

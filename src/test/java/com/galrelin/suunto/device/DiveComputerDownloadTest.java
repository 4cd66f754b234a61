package com.galrelin.suunto.device;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;
import com.galrelin.common.bluebuddyapp.AppPreferences;
import com.galrelin.common.bluebuddyapp.dcdownload.DeviceCatalog.DeviceType;
import com.galrelin.common.bluebuddyapp.download.DiveComputerFamiliesTest;
import com.galrelin.common.bluebuddyapp.download.SuuntoDownloadTest;
import com.galrelin.common.bluebuddyapp.log.LocalDiveLogStore;
import com.galrelin.divecomputertraining.suunto.R;

import org.junit.Test;

import java.util.function.Consumer;

import stubbuddy.BuddyHost;
import stubbuddy.DiveComputerStandIn;
import stubbuddy.DiveComputerStandIn.Family;

import static org.junit.Assert.assertEquals;

public class DiveComputerDownloadTest extends DeviceTestBase {
    private final LocalDiveLogStore store = LocalDiveLogStore.getInstance();

    /** Dive list, add, download: presses "all" or "new" for the device and returns how many logs were stored. */
    private int download(DeviceType device, boolean onlyNew) throws Exception {
        AppPreferences.saveRecentDevice(device, app);
        int before = store.getHeaderCount();
        Activity screen = openDownload();
        screen.findViewById(onlyNew ? R.id.btn_download_new : R.id.btn_download_all).performClick();
        BuddyHost.run(30000);
        return store.getHeaderCount() - before;
    }

    private DiveComputerStandIn plugIn(int n, Family family, Consumer<DiveComputerStandIn> image) {
        DiveComputerStandIn computer = new DiveComputerStandIn("00:11:22:33:44:7" + n, family);
        image.accept(computer);
        BuddyHost.connect(DcBuddyCommunicationManager.getInstance(), computer);
        return computer;
    }

    @Test
    public void eachFamilyDownloadsThroughTheDcBuddyAndNewOnlyStopsAtTheLastFingerprint() throws Exception {
        // stay connected between downloads
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("device_manage_autodisconnect", false).apply();
        DiveComputerStandIn suunto = plugIn(0, Family.SuuntoNew, c -> {
            c.model = 18;
            c.memory = SuuntoDownloadTest.image(0x260, 2);
        });
        assertEquals(2, download(DeviceType.SuuntoD9, false));
        suunto.memory = SuuntoDownloadTest.image(0x200, 3);
        assertEquals(1, download(DeviceType.SuuntoD9, true));

        Object[][] families = {
                {Family.SuuntoOld, DeviceType.SuuntoVyper, (Consumer<DiveComputerStandIn>) DiveComputerFamiliesTest::suuntoOldImage},
                {Family.Oceanic, DeviceType.OceanicVeo2, (Consumer<DiveComputerStandIn>) DiveComputerFamiliesTest::oceanicImage},
                {Family.Veo250, DeviceType.OceanicVeo250, (Consumer<DiveComputerStandIn>) DiveComputerFamiliesTest::veo250Image},
                {Family.MaresPuck, DeviceType.MaresPuck, (Consumer<DiveComputerStandIn>) DiveComputerFamiliesTest::maresPuckImage},
                {Family.MaresPuck2, DeviceType.MaresPuck2, (Consumer<DiveComputerStandIn>) DiveComputerFamiliesTest::maresPuck2Image},
                // the Oceanic log header gives the same data pages under this model's layout
                {Family.AltMaresPuck, DeviceType.AerisAtmosAi, (Consumer<DiveComputerStandIn>) c -> {
                    DiveComputerFamiliesTest.oceanicImage(c);
                    c.memory[8] = 0x42; c.memory[9] = 0x44; // model
                }},
        };
        for (int i = 0; i < families.length; i++) {
            DcBuddyCommunicationManager.getInstance().disconnect();
            BuddyHost.idle(100);
            @SuppressWarnings("unchecked")
            Consumer<DiveComputerStandIn> image = (Consumer<DiveComputerStandIn>) families[i][2];
            plugIn(i + 1, (Family) families[i][0], image);
            assertEquals(String.valueOf(families[i][0]), 1, download((DeviceType) families[i][1], false));
        }
    }
}

/*
 * Downloads dive logs from a BlueBuddyStandIn into the local logbook through the app's download
 * screen, in the all, new and date-range modes. Logs are fed to buddy as pressure samples before
 * or between downloads. Each press waits on BuddyHost for the work the button starts, and then the
 * store singleton is read back. The store is emptied before each test, and the default time zone
 * is restored after each test because one test moves it.
 */
package com.galrelin.suunto.device;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.galrelin.common.bluebuddy.communication.bluebuddy.BuddyCommsService;
import com.galrelin.common.bluebuddyapp.log.LocalDiveLogStore;
import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.divecomputertraining.suunto.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.TimeZone;

import stubbuddy.BlueBuddyStandIn;
import stubbuddy.BuddyHost;

import static org.junit.Assert.assertEquals;

public class BlueBuddyDownloadTest extends DeviceTestBase {

    /** A log of pressure samples: the surface, 2 m, the given depth, 4 m. */
    private void addLog(long secondsSince2000, int metres) {
        // Pressures scale from the default site's surface pressure and water density by the same
        // factor. The third sample is therefore the given depth, and it is the profile's maximum
        // when it is over 4 m; for 10 the expected depth is 10.
        DiveSite site = new DiveSite();
        int surface = Math.round(site.getPressureAtElevation() * 980.66504f);
        float perMetre = site.getWaterDensity() * 980.66504f;
        buddy.logs.add(new BlueBuddyStandIn.Log(secondsSince2000, new int[][] {{surface, 240},
                {surface + Math.round(2 * perMetre), 230}, {surface + Math.round(metres * perMetre), 210},
                {surface + Math.round(4 * perMetre), 220}}));
    }

    /** The store is one object per process: each test starts from an empty logbook (the app's "delete all"). */
    @Before
    public void emptyLogbook() {
        // Closing before opening drops the logs an earlier test left in the shared store.
        LocalDiveLogStore.getInstance().closeStore(app);
        LocalDiveLogStore.getInstance().openStore(app);
    }

    /**
     * This is read when JUnit creates the test instance, before any test changes the zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static void press(Activity screen, int button, long millis) {
        screen.findViewById(button).performClick();
        // Each button's wait fits its job: 20000 ms for fetching logs, 2000 ms for listing or an
        // empty device, and 100 ms for opening the range controls.
        BuddyHost.idle(millis);
    }

    @Test
    public void allAndNewDownloadsLandInTheLocalStore() throws Exception {
        // stay connected between downloads
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("device_manage_autodisconnect", false).apply();
        // Fields 1 and 2 become the dive's sci_diver value, joined with a space.
        buddy.setField(1, "Ann");
        buddy.setField(2, "Lee");
        // Start times count seconds from the year 2000, and each log added later has a larger
        // value.
        addLog(700000000L, 10); // 2022-03-07
        addLog(700100000L, 12); // 2022-03-09
        BuddyHost.connect(BuddyCommsService.getInstance(), buddy);
        LocalDiveLogStore store = LocalDiveLogStore.getInstance();

        press(openDownload(), R.id.btn_download_all, 20000);
        assertEquals(2, store.getHeaderCount());
        // Index 0 is the 10 m log, the first one added.
        DiveLogHeader dive = store.loadHeader(app, 0);
        assertEquals(10f, dive.getProfile().getDepth(), 0.05f);
        assertEquals("Ann Lee", dive.getUserDataField("sci_diver"));
        assertEquals(21.0f, dive.getUserData().getWaterTemp(), 0.01f);
        assertEquals(DiveLogPrefs.loadDefaultGearSet(app).airMix, dive.getProfile().getTank(0).o2Fraction, 0.001f);

        // Two newer logs: "new" lists only those, and the one ticked is fetched.
        addLog(700300000L, 16); // 2022-03-11
        addLog(700400000L, 18); // 2022-03-12
        Activity download = openDownload();
        // New means after the last download, so only the two logs added since then are listed.
        press(download, R.id.btn_download_new, 2000);
        ListView listed = download.findViewById(R.id.list_logs);
        assertEquals(2, listed.getAdapter().getCount());
        // Row 1 is the later of the two, the 18 m log, and it lands at store index 2 after the
        // first two.
        listed.setItemChecked(1, true);
        press(download, R.id.btn_get, 20000);
        assertEquals(3, store.getHeaderCount());
        assertEquals(18f, store.loadHeader(app, 2).getProfile().getDepth(), 0.05f);
    }

    @Test
    public void aDateRangePickedOnTheScreenLandsInTheStoreAndTheList() throws Exception {
        // The range's day bounds are set on the local clock: make it 15:00 there, an afternoon hour.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
        // Example: at 09 UTC the zone becomes GMT+6, which makes the local hour 15 on every run.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 15 - utcHour)));
        // The four logs bracket the range: one just before its first day, two inside at its edges,
        // and one just after its last day.
        addLog(700000000L, 10); // 2022-03-07 20:26:40
        addLog(700034400L, 12); // 2022-03-08 06:00
        addLog(700430400L, 16); // 2022-03-12 20:00
        addLog(700466400L, 18); // 2022-03-13 06:00
        BuddyHost.connect(BuddyCommsService.getInstance(), buddy);
        LocalDiveLogStore store = LocalDiveLogStore.getInstance();

        // 2022-03-08 to 2022-03-12, whole days: exactly the two logs in the range are fetched
        Activity download = openDownload();
        // This first press opens the range controls. The second press, after both dates are
        // picked, starts the fetch.
        press(download, R.id.btn_download_range, 100);
        pickDate(download, R.id.btn_date_from, 8);
        pickDate(download, R.id.btn_date_to, 12);
        press(download, R.id.btn_download_range, 20000);
        assertEquals(2, store.getHeaderCount());
        // Both edge logs are kept, so the whole-day bounds are inclusive at both ends.
        assertEquals("2022-03-08 06:00", store.loadHeader(app, 0).getDiveDate().formatWith("yyyy-MM-dd HH:mm"));
        assertEquals("2022-03-12 20:00", store.loadHeader(app, 1).getDiveDate().formatWith("yyyy-MM-dd HH:mm"));
        // The dive list shows the same two entries as the store.
        ListView dives = openDiveList().findViewById(android.R.id.list);
        assertEquals(2, dives.getAdapter().getCount());
    }

    @Test
    public void allOnADeviceWithoutLogsSaysNoNewLogsAndLaterDownloadsStillWork() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("device_manage_autodisconnect", false).apply();
        BuddyHost.connect(BuddyCommsService.getInstance(), buddy);
        press(openDownload(), R.id.btn_download_all, 2000);
        // An empty device gives the no-new toast, and the link stays usable for the next download
        // below.
        assertEquals(app.getString(R.string.toast_download_no_new), ShadowToast.getTextOfLatestToast());

        addLog(700000000L, 10); // 2022-03-07 20:26:40
        press(openDownload(), R.id.btn_download_all, 20000);
        LocalDiveLogStore store = LocalDiveLogStore.getInstance();
        assertEquals(1, store.getHeaderCount());
        assertEquals("2022-03-07 20:26", store.loadHeader(app, 0).getDiveDate().formatWith("yyyy-MM-dd HH:mm"));
    }

    private static void pickDate(Activity screen, int button, int dayOfMarch2022) {
        screen.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MARCH is month index 2, the zero-based form that DatePicker takes.
        picker.updateDate(2022, Calendar.MARCH, dayOfMarch2022);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BuddyHost.idle(100);
    }
}

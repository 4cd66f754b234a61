/*
 * Covers the scientific-mode upload to the dso stub in two ways. In the first test, the app finds
 * that the device is unknown, the approval request screen is filled and submitted, and once the
 * stub approves the device, one log is uploaded from its viewer. The second test grants approval
 * directly through DsoServiceClient and uses the dive list's upload-all twice. Every upload is
 * detected by the log gaining a dso_log_id user-data field, which the test then looks up on the
 * stub.
 */
package com.galrelin.suunto.divelog;

import android.app.Activity;
import android.graphics.PointF;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.galrelin.common.bluebuddyapp.ServerLoginTest.Answer;
import com.galrelin.common.bluebuddyapp.log.LocalDiveLogStore;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.activities.DiveLogCompoundActivity;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.dsocloud.activities.DsoRequestApprovalActivity;
import com.galrelin.common.dsocloud.fragments.DsoRequestFieldsFragment;
import com.galrelin.common.dsocloud.model.DsoServiceClient;
import com.galrelin.divecomputertraining.suunto.R;
import com.galrelin.suunto.activities.SuuntoDiveListActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Calendar;

import static com.galrelin.suunto.divelog.ShareFromLogTest.share;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scientific mode: a device's approval is requested, then logs go to the DSO cloud (one from its viewer, all new ones from the dive list). */
public class DsoCloudTest extends DiveLogJobTest {

    /** The store is one object per process: each test starts from an empty logbook. */
    @Before
    public void emptyLogbook() {
        // Closing and reopening the store between tests keeps the header indexes 0 to 2 read at
        // the end of the upload-all test pointing at that test's three logs.
        DiveLogGlobals.logCache.closeStore(RuntimeEnvironment.getApplication());
        DiveLogGlobals.logCache.openStore(RuntimeEnvironment.getApplication());
    }

    /** Settings' scientific-mode switch turned on, as the user does. */
    private static void scientificMode() {
        PreferenceFragment prefs = content(openSettings());
        SwitchPreference scientific = (SwitchPreference) prefs.findPreference("com.galrelin.dsocloud.scientific_mode");
        // The change listener runs the app's reaction to the switch; setChecked then stores the
        // new value, which calling the listener alone does not do.
        scientific.getOnPreferenceChangeListener().onPreferenceChange(scientific, true);
        scientific.setChecked(true);
    }

    private static DiveLogHeader scientificLog(String name, String device, int hoursLater) {
        DiveLogHeader log = storeLog(name, 40, 18);
        // hoursLater shifts the dive time, so a log stored with 2 starts two hours after one
        // stored with 0.
        log.getDiveDate().addToField(Calendar.HOUR_OF_DAY, hoursLater);
        // The device fields make this a device log; the tests approve that device under the same
        // address in lower case without colons, so AA:BB:CC:00:11:22 goes with aabbcc001122.
        log.setUserDataField("bb_device_id", device);
        log.setUserDataField("bb_device_name", "Buddy");
        log.setUserDataField("bb_device_type", "GalreLin-bluebuddy");
        log.setUserDataField("sci_diver", "Ann Lee");
        log.getProfile().setPoints(Arrays.asList(new PointF(0, 0), new PointF(0.5f, 1), new PointF(1, 0)));
        assertTrue(DiveLogGlobals.logCache.removeHeader(RuntimeEnvironment.getApplication(), log));
        return log;
    }

    @Test
    public void approvalRequestThenUploadOneLog() throws Exception {
        int lab = dso.addOrganization("Marine Lab", null);
        scientificMode();

        DiveLogHeader first = scientificLog("Transect A", "AA:BB:CC:00:11:22", 0);
        final DiveLogCompoundActivity viewer = openFirstLog().get();

        // the device is not known to any organization: the app offers its approval request
        share(viewer, viewer.getString(R.string.action_dso_upload_share));
        // The registration entry appears in a fragment that shows up asynchronously; returning
        // null while the fragment or its act_register entry is absent keeps await waiting.
        Preference register = await(() -> {
            PreferenceFragment groups = (PreferenceFragment) viewer.getFragmentManager().findFragmentById(R.id.frag_submit_group);
            return groups == null ? null : groups.findPreference("act_register");
        });
        // The entry's own intent starts the request screen, which is built by hand since nothing
        // launches it in the test.
        Activity request = Robolectric.buildActivity(DsoRequestApprovalActivity.class, register.getIntent()).setup().get();
        pump();
        DsoRequestFieldsFragment fields = (DsoRequestFieldsFragment) request.getFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) fields.findPreference("personal_email")).setText("ann@lab.example");
        ((EditTextPreference) fields.findPreference("personal_phone")).setText("555");
        fields.setOrganization(lab, "Marine Lab");
        shadowOf(request).clickMenuItem(R.id.menuitem_submit);
        pump();
        // Approval can only succeed once the submitted request has reached the stub, so approve is
        // retried until it returns true.
        await(() -> dso.approve("aabbcc001122") ? true : null); // the lab's administrator approves it

        // one log
        share(viewer, viewer.getString(R.string.action_dso_upload_share));
        // The upload ends by storing the server's id in the log's dso_log_id field, so waiting for
        // that field waits for the upload.
        String firstId = await(() -> first.getUserDataField("dso_log_id"));
        assertEquals("Ann", dso.uploadedLog(firstId).get("first_name"));
    }

    @Test
    public void uploadAllNewLogsFromTheDiveList() throws Exception {
        int lab = dso.addOrganization("Reef Survey", null);
        scientificMode();
        Answer<Void> requested = new Answer<>(); // this device's approval, asked and granted
        DsoServiceClient.getInstance().requestDeviceApproval("aabbcc003344", "Buddy", 1, "bo@lab.example",
                "Bo", "Ray", "555", null, lab, -1, requested);
        requested.await();
        assertTrue(dso.approve("aabbcc003344"));

        // Stored first, so it is header 0 in the final checks and must stay without a dso_log_id.
        storeLog("Shore dive", 30, 9); // a manual log: no device, so not for the DSO cloud
        DiveLogHeader first = scientificLog("Transect B", "AA:BB:CC:00:33:44", 0);
        ActivityController<SuuntoDiveListActivity> list = Robolectric.buildActivity(SuuntoDiveListActivity.class).setup();
        pump();
        shadowOf(list.get()).clickMenuItem(R.id.item_upload_all);
        String firstId = await(() -> first.getUserDataField("dso_log_id"));

        // a later dive stored afterwards; back on the list, upload all new logs again
        DiveLogHeader second = scientificLog("Transect C", "AA:BB:CC:00:33:44", 2);
        // Pausing and resuming brings the list back with the log stored while it was showing,
        // before upload all is tapped again.
        list.pause().resume();
        pump();
        shadowOf(list.get()).clickMenuItem(R.id.item_upload_all);
        String secondId = await(() -> second.getUserDataField("dso_log_id"));
        pump();

        assertEquals("Transect B", dso.uploadedLog(firstId).get("title"));
        assertEquals("Transect C", dso.uploadedLog(secondId).get("title"));
        // Reloaded from storage, so the checks below read the ids the upload saved rather than
        // headers held in memory.
        LocalDiveLogStore.getInstance().loadLocalLogs(RuntimeEnvironment.getApplication()); // as stored
        assertNull(DiveLogGlobals.logCache.loadHeader(RuntimeEnvironment.getApplication(), 0).getUserDataField("dso_log_id"));
        assertEquals(firstId, DiveLogGlobals.logCache.loadHeader(RuntimeEnvironment.getApplication(), 1).getUserDataField("dso_log_id"));
        assertEquals(secondId, DiveLogGlobals.logCache.loadHeader(RuntimeEnvironment.getApplication(), 2).getUserDataField("dso_log_id"));
    }
}

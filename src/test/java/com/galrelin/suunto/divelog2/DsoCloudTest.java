package com.galrelin.suunto.divelog2;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.activities.DiveLogCompoundActivity;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.dsocloud.activities.DsoRequestApprovalActivity;
import com.galrelin.common.dsocloud.fragments.DsoRequestFieldsFragment;
import com.galrelin.divecomputertraining.suunto.R;
import com.galrelin.suunto.activities.SuuntoSettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

import static com.galrelin.suunto.divelog2.ShareFromLogTest.share;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scientific mode: a device's approval is requested, then a log goes to the DSO cloud. */
public class DsoCloudTest extends DiveLogJobTest {

    private static DiveLogHeader scientificLog(String name) {
        DiveLogHeader log = storeLog(name, 40, 18);
        log.setUserDataField("bb_device_id", "AA:BB:CC:00:11:22");
        log.setUserDataField("bb_device_name", "Buddy");
        log.setUserDataField("bb_device_type", "GalreLin-bluebuddy");
        log.setUserDataField("sci_diver", "Ann Lee");
        log.getProfile().setPoints(Arrays.asList(new PointF(0, 0), new PointF(0.5f, 1), new PointF(1, 0)));
        assertTrue(DiveLogGlobals.logCache.removeHeader(RuntimeEnvironment.getApplication(), log));
        return log;
    }

    /** Waits for the DSO client's answers, which arrive from its own thread. */
    private static <T> T await(java.util.concurrent.Callable<T> found) throws Exception {
        for (int i = 0; i < 300; i++) {
            T value = found.call();
            if (value != null) return value;
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        throw new AssertionError("no answer");
    }

    @Test
    public void approvalRequestThenUploadOneLog() throws Exception {
        int lab = dso.addOrganization("Marine Lab", null);
        Activity settings = Robolectric.buildActivity(SuuntoSettingsActivity.class).setup().get();
        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreference scientific = (SwitchPreference) prefs.findPreference("com.galrelin.dsocloud.scientific_mode");
        scientific.getOnPreferenceChangeListener().onPreferenceChange(scientific, true);
        scientific.setChecked(true);

        DiveLogHeader first = scientificLog("Transect A");
        final DiveLogCompoundActivity viewer = openFirstLog().get();

        // the device is not known to any organization: the app offers its approval request
        share(viewer, viewer.getString(R.string.action_dso_upload_share));
        Preference register = await(() -> {
            PreferenceFragment groups = (PreferenceFragment) viewer.getFragmentManager().findFragmentById(R.id.frag_submit_group);
            return groups == null ? null : groups.findPreference("act_register");
        });
        Activity request = Robolectric.buildActivity(DsoRequestApprovalActivity.class, register.getIntent()).setup().get();
        settle();
        DsoRequestFieldsFragment fields = (DsoRequestFieldsFragment) request.getFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) fields.findPreference("personal_email")).setText("ann@lab.example");
        ((EditTextPreference) fields.findPreference("personal_phone")).setText("555");
        fields.setOrganization(lab, "Marine Lab");
        shadowOf(request).clickMenuItem(R.id.menuitem_submit);
        settle();
        await(() -> dso.approve("aabbcc001122") ? true : null); // the lab's administrator approves it

        // one log
        share(viewer, viewer.getString(R.string.action_dso_upload_share));
        String firstId = await(() -> first.getUserDataField("dso_log_id"));
        assertEquals("Ann", dso.uploadedLog(firstId).get("first_name"));
    }
}

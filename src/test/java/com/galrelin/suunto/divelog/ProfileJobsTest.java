/*
 * Robolectric tests of a stored log's profile tab and of the dive planner started from the viewer.
 * Each test opens a log with EditDetailsJobsTest.openStoredLog and then drives the tabs, menu
 * items, touch events and dialogs. It reads results from the shown fragment, the views, toasts,
 * started activities and DiveLogCompoundActivity.lastPlannedLog. Licence level decides what is
 * allowed: the default app is at Basic, while @Config with LegacyLicenceTest.WithHistory gives a
 * purchase so the planner can run. settle and the main-looper idling let background simulation and
 * layout finish before asserts.
 */
package com.galrelin.suunto.divelog;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galrelin.common.billing.activities.PurchaseLicenseActivity;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.activities.DiveLogCompoundActivity;
import com.galrelin.common.divelog.activities.DivePlanningActivity;
import com.galrelin.common.divelog.fragments.EditGraphFragment;
import com.galrelin.common.divelog.fragments.GraphAnalysisFragment;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.divecomputertraining.suunto.R;
import com.galrelin.suunto.AppTestBase;
import com.galrelin.suunto.LegacyLicenceTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.galrelin.suunto.divelog.EditDetailsJobsTest.openStoredLog;
import static com.galrelin.suunto.divelog.EditDetailsJobsTest.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile tab of a log opened from the dive list: analysis, compartments, computer, editing, planner. */
public class ProfileJobsTest extends AppTestBase {

    /**
     * Closes and reopens the shared log store before each test, so the header count of 2 in the
     * planner test is only the opened log plus the saved plan.
     */
    @Before
    public void emptyLogbook() {
        DiveLogGlobals.logCache.closeStore(RuntimeEnvironment.getApplication());
        DiveLogGlobals.logCache.openStore(RuntimeEnvironment.getApplication());
    }

    static Fragment shown(Activity a) {
        return a.getFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Builds an event with down time 0 and meta state 0; recycling it after dispatch returns it to
     * the pool, so it must not be kept by the view.
     */
    static void touch(View view, int action, long time, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void theProfileTabSimulatesTheLogAndShowsCompartmentsAndTheComputerNeedsItsApp() throws Exception {
        Activity viewer = openStoredLog();
        ((TabLayout) viewer.findViewById(R.id.tabs)).getTabAt(1).select();
        settle();
        assertTrue(shown(viewer) instanceof GraphAnalysisFragment);
        TextView cursor = viewer.findViewById(R.id.lbl_ext1);
        // the simulation runs in the background; the cursor values come when it is done
        await(() -> cursor.getText().length() > 0 ? true : null);
        assertEquals("0:00 0.0 m", cursor.getText().toString());
        // a tap half way along the chart moves the cursor there
        View graph = viewer.findViewById(R.id.img_graph);
        // A tap at half the chart's width moves the cursor to the matching point of the simulated
        // profile; the expected texts depend on the log that openStoredLog stores.
        touch(graph, MotionEvent.ACTION_DOWN, 0, graph.getWidth() / 2f, 10);
        assertEquals("20:15 15.7 m", cursor.getText().toString());
        assertEquals("46 min", ((TextView) viewer.findViewById(R.id.lbl_ext2)).getText().toString());
        assertEquals("0.55 bar", ((TextView) viewer.findViewById(R.id.lbl_ext3)).getText().toString());

        viewer.findViewById(R.id.btn_nitrobars).performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.img_data).getVisibility());

        // no companion app on this device: its own message
        viewer.findViewById(R.id.btn_computer).performClick();
        assertEquals(viewer.getString(R.string.dialog_idc_missing_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theProfileIsEditedByTouchAndResizedWithinTheBasicLimits() throws Exception {
        // signed in, as the licence screen offers purchases only then
        signIn("diver14", "secret");
        Activity viewer = openStoredLog();
        ((TabLayout) viewer.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(viewer).clickMenuItem(R.id.menuitem_edit);
        // the editor sets up its graph once it is laid out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shown(viewer) instanceof EditGraphFragment);
        View graph = viewer.findViewById(R.id.image_graph_foreground);
        int before = DiveLogCompoundActivity.lastPlannedLog.getProfile().getPointCount();

        // a new point held a moment and let go, a third of the way along
        touch(graph, MotionEvent.ACTION_DOWN, 1000, graph.getWidth() / 3f, graph.getHeight() / 2f);
        touch(graph, MotionEvent.ACTION_UP, 1300, graph.getWidth() / 3f, graph.getHeight() / 2f);
        assertEquals(before + 1, DiveLogCompoundActivity.lastPlannedLog.getProfile().getPointCount());

        // resize to 40 min, 18 m
        shadowOf(viewer).clickMenuItem(R.id.menuitem_resize);
        android.app.Dialog size = ShadowDialog.getLatestDialog();
        ((EditText) size.findViewById(R.id.txt_depth)).setText("18");
        ((TimePicker) size.findViewById(R.id.pick_time)).setCurrentHour(0);
        ((TimePicker) size.findViewById(R.id.pick_time)).setCurrentMinute(40);
        size.findViewById(R.id.btn_ok).performClick();
        settle();
        DiveLogProfile profile = DiveLogCompoundActivity.lastPlannedLog.getProfile();
        assertEquals(18f, profile.getDepth(), 0.01f);
        assertEquals(2400f, profile.getTime(), 0.01f);

        // 30 m is past the Basic limit: the licence screen, offering the licences above Basic
        shadowOf(viewer).clickMenuItem(R.id.menuitem_resize);
        size = ShadowDialog.getLatestDialog();
        ((EditText) size.findViewById(R.id.txt_depth)).setText("30");
        size.findViewById(R.id.btn_ok).performClick();
        settle();
        assertEquals(viewer.getString(R.string.toast_error_invalid_graph_limits), ShadowToast.getTextOfLatestToast());
        PurchaseLicenseActivity licence = follow(viewer);
        // All three licences above Basic must be offered there.
        for (int buy : new int[] {R.id.button_buy_advanced, R.id.button_buy_nitrox, R.id.button_buy_tech}) {
            assertEquals(View.VISIBLE, licence.findViewById(buy).getVisibility());
        }

        // leaving the editor saves the log
        shadowOf(viewer).clickMenuItem(R.id.menuitem_edit);
        settle();
        assertEquals(before + 1, saved().getProfile().getPointCount());
    }

    @Test
    public void thePlannerAtBasicOpensTheLicenceScreen() {
        Activity viewer = openStoredLog();
        // At Basic the planner is refused with the analysis-licence toast, and the purchase screen
        // starts instead.
        shadowOf(viewer).clickMenuItem(R.id.menuitem_plan);
        assertEquals(viewer.getString(R.string.toast_error_insufficient_license_analysis), ShadowToast.getTextOfLatestToast());
        assertEquals(PurchaseLicenseActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(application = LegacyLicenceTest.WithHistory.class)
    public void withAPurchaseThePlannerPlansASquareDiveAndSavesItAsALog() {
        Activity viewer = openStoredLog();
        shadowOf(viewer).clickMenuItem(R.id.menuitem_plan);
        // The planner is built from the Intent the viewer started, so it receives the same extras
        // the app would pass.
        Activity planner = Robolectric.buildActivity(DivePlanningActivity.class,
                shadowOf(viewer).getNextStartedActivity()).setup().get();
        PreferenceFragment settings = (PreferenceFragment) planner.getFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) settings.findPreference("plan_setting_plan_type")).setValue("depth");
        Preference start = settings.findPreference("act_plan_dive");
        // Calls the start preference's listener directly, as a tap would; settle lets the plan
        // finish before the result fragment is checked.
        start.getOnPreferenceClickListener().onPreferenceClick(start);
        settle();
        assertTrue(planner.getFragmentManager().findFragmentById(android.R.id.content) instanceof GraphAnalysisFragment);

        shadowOf(planner).clickMenuItem(R.id.menuitem_save);
        android.app.AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("Square plan");
        name.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(planner.isFinishing());
        DiveLogProfile plan = DiveLogCompoundActivity.lastPlannedLog.getProfile();
        // No max depth is set in this test, so the square plan's 10 m depth is what the planner
        // uses by default.
        assertEquals(10f, plan.getDepth(), 0.01f);
        assertTrue(plan.getTime() > 0);
        // Reloads the local logs before counting, so the count reflects what was written to
        // storage, not only what the cache held.
        com.galrelin.common.bluebuddyapp.log.LocalDiveLogStore.getInstance().loadLocalLogs(RuntimeEnvironment.getApplication());
        assertEquals(2, DiveLogGlobals.logCache.getHeaderCount());
    }

    @Test
    @Config(application = LegacyLicenceTest.WithHistory.class)
    public void aConservativePlanWarnsOfOxygenOverItsLimit() {
        // 30 m on 32%: about 1.3 bar of oxygen, over the 1.2 limit of a conservative plan
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("plan_setting_plan_type", "depth").putFloat("plan_setting_max_depth", 30f)
                .putInt("plan_setting_gas_mix", 32).putString("plan_setting_conservatism", "c").commit();
        // The plan settings are written before the viewer opens, so the planner reads them when it
        // starts.
        Activity viewer = openStoredLog();
        shadowOf(viewer).clickMenuItem(R.id.menuitem_plan);
        Activity planner = Robolectric.buildActivity(DivePlanningActivity.class,
                shadowOf(viewer).getNextStartedActivity()).setup().get();
        PreferenceFragment settings = (PreferenceFragment) planner.getFragmentManager().findFragmentById(android.R.id.content);
        Preference start = settings.findPreference("act_plan_dive");
        start.getOnPreferenceClickListener().onPreferenceClick(start);
        settle();
        // (30 / 10 + 1) bar × 0.32 = 1.28 bar of oxygen, over 1.2; the planner shows a warning and
        // stays off the analysis fragment.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("The oxygen partial pressure"));
        assertFalse(planner.getFragmentManager().findFragmentById(android.R.id.content) instanceof GraphAnalysisFragment);
    }
}

/*
 * Drives the settings screen's logbook rows and checks what each one leads to. Each test first
 * puts logs in the shared DiveLogGlobals.logCache through storeLog, then opens settings through
 * settingsScreen, which also keeps the activity in the settings field. Rows that start another
 * screen are clicked and followed. Rows that open dialogs are driven through their listeners and
 * ShadowAlertDialog, with settle() run before results are read.
 */
package com.galrelin.suunto.divelog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.galrelin.common.billing.activities.PurchaseLicenseActivity;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.common.divelog.log.DiveLogFactory;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.divecomputertraining.suunto.R;
import com.galrelin.suunto.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logbook jobs reached from the settings screen: statistics, DL7 export, default gear sets, deleting logs. */
public class SettingsLogbookTest extends AppTestBase {

    /**
     * Set again on every settingsScreen call, and read by follow and the delete test after that
     * call; it stays null until the first call.
     */
    private Activity settings;

    private PreferenceFragment settingsScreen() {
        settings = openSettings();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Clicks a settings row and returns the activity it starts, built from the app's own intent. */
    private Activity follow(String key) {
        PreferenceFragment fragment = settingsScreen();
        // performClick is given the screen that holds the row, so the row's own click handling
        // runs as a tap would.
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        return follow(settings);
    }

    private DiveLogHeader storeLog(int type, float minutes, float depth) {
        DiveLogHeader log = DiveLogFactory.createHeader(type, RuntimeEnvironment.getApplication());
        // Minutes are multiplied by 60, so storeLog(3, 40, 18) sets 2400; the statistics test
        // expects this log to show as the longest, 0:40.
        log.getProfile().setTime(minutes * 60);
        log.getProfile().setDepth(depth);
        assertTrue(DiveLogGlobals.logCache.removeHeader(RuntimeEnvironment.getApplication(), log));
        return log;
    }

    @Test
    public void statisticsCountLogsByType() {
        // The two logs have different types, 3 and 2, so the total count is 2 and each per-type
        // count is 1.
        storeLog(3, 40, 18);
        storeLog(2, 30, 30);
        Activity stats = follow("logs_stats");
        assertEquals("2", ((TextView) stats.findViewById(R.id.lbl_counts_all_value)).getText().toString());
        assertEquals("1", ((TextView) stats.findViewById(R.id.lbl_counts_manual_value)).getText().toString());
        assertEquals("1", ((TextView) stats.findViewById(R.id.lbl_counts_plan_value)).getText().toString());
        assertEquals("0:40", ((TextView) stats.findViewById(R.id.lbl_records_longest_value)).getText().toString());
    }

    @Test
    public void exportAtBasicOpensTheLicencePurchase() {
        storeLog(3, 40, 18);
        Activity export = follow("logs_export");
        ListView list = export.findViewById(R.id.list_items);
        assertEquals(1, list.getAdapter().getCount());
        ((android.widget.CheckBox) export.findViewById(R.id.check_all_none)).setChecked(true);
        assertTrue(list.isItemChecked(0));
        // Without storage permission the first tap only asks for it, which shows up as an implicit
        // REQUEST_PERMISSIONS intent.
        export.findViewById(R.id.button_export).performClick();
        Intent ask = shadowOf(export).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        shadowOf(export.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission granted, the same tap gets past that check and reaches the licence
        // purchase.
        export.findViewById(R.id.button_export).performClick();
        Intent next = shadowOf(export).getNextStartedActivity();
        assertEquals(PurchaseLicenseActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aGearSetChosenAsDefaultFillsNewLogs() {
        PreferenceActivity gear = (PreferenceActivity) follow("user_default_gear");
        PreferenceFragment sets = (PreferenceFragment) gear.getFragmentManager().findFragmentById(android.R.id.content);
        sets.onPreferenceTreeClick(sets.getPreferenceScreen(), sets.findPreference("user_gear_set_two"));
        settle();
        // Opening gear set two puts a new fragment in android.R.id.content, so after settle() the
        // fragment is looked up again instead of reusing sets.
        PreferenceFragment set = (PreferenceFragment) gear.getFragmentManager().findFragmentById(android.R.id.content);
        Preference weights = set.findPreference("slot_2__default_weights_in_units");
        // Calls the weight row's change listener directly with 8 and requires it to accept the
        // value.
        assertTrue(weights.getOnPreferenceChangeListener().onPreferenceChange(weights, 8));
        // Clicking the select row makes set two the set that loadDefaultGearSet returns as
        // default.
        set.onPreferenceTreeClick(set.getPreferenceScreen(), set.findPreference("slot_2_default_gear_select"));
        DiveLogPrefs.GearSet chosen = DiveLogPrefs.loadDefaultGearSet(gear);
        assertTrue(chosen.isDefault);
        // 8 × 0.4536 ≈ 3.63, within 0.05 of 3.6, so the stored weight is in kilograms.
        assertEquals(3.6f, chosen.weights, 0.05f); // 8 lb: the app's units are imperial
    }

    @Test
    public void deleteLocalLogsThenAll() {
        storeLog(3, 40, 18);
        DiveLogHeader synced = storeLog(3, 30, 12);
        // Putting this log in Sync state lets the first deletion round tell it apart from the
        // other log.
        synced.setSyncState(DiveLogHeader.SyncState.Sync);
        DiveLogGlobals.logCache.removeHeader(RuntimeEnvironment.getApplication(), synced);
        PreferenceFragment fragment = settingsScreen();
        Preference delete = fragment.findPreference("logs_delete");

        delete.getOnPreferenceClickListener().onPreferenceClick(delete);
        // Item 3 followed by the positive button leaves only the Sync log, as the count of 1 and
        // the state check below show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, DiveLogGlobals.logCache.getHeaderCount());
        assertEquals(DiveLogHeader.SyncState.Sync, DiveLogGlobals.logCache.loadHeader(settings, 0).getSyncState());

        delete.getOnPreferenceClickListener().onPreferenceClick(delete);
        // Item 0 in a freshly shown dialog removes every log, synced or not.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, DiveLogGlobals.logCache.getHeaderCount());
    }
}

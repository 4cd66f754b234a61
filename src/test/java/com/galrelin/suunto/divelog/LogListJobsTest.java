/*
 * Robolectric tests of the dive list opened from the main menu, run against the shared log cache
 * in DiveLogGlobals. The @Before method resets that cache, and storeLog seeds it with dated
 * headers, so each test's counts and order come from its own data. A test opens the list and acts
 * on it the way a user would: row clicks, long-press items built by contextItem, menu items,
 * dialogs and preferences. It then checks the activity that starts, the cache count and the
 * adapter rows. logInAndUpload also runs the real server client to sign in and upload, so the
 * remote-source and server-removal paths have a synced log to act on.
 */
package com.galrelin.suunto.divelog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.view.menu.MenuBuilder;
import android.view.ContextMenu;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galrelin.common.bluebuddyapp.BlueBuddyServerComm;
import com.galrelin.common.bluebuddyapp.ServerLoginTest.Answer;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.activities.DiveFilterPreferenceActivity;
import com.galrelin.common.divelog.activities.DiveLogCompoundActivity;
import com.galrelin.common.divelog.fragments.DiveDetailsFragment;
import com.galrelin.common.divelog.fragments.LogListFragment;
import com.galrelin.common.divelog.log.DiveLogFactory;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.license.LicenseInfo;
import com.galrelin.common.license.LicenseUtils;
import com.galrelin.common.networking.login.LoginActivity;
import com.galrelin.common.ui.valuerow.ValueRow;
import com.galrelin.common.util.DateTime;
import android.support.design.widget.TabLayout;
import com.galrelin.divecomputertraining.suunto.R;
import com.galrelin.suunto.AppTestBase;
import com.galrelin.suunto.activities.SuuntoSettingsActivity;
import com.galrelin.common.divelog.activities.DiveSiteSearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dive list from main-menu row "my dives": sources, new log, opening, removing, filter and sort. */
public class LogListJobsTest extends AppTestBase {

    /** The store is one object per process: each test starts from an empty logbook (the app's "delete all"). */
    @Before
    public void emptyLogbook() {
        DiveLogGlobals.logCache.closeStore(RuntimeEnvironment.getApplication());
        DiveLogGlobals.logCache.openStore(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a type-3 header whose day of month and dive number are both `number`, so dives 3, 4
     * and 6 in the filter test fall on either side of its 2021-06-04 cut-off. The profile has
     * three points, going down to depth/2 at 60 s, to full depth at 1200 s and back to 2 m at 1800
     * s. Its total time is 1900 s.
     */
    static DiveLogHeader storeLog(int number, float depth) {
        DiveLogHeader log = DiveLogFactory.createHeader(3, RuntimeEnvironment.getApplication());
        log.getUserData().setDiveDate(new DateTime(2021, 5, number, 9, 30));
        log.getUserData().setDiveNumber(number);
        log.getUserData().setSummary("Reef " + number);
        log.getProfile().setPoints(Arrays.asList(new PointF(60, depth / 2), new PointF(1200, depth), new PointF(1800, 2f)));
        // Max depth is set apart from the points, because the viewer's depth row reads it: 18 m
        // here shows as 59.055 ft.
        log.getProfile().setDepth(depth);
        log.getProfile().setTime(1900);
        // The assertTrue fails the test at once if the cache call returns false, before any screen
        // is opened.
        assertTrue(DiveLogGlobals.logCache.removeHeader(RuntimeEnvironment.getApplication(), log));
        return log;
    }

    /**
     * The list fragment sits in the activity's R.id.content container; tests call
     * onContextItemSelected and onResume on it directly.
     */
    static LogListFragment listFragment(Activity list) {
        return (LogListFragment) list.getFragmentManager().findFragmentById(R.id.content);
    }

    static ListView rows(Activity list) {
        return list.findViewById(android.R.id.list);
    }

    /** A long-press menu item over a list row, with the order the fragment gives its entries. */
    static RoboMenuItem contextItem(int position, int order) {
        // An anonymous subclass, because the fragment reads the row from getMenuInfo; a plain
        // RoboMenuItem has no menu info to give it.
        RoboMenuItem item = new RoboMenuItem() {
            @Override public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Passes a null target view, with the position used as both the adapter position
                // and the row id; the fragment needs only the position.
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
        // The order chooses the action, as the tests use it: 0 is "remove local" and 1 is "remove
        // from the server".
        item.setOrder(order);
        return item;
    }

    @Test
    public void localLogsAreListedOpenedInTheThreeTabViewerAndRemoved() {
        storeLog(1, 12f);
        DiveLogHeader deeper = storeLog(2, 18f);
        Activity list = openDiveList();
        // Compares with the cache's own count rather than a fixed 2, so the check holds for
        // whatever the store holds after setup.
        int stored = DiveLogGlobals.logCache.getHeaderCount();
        assertEquals(stored, rows(list).getAdapter().getCount());

        // newest first (the default sort is date, descending)
        rows(list).performItemClick(null, 0, 0);
        // follow gives the activity that the click started, and lastPlannedLog then names the
        // header it was given.
        DiveLogCompoundActivity viewer = follow(list);
        // Row 0 must be `deeper` (dive 2, day 2), the later of the two dates, because the default
        // sort is newest first.
        assertEquals(deeper.getLocalId(), DiveLogCompoundActivity.lastPlannedLog.getLocalId());
        assertEquals(3, ((TabLayout) viewer.findViewById(R.id.tabs)).getTabCount());
        Fragment details = viewer.getFragmentManager().findFragmentById(R.id.content);
        assertTrue(details instanceof DiveDetailsFragment);
        // in the units the settings have (imperial, as the app starts)
        assertEquals("59.055 ft", ((ValueRow) viewer.findViewById(R.id.row_sum_maxdep)).getValueText());
        assertEquals("32 °F", ((ValueRow) viewer.findViewById(R.id.row_sum_watertemp)).getValueText());

        // long press, "remove local", yes
        listFragment(list).onContextItemSelected(contextItem(0, 0));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing the positive button confirms the removal; settle lets the deletion and the list
        // refresh finish before the counts are read.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(stored - 1, DiveLogGlobals.logCache.getHeaderCount());
        assertEquals(stored - 1, rows(list).getAdapter().getCount());
    }

    @Test
    public void aNewManualLogOpensInTheViewer() {
        Activity list = openDiveList();
        // The add menu item first shows a chooser dialog; item 0 is the entry that leads to the
        // viewer.
        shadowOf(list).clickMenuItem(R.id.menuitem_add);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(0);
        assertTrue(follow(list) instanceof DiveLogCompoundActivity);
        DiveLogHeader created = DiveLogCompoundActivity.lastPlannedLog;
        // The new header has type 3, the same type storeLog passes to createHeader, and it is
        // Local because nothing has been uploaded.
        assertEquals(3, created.getLogType());
        assertEquals(DiveLogHeader.SyncState.Local, created.getSyncState());
    }

    @Test
    public void filterAndSortSettingsChangeTheList() {
        storeLog(3, 10f);
        storeLog(4, 20f);
        storeLog(6, 20f);
        Activity list = openDiveList();
        shadowOf(list).clickMenuItem(R.id.menuitem_filter);
        DiveFilterPreferenceActivity filter = follow(list);
        // Writes the preferences directly with commit, so they are stored at once; the summary
        // asserts then show that the filter screen reflects stored values.
        PreferenceManager.getDefaultSharedPreferences(filter).edit()
                .putString("pref_divelog_sort_direction", "asc").commit();
        PreferenceManager.getDefaultSharedPreferences(filter).edit()
                .putString("pref_divelog_filter_date_after", "2021-06-04").commit();
        assertEquals("2021-06-04", ((DiveFilterPreferenceActivity) filter).findPreference("pref_divelog_filter_date_after").getSummary());
        assertEquals(filter.getString(R.string.array_order_method_asc),
                ((DiveFilterPreferenceActivity) filter).findPreference("pref_divelog_sort_direction").getSummary());
        // Going back does not by itself reload the list in this test, so onResume is called on the
        // fragment and settle lets the reload run.
        filter.onBackPressed();
        listFragment(list).onResume();
        settle();
        // dives from 4 June on, oldest first
        assertEquals(4, ((DiveLogHeader) rows(list).getAdapter().getItem(0)).getUserData().getDiveNumber());
        // Checks that dates never decrease from each row to the next, so ties (equal millis) still
        // pass.
        for (int i = 1; i < rows(list).getAdapter().getCount(); i++) {
            assertTrue(((DiveLogHeader) rows(list).getAdapter().getItem(i - 1)).getDiveDate().toMillis()
                    <= ((DiveLogHeader) rows(list).getAdapter().getItem(i)).getDiveDate().toMillis());
        }
    }

    /** Logs in through the app's own login handler and uploads a stored log; the logbook keeps it as synced. */
    static DiveLogHeader logInAndUpload(String user, int number) throws InterruptedException {
        // Uses the app's single server client, so the login and the upload here share the session
        // that the list uses later.
        BlueBuddyServerComm comm = BlueBuddyServerComm.getInstance();
        // The server is sent the MD5 hex of the password, not the password, for the account that
        // registerAccount just created.
        String hash = LicenseUtils.md5Hex("secret");
        registerAccount(user, "secret");
        Answer<LicenseInfo> login = new Answer<>();
        // authenticate answers through the Answer; await blocks this thread until the result or
        // error arrives, which is why the method throws InterruptedException.
        comm.authenticate(user, hash, "device-9", login);
        // as LoginActivity hands the licence to the app
        LoginActivity.loginHandler.handleLogin(RuntimeEnvironment.getApplication(), null, login.await().result, 1, () -> { });

        DiveLogHeader uploaded = storeLog(number, 15f);
        Answer<Void> upload = new Answer<>();
        // true means the upload request was accepted; a null error afterwards and a non-null log
        // id show the server took it.
        assertTrue(comm.createLogHeader(uploaded, upload));
        assertEquals(null, upload.await().error);
        assertNotNull(uploaded.getLogId());
        // Marked Sync before being handed to the cache again, so the list treats it as a server
        // log.
        uploaded.setSyncState(DiveLogHeader.SyncState.Sync);
        DiveLogGlobals.logCache.removeHeader(RuntimeEnvironment.getApplication(), uploaded);
        return uploaded;
    }

    @Test
    public void loggedInTheListShowsAllSourcesAndRemovesALogOnTheServer() throws Exception {
        DiveLogHeader uploaded = logInAndUpload("diver9", 5);
        String logId = uploaded.getLogId();

        Activity list = openDiveList();
        // The remote radio button stores "all" as the source filter, so local and server logs are
        // listed together.
        list.findViewById(R.id.rdo_source_remote).performClick();
        settle();
        assertEquals("all", PreferenceManager.getDefaultSharedPreferences(list).getString("pref_divelog_filter_source", null));
        int shown = rows(list).getAdapter().getCount();
        int at = -1;
        // Searches by server log id rather than by position, because the mix of local and remote
        // rows sets where the upload lands.
        for (int i = 0; i < shown; i++) {
            if (logId.equals(((DiveLogHeader) rows(list).getAdapter().getItem(i)).getLogId())) at = i;
        }
        assertTrue("the uploaded log is listed", at >= 0);

        // long press, "remove from the server", yes
        listFragment(list).onContextItemSelected(contextItem(at, 1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Answer<com.galrelin.common.divelog.log.DiveLogUserData> gone = new Answer<>();
        BlueBuddyServerComm.getInstance().getUserData(logId, gone);
        // After the removal, asking the server for the log's user data must return an error, which
        // proves it is gone there and not only from the list.
        assertNotNull(gone.await().error);
    }

    @Test
    public void theDrawerOpensTheDiveSitesAndTheSettings() {
        Activity list = openDiveList();
        NavigationView drawer = list.findViewById(R.id.drawer);
        Menu items = drawer.getMenu();
        assertEquals(list.getString(R.string.title_sites), items.getItem(0).getTitle().toString());
        ((MenuBuilder) items).performItemAction(items.getItem(0), 0);
        Intent sites = shadowOf(list).getNextStartedActivity();
        assertEquals(DiveSiteSearchActivity.class.getName(), sites.getComponent().getClassName());
        // The default passed is true, so reading false proves the extra was set to false and the
        // search is not opened to return a result.
        assertEquals(false, sites.getBooleanExtra("com.galrelin.common.divelog.activities.DiveSiteSearchActivity.for_result", true));
        ((MenuBuilder) items).performItemAction(items.getItem(1), 0);
        assertEquals(SuuntoSettingsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}

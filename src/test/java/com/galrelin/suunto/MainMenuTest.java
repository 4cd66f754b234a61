/*
 * Tests the launcher's main menu. It must have five rows, and the what's-new dialog fragment must
 * appear only on the first start. Each row is clicked, its intent is checked for target class and
 * class-mode extra, and the target is opened: class screens must show the row's title and an item
 * count, and the dive list must host DiveLogListFragment. Options menu items are then clicked,
 * with their outside intents made resolvable. Each resulting intent is checked by component class
 * or data string, and the tutorial is stepped forward once.
 */
package com.galrelin.suunto;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.galrelin.common.bluebuddyapp.download.DiveLogListFragment;
import com.galrelin.common.divecomputertraining.activities.ClassVideoActivity;
import com.galrelin.common.divecomputertraining.activities.ClassesListActivity;
import com.galrelin.common.divecomputertraining.activities.ManufacturerListActivity;
import com.galrelin.common.ui.activities.InfoActivity;
import com.galrelin.divecomputertraining.suunto.R;
import com.galrelin.suunto.activities.SuuntoSettingsActivity;
import com.galrelin.suunto.activities.SuuntoDiveListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's main menu: its rows, the what's-new dialog and the screens the rows open. */
public class MainMenuTest extends AppTestBase {
    /**
     * Extra key under which ClassesListActivity receives its ClassGetMode.
     */
    private static final String MODE = "com.galrelin.common.divecomputertraining.ClassGetMode";

    @Test
    public void mainMenuShowsFiveRowsAndWhatsNewOnTheFirstStartOnly() {
        Activity first = main();
        ListView list = first.findViewById(android.R.id.list);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("My dives", list.getAdapter().getItem(4));
        // The first start in a fresh sandbox adds the dialog under this tag.
        assertNotNull(first.getFragmentManager().findFragmentByTag("whats_new_dialog"));

        Activity second = main();
        // A second start in the same test keeps the state the first one left, so the dialog is not
        // added again.
        assertNull(second.getFragmentManager().findFragmentByTag("whats_new_dialog"));
    }

    @Test
    public void eachRowOpensItsScreen() {
        Activity main = main();
        ListView list = main.findViewById(android.R.id.list);
        // modes and screens are indexed by row; null stands for rows whose intent has no mode
        // extra, which getSerializableExtra also returns as null.
        Object[] modes = {ClassesListActivity.ClassGetMode.MyClasses, null,
                ClassesListActivity.ClassGetMode.RecentClasses, ClassesListActivity.ClassGetMode.PopularClasses, null};
        Class<?>[] screens = {ClassesListActivity.class, ManufacturerListActivity.class,
                ClassesListActivity.class, ClassesListActivity.class, SuuntoDiveListActivity.class};
        for (int row = 0; row < 5; row++) {
            // The row's position doubles as its id.
            list.performItemClick(null, row, row);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[row].getName(), intent.getComponent().getClassName());
            assertEquals(modes[row], intent.getSerializableExtra(MODE));
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) screens[row], intent).setup().get();
            settle();
            if (row < 4) {
                assertEquals(list.getAdapter().getItem(row), screen.getTitle().toString());
                // Row 1 expects three entries and each class list one; these counts depend on what
                // the stub server serves.
                assertEquals(row == 1 ? 3 : 1, ((ListView) screen.findViewById(android.R.id.list)).getCount());
            } else {
                // The dive list must host DiveLogListFragment as its second fragment.
                assertTrue(screen.getFragmentManager().getFragments().get(1) instanceof DiveLogListFragment);
            }
        }
    }

    @Test
    public void optionsMenuItemsOpenTheirScreens() {
        Activity main = main();
        ShadowActivity shadow = shadowOf(main);
        // checkActivities(true) makes startActivity throw when nothing resolves, so the two
        // outside intents get a ResolveInfo registered below.
        shadowOf(main.getApplication()).checkActivities(true);
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galrelin.idivecomputer"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        // The same ResolveInfo is registered for the browser intent as well; it only needs to
        // resolve.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(market, store);
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.support.example/forum/viewforum.php?f=21"));
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(browser, store);

        int[] items = {R.id.item_settings, com.galrelin.common.divecomputertraining.R.id.mnu_about_app, com.galrelin.common.divecomputertraining.R.id.mnu_support, com.galrelin.common.divecomputertraining.R.id.mnu_idc, com.galrelin.common.divecomputertraining.R.id.mnu_tutorial};
        String[] opened = {SuuntoSettingsActivity.class.getName(), InfoActivity.class.getName(),
                browser.getDataString(), market.getDataString(), ClassVideoActivity.class.getName()};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadow.clickMenuItem(items[i]));
            Intent intent = shadow.getNextStartedActivity();
            // Explicit intents are compared by class name, the outside ones by their data string.
            assertEquals(opened[i], intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString());
            if (items[i] == com.galrelin.common.divecomputertraining.R.id.mnu_tutorial) {
                Activity tutorial = Robolectric.buildActivity(ClassVideoActivity.class, intent).setup().get();
                settle();
                assertEquals("How classes work", tutorial.getTitle().toString());
                TextView section = tutorial.findViewById(com.galrelin.common.divecomputertraining.R.id.lbl_classtitle);
                assertEquals("Getting started - Watching a section", section.getText().toString());
                tutorial.findViewById(com.galrelin.common.divecomputertraining.R.id.btn_next).performClick();
                settle();
                // Next moves to the second section; the same TextView is updated in place, so the
                // reference held above shows the new text.
                assertEquals("Getting started - Moving between sections", section.getText().toString());
            }
        }
    }
}

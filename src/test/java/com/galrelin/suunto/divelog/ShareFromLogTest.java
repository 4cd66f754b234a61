/*
 * Opens the first stored log in the viewer and, while no user is signed in, taps its share entries
 * one by one, checking which activity each tap starts. shareMenu rebuilds the submenu from the
 * viewer's own onCreateOptionsMenu, share taps an entry by title, and started reads the next
 * started intent. The order matters, because a target chosen under More joins the submenu only
 * after it has been sent a log.
 */
package com.galrelin.suunto.divelog;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.SubMenu;

import com.galrelin.common.billing.activities.PurchaseLicenseActivity;
import com.galrelin.common.divelog.activities.DiveLogCompoundActivity;
import com.galrelin.common.networking.login.LoginActivity;
import com.galrelin.divecomputertraining.suunto.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a log while signed out: DivePal asks for a log-in, DL7 and CSV, a device target through "More…", Facebook. */
@Config(shadows = DeviceShareApps.class)
public class ShareFromLogTest extends DiveLogJobTest {

    /** The log viewer's share submenu, as the app builds it. */
    static SubMenu shareMenu(Activity viewer) {
        // A new MenuBuilder on each call means the submenu shows the viewer's current state, so a
        // target promoted after a send is found on the next lookup.
        MenuBuilder menu = new MenuBuilder(viewer);
        viewer.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.menuitem_share_log).getSubMenu();
    }

    /** Taps the share entry with this title; null when the menu has none. */
    static MenuItem share(Activity viewer, String title) {
        SubMenu menu = shareMenu(viewer);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // contentEquals compares against the title as a CharSequence, which need not be a
            // String.
            if (title.contentEquals(item.getTitle())) {
                ((MenuBuilder) menu).performItemAction(item, 0);
                // The tap's effects are pumped before returning, so the caller can read the
                // started intent or dialog at once.
                pump();
                return item;
            }
        }
        return null;
    }

    static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // An explicit intent gives its activity class name; an implicit one, such as a permission
        // request or a bare action, gives its action instead.
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    @Test
    public void sharingALogSignedOut() {
        storeLog("Morning dive", 40, 18);
        DiveLogCompoundActivity viewer = openFirstLog().get();

        assertNotNull(share(viewer, viewer.getString(R.string.menu_share_divepal)));
        assertEquals(LoginActivity.class.getName(), started(viewer));

        // Granting storage first lets the DL7 and CSV taps reach the licence check instead of a
        // permission request.
        shadowOf(viewer.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        share(viewer, viewer.getString(R.string.menu_share_dan));
        assertEquals(PurchaseLicenseActivity.class.getName(), started(viewer)); // DL7 needs the Full licence
        share(viewer, viewer.getString(R.string.menu_share_csv));
        assertEquals(PurchaseLicenseActivity.class.getName(), started(viewer));

        // a device target, found under "More…", is sent the log and promoted to the share menu
        assertNull(share(viewer, "Mail"));
        share(viewer, viewer.getString(R.string.menu_share_more));
        // Item 0 of the More dialog is the mail target; after one send to it, Mail appears in the
        // share menu.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        pump();
        Intent sent = shadowOf(viewer).getNextStartedActivity();
        assertEquals("org.example.mail.ComposeActivity", sent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertNotNull(share(viewer, "Mail"));
        assertEquals("org.example.mail.ComposeActivity", started(viewer));

        // Facebook: the SDK asks for a session (its log-in); Facebook's servers are out of reach
        share(viewer, viewer.getString(R.string.menu_share_more));
        // Item 1 of the same dialog is Facebook.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        pump();
        Intent session = shadowOf(viewer).getNextStartedActivity();
        assertEquals("com.facebook.LoginActivity", session.getComponent().getClassName());
        assertEquals("SSO_WITH_FALLBACK", session.getAction());
    }
}

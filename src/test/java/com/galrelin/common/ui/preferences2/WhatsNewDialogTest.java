/*
 * Checks that the release notes are tied to the installed version code. isUpToDate answers false
 * until the dialog has been shown and closed with OK, true after that, and false again once
 * versionCode rises. The package info is changed in place through Robolectric's package-manager
 * shadow, so each later call sees the new values.
 */
package com.galrelin.common.ui.preferences2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.galrelin.common.ui.UiResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WhatsNewDialogTest {

    @Test
    public void releaseNotesShowOncePerVersion() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // getInternalMutablePackageInfo hands back the stored object itself, so the assignments
        // below change what the package manager reports without registering the package again.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.firstInstallTime = System.currentTimeMillis() - 4 * 24 * 3600 * 1000L;
        info.versionCode = 7;

        // After an update isUpToDate answers false, and callers show the notes then.
        assertFalse(WhatsNewDialog.isUpToDate(activity));
        WhatsNewDialog.show(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest shown dialog is the one show just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView notes = (TextView) dialog.findViewById(UiResources.IdRes.lbl_whats_new);
        // The notes are compared after trimming, so whitespace around the text in the layout or
        // resource does not matter.
        assertEquals("Dive log, dive planning and training classes in one app.", notes.getText().toString().trim());
        dialog.findViewById(UiResources.IdRes.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        // OK stored version 7 as seen, so the check passes now; raising the code to 8 makes it
        // fail again with no other change.
        assertTrue(WhatsNewDialog.isUpToDate(activity));
        info.versionCode = 8;
        assertFalse(WhatsNewDialog.isUpToDate(activity));
    }
}

/*
 * Checks a log's round trip to the log server. A first share uploads it and marks it in sync. A
 * later share of an out-of-sync log opens a two-step dialog whose first button decides whether the
 * server copy replaces the local one, or the local copy replaces the server's. Each step checks
 * the result through commClient.getUserData, reading the server side directly rather than the
 * screen.
 */
package com.galrelin.suunto.divelog;

import android.content.DialogInterface;
import android.graphics.PointF;

import com.galrelin.common.bluebuddyapp.ServerLoginTest.Answer;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.activities.DiveLogCompoundActivity;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.divecomputertraining.suunto.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.galrelin.suunto.divelog.ShareFromLogTest.share;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Signed in, a log goes to DivePal and, on a conflict, the user's choice decides the direction. */
public class DivePalShareTest extends DiveLogJobTest {

    /**
     * Clicks a button of the newest alert dialog, then pumps so the work started by the click
     * finishes before the next dialog is looked up; the two-step choice depends on that order.
     */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        pump();
    }

    @Test
    public void uploadThenTheConflictChoiceDownloadsOrUploads() throws Exception {
        signIn();
        DiveLogHeader stored = storeLog("Morning dive", 40, 18);
        stored.getProfile().setPoints(Arrays.asList(new PointF(0, 0), new PointF(0.5f, 1), new PointF(1, 0)));
        // Passed to logCache.removeHeader once more after the points are set, as storeLog does
        // after its own fields.
        DiveLogGlobals.logCache.removeHeader(org.robolectric.RuntimeEnvironment.getApplication(), stored);
        DiveLogCompoundActivity viewer = openFirstLog().get();
        // The viewer's own header object: the assertions read its sync state and summary, which
        // the share changes in place.
        DiveLogHeader log = DiveLogCompoundActivity.lastPlannedLog;

        // upload
        assertNotNull(share(viewer, viewer.getString(R.string.menu_share_divepal)));
        assertEquals(viewer.getString(R.string.toast_share_success), ShadowToast.getTextOfLatestToast());
        assertEquals(DiveLogHeader.SyncState.Sync, log.getSyncState());
        Answer<DiveLogUserData> onServer = new Answer<>();
        DiveLogGlobals.commClient.getUserData(log.getLogId(), onServer);
        assertEquals("Morning dive", onServer.await().result.getSummary());

        // edited here after the upload: the list marks it out of sync; the user gets the server's copy
        log.getUserData().setSummary("Morning dive, edited");
        log.setSyncState(DiveLogHeader.SyncState.OutOfSync);
        share(viewer, viewer.getString(R.string.menu_share_divepal_sync));
        answer(DialogInterface.BUTTON_NEGATIVE); // "get"
        answer(DialogInterface.BUTTON_POSITIVE); // confirmed
        assertEquals(DiveLogHeader.SyncState.Sync, log.getSyncState());
        // After taking the server's copy, the local summary is back to the uploaded text and the
        // edit is gone.
        assertEquals("Morning dive", log.getUserData().getSummary());

        // edited again; this time the user sends the local copy
        log.getUserData().setSummary("Morning dive, second edit");
        log.setSyncState(DiveLogHeader.SyncState.OutOfSync);
        share(viewer, viewer.getString(R.string.menu_share_divepal_sync));
        answer(DialogInterface.BUTTON_POSITIVE); // "send"
        answer(DialogInterface.BUTTON_POSITIVE); // confirmed
        onServer = new Answer<>();
        DiveLogGlobals.commClient.getUserData(log.getLogId(), onServer);
        assertEquals("Morning dive, second edit", onServer.await().result.getSummary());
    }
}

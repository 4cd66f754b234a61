/*
 * Drives the dive-computer training screens end to end with Robolectric against a stub class
 * server: each test starts a fresh server, opens screens with real intents, follows the activities
 * they start, and checks lists, section titles, dialogs, toasts, web pages and the purchase flow.
 * Every click or screen opening is followed by settle(), so server answers and posted UI work have
 * landed before anything is asserted; next() takes the activity the previous screen just started
 * and opens it with that same intent.
 */
package com.galrelin.common.divecomputertraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrelin.common.divecomputertraining.activities.ClassDetailsPurchaseActivity;
import com.galrelin.common.divecomputertraining.activities.ClassQuizActivity;
import com.galrelin.common.divecomputertraining.activities.ClassVideoActivity;
import com.galrelin.common.divecomputertraining.activities.ClassesListActivity;
import com.galrelin.common.divecomputertraining.activities.ManufacturerListActivity;
import com.galrelin.common.divecomputertraining.purchase.BillingSetup;
import com.galrelin.common.license.LicenseInfo;
import com.galrelin.common.license.LicenseUtils;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.ui.UiResources;
import com.galrelin.common.video.VzaarVideoFragment;
import com.galrelin.common.video.YouTubeVideoFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubbilling.PlayBilling;
import stubbilling.PlayBillingStandIn;
import stubserver.DctClassServer;
import stubserver.StubServer;

/** The class jobs against the training-class server stand-in (stubs/resources/stubserver/dct-classes.xml). */
@RunWith(RobolectricTestRunner.class)
public class TrainingClassesTest {
    /**
     * Prefix of the intent extra keys the class list reads, as in EXTRA + "ClassGetMode".
     */
    private static final String EXTRA = "com.galrelin.common.divecomputertraining.";

    private Application app;
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Network tasks run as they are started; their results arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // On a device the quiz screen's WebView allows CookieSyncManager.getInstance(); Robolectric's does not.
        CookieSyncManager.createInstance(app);
        server = new StubServer();
        // The class data is installed before start, so the first request already finds it.
        DctClassServer.install(server);
        server.start();
        // As SuuntoDiveComputersApplication does, without its account delegate: the tests log in to this class server themselves.
        DctServerCommunicator.initialize(app.getString(R.string.network_targetserver), "28", null);
    }

    @After
    public void stopServer() {
        // The loading dialog is reached through static calls, so it is dismissed here to keep one
        // test's dialog out of the next.
        LoadingDialog.dismissDialog();
        server.stop();
    }

    private static void settle() {
        // Twenty idle passes rather than one, so tasks posted while earlier ones run are drained
        // too.
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume before the server's answers
        // are settled.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** The screen from just started, opened with the intent it started. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the recorded start, so each call sees the next intent;
        // the assertion fails early if another screen was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** A class list as the main menu (or, with a manufacturer, the manufacturer list) opens it. */
    private static ClassesListActivity list(ClassesListActivity.ClassGetMode mode, String manufacturerId) {
        Intent intent = new Intent().putExtra(EXTRA + "ClassGetMode", mode);
        if (manufacturerId != null) {
            // With an id, the list also gets a display name, built here from the id.
            intent.putExtra(EXTRA + "ManufacturerID", manufacturerId).putExtra(EXTRA + "ManufacturerName", "Maker " + manufacturerId);
        }
        return open(ClassesListActivity.class, intent);
    }

    private static String row(ClassesListActivity activity, int position, int viewId) {
        ListView list = activity.getListView();
        // getView with no recycled view builds a fresh row, whose text view with the given id is
        // read.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    /** Opens the class at the row of the manufacturer's class list. */
    private static ClassVideoActivity openClass(String manufacturerId, int position) {
        ClassesListActivity classes = list(ClassesListActivity.ClassGetMode.ManufacturerClasses, manufacturerId);
        // The row click makes the list start the section viewer, which next() then opens.
        shadowOf(classes.getListView()).performItemClick(position);
        return next(classes, ClassVideoActivity.class);
    }

    private static String title(Activity activity) {
        // Video and quiz screens share this title view, which shows module and section joined by "
        // - ".
        return ((TextView) activity.findViewById(R.id.lbl_classtitle)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /**
     * Overload for dialogs, whose buttons are found under the window's decor view.
     */
    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        settle();
    }

    private static Fragment content(ClassVideoActivity activity) {
        // The fragment in the classcontent container shows the section itself, YouTube or Vzaar.
        return activity.getSupportFragmentManager().findFragmentById(R.id.classcontent);
    }

    @Test
    public void manufacturersLeadToClassesAndTheListsShowProgress() {
        ManufacturerListActivity manufacturers = open(ManufacturerListActivity.class, new Intent());
        ListView names = manufacturers.getListView();
        assertEquals(3, names.getAdapter().getCount());
        // Row 0 is Reefline; row 1, clicked below, is Northwind, whose name becomes the class
        // list's title.
        assertEquals("Reefline", names.getAdapter().getItem(0));
        shadowOf(names).performItemClick(1);
        ClassesListActivity northwind = next(manufacturers, ClassesListActivity.class);
        assertEquals("Northwind", northwind.getTitle().toString());
        assertEquals("Compass setup", row(northwind, 0, R.id.lbl_classname));
        // A class not yet started shows an enrolment offer with its price in the progress column.
        assertEquals("Enroll now for $0.00", row(northwind, 0, R.id.lbl_progress));

        shadowOf(northwind.getListView()).performItemClick(0);
        ClassVideoActivity video = next(northwind, ClassVideoActivity.class);
        // After one step forward, each of the three list modes below holds only this class, with
        // the progress and enrolment texts asserted.
        click(video, R.id.btn_next);

        for (ClassesListActivity.ClassGetMode mode : new ClassesListActivity.ClassGetMode[] {
                ClassesListActivity.ClassGetMode.MyClasses, ClassesListActivity.ClassGetMode.RecentClasses,
                ClassesListActivity.ClassGetMode.PopularClasses}) {
            ClassesListActivity classes = list(mode, null);
            assertEquals(1, classes.getListView().getAdapter().getCount());
            assertEquals("Compass setup", row(classes, 0, R.id.lbl_classname));
            assertEquals("Northwind", row(classes, 0, R.id.lbl_manufacturer));
            assertEquals("66% complete", row(classes, 0, R.id.lbl_progress));
            assertEquals("1 students", row(classes, 0, R.id.lbl_enrollment));
        }
    }

    @Test
    public void sectionViewerMovesNavigatesSignsOnceAndShowsNotes() {
        ClassVideoActivity video = openClass("10", 0);
        assertEquals("Getting started - Welcome", title(video));
        // clickMenuItem returns true when the menu item was found and handled.
        assertTrue(shadowOf(video).clickMenuItem(R.id.mnu_notes));
        settle();
        // The notes open in a dialog; the note text keeps the line break between notes.
        TextView notes = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lbl_notetext);
        assertEquals("Charge the computer before the dive.\nSet the clock.", notes.getText().toString());

        click(video, R.id.btn_next);
        // Next from a video section to a quiz section starts a new screen of the quiz type.
        ClassQuizActivity quiz = next(video, ClassQuizActivity.class);
        assertEquals("Getting started - Check yourself", title(quiz));
        click(quiz, R.id.btn_previous);
        // Previous also starts a new screen rather than going back, here a video screen for the
        // first section.
        assertEquals("Getting started - Welcome", title(next(quiz, ClassVideoActivity.class)));

        // The navigator: module "In the water", its first section.
        assertTrue(shadowOf(quiz).clickMenuItem(R.id.mnu_nav));
        settle();
        AlertDialog navigator = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) navigator.findViewById(UiResources.Id.cmb_module)).setSelection(1);
        settle();
        Spinner sections = navigator.findViewById(UiResources.Id.cmb_section);
        assertEquals("Descent", sections.getAdapter().getItem(0));
        // OK in the navigator asks for the liability release before the new module is shown.
        click(navigator.getWindow().getDecorView(), UiResources.Id.btn_ok);

        // Declined: a red notice, and the quiz again; its "next" asks once more.
        releases().get(0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertRedNotice("The release must be signed to go on.");
        click(quiz, R.id.btn_next);
        List<AlertDialog> releases = releases();
        // Two releases now: the declined one and the new one shown by next.
        assertEquals(2, releases.size());
        releases.get(1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ClassVideoActivity descent = next(quiz, ClassVideoActivity.class);
        assertEquals("In the water - Descent", title(descent));

        // Signed once: back to the quiz and forward again without a new release.
        click(descent, R.id.btn_previous);
        ClassQuizActivity back = next(descent, ClassQuizActivity.class);
        click(back, R.id.btn_next);
        ClassVideoActivity again = next(back, ClassVideoActivity.class);
        assertEquals("In the water - Descent", title(again));
        assertEquals(2, releases().size());

        // The final test not passed: a red notice, and the test again.
        click(again, R.id.btn_next);
        ClassQuizActivity test = next(again, ClassQuizActivity.class);
        // Next on the failed final test stays on the same screen, as the title check below shows.
        click(test, R.id.btn_next);
        assertRedNotice("Pass the test to go on.");
        assertEquals("In the water - Final test", title(test));
    }

    private static void assertRedNotice(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        // The notice is a toast whose view background must be a ColorDrawable; any other
        // background fails the cast.
        assertEquals(Color.RED, ((ColorDrawable) ShadowToast.getLatestToast().getView().getBackground()).getColor());
    }

    /** The liability releases shown so far. */
    private static List<AlertDialog> releases() {
        List<AlertDialog> found = new ArrayList<AlertDialog>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ProgressDialog is an AlertDialog too, so loading dialogs are left out; the rest
            // match on the release's exact message, in the order they were shown.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && "I dive within my training and take part at my own risk."
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                found.add((AlertDialog) dialog);
            }
        }
        return found;
    }

    @Test
    public void youTubeSectionsShowAThumbnailAndVzaarSectionsAPlayerPage() {
        ClassVideoActivity video = openClass("10", 0);
        YouTubeVideoFragment youTube = (YouTubeVideoFragment) content(video);
        View root = youTube.getView();
        // Before playback the thumbnail shows the play overlay and hides the loading indicator.
        assertEquals(View.VISIBLE, root.findViewById(R.id.img_youtube_play).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.img_youtube_loading).getVisibility());
        // A click on the thumbnail starts the player with the section's video id.
        root.findViewById(R.id.img_youtube_thumb).performClick();
        Intent player = shadowOf(video).getNextStartedActivity();
        assertEquals("atollintro1", player.getStringExtra("video_id"));
        // A cancelled player result carrying a network error code turns into the no-network toast.
        shadowOf(video).receiveResult(player, Activity.RESULT_CANCELED,
                new Intent().putExtra("initialization_result", "NETWORK_ERROR"));
        assertEquals("No network for the video.", ShadowToast.getTextOfLatestToast());

        ClassVideoActivity vzaar = openClass("20", 0);
        WebView page = ((VzaarVideoFragment) content(vzaar)).getView().findViewById(R.id.web_classcontent);
        // A Vzaar section loads its player page into a WebView instead of starting another screen.
        assertEquals("http://view.vzaar.com/3456789/player", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void quizAndTestSectionsLoadTheServersPage() {
        ClassVideoActivity video = openClass("20", 0);
        click(video, R.id.btn_next);
        ClassQuizActivity quiz = next(video, ClassQuizActivity.class);
        WebView page = quiz.findViewById(R.id.web_classcontent);
        // Quiz pages come from the server as HTML and are loaded as data with a base URL.
        assertEquals("<html><body><p>Set a bearing of 90.</p></body></html>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        click(quiz, R.id.btn_next);
        // A quiz followed by a test stays on the same quiz screen: title and page change in place.
        assertEquals("Compass - Compass test", title(quiz));
        assertEquals("<html><body><p>Which way is 270?</p></body></html>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        assertTrue(LoadingDialog.isShowing());
        // The test calls onPageFinished itself; the loading dialog shown for the new page closes
        // only then.
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://www.learning-portal.example/mobile/dct/class/Quiz.php");
        assertFalse(LoadingDialog.isShowing());
    }

    @Test
    public void enrollingComesBackUnpaidAndAClassWithoutSkuSaysSo() {
        // The SKU is added before BillingSetup.initialize, so billing already knows its price and
        // title.
        PlayBillingStandIn.addSku("dct_class_102", "$4.99", "Atoll nitrox");
        BillingSetup.initialize(app);
        final List<LicenseInfo> login = new ArrayList<LicenseInfo>();
        // Logs in with a fixed password hash and this device's id; only a validated login is
        // expected.
        DctServerCommunicator.getInstance().authenticate("diver01", "e52d98c459819a11775936d8dfbb7929",
                LicenseUtils.getDeviceId2(app), new ResultCallback<LicenseInfo>() {
                    @Override public void onResult(LicenseInfo result) { login.add(result); }
                    @Override public void onError(String message) { }
                });
        settle();
        assertTrue(login.get(0).validated);

        // Row 1 of maker 10 opens as a preview; next on it refuses with a toast and starts the
        // purchase screen.
        ClassVideoActivity preview = openClass("10", 1);
        click(preview, R.id.btn_next);
        assertEquals("Enroll in the class to go on.", ShadowToast.getTextOfLatestToast());
        ClassDetailsPurchaseActivity enroll = next(preview, ClassDetailsPurchaseActivity.class);
        Button buy = enroll.findViewById(R.id.button_buy);
        // The button text takes the price registered for the SKU above.
        assertEquals("Buy for $4.99", buy.getText().toString());
        buy.performClick();
        // Answering the buy intent with RESULT_CANCELED leaves the class unpaid, so next below
        // still leads to the purchase screen.
        assertEquals(Activity.RESULT_CANCELED, PlayBilling.answerBuyIntent(enroll).getResultCode());
        settle();
        click(preview, R.id.btn_next);
        assertEquals(ClassDetailsPurchaseActivity.class.getName(),
                shadowOf(preview).getNextStartedActivity().getComponent().getClassName());

        ClassVideoActivity care = openClass("30", 0);
        click(care, R.id.btn_next);
        next(care, ClassDetailsPurchaseActivity.class);
        // Class 30 has no registered SKU, so its purchase screen says so in a two-line toast.
        assertEquals("This class cannot be bought now.\nGoogle Play has no details for this class.",
                ShadowToast.getTextOfLatestToast());
    }
}

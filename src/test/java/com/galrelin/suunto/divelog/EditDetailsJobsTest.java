/*
 * Drives the details tab of a single log through its edit sections and checks each change by
 * reloading the logbook. openStoredLog stores one log, sets metric units and keeps the viewer's
 * controller in a static field, which answer, edit and the tests then share. answer plays the part
 * of any screen the viewer starts for a result, delivering the given data while the viewer is
 * stopped. saved reads the log back from the store, so each assertion checks what was persisted
 * rather than what the screen shows.
 */
package com.galrelin.suunto.divelog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.activities.DiveLogCompoundActivity;
import com.galrelin.common.divelog.activities.TimelineActivity;
import com.galrelin.common.divelog.log.DiveLogComment;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.bluebuddyapp.BlueBuddyServerComm;
import com.galrelin.common.bluebuddyapp.ServerLoginTest;
import com.galrelin.common.billing.activities.PurchaseLicenseActivity;
import com.galrelin.common.ui.activities.SignatureEntryActivity;
import com.galrelin.common.ui.Signature;
import com.galrelin.common.simulation.tank.TankInformation;
import com.galrelin.common.ui.valuerow.ValueRow;
import com.galrelin.common.util.DateTime;
import com.galrelin.divecomputertraining.suunto.R;
import com.galrelin.suunto.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;


import static com.galrelin.suunto.divelog.LogListJobsTest.storeLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The details tab of a log opened from the dive list: each section edited and saved to the logbook. */
public class EditDetailsJobsTest extends AppTestBase {

    @Before
    public void emptyLogbook() {
        DiveLogGlobals.logCache.closeStore(RuntimeEnvironment.getApplication());
        DiveLogGlobals.logCache.openStore(RuntimeEnvironment.getApplication());
    }

    /**
     * Set by openStoredLog and by tests that open the viewer themselves; answer and the photo
     * steps use it, so it must hold the current viewer before they run.
     */
    static ActivityController<DiveLogCompoundActivity> viewerController;

    static Activity openStoredLog() {
        storeLog(7, 16f);
        // the values these jobs enter and read are metric: the units setting says so
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("user_units", "m").commit();
        viewerController = openFirstLog();
        return viewerController.get();
    }

    /** The viewer goes to the background while the started screen runs, and comes back with its answer. */
    static Intent answer(Intent data) {
        Activity viewer = viewerController.get();
        // Takes the next start-for-result the viewer made, so a step must trigger exactly one such
        // start before calling this.
        Intent started = shadowOf(viewer).getNextStartedActivityForResult().intent;
        // The viewer is paused and stopped before the result arrives and restarted afterwards, the
        // lifecycle order of a real return from another screen; settle then lets the saving
        // finish.
        viewerController.pause().stop();
        shadowOf(viewer).receiveResult(started, Activity.RESULT_OK, data);
        viewerController.restart().resume();
        settle();
        // The started intent is returned so callers can check which screen was asked for, as the
        // icon step does with ACTION_PICK and then the crop action.
        return started;
    }

    /** The log as the logbook holds it now. */
    static DiveLogHeader saved() {
        com.galrelin.common.bluebuddyapp.log.LocalDiveLogStore.getInstance().loadLocalLogs(RuntimeEnvironment.getApplication());
        return DiveLogGlobals.logCache.loadHeader(RuntimeEnvironment.getApplication(), 0);
    }

    static ValueRow row(Activity a, int id) {
        return a.findViewById(id);
    }

    static void edit(Activity a, int section, Runnable values) {
        View s = a.findViewById(section);
        // The first click on a section opens it for editing; values are set on its rows, and the
        // section's own btn_ok, looked up within the section, saves it without touching other
        // sections' buttons.
        s.performClick();
        values.run();
        s.findViewById(R.id.btn_ok).performClick();
        settle();
    }

    /** Taps a number row's value and sets the number in the dialog it opens (picker or slider). */
    static void pick(Activity a, int id, int number) {
        ValueRow row = row(a, id);
        for (int i = 0; i < row.getChildCount(); i++) {
            // The row's value is tapped by clicking each Button among its direct children, which
            // opens the number dialog.
            if (row.getChildAt(i) instanceof Button) row.getChildAt(i).performClick();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View picker = dialog.findViewById(R.id.picker_number);
        // The same id may be a NumberPicker or a SeekBar depending on the row; the number goes in
        // as the picker's value or the slider's progress.
        if (picker instanceof NumberPicker) ((NumberPicker) picker).setValue(number);
        else ((SeekBar) picker).setProgress(number);
        // The dialog's own btn_ok applies the number to the row; the section is saved later by
        // edit.
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void generalSummaryConditionsAndGearAreSaved() {
        Activity viewer = openStoredLog();
        edit(viewer, R.id.section_general, () -> {
            row(viewer, R.id.row_gen_title).setValueText("Blue Hole");
            pick(viewer, R.id.row_gen_number, 8);
        });
        assertEquals("Blue Hole", saved().getUserData().getSummary());
        assertEquals(8, saved().getUserData().getDiveNumber());

        edit(viewer, R.id.section_conditions, () -> {
            pick(viewer, R.id.row_cond_vis, 12);
            pick(viewer, R.id.row_cond_temp_water, 24);
            pick(viewer, R.id.row_cond_temp_air, 30);
        });
        assertEquals(12f, saved().getUserData().getWaterVisibility(), 0.01f);
        assertEquals(24f, saved().getUserData().getWaterTemp(), 0.01f);
        assertEquals(30f, saved().getUserData().getAirTemp(), 0.01f);

        edit(viewer, R.id.section_gear, () -> {
            row(viewer, R.id.row_gear_bcd_brand).setValueText("Wing");
            pick(viewer, R.id.row_gear_weights, 6);
            // the log's tank: start and end pressure in bar
            View tank = viewer.findViewById(R.id.row_gear_tank_0);
            ((EditText) tank.findViewById(R.id.txt_pstart)).setText("200");
            ((EditText) tank.findViewById(R.id.txt_pend)).setText("60");
        });
        assertEquals("Wing", saved().getUserData().getBcdBrand());
        assertEquals(1, saved().getProfile().getTankCount());
        assertEquals(200f, saved().getProfile().getTank(0).startPressure, 0.01f);
        assertEquals(60f, saved().getProfile().getTank(0).endPressure, 0.01f);
        // Weights are entered as 6 in the row and stored in grams, so 6 becomes 6000; reopening
        // shows 6 again.
        assertEquals(6000f, saved().getUserData().getGearWeights(), 0.01f); // grams

        // opened again, the rows show what was picked
        Activity again = openFirstLog().get();
        assertEquals(8, row(again, R.id.row_gen_number).getValue().intValue);
        assertEquals(12f, row(again, R.id.row_cond_vis).getValue().floatValue, 0.01f);
        assertEquals(24f, row(again, R.id.row_cond_temp_water).getValue().floatValue, 0.01f);
        assertEquals(30f, row(again, R.id.row_cond_temp_air).getValue().floatValue, 0.01f);
        assertEquals(6f, row(again, R.id.row_gear_weights).getValue().floatValue, 0.01f);
    }

    @Test
    public void aLogWithTenTanksKeepsAllTenWhenItsGearIsSaved() {
        DiveLogHeader log = storeLog(7, 16f);
        // Nine tanks are added to the log's one, ten in all; tank i starts at 200 - i, so the last
        // one, i = 9, starts at 191.
        for (int i = 1; i < 10; i++) {
            TankInformation tank = new TankInformation();
            tank.setArchetype(log.getProfile().getTank(0).getArchetype());
            tank.startPressure = 200 - i;
            log.getProfile().addTank(tank);
        }
        // Passed through logCache.removeHeader again after the tanks are added, before the viewer
        // opens.
        DiveLogGlobals.logCache.removeHeader(RuntimeEnvironment.getApplication(), log);
        viewerController = openFirstLog();
        Activity viewer = viewerController.get();
        // Only the brand is changed, so any tank lost while the gear section saves shows up in the
        // count and in the first and last pressures.
        edit(viewer, R.id.section_gear, () -> row(viewer, R.id.row_gear_bcd_brand).setValueText("Wing"));
        assertEquals(10, saved().getProfile().getTankCount());
        assertEquals(191f, saved().getProfile().getTank(9).startPressure, 0.1f);
        assertEquals(log.getProfile().getTank(0).startPressure, saved().getProfile().getTank(0).startPressure, 0.1f);
    }

    @Test
    public void aGearSetIsLoadedIntoTheLog() {
        // The gear set is written straight into the second slot's preferences; airmix 32 is read
        // back as an oxygen fraction of 0.32.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("slot_2_gear_set_name", "Cold water").putString("slot_2_default_bcd_model", "Jacket")
                .putInt("slot_2_default_tank_airmix", 32).commit();
        // its suit type picked on the set's settings screen: Wetsuit
        Activity settings = openSettings();
        PreferenceFragment screen = content(settings);
        screen.findPreference("user_default_gear").performClick(screen.getPreferenceScreen());
        Activity gear = follow(settings);
        PreferenceFragment slots = content(gear);
        // content(gear) is read again afterwards, now returning the slot's screen that this click
        // opened.
        slots.onPreferenceTreeClick(slots.getPreferenceScreen(), slots.findPreference("user_gear_set_two"));
        PreferenceFragment set = content(gear);
        set.findPreference("slot_2_default_suit_type").performClick(set.getPreferenceScreen());
        pump(); // the list is laid out
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();

        Activity viewer = openStoredLog();
        viewer.findViewById(R.id.button_load_gear).performClick();
        AlertDialog sets = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the set list is the second slot, named in the preferences above; clicking it
        // copies the set into the log at once, without an edit section.
        assertEquals("Cold water", sets.getListView().getAdapter().getItem(1));
        shadowOf(sets).clickOnItem(1);
        assertEquals("Jacket", saved().getUserData().getBcdBrand());
        assertEquals(0.32f, saved().getProfile().getTank(0).o2Fraction, 0.001f);
        assertEquals(DiveLogUserData.ExposureType.Wetsuit, saved().getUserData().getExposureType());
    }

    @Test
    public void iconPhotosTimelineAndSignature() throws Exception {
        Activity viewer = openStoredLog();
        PickedImages.install();
        // taken during the dive (7 June 2021, 09:30 + 10 min; months count from 0)
        Uri picked = PickedImages.add(5, 100, 80, new DateTime(2021, 5, 7, 9, 40).toMillis());
        Bitmap image = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);

        // the device's gallery crops pictures
        ResolveInfo cropper = new ResolveInfo();
        cropper.activityInfo = new ActivityInfo();
        cropper.activityInfo.packageName = "com.android.gallery";
        cropper.activityInfo.name = "CropImage";
        shadowOf(viewer.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.camera.action.CROP").setData(picked), cropper);

        // icon: pick, then crop
        viewer.findViewById(R.id.btn_gen_icon).performClick();
        // The first answer returns the picked image and the viewer reacts by starting the crop,
        // which the second answer completes with a bitmap in the data extra.
        assertEquals(Intent.ACTION_PICK, answer(new Intent().setData(picked)).getAction());
        assertEquals("com.android.camera.action.CROP", answer(new Intent().putExtra("data", image)).getAction());
        assertNotNull(DiveLogGlobals.logCache.loadHeaderImage(saved(), viewer));

        // the timeline of a log without photos
        viewer.findViewById(R.id.button_gallery_timeline).performClick();
        // A log with no photos opens the timeline directly.
        assertTrue(follow(viewer) instanceof TimelineActivity);

        // a photo into the gallery
        viewer.findViewById(R.id.button_gallery_add).performClick();
        answer(new Intent().setData(picked));
        assertEquals(picked, DiveLogGlobals.logCache.getHeaderPhotos(saved(), viewer).get(0));
        // at Basic, a log's timeline with photos, and a second photo, are behind the licence
        viewer.findViewById(R.id.button_gallery_timeline).performClick();
        assertEquals(PurchaseLicenseActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        viewer.findViewById(R.id.button_gallery_add).performClick();
        assertEquals(PurchaseLicenseActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        // long press on the photo, "remove"
        viewerController.get().getFragmentManager().findFragmentById(R.id.content)
                .onContextItemSelected(LogListJobsTest.contextItem(0, 1));
        assertEquals(0, DiveLogGlobals.logCache.getHeaderPhotos(saved(), viewer).size());

        // signature
        viewer.findViewById(R.id.button_signature).performClick();
        Intent sign = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals(SignatureEntryActivity.class.getName(), sign.getComponent().getClassName());
        Signature signature = new Signature();
        Signature.Stroke stroke = new Signature.Stroke();
        stroke.position.set(0.25f, 0.5f);
        signature.addGlyph().add(stroke);
        // The started intent was already taken to check its class, so the result is delivered here
        // with the same pause, stop, restart and resume steps answer uses.
        viewerController.pause().stop();
        shadowOf(viewer).receiveResult(sign, Activity.RESULT_OK,
                new Intent().putExtra("com.galrelin.common.widges.EXTRA_SIGNATURE", signature));
        viewerController.restart().resume();
        settle();
        assertNotNull(DiveLogGlobals.logCache.getHeaderSignature(saved(), viewer));
    }

    @Test
    public void summaryAndScientificFieldsAreSaved() {
        // Scientific mode is switched on before the viewer opens, so the scientific section is
        // there to edit.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("com.galrelin.dsocloud.scientific_mode", true).commit();
        Activity viewer = openStoredLog();
        edit(viewer, R.id.section_summary, () -> {
            // The date row supplies the day and the start-time row only its hour and minute; the
            // time row's own year and day are dropped, as the combined value checked below shows.
            row(viewer, R.id.row_sum_date).setValueDate(new DateTime(2021, 6, 1, 0, 0));
            row(viewer, R.id.row_sum_starttime).setValueDate(new DateTime(2000, 1, 1, 14, 15));
        });
        assertEquals(new DateTime(2021, 6, 1, 14, 15).toMillis(), saved().getDiveDate().toMillis());

        edit(viewer, R.id.section_scientific, () -> {
            // Two environment choices, indexes 0 and 2, are stored as their names joined by a
            // semicolon, and the gas index 2 is stored as the string "2".
            row(viewer, R.id.row_scientific_environment).setValueInt(new int[]{0, 2});
            row(viewer, R.id.row_scientific_gas).setValueInt(2);
        });
        assertEquals("Decompression;BlueWater", saved().getUserDataField("aaus_environment"));
        assertEquals("2", saved().getUserDataField("aaus_gas"));
    }

    @Test
    public void commentsArePostedAndPagedFromTheServer() throws Exception {
        // The log is first uploaded by a signed-in user, since comments are posted to the server
        // copy under its log id.
        DiveLogHeader log = LogListJobsTest.logInAndUpload("diver3", 7);
        // 25 earlier comments: one full page
        for (int i = 1; i <= 25; i++) {
            ServerLoginTest.Answer<Void> posted = new ServerLoginTest.Answer<>();
            // Each posting is awaited before the next, so the comments reach the server in order
            // and the first of them is item 0.
            BlueBuddyServerComm.getInstance().sendLogComment(log.getLogId(), "Comment " + i, posted);
            posted.await();
        }
        Activity list = openDiveList();
        ((ListView) list.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        DiveLogCompoundActivity viewer = follow(list);
        ListView comments = viewer.findViewById(R.id.list_comments);
        assertEquals("Comment 1", ((DiveLogComment) comments.getAdapter().getItem(0)).getComment());

        ((EditText) viewer.findViewById(R.id.txt_comment_box)).setText("Nice dive");
        viewer.findViewById(R.id.button_comment).performClick();
        settle();
        // the list starts again from page one; the second page comes on scrolling to its end
        int shown = comments.getAdapter().getCount();
        // as the list reports a scroll to its end
        AbsListView.OnScrollListener scrolled = ReflectionHelpers.getField(comments, "mOnScrollListener");
        // The arguments report the first visible row as 0, with all shown rows visible out of
        // shown in total, which is a scroll to the end of the list.
        scrolled.onScroll(comments, 0, shown, shown);
        settle();
        // Index 25 is the 26th comment: it exists only once the second page has been added after
        // the full first page, and the newest comment comes last.
        DiveLogComment last = (DiveLogComment) comments.getAdapter().getItem(25);
        assertEquals("Nice dive", last.getComment());
    }
}

/*
 * Drives the signature pad with synthetic touch events and checks what the activity returns when
 * Save is clicked. One test traces two strokes into the result intent and sends that intent
 * through a Parcel, which checks that Signature survives the trip. The other recreates the
 * activity between drawing and saving, which checks that strokes outlive a configuration change.
 * The touch helper stamps each event with an explicit time, because the activity drops moves that
 * come too close together, as the second move here shows.
 */
package com.galrelin.common.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;

import com.galrelin.common.ui.Signature;
import com.galrelin.common.ui.UiResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SignatureEntryActivityTest {

    @Test
    public void strokesDrawnComeBackAsASignature() {
        SignatureEntryActivity activity = Robolectric.buildActivity(SignatureEntryActivity.class).setup().get();
        // Runs pending layout first so getWidth and getHeight give the pad's real size; at zero
        // size every coordinate below would be zero.
        shadowOf(Looper.getMainLooper()).idle();
        View pad = activity.findViewById(UiResources.IdRes.sign_preview);
        // Points are given as fractions of the shorter side, so the expected positions are fixed
        // fractions on any screen; for example (side/2, side/4) must come back as (0.5, 0.25).
        float side = Math.min(pad.getWidth(), pad.getHeight());

        // Two strokes; the second move comes 5 ms after the first and is dropped.
        touch(pad, MotionEvent.ACTION_DOWN, 100, side / 4, side / 4);
        touch(pad, MotionEvent.ACTION_MOVE, 150, side / 2, side / 4);
        touch(pad, MotionEvent.ACTION_MOVE, 155, side / 2, side / 3);
        // Down, the first move and this up make the three points of glyph 0; the up at side/2 is
        // what the y of 0.5 checks.
        touch(pad, MotionEvent.ACTION_UP, 200, side / 2, side / 2);
        touch(pad, MotionEvent.ACTION_DOWN, 300, side / 8, side / 8);
        touch(pad, MotionEvent.ACTION_UP, 350, side / 4, side / 8);
        activity.findViewById(UiResources.IdRes.button_save).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result crosses to the caller in a parcel.
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        // The read must start from the beginning; after writing, the position sits at the end of
        // the data.
        parcel.setDataPosition(0);
        Signature signature = Intent.CREATOR.createFromParcel(parcel)
                .getParcelableExtra("com.galrelin.common.widges.EXTRA_SIGNATURE");
        assertEquals(2, signature.size());
        assertEquals(3, signature.getGlyph(0).size());
        // Positions are stored relative to the pad, so the first move at side/2 gives an x of 0.5.
        assertEquals(0.5f, signature.getGlyph(0).get(1).position.x, 1e-4f);
        assertEquals(0.25f, signature.getGlyph(0).get(1).position.y, 1e-4f);
        assertEquals(0.5f, signature.getGlyph(0).get(2).position.y, 1e-4f);
        // The second stroke has only a down and an up, so it holds two points.
        assertEquals(2, signature.getGlyph(1).size());
    }

    @Test
    public void strokesSurviveARotation() {
        ActivityController<SignatureEntryActivity> controller = Robolectric.buildActivity(SignatureEntryActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        View pad = controller.get().findViewById(UiResources.IdRes.sign_preview);
        touch(pad, MotionEvent.ACTION_DOWN, 100, 10, 10);
        touch(pad, MotionEvent.ACTION_UP, 200, 20, 20);

        // recreate destroys the activity and builds a new one from its saved state, so the stroke
        // drawn above reaches Save only if the activity keeps it across that.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        SignatureEntryActivity activity = controller.get();
        // The save button is looked up on the new instance, since the old one's views are gone.
        activity.findViewById(UiResources.IdRes.button_save).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Signature signature = shadowOf(activity).getResultIntent()
                .getParcelableExtra("com.galrelin.common.widges.EXTRA_SIGNATURE");
        assertEquals(1, signature.size());
    }

    /**
     * The down time is 0 and the event time is the caller's value, so only the event time
     * separates the moves. The event is recycled after dispatch because dispatchTouchEvent handles
     * it before returning.
     */
    private static void touch(View view, int action, long time, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}

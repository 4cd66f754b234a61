package com.galrelin.common.divelog.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.activities.DiveLogCompoundActivity;
import com.galrelin.common.divelog.log.DiveLogFactory;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.simulation.SimulationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GraphAnalysisFragmentTest {

    @Test
    public void profileTabSimulatesTheLogAndShowsTheCursorValues() throws InterruptedException {
        // A log list opens a log this way; the unit preference it names is imperial.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("units", "i").commit();
        SimulationManager.initialize(RuntimeEnvironment.getApplication());
        DiveLogHeader header = DiveLogFactory.createHeader(2, RuntimeEnvironment.getApplication());
        header.getProfile().setPoints(Arrays.asList(new PointF(0, 0), new PointF(90, 30), new PointF(1200, 30), new PointF(1320, 20)));
        header.getProfile().setTime(1320);
        DiveLogCompoundActivity.lastPlannedLog = header;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiveLogCompoundActivity.class)
                .putExtra("com.galrelin.common.divelog.activities.PrefMetric", "units");
        DiveLogCompoundActivity activity = Robolectric.buildActivity(DiveLogCompoundActivity.class, intent).setup().get();
        activity.selectTab(DiveDetailsFragment.Tab.ProfileTab);
        shadowOf(Looper.getMainLooper()).idle();
        TextView cursor = (TextView) activity.findViewById(R.id.lbl_ext1);
        // The simulation runs in the background; the labels fill in when it is done.
        for (int i = 0; i < 500 && cursor.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals("0:00 0 ft", cursor.getText().toString());

        // A tap half way along the chart moves the cursor to the bottom of the dive.
        View graph = activity.findViewById(R.id.img_graph);
        graph.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, graph.getWidth() / 2f, 10, 0));
        assertTrue(cursor.getText().toString(), cursor.getText().toString().endsWith(" 98 ft"));
        assertTrue(((TextView) activity.findViewById(R.id.lbl_ext2)).getText().toString().matches("\\d+ min"));
        assertTrue(((TextView) activity.findViewById(R.id.lbl_ext3)).getText().toString().matches("0\\.8\\d bar"));

        // No companion app here: the computer button says it is needed and shows no computer.
        activity.findViewById(R.id.btn_computer).performClick();
        assertEquals(activity.getString(R.string.dialog_idc_missing_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.img_data).getVisibility());
    }
}

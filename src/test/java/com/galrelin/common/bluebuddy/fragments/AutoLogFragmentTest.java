package com.galrelin.common.bluebuddy.fragments;

import android.widget.Button;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.BuddyTestBase;
import com.galrelin.common.bluebuddy.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AutoLogFragmentTest extends BuddyTestBase {

    @Test
    public void startRunsTheSampleMonitorShowingDepthAndTemperature() {
        connect();
        device.waterSamples.add(new int[] {1500, -15}); // 5 m under the surface pressure, -1.5 °C
        AutoLogFragment autoLog = new AutoLogFragment();
        autoLog.setUseMetric(true);
        show(autoLog);
        idle(200);
        Button start = autoLog.getView().findViewById(R.id.btn_start_autodive);
        assertTrue(start.isEnabled());

        start.performClick();
        idle(1500);

        assertEquals(1, (int) device.settings.get(0x0e));
        assertEquals("5 m", ((TextView) autoLog.getView().findViewById(R.id.lbl_depth_value)).getText().toString());
        assertEquals("-1.5 °C", ((TextView) autoLog.getView().findViewById(R.id.lbl_temperature_value)).getText().toString());
    }
}

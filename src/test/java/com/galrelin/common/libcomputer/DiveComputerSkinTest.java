package com.galrelin.common.libcomputer;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.galrelin.common.simulation.AlertType;
import com.galrelin.common.simulation.Compartment;
import com.galrelin.common.simulation.DiveStatus;
import com.galrelin.common.simulation.Metric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import static com.galrelin.common.libcomputer.TestSkin.MARK;
import static com.galrelin.common.libcomputer.TestSkin.screen;
import static com.galrelin.common.libcomputer.TestSkin.tool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiveComputerSkinTest {

    private static final String TEXT = "<font>Dial</font><horizAlignment>left</horizAlignment>"
            + "<vertAlignment>top</vertAlignment>";

    private static final String XML = screen("SurfMain", tool(2048, "20 20", MARK))
            + screen("DiveMain", tool(2048, "150 150", MARK) + tool(128, "20 20",
                    "<indicator class=\"WholeNumberTextIndicator\" hint=\"depth\"><range>0 300</range>"
                    + "<wrapToRange>0</wrapToRange>" + TEXT + "</indicator>"));

    private static DiveStatus at(final float depth) {
        return new DiveStatus() {
            @Override
            public float getMetric(Metric metric) {
                return metric == Metric.CurrentDepth ? depth : 0;
            }

            @Override
            public float getMetricAt(Metric metric, int location) {
                return 0;
            }

            @Override
            public int getCompartmentCount() {
                return 0;
            }

            @Override
            public Compartment getCompartment(int index) {
                return null;
            }

            @Override
            public boolean isDiving() {
                return depth > 0;
            }

            @Override
            public boolean isSurfaced() {
                return depth <= 0;
            }

            @Override
            public boolean hasAlert(AlertType alert) {
                return false;
            }
        };
    }

    @Test
    public void skinOpensWithScreensAndToolsBound() throws IOException {
        DiveComputer computer = TestSkin.open(XML, RuntimeEnvironment.getApplication());

        assertEquals("Dial", computer.getFonts().get(0).getName());
        Canvas surface = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        assertTrue(computer.draw(surface, at(0)));
        String drawn = shadowOf(surface).getDescription();
        assertTrue(drawn, drawn.contains("Bitmap at (0,0) with height=300 and width=300"));
        assertTrue(drawn, drawn.contains("Bitmap at (20,20) with height=40 and width=40"));

        Canvas dive = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        assertTrue(computer.draw(dive, at(12)));
        drawn = shadowOf(dive).getDescription();
        assertTrue(drawn, drawn.contains("Bitmap at (150,150) with height=40 and width=40"));
        assertFalse(drawn, drawn.contains("Bitmap at (20,20)"));
    }
}

/*
 * Runs logged air dives through LogSimulator and checks the resulting time-ordered DiveStatus
 * list. airDive builds the log header from (seconds, metres) points, and at() picks the state in
 * force at a given time. The first test reads tissue loads, no-deco time and pressure group from
 * that list. The second draws chosen states with a TestSkin computer and reads Robolectric's
 * canvas description to see which screen and bar width were used.
 */
package com.galrelin.common.divelog.simulator;

import static com.galrelin.common.libcomputer.TestSkin.MARK;
import static com.galrelin.common.libcomputer.TestSkin.screen;
import static com.galrelin.common.libcomputer.TestSkin.tool;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.libcomputer.DiveComputer;
import com.galrelin.common.libcomputer.TestSkin;
import com.galrelin.common.simulation.DiveStatus;
import com.galrelin.common.simulation.Metric;
import com.galrelin.common.simulation.SimulationManager;
import com.galrelin.common.simulation.tank.TankInformation;
import com.galrelin.common.simulation.tank.TankSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogSimulatorTest {

    /**
     * Returns the last state in list order whose CurrentTime is at or before the given time. With
     * states at 0, 60 and 120 s, a time of 90 gives the state at 60. A time before every state
     * gives null.
     */
    private static DiveStatus at(List<DiveStatus> states, float time) {
        DiveStatus found = null;
        for (DiveStatus s : states) {
            if (s.getMetric(Metric.CurrentTime) <= time) found = s;
        }
        return found;
    }

    /** A logged dive on one AL80 of air through the given (seconds, metres) points. */
    static DiveLogHeader airDive(float time, PointF... points) {
        // Initialises the simulation with the Robolectric application before any profile is built,
        // so each test can call this on its own.
        SimulationManager.initialize(RuntimeEnvironment.getApplication());
        DiveLogProfile profile = new DiveLogProfile();
        profile.setPoints(Arrays.asList(points));
        // The time is the whole dive length in seconds and may run past the last point, as in the
        // square dive, whose last point is at 2220 s and whose time is 2280 s.
        profile.setTime(time);
        // Single aluminium tank of 21% oxygen at a start pressure of 200, with conservatism 0 so
        // the limits are not shifted.
        profile.setConservativism(0);
        TankInformation tank = new TankInformation();
        tank.setTankSpec(TankSpec.forType(TankSpec.TankType.AL80));
        tank.o2Fraction = 0.21f;
        tank.startPressure = 200;
        profile.addTank(tank);
        DiveLogHeader header = new DiveLogHeader(DiveLogHeader.SyncState.Local);
        header.setProfile(profile);
        return header;
    }

    @Test
    public void squareDiveLoadsCompartmentsAndRaisesThePressureGroup() {
        // 18 m for 30 minutes, a 3 minute stop at 5 m, then the surface.
        DiveLogHeader header = airDive(2280, new PointF(0, 0), new PointF(60, 18), new PointF(1860, 18),
                new PointF(2040, 5), new PointF(2220, 5));

        LogSimulator simulator = new LogSimulator(header);
        assertTrue(simulator.simulate());
        List<DiveStatus> states = simulator.getStates();

        // The bottom is reached at 60 s, so the state at 120 s is one minute into the 18 m phase
        // and the one at 1860 s is its end.
        DiveStatus start = at(states, 0), reached = at(states, 120), bottomEnd = at(states, 1860), surfaced = at(states, 2280);
        // Fast tissues load quicker than slow ones, and unload on the way up.
        float fastBottom = bottomEnd.getMetricAt(Metric.CompartmentLoad, 0);
        // Index 0 is compared against index 15 to order the fastest and slowest compartments.
        assertTrue(fastBottom > bottomEnd.getMetricAt(Metric.CompartmentLoad, 15));
        assertTrue(bottomEnd.getMetricAt(Metric.CompartmentLoad, 15) > reached.getMetricAt(Metric.CompartmentLoad, 15));
        assertTrue(surfaced.getMetricAt(Metric.CompartmentLoad, 0) < fastBottom);
        // The no-deco time runs down at depth without running out.
        assertTrue(bottomEnd.getMetric(Metric.NoDecoTime) < reached.getMetric(Metric.NoDecoTime));
        assertTrue(bottomEnd.getMetric(Metric.NoDecoTime) > 0);
        // The pressure group grows with the time at depth.
        float group = start.getMetric(Metric.EstimatedPressureGroup);
        // subList's end bound is exclusive, so the +1 includes the end of the bottom phase.
        // indexOf finds the first state equal to it.
        for (DiveStatus s : states.subList(0, states.indexOf(bottomEnd) + 1)) {
            assertTrue(s.getMetric(Metric.EstimatedPressureGroup) >= group);
            group = s.getMetric(Metric.EstimatedPressureGroup);
        }
        // Non-decreasing alone would pass a flat group, so this requires a real rise between one
        // minute in and the end of the bottom.
        assertTrue(group > reached.getMetric(Metric.EstimatedPressureGroup));
    }

    /**
     * Depth bar at (20,20) in the fixed 40 by 40 box from tool(), over a 0 to 40 m range. Its
     * drawn width is therefore the depth in metres: 30 px at 30 m, 20 px at 20 m.
     */
    private static final String DEPTH_BAR = tool(128, "20 20", "<indicator class=\"ContinuousBarIndicator\" hint=\"depth\">"
            + "<range>0 40</range><wrapToRange>0</wrapToRange><bar><bitmapName>_bitmaps/mark.png</bitmapName></bar>"
            + "<direction>Right</direction></indicator>");

    private static String drawn(DiveComputer computer, DiveStatus status) {
        // The 300 by 300 bitmap matches the window size in TestSkin's skin.
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        assertTrue(computer.draw(canvas, status));
        // Robolectric's shadow canvas records each draw call as text, which the tests search for
        // bitmap positions and sizes.
        return shadowOf(canvas).getDescription();
    }

    @Test
    public void computerShowsTheSimulatedStatesOnTheirScreens() throws IOException {
        // 30 m until the no-deco time has run out, then up to 20 m.
        LogSimulator simulator = new LogSimulator(airDive(1320, new PointF(0, 0), new PointF(90, 30),
                new PointF(1200, 30), new PointF(1320, 20)));
        // The profile ends at 20 m with no ascent to the surface, so the last state is still a
        // dive state and shows the deco screen.
        assertTrue(simulator.simulate());
        List<DiveStatus> states = simulator.getStates();
        // Each screen has its mark; the dive and deco screens draw a bar 1 px wide a metre.
        DiveComputer computer = TestSkin.open(screen("SurfMain", tool(2048, "20 20", MARK))
                + screen("DiveMain", tool(2048, "150 150", MARK) + DEPTH_BAR)
                + screen("DecoMain", tool(2048, "150 20", MARK) + DEPTH_BAR), RuntimeEnvironment.getApplication());

        String surface = drawn(computer, at(states, 0));
        // On the surface screen only the 40 by 40 mark is drawn at (20,20), and no tool sits at x
        // 150.
        assertTrue(surface, surface.contains("Bitmap at (20,20) with height=40 and width=40"));
        assertFalse(surface, surface.contains("(150,"));
        String bottom = drawn(computer, at(states, 90));
        assertTrue(bottom, bottom.contains("Bitmap at (150,150)"));
        assertTrue(bottom, bottom.contains("Bitmap at (20,20) with height=40 and width=30"));
        DiveStatus last = states.get(states.size() - 1);
        assertTrue(last.isDiving());
        String deco = drawn(computer, last);
        assertTrue(deco, deco.contains("Bitmap at (150,20)"));
        assertFalse(deco, deco.contains("(150,150)"));
        // The deco screen keeps the depth bar, now 20 px wide for 20 m.
        assertTrue(deco, deco.contains("Bitmap at (20,20) with height=40 and width=20"));
    }
}

package com.galrelin.common.divelog.simulator;

import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.simulation.DiveStatus;
import com.galrelin.common.simulation.Metric;
import com.galrelin.common.simulation.SimulationManager;
import com.galrelin.common.simulation.tank.TankInformation;
import com.galrelin.common.simulation.tank.TankSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogSimulatorTest {

    private static DiveStatus at(List<DiveStatus> states, float time) {
        DiveStatus found = null;
        for (DiveStatus s : states) {
            if (s.getMetric(Metric.CurrentTime) <= time) found = s;
        }
        return found;
    }

    @Test
    public void squareDiveLoadsCompartmentsAndRaisesThePressureGroup() {
        SimulationManager.initialize(RuntimeEnvironment.getApplication());
        // 18 m for 30 minutes, a 3 minute stop at 5 m, then the surface.
        DiveLogProfile profile = new DiveLogProfile();
        profile.setPoints(Arrays.asList(new PointF(0, 0), new PointF(60, 18), new PointF(1860, 18),
                new PointF(2040, 5), new PointF(2220, 5)));
        profile.setTime(2280);
        profile.setConservativism(0);
        TankInformation tank = new TankInformation();
        tank.setTankSpec(TankSpec.forType(TankSpec.TankType.AL80));
        tank.o2Fraction = 0.21f;
        tank.startPressure = 200;
        profile.addTank(tank);
        DiveLogHeader header = new DiveLogHeader(DiveLogHeader.SyncState.Local);
        header.setProfile(profile);

        LogSimulator simulator = new LogSimulator(header);
        assertTrue(simulator.simulate());
        List<DiveStatus> states = simulator.getStates();

        DiveStatus start = at(states, 0), reached = at(states, 120), bottomEnd = at(states, 1860), surfaced = at(states, 2280);
        // Fast tissues load quicker than slow ones, and unload on the way up.
        float fastBottom = bottomEnd.getMetricAt(Metric.CompartmentLoad, 0);
        assertTrue(fastBottom > bottomEnd.getMetricAt(Metric.CompartmentLoad, 15));
        assertTrue(bottomEnd.getMetricAt(Metric.CompartmentLoad, 15) > reached.getMetricAt(Metric.CompartmentLoad, 15));
        assertTrue(surfaced.getMetricAt(Metric.CompartmentLoad, 0) < fastBottom);
        // The no-deco time runs down at depth without running out.
        assertTrue(bottomEnd.getMetric(Metric.NoDecoTime) < reached.getMetric(Metric.NoDecoTime));
        assertTrue(bottomEnd.getMetric(Metric.NoDecoTime) > 0);
        // The pressure group grows with the time at depth.
        float group = start.getMetric(Metric.EstimatedPressureGroup);
        for (DiveStatus s : states.subList(0, states.indexOf(bottomEnd) + 1)) {
            assertTrue(s.getMetric(Metric.EstimatedPressureGroup) >= group);
            group = s.getMetric(Metric.EstimatedPressureGroup);
        }
        assertTrue(group > reached.getMetric(Metric.EstimatedPressureGroup));
    }
}

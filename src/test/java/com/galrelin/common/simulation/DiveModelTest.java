/*
 * Checks DiveModel's pressure-group steps after SimulationManager is initialised. The overload
 * with depth and seconds starts from a clean diver. The one with a group and seconds is a surface
 * interval, and the one with a group, depth and seconds is a repeat dive. Groups are compared by
 * enum order, with Z above A.
 */
package com.galrelin.common.simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrelin.common.simulation.DiveModel.PressureGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiveModelTest {

    @Test
    public void groupRisesOverADiveAndFallsOverASurfaceInterval() {
        SimulationManager.initialize(RuntimeEnvironment.getApplication());
        DiveModel model = DiveModel.getInstance();

        PressureGroup first = model.nextPressureGroup(18, 30 * 60);
        // Thirty minutes at 18 m must land strictly between A and Z, leaving room to rise and to
        // fall.
        assertTrue(first.compareTo(PressureGroup.A) > 0 && first.compareTo(PressureGroup.Z) < 0);
        assertTrue(model.nextPressureGroup(18, 40 * 60).compareTo(first) > 0);
        // An hour at 18 m reaches the top group Z.
        assertEquals(PressureGroup.Z, model.nextPressureGroup(18, 60 * 60));

        PressureGroup afterHour = model.nextPressureGroup(first, 60 * 60);
        assertTrue(afterHour.compareTo(first) < 0 && afterHour != PressureGroup.Desaturated);
        // A zero-length interval leaves the group unchanged.
        assertEquals(first, model.nextPressureGroup(first, 0));
        // A full day at the surface clears the diver to Desaturated.
        assertEquals(PressureGroup.Desaturated, model.nextPressureGroup(first, 24 * 3600));

        // Residual nitrogen makes the same dive end in a higher group.
        assertTrue(model.nextPressureGroup(afterHour, 18, 30 * 60).compareTo(first) > 0);
    }
}

/*
 * Checks one minute of nitrogen loading at 30 m on a copy of the default table. The copy is given
 * the pressure and water density of default site attributes and then advanced for 60 s. The
 * fastest compartment's tension is compared with the exponential half-time formula. The slowest
 * compartment and the step's minimum pressure are checked against bounds.
 */
package com.galrelin.common.simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GasSimulatorTest {

    @Test
    public void oneMinuteAtThirtyMetresLoadsTheFastTissues() {
        DiveSiteAttributes sea = new DiveSiteAttributes();
        GasSimulator nitrogen = new DiveTables(DiveTables.defaultTable, null, 0.79f).copy();
        // Conditions are set before advance, since ambient pressure at depth comes from them.
        nitrogen.setConditions(sea.getPressureAtElevation(), sea.getWaterDensity());

        // Arguments are depth in metres, nitrogen fraction and duration in seconds.
        StepResult result = nitrogen.advance(30, 0.79f, 60);

        // The expected inspired nitrogen pressure at 30 m, less the constant used by the test.
        // Tissues are taken to start at 0.79.
        float inspired = 0.79f * (sea.pressureAt(30) - 0.0627f);
        Compartment fastest = nitrogen.getTank(0);
        // Half-time 4 min: one minute covers 1 - 2^(-1/4) of the way to the inspired pressure.
        assertEquals(0.79f + (inspired - 0.79f) * (1 - Math.pow(2, -0.25)), fastest.tissueTension, 1e-4);
        assertTrue(fastest.isSaturating);
        // Compartment 15 must gain less than a fiftieth of what the fastest gained in the same
        // minute.
        assertTrue(nitrogen.getTank(15).tissueTension - 0.79f < (fastest.tissueTension - 0.79f) / 50);
        assertTrue(result.minPressure > 0 && result.minPressure < 299);
    }
}

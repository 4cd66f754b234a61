/*
 * Checks how tank specs are chosen. selectBest matches a spec from working pressure and gas
 * volume. The legacy XML reader matches a spec by its stored type name or, with no name, by
 * pressure and volume, and sets the tank's gas from it.
 */
package com.galrelin.common.simulation.tank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrelin.common.serialize.xml.XmlDomArchive;
import com.galrelin.common.simulation.tank.TankSpec.TankType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TankSpecTest {

    @Test
    public void selectBestMatchesPressureAndGasVolume() {
        // Gas volume is water volume times pressure, so 10.74 L at 210.9 bar selects AL80.
        assertEquals(TankType.AL80, TankSpec.selectBest(210.9f, 10.74f * 210.9f).type);
        TankSpec eu7 = TankSpec.selectBest(203.9f, 7f * 203.9f);
        assertEquals(TankType.EU7, eu7.type);
        // The selected spec's own water volume is 7 L, equal to the volume the search was given.
        assertEquals(7f, eu7.waterVolume, 0);
    }

    /**
     * Parses the XML, enters the tank element and reads it with the legacy field reader.
     */
    private static TankInformation legacy(String xml) {
        XmlDomArchive in = new XmlDomArchive(xml);
        assertTrue(in.startElement("tank"));
        TankInformation tank = new TankInformation();
        tank.readLegacyFields(in);
        return tank;
    }

    @Test
    public void legacyRecordFindsTheSpecByNameOrVolume() {
        TankInformation byName = legacy("<tank type_name=\"Double Al 80\" max_pressure=\"200\" air_mix=\"0.21\"/>");
        assertEquals(TankType.DoubleAL80, byName.getArchetype());
        // Expected litres: 21.48 / 1.03325 is about 20.79, times 200 is about 4158, and times
        // 1.01972 is about 4240.
        assertEquals(21.48f / 1.03325f * 200 * 1.01972f, byName.getStartGasLitres(), 0.01f);
        // The air_mix of 0.21 leaves a nitrogen fraction of 0.79.
        assertEquals(0.79f, byName.getN2Fraction(), 1e-6f);

        TankInformation byVolume = legacy("<tank max_pressure=\"232\" max_volume=\"2900\"/>");
        assertEquals(TankType.HP100, byVolume.getArchetype());
        // The working pressure is 242, not the record's 232, so it comes from the matched HP100
        // spec.
        assertEquals(242f, byVolume.getWorkingPressure(), 0);
    }
}

/*
 * Tests DiveLogHeader: the sync comparison between a local and a server copy of a log, and the
 * header DiveLogFactory builds for a manually entered log from the default gear preferences.
 */
package com.galrelin.common.divelog.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.simulation.tank.TankSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiveLogHeaderTest {

    private static DiveLogHeader header(int revision) {
        // A server-side header at the given revision; the tests change its action afterwards.
        DiveLogHeader h = new DiveLogHeader(DiveLogHeader.SyncState.Server);
        DiveLogUserData data = new DiveLogUserData();
        data.setRevisionNumber(revision);
        h.setUserData(data);
        return h;
    }

    @Test
    public void compareKeepsTheNewerCopyAndFlagsConflicts() {
        // compare answers 1 when its first header should be kept, 2 when the second should, and -1
        // for a conflict; both headers are changed step by step, so each assertion depends on the
        // actions set before it.
        DiveLogHeader local = header(3), server = header(3);
        local.setActionCreate();
        assertEquals(-1, DiveLogHeader.compare(local, server)); // a new log is always a conflict

        local.setActionSave();
        assertEquals(1, DiveLogHeader.compare(local, server)); // saved here, server unchanged
        server.setActionStore();                                // stored: revision 4
        assertEquals(2, DiveLogHeader.compare(server, local));  // a save wins over a store
        local.setActionGet();
        assertEquals(1, DiveLogHeader.compare(server, local));  // higher revision wins
        server.setActionGet();
        local.setActionSave();
        assertEquals(-1, DiveLogHeader.compare(server, local)); // saved over an older revision
        // With no first header, the second is kept.
        assertEquals(2, DiveLogHeader.compare(null, local));
    }

    @Test
    public void manualHeaderTakesTheDefaultGearSet() {
        Context ctx = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putInt("default_gear_set", 2)
                .putString("slot_2_default_tank_type", "AL63")
                .putInt("slot_2_default_tank_airmix", 32)
                .putString("slot_2_default_suit_type", "d")
                .putString("slot_2_default_suit_form", "tp")
                .putInt("slot_2_default_weights", 55)
                .putString("user_conservatism", "c")
                .commit();
        // The shared static cache is cleared so the header is not built from state an earlier test
        // left in it.
        DiveLogGlobals.logCache = null;

        DiveLogHeader h = DiveLogFactory.createHeader(3, ctx);

        assertEquals(DiveLogHeader.SyncState.Local, h.getSyncState());
        assertEquals(3, h.getLogType());
        // A newly built header has no local id.
        assertNull(h.getLocalId());
        DiveLogProfile profile = h.getProfile();
        assertEquals(1, profile.getTankCount());
        assertEquals(TankSpec.TankType.AL63, profile.getTank(0).getArchetype());
        // The stored air mix 32 becomes an O2 fraction of 0.32.
        assertEquals(0.32f, profile.getTank(0).o2Fraction, 1e-6f);
        // With no start pressure stored, the tank starts at its type's working pressure.
        assertEquals(TankSpec.forType(TankSpec.TankType.AL63).workingPressure, profile.getTank(0).startPressure, 1e-6f);
        assertEquals(1, profile.getConservativism()); // "c" is algorithm conservatism 1
        DiveLogUserData data = h.getUserData();
        assertEquals(DiveLogUserData.ExposureType.Drysuit, data.getExposureType());
        assertEquals(DiveLogUserData.SuitStyle.TwoPiece, data.getSuitStyle());
        // The stored 55 comes back times 100, as 5500.
        assertEquals(5500f, data.getGearWeights(), 1e-3f); // grams
    }
}

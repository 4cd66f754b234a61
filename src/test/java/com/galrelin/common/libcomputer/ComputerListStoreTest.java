/*
 * Checks ComputerListStore's save-and-filter step against a faked billing service. A server list
 * of three computers is saved and filtered to one maker, then the cache is reloaded to see which
 * entries were kept and whether owned flags and end-of-use dates survive. Billing is a dynamic
 * proxy, so no store connection is needed.
 */
package com.galrelin.common.libcomputer;

import android.content.Context;

import com.galrelin.common.billing.Billing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ComputerListStoreTest {

    /**
     * Builds a ComputerInfo whose name, icon and folder all derive from the id.
     */
    private static ComputerInfo computer(String id, String maker, boolean owned, Date endUse) {
        ComputerInfo c = new ComputerInfo();
        c.gearId = id;
        c.gearName = "Computer " + id;
        c.gearManufacturer = maker;
        c.gearIcon = id + ".png";
        c.folder = id;
        c.owned = owned;
        c.endUse = endUse;
        return c;
    }

    /**
     * Keeps list order, so the assertions also check the order of the saved and shown computers.
     */
    private static List<String> ids(List<ComputerInfo> list) {
        List<String> ids = new ArrayList<String>();
        for (ComputerInfo c : list) {
            ids.add(c.gearId);
        }
        return ids;
    }

    @Test
    public void savesOwnedComputersReloadsAndFiltersByPurchase() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Play reports g2 as bought on this device.
        Billing.BillingService billing = (Billing.BillingService) Proxy.newProxyInstance(
                Billing.BillingService.class.getClassLoader(), new Class<?>[] { Billing.BillingService.class },
                (proxy, method, args) -> "g2".equals(args[1]));
        Date endUse = new SimpleDateFormat("MM/dd/yy").parse("06/30/27");
        List<ComputerInfo> fromServer = new ArrayList<ComputerInfo>(Arrays.asList(
                computer("g1", "Alpha", true, endUse), computer("g2", "Beta", false, null),
                computer("g3", "Alpha", false, null)));

        List<ComputerInfo> shown = ComputerListStore.saveAndFilterComputers(ctx, billing, fromServer, true,
                new String[] { "Alpha" });
        // Only g1 is shown: it is the owned Alpha computer. g3 is Alpha but not owned, and g2 is
        // owned only through billing and made by Beta.
        assertEquals(Arrays.asList("g1"), ids(shown));

        List<ComputerInfo> cached = ComputerListStore.loadComputers(ctx);
        // The cache keeps every owned computer whatever its maker, g1 as sent and g2 through the
        // purchase, and drops the unowned g3.
        assertEquals(Arrays.asList("g1", "g2"), ids(cached));
        assertEquals(endUse, cached.get(0).endUse);
        // The billing result is stored, so g2 reloads as owned without asking billing again.
        assertTrue(cached.get(1).owned);
        assertNull(cached.get(1).endUse);
        assertEquals("Beta", cached.get(1).gearManufacturer);
    }
}

/*
 * Exercises the DatabaseSiteManager singleton through a full cycle on one opened database: two
 * sites saved, searched by name and by location, one replaced by a re-save with the same external
 * id, and one deleted. Each step checks the row count, so the steps depend on their order.
 */
package com.galrelin.common.divelog.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.galrelin.common.divelog.comm.DiveSiteSearch;
import com.galrelin.common.divelog.log.DiveSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseSiteManagerTest {

    /**
     * Builds an unsaved site at the given coordinates; the external id may be null for a site made
     * locally.
     */
    private static DiveSite site(String externalId, String name, double lat, double lon) {
        DiveSite site = new DiveSite();
        site.setExternalId(externalId);
        site.setName(name);
        site.setCountry("Egypt");
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lon);
        site.setLocation(location);
        return site;
    }

    private static DiveSiteSearch byName(String name) {
        DiveSiteSearch search = new DiveSiteSearch();
        search.name = name;
        return search;
    }

    @Test
    public void savesSearchesUpdatesAndDeletesSites() {
        Context ctx = RuntimeEnvironment.getApplication();
        DatabaseSiteManager sites = DatabaseSiteManager.getInstance();
        assertTrue(sites.open(ctx));

        DiveSite hole = site("S-7", "Blue Hole", 27.5, 34.5);
        sites.saveSite(ctx, hole);
        sites.saveSite(ctx, site(null, "Coral Garden", 27.9, 34.3));
        assertEquals(2, sites.getSiteCount());
        // saveSite writes the new local id back into the passed object.
        assertTrue(hole.getLocalId() >= 0);

        // Name search matches part of the name regardless of case: "hole" finds Blue Hole.
        DiveSite[] found = sites.searchSites(byName("hole"));
        assertEquals(1, found.length);
        assertEquals("S-7", found[0].getExternalId());
        assertEquals(27.5, found[0].getLocation().getLatitude(), 1e-9);
        Location near = new Location("test");
        near.setLatitude(27.45);
        near.setLongitude(34.55);
        // The search point is 0.05 degrees off Blue Hole in both latitude and longitude, inside
        // the 0.2 passed with it.
        assertEquals("Blue Hole", sites.searchSites(new DiveSiteSearch(near, 0.2f))[0].getName());

        // The same site fetched again from the server (no local id) replaces the stored row.
        sites.saveSite(ctx, site("S-7", "Blue Hole North", 27.5, 34.5));
        // Still two rows: the match is on external id S-7, not on name.
        assertEquals(2, sites.getSiteCount());
        assertEquals("Blue Hole North", sites.searchSites(byName("hole"))[0].getName());

        DiveSite coral = sites.searchSites(byName("coral"))[0];
        sites.deleteSite(coral, ctx);
        assertEquals(1, sites.getSiteCount());
        // A search with no match gives null, not an empty array.
        assertNull(sites.searchSites(byName("coral")));
        // Deleting also resets the object's local id to -1.
        assertEquals(-1, coral.getLocalId());
    }
}

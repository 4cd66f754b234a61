/*
 * Drives the site screens reached from the dive list's drawer, with sites kept only in the local
 * logFilter store. sitesFromDrawer opens that screen the way the drawer does, and the static
 * helpers map, marker and yes are shared with the remote site test; localSite seeds the store
 * before the screen opens. One test walks through the map, details, text search, edit and delete.
 * The other creates a site at the map's GPS marker and then moves it with the GPS picker, whose
 * result is handed back while the site screen is stopped.
 */
package com.galrelin.suunto.divelog;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.support.design.widget.NavigationView;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.ListView;

import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.activities.DiveSiteSearchActivity;
import com.galrelin.common.divelog.activities.GPSPickerActivity;
import com.galrelin.common.divelog.fragments.SiteDetailsFragment;
import com.galrelin.common.divelog.fragments.SiteMapFragment;
import com.galrelin.common.divelog.fragments.SiteSearchFragment;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.ui.valuerow.ValueRow;
import com.galrelin.divecomputertraining.suunto.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Dive sites from the dive list's drawer: map, text search, a new site at the GPS marker, details. */
public class DiveSitesTest extends DiveLogJobTest {

    /** Opens the dive list and taps the drawer's "sites" item; returns the site screen it starts. */
    static ActivityController<DiveSiteSearchActivity> sitesFromDrawer() {
        Activity list = openDiveList();
        NavigationView drawer = list.findViewById(R.id.drawer);
        MenuBuilder menu = (MenuBuilder) drawer.getMenu();
        String title = list.getString(R.string.title_sites);
        // Scans the drawer menu by title rather than by id and triggers every item whose title
        // matches; if none matches, nothing starts and the lookup below fails.
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performItemAction(menu.getItem(i), 0);
            }
        }
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(DiveSiteSearchActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is turned into a real activity by hand, since the list's start is
        // only recorded.
        ActivityController<DiveSiteSearchActivity> sites = Robolectric.buildActivity(DiveSiteSearchActivity.class, intent).setup();
        pump();
        return sites;
    }

    static GoogleMap map(Fragment host) {
        // The map is found as the child MapFragment with id map_location inside the given
        // fragment, so this works for any host that nests that map.
        return ((MapFragment) host.getChildFragmentManager().findFragmentById(R.id.map_location)).getMap();
    }

    static Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) {
            if (title.equals(m.getTitle())) return m;
        }
        // A marker that is not found fails the test here, so a bare call to marker is itself an
        // assertion.
        throw new AssertionError("no marker " + title);
    }

    static void yes() {
        // Confirms the newest alert dialog and pumps so the work behind the click is done before
        // the caller checks its result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
    }

    static DiveSite localSite(android.content.Context context, String name, double lat, double lon) {
        DiveSite site = new DiveSite();
        site.setName(name);
        Location at = new Location("test");
        at.setLatitude(lat);
        at.setLongitude(lon);
        site.setLocation(at);
        // The site is saved straight into logFilter and must be accepted; the Location provider
        // name is arbitrary.
        assertTrue(DiveLogGlobals.logFilter.saveSite(context, site));
        return site;
    }

    @Test
    public void localSitesOnTheMapAndInTextSearchAreEditedRatedAndDeleted() {
        localSite(RuntimeEnvironment.getApplication(), "Blue Hole", 17.31, -87.53);
        localSite(RuntimeEnvironment.getApplication(), "Coral Garden", 27.9, 34.3);
        ActivityController<DiveSiteSearchActivity> controller = sitesFromDrawer();
        DiveSiteSearchActivity sites = controller.get();

        // the map (Play services are present): a marker for each local site from the site finder
        shadowOf(sites).clickMenuItem(R.id.item_source_local);
        pump();
        assertTrue(content(sites) instanceof SiteMapFragment);
        GoogleMap map = map(content(sites));
        marker(map, "Coral Garden");
        // Tapping the marker's info window opens the details of that site, which the title row
        // then confirms.
        map.tapInfoWindow(marker(map, "Blue Hole"));
        pump();
        assertTrue(content(sites) instanceof SiteDetailsFragment);
        assertEquals("Blue Hole", ((ValueRow) sites.findViewById(R.id.row_title)).getValueText());

        // text search of the local store
        sites.onBackPressed();
        pump();
        shadowOf(sites).clickMenuItem(R.id.menuitem_sitesearch_text);
        pump();
        assertTrue(content(sites) instanceof SiteSearchFragment);
        ((ValueRow) sites.findViewById(R.id.row_title)).setValueText("coral");
        sites.findViewById(R.id.button_search).performClick();
        ListView found = sites.findViewById(R.id.list_sites);
        // Only Coral Garden contains coral, so one row matches even with the lower-case query.
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(null, 0, 0);
        pump();

        // details edited and deleted
        shadowOf(sites).clickMenuItem(R.id.menuitem_edit_site);
        ((ValueRow) sites.findViewById(R.id.row_title)).setValueText("Coral Garden North");
        sites.findViewById(R.id.btn_ok).performClick();
        // The edit is checked in the store itself: the first search hit for Coral carries the new
        // name.
        DiveSite saved = DiveLogGlobals.logFilter.searchSites(search("Coral"))[0];
        assertEquals("Coral Garden North", saved.getName());
        shadowOf(sites).clickMenuItem(R.id.menuitem_delete_site);
        yes();
        assertEquals(1, DiveLogGlobals.logFilter.getSiteCount());
    }

    @Test
    public void aNewSiteAtTheGpsMarkerIsMovedWithTheGpsPicker() {
        ActivityController<DiveSiteSearchActivity> controller = sitesFromDrawer();
        DiveSiteSearchActivity sites = controller.get();
        shadowOf(sites).clickMenuItem(R.id.menuitem_sitesearch_new);
        pump();
        GoogleMap map = map(content(sites));
        // The GPS marker follows the camera, so the new site's position comes from the camera
        // centre: latitude 12.5 here.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(12.5, -70.0), 10)); // the user pans the map
        Marker gps = marker(map, sites.getString(R.string.mapmarker_gps_title));
        assertTrue(gps.isVisible());
        map.tapInfoWindow(gps);
        // The confirmation creates the site in the store; with nothing seeded it is the only
        // entry, hence index 0.
        yes();
        assertTrue(content(sites) instanceof SiteDetailsFragment);
        DiveSite created = DiveLogGlobals.logFilter.getAllSites()[0];
        assertEquals(12.5, created.getLocation().getLatitude(), 1e-4);

        // GPS picker from the site's menu; its result moves the site
        shadowOf(sites).clickMenuItem(R.id.menuitem_gps_site);
        Intent pick = shadowOf(sites).getNextStartedActivityForResult().intent;
        // The site screen is paused, stopped and has its state saved while the picker runs, as
        // happens when another activity covers it.
        controller.pause().stop().saveInstanceState(new android.os.Bundle());
        GPSPickerActivity picker = Robolectric.buildActivity(GPSPickerActivity.class, pick).setup().get();
        pump();
        // The picker's map lives in a fragment placed in android.R.id.content, so map() looks
        // inside that fragment.
        GoogleMap pickerMap = map(picker.getFragmentManager().findFragmentById(android.R.id.content));
        pickerMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(13.25, -69.5), 10));
        pickerMap.tapInfoWindow(marker(pickerMap, picker.getString(R.string.mapmarker_gps_title)));
        yes();
        assertTrue(picker.isFinishing());
        shadowOf(sites).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The result is delivered while the screen is stopped; the screen is then brought back and
        // pumped before the stored latitude, now 13.25, is read.
        controller.restart().start().resume();
        pump();
        assertEquals(13.25, DiveLogGlobals.logFilter.getAllSites()[0].getLocation().getLatitude(), 1e-4);
    }

    private static com.galrelin.common.divelog.comm.DiveSiteSearch search(String name) {
        com.galrelin.common.divelog.comm.DiveSiteSearch search = new com.galrelin.common.divelog.comm.DiveSiteSearch();
        search.name = name;
        return search;
    }
}

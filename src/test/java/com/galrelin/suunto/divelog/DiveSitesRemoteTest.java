/*
 * Runs one signed-in path through site search against the stub backend. Two sites are seeded on
 * the server, and the search screen is opened from a log's viewer with a result request. The
 * remote map and the text search find the wreck, and a rating and a pick are checked on the server
 * and in the log. The viewer and the search screen are separate controllers, so the search result
 * is handed back by hand with receiveResult.
 */
package com.galrelin.suunto.divelog;

import android.content.Intent;
import android.widget.ListView;
import android.widget.RatingBar;

import com.galrelin.common.bluebuddyapp.ServerLoginTest.Answer;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.activities.DiveLogCompoundActivity;
import com.galrelin.common.divelog.activities.DiveSiteSearchActivity;
import com.galrelin.common.divelog.fragments.SiteDetailsFragment;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.ui.valuerow.ValueRow;
import com.galrelin.divecomputertraining.suunto.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static com.galrelin.suunto.divelog.DiveSitesTest.map;
import static com.galrelin.suunto.divelog.DiveSitesTest.marker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signed in: server sites on the map and in text search, rated; a site picked for a log. */
public class DiveSitesRemoteTest extends DiveLogJobTest {

    @Test
    public void serverSitesAreFoundRatedAndPickedForALog() throws Exception {
        // Only the wreck's id is kept, as it is the site rated later; the second site's name lacks
        // "wreck", so the text search returns exactly one row.
        String wreckId = backend.addSite("Antilla Wreck", "Noord", "Aruba", 12.6, -70.05);
        backend.addSite("Tugboat", "Curacao", "Curacao", 12.07, -68.86);
        signIn();
        DiveLogHeader log = storeLog("Morning dive", 40, 18);

        // from the log's location tab: search a site for the log
        ActivityController<DiveLogCompoundActivity> viewer = openFirstLog();
        viewer.get().selectTab(2);
        pump();
        shadowOf(viewer.get()).clickMenuItem(R.id.menuitem_search_site);
        Intent search = shadowOf(viewer.get()).getNextStartedActivityForResult().intent;
        // Built from the very intent the viewer started, which receiveResult needs again at the
        // end to match the answer to the request.
        ActivityController<DiveSiteSearchActivity> controller = Robolectric.buildActivity(DiveSiteSearchActivity.class, search).setup();
        DiveSiteSearchActivity sites = controller.get();
        pump();

        // the map, remote source: markers for the server's sites around the camera
        shadowOf(sites).clickMenuItem(R.id.item_source_remote);
        pump();
        GoogleMap map = map(content(sites));
        // Moving the camera makes the map show the server's sites around its new centre; the pump
        // lets that answer arrive before the marker lookup, which throws if the wreck is not
        // there.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(12.6, -70.0), 10));
        pump();
        marker(map, "Antilla Wreck");

        // text search of the server
        shadowOf(sites).clickMenuItem(R.id.menuitem_sitesearch_text);
        pump();
        ((ValueRow) sites.findViewById(R.id.row_title)).setValueText("wreck");
        sites.findViewById(R.id.button_search).performClick();
        pump();
        ListView found = sites.findViewById(R.id.list_sites);
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(null, 0, 0);
        pump();
        assertTrue(content(sites) instanceof SiteDetailsFragment);

        // rated: sent to the server as the screen pauses
        ((RatingBar) sites.findViewById(R.id.ratebar_site_rating)).setRating(4);
        sites.findViewById(R.id.button_select_site).performClick();
        // Selecting finishes the screen, but the rating only goes out as the screen pauses, so the
        // controller is paused and pumped before the server is read.
        assertTrue(sites.isFinishing());
        controller.pause();
        pump();
        Answer<DiveSite> onServer = new Answer<>();
        DiveLogGlobals.commClient.updateDiveSite(wreckId, false, onServer);
        // The server's copy of the wreck is read back and must hold the rating of 4.
        assertEquals(4, onServer.await().result.getRating(), 0.01f);

        // the picked site goes back to the log
        shadowOf(viewer.get()).receiveResult(search, shadowOf(sites).getResultCode(), shadowOf(sites).getResultIntent());
        assertEquals("Antilla Wreck", log.getUserData().getSite().getName());
    }
}

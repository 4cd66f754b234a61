/*
 * Tracks which circular map regions have already been queried for dive sites and sends a remote
 * search only when a location falls outside them. maybeAddArea checks coverage, starts the query
 * and records a new area at the front of the list. The shared callback then drops sites whose
 * names already appear in overlapping areas, stores the rest in the newest area and reports them
 * to the SearchListener. setFilter wipes every area and, for the All and Local criteria, reports
 * the log's own sites again first.
 */
package com.galrelin.common.divelog.map;

import android.location.Location;

import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.activities.DiveSiteSearchActivity;
import com.galrelin.common.divelog.comm.DiveSiteSearch;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.util.StreamUtil;

import java.util.ArrayList;
import java.util.List;

public class DiveSiteFinder
{
    public interface SearchListener
    {
        void onAreasChanged();
        void onSiteAdded(DiveSite site);
        void onCleared();
    }

    public interface DoneListener
    {
        void onFinished();
    }

    private List<SearchArea> areas;
    private SearchArea currentArea;
    private DiveSiteSearchActivity.SearchCriteria criteria;

    private SearchListener listener;
    private DoneListener doneListener;

    /**
     * The listener must be assigned before setFilter runs. criteria starts as null, so this first
     * setFilter call takes the change branch and calls onCleared, onSiteAdded and onAreasChanged.
     */
    public DiveSiteFinder(SearchListener listener, DoneListener doneListener)
    {
        this.listener = listener;
        this.doneListener = doneListener;
        areas = new ArrayList<>();
        setFilter(DiveSiteSearchActivity.SearchCriteria.Local);
    }

    /**
     * Keeps every recorded area whose centre is closer to the given area's centre than the sum of
     * the two radii. When the given area is itself in the list it is included, because its
     * distance to itself is zero.
     */
    public List<SearchArea> areasCovering(final SearchArea area)
    {
        List<SearchArea> covering = new ArrayList<>();
        for (SearchArea i : areas)
        {
            if (i.overlapScoreWith(area) > 0)
                covering.add(i);
        }

        return covering;
    }

    /**
     * Results are stored in whichever area currentArea points to when they arrive, which is the
     * one created by the latest successful maybeAddArea call.
     */
    private ResultCallback<List<DiveSite>> resultCallback = new ResultCallback<List<DiveSite>>()
    {
        @Override
        public void onResult(List<DiveSite> sites)
        {
            // An empty result returns before onAreasChanged and doneListener, so neither fires for
            // a search that found nothing.
            if (sites.size() == 0)
                return;

            // currentArea overlaps itself, so sites already stored in it count as duplicates too.
            List<SearchArea> covering = areasCovering(currentArea);

            for (DiveSite i : sites)
            {
                boolean found = false;
                String iName = i.getName();

                // With the All criteria, setFilter has already reported the log's sites, so a
                // result that the log filter holds is treated as a duplicate and not added again.
                if (criteria == DiveSiteSearchActivity.SearchCriteria.All && DiveLogGlobals.logFilter != null && DiveLogGlobals.logFilter.hasSite(i))
                {
                    found = true;
                }
                else
                {
                    for (SearchArea j : covering)
                    {
                        if (j.sites == null)
                            continue;

                        int siteCount = j.sites.size();
                        for (int q = 0; q < siteCount; ++q)
                        {
                            DiveSite qSite = j.sites.get(q);
                            // Matching is by exact name only, and entries without a name never
                            // match.
                            if (qSite == null || StreamUtil.isEmpty(qSite.getName()))
                                continue;

                            if (qSite.getName().equals(iName))
                            {
                                found = true;
                                break;
                            }
                        }

                        if (found)
                            break;
                    }
                }

                if (!found)
                {
                    currentArea.sites.add(i);
                    listener.onSiteAdded(i);
                }
                else
                {
                    int vv = sites.size();
                }
            }

            listener.onAreasChanged();

            if (doneListener != null)
                doneListener.onFinished();
        }

        @Override
        public void onError(String error)
        {
            // Nothing.
        }
    };

    /**
     * The size is clamped to at least 0.1, any size of 2.0 or more is never searched, and the
     * radius is half the size. For example, approximateSize 0.6 and acceptableOverlap 0.4 give
     * size 0.6 and radius 0.3.
     */
    public void maybeAddArea(Location at, float approximateSize, float acceptableOverlap)
    {
        float size = Math.max(approximateSize, acceptableOverlap);
        if (size <= 0.1f)
            size = 0.1f;

        final float MAX_SIZE = 2.0f;

        float radius = size / 2.0f; // The size is a diameter

        if (!isOutsideAreas(at, radius) || !(size < MAX_SIZE))
            return;

        if (DiveLogGlobals.resourceCache == null || DiveLogGlobals.commClient == null || !DiveLogGlobals.commClient.isLoggedIn())
            return;

        if (criteria != DiveSiteSearchActivity.SearchCriteria.All && criteria != DiveSiteSearchActivity.SearchCriteria.Remote)
            return;

        DiveSiteSearch query = new DiveSiteSearch(at, radius);
        // The area is recorded only when searchDiveSites accepts the query, so a rejected request
        // leaves the location uncovered and a later call can try again.
        if (DiveLogGlobals.commClient.searchDiveSites(query, resultCallback))
        {
            currentArea = new SearchArea(at.getLatitude(), at.getLongitude(), radius);
            // Inserting at index 0 keeps the newest area first in the list.
            areas.add(0, currentArea);
        }
    }

    /**
     * Setting the same criteria does nothing. A real change discards all areas, so later
     * maybeAddArea calls search everywhere again.
     */
    public void setFilter(DiveSiteSearchActivity.SearchCriteria newCriteria)
    {
        if (criteria != newCriteria)
        {
            areas.clear();
            criteria = newCriteria;
            listener.onCleared();

            // Start by adding from the log if relevant
            if (DiveLogGlobals.logFilter != null && DiveLogGlobals.logFilter.getSiteCount() > 0 &&
                    (criteria == DiveSiteSearchActivity.SearchCriteria.All || criteria == DiveSiteSearchActivity.SearchCriteria.Local))
            {
                for (DiveSite i : DiveLogGlobals.logFilter.getAllSites())
                    listener.onSiteAdded(i);
            }

            listener.onAreasChanged();
        }
    }

    /**
     * A location counts as covered when some area's overlap score, with the target radius added,
     * exceeds 1.75 times that radius. With radius 0.3 and an area of radius 0.3 centred on the
     * target, the score is 0.6, which is above 0.525, so the location is covered. Moving the
     * target 0.1 away drops the score to 0.5, and the location is outside.
     */
    public boolean isOutsideAreas(Location target, float acceptableRadius)
    {
        for (SearchArea s : areas)
        {
            double overlap = s.overlapScore(target.getLatitude(), target.getLongitude(), acceptableRadius);
            if (overlap > acceptableRadius * 1.75f)
                return false;
        }

        return true;
    }
}

/*
 * Declares a dive site store that lists all sites or those matching a search, checks whether a
 * site is stored, saves, deletes and counts sites, and keeps one bitmap icon per site.
 */
package com.galrelin.common.divelog.local;

import android.content.Context;
import android.graphics.Bitmap;

import com.galrelin.common.divelog.comm.DiveSiteSearch;
import com.galrelin.common.divelog.log.DiveSite;

public interface SiteStore
{
	public DiveSite[] getAllSites();
	public DiveSite[] searchSites(DiveSiteSearch params);
	
	public boolean hasSite(DiveSite site);
	public Bitmap loadIcon(DiveSite site, Context context);
	
	public boolean saveSite(Context context, DiveSite site);
	public void saveIcon(DiveSite site, Bitmap bmp, Context context);
	
	public int getSiteCount();
	public void deleteSite(DiveSite site, Context context);
}

/*
 * Declares what a dive log storage back end offers. Callers can open and close it with a Context,
 * read headers by position or as neighbours of a given header, and save or remove them. They can
 * also filter headers by sync state, merge headers over a date range, and attach a header image, a
 * signature and photo URIs to a header. Implementations are defined elsewhere; only the contract
 * is fixed here.
 */
package com.galrelin.common.divelog.local;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.ui.Signature;
import com.galrelin.common.util.DateTime;

import java.util.List;

public interface DiveLogStore
{
    public DiveLogHeader headerFromObject(Object obj);
    public String getHeaderName(DiveLogHeader header, Context context);
    public DiveLogHeader getCurrentHeader();
    public DiveLogHeader loadHeader(Context context, int position);
    public DiveLogHeader[] getAdjacentHeaders(DiveLogHeader header, int numToCache);
    public DiveLogHeader getLastHeader();
	
    public Bitmap loadHeaderImage(DiveLogHeader header, Context context);
	public void saveHeader(DiveLogHeader header);
	public boolean removeHeader(Context context, DiveLogHeader header);
	public void applyHeaderFilter(DiveLogHeader.SyncState syncState, Context context);

	public boolean openStore(Context context);
    public void closeStore(Context context);
    public int indexOf(DiveLogHeader hdr);
	public int getHeaderCount();
	public void mergeHeaders(DateTime startDate, DateTime endDate, Context context);
    public DiveLogHeader[] getAllHeaders();
    
    public void saveSignature(DiveLogHeader header, Signature sig, Context context);
    public Signature getHeaderSignature(DiveLogHeader header, Context context);
    public void addHeaderPhoto(DiveLogHeader header, Bitmap bitmap, Context context);
    public void addPhotos(DiveLogHeader header, List<Uri> uris, Context context);
    public List<Uri> getHeaderPhotos(DiveLogHeader header, Context context);
    public void clearHeaderPhotos(DiveLogHeader header, Context context);
}

/*
 * Contract for every share target: setContext and setCallback supply what share then uses for one
 * log.
 */
package com.galrelin.common.divelog.share;

import android.content.Context;

import com.galrelin.common.divelog.log.DiveLogHeader;

public interface ShareProvider
{
	public void setContext(Context context);
	public void setCallback(ShareCallback callback);
	public void share(DiveLogHeader header);
}

package com.galrelin.common.divelog.share;

/**
 * Reports how a share ended: done with a target name, cancelled, or failed with a message.
 */
public interface ShareCallback
{
	public void onShared(String target);
	public void onCancelled();
	public void onFailed(String errorMessage);
}

package com.galrelin.common.divelog.share;

/**
 * Reports how a share ended: onShared tells of a failure with its reason, onCancelled of success,
 * and onFailed of a warning while the share goes on.
 */
public interface ShareCallback
{
	public void onShared(String target);
	public void onCancelled();
	public void onFailed(String errorMessage);
}

/*
 * Pair of callbacks: onResult receives the typed result, onError a message string.
 */
package com.galrelin.common.networking;

public interface ResultCallback <CallbackData> {
	public void onResult(CallbackData result);
	public void onError(String error);
}

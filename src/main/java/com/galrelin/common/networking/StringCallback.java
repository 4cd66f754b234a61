/*
 * Receives the full response text from start, or the error message when it is null.
 */
package com.galrelin.common.networking;

public interface StringCallback {
    public void onSuccess(String result);
    public void onError(String error);
}

/*
 * Receives the open response stream from startStream, or the error message.
 */
package com.galrelin.common.networking;

import java.io.InputStream;

public interface StreamCallback {
    public void onStream(InputStream stream);
    public void onError(String error);
}

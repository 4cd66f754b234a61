/*
 * Interface pairing setWebView, which receives a WebView, with release.
 */
package com.galrelin.common.media;

import android.webkit.WebView;

public interface WebViewHandler {
    public void setWebView(WebView webView);
    public void release();

}

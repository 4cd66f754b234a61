/*
 * Shows a video, or raw HTML, in a WebView inside a fragment. Content loads when a source is set
 * or when the view is created, whichever happens last. loadContent is the single loader: it
 * prefers videoUrl, turned into a player page URL, over htmlContent, and shows a loading dialog
 * for either. onPause blanks the page and sets a flag so that onResume reloads it. The handler is
 * given the WebView when the view is created and cleared on destroy.
 */
package com.galrelin.common.video;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galrelin.common.media.AppResources;
import com.galrelin.common.media.VideoUtils;
import com.galrelin.common.media.WebViewHandler;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.util.StreamUtil;

public class VzaarVideoFragment extends Fragment {
	private WebView webView = null;
	private View rootView;

	private WebViewHandler callback = null;
	private String videoUrl = null;
	private String htmlContent = null;
	private String loadedUrl = null;
	private boolean blankedOnPause = false;

	public VzaarVideoFragment() {
		super();
	}

	/**
	 * Does nothing until onCreateView has set webView, so setters called earlier only store their
	 * value and the load happens later. Resetting blankedOnPause here stops onResume from
	 * reloading a page that is already fresh.
	 */
	private void loadContent() {
		if (webView != null) {
			blankedOnPause = false;
			if (!StreamUtil.isEmpty(videoUrl)) {
				loadedUrl = VideoUtils.buildPlayerUrl(videoUrl, VideoUtils.VideoSource.Vzaar);
				webView.loadUrl(loadedUrl);
				LoadingDialog.show(getActivity());
			} else if (!StreamUtil.isEmpty(htmlContent)) {
				webView.loadData(htmlContent, "text/html", null);
				LoadingDialog.show(getActivity());
			}
		}
	}
	
	public void setCallback(WebViewHandler callback) {
		this.callback = callback;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
		loadContent();
	}

	public void setHtmlContent(String htmlContent) {
		this.htmlContent = htmlContent;
		loadContent();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(AppResources.LayoutIds.fragment_vzaar_video, container, false);
		
		webView = (WebView) rootView.findViewById(AppResources.ViewIds.web_classcontent);
		// The handler only receives the WebView if setCallback ran before the view was created.
		if (webView != null && callback != null)
			callback.setWebView(webView);
		
		loadContent();
		return rootView;
	}

	@Override
	public void onDestroy() {
		if (callback != null)
			callback.setWebView(null);
		
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (webView != null) {
			// attempt to stop the video playing
			webView.loadUrl("about:blank");
			blankedOnPause = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when onPause actually blanked the page, so the first resume after creation
		// does not load twice.
		if (blankedOnPause)
			loadContent();
	}

}

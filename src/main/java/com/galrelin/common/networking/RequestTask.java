/*
 * Holds one request's parameters, optional URL and callbacks until the queue copies them onto the
 * shared NetworkRequest. applyTo refuses while that request is running; otherwise it clears
 * earlier parameters and error, then sets path, callbacks and parameters in insertion order.
 */
package com.galrelin.common.networking;

import java.util.ArrayList;
import java.util.List;

public class RequestTask {
	private List<HttpRequest> params;
	private StringCallback stringCallback;
	private StreamCallback streamCallback;
	private String url;

	public RequestTask() {
		params = new ArrayList<HttpRequest>();
	}

	public void addParam(String name, String value) {
		addParam(new HttpRequest(name, value));
	}

	public void addParam(String name, String value, HttpRequest.RequestMethod method) {
		addParam(new HttpRequest(name, value, method));
	}

	public void addParam(HttpRequest param) {
		params.add(param);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setStringCallback(StringCallback callback) {
		this.stringCallback = callback;
	}

	public boolean hasStringCallback() {
		return (stringCallback != null);
	}

	public boolean hasStreamCallback() {
		return (streamCallback != null);
	}

	public boolean applyTo(NetworkRequest request) {
		boolean result = true;
		if (request.isRunning()) {
			result = false;
		} else {
			request.clearRequests();
			request.clearError();
			// A null url keeps whatever path the previous task left on the shared request.
			if (url != null) {
				request.setPath(url);
			}
			// Callbacks are only set when present, so one left by an earlier task stays on the
			// request; start mode is still chosen from this task's hasStringCallback.
			if (hasStringCallback()) {
				request.setCallback(stringCallback);
			}
			if (hasStreamCallback()) {
				request.setStreamCallback(streamCallback);
			}
			for (HttpRequest param : params) {
				request.addRequest(param);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return String.format("%s -> %s", params.toString(), url);
	}
}

/*
 * Runs one HttpClient request off the main thread through AsyncTask, either reading the whole
 * response as a string or handing back the raw stream, and reports to the registered callback from
 * onPostExecute on the main thread. The running flag blocks a second start while one is in flight
 * and is cleared after delivery; RequestQueue polls isRunning to learn when it may load and start
 * the next task. A null result counts as failure, with the text taken from getErrorMessage.
 */
package com.galrelin.common.networking;

import android.os.AsyncTask;

import java.io.InputStream;

public class NetworkRequest extends HttpClient {
	private StringCallback callback;
	private StreamCallback streamCallback;
	private String result;
	private boolean running = false;

	public NetworkRequest() {

	}

	public NetworkRequest(String path, String version) {
		super(path, version);
	}

	public void start() {
		// A call while running is dropped silently, not queued.
		if (running) return;

		AsyncTask<Object, Integer, String> task = new AsyncTask<Object, Integer, String>() {
			private String runInBackground(Object... params) {
				return executeForString();
			}

			private void deliverResult(String result) {
				// Only the string path keeps its last result in this field; the stream path stores
				// nothing.
				NetworkRequest.this.result = result;

				if (callback != null) {
					if (result == null) {
						callback.onError(getErrorMessage());
					} else {
						callback.onSuccess(result);
					}
				}
				// Cleared only after the callback returns, so a start call made from inside
				// onSuccess or onError is ignored.
				running = false;
			}

			@Override
			protected String doInBackground(Object... params) {
				return runInBackground(params);
			}

			@Override
			protected void onPostExecute(String result) {
				deliverResult(result);
			}
		};
		// Set before execute so a second start made before the task runs returns early.
		running = true;
		task.execute((Object[])null);
	}

	public void setCallback(StringCallback callback) {
		this.callback = callback;
	}

	public void setStreamCallback(StreamCallback callback) {
		streamCallback = callback;
	}

	public void startStream() {
		if (running) return;

		AsyncTask<Object, Integer, InputStream> task = new AsyncTask<Object, Integer, InputStream>() {
			private InputStream runInBackground(Object... params) {
				return executeForStream();
			}

			private void deliverStream (InputStream stream) {
				if (streamCallback != null) {
					if (stream == null) {
						streamCallback.onError(getErrorMessage());
					} else {
						streamCallback.onStream(stream);
					}
				}
				running = false;
			}

			@Override
			protected InputStream doInBackground(Object... params) {
				return runInBackground(params);
			}

			@Override
			protected void onPostExecute(InputStream stream) {
				deliverStream(stream);
			}
		};
		running = true;
		task.execute((Object[])null);
	}

	public boolean isRunning() {
		return running;
	}
}

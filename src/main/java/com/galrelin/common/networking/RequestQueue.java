/*
 * Feeds queued RequestTasks one at a time through a single shared NetworkRequest. processQueue
 * starts the head task only when the request is idle, then, while tasks remain, reposts itself on
 * the handler every 10 ms to poll until the request finishes. new Handler() binds to the
 * constructing thread's looper, so the queue must be built on a thread that has one.
 */
package com.galrelin.common.networking;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class RequestQueue {
	private NetworkRequest request;
	private Handler handler;
	private List<RequestTask> pending;

	public RequestQueue(NetworkRequest request) {
		this.request = request;
		this.handler = new Handler();
		this.pending = new ArrayList<RequestTask>();
	}

	public void enqueue(RequestTask task) {
		addToQueue(task);
		processQueue();
	}

	public void addToQueue(RequestTask task) {
		synchronized (pending) {
			pending.add(task);
		}
	}

	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			processQueue();
		}
	};

	public void processQueue() {
		synchronized (pending) {
			if ((pending.size() > 0) && (!request.isRunning())) {
				boolean isAboutToStart = pending.get(0).applyTo(request);
				if (isAboutToStart) {
					// A task without a string callback takes the stream path even when it has no
					// stream callback either.
					if (pending.get(0).hasStringCallback()) {
						request.start();
					} else {
						request.startStream();
					}
					pending.remove(0);
				}
			}
			if (pending.size() > 0) {
				// Keep the processing going
				handler.removeCallbacks(tick);
				handler.postDelayed(tick, 10);
			}
		}
	}
}

/*
 * Adapts the shared server client to this app: a lazily created singleton with app id "28", plus a
 * gear-item request whose XML reply is reduced to one product identifier. getLogXml stores the
 * caller's callback and enqueues the request. responseListener reads the reply, hands the result
 * to that stored callback, then clears it so another request can start.
 */
package com.galrelin.suunto;

import com.galrelin.common.bluebuddyapp.BlueBuddyServerComm;
import com.galrelin.common.divelog.comm.DiveLogRequests;
import com.galrelin.common.networking.RequestTask;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.networking.StringCallback;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.xml.XmlDomArchive;

public class SuuntoDiveService extends BlueBuddyServerComm {

	protected SuuntoDiveService() {
		super();
		appId = "28";
	}

	/**
	 * Get an instance for the caller to use.
	 */
	public static BlueBuddyServerComm uploadDiveSite() {
		// The instance is created only once; later calls return the same object.
		if (instance == null) {
			instance = new SuuntoDiveService();
		}
		return instance;
	}

	@Override
	public boolean getLogXml(final String logId,
			final ResultCallback<String> callback) {
		// Only one request may be in flight. A second call made while the first is still waiting
		// is refused with false, and its callback is never called.
		if (pendingCallback != null)
			return false;
		final RequestTask task = DiveLogRequests.createGearItemRequest(logId,
				appId, responseListener);
		pendingCallback = callback;
		networkClient.enqueue(task);
		return true;
	}

	private ResultCallback<String> pendingCallback;

	private StringCallback responseListener = new StringCallback() {
		@Override
		public void onSuccess(String response) {
			if (pendingCallback != null) {
				Holder<String> holder = new Holder<String>();
				PropertyStore parser = new XmlDomArchive(response);
				boolean hasStoreItem = parser.startElement("app_store_item");
				// A reply with no app_store_item element gives a null result rather than an error.
				if (hasStoreItem) {
					parser.readStringInto("product_identifier", holder);
					parser.endElement();

					pendingCallback.onResult(holder.getValue());
				} else {
					pendingCallback.onResult(null);
				}
				pendingCallback = null;
			}
		}

		@Override
		public void onError(String error) {
			if (pendingCallback != null) {
				pendingCallback.onError(error);
				pendingCallback = null;
			}
		}
	};
}

/*
 * Wraps the billing service binder to look up product details, start a purchase and consume it,
 * and turns a purchase's activity result into a verified Purchase sent to PurchaseNotifier
 * listeners. initialize must run first: it creates the connection and stores the context whose
 * package name every service call sends. launchPurchaseFlow records the request code and product
 * id that handleActivityResult later matches and attaches to the Purchase it builds.
 */
package com.galrelin.common.billing.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.galrelin.common.billing.util.Purchase;
import com.galrelin.common.billing.util.PurchaseVerifier;
import com.galrelin.common.billing.util.SkuDetails;

import java.util.ArrayList;

import org.json.JSONException;

/*
 * BillingService manages product details and launches purchase flow
 */
public class BillingService {
	private BillingConnection connection;
	/**
	 * Set by a successful launchPurchaseFlow; handleActivityResult only acts on results carrying
	 * this same code.
	 */
	private int requestCode;
	/**
	 * Holds the product id of the last launched purchase, not the payload argument, and is
	 * attached to the Purchase built in handleActivityResult.
	 */
	private String pendingPayload;
	private Context context;

	/**
	 * Returns null when not initialized, when skuId is null, on a nonzero response, on remote or
	 * JSON errors, or when no entry matches; a single returned entry is used without checking its
	 * product id.
	 */
	public SkuDetails querySkuDetails(String skuId) {
		SkuDetails details = null;
		if (connection != null && skuId != null) {

			ArrayList<String> skuIdList = new ArrayList<String>();
			skuIdList.add(skuId);
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuIdList);

			try {
				// public Bundle getSkuDetails(int apiVersion, String packageName,
				// String itemType, Bundle skusBundle) throws RemoteException;
				Bundle responseBundle = connection.service.getSkuDetails(3,
						context.getPackageName(), "inapp", querySkus);

				// A missing response code defaults to 6, which is nonzero and so is treated as
				// failure.
				int response = responseBundle.getInt("RESPONSE_CODE", 6);
				if (response == 0) {
					if (responseBundle.containsKey("DETAILS_LIST")) {
						ArrayList<String> responseList = responseBundle
								.getStringArrayList("DETAILS_LIST");
						if (responseList.size() == 1) {
							details = new SkuDetails("inapp", responseList.get(0));
						} else {
							if (responseList.size() == 0) {
								return null;
							}

							// Example: asking for "a" with entries for "b" and "a" parses both and
							// returns the second; if none matches, details stays null.
							for (String responseListItem : responseList) {
								SkuDetails item = new SkuDetails("inapp", responseListItem);
								if (item.getProductId().equals(skuId)) {
									return item;
								}
							}
						}
					}
				}
			} catch (RemoteException e) {
			} catch (JSONException e) {
			}
		}
		return details;
	}

	/*
	 * Initialize billing service connection to Google Play Billing service
	 */
	public void initialize(Context context) {
		connection = new BillingConnection(context);
		this.context = context;
	}

	/*
	 * Checks if activity result is needed
	 * Use this function in your onActivityResult
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

		// Was the activity requested by the billing service?
		if (this.requestCode == requestCode) {
			// A matching request code with no data intent is reported as unhandled.
			if (data == null) {
				return false;
			}

			int responseCode = data.getIntExtra("RESPONSE_CODE", 6);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			// The purchase is dispatched only if the activity succeeded, the service code is 0,
			// and both data and signature are present and verify; otherwise false is returned,
			// after a log line when verification or parsing fails.
			if (resultCode == Activity.RESULT_OK && responseCode == 0 && purchaseData != null
					&& dataSignature != null) {
				try {
					if (PurchaseVerifier.verifyPurchase(purchaseData, dataSignature)) {

						Purchase purchase = new Purchase(pendingPayload, purchaseData, dataSignature);
						
						// Listeners receive responseCode, which is always 0 at this point, as the
						// int argument.
						PurchaseNotifier.dispatchPurchase(purchase, responseCode);
						return true;
					}
					Log.w("BillingService", "purchase did not verify");
				} catch (JSONException e) {
					Log.w("BillingService", e);
				}
			}
		}
		return false;
	}

	/*
	 * Consumes the given purchase
	 */
	public boolean consumePurchase(Purchase purchase) {
		// Returns true only when the service reports 0 for the purchase token; a remote failure
		// yields false.
		if (purchase != null && connection != null) {
			try {
				int response = connection.service.consumePurchase(3, purchase.getPackageName(), purchase.getToken());
				if (response == 0) {
					return true;
				}
			} catch (RemoteException e) {
			}
		}
		return false;
	}

	/*
	 * Launch the purchase flow for given sku.
	 */
	public boolean launchPurchaseFlow(String sku, String payload, int requestCode, Activity activity) {
		// Without initialize there is no connection, so no flow is started.
		if (connection == null) {
			return false;
		}

		try {
			Bundle buyIntentBundle = connection.service.getBuyIntent(3, context.getPackageName(), sku, "inapp",
					payload);

			// Unlike querySkuDetails, a missing response code here counts as success, as
			// getResponseCodeFromBundle maps null to 0.
			int response = getResponseCodeFromBundle(buyIntentBundle);
			if (response == 0) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				activity.startIntentSenderForResult(
						pendingIntent.getIntentSender(),
						requestCode,
						new Intent(),
						Integer.valueOf(0).intValue(),
						Integer.valueOf(0).intValue(),
						Integer.valueOf(0).intValue());

				// Stored only after the sender starts, so a failed launch keeps the previous
				// request code and product id.
				this.requestCode = requestCode;
				pendingPayload = sku;
				return true;
			}
		} catch (RemoteException e) {
		} catch (IntentSender.SendIntentException e) {
		}

		return false;
	}

	/**
	 * Maps a missing code to 0, an Integer or Long to its int value, and any other type to -1.
	 */
	private int getResponseCodeFromBundle(Bundle bundle) {
		Object responseCode = bundle.get("RESPONSE_CODE");
		int result = -1;

		if (responseCode == null) {
			result = 0;
		} else if (responseCode instanceof Integer) {
			result = ((Integer) responseCode).intValue();
		} else if (responseCode instanceof Long) {
			result = ((Long) responseCode).intValue();
		} else {
			return result;
		}

		return result;
	}
}

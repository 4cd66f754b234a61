/*
 * Answers which products the user owns by combining the billing service's owned-item list with
 * rows from PurchaseDatabase when that file exists. getPurchases pages through service results and
 * keeps only entries whose signature verifies; getPurchasesForProduct and isPurchased filter by
 * product id and add database records.
 */
package com.galrelin.common.billing.purchase;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.galrelin.common.billing.util.Purchase;
import com.galrelin.common.billing.util.PurchaseVerifier;

import java.util.ArrayList;

import org.json.JSONException;

/*
 * PurchaseManager is used to manage in-app billing.
 */
public class PurchaseManager {
	private Context context;
	private BillingConnection connection;
	private PurchaseDatabase database;

	public PurchaseManager(Context context) {
		this.context = context;
		connection = new BillingConnection(context);
		// The database is optional; null means only the service is consulted.
		if (PurchaseDatabase.isDatabaseExists(context)) {
			database = new PurchaseDatabase(context);
		} else {
			database = null;
		}
	}

	/*
	 * Returns list of all purchases.
	 */
	public ArrayList<Purchase> getPurchases() {
		if (connection == null) {
			return null;
		}

		ArrayList<Purchase> purchases = new ArrayList<Purchase>();
		// bindService connects asynchronously, so service stays null until onServiceConnected runs
		// and calls made before that return null.
		if (connection == null || connection.service == null) {
			Log.w("PurchaseDatabase", "IAP service was not initialized");
			return null;
		}

		try {
			String continuationToken = null;
			// public Bundle getPurchases(int apiVersion, String packageName,
			// String type, String continuationToken) throws RemoteException;
			do {
				// Each page may carry a continuation token; the loop repeats while one is present,
				// and a nonzero response stops it while keeping items from earlier pages.
				Bundle ownedItems = connection.service.getPurchases(3, context.getPackageName(), "inapp",
						continuationToken);

				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response != 0) {
					break;
				}

				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> dataSignatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				ArrayList<String> skusList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

				// The three lists are read at the same index, one entry per owned item.
				for (int i = 0; i < purchaseDataList.size(); i++) {
					String purchaseData = purchaseDataList.get(i);
					String signature = dataSignatureList.get(i);
					String sku = skusList.get(i);

					// Items lacking data or signature, or failing verification, are skipped rather
					// than ending the scan.
					if (purchaseData == null || signature == null
							|| !PurchaseVerifier.verifyPurchase(purchaseData, signature)) {
						Log.w("PurchaseDatabase", "purchase did not verify");
						continue;
					}

					Purchase purchase = new Purchase(sku, purchaseData, signature);
					purchases.add(purchase);
				}

			} while (continuationToken != null);
		} catch (RemoteException e) {
			// Any remote or JSON failure discards every page already read.
			return null;
		} catch (JSONException e) {
			return null;
		}

		return purchases;
	}

	/*
	 * Return list of all purchases for given product
	 */
	public Purchase[] getPurchasesForProduct(String sku) {
		ArrayList<Purchase> results = null;
		ArrayList<Purchase> purchases = getPurchases();
		
		// A null sku returns the service list unfiltered.
		if (sku != null) {
			results = new ArrayList<Purchase>();
			if (purchases != null) {
				for (Purchase purchase : purchases) {
					if (sku.equals(purchase.getSku())) {
						results.add(purchase);
					}
				}
			}

			// Database records are added only when no collected purchase has the same purchase
			// time. Example: service times 1000 and database times 1000 and 2000 give 1000 from
			// the service plus 2000 from the database.
			if (database != null) {
				Purchase[] dbPurchases = database.getPurchasesByPayload(sku);
				if (dbPurchases != null) {
					for (Purchase purchase : dbPurchases) {
						boolean hasClone = false;
						for (Purchase p2 : results) {
							if (purchase.getPurchaseTime() == p2.getPurchaseTime()) {
								hasClone = true;
								break;
							}
						}
						
						if (!hasClone) {
							results.add(purchase);
						}
					}
				}
			}

			purchases = results;
		}

		return purchases.toArray(new Purchase[purchases.size()]);
	}
	
	/*
	 * Returns true if any purchase for this product exists.
	 */
	public boolean isPurchased(String sku) {
		// The local database is checked first, so a match there avoids the service call.
		if (database != null && database.hasPurchase(sku)) {
			return true;
		}
		
		ArrayList<Purchase> purchases = getPurchases();
		if (sku != null && purchases != null) {
			for (Purchase purchase : purchases) {
				if (sku.equals(purchase.getSku())) {
					return true;
				}
			}
		}

		return false;
	}
}

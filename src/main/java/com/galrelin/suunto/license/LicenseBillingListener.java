/*
 * Reacts to purchase updates: when the purchase state is 0, it sends the purchase to the server
 * for verification and reloads local licenses; failed purchases are ignored, and so is the
 * context.
 */
package com.galrelin.suunto.license;

import android.content.Context;

import com.galrelin.common.billing.PurchaseListener;
import com.galrelin.common.billing.util.Purchase;

public class LicenseBillingListener implements PurchaseListener {

	public LicenseBillingListener(Context context) {
	}

	@Override
	public void onPurchaseUpdated(Purchase purchase) {
		if (purchase.getPurchaseState() == 0) {
			LicenseManager.beginPurchase(purchase);
			LicenseManager.loadLicenses();
		}
	}

	@Override
	public void onPurchaseFailed(String sku, String error_message, int error_code) {
	}
}

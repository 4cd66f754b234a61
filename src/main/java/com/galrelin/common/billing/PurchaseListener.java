package com.galrelin.common.billing;

import com.galrelin.common.billing.util.Purchase;

/**
 * Failures carry an int result code rather than a BillingResult, along with the product id.
 */
public interface PurchaseListener
{
	/**
	 * Called when an item is successfully purchased.
	 * @param item Data for the purchased item.
	 */
	void onPurchaseUpdated(Purchase item);
	
	/**
	 * Called when a purchase fails.
	 * @param productId The errneous product ID.
	 * @param message The error message.
	 * @param result The error code (indicates the error type).
	 */
	void onPurchaseFailed(String productId, String message, int result);
}

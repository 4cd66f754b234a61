package com.galrelin.common.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galrelin.common.billing.util.Purchase;
import com.galrelin.common.billing.util.SkuDetails;
import com.galrelin.common.license.level.AccessLevel;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.networking.login.AccountService;

/**
 * Billing has no state or behaviour of its own and only groups the nested interfaces.
 * BillingAuthListener adds nothing to AccountService, so any AccountService contract applies
 * unchanged. In BillingService, the requestCode given to startPurchase is the value
 * onActivityResult later receives, which is how a result is matched to its purchase. isPurchased
 * and getExpirationTime take the same name and key pair. getServerTime and getExpirationTime both
 * return Unix time, so they can be compared directly.
 */
public class Billing
{
	/**
	 * Controls the billing service.
	 */
	public interface BillingService
	{
	    /**
	     * Indicates whether the billing service is initialized and ready
	     * to query purchase details (true) or not (false).
	     * @return True if initialized and ready, false otherwise.
	     */
		boolean isInitialized();

        /**
         * Initiates a licence purchase for the given IAP item.
         * @param requestCode Request code identifying the request associated with the result.
         * @param activity Purchasing activity.
         */
		void startPurchase(String appId, String password, int requestCode, Activity activity);

		/**
		 * Gets the details for the given IAP item.
		 * @param name The IAP item name.
		 * @return Details for the item.
		 */
		SkuDetails getProductDetails(String name);

		/**
		 * Query to see if the specified IAP item is purchased.
		 * @param name The IAP item name.
		 * @param key The key used for the check.
		 * @return True if the item is purchased, false otherwise.
		 */
		boolean isPurchased(String name, String key);

		/**
		 * Gets the server time as Unix time.
		 * @return Server time as Unix time.
		 */
	    long getServerTime();
		    
		/**
		 * Gets the expiration time for the given IAP item as Unix time.
		 * @param name The IAP item name.
		 * @param key The key used for the check.
		 * @return Expiration Unix time.
		 */
		long getExpirationTime(String name, String key);
		
		/**
		 * Runs a purchase query on the given purchase item.
		 * @param purchase The purchase item.
		 * @param result On completion this will be set to the result of the query.
		 */
		void queryPurchase(Purchase purchase, ResultCallback<BillingResult> result);
		
		/**
		 * Handles onActivityResult events received from the calling activity.
		 * @param requestCode The request code passed to the called activity.
		 * @param resultCode The result code passed back from the called activity.
		 * @param data Any data receieved back from the called activity.
		 */
		void onActivityResult(int requestCode, int resultCode, Intent data);
		
		/**
		 * Gets the purchase information for the specified product id.
		 * @param productId The product id to get purchase information for.
		 * @return Purchase information for the specified product id.
		 */
		Purchase getPurchase(String productId);
	}
	
	/**
	 * An application-specific listener for authentication.
	 */
	public interface BillingAuthListener extends AccountService
	{
	}
	
	/**
	 * Interface for in-app-billing launcher.
	 */
	public interface BillingLauncher
	{
		/**
		 * Gets the configuration.
		 * @return The configuration.
		 */
		public AccessLevel getConfig();
		
		/**
		 * Creates an intent to launch the BillingActivity.
		 * @param context An activity context.
		 * @param config The product configuration.
		 * @return An intent to launch the BillingActivity.
		 */
		public Intent createIntent(Context context, AccessLevel config);
	}
}

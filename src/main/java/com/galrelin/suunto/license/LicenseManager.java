/*
 * Decides which licenses and computers the user holds. It combines stored purchase records, owned
 * entries in the saved computer list and the license level the server reports. init must run
 * first, because it builds the billing helper, the store and the list of accepted product ids, and
 * registers the purchase listener. Purchases pass from billing callbacks into beginPurchase, and
 * the server verifies them one at a time. loadLicenses turns stored purchases into a cached level
 * and expiry that hasLicense and getLicenseExpiry read. The two factory methods expose this to the
 * shared purchase screens.
 */
package com.galrelin.suunto.license;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galrelin.common.billing.Billing;
import com.galrelin.common.billing.BillingResult;
import com.galrelin.common.billing.activities.PurchaseLicenseActivity;
import com.galrelin.common.billing.util.Purchase;
import com.galrelin.common.billing.util.SkuDetails;
import com.galrelin.common.billing.purchase.BillingService;
import com.galrelin.common.billing.purchase.PurchaseManager;
import com.galrelin.common.billing.purchase.PurchaseNotifier;
import com.galrelin.common.bluebuddyapp.BlueBuddyServerComm;
import com.galrelin.common.libcomputer.ComputerInfo;
import com.galrelin.common.libcomputer.ComputerListStore;
import com.galrelin.common.license.LicenseUtils;
import com.galrelin.common.license.level.AccessLevel;
import com.galrelin.common.license.level.LicenseAccess;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.divecomputertraining.suunto.R;

import java.util.ArrayList;
import java.util.List;

public class LicenseManager {
	
	public static LicenseBillingListener billingListener;
	private static Context appContext;
	
	public static BillingService billingHelper;
	public static PurchaseManager store;
	
	/**
	 * Guards init, so repeated calls keep the first context and the objects built on the first
	 * call.
	 */
	private static boolean initialized = false;
	/**
	 * Product ids that beginPurchase will verify. It starts with the three license products and
	 * grows when queryPurchase or startPurchase sees a new id.
	 */
	private static ArrayList<String> productIds;
	
	public static void syncBilling() {
		// Registers the shared listener with PurchaseNotifier; init calls this only after the
		// listener exists.
		PurchaseNotifier.addListener(billingListener);
	}
	
	public static void init(Context context) {
		if (!initialized) {
			appContext = context;
			billingListener = new LicenseBillingListener(context);
			billingHelper = new BillingService();
			billingHelper.initialize(context);
			store = new PurchaseManager(context);
			productIds = new ArrayList<String>();
			productIds.add("dct_gp_suunto_tech_license_572");
			productIds.add("dct_gp_suunto_nitrox_license_480");
			productIds.add("dct_gp_suunto_advanced_license_464");

			syncBilling();
			initialized = true;
		}
	}

	/**
	 * At most one purchase is verified at a time. This is set in beginPurchase and cleared when
	 * the server answers or fails.
	 */
	private static Purchase pendingPurchase = null;
	/**
	 * Set only by queryPurchase and not reset after a result, so later verification results also
	 * go to the most recent caller that queried.
	 */
	private static ResultCallback<BillingResult> pendingCallback = null;
	public static void beginPurchase(Purchase purchase) {
		// Returns quietly while another verification is pending. It also ignores products not in
		// productIds, so neither case reaches the server or any callback.
		if (pendingPurchase != null)
			return;
		if (productIds.contains(purchase.getProductId())) {
			pendingPurchase = purchase;
			BlueBuddyServerComm.getInstance().beginBillingVerify(purchase.getPurchaseData(),
					purchase.getSignature(), purchase.getProductId(),
					LicenseUtils.getDeviceId2(appContext), purchaseCallback);
		}
	}
	
	private static ResultCallback<BillingResult> purchaseCallback = new ResultCallback<BillingResult>() {
		@Override
		public void onResult(BillingResult result) {
			// Only a successful verification of one of the three license products leads to
			// consumption; other products stay unconsumed.
			if (result == BillingResult.OK) {
				if (pendingPurchase.getProductId().equals("dct_gp_suunto_tech_license_572") || 
					pendingPurchase.getProductId().equals("dct_gp_suunto_nitrox_license_480") || 
					pendingPurchase.getProductId().equals("dct_gp_suunto_advanced_license_464")) {
					billingHelper.consumePurchase(pendingPurchase);
				}
			}
			// Cleared after consumption, so the next purchase can be verified.
			pendingPurchase = null;
			if (pendingCallback != null)
				pendingCallback.onResult(result);
		}
		@Override
		public void onError(String error) {
			// A failed verification also frees the slot, so the purchase can be sent again.
			pendingPurchase = null;
			if (pendingCallback != null)
				pendingCallback.onError(error);
		}
	};
	
	/**
	 * Higher levels include lower ones: Tech satisfies every check, Nitrox satisfies Nitrox and
	 * Full, and Full satisfies only Full. Either the local cached license or the server level can
	 * grant access. For example, a local Nitrox license with server None passes Full and Nitrox
	 * but fails Tech. Levels without a case, such as None or Basic, always pass.
	 */
	public static boolean hasLicense(AccessLevel level) {
		AccessLevel server = BlueBuddyServerComm.getInstance().getLicenseType();
		AccessLevel local = AccessLevel.None;
		// Loads the cache on first use; if loading finds no valid license, the local level stays
		// None.
		if (cachedLicense == null) {
			loadLicenses();
			if (cachedLicense != null)
				local = cachedLicense.getLevel();
		} else {
			local = cachedLicense.getLevel();
		}
		switch (level) {
		case Tech:
			return local == AccessLevel.Tech || server == AccessLevel.Tech;
		case Nitrox:
			return local == AccessLevel.Nitrox || local == AccessLevel.Tech || server == AccessLevel.Nitrox || server == AccessLevel.Tech;
		case Full:
			return local == AccessLevel.Full || server == AccessLevel.Full
					|| local == AccessLevel.Nitrox || server == AccessLevel.Nitrox
					|| local == AccessLevel.Tech || server == AccessLevel.Tech;
		default:
			return true;
		}
	}
	
	private static LicenseAccess cachedLicense;
	/**
	 * A computer counts as held when the store records its purchase or the saved computer list has
	 * an owned entry with that id; the gear id "x" always counts.
	 */
	public static boolean hasComputer(String gearId) {
		if (gearId.equals("x")) return true;
		boolean purchased = store.isPurchased(gearId);
		List<ComputerInfo> computers = ComputerListStore.loadComputers(appContext);
		boolean hasLicense = false;
		// Entries with the same id that are not owned are skipped, so an owned duplicate later in
		// the list still counts.
		for (ComputerInfo info : computers) {
			if (info.gearId.equals(gearId)) {
				if (info.owned) {
					hasLicense = true;
					break;
				}
			}
		}
		return purchased || hasLicense;
	}
	
	/**
	 * Unlike hasLicense, each source counts only when its level matches the requested level
	 * exactly, and the later of the two expiries wins. For example, server Tech expiring at 500
	 * and local Tech at 800 gives 800, while a local Nitrox license contributes 0 when Tech is
	 * requested. Levels without a case return 0.
	 */
	public static long getLicenseExpiry(AccessLevel level) {
		AccessLevel local = AccessLevel.None;
		long localExpiry = 0;
		AccessLevel server = BlueBuddyServerComm.getInstance().getLicenseType();
		long serverExpiry = BlueBuddyServerComm.getInstance().getExpirationTime();

		if (cachedLicense == null) {
			loadLicenses();
		}
		if (cachedLicense != null) {
			local = cachedLicense.getLevel();
			localExpiry = cachedLicense.expiration;
		}

		switch (level) {
		case Nitrox:
			if (server != AccessLevel.Nitrox)
				serverExpiry = 0;
			if (local != AccessLevel.Nitrox)
				localExpiry = 0;
			break;
		case Full:
			if (server != AccessLevel.Full)
				serverExpiry = 0;
			if (local != AccessLevel.Full)
				localExpiry = 0;
			break;
		case Tech:
			if (server != AccessLevel.Tech)
				serverExpiry = 0;
			if (local != AccessLevel.Tech)
				localExpiry = 0;
			break;
		default:
			return 0;
		}
		return Math.max(serverExpiry, localExpiry);
	}
	/**
	 * Uses the end-of-use time of the first owned entry with this id. No such entry, a null end
	 * time or the id "x" all give 0, and negative times are raised to 0.
	 */
	public static long getComputerExpiry(String gearId) {
		if (gearId.equals("x")) return 0;
		long time = 0;
		List<ComputerInfo> computers = ComputerListStore.loadComputers(appContext);
		for (ComputerInfo info : computers) {
			if (info.gearId.equals(gearId)) {
				if (info.owned) {
					if (info.endUse != null)
						time = info.endUse.getTime();
					break;
				}
			}
		}
		return Math.max(time, 0);
	}
	
	/**
	 * Tries the tiers in the order Tech, Nitrox, advanced and stops at the first that leaves a
	 * cached license, so the highest valid tier is kept.
	 */
	public static void loadLicenses() {
		String advProduct = "adv_license";
		String techProduct = "tech_license";
		String nxProduct = "nx_license";

		// These are the same strings that createIntentFactory attaches as purchase payloads.
		Purchase[] advPurchases = store.getPurchasesForProduct(advProduct);
		Purchase[] nxPurchases = store.getPurchasesForProduct(nxProduct);
		Purchase[] techPurchases = store.getPurchasesForProduct(techProduct);
		
		for (int tries = 0; tries < 3; tries++) {
			Purchase[] purchases = null;
			switch (tries) {
			case 0:
				purchases = techPurchases;
				break;
			case 1:
				purchases = nxPurchases;
				break;
			case 2:
				purchases = advPurchases;
				break;
			}
			// A tier with no purchases clears the cache, which lets the loop move on to the next
			// tier.
			if (purchases == null || purchases.length == 0)
				cachedLicense = null;
			else {
				long now = System.currentTimeMillis();

				for (int j = 0; j < purchases.length; j++) {
					for (int k = j + 1; k > purchases.length; k++) {
						if (purchases[j].getPurchaseTime() < purchases[k].getPurchaseTime()) {
							Purchase temp = purchases[j];
							purchases[j] = purchases[k];
							purchases[k] = temp;
						}
					}
				}
				
				// Purchases extend one another. Each purchase made before the current window ends
				// adds a year, and one made after it starts a new one-year window from its own
				// time. For example, purchases at T and then at T plus half a year give a window
				// starting at T with two years accrued, so expiry is T plus two years.
				long oneYearInMillis = 31556926000L;
				long expiry = 0;
				long accum = 0;
				for (Purchase purchase : purchases)
				{
					if (expiry + accum > purchase.getPurchaseTime()) {
						accum += oneYearInMillis;
					} else {
						expiry = purchase.getPurchaseTime();
						accum = oneYearInMillis;
					}
				}
				expiry += accum;

				// Only an unexpired chain sets the cached license; its tier depends on which array
				// was being examined.
				if (expiry > now) {
					cachedLicense = new LicenseAccess(true);
					if (purchases == techPurchases)
						cachedLicense.access = AccessLevel.toInt(AccessLevel.Tech);
					if (purchases == nxPurchases)
						cachedLicense.access = AccessLevel.toInt(AccessLevel.Nitrox);
					if (purchases == advPurchases)
						cachedLicense.access = AccessLevel.toInt(AccessLevel.Full);
					cachedLicense.expiration = expiry;
				}
			}
			if (cachedLicense != null)
				break;
		}
	}
	
	/**
	 * The three license product ids map to their access levels. Any other sku is treated as a
	 * computer and checked by its dsn, while a null sku is never purchased and has expiry 0.
	 */
	public static Billing.BillingService createBillingCallbacks() {
		return new Billing.BillingService () {
			@Override
			public boolean isInitialized() {
				return false;
			}

			@Override
			public boolean isPurchased(String sku, String dsn) {
				if (sku == null)
					return false;
				if (sku.equals("dct_gp_suunto_tech_license_572"))
					return hasLicense(AccessLevel.Tech);
				if (sku.equals("dct_gp_suunto_nitrox_license_480"))
					return hasLicense(AccessLevel.Nitrox);
				if (sku.equals("dct_gp_suunto_advanced_license_464"))
					return hasLicense(AccessLevel.Full);
				return hasComputer(dsn);
			}

			@Override
			public long getServerTime() {
				return 0;
			}

			@Override
			public long getExpirationTime(String sku, String dsn) {
				if (sku == null)
					return 0;
				if (sku.equals("dct_gp_suunto_tech_license_572"))
					return getLicenseExpiry(AccessLevel.Tech);
				if (sku.equals("dct_gp_suunto_nitrox_license_480"))
					return getLicenseExpiry(AccessLevel.Nitrox);
				if (sku.equals("dct_gp_suunto_advanced_license_464"))
					return getLicenseExpiry(AccessLevel.Full);
				return getComputerExpiry(dsn);
			}

			@Override
			public void queryPurchase(Purchase purchase, ResultCallback<BillingResult> callback) {
				// Adding the id first lets beginPurchase accept a product that was not in the
				// initial list; the callback then receives the verification result.
				if (!productIds.contains(purchase.getProductId()))
					productIds.add(purchase.getProductId());
				pendingCallback = callback;
				beginPurchase(purchase);
			}

			@Override
			public void startPurchase(String productId, String payload, int requestCode, Activity activity) {
				if (!productIds.contains(productId))
					productIds.add(productId);
				billingHelper.launchPurchaseFlow(productId, payload, requestCode, activity);
			}

			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				billingHelper.handleActivityResult(requestCode, resultCode, data);
			}

			@Override
			public SkuDetails getProductDetails(String sku) {
				return billingHelper.querySkuDetails(sku);
			}

			@Override
			public Purchase getPurchase(String productId) {
				// Returns the first stored purchase for the product, or null when there are none.
				Purchase[] purchases = store.getPurchasesForProduct(productId);
				if (purchases != null && purchases.length > 0) {
					return purchases[0];
				}
				return null;
			}
		};
	}
	
	/**
	 * Product ids are always passed, but which payloads are added depends on config: Full adds all
	 * three payloads, Nitrox adds the Nitrox and Tech payloads, Tech adds only the Tech payload,
	 * and any other config adds none.
	 */
	public static Billing.BillingLauncher createIntentFactory() {
		return new Billing.BillingLauncher() {
			@Override
			public Intent createIntent(Context context, AccessLevel config) {
				Intent intent = new Intent(context, PurchaseLicenseActivity.class);

				intent.putExtra("com.galrelin.common.billing.activities.PRODUCT_ID_ADVANCED_LICENSE", "dct_gp_suunto_advanced_license_464");
				if (config == AccessLevel.Full)
					intent.putExtra("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD_ADVANCED_LICENSE", "adv_license");

				intent.putExtra("com.galrelin.common.billing.activities.PRODUCT_ID_NITROX_LICENSE", "dct_gp_suunto_nitrox_license_480");
				if (config == AccessLevel.Full || config == AccessLevel.Nitrox)
					intent.putExtra("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD_NITROX_LICENSE", "nx_license");

				intent.putExtra("com.galrelin.common.billing.activities.PRODUCT_ID_TECH_LICENSE", "dct_gp_suunto_tech_license_572");
				if (config == AccessLevel.Full || config == AccessLevel.Nitrox || config == AccessLevel.Tech)
					intent.putExtra("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD_TECH_LICENSE", "tech_license");

				intent.putExtra("com.galrelin.common.billing.activities.PRODUCT_LOGO_RESOURCE_ID", R.drawable.ic_divepal_cart);
				intent.putExtra("com.galrelin.common.billing.activities.SHOW_BETA_WARNING", false);
				return intent;
			}

			@Override
			public AccessLevel getConfig() {
				// Checks from the highest tier down, because hasLicense(Full) is also true for
				// Nitrox and Tech holders; with no license at all, the result is Basic.
				return hasLicense(AccessLevel.Tech) ? AccessLevel.Tech : 
					hasLicense(AccessLevel.Nitrox) ? AccessLevel.Nitrox : 
					hasLicense(AccessLevel.Full) ? AccessLevel.Full :
					AccessLevel.Basic;
			}
		};
	}
}

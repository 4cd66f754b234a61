package com.galrelin.common.divelog;

import com.galrelin.common.billing.Billing;
import com.galrelin.common.divelog.comm.DiveLogService;
import com.galrelin.common.divelog.local.DiveLogStore;
import com.galrelin.common.divelog.local.SiteStore;
import com.galrelin.common.license.level.LicenseAccess;
import com.galrelin.common.ui.activities.NavigationCallbacks;

/**
 * Structure holding divelog and billing globals.
 * These are singletons that are initially null. The fields are
 * public to avoid set/get API drudgery.
 */
public class DiveLogGlobals {

	/**
	 * Billing service instance.
	 */
	public static Billing.BillingService billingListener;

	/**
	 * Billing launcher instance.
	 */
	public static Billing.BillingLauncher billingClient;

	/**
	 * Divelog callbacks for the owning activity.
	 */
	public static NavigationCallbacks activityHelper;

	/**
	 * The currently used log store.
	 */
	public static DiveLogStore logCache;

	/**
	 * Log filter
	 */
	public static SiteStore logFilter;

	/**
	 * Communication client to access server resources.
	 */
	public static DiveLogService commClient;

	/**
	 * Resource cache containing license information.
	 */
	public static LicenseAccess resourceCache;
}

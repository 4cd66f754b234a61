/*
 * Holds the app-wide billing objects in static fields and builds them once, on the first
 * initialize call; later calls do nothing. initialize creates the observer, billing service and
 * purchase manager, then registers the observer with PurchaseNotifier. The public fields are null
 * until initialize has run.
 */
package com.galrelin.common.divecomputertraining.purchase;

import android.content.Context;
import android.os.Handler;

import com.galrelin.common.billing.purchase.BillingService;
import com.galrelin.common.billing.purchase.PurchaseManager;
import com.galrelin.common.billing.purchase.PurchaseNotifier;

public class BillingSetup {
    public static PurchaseObserver purchaseObserver;
    public static BillingService billingService;
    public static PurchaseManager inventoryHelper;
    private static Handler handler;

    /**
     * Guards initialize so repeated calls keep the same objects and do not register the observer
     * again.
     */
    private static boolean initialized = false;

    public static void registerObserver() {
        PurchaseNotifier.addListener(purchaseObserver);
    }

    public static void initialize(Context context) {
        if(initialized == false) {
            handler = new Handler();
            purchaseObserver = new PurchaseObserver(context, handler);
            billingService = new BillingService();
            billingService.initialize(context);
            inventoryHelper = new PurchaseManager(context);
            registerObserver();

            initialized = true;
        }
    }
}

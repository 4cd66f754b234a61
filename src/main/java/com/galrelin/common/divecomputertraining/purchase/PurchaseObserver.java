/*
 * Listens to purchase events and sends each purchase in state 0 whose SKU was registered through
 * addSku to the server for verification. The server's answer goes to whichever callback
 * setVerifyCallback last set. Failed purchases are ignored.
 */
package com.galrelin.common.divecomputertraining.purchase;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.galrelin.common.billing.BillingResult;
import com.galrelin.common.billing.PurchaseListener;
import com.galrelin.common.billing.util.Purchase;
import com.galrelin.common.divecomputertraining.DctServerCommunicator;
import com.galrelin.common.license.LicenseUtils;
import com.galrelin.common.networking.ResultCallback;

import java.util.ArrayList;

/**
 * Submits completed purchases of registered SKUs to the server for verification.
 */
public class PurchaseObserver implements PurchaseListener {
    private Context context;
    /**
     * SKUs are only ever added, never removed; duplicates do no harm because they are only checked
     * with contains.
     */
    private ArrayList<String> allowedSkus;
    /**
     * Null until setVerifyCallback is called. ClassDetailsPurchaseActivity sets it in onResume, so
     * the most recently resumed one receives the results.
     */
    private ResultCallback<BillingResult> verifyCallback = null;

    public PurchaseObserver(Context context, Handler handler) {
        this.context = context;
        allowedSkus = new ArrayList<String>();
    }

    @Override
    public void onPurchaseUpdated(Purchase p) {
        // Both conditions are needed, so purchases of SKUs never passed to addSku are not
        // submitted.
        if(p.getPurchaseState() == 0
            && allowedSkus.contains(p.getSku())) {
            Log.d("DCTPurchaseObserver", "Submitting new purchase to server");
            DctServerCommunicator.getInstance().beginRemoteBillingVerify(
                    p.getOriginalJson(), p.getSignature(),
                    p.getSku(),
                    LicenseUtils.getDeviceId2(context),
                    verifyCallback
            );
        }
    }

    @Override
    public void onPurchaseFailed(String productId, String payload, int errorCode) {
    }

    public void setVerifyCallback(ResultCallback<BillingResult> callback) {
        verifyCallback = callback;
    }

    public void addSku(String sku) {
        this.allowedSkus.add(sku);
    }
}

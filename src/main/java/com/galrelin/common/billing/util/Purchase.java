/*
 * Holds one purchase, built either by parsing a signed JSON string or from values kept locally.
 * The parsing constructor stores the raw JSON and signature, so getOriginalJson, getPurchaseData
 * and getSignature return them unchanged, while the other fields come from optString, optLong and
 * optInt lookups. The local constructor sets no JSON, signature or package name, so those getters
 * return null and toString gives "Purchase:null".
 */
package com.galrelin.common.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app billing purchase, read from the purchase JSON that Play signs.
 */
public class Purchase {
    /**
     * The parsing constructor takes sku from its caller and never reads it from the JSON, so it
     * can differ from productId; only the local constructor copies productId into it.
     */
    String sku;
    String orderId;
    String packageName;
    String productId;
    long purchaseTime;
    int purchaseState;
    String developerPayload;
    String token;
    String json;
    String signature;

    /**
     * Takes the sku the purchase was made for, the signed JSON and its signature. It throws
     * JSONException only when the data is not a JSON object, and absent keys become empty strings
     * or 0.
     */
    public Purchase(String sku, String purchaseData, String signature) throws JSONException {
        this.sku = sku;
        this.json = purchaseData;
        this.signature = signature;
        JSONObject o = new JSONObject(json);
        orderId = o.optString("orderId");
        packageName = o.optString("packageName");
        productId = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        // The JSON key is purchaseToken, while the field and its getter are named token.
        token = o.optString("purchaseToken");
    }

    /**
     * A purchase kept in the local history, which has no signed JSON.
     */
    public Purchase(int purchaseState, String orderId, String productId, String token, long purchaseTime,
            String developerPayload) {
        this.purchaseState = purchaseState;
        this.orderId = orderId;
        this.productId = productId;
        this.sku = productId;
        this.token = token;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
    }

    public String getSku() { return sku; }
    public String getOrderId() { return orderId; }
    public String getPackageName() { return packageName; }
    public String getProductId() { return productId; }
    public long getPurchaseTime() { return purchaseTime; }
    public int getPurchaseState() { return purchaseState; }
    public String getDeveloperPayload() { return developerPayload; }
    public String getToken() { return token; }
    public String getOriginalJson() { return json; }
    /**
     * Returns the same stored string as getOriginalJson.
     */
    public String getPurchaseData() { return json; }
    public String getSignature() { return signature; }

    @Override
    public String toString() {
        return "Purchase:" + json;
    }
}

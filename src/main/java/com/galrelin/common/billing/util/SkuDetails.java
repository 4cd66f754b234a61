/*
 * Holds one product listing parsed from a JSON string, keeping that string and the given signature
 * unchanged alongside the extracted fields.
 */
package com.galrelin.common.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
    String productId;
    String type;
    String price;
    String json;
    String signature;

    String title;
    String description;

    public SkuDetails(String purchaseSignature,String purchaseData) throws JSONException {
        signature = purchaseSignature;
        json = purchaseData;
        // Malformed JSON throws JSONException; missing keys become empty strings through
        // optString.
        JSONObject o = new JSONObject(json);
         productId = o.optString("productId");
         type = o.optString("type");
         price = o.optString("price");
         title = o.optString("title");
         description = o.optString("description");
    }
    
    public String getProductId() { return productId; }
    public String getPrice() { return price; }
  
    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}

package com.rensavia.rensavia.utils.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String itemType;
    private final String json;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final int purchaseState;
    private final String token;

    // itemType is BillingService's "inapp" or "subs" constant, so callers may compare it with ==.
    public Purchase(String itemType, String json, String signature) throws JSONException {
        this.itemType = itemType;
        this.json = json;
        this.signature = signature;
        JSONObject jSONObject = new JSONObject(json);
        this.orderId = jSONObject.optString("orderId");
        this.sku = jSONObject.optString("productId");
        // A missing state reads as -1, which is not valid.
        this.purchaseState = jSONObject.optInt("purchaseState", -1);
        this.token = jSONObject.optString("purchaseToken");
    }

    public String getItemType() {
        return this.itemType;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public String getSku() {
        return this.sku;
    }

    /**
     * The same value as getSku.
     */
    public String getProductId() {
        return this.sku;
    }

    public String getOriginalJson() {
        return this.json;
    }

    /**
     * The same text as getOriginalJson: the signed purchase JSON.
     */
    public String getData() {
        return this.json;
    }

    public String getSignature() {
        return this.signature;
    }

    String getToken() {
        return this.token;
    }

    /**
     * Only state 0 (purchased) is valid; 1 (cancelled) and 2 (refunded) are not.
     */
    public boolean isValid() {
        return this.purchaseState == 0;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + this.itemType + "):" + this.json;
    }
}

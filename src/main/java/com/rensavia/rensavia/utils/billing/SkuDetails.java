/*
 * Parses one product's JSON text, keeping the raw string for toString and the product id and type
 * as fields.
 */
package com.rensavia.rensavia.utils.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String json;
    private final String productId;
    private final String type;

    // The type argument is ignored; the type is read from the JSON
    public SkuDetails(String type, String json) throws JSONException {
        this.json = json;
        // Malformed JSON throws JSONException here; missing keys do not throw, because the opt
        // getters fall back to defaults.
        JSONObject jSONObject = new JSONObject(json);
        this.productId = jSONObject.optString("productId");
        this.type = jSONObject.optString("type");
        jSONObject.optString("price");
        jSONObject.optLong("price_amount_micros");
        jSONObject.optString("price_currency_code");
        jSONObject.optString("title");
        jSONObject.optString("description");
    }

    public String getProductId() {
        return this.productId;
    }

    public String getType() {
        return this.type;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + this.json;
    }
}

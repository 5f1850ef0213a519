/*
 * Handles the basic-info response for the panel. The first row of the Data array is bound as
 * company information. When a stock code is set, a token is then fetched and a second request is
 * sent, whose response goes to the panel's trend callback. Parse failures are only logged, and the
 * follow-up request is still sent.
 */
package com.rensavia.rensavia.object.stock.panel;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.RequestManager;
import app.ui.core.json.JsonArrayReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BasicInfoCallback extends StockDepthPanel.BaseCallback {
    final StockDepthPanel panel;

    BasicInfoCallback(StockDepthPanel panel) {
        panel.super();
        this.panel = panel;
    }

    /**
     * Sends stockCode as the id with an empty count string; TrendCallback receives the result.
     */
    private void requestConvertibleBond(String headerValue) {
        panel.quoteFetcher.sendGetWithPath(headerValue, panel.context.getString(R.string.owl_app_convertible_bond_stock),
                panel.stockCode, "", panel.trendCallback);
    }

    @Override
    void onResponse(String result, RequestManager requestManager) {
        try {
            JSONObject jResult = new JSONObject(result);
            JsonArrayReader reader = new JsonArrayReader();
            JSONArray data = reader.read(jResult, "Data");

            // Only element 0 is used; an empty or missing Data array leaves the company info
            // untouched.
            if (data != null && data.length() != 0) {
                panel.bindCompanyInfo(data.getJSONArray(0));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // stockCode is filled from the activity's convertibleInfo in getConvertibleInfo; when it
        // is empty the chain stops here.
        if (!LearnerUtils.isEmptyValue(panel.stockCode)) {
            // 發出可轉債資料連線
            AppApplication.owlAuthManager.getToken(panel.context, headerValue ->
                    requestConvertibleBond(headerValue));
        }
    }
}

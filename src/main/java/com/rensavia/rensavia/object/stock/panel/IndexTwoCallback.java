/*
 * First step of the indicator chain, sent by loadPageData when the 指標 page has no rows. Columns 1
 * and 2 of the first Data row are merged into indexRows without blanks or duplicates, and a fixed
 * message row is appended when column 3 is positive. A token is then fetched and the next request
 * goes to IndexOneCallback. Parse failures are logged and the chain continues regardless.
 */
package com.rensavia.rensavia.object.stock.panel;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.api.RequestManager;
import app.ui.core.json.JsonArrayReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class IndexTwoCallback extends StockDepthPanel.BaseCallback {
    final StockDepthPanel panel;

    IndexTwoCallback(StockDepthPanel panel) {
        panel.super();
        this.panel = panel;
    }

    /**
     * The handler passed here is the panel's index1Callback, which is an IndexOneCallback
     * instance.
     */
    private void requestIndex2Detail(String headerValue) {
        panel.quoteFetcher.sendGetWithPath(headerValue, panel.context.getString(R.string.owl_app_index2_code),
                panel.pageId, "1", panel.index1Callback);
    }

    @Override
    void onResponse(String result, RequestManager requestManager) {
        try {
            JSONObject object = new JSONObject(result);
            JsonArrayReader reader = new JsonArrayReader();
            JSONArray data = reader.read(object, "Data");

            if (data != null && data.length() != 0) {
                for (int i = 1; i < 3; i++) {
                    if (!"".equals(data.getJSONArray(0).optString(i))
                            && !panel.indexRows.contains(data.getJSONArray(0).optString(i))) {
                        panel.indexRows.add(data.getJSONArray(0).optString(i));
                    }
                }

                // optDouble yields 0 for a missing or non-numeric column 3, so the row is added
                // only for a strictly positive value: 0.5 adds it, 0 does not.
                if (data.getJSONArray(0).optDouble(3, 0) > 0) {
                    panel.indexRows.add("單月合併營收創歷史新高");
                }

                panel.indexAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppApplication.owlAuthManager.getToken(panel.context, headerValue ->
                requestIndex2Detail(headerValue));
    }
}

/*
 * Middle step of the indicator chain. Columns 1 and 2 of the first Data row are merged into
 * indexRows without blanks or duplicates, and the list adapter is refreshed. Then a token is
 * fetched and the next request is sent, with IndexDetailCallback as its handler. The next request
 * is sent even when this response was empty or failed to parse.
 */
package com.rensavia.rensavia.object.stock.panel;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.api.RequestManager;
import app.ui.core.json.JsonArrayReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class IndexOneCallback extends StockDepthPanel.BaseCallback {
    final StockDepthPanel panel;

    IndexOneCallback(StockDepthPanel panel) {
        panel.super();
        this.panel = panel;
    }

    /**
     * Sends pageId with a count string of "1"; the panel's indexDetailCallback handles the result.
     */
    private void requestIndex1Detail(String headerValue) {
        panel.quoteFetcher.sendGetWithPath(headerValue, panel.context.getString(R.string.owl_app_index1_code),
                panel.pageId, "1", panel.indexDetailCallback);
    }

    @Override
    void onResponse(String result, RequestManager requestManager) {
        try {
            JSONObject object = new JSONObject(result);
            JsonArrayReader reader = new JsonArrayReader();
            JSONArray data = reader.read(object, "Data");

            if (data != null && data.length() != 0) {
                // Blank strings and values already present from the previous step are skipped, so
                // a value shared by both responses appears once.
                for (int i = 1; i < 3; i++) {
                    if (!"".equals(data.getJSONArray(0).optString(i))
                            && !panel.indexRows.contains(data.getJSONArray(0).optString(i))) {
                        panel.indexRows.add(data.getJSONArray(0).optString(i));
                    }
                }

                panel.indexAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppApplication.owlAuthManager.getToken(panel.context, headerValue ->
                requestIndex1Detail(headerValue));
    }
}

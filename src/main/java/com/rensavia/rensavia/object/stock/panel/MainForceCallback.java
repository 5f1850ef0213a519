/*
 * Appends each row of the response's Data array to the panel's mainForceRows and refreshes the
 * main force table. Rows are appended, not replaced, so loadPageData sends the request only while
 * the list is empty. A parse error is logged and ends the loop at that row.
 */
package com.rensavia.rensavia.object.stock.panel;

import com.rensavia.rensavia.utils.api.RequestManager;
import app.ui.core.json.JsonArrayReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MainForceCallback extends StockDepthPanel.BaseCallback {
    final StockDepthPanel panel;

    MainForceCallback(StockDepthPanel panel) {
        panel.super();
        this.panel = panel;
    }

    @Override
    void onResponse(String result, RequestManager requestManager) {
        try {
            JSONObject object = new JSONObject(result);
            JsonArrayReader reader = new JsonArrayReader();
            JSONArray data = reader.read(object, "Data");

            if (data != null && data.length() != 0) {
                // Each element must be an array; JsonRowAdapter later reads its columns 0 and 3 to
                // 6 and adds percent signs to the last two cells.
                for (int i = 0; i < data.length(); i++) {
                    panel.mainForceRows.add(data.getJSONArray(i));
                }

                panel.mainForceAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Last step of the indicator request chain. Columns 1 and 2 of the first Data row are added to the
 * panel's indexRows unless blank or already present, and every later column is added as a
 * title/value pair for the list adapter. refreshIndexView runs after each response, even after a
 * parse failure, so the indicator page is refreshed at the end of the chain.
 */
package com.rensavia.rensavia.object.stock.panel;

import com.rensavia.rensavia.utils.api.RequestManager;
import app.ui.core.json.JsonArrayReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class IndexDetailCallback extends StockDepthPanel.BaseCallback {
    final StockDepthPanel panel;

    IndexDetailCallback(StockDepthPanel panel) {
        panel.super();
        this.panel = panel;
    }

    @Override
    void onResponse(String result, RequestManager requestManager) {
        try {
            JsonArrayReader reader = new JsonArrayReader();
            JSONObject object = new JSONObject(result);
            JSONArray title = reader.read(object, "Title");
            JSONArray data = reader.read(object, "Data");

            if (data != null && data.length() != 0) {
                // Only indices 1 and 2 are read; the contains check skips values already added by
                // the earlier steps of the chain.
                for (int i = 1; i < 3; i++) {
                    if (!"".equals(data.getJSONArray(0).optString(i))
                            && !panel.indexRows.contains(data.getJSONArray(0).optString(i))) {
                        panel.indexRows.add(data.getJSONArray(0).optString(i));
                    }
                }

                // Each pair comes from Title[i] and Data[0][i], joined by " , " so InfoListAdapter
                // can split it again; title "A" with value "1.5" becomes "A , 1.5%".
                for (int i = 3; i < data.getJSONArray(0).length(); i++) {
                    panel.indexRows.add(title.optString(i) + " , " + data.getJSONArray(0).optString(i) + "%");
                }

                panel.indexAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        panel.refreshIndexView();
    }
}

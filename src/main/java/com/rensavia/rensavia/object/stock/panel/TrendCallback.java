/*
 * Handles the convertible-bond response requested by BasicInfoCallback. The raw JSON is parsed
 * with Gson and handed to the panel when non-empty. Afterwards, even when parsing failed, the
 * panel's content layout gets a loading placeholder if it is still empty.
 */
package com.rensavia.rensavia.object.stock.panel;

import com.google.gson.Gson;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.talrevex.graphview.ItemOwlData;

class TrendCallback extends StockDepthPanel.BaseCallback {
    final StockDepthPanel panel;

    TrendCallback(StockDepthPanel panel) {
        panel.super();
        this.panel = panel;
    }

    @Override
    void onResponse(String result, RequestManager requestManager) {
        try {
            // Every empty JSON string "" is rewritten as a dash padded with ideographic spaces, so
            // blank fields reach bindConvertibleBond as that dash.
            result = result.replace("\"\"", "\"\u3000-\u3000\"");

            ItemOwlData data = new Gson().fromJson(result,
                    ItemOwlData.class);
            if (!LearnerUtils.isEmptyValue(data)) {
                panel.bindConvertibleBond(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 若沒有內容則加入預設畫面
        if (panel.contentLayout.getChildCount() == 0) {
            panel.contentLayout.addView(panel.createLoadingPlaceholder());
        }
    }
}

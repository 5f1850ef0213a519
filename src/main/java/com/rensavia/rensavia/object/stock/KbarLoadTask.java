/*
 * Parses a K-bar HTTP response on its own thread, started by startDataTask, and hands the result
 * to the UI thread through KbarApplyTask. The day flag comes from the request URL. Titles
 * containing "買賣超" lose "近5日" and "近20日", so they match names refreshChart looks up such as
 * "外資買賣超". The rows are reversed before buildTechData, whose third argument is true only for day
 * series of non-index symbols. A null result posts nothing.
 */
package com.rensavia.rensavia.object.stock;

import android.app.Activity;

import com.google.gson.Gson;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.TechIndexView;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.talrevex.graphview.ItemOwlData;

class KbarLoadTask implements Runnable {
    final KbarDisplayer displayer;
    final RequestManager request;
    final String json;
    final String code;

    KbarLoadTask(KbarDisplayer displayer, RequestManager request, String json, String code) {
        this.displayer = displayer;
        this.request = request;
        this.json = json;
        this.code = code;
    }

    @Override
    public void run() {
        boolean isMarketIndex = LearnerUtils.isMarketIndex(displayer.symbol);
        boolean isDay = request.getCurrentUrl().contains(displayer.context.getString(R.string.owl_app_day_code));
        ItemOwlData data = new Gson().fromJson(json, ItemOwlData.class);
        for (int i = 0; i < data.getTitle().size(); i++) {
            String t = (String) data.getTitle().get(i);
            if (t.contains("買賣超")) {
                data.getTitle().set(i, t.replace("近5日", "").replace("近20日", ""));
            }
        }
        data.reverse();
        TechIndexView.TechData tickData = displayer.kLineChart.buildTechData(data, isMarketIndex, (isMarketIndex || !isDay) ? false : true);
        if (tickData == null) return;
        ((Activity) displayer.context).runOnUiThread(new KbarApplyTask(KbarLoadTask.this, isDay, tickData));
    }
}

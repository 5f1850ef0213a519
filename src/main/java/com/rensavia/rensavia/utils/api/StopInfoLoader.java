/*
 * Caches the raw JSON stop-buy data for one period and delivers it through StopInfoCallback. The
 * base class load serves the cache or queues the caller. fetchRemote gets a token and
 * fetchStopInfo sends the GET. parseStopInfo checks the reply before store saves it and answers
 * the queue.
 */
package com.rensavia.rensavia.utils.api;

import android.app.Dialog;
import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.talrevex.graphview.ItemOwlData;

import app.ui.DialogHelper;

/**
 * Loader for the stop-buy info
 */
public class StopInfoLoader extends TimedCacheLoader<String> {

    /**
     * Implementers write only onStopInfo; the default onResult forwards to it through
     * StopInfoDispatcher.
     */
    public interface StopInfoCallback extends ResultCallback<String> {
        void onStopInfo(String result);

        @Override
        default void onResult(String result) {
            StopInfoDispatcher.dispatchStopInfo(this, result);
        }
    }

    /**
     * (1*24+8)*60+30 = 1,950 minutes = 117,000,000 ms, the widest valid gap between now and the
     * saved expiry.
     */
    public StopInfoLoader() {
        // Cached data expires at 08:30 on the next day.
        super(new int[]{1, 8, 30, 0});
    }

    private void parseStopInfo(Context context, String result, RequestManager manager) {
        ItemOwlData data = null;
        try {
            // Parsed only to validate the reply; the raw string, not this object, is what gets
            // cached.
            data = new Gson().fromJson(result, ItemOwlData.class);
        } catch (Exception e1) {
            FirebaseCrashlytics.getInstance().setCustomKey("OwlStopInfoLoader.pullTask", result);
            FirebaseCrashlytics.getInstance().recordException(e1);
        }

        // The base loading flag stays set on this path, so queued callers wait until a retry
        // stores data; the retry goes through getToken again.
        if (LearnerUtils.isEmptyValue(data)) {
            new DialogHelper().showConfirm(context, "重新連線", new DialogHelper.ButtonCallback() {
                @Override
                public void onPressed(Dialog dialog) {
                    fetchRemote(context);
                    dialog.cancel();
                }
            }, null, null, "與伺服器連結失敗，請稍後再試(1)");
            return;
        }

        super.store(context, result);
    }

    /**
     * 從遠端伺服器取得停止買進的資訊
     */
    private void fetchStopInfo(Context context, String token) {
        OwlApiClient client = new OwlApiClient(context);

        // This path is in OwlApiClient's code list, so sendGet sends it to the mini server URL.
        String api_url = context.getString(R.string.owl_app_stop_buy);
        client.sendGet(token, api_url, (result, manager) -> parseStopInfo(context, result, manager));
    }

    @Override
    String cacheKey() {
        return "owl_stop_data";
    }

    @Override
    String timeKey() {
        return "owl_stop_time";
    }

    @Override
    void fetchRemote(Context context) {
        AppApplication.owlAuthManager.getToken(context, api_token -> fetchStopInfo(context, api_token));
    }

    // ====================
    // == Public Methods ==
    // ====================

    /**
     * 取得停止買進的資料
     */
    public void loadStopInfo(Context context, final StopInfoCallback onLoad) {
        // Served synchronously from the cache while it is unexpired; otherwise the callback runs
        // once store completes.
        super.load(context, onLoad);
    }

}

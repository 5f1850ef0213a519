/*
 * Loads a list of codes into AppApplication.ids through TimedCacheLoader, using the keys below and
 * a token-authenticated fetch handled by StockFuturesResultHandler. The codes are read from one
 * column of an owl response. checkStock loads the list and then reports whether a code is in it.
 */
package com.rensavia.rensavia.utils.api;

import android.content.Context;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.talrevex.graphview.ItemOwlData;

import java.util.ArrayList;
import java.util.List;

public class StockFuturesLoader extends TimedCacheLoader<String> {

    public StockFuturesLoader() {
        super(new int[]{1, 9, 0, 0});
    }

    @Override
    String cacheKey() {
        return "stock_futures_data";
    }

    @Override
    String timeKey() {
        return "stock_futures_time";
    }

    @Override
    void fetchRemote(Context context) {
        AppApplication.owlAuthManager.getToken(context, new StockFuturesResultHandler(this, context));
    }

    /**
     * Collects the named column from every row. ids is replaced even on failure, with the rows
     * read so far; it is empty when the JSON is null or cannot be parsed. The return value reports
     * whether every row was read.
     */
    final boolean parseFuturesData(String raw) {
        List<String> futuresCodes = new ArrayList<>();
        boolean success = false;
        try {
            ItemOwlData json = new Gson().fromJson(raw, ItemOwlData.class);
            for (int i = 0; i < json.getCount(); i++) {
                futuresCodes.add(json.getValue(i, "標的代號"));
            }
            success = true;
        } catch (Exception e) {
        }
        AppApplication.ids = futuresCodes;
        return success;
    }

    public void load(Context context, FuturesLoadListener listener) {
        super.load(context, listener);
    }

    public void checkStock(Context context, String stockCode, FuturesCheckListener listener) {
        load(context, new FuturesLoadListener() {
            @Override
            public void runAfterLoad() {
                if (listener != null) {
                    listener.onChecked(stockCode, AppApplication.ids.contains(stockCode));
                }
            }
        });
    }

    public abstract class FuturesLoadListener implements TimedCacheLoader.ResultCallback<String> {
        @Override
        public void onResult(String data) {
            // Parses only while ids is null or empty, so a list already in memory is reused.
            if (AppApplication.ids == null || AppApplication.ids.size() == 0) {
                parseFuturesData(data);
            }
            runAfterLoad();
        }

        public abstract void runAfterLoad();
    }

    public interface FuturesCheckListener {
        void onChecked(String stockCode, boolean isFutures);
    }
}

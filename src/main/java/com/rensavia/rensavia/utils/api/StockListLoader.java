/*
 * Loads the stock list through TimedCacheLoader and parses it into AppApplication.stockDataMap. It
 * fetches the list by a POST with empty parameters through RequestDispatcher, with no progress
 * dialog and with retry dialogs on failure. checkStock loads the list and then reports whether a
 * code is a key of that map.
 */
package com.rensavia.rensavia.utils.api;

import android.content.Context;

import app.network.RequestParams;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;

public class StockListLoader extends TimedCacheLoader<String> {

    public StockListLoader() {
        super(new int[]{1, 8, 0, 0});
    }

    @Override
    String cacheKey() {
        return "stock_list_data";
    }

    @Override
    String timeKey() {
        return "stock_list_time";
    }

    @Override
    void fetchRemote(Context context) {
        RequestDispatcher dispatcher = new RequestDispatcher(context);
        RequestParams params = new RequestParams();
        dispatcher.setListener(new StockListResultHandler(this, context));
        dispatcher.executeRequest(context.getString(R.string.stock_list), params, false, false);
    }

    public void load(Context context, StockListLoadListener listener) {
        super.load(context, listener);
    }

    public void checkStock(Context context, String stockCode, StockListCheckListener listener) {
        load(context, new StockListLoadListener() {
            @Override
            public void runAfterLoad() {
                if (listener != null) {
                    // A null code is reported as not found rather than looked up.
                    boolean result = stockCode != null
                            && AppApplication.stockDataMap.containsKey(stockCode);
                    listener.onChecked(stockCode, result);
                }
            }
        });
    }

    public abstract class StockListLoadListener implements TimedCacheLoader.ResultCallback<String> {
        @Override
        public void onResult(String data) {
            // Parses when either the map or the list is null or empty. Only the map is assigned
            // here, with the top Activity as context.
            if (AppApplication.stockDataMap == null
                    || AppApplication.stockDataMap.size() == 0
                    || AppApplication.stockDataList == null
                    || AppApplication.stockDataList.size() == 0) {
                AppApplication.stockDataMap = new ApiResponseParser(AppApplication.getTopActivity(), null)
                        .parseStocks(data);
            }
            runAfterLoad();
        }

        public abstract void runAfterLoad();
    }

    public interface StockListCheckListener {
        void onChecked(String stockCode, boolean isStock);
    }
}

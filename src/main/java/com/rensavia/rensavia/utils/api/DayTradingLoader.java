/*
 * Caches the raw JSON list of symbols barred from day trading and answers whether a symbol is on
 * it. The base class load serves the cached string or queues the caller. fetchRemote asks
 * OwlAuthManager for a token, and DayTradingTokenCallback then sends the request. On first
 * delivery the string fills the shared AppApplication.names list, which checkSymbol then searches.
 */
package com.rensavia.rensavia.utils.api;

import android.content.Context;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.talrevex.graphview.ItemOwlData;

import java.util.ArrayList;
import java.util.List;

public class DayTradingLoader extends TimedCacheLoader<String> {

    public interface SymbolCheckListener {
        void onCheckResult(String symbol, boolean isExists);
    }

    /**
     * Fills AppApplication.names only while it is null or empty, so later fresh data does not
     * replace an existing list in the same process. onLoaded then runs with names set.
     */
    public abstract class LoadCallback implements ResultCallback<String> {
        @Override
        public void onResult(String result) {
            List<String> names = AppApplication.names;
            if (names == null || names.size() == 0) {
                parseSymbols(result);
            }
            onLoaded();
        }

        public abstract void onLoaded();
    }

    /**
     * By the base class formula the period is (1*24+9)*3,600,000 = 118,800,000 ms, the widest gap
     * between now and a saved expiry that still counts as valid.
     */
    public DayTradingLoader() {
        // Cached data expires at 09:00 on the next day.
        super(new int[]{1, 9, 0, 0});
    }

    /**
     * Parse the non-day-trading symbol list from a JSON response.
     * @return whether or not the parsing succeded
     */
    final boolean parseSymbols(final String result) {
        // Assigned to AppApplication.names even when parsing throws, so a bad body leaves an empty
        // or partly filled list rather than null.
        List<String> codes = new ArrayList<>();
        boolean isSuccess = false;
        try {
            ItemOwlData data = new Gson().fromJson(result, ItemOwlData.class);
            for (int i = 0; i < data.getCount(); i++) {
                codes.add(data.getSymbol(i));
            }
            isSuccess = true;
        } catch (Exception e1) {
            isSuccess = false;
        }
        AppApplication.names = codes;

        return isSuccess;
    }

    @Override
    String cacheKey() {
        return "not_day_trading_data";
    }

    @Override
    String timeKey() {
        return "not_day_trading_time";
    }

    @Override
    void fetchRemote(Context context) {
        // The token arrives asynchronously; DayTradingTokenCallback then sends the GET, and
        // TokenRetryHandler handles its reply.
        AppApplication.owlAuthManager.getToken(context, new DayTradingTokenCallback(this, context));
    }

    // ====================
    // == Public Methods ==
    // ====================

    public void loadDayTrading(Context context, final LoadCallback onLoad) {
        super.load(context, onLoad);
    }

    public void checkSymbol(Context context, final String symbol, final SymbolCheckListener onResult) {
        loadDayTrading(context, new LoadCallback() {
            @Override
            public void onLoaded() {
                if (onResult != null) {
                    // names cannot be null here, because LoadCallback.onResult assigns a list
                    // before calling onLoaded. An empty list after a failed parse makes every
                    // check false.
                    boolean isExists = AppApplication.names.contains(symbol);
                    onResult.onCheckResult(symbol, isExists);
                }
            }
        });
    }

}

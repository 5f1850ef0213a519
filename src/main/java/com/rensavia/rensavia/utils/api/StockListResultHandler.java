package com.rensavia.rensavia.utils.api;

import android.content.Context;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.domain.ItemStockData;
import com.rensavia.rensavia.utils.LearnerUtils;

import app.ui.DialogHelper;

import java.util.Map;

/**
 * Receives the stock list. A response that parses fills AppApplication.stockDataMap and is
 * cached through the loader; one that does not offers a retry, which StockListRetryListener runs
 * with the kept loader and context.
 */
class StockListResultHandler implements RequestDispatcher.ResultListener {

    final StockListLoader loader;
    final Context context;

    StockListResultHandler(StockListLoader loader, Context context) {
        this.loader = loader;
        this.context = context;
    }

    @Override
    public void onSuccess(String result, RequestManager manager) {
        // parseStocks shows the server's message itself for a result other than 0.
        Map<String, ItemStockData> stocks = new ApiResponseParser(context, manager).parseStocks(result);
        if (LearnerUtils.isEmptyValue(stocks)) {
            new DialogHelper().showConfirm(context, "重新連線", new StockListRetryListener(this), null, null, "與伺服器連結失敗，請稍後再試(4)");
            return;
        }

        AppApplication.stockDataMap = stocks;
        loader.store(context, result);
    }
}

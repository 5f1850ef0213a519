package com.rensavia.rensavia.utils.api;

import app.ui.DialogHelper;

/**
 * Receives the futures list. A response that parses is cached through the loader; one that does
 * not offers a retry, which StockFuturesRetryListener runs through the kept result handler.
 */
class StockFuturesDialogHandler implements RequestDispatcher.ResultListener {

    final StockFuturesResultHandler resultHandler;

    StockFuturesDialogHandler(StockFuturesResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    @Override
    public void onSuccess(String result, RequestManager manager) {
        // parseFuturesData has already replaced AppApplication.ids, with whatever it read, before
        // the retry is offered.
        if (!resultHandler.loader.parseFuturesData(result)) {
            new DialogHelper().showConfirm(resultHandler.context, "重新連線", new StockFuturesRetryListener(this), null, null, "與伺服器連結失敗，請稍後再試(3)");
            return;
        }

        resultHandler.loader.store(resultHandler.context, result);
    }
}

package com.rensavia.rensavia.utils.api;

import app.ui.DialogHelper;

/**
 * Receives the non-day-trading list. A response that parses is cached through the loader; one
 * that does not offers a retry, which RetryDismissListener runs through the kept callback.
 */
class TokenRetryHandler implements RequestDispatcher.ResultListener {

    final DayTradingTokenCallback callback;

    TokenRetryHandler(DayTradingTokenCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(String result, RequestManager manager) {
        // parseSymbols has already replaced AppApplication.names, with whatever it read, before
        // the retry is offered.
        if (!callback.loader.parseSymbols(result)) {
            new DialogHelper().showConfirm(callback.context, "重新連線", new RetryDismissListener(this), null, null, "與伺服器連結失敗，請稍後再試(2)");
            return;
        }

        callback.loader.store(callback.context, result);
    }
}

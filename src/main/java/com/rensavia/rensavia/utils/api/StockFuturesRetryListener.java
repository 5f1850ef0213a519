/*
 * Retry button action: dismisses the dialog and calls the loader's fetchRemote again with the
 * stored context, so a new token is requested before the fetch repeats.
 */
package com.rensavia.rensavia.utils.api;

import android.app.Dialog;

import app.ui.DialogHelper;

class StockFuturesRetryListener implements DialogHelper.ButtonCallback {

    final StockFuturesDialogHandler dialogHandler;

    StockFuturesRetryListener(StockFuturesDialogHandler dialogHandler) {
        this.dialogHandler = dialogHandler;
    }

    @Override
    public void onPressed(Dialog dialog) {
        dialog.dismiss();
        StockFuturesResultHandler handler = dialogHandler.resultHandler;
        handler.loader.fetchRemote(handler.context);
    }
}

/*
 * Retry button action: dismisses the dialog and calls the loader's fetchRemote with the stored
 * context, which builds a new dispatcher and sends the request again.
 */
package com.rensavia.rensavia.utils.api;

import android.app.Dialog;

import app.ui.DialogHelper;

class StockListRetryListener implements DialogHelper.ButtonCallback {

    final StockListResultHandler resultHandler;

    StockListRetryListener(StockListResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    @Override
    public void onPressed(Dialog dialog) {
        dialog.dismiss();
        StockListResultHandler handler = resultHandler;
        handler.loader.fetchRemote(handler.context);
    }
}

/*
 * Retry button for the day-trading fetch. It closes the dialog and runs the saved loader's
 * fetchRemote again, which asks for a token and resends the GET.
 */
package com.rensavia.rensavia.utils.api;

import android.app.Dialog;

import com.rensavia.rensavia.utils.api.DayTradingTokenCallback;

import app.ui.DialogHelper;

class RetryDismissListener implements DialogHelper.ButtonCallback {

    final TokenRetryHandler handler;

    RetryDismissListener(TokenRetryHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onPressed(Dialog dialog) {
        dialog.dismiss();
        // 重新執行
        DayTradingTokenCallback callback = handler.callback;
        callback.loader.fetchRemote(callback.context);
    }

}

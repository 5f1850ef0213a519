/*
 * Retry button for AuthResponseHandler's failure dialog. It calls fetchToken directly, not
 * getToken, so the queue and the refreshing flag stay as they are.
 */
package com.rensavia.rensavia.utils.api;

import android.app.Dialog;

import app.ui.DialogHelper;

class RetryCancelListener implements DialogHelper.ButtonCallback {

    final AuthResponseHandler handler;

    RetryCancelListener(AuthResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onPressed(Dialog dialog) {
        this.handler.authManager.fetchToken(this.handler.context, null);
        dialog.cancel();
    }

}

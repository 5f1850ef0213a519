/*
 * OK-button handler for the push alert dialog: it cancels the dialog, then opens the push target
 * using the activity and type held by its PushAlertRunnable.
 */
package com.rensavia.rensavia.service;

import android.app.Dialog;

import app.ui.DialogHelper;

class PushAlertDialogCallback implements DialogHelper.ButtonCallback {
	final PushAlertRunnable pushAlert;

    PushAlertDialogCallback(PushAlertRunnable pushAlert) {
        this.pushAlert = pushAlert;
    }

    @Override
    public void onPressed(Dialog dialog) {
        dialog.cancel();
        PushAlertRunnable p = pushAlert;
        AppFirebaseMessagingService.launchPushTarget(p.activity, p.type);
    }
}

/*
 * Shows a push message as a confirm dialog on the given activity, after showInAppAlert posts it to
 * the main looper. OK opens the push target through PushAlertDialogCallback, and Cancel is given
 * no callback.
 */
package com.rensavia.rensavia.service;

import android.app.Activity;

import app.ui.DialogHelper;
import com.rensavia.rensavia.R;

class PushAlertRunnable implements Runnable {
    private final String message;
    final Activity activity;
    final int type;

    PushAlertRunnable(AppFirebaseMessagingService appFirebaseMessagingService, Activity activity, int type, String message) {
        this.activity = activity;
        this.type = type;
        this.message = message;

    }

    @Override
    public void run() {
        DialogHelper dialog = new DialogHelper();
        dialog.showConfirm(activity, activity.getString(R.string.alert_button_ok),
                new PushAlertDialogCallback(this),
                activity.getString(R.string.alert_button_cancel), null,
                message);
    }
}

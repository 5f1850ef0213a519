/*
 * Runs when the user confirms a purchase. It closes the dialog, reads the member token and asks
 * the server for the point balance. BalanceCheckCallback then decides whether the purchase goes
 * ahead.
 */
package com.rensavia.rensavia.activity;

import android.app.Dialog;

import com.rensavia.rensavia.domain.ItemVideo;
import com.rensavia.rensavia.utils.ServerRequests;
import com.rensavia.rensavia.utils.LearnerUtils;

import app.ui.DialogHelper;

class PurchaseConfirmListener implements DialogHelper.ButtonCallback {
    final ItemVideo video;
    final PurchaseClickListener clickListener;

    PurchaseConfirmListener(PurchaseClickListener clickListener, ItemVideo item) {
        this.clickListener = clickListener;
        this.video = item;
    }

    @Override
    public void onPressed(Dialog dialog) {
        dialog.cancel();

        final String memberToken = LearnerUtils.getMemberTokenOrLogin(clickListener.activity.context);
        // An empty token ends the flow here, without a balance request.
        if ("".equals(memberToken)) {
            return;
        }

        // Passes itself and the token so the balance callback can reach the video's price and id.
        ServerRequests.getPoint(clickListener.activity.context, memberToken, String.class, new BalanceCheckCallback(this, memberToken));
    }
}

/*
 * Runs when the purchase confirmation is accepted: it closes the dialog, then sends a purchase
 * request for the row's id with the token kept in PointCheckCallback, and a BuyResultCallback
 * handles the reply.
 */
package com.rensavia.rensavia.object.page;

import android.app.Dialog;

import com.rensavia.rensavia.utils.ServerRequests;

import app.ui.DialogHelper;

class BuyConfirmCallback implements DialogHelper.ButtonCallback {

    BuyConfirmCallback(PointCheckCallback pointCheckCallback) {
        this.pointCallback = pointCheckCallback;
    }

    final PointCheckCallback pointCallback;

    @Override
    public void onPressed(Dialog dialog) {
        dialog.cancel();
        ServerRequests.requestPurchase(pointCallback.buyListener.listView.context, pointCallback.token, "0", pointCallback.data.id,
                new BuyResultCallback(BuyConfirmCallback.this));
    }
}

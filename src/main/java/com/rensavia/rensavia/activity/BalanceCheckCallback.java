/*
 * Second step of the purchase chain: parses the member's point balance and compares it with the
 * video's price. It either sends the purchase request or shows a "not enough coins" alert. It
 * reaches the activity and video through the PurchaseConfirmListener that created it.
 */
package com.rensavia.rensavia.activity;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.ServerRequests;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;

import app.ui.DialogHelper;

class BalanceCheckCallback implements RequestDispatcher.ResultListener {
    final PurchaseConfirmListener confirmListener;
    /**
     * Kept so PurchaseResultCallback can reload with the same token.
     */
    final String memberToken;

    BalanceCheckCallback(PurchaseConfirmListener listener, String memberToken) {
        this.confirmListener = listener;
        this.memberToken = memberToken;
    }

    @Override
    public void onSuccess(String jsonStr, RequestManager requestManager) {

        ApiResponseParser apiClient = new ApiResponseParser(confirmListener.clickListener.activity.context, requestManager);
        String point = apiClient.fetchPoint(jsonStr, confirmListener.clickListener.activity.context.getString(R.string.api_get_point));

        try {
            // Both values are parsed as ints: a balance of "50" against a price of "30" buys,
            // while "20" against "30" shows the alert. A null or non-numeric value throws, and the
            // catch only prints the stack trace, so the user sees nothing.
            int balance = Integer.valueOf(point).intValue();
            int price = Integer.valueOf(confirmListener.video.point).intValue();
            if (balance >= price) {
                // Passes itself so the result callback can reach the activity and the member
                // token.
                ServerRequests.requestPurchase(confirmListener.clickListener.activity.context, memberToken, "1", confirmListener.video.id, new PurchaseResultCallback(this));
            } else {
                new DialogHelper().showConfirm(confirmListener.clickListener.activity.context, confirmListener.clickListener.activity.context.getString(R.string.alert_button_ok), null, null, null, "金幣不足");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Final step of the purchase chain: checks the purchase reply's status under the buy transaction
 * id. On success it reloads the video list so the purchased row reflects its new state.
 */
package com.rensavia.rensavia.activity;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;

class PurchaseResultCallback implements RequestDispatcher.ResultListener {
    final BalanceCheckCallback parentCallback;

    PurchaseResultCallback(BalanceCheckCallback parentCallback) {
        this.parentCallback = parentCallback;
    }

    @Override
    public void onSuccess(String jsonStr, RequestManager requestManager) {
        ApiResponseParser apiClient = new ApiResponseParser(parentCallback.confirmListener.clickListener.activity.context, requestManager);
        if (apiClient.checkStatus(jsonStr, parentCallback.confirmListener.clickListener.activity.context.getString(R.string.api_buy))) {
            // This calls loadVideos directly, not reloadVideos, so it fetches the full list
            // whatever the unopened filter is set to.
            parentCallback.confirmListener.clickListener.activity.loadVideos(parentCallback.memberToken);
        }
    }
}

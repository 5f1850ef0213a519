/*
 * Handles the purchase reply. When ApiResponseParser accepts the status for the buy api, the row
 * is marked bought, a toast is shown and the list adapter is told to redraw.
 */
package com.rensavia.rensavia.object.page;

import android.widget.Toast;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;

class BuyResultCallback implements RequestDispatcher.ResultListener {

    BuyResultCallback(BuyConfirmCallback buyConfirmCallback) {
        this.confirmCallback = buyConfirmCallback;
    }

    private final BuyConfirmCallback confirmCallback;

    @Override
    public void onSuccess(String responseBody, RequestManager requestManager) {
        ApiResponseParser configReader = new ApiResponseParser(confirmCallback.pointCallback.buyListener.listView.context, requestManager);
        if (configReader.checkStatus(responseBody, confirmCallback.pointCallback.buyListener.listView.context.getString(R.string.api_buy))) {
            // 更改

            confirmCallback.pointCallback.data.isBuy = "1";
            Toast.makeText(confirmCallback.pointCallback.buyListener.listView.context, "您已完成購買", Toast.LENGTH_LONG).show();
            // isBuy is now "1", so PushListView's binding takes the unlocked branch on this redraw
            // and the row shows its content instead of the lock.
            confirmCallback.pointCallback.buyListener.listView.adapter.notifyDataSetChanged();
        }
    }
}

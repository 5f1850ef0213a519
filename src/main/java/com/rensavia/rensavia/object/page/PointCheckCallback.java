/*
 * Second step of the purchase flow: it receives the member's point balance and compares it with
 * the row's price. It then shows either a confirmation dialog that leads to BuyConfirmCallback or
 * a plain not-enough notice. It keeps the click listener, the row data and the token, and later
 * steps read them through it.
 */
package com.rensavia.rensavia.object.page;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemPush;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;

import app.ui.DialogHelper;

/**
 * 檢查鏡幣
 *
 */
class PointCheckCallback implements RequestDispatcher.ResultListener {

    PointCheckCallback(BuyClickListener buyClickListener, ItemPush.ItemData data, String token) {
        this.buyListener = buyClickListener;
        this.data = data;
        this.token = token;
    }

    final BuyClickListener buyListener;

    final ItemPush.ItemData data;

    /**
     * Token captured at click time; BuyConfirmCallback reuses it for the purchase request.
     */
    final String token;


    @Override
    public void onSuccess(String responseBody, RequestManager requestManager) {
        ApiResponseParser configReader = new ApiResponseParser(buyListener.listView.context, requestManager);

        String point = configReader.fetchPoint(responseBody, buyListener.listView.context.getString(R.string.api_get_point));

        try {
            // Both values are parsed as integers. For example, balance "120" against price "100"
            // passes and shows the confirm dialog, while "80" against "100" shows the notice. A
            // null or non-numeric value throws and is only printed below, so no dialog appears.
            if (Integer.valueOf(point) >= Integer.valueOf(data.point)) {
                // 鏡幣足夠
                new DialogHelper().showConfirm(buyListener.listView.context,
                        buyListener.listView.context.getString(R.string.alert_button_ok),
                        new BuyConfirmCallback(PointCheckCallback.this),
                        buyListener.listView.context.getString(R.string.alert_button_cancel),
                        null,
                        "您有" + point + "枚金幣，" + "\n" +
                                "是否要購買此項目並扣" +
                                data.point +
                                "枚？");

            } else {
                // 鏡幣不足
                new DialogHelper().showConfirm(buyListener.listView.context,
                        buyListener.listView.context.getString(R.string.alert_button_ok), null,
                        null, null, "金幣不足");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}

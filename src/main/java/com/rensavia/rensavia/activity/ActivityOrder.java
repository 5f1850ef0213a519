/*
 * Hosts an OrderView from the layout, sets it up with the app's shared API client, picks the stock
 * to show, and forwards pause and resume to it.
 */
package com.rensavia.rensavia.activity;

import android.os.Bundle;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.order.OrderView;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.base.BaseActivity2;

public class ActivityOrder extends BaseActivity2 {
    private OrderView orderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order);

        orderView = findViewById(R.id.order_view_test);
        orderView.setupView(AppApplication.apiClient);
        // If either pageId or pageName is empty, the view falls back to a fixed stock code and
        // name, so both must be set to open a chosen stock.
        if (LearnerUtils.isEmptyValue(pageId) || LearnerUtils.isEmptyValue(pageName)) {
            orderView.setStockAndSearch("2330", "台積電");
        } else {
            orderView.setStockAndSearch(pageId, pageName);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        orderView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        orderView.onResume();
    }
}

/*
 * Handles a throttled tap on a row's unlock button. It reads the row's ItemPush.ItemData from the
 * view tag and gets the member token. With a non-empty token it starts a point query, and the
 * reply goes to a PointCheckCallback that carries the purchase on.
 */
package com.rensavia.rensavia.object.page;

import android.view.View;

import com.rensavia.rensavia.domain.ItemPush;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.ServerRequests;

/**
 * 買東西
 *
 */
class BuyClickListener extends ThrottledClickListener {

    BuyClickListener(PushListView listView, int interval) {
        super(interval);
        this.listView = listView;
    }

    final PushListView listView;


    @Override
    public void onDebouncedClick(View view) {
        // PushListView sets this tag to the row object when it binds a locked row.
        final ItemPush.ItemData data = (ItemPush.ItemData) view.getTag();
        if (data == null) {
            // 未加載完成 拒絕使用
            return;
        }
        final String token = LearnerUtils.getMemberTokenOrLogin(listView.context);
        if ("".equals(token)) {
            // 非會員
        } else {
            // 檢查 鏡幣
            ServerRequests.getPoint(listView.context, token, String.class, new PointCheckCallback(this, data, token));
        }

    }
}

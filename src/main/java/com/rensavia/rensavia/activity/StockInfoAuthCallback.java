/*
 * Adapts the WsAuthLoader callback to ActivityStockInfo. onResult hands the loader's response,
 * together with this callback, to WsAuthDispatcher.dispatchWsAuth. onWsAuth forwards an auth
 * object to the activity's onAuthReceived. The activity reference is fixed at construction and
 * public.
 */
package com.rensavia.rensavia.activity;

import com.rensavia.rensavia.domain.ItemOwlAuth;
import com.rensavia.rensavia.utils.api.WsAuthDispatcher;
import com.rensavia.rensavia.utils.api.WsAuthLoader;

public final class StockInfoAuthCallback implements WsAuthLoader.WsAuthCallback {

    public final ActivityStockInfo stockInfoActivity;

    public StockInfoAuthCallback(ActivityStockInfo activity) {
        this.stockInfoActivity = activity;
    }

    @Override public final void onWsAuth(ItemOwlAuth auth) {

        stockInfoActivity.onAuthReceived(auth);
    }

    @Override
    public void onResult(ItemOwlAuth response) {

        WsAuthDispatcher.dispatchWsAuth(this, response);
    }
}

package com.rensavia.rensavia.object.order;

import com.rensavia.rensavia.domain.ItemOwlAuth;
import com.rensavia.rensavia.utils.StockDataHub;

/**
 * Carries the order id so the auth token returned is routed back to the panel for that order.
 */
public final class OwlAuthCallback implements StockDataHub.WsAuthLoader.WsAuthCallback {
    public final OrderPanel owner;
    public final String orderId;

    public OwlAuthCallback(OrderPanel owner, String orderId) {
        this.owner = owner;
        this.orderId = orderId;
    }

    @Override
    public final void onWsAuth(ItemOwlAuth token) {
        owner.onOwlAuthReceived(orderId, token);
    }

    @Override
    public void dispatch(Object token) {
        // Passes itself with the token, so the dispatcher can call onWsAuth on it.
        StockDataHub.WsAuthDispatcher.dispatchWsAuth(this, token);
    }
}

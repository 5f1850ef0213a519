/*
 * Relays an auth token result back to an OrderPanel, tagged with the order id it was requested
 * for. onResult hands the token to WsAuthDispatcher, and onWsAuth forwards it to the owner's
 * onOwlAuthReceived.
 */
package com.rensavia.rensavia.object.order;

import com.rensavia.rensavia.domain.ItemOwlAuth;
import com.rensavia.rensavia.utils.api.WsAuthDispatcher;
import com.rensavia.rensavia.utils.api.WsAuthLoader;

public final class OwlAuthCallback implements WsAuthLoader.WsAuthCallback {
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
    public void onResult(ItemOwlAuth token) {
        WsAuthDispatcher.dispatchWsAuth(this, token);
    }
}

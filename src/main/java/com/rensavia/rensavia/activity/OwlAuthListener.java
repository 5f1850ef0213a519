/*
 * Connects the WebSocket auth loader to ActivityKLine. onResult passes the loaded auth to
 * WsAuthDispatcher, and onWsAuth hands an auth object to the activity.
 */
package com.rensavia.rensavia.activity;

import com.rensavia.rensavia.domain.ItemOwlAuth;
import com.rensavia.rensavia.utils.api.WsAuthDispatcher;
import com.rensavia.rensavia.utils.api.WsAuthLoader;

public final class OwlAuthListener implements WsAuthLoader.WsAuthCallback {

    public final ActivityKLine activity;

    public OwlAuthListener(ActivityKLine activity) {
        this.activity = activity;
    }
    /**
     * Passes the auth object straight to the activity it was built with.
     */
    @Override
    public final void onWsAuth(ItemOwlAuth oAuth) {
        this.activity.onOwlAuthReceived(oAuth);
    }

    @Override
    public void onResult(ItemOwlAuth aux) {
        // The loaded result passes this listener and aux on to the dispatcher unchanged.
        WsAuthDispatcher.dispatchWsAuth(this, aux);
    }
}

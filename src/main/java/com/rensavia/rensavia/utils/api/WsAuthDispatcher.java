/*
 * Casts the untyped result to ItemOwlAuth and passes it to the callback's onWsAuth.
 */
package com.rensavia.rensavia.utils.api;

import com.rensavia.rensavia.domain.ItemOwlAuth;

public final class WsAuthDispatcher {

    public static void dispatchWsAuth(WsAuthLoader.WsAuthCallback callback, Object onWsAuth) {
        callback.onWsAuth((ItemOwlAuth)onWsAuth);
    }

}

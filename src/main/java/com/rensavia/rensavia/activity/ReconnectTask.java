/*
 * Runs on the UI thread after a socket opens. It first stops any earlier hub through the
 * callback's onClosed, then builds a MarketDataHub on the opened client and stores it in the
 * callback and in the activity, where sorting and binding read it.
 */
package com.rensavia.rensavia.activity;

import com.rensavia.rensavia.object.Socket.MarketDataHub;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;

class ReconnectTask implements Runnable {
    final PoolSocketCallback callback;
    final SocketClient client;

    ReconnectTask(final PoolSocketCallback callback, final SocketClient client) {
        this.callback = callback;
        this.client = client;
    }

    @Override
    public void run() {
        callback.onClosed(null, null);

        PoolSocketCallback callback = this.callback;
        ActivityPoolLog activity = callback.activity;
        activity.stockSocket = callback.stockSocket =
                new MarketDataHub(activity.context, client, new ReconnectListener(this));

        callback.stockSocket.configureFlags(false, false);
    }
}

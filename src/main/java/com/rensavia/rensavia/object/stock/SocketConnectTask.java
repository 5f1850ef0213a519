/*
 * Runs on the UI thread after the first socket opens. It replaces any previous hub with a new
 * MarketDataHub whose callbacks go to SocketCallback, and publishes that hub as
 * StockInfoView.socketClient.
 */
package com.rensavia.rensavia.object.stock;

import com.rensavia.rensavia.object.Socket.MarketDataHub;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;

class SocketConnectTask implements Runnable {
    final SocketListener listener;
    final SocketClient manager;

    SocketConnectTask(SocketListener listener, SocketClient manager) {
        this.listener = listener;
        this.manager = manager;
    }

    @Override
    public void run() {
        // Reuses the listener's close handler to stop and drop the old hub before the new one is
        // created.
        listener.onClosed(null, null);
        listener.hub = new MarketDataHub(listener.stockInfoView.context, null, new SocketCallback(this));
        listener.stockInfoView.socketClient = listener.hub;
        listener.hub.configureFlags(true, false);

    }
}

/*
 * Runs on the UI thread once a socket opens: stops the listener's old market data hub, builds a
 * new one around the opened client with a ConnectCallback, and gives it to both listener and
 * controller.
 */
package com.rensavia.rensavia.object.pool;

import com.rensavia.rensavia.object.Socket.MarketDataHub;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;

class ConnectSocketTask implements Runnable {
    final PoolSocketListener listener;
    final SocketClient client;

    ConnectSocketTask(PoolSocketListener socketListener, SocketClient socketClient) {
        listener = socketListener;
        client = socketClient;
    }

    @Override
    public void run() {
        listener.onClosed(null, null);
        listener.socketManager = new MarketDataHub(listener.controller.state.context, client, new ConnectCallback(this));
        listener.controller.socketManager = listener.socketManager;
        listener.controller.socketManager.configureFlags(true, false);
    }
}

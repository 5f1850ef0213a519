/*
 * Runs on the UI thread once a socket opens: it stops any previous hub, builds a new MarketDataHub
 * on the client with a PushListener, and hands it to the activity.
 */
package com.rensavia.rensavia.activity;

import com.rensavia.rensavia.object.Socket.MarketDataHub;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;

class ConnectTask implements Runnable {
    final ShowSocketListener socketListener;
    final SocketClient client;
    ConnectTask(ShowSocketListener socketListener, SocketClient client) {
        this.socketListener = socketListener;
        this.client = client;
    }
    @Override
    public void run() {
        // Passing nulls only stops the old hub.
        socketListener.onClosed(null, null);
        socketListener.hub = new MarketDataHub(socketListener.activity.context, client, new PushListener(this));
        socketListener.activity.socketManager = socketListener.hub;
        socketListener.hub.applyFlags(true, true, true);
    }
}

/*
 * Serves as the listener of each MarketDataHub. When that hub's connection closes, it disconnects
 * the SocketClient held by the ReconnectTask that created it. Open events are ignored.
 */
package com.rensavia.rensavia.activity;

import com.rensavia.rensavia.utils.base.SocketConnection;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;

class ReconnectListener implements SocketConnection.SocketListener {
    final ReconnectTask task;

    ReconnectListener(final ReconnectTask task) {
        this.task = task;
    }

    @Override
    public void onOpened(SocketClient socket, String error) {

    }

    @Override
    public void onClosed(SocketConnection socket, String error) {
        if (task.client != null) {
            task.client.disconnect();
        }
    }
}

/*
 * Reacts to close events of the market data hub built by ConnectSocketTask by disconnecting that
 * task's client when it has one; open events need no action.
 */
package com.rensavia.rensavia.object.pool;

import com.rensavia.rensavia.utils.base.SocketConnection;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;

class ConnectCallback implements SocketConnection.SocketListener {
    final ConnectSocketTask task;

    ConnectCallback(ConnectSocketTask connectSocketTask) {
        task = connectSocketTask;
    }

    @Override
    public void onOpened(SocketClient client, String s) {

    }

    @Override
    public void onClosed(SocketConnection conn, String message) {
        if (task.client != null ) {
            task.client.disconnect();
        }
    }
}

/*
 * Gets the open and close events of a SocketConnection for ActivityPoolLog. On close it stops and
 * drops the MarketDataHub it holds. On open it posts a ReconnectTask to the activity's UI thread,
 * and that task builds the new hub.
 */
package com.rensavia.rensavia.activity;

import android.app.Activity;

import com.rensavia.rensavia.object.Socket.MarketDataHub;
import com.rensavia.rensavia.utils.base.SocketConnection;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;

class PoolSocketCallback implements SocketConnection.SocketListener {
    final ActivityPoolLog activity;
    /**
     * Set by ReconnectTask, and cleared on close so that stop runs only once per hub.
     */
    MarketDataHub stockSocket;

    PoolSocketCallback(final ActivityPoolLog activity) {
        this.activity = activity;
    }

    @Override
    public void onClosed(SocketConnection socket, String error) {
        if (stockSocket != null) {
            stockSocket.stop();
            stockSocket = null;
        }
    }

    @Override
    public void onOpened(final SocketClient socket, final String error) {
        // ensure run on main thread
        ((Activity)activity.context).runOnUiThread(new ReconnectTask(this, socket));
    }
}

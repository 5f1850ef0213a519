/*
 * Receives socket open and close events for a PoolController: an open hands the client to a
 * ConnectSocketTask on the Activity's UI thread, and a close stops and drops the hub that task
 * built.
 */
package com.rensavia.rensavia.object.pool;

import android.app.Activity;

import com.rensavia.rensavia.object.Socket.MarketDataHub;
import com.rensavia.rensavia.utils.base.SocketConnection;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;

class PoolSocketListener implements SocketConnection.SocketListener {
    final PoolController controller;
    MarketDataHub socketManager;

    PoolSocketListener(PoolController outer) {
        controller = outer;
    }

    /**
     * The controller's context must be an Activity for this cast.
     */
    @Override
    public void onOpened(SocketClient client, String connectMessage) {
        ((Activity) controller.state.context).runOnUiThread(new ConnectSocketTask(this, client));
    }

    @Override
    public void onClosed(SocketConnection connection, String connectErrorMessage) {
        // ConnectSocketTask calls this before building a replacement hub.
        if (socketManager != null) {
            socketManager.stop();
            socketManager = null;
        }
    }
}

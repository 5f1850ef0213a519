/*
 * Listens to the MarketDataHub connection that SocketConnectTask builds. When it opens,
 * SubscribeTask runs on the activity's UI thread; when it closes, the first socket client held by
 * the task is disconnected too.
 */
package com.rensavia.rensavia.object.stock;

import android.app.Activity;

import com.rensavia.rensavia.utils.base.SocketConnection;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;

class SocketCallback implements SocketConnection.SocketListener {
    final SocketConnectTask connectTask;

    SocketCallback(SocketConnectTask connectTask) {
        this.connectTask = connectTask;
    }

    @Override
    public void onOpened(SocketClient rawManager, String url) {

        ((Activity) connectTask.listener.stockInfoView.context).runOnUiThread(new SubscribeTask(this, rawManager));
    }

    @Override
    public void onClosed(SocketConnection manager, String reason) {
        if (connectTask.manager != null) connectTask.manager.disconnect();
    }
}

/*
 * Relays socket events to ActivityShow: opening posts a ConnectTask to the UI thread, and closing
 * stops and forgets the current hub.
 */
package com.rensavia.rensavia.activity;

import android.app.Activity;

import com.rensavia.rensavia.object.Socket.MarketDataHub;
import com.rensavia.rensavia.utils.base.SocketConnection;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;

class ShowSocketListener implements SocketConnection.SocketListener {
    MarketDataHub hub;
    final ActivityShow activity;

    ShowSocketListener(ActivityShow activity) {
        this.activity = activity;
    }

    @Override
    public void onOpened(SocketClient client, String subscribeHeader) {
        ((Activity) activity.context).runOnUiThread(new ConnectTask(this, client));
    }

    @Override
    public void onClosed(SocketConnection client, String subscribeHeader) {
        // The null check makes repeated closes harmless, including the one ConnectTask makes
        // before creating a hub.
        if (hub != null) {
            hub.stop();
            hub = null;
        }
    }
}

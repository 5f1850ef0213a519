/*
 * Receives events from the SocketConnection made in StockInfoView.initSocket. An open schedules
 * SocketConnectTask on the UI thread unless the activity is finishing. A close stops and clears
 * the current MarketDataHub, and SocketConnectTask reuses that to discard a hub before it creates
 * the next.
 */
package com.rensavia.rensavia.object.stock;

import android.app.Activity;

import com.rensavia.rensavia.object.Socket.MarketDataHub;
import com.rensavia.rensavia.utils.base.SocketConnection;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;

class SocketListener implements SocketConnection.SocketListener {
    MarketDataHub hub;
    final StockInfoView stockInfoView;

    SocketListener(StockInfoView root) {
        this.stockInfoView = root;
    }

    @Override
    public void onOpened(SocketClient client, String url) {

        if (!((Activity) stockInfoView.context).isFinishing()) {
            ((Activity) stockInfoView.context).runOnUiThread(new SocketConnectTask(this, client));
        }
    }

    @Override
    public void onClosed(SocketConnection manager, String reason) {
        if (hub != null) {
            hub.stop();
            hub = null;
        }
    }
}

/*
 * Runs on the UI thread when the main connection opens. It builds a MarketDataHub on the open
 * client with a SocketStateListener, publishes it as the view's marketDataHub and subscribes the
 * index topics. The second and third hub flags are true only when the recycler has 3 columns.
 */
package com.rensavia.rensavia.object.Favourite;

import com.rensavia.rensavia.object.Socket.MarketDataHub;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;

class SocketConnectTask implements Runnable {
  final MarketSocketCallback callback;
  final SocketClient manager;

  SocketConnectTask(MarketSocketCallback callback, SocketClient manager) {
    this.callback = callback;
    this.manager = manager;
  }

  @Override
  public void run() {
    // 停止先前的 MarketDataHub
    callback.onClosed(null, null);
    callback.socket = new MarketDataHub(callback.owner.context, manager, new SocketStateListener(this));
    callback.owner.marketDataHub = callback.socket;
    callback.owner.marketDataHub.applyFlags(true,
        (callback.owner.recycler.spanCount == 3),
        (callback.owner.recycler.spanCount == 3));
    callback.owner.setTopicMarketIndex(manager);
  }
}

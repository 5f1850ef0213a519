/*
 * Listener for the view's main SocketConnection. On open, it posts SocketConnectTask to the UI
 * thread to build a MarketDataHub. On close, it stops the hub stored in socket and clears the
 * field. SocketConnectTask also calls onClosed directly to drop the previous hub.
 */
package com.rensavia.rensavia.object.Favourite;

import android.app.Activity;

import com.rensavia.rensavia.object.Socket.MarketDataHub;
import com.rensavia.rensavia.utils.base.SocketConnection;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;

class MarketSocketCallback implements SocketConnection.SocketListener {
  final FavouriteView owner;
  MarketDataHub socket;

  MarketSocketCallback(FavouriteView view) {
    owner = view;
  }

  @Override
  public void onOpened(SocketClient manager, String string) {
    ((Activity) owner.context).runOnUiThread(new SocketConnectTask(this, manager));
  }

  @Override
  public void onClosed(SocketConnection invoker, String message) {
    if (socket != null) {
      socket.stop();
      socket = null;
    }
  }
}

/*
 * Listener given to each MarketDataHub. On open, it posts SocketReattachTask to the UI thread so
 * the views attach to the hub. On close, it disconnects the client that the hub was built on.
 */
package com.rensavia.rensavia.object.Favourite;

import android.app.Activity;

import com.rensavia.rensavia.utils.base.SocketConnection;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;

class SocketStateListener implements SocketConnection.SocketListener {
  final SocketConnectTask task;

  SocketStateListener(SocketConnectTask task) {
    this.task = task;
  }

  @Override
  public void onOpened(SocketClient manager, String string) {
    ((Activity) task.callback.owner.context).runOnUiThread(new SocketReattachTask(this));
  }

  @Override
  public void onClosed(SocketConnection invoker, String message) {
    if (task.manager != null)
      task.manager.disconnect();
  }
}

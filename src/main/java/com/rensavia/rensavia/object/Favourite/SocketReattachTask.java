/*
 * Runs on the UI thread when a hub's own listener reports open. It hands the current marketDataHub
 * to the filter list and the recycler, and in 1-column mode also gives the recycler the pool
 * notifier. It reaches the view through the listener, then the task, then the callback.
 */
package com.rensavia.rensavia.object.Favourite;

class SocketReattachTask implements Runnable {
  final SocketStateListener listener;

  SocketReattachTask(SocketStateListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    FavouriteView owner = listener.task.callback.owner;
    if (owner.marketDataHub != null) {
      if (owner.filterList != null) {
        owner.filterList.setSocket(owner.marketDataHub);
      }
      if (owner.recycler != null) {
        owner.recycler.setSocket(owner.marketDataHub);
      }
    }
    if (owner.recycler.spanCount == 1) {
      owner.recycler.setNoticeTag(owner.poolNotifier);
    }
  }
}

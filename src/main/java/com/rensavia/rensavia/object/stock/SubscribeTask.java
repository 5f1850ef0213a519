/*
 * Runs on the UI thread once the hub connection opens and sets up the per-stock data flow. It
 * resets StockInfoView's aggregator and sets initialLoading. It subscribes quotes, symbol K-bars
 * and the match replay on the first connection's client, requests the match data, and subscribes
 * the pool history topics on the hub's own client. Finally it creates the list adapter if needed,
 * attaches it through the list view's queue and registers it with the hub.
 */
package com.rensavia.rensavia.object.stock;

import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;

class SubscribeTask implements Runnable {
    final SocketCallback callback;
    final SocketClient manager;

    SubscribeTask(SocketCallback callback, SocketClient rawManager) {
        this.callback = callback;
        this.manager = rawManager;
    }

    @Override
    public void run() {
        callback.connectTask.listener.stockInfoView.initialLoading = true;
        // The new aggregator exists before the match subscription, so the instance passed as extra
        // is the same one onMessage compares against dataSet.
        callback.connectTask.listener.stockInfoView.dataSet = callback.connectTask.listener.stockInfoView.resetKData(null);

        callback.connectTask.listener.stockInfoView.subscribeAll(callback.connectTask.manager,
                "/topic/stock0." + callback.connectTask.listener.stockInfoView.views.stockNo,
                "/topic/kbarSymbol." + callback.connectTask.listener.stockInfoView.views.stockNo);
        callback.connectTask.listener.stockInfoView.subscribe(callback.connectTask.manager, "/user/queue/match",
                callback.connectTask.listener.stockInfoView.dataSet);
        callback.connectTask.listener.stockInfoView.sendChatMatch(callback.connectTask.listener.stockInfoView.context, callback.connectTask.listener.stockInfoView.views.stockNo,
                callback.connectTask.manager);

        callback.connectTask.listener.stockInfoView.subscribeAll(manager,
                "/topic/poolHistoryDaily." + callback.connectTask.listener.stockInfoView.views.stockNo,
                "/topic/poolEmptyHistoryDaily." + callback.connectTask.listener.stockInfoView.views.stockNo);

        if (callback.connectTask.listener.stockInfoView.views.listAdapter == null)
            callback.connectTask.listener.stockInfoView.views.listAdapter = callback.connectTask.listener.stockInfoView.new StockListAdapter();

        callback.connectTask.listener.stockInfoView.views.listView.post(this::attachListAdapter);
        callback.connectTask.listener.stockInfoView.socketClient.registerAdapter(callback.connectTask.listener.stockInfoView.views.stockNo,
                callback.connectTask.listener.stockInfoView.views.listAdapter, 0);

    }

    private void attachListAdapter() {
        callback.connectTask.listener.stockInfoView.views.listView.setAdapter(callback.connectTask.listener.stockInfoView.views.listAdapter);
    }
}

/*
 * Handles the hub's connection for ActivityShow: on open it reads the tag and strategy in focus,
 * subscribes to the matching pool stream and topic, and routes each topic message through
 * mergeItems into the long or short cache. Closing drops the pool subscription and disconnects the
 * client.
 */
package com.rensavia.rensavia.activity;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.pool.StockPoolService;
import com.rensavia.rensavia.utils.base.SocketConnection;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketMessage;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

class PushListener implements SocketConnection.SocketListener {
    final ConnectTask connectTask;
    private final CompositeDisposable poolDisposables = new CompositeDisposable();

    PushListener(ConnectTask connectTask) {
        this.connectTask = connectTask;
    }

    /**
     * The list itself is unused here; this only makes every row rebind so its dot is redrawn.
     */
    private void onMultiListReceived(List points) {
        if (connectTask.socketListener.activity.adapter != null)
            connectTask.socketListener.activity.adapter.notifyDataSetChanged();
    }

    /**
     * index is the strategy number captured when the socket opened, so messages keep that strategy
     * even if the tabs change before the socket is replaced.
     */
    private void onMultiMessage(int index, SocketMessage  msg) {
        connectTask.socketListener.activity.mergeItems(msg.getPayload(), connectTask.socketListener.activity.manyItems, index);
    }

    private void onEmptyListReceived(List points) {
        if (connectTask.socketListener.activity.adapter != null)
            connectTask.socketListener.activity.adapter.notifyDataSetChanged();
    }

    private void onEmptyMessage(int index, SocketMessage  msg) {
        connectTask.socketListener.activity.mergeItems(msg.getPayload(), connectTask.socketListener.activity.emptyItems, index);
    }

    @Override
    public void onOpened(SocketClient client, String subscribeHeader) {
        try {
            // Topic names end in the strategy number, which is sideView's focus plus one, so focus
            // 0 subscribes to strategy 1.
            int index = connectTask.socketListener.activity.sideView.getFocusIndex() + 1;
            int tagIndex = connectTask.socketListener.activity.tagRow.getFocusIndex();
            // Drops any previous pool subscription so that reopening does not stack them.
            poolDisposables.clear();
            // Tag 0 follows the long pool and its topic, tag 1 the short pool; any other tag
            // subscribes to nothing.
            switch (tagIndex) {
                case 0:
                    poolDisposables.add(StockPoolService.getInstance().getPoolStockNos().observeOn(AndroidSchedulers.mainThread()).subscribe(list -> onMultiListReceived(list)));
                    connectTask.socketListener.activity.socketManager
                            .getConnection()
                            .topic(connectTask.socketListener.activity.context.getString(R.string.ws_api_bot_show_multi) + index)
                            .subscribe(message -> onMultiMessage(index, message));
                    break;
                case 1:
                    poolDisposables.add(StockPoolService.getInstance().getShortPoolStockNos().observeOn(AndroidSchedulers.mainThread()).subscribe(list -> onEmptyListReceived(list)));
                    connectTask.socketListener.activity.socketManager
                            .getConnection()
                            .topic(connectTask.socketListener.activity.context.getString(R.string.ws_api_bot_show_empty) + index)
                            .subscribe(message -> onEmptyMessage(index, message));
                    break;
            }
        } catch (Exception e) {
            // Failures are only logged, leaving the screen without live updates.
            e.printStackTrace();
        }
    }

    @Override
    public void onClosed(SocketConnection client, String subscribeHeader) {
        poolDisposables.clear();
        if (connectTask.client != null) connectTask.client.disconnect();
    }
}

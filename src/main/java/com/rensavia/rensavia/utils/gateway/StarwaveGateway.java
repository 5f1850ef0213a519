/*
 * Manages one socket client and a list of topic subscriptions, and routes each incoming message to
 * its subscription's parser and callback. connect() replaces any existing client; when the socket
 * opens, the gateway marks itself connected and re-sends every pending subscription. subscribe()
 * records each new subscription and sends it at once if already connected, so subscriptions made
 * earlier are sent on open. Each message is logged when logging is on, parsed by its subscription,
 * passed to the callback, and then reported to the ConnectionListener.
 */
package com.rensavia.rensavia.utils.gateway;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.base.SocketConnection;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketMessage;

import app.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class StarwaveGateway {

    private List<Object> pendingTopics;
    private SocketConnection client;
    private boolean connected;
    private boolean logging;
    private Context context;
    private ConnectionListener listener;

    public StarwaveGateway(Context context, String url) {
        logging = false;
        connected = false;
        pendingTopics = new ArrayList<>();
        this.context = context;
    }

    public synchronized StarwaveGateway connect(){
        // Closing first means at most one client exists; when there was a client, this also
        // empties pendingTopics, so subscriptions made before a reconnect must be added again.
        disconnect();

        client = new SocketConnection(context, context.getString(R.string.web_socket_domain), null,
                new SocketConnection.SocketListener() {
            @Override
            public void onOpened(SocketClient client, String Header) {

                // The flag is set before sendTopics runs, because sendTopics sends nothing while
                // connected is false.
                connected = true;
                if (listener != null)
                    listener.onConnected();

                // Re-sends every recorded subscription on each open, so a reopened socket gets all
                // of its topics back.
                sendTopics(pendingTopics.toArray());

            }

            @Override
            public void onClosed(SocketConnection socketSignalClient, String description) {
                // Clearing the flag makes later sendTopics calls do nothing until the next open,
                // while pendingTopics keeps the subscriptions for that open.
                connected = false;
                if (listener != null)
                    listener.onDisconnected();
            }
        });

        return this;
    }

    public void disconnect(){
        if (client != null) {
            client.close();
            client = null;
            pendingTopics.clear();
        }
    }

    public StarwaveGateway setLogging(boolean logging) {
        this.logging = logging;
        return this;
    }

    public StarwaveGateway setListener(ConnectionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Synchronized on the same monitor as connect(), so a client cannot be swapped while topics
     * are being sent.
     */
    private synchronized void sendTopics(Object... topics) {
        Log.e("[StarwaveGateway]", "SubscribeTask: " + client + " , " + (connected ? "T" : "F") + new Gson().toJson(topics));
        if (client != null && connected) {
            for (final Object t : topics) {
                try {
                    // StockPriceSubscription is tested before its superclass TopicSubscription, so
                    // stock topics go to onStockPrice; plain String topics use the generic
                    // handler.
                    if (t instanceof StockPriceSubscription) {
                        client.getClient().topic(((StockPriceSubscription) t).topic).subscribe((SocketMessage message) -> onStockPrice((StockPriceSubscription) t, t, message));
                    } else if (t instanceof TopicSubscription) {
                        client.getClient().topic(((TopicSubscription) t).topic).subscribe((SocketMessage socketMessage) -> onTopicMessage((TopicSubscription) t, t, socketMessage));
                    }

                    if (t instanceof String) {
                        client.getClient().topic((String) t).subscribe(this::onMessageReceived);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void subscribe(TopicSubscription... subscriptions) {

        for (TopicSubscription subscription : subscriptions) {
            // contains() uses equals, which neither shown subscription class overrides, so only
            // the very same instance counts as a duplicate.
            if (!pendingTopics.contains(subscription)) {

                // Sent before it is recorded; if the gateway is not connected this sends nothing,
                // and the recorded entry is sent later by onOpened.
                sendTopics(subscription);
                pendingTopics.add(subscription);
            }
        }
    }

    /**
     * No-op handler, installed so a subscription without a callback can still have its value and
     * onResult set.
     */
    private ResultHandler emptyCallback() {
        return new ResultHandler() {
            @Override
            public void onResult(Object o) {

            }
        };
    }

    private void onStockPrice(StockPriceSubscription subscription, Object t, SocketMessage message) {
        logMessage(message);
        if (subscription.callback == null)
            subscription.callback = emptyCallback();

        // A message that fails to parse gives null, which still reaches the callback as its
        // result.
        Object resp = subscription.callback.value = ((TopicSubscription) t).parseMessage(message);
        subscription.callback.onResult(resp);

        if (listener != null)
            listener.onMessage();
    }

    private void onTopicMessage(TopicSubscription subscription, Object t, SocketMessage message) {
        logMessage(message);

        if (subscription.callback == null)
            subscription.callback = emptyCallback();

        Object resp = subscription.callback.value = ((TopicSubscription) t).parseMessage(message);
        subscription.callback.onResult(resp);

        if (listener != null)
            listener.onMessage();
    }

    /**
     * Receives messages for String topics; it only logs them and notifies the listener.
     */
    private void onMessageReceived(SocketMessage message) {
        logMessage(message);
        String topic = message.findHeader("destination");

        if (listener != null)
            listener.onMessage();
    }

    private void logMessage(SocketMessage message) {
        if (logging)
            Logger.logInfo("[StarwaveGateway]", message.findHeader("destination") + " =  " + message.getPayload());
    }

    public interface ConnectionListener {
        void onMessage();

        void onDisconnected();

        void onConnected();
    }
}

/*
 * Base for a topic subscription: it holds the topic name and the callback, and leaves payload
 * decoding to subclasses.
 */
package com.rensavia.rensavia.utils.gateway;

import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketMessage;

public abstract class TopicSubscription {

    public ResultHandler callback;
    public String topic;

    public TopicSubscription(String topic) {
        this.topic = topic;
    }

    public Object parseMessage(SocketMessage message) {
        String msg = message.getPayload();
        try {
            // Any exception from decodePayload is printed and turned into null, so callers never
            // see a throw from here.
            return decodePayload(message);
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    abstract Object decodePayload(SocketMessage message) ;
}

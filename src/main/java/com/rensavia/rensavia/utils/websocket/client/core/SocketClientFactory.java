package com.rensavia.rensavia.utils.websocket.client.core;

import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;

public class SocketClientFactory {
    public enum SocketType {
        OKHTTP
    }

    /**
     * Builds an unconnected STOMP client for a ws:// or wss:// url; OkHttp is the only transport.
     */
    public static SocketClient create(SocketType type, String url) {
        return new SocketClient(url);
    }
}

package app.core.network.socket.client.model;

import com.rensavia.rensavia.utils.websocket.client.core.AuthHeader;

/**
 * A STOMP header as app.socket.SocketClient takes it.
 */
public class Message extends AuthHeader {
    public Message(String key, String value) {
        super(key, value);
    }
}

package app.core.network.socket.client.model;

import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketMessage;

/**
 * A STOMP frame as app.socket.SocketClient hands it out and takes it.
 */
public class Request extends SocketMessage {
    public Request(SocketMessage message) {
        super(message);
    }
}

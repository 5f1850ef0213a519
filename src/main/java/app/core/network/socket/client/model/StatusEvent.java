package app.core.network.socket.client.model;

import com.rensavia.rensavia.utils.websocket.client.core.SocketEvent;

/**
 * A STOMP lifecycle event as app.socket.SocketClient reports it; Status is SocketEvent.Status.
 */
public class StatusEvent extends SocketEvent {
    public StatusEvent(SocketEvent event) {
        super(event.getType());
    }
}

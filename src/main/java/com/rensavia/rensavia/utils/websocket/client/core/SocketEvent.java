package com.rensavia.rensavia.utils.websocket.client.core;

/**
 * Lifecycle of one STOMP connection.
 */
public class SocketEvent {
    public enum Status {
        /** CONNECTED frame received; frames can be sent. */
        OPENED,
        CLOSED,
        ERROR,
        /** Nothing came from the server within the negotiated heart-beat window. */
        FAILED_SERVER_HEARTBEAT
    }

    private final Status type;

    public SocketEvent(Status type) {
        this.type = type;
    }

    public Status getType() {
        return type;
    }

    public Status getState() {
        return type;
    }

    public Status getStatus() {
        return type;
    }
}

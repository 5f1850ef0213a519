package com.rensavia.rensavia.utils.websocket.client.core;

/**
 * One header line for a STOMP frame, e.g. the credentials sent with CONNECT.
 */
public class AuthHeader {
    private final String key;
    private final String value;

    public AuthHeader(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Holds a topic pattern, a token and a websocket service URL together.
 */
package com.rensavia.rensavia.domain;

public class ItemOwlAuth {
    public String topicPattern;
    public String token;
    public String websocketServiceUrl;
}

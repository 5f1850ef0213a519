/*
 * Keeps eight separately named string lists. The constructor creates each one empty, so callers
 * can add entries without a null check.
 */
package com.rensavia.rensavia.domain;

import java.util.ArrayList;
import java.util.List;

public class MonitorLog {

    public List<String> stomp_connect;
    public List<String> stomp_opened;
    public List<String> stomp_closed;
    public List<String> stomp_request;
    public List<String> stomp_response;
    public List<String> stomp_subscribe;
    public List<String> stomp_message;
    public List<String> fakes;

    public MonitorLog() {
        stomp_connect = new ArrayList<>();
        stomp_opened = new ArrayList<>();
        stomp_closed = new ArrayList<>();
        stomp_request = new ArrayList<>();
        stomp_response = new ArrayList<>();
        stomp_subscribe = new ArrayList<>();
        stomp_message = new ArrayList<>();
        fakes = new ArrayList<>();
    }

}

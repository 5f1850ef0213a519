/*
 * A captured network message stored as one PacketInfo row, built from an OkHttp request or
 * response, or from a request plus message text or a fixed heartbeat-titled placeholder. Each
 * constructor fills url, protocol and title from the request's URL; receive is true for responses
 * and false for plain requests.
 */
package com.talrevex.starwave_meta.common.monitor.database;

import okhttp3.Request;
import okhttp3.Response;

import java.util.Date;

public class PacketInfo {
    /**
     * Left at 0 by every constructor, which the DAO's insert turns into a new autoincremented id.
     */
    public int id;

    public String url;

    public boolean receive;

    public String protocol;

    public String title;

    public String packet;

    /**
     * Stamped with the creation time, which getAllPackets sorts by, newest first.
     */
    public Date date = new Date();

    public PacketInfo(){}
    public PacketInfo(Response response){
        this.receive = true;
        this.protocol = response.request().url().scheme();
        this.url = response.request().url().toString();
        this.title = response.code() + " - " + response.request().url().toString();
        this.packet = response.request().toString() + "\n" +response.toString();
    }

    public PacketInfo(Request request){
    this.receive = false;
    this.protocol = request.url().scheme();
    this.url = request.url().toString();
    this.title = "[ " + request.method() +"] "+ request.url().toString();
    this.packet = request.toString();
    }

    public PacketInfo(Request request, String sendText, boolean isReceive){
        this.receive = isReceive;
        this.protocol = request.url().scheme();
        this.url = request.url().toString();
        this.title = "\"STOMP\" " + request.url().toString();
        StringBuilder builder = new StringBuilder();
        // Text with a "[" is cut before it and followed by the full text length.
        if(sendText.contains("[")) {
            // sendText must be non-null; for "MSG[1,2]", indexOf gives 3 and the length is 8, so
            // packet becomes "MSG8".
            builder.append(sendText.substring(0, sendText.indexOf("[")) + sendText.length());
            this.packet = builder.toString();
        }
        else this.packet = sendText;
    }

    public PacketInfo(Request request, boolean isReceive){
    this.receive = isReceive;
    this.protocol = request.url().scheme();
    this.url = request.url().toString();
    this.title = "\"RECEIVED HEARTBEAT\" " + request.url().toString();
    this.packet = "\"\n\"";
    }

}

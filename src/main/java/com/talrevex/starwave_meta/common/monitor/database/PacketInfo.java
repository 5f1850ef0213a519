package com.talrevex.starwave_meta.common.monitor.database;

import i.a0;
import i.c0;

import java.util.Date;

public class PacketInfo {
    public int id;

    public String url;

    public boolean receive;

    public String protocol;

    public String title;

    public String packet;

    /**
     * Every constructor keeps this default, so date is the time the record was built.
     */
    public Date date = new Date();

    public PacketInfo(){}
    /**
     * Response record: receive is true, and packet joins two texts with a newline.
     */
    public PacketInfo(c0 response){
        this.receive = true;
        this.protocol = response.w0().i().E();
        this.url = response.w0().i().toString();
        this.title = response.h() + " - " + response.w0().i().toString();
        this.packet = response.w0().toString() + "\n" +response.toString();
    }

    public PacketInfo(a0 request){
    this.receive = false;
    this.protocol = request.i().E();
    this.url = request.i().toString();
    this.title = "[ " + request.g() +"] "+ request.i().toString();
    this.packet = request.toString();
    }

    public PacketInfo(a0 request, String sendText, boolean isReceive){
        this.receive = isReceive;
        this.protocol = request.i().E();
        this.url = request.i().toString();
        this.title = "\"STOMP\" " + request.i().toString();
        StringBuilder builder = new StringBuilder();
        // Text with a "[" is cut before it and followed by the full text length.
        if(sendText.contains("[")) {
            // String plus int concatenates: "SEND\n[x]" (length 8) gives "SEND\n8". sendText must
            // not be null.
            builder.append(sendText.substring(0, sendText.indexOf("[")) + sendText.length());
            this.packet = builder.toString();
        }
        else this.packet = sendText;
    }

    /**
     * Heartbeat record with a fixed packet text.
     */
    public PacketInfo(a0 request, boolean isReceive){
    this.receive = isReceive;
    this.protocol = request.i().E();
    this.url = request.i().toString();
    this.title = "\"RECEIVED HEARTBEAT\" " + request.i().toString();
    this.packet = "\"\n\"";
    }

}

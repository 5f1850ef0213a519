package com.rensavia.rensavia.utils.websocket.client.core.stomp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One STOMP frame: command, headers and body. Frames are written and read as in STOMP 1.2:
 * header lines end the header block with an empty line, the body ends with NUL, and header
 * names and values escape \\, CR, LF and ':' except in CONNECT and CONNECTED frames.
 */
public class SocketMessage {
    final String command;
    final Map<String, String> headers;
    final String payload;

    SocketMessage(String command, Map<String, String> headers, String payload) {
        this.command = command;
        this.headers = headers;
        this.payload = payload;
    }

    protected SocketMessage(SocketMessage message) {
        this(message.command, message.headers, message.payload);
    }

    public String getPayload() {
        return payload;
    }

    public String getBody() {
        return payload;
    }

    public String d() {
        return payload;
    }

    public String findHeader(String name) {
        return headers.get(name);
    }

    public String getHeader(String name) {
        return findHeader(name);
    }

    String compile() {
        boolean escape = !"CONNECT".equals(command) && !"CONNECTED".equals(command);
        StringBuilder frame = new StringBuilder(command).append('\n');
        for (Map.Entry<String, String> header : headers.entrySet()) {
            frame.append(escape ? escape(header.getKey()) : header.getKey()).append(':')
                    .append(escape ? escape(header.getValue()) : header.getValue()).append('\n');
        }
        frame.append('\n');
        if (payload != null) {
            frame.append(payload);
        }
        return frame.append('\0').toString();
    }

    /**
     * Frames in one WebSocket message. EOLs before or between frames are heart-beats and yield
     * nothing. A repeated header keeps its first value.
     */
    static List<SocketMessage> parse(String data) {
        List<SocketMessage> frames = new ArrayList<>();
        int at = 0;
        while (true) {
            while (at < data.length() && (data.charAt(at) == '\n' || data.charAt(at) == '\r')) {
                at++;
            }
            if (at >= data.length()) {
                return frames;
            }
            int eol = data.indexOf('\n', at);
            String command = line(data, at, eol);
            boolean escaped = !"CONNECTED".equals(command);
            Map<String, String> headers = new LinkedHashMap<>();
            at = eol + 1;
            while (true) {
                eol = data.indexOf('\n', at);
                String header = line(data, at, eol);
                at = eol + 1;
                if (header.isEmpty()) {
                    break;
                }
                int colon = header.indexOf(':');
                String key = escaped ? unescape(header.substring(0, colon)) : header.substring(0, colon);
                String value = escaped ? unescape(header.substring(colon + 1)) : header.substring(colon + 1);
                if (!headers.containsKey(key)) {
                    headers.put(key, value);
                }
            }
            int end = data.indexOf('\0', at);
            if (end < 0) {
                end = data.length();
            }
            frames.add(new SocketMessage(command, headers, data.substring(at, end)));
            at = end + 1;
        }
    }

    private static String line(String data, int from, int eol) {
        String line = data.substring(from, eol);
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace(":", "\\c");
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                c = next == 'r' ? '\r' : next == 'n' ? '\n' : next == 'c' ? ':' : next;
            }
            out.append(c);
        }
        return out.toString();
    }
}

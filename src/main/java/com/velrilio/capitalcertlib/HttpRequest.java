package com.velrilio.capitalcertlib;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One HTTP request on its own thread. The callback runs on that thread with the request's sequence
 * number and the response body, or "E999:" and the reason when the connection fails or the
 * server answers with an HTTP error. POST data is sent as UTF-8 JSON.
 */
public class HttpRequest {
    private static final AtomicLong SEQUENCE = new AtomicLong();

    public interface OnDataCallBack {
        void OnCallback(long seq, String data);
    }

    private final String name;
    private String url;
    private String postData;
    private boolean getMethod;
    private OnDataCallBack callBack;

    /** name labels the thread and the log lines. */
    public HttpRequest(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setGetMethod(boolean getMethod) {
        this.getMethod = getMethod;
    }

    public void setPostData(String url, String postData) {
        this.url = url;
        this.postData = postData;
        this.getMethod = false;
    }

    public void setCallBackAddr(OnDataCallBack callBack) {
        this.callBack = callBack;
    }

    public void start() {
        final long seq = SEQUENCE.incrementAndGet();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = request();
                if (callBack != null) {
                    callBack.OnCallback(seq, result);
                }
            }
        }, name).start();
    }

    private String request() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (getMethod) {
                connection.setRequestMethod("GET");
            } else {
                byte[] body = (postData == null ? "" : postData).getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                Log.e(name, "HTTP " + code + " " + url);
                return "E999:HTTP " + code;
            }
            return read(connection.getInputStream(), charset(connection.getContentType()));
        } catch (Exception e) {
            Log.e(name, "request failed " + url, e);
            return "E999:" + e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Charset charset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    return Charset.forName(part.substring(8).replace("\"", ""));
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    private static String read(InputStream in, Charset charset) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return new String(bytes.toByteArray(), charset);
    }
}

/*
 * Owns one STOMP socket to a URL and keeps it alive. The constructor connects at once, and OPENED
 * and CLOSED events are moved onto the UI thread of the Activity passed as context. After each
 * close, a task reconnects after 3000 ms until close() is called, reconnectEnabled is cleared, or
 * the Activity is gone. The client field is null between a close and the next connect, and the
 * reconnect task uses that to avoid opening a second client. Each new client reaches the listener
 * through onOpened, because a reconnect replaces the old one.
 */
package com.rensavia.rensavia.utils.base;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.websocket.client.core.AuthHeader;
import com.rensavia.rensavia.utils.websocket.client.core.SocketClientFactory;
import com.rensavia.rensavia.utils.websocket.client.core.SocketEvent;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocketConnection {
    public interface SocketListener {
        /**
         * 連線
         */
        void onOpened(SocketClient client, String url);
        /**
         * 關閉
         */
        void onClosed(SocketConnection connection, String url);
    }

    private SocketClient client;
    private Context context;
    private String url;
    private List<AuthHeader> headers;
    private SocketListener listener;

    /**
     * Set only by close(). An OPENED event that arrives after it closes the new client instead of
     * reporting it.
     */
    private boolean closedByUser = false;
    /**
     * Public, so callers can stop automatic reconnects without closing. It is checked when a close
     * is reported and again when the delayed reconnect runs.
     */
    public boolean reconnectEnabled = true;

    private int reconnectDelay = 3000;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs it, so the
     * connection must be created on a thread that has one, normally the main thread.
     */
    private Handler handler = new Handler();
    private Runnable reconnectTask = new Runnable() {
        public void run() {
            // A non-null client means a connection already exists, so a second one is not opened.
            if (client != null) {
                return;
            }

            if (disposeIfOffline()) {
                return;
            }

            connect();
        }
    };

    public SocketConnection(Context context, String url, List<AuthHeader> headers, SocketListener listener) {
        this.context = context;
        this.url = url;
        this.headers = headers;
        this.listener = listener;

        connect();
    }

    private void connect() {
        //判斷是否為預設 socket 網域
        if (context.getString(R.string.web_socket_domain).equals(this.url)) {
            // For the default domain, the headers passed in are replaced by one Bearer header. Its
            // value is a 16-character prefix followed by the last 16 characters of md5Hex of that
            // prefix plus a fixed suffix. The prefix is the first 16 characters of the stored
            // member_id, or a fixed filler when the id is empty or shorter than 16.
            String content;
            String ori = AppApplication.preferences.getString("member_id", "");
            if (LearnerUtils.isEmptyValue(ori) || ori.length() < 16) {// 若沒登入任何ID, 組16碼固定值
                content = "OxOxOxOxOxOxOxOx";
            } else {// 取member Id前16碼
                content = ori.substring(0, 16);
            }
            ori = LearnerUtils.md5Hex(content + "ACME");//md5(前半段組裝字串)
            content += ori.substring(ori.length() - 16, ori.length());
            headers = toHeaderList(new AuthHeader("Bearer", content));
        }
        client = SocketClientFactory.create(SocketClientFactory.SocketType.OKHTTP, url);
        client.setTimeout(60 * 1000);
        client.getEvents().subscribe(v -> onEvent(v));
        client.connect(headers);
    }

    /**
     * Returns a mutable copy, so later additions do not write through to the varargs array. A null
     * array yields null, while a call with no arguments yields an empty list.
     */
    public static List<AuthHeader> toHeaderList(AuthHeader... headers) {
        if (headers != null) {
            return new ArrayList<>(Arrays.asList(headers));
        }
        return null;
    }

    private void onEvent(SocketEvent event) {
        // Both branches cast context to Activity, so a non-Activity context throws
        // ClassCastException. Event types other than OPENED and CLOSED are ignored.
        switch (event.getType()) {
            case OPENED:
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // Covers a socket that finishes opening after the screen closed or after
                        // close(). The socket is closed and the listener is not told.
                        if (((Activity) context).isFinishing() || closedByUser) {// 如果關閉Activity
                            close();// 離開
                            return;
                        }
                        if (listener != null) {
                            listener.onOpened(client, url);
                        }
                    }
                });
                break;
            case CLOSED:
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // Cleared before the listener runs and before a reconnect is scheduled, so
                        // the reconnect task sees no live client.
                        client = null;
                        if (listener != null) {
                            listener.onClosed(SocketConnection.this, url);
                        }
                        if (reconnectEnabled) {
                            handler.postDelayed(reconnectTask, reconnectDelay);
                        }
                    }
                });
                break;
        }
    }

    /**
     * 不需重連時關閉連線並回傳 true
     */
    private boolean disposeIfOffline() {
        // Returns true, after closing any client, when the Activity is gone or reconnects were
        // turned off. The reconnect task then stops without connecting.
        if (LearnerUtils.isActivityGone(context) || !reconnectEnabled) {
            if (client != null) {
                client.close();
            }
            return true;
        }
        return false;
    }

    public SocketClient getClient() {
        return client;
    }

    public boolean isClosedByUser() {
        return closedByUser;
    }

    public void close() {
        // Setting both flags before closing makes the resulting CLOSED event skip rescheduling,
        // and makes any pending reconnect task stop in disposeIfOffline.
        closedByUser = true;
        reconnectEnabled = false;
        if (client != null) {
            client.close();
        }
    }

}

package app.socket;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;

import app.core.network.socket.client.model.Message;
import app.core.network.socket.client.model.Request;
import app.core.network.socket.client.model.StatusEvent;

import f.a.f_2;
import f.a.h0.a_2;
import f.a.h0.b_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public abstract class ConnectionManager {
    private final String tag = getClass().getSimpleName();
    private final String endpoint;

    protected final Context context;
    protected SocketClient client;

    private boolean closed = false;
    protected int retryCount = 0;

    private final b_2<Request> events = b_2.R();
    /**
     * Passed to every SocketClient built in connect(), so entries outlive reconnects.
     */
    protected final ConcurrentHashMap<String, a_2<?>> subscriptions = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Request> pendingMessages = new ConcurrentHashMap<>();
    private f.a.y.b_2 disposables = new f.a.y.b_2();

    /**
     * Runs connect(), so subclass getHeartbeatTimeout and onConnected run before subclass fields
     * are set.
     */
    public ConnectionManager(Context context, String endpoint) {
        this.context = context;
        this.endpoint = endpoint;
        this.connect();
    }

    private void connect() {
        client = new SocketClient(
                endpoint,
                events,
                subscriptions
        );

        client.setMaxRetries(this.getMaxRetries());
        client.setPingInterval(this.getPingInterval());

        disposables.f();
        // A new container is made per connect; close() reaches only the latest one.
        disposables = new f.a.y.b_2();

        disposables.d(

                // Reconnect after a delay when the connection closes or misses the server heartbeat.
                client.observeStatus().v(this::shouldReconnect)
                        .l(this.getHeartbeatTimeout(), TimeUnit.MILLISECONDS, f.a.g0.a_2.b())
                        .v(this::isOpenEvent)
                        .P(this::retry),

                client.observeStatus().v(this::shouldResubscribe).O()
        );

        // Re-registers each stored key with the new client so earlier subscriptions carry over.
        for (String key : subscriptions.keySet()) {
            client.resubscribe(key, null)
                    .r(f.a.g0.a_2.b())
                    .n();
        }

        // Resends every request ever passed to sendRequest; entries are never removed here.
        for (Request r : this.pendingMessages.values()) {
            this.sendRequest(r);
        }

        this.onConnected();
    }

    protected int getMaxRetries() {
        return 0;
    }

    protected int getPingInterval() {
        return 1000 * 60;
    }

    protected abstract int getHeartbeatTimeout();

    protected abstract void onConnected();

    private boolean shouldReconnect(StatusEvent status) {
        return !isClosed() &&
                (StatusEvent.Status.CLOSED.equals(status.getStatus()) || StatusEvent.Status.FAILED_SERVER_HEARTBEAT.equals(status.getStatus()));
    }

    /**
     * Ignores the event and only rechecks closed state, so a close between the two filters stops
     * the reconnect.
     */
    private boolean isOpenEvent(StatusEvent status) {
        return !isClosed();
    }

    private void retry(StatusEvent status) {
        // Counts reconnects; nothing here resets it.
        this.retryCount++;
        this.connect();
    }

    private boolean shouldResubscribe(StatusEvent status) {
        // True only for an OPENED event arriving once the manager is closed.
        return StatusEvent.Status.OPENED.equals(status.getStatus()) && isClosed();
    }


    /**
     * Not a pure query: while closed or the Activity is finishing, every call runs close() again.
     */
    public boolean isClosed() {
        boolean isActivityFinishing = context instanceof Activity && ((Activity) context).isFinishing();

        if (closed || isActivityFinishing) {
            this.close();
        }
        return closed;
    }

    public void close() {
        // Set first so shouldReconnect rejects any later status event.
        this.closed = true;
        this.disposables.f();
        this.events.a();

        for (a_2<?> subject : this.subscriptions.values()) {
            subject.a();
        }

        this.client.disconnect();
    }

    public void sendRequest(Request request) {
        if(request!=null) {
            // Keyed by body JSON, so a request with an equal body replaces the earlier one.
            pendingMessages.put(new Gson().toJson(request.getBody()), request);

            client.send(request)
                    .r(f.a.g0.a_2.b())
                    .n();
        }
    }

    public <T> f_2<T> request(String path, f.a.b0.f_2<Request, T> map) {
        return requestAndFilter(path, null, map);
    }

    public <T> f_2<T> requestAndFilter(String path, List<Message> filters, f.a.b0.f_2<Request, T> map) {
        return client.subscribe(path, filters, map).U(f.a.g0.a_2.b());
    }

    protected void sendMessages(Message... events) {
        if (!this.isClosed()) {
            client.sendMessages(toList(events));
        }
    }

    public static List<Message> toList(Message... events) {
        // Null input yields null, not an empty list.
        List<Message> list = null;
        if (events != null) {
            list = new ArrayList<>(Arrays.asList(events));
        }
        return list;
    }
}

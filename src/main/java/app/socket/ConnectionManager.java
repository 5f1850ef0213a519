/*
 * Manages one socket connection to an endpoint and rebuilds it when it drops. connect creates a
 * SocketClient that shares this manager's events subject and subscriptions map, so existing topic
 * subjects outlive a reconnect; it then resubscribes them and sends pending requests again. A
 * CLOSED or FAILED_SERVER_HEARTBEAT status schedules a new connect after the heartbeat timeout,
 * unless the manager has been closed by then. Subclasses supply that timeout and the onConnected
 * hook, and close completes every subject and disconnects the client.
 */
package app.socket;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;

import app.core.network.socket.client.model.Message;
import app.core.network.socket.client.model.Request;
import app.core.network.socket.client.model.StatusEvent;

import io.reactivex.Flowable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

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

    /**
     * Set only by close; once it is true, no reconnect is scheduled and sendMessages stops
     * sending.
     */
    private boolean closed = false;
    /**
     * Counts the reconnect attempts made by retry, and nothing here resets it when a connection
     * opens.
     */
    protected int retryCount = 0;

    private final PublishSubject<Request> events = PublishSubject.create();
    protected final ConcurrentHashMap<String, BehaviorSubject<?>> subscriptions = new ConcurrentHashMap<>();
    /**
     * Requests are keyed by the JSON of their body, so a request with an equal body replaces the
     * earlier one, and connect sends every entry again.
     */
    private final ConcurrentHashMap<String, Request> pendingMessages = new ConcurrentHashMap<>();
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    public ConnectionManager(Context context, String endpoint) {
        this.context = context;
        this.endpoint = endpoint;
        // connect calls the abstract getHeartbeatTimeout and onConnected from here, before a
        // subclass constructor has run its own field initializers.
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

        // Disposing the previous client's status subscriptions first stops an old client from
        // triggering a second reconnect.
        disposables.dispose();
        disposables = new io.reactivex.disposables.CompositeDisposable();

        disposables.addAll(

                // Reconnect after a delay when the connection closes or misses the server heartbeat.
                client.observeStatus().filter(this::shouldReconnect)
                        .delay(this.getHeartbeatTimeout(), TimeUnit.MILLISECONDS, io.reactivex.schedulers.Schedulers.io())
                        .filter(this::isOpenEvent)
                        .subscribe(this::retry),

                client.observeStatus().filter(this::shouldResubscribe).subscribe()
        );

        // The subjects in the shared map outlive the old client, so each key is subscribed again
        // on the new one.
        for (String key : subscriptions.keySet()) {
            client.resubscribe(key, null)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe();
        }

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
     * Runs after the delay, so a close made during the wait cancels the reconnect.
     */
    private boolean isOpenEvent(StatusEvent status) {
        return !isClosed();
    }

    private void retry(StatusEvent status) {
        this.retryCount++;
        this.connect();
    }

    private boolean shouldResubscribe(StatusEvent status) {
        return StatusEvent.Status.OPENED.equals(status.getStatus()) && isClosed();
    }


    public boolean isClosed() {
        // Besides reporting the state, this closes the manager once its Activity is finishing, and
        // while the manager is closed every call runs close again.
        boolean isActivityFinishing = context instanceof Activity && ((Activity) context).isFinishing();

        if (closed || isActivityFinishing) {
            this.close();
        }
        return closed;
    }

    public void close() {
        this.closed = true;
        this.disposables.dispose();
        this.events.onComplete();

        for (BehaviorSubject<?> subject : this.subscriptions.values()) {
            subject.onComplete();
        }

        this.client.disconnect();
    }

    public void sendRequest(Request request) {
        if(request!=null) {
            pendingMessages.put(new Gson().toJson(request.getBody()), request);

            client.send(request)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe();
        }
    }

    public <T> Flowable<T> request(String path, io.reactivex.functions.Function<Request, T> map) {
        return requestAndFilter(path, null, map);
    }

    public <T> Flowable<T> requestAndFilter(String path, List<Message> filters, io.reactivex.functions.Function<Request, T> map) {
        return client.subscribe(path, filters, map).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    protected void sendMessages(Message... events) {
        if (!this.isClosed()) {
            client.sendMessages(toList(events));
        }
    }

    public static List<Message> toList(Message... events) {
        // Null input gives null rather than an empty list; otherwise the array is copied into a
        // mutable ArrayList.
        List<Message> list = null;
        if (events != null) {
            list = new ArrayList<>(Arrays.asList(events));
        }
        return list;
    }
}

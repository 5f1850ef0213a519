package app.socket;

import com.rensavia.rensavia.utils.websocket.client.core.SocketClientFactory;
import com.rensavia.rensavia.utils.websocket.client.core.SocketEvent;

import app.core.network.socket.client.model.Message;
import app.core.network.socket.client.model.Request;
import app.core.network.socket.client.model.StatusEvent;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One STOMP connection for ConnectionManager. Each path's messages go to a BehaviorSubject in
 * the subscriptions map, which the manager keeps across clients (so a late subscriber gets the
 * path's last message), and every message also goes to events. A close or a missed server heart-beat is retried here up to maxRetries times in a row
 * (reset by each open) before it is reported by observeStatus.
 */
public class SocketClient {
    private final String url;
    private final Subject<Request> events;
    private final ConcurrentHashMap<String, BehaviorSubject<?>> subscriptions;
    private final FlowableProcessor<StatusEvent> status = PublishProcessor.<StatusEvent>create().toSerialized();
    /** Paths this client listens to, with their SUBSCRIBE headers; a reconnect subscribes them again. */
    private final Map<String, List<Message>> topics = new HashMap<>();
    private final CompositeDisposable disposables = new CompositeDisposable();

    private com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient stomp;
    private List<Message> headers;
    private int maxRetries;
    private int pingInterval;
    private int retries;
    private boolean disconnected;

    public SocketClient(String url, Subject<Request> events, ConcurrentHashMap<String, BehaviorSubject<?>> subscriptions) {
        this.url = url;
        this.events = events;
        this.subscriptions = subscriptions;
        open();
    }

    private void open() {
        stomp = SocketClientFactory.create(SocketClientFactory.SocketType.OKHTTP, url);
        stomp.setPingInterval(pingInterval);
        stomp.setTimeout(pingInterval);
        disposables.add(stomp.lifecycle().subscribe(this::onEvent));
        for (Map.Entry<String, List<Message>> topic : topics.entrySet()) {
            attach(topic.getKey(), topic.getValue());
        }
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    /**
     * Heart-beat interval in ms, both the one sent and the one asked of the server.
     */
    public synchronized void setPingInterval(int pingInterval) {
        this.pingInterval = pingInterval;
        stomp.setPingInterval(pingInterval);
        stomp.setTimeout(pingInterval);
    }

    public Flowable<StatusEvent> observeStatus() {
        return status.onBackpressureBuffer();
    }

    private void onEvent(SocketEvent event) {
        SocketEvent.Status type = event.getType();
        if (type == SocketEvent.Status.OPENED) {
            retries = 0;
        }
        if ((type == SocketEvent.Status.CLOSED || type == SocketEvent.Status.FAILED_SERVER_HEARTBEAT)
                && !disconnected && retries < maxRetries) {
            retries++;
            reconnect();
            return;
        }
        status.onNext(new StatusEvent(event));
    }

    /**
     * Opens the connection: CONNECT carries these headers.
     */
    public synchronized void sendMessages(List<Message> headers) {
        this.headers = headers;
        stomp.connect(headers);
    }

    /**
     * Drops the current connection without reporting it and opens a new one with the same
     * CONNECT headers and topics.
     */
    public synchronized void reconnect() {
        disposables.clear();
        stomp.disconnect();
        open();
        stomp.connect(headers);
    }

    public synchronized void disconnect() {
        disconnected = true;
        stomp.disconnect();
    }

    public Completable send(Request request) {
        return stomp.send(request);
    }

    public Completable resubscribe(final String path, final List<Message> headers) {
        return Completable.fromAction(() -> listen(path, headers));
    }

    public <T> Flowable<T> subscribe(String path, List<Message> headers, Function<Request, T> map) {
        Subject<Request> subject = subject(path);
        listen(path, headers);
        return subject.toFlowable(BackpressureStrategy.BUFFER).map(map);
    }

    private synchronized void listen(String path, List<Message> headers) {
        if (!topics.containsKey(path)) {
            topics.put(path, headers);
            attach(path, headers);
        }
    }

    private void attach(String path, List<Message> headers) {
        final Subject<Request> subject = subject(path);
        disposables.add(stomp.topic(path, headers).subscribe(message -> {
            Request request = new Request(message);
            events.onNext(request);
            subject.onNext(request);
        }));
    }

    @SuppressWarnings("unchecked")
    private Subject<Request> subject(String path) {
        subscriptions.putIfAbsent(path, BehaviorSubject.<Request>create());
        return (Subject<Request>) subscriptions.get(path);
    }
}

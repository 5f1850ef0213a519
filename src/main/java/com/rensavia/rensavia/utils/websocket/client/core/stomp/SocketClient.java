package com.rensavia.rensavia.utils.websocket.client.core.stomp;

import com.rensavia.rensavia.utils.websocket.client.core.AuthHeader;
import com.rensavia.rensavia.utils.websocket.client.core.SocketEvent;

import org.reactivestreams.Subscriber;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Flowable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * STOMP 1.1/1.2 client over an OkHttp WebSocket. connect() opens the socket and sends CONNECT;
 * SUBSCRIBE, UNSUBSCRIBE and SEND frames made before the CONNECTED frame are held and sent after
 * it. MESSAGE frames go to the stream of the topic whose subscription they name. One instance
 * serves one connection: after CLOSED, build a new client.
 */
public class SocketClient {
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();

    private final String url;
    private final FlowableProcessor<SocketEvent> events = PublishProcessor.<SocketEvent>create().toSerialized();
    private final FlowableProcessor<SocketMessage> messages = PublishProcessor.<SocketMessage>create().toSerialized();
    private final Map<String, Stream<SocketMessage>> streams = new ConcurrentHashMap<>();
    /** Subscription id of each subscribed destination. */
    private final Map<String, String> subscriptions = new ConcurrentHashMap<>();
    private final List<SocketMessage> pending = new ArrayList<>();
    private final CompositeDisposable heartbeats = new CompositeDisposable();

    private WebSocket socket;
    private boolean connected;
    private volatile long lastReceived;
    /** Heart-beat we send, ms; 0 sends none. */
    private int pingInterval;
    /** Heart-beat we ask of the server, ms; 0 asks for none. */
    private int timeout;

    public SocketClient(String url) {
        this.url = url;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setPingInterval(int pingInterval) {
        this.pingInterval = pingInterval;
    }

    public Stream<SocketEvent> lifecycle() {
        return new Stream<>(events.onBackpressureBuffer());
    }

    public Stream<SocketEvent> events() {
        return lifecycle();
    }

    public Stream<SocketEvent> getEvents() {
        return lifecycle();
    }

    public void connect() {
        connect(null);
    }

    public void connect(List<? extends AuthHeader> headers) {
        Request request = new Request.Builder().url(url).build();
        Map<String, String> connectHeaders = new LinkedHashMap<>();
        connectHeaders.put("accept-version", "1.1,1.2");
        connectHeaders.put("host", request.url().host());
        connectHeaders.put("heart-beat", pingInterval + "," + timeout);
        if (headers != null) {
            for (AuthHeader header : headers) {
                connectHeaders.put(header.getKey(), header.getValue());
            }
        }
        final SocketMessage connectFrame = new SocketMessage("CONNECT", connectHeaders, null);
        socket = HTTP.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.send(connectFrame.compile());
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                lastReceived = System.currentTimeMillis();
                for (SocketMessage frame : SocketMessage.parse(text)) {
                    onFrame(webSocket, frame);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                closed();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // OkHttp reports a failed socket only here, never in onClosed as well.
                events.onNext(new SocketEvent(SocketEvent.Status.ERROR));
                closed();
            }
        });
    }

    private void onFrame(WebSocket webSocket, SocketMessage frame) {
        if ("CONNECTED".equals(frame.command)) {
            startHeartbeats(webSocket, frame.findHeader("heart-beat"));
            synchronized (this) {
                socket = webSocket;
                connected = true;
                for (SocketMessage held : pending) {
                    webSocket.send(held.compile());
                }
                pending.clear();
            }
            events.onNext(new SocketEvent(SocketEvent.Status.OPENED));
        } else if ("MESSAGE".equals(frame.command)) {
            messages.onNext(frame);
        } else if ("ERROR".equals(frame.command)) {
            events.onNext(new SocketEvent(SocketEvent.Status.ERROR));
        }
    }

    /**
     * Heart-beat header "sx,sy" from CONNECTED: we send every max(ours, sy) ms and expect data
     * every max(timeout, sx) ms, 0 on either side turning that direction off. Silence for two
     * such windows counts as a failed server heart-beat, reported once.
     */
    private void startHeartbeats(final WebSocket webSocket, String heartBeat) {
        String[] server = heartBeat == null ? new String[]{"0", "0"} : heartBeat.split(",");
        long sx = Long.parseLong(server[0].trim());
        long sy = Long.parseLong(server[1].trim());
        long out = pingInterval == 0 || sy == 0 ? 0 : Math.max(pingInterval, sy);
        final long in = timeout == 0 || sx == 0 ? 0 : Math.max(timeout, sx);
        if (out > 0) {
            heartbeats.add(Flowable.interval(out, out, TimeUnit.MILLISECONDS)
                    .subscribe(tick -> webSocket.send("\n")));
        }
        if (in > 0) {
            heartbeats.add(Flowable.interval(in, in, TimeUnit.MILLISECONDS)
                    .filter(tick -> System.currentTimeMillis() - lastReceived > 2 * in)
                    .take(1)
                    .subscribe(tick -> events.onNext(new SocketEvent(SocketEvent.Status.FAILED_SERVER_HEARTBEAT))));
        }
    }

    private void closed() {
        synchronized (this) {
            connected = false;
        }
        heartbeats.clear();
        events.onNext(new SocketEvent(SocketEvent.Status.CLOSED));
    }

    /**
     * Sends DISCONNECT when connected and closes the socket; CLOSED follows from the socket.
     */
    public synchronized void disconnect() {
        heartbeats.clear();
        if (socket == null) {
            return;
        }
        if (connected) {
            socket.send(new SocketMessage("DISCONNECT", new LinkedHashMap<String, String>(), null).compile());
        }
        socket.close(1000, null);
    }

    public void close() {
        disconnect();
    }

    public boolean isSubscribed(String destination) {
        return subscriptions.containsKey(destination);
    }

    public Stream<SocketMessage> topic(String destination) {
        return topic(destination, null);
    }

    public Stream<SocketMessage> subscribeTopic(String destination) {
        return topic(destination);
    }

    /**
     * One shared stream per destination: SUBSCRIBE goes out when its first subscriber comes,
     * UNSUBSCRIBE when its last one leaves. headers are added to that SUBSCRIBE frame.
     */
    public Stream<SocketMessage> topic(final String destination, final List<? extends AuthHeader> headers) {
        Stream<SocketMessage> stream = streams.get(destination);
        if (stream == null) {
            stream = new Stream<>(messages.filter(message -> isFor(destination, message))
                    .onBackpressureBuffer()
                    .doOnSubscribe(s -> subscribePath(destination, headers))
                    .doFinally(() -> unsubscribePath(destination))
                    .share());
            streams.put(destination, stream);
        }
        return stream;
    }

    private boolean isFor(String destination, SocketMessage message) {
        String id = message.findHeader("subscription");
        return id != null ? id.equals(subscriptions.get(destination)) : destination.equals(message.findHeader("destination"));
    }

    private void subscribePath(String destination, List<? extends AuthHeader> headers) {
        String id = UUID.randomUUID().toString();
        subscriptions.put(destination, id);
        Map<String, String> frameHeaders = new LinkedHashMap<>();
        frameHeaders.put("id", id);
        frameHeaders.put("destination", destination);
        if (headers != null) {
            for (AuthHeader header : headers) {
                frameHeaders.put(header.getKey(), header.getValue());
            }
        }
        write(new SocketMessage("SUBSCRIBE", frameHeaders, null));
    }

    private void unsubscribePath(String destination) {
        String id = subscriptions.remove(destination);
        if (id != null) {
            Map<String, String> frameHeaders = new LinkedHashMap<>();
            frameHeaders.put("id", id);
            write(new SocketMessage("UNSUBSCRIBE", frameHeaders, null));
        }
    }

    public Sending send(String destination, String body) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("destination", destination);
        return send(new SocketMessage("SEND", headers, body));
    }

    /**
     * Cold: the frame is written (or held until CONNECTED) when the result is subscribed.
     */
    public Sending send(final SocketMessage frame) {
        return new Sending(Completable.fromAction(() -> write(frame)));
    }

    private synchronized void write(SocketMessage frame) {
        if (connected) {
            socket.send(frame.compile());
        } else {
            pending.add(frame);
        }
    }

    /**
     * A Flowable that also takes its subscriber under the names the callers use.
     */
    public static class Stream<T> extends Flowable<T> {
        private final Flowable<T> source;

        Stream(Flowable<T> source) {
            this.source = source;
        }

        @Override
        protected void subscribeActual(Subscriber<? super T> subscriber) {
            source.subscribe(subscriber);
        }

        public Disposable P(Consumer<? super T> onNext) {
            return subscribe(onNext);
        }

        public Disposable onMessage(Consumer<? super T> onNext) {
            return subscribe(onNext);
        }

        public Disposable setMessageListener(Consumer<? super T> onNext) {
            return subscribe(onNext);
        }

        public Disposable onEvent(Consumer<? super T> onNext) {
            return subscribe(onNext);
        }
    }

    /**
     * The Completable of a SEND; then(onComplete, onError) subscribes it.
     */
    public static class Sending extends Completable {
        private final Completable source;

        Sending(Completable source) {
            this.source = source;
        }

        @Override
        protected void subscribeActual(CompletableObserver observer) {
            source.subscribe(observer);
        }

        public Disposable then(Action onComplete, Consumer<? super Throwable> onError) {
            return subscribe(onComplete, onError);
        }
    }
}

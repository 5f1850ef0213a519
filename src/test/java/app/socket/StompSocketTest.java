package app.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.rensavia.rensavia.utils.websocket.client.core.AuthHeader;
import com.rensavia.rensavia.utils.websocket.client.core.SocketClientFactory;
import com.rensavia.rensavia.utils.websocket.client.core.SocketEvent;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketMessage;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.network.socket.client.model.Message;
import app.core.network.socket.client.model.Request;
import io.reactivex.disposables.Disposable;

/**
 * The STOMP client against a WebSocket peer on 127.0.0.1: through ConnectionManager (CONNECT,
 * SUBSCRIBE, MESSAGE to the topic's stream, a dropped connection and the manager's retry) and
 * as the activities use it from SocketClientFactory (SEND, header escaping, UNSUBSCRIBE,
 * heart-beats, DISCONNECT).
 */
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class StompSocketTest {
    private final Peer peer = new Peer();

    @After
    public void stop() throws Exception {
        peer.stop(1000);
    }

    @Test
    public void connectionManagerSubscribesAndResubscribesAfterDrop() throws Exception {
        peer.begin();
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        ConnectionManager manager = new ConnectionManager(RuntimeEnvironment.getApplication(), peer.url()) {
            @Override
            protected int getHeartbeatTimeout() {
                return 100;
            }

            @Override
            protected void onConnected() {
                sendMessages(new Message("Bearer", "token"));
            }
        };
        manager.request("/topic/pool.1", Request::getBody).subscribe(bodies::add);

        String connect = peer.next("CONNECT");
        assertTrue(connect, connect.contains("\naccept-version:1.1,1.2\n") && connect.contains("\nBearer:token\n")
                && connect.contains("\nheart-beat:60000,60000\n"));
        String subscribe = peer.next("SUBSCRIBE");
        assertTrue(subscribe, subscribe.contains("\ndestination:/topic/pool.1\n"));
        peer.message(id(subscribe), "/topic/pool.1", "{\"stocks\":[]}");
        assertEquals("{\"stocks\":[]}", bodies.poll(10, TimeUnit.SECONDS));

        // The server drops the connection; the manager waits getHeartbeatTimeout, connects a new
        // client and subscribes the topic again, feeding the same stream.
        peer.last.close();
        peer.next("CONNECT");
        String again = peer.next("SUBSCRIBE");
        assertTrue(again, again.contains("\ndestination:/topic/pool.1\n"));
        peer.message(id(again), "/topic/pool.1", "second");
        assertEquals("second", bodies.poll(10, TimeUnit.SECONDS));
        assertEquals(1, manager.retryCount);
        manager.close();
    }

    @Test
    public void factoryClientSendsUnsubscribesAndReportsHeartbeats() throws Exception {
        peer.heartBeat = "100,100";
        peer.begin();
        SocketClient client = SocketClientFactory.create(SocketClientFactory.SocketType.OKHTTP, peer.url());
        BlockingQueue<SocketEvent.Status> events = new LinkedBlockingQueue<>();
        client.lifecycle().subscribe(event -> events.add(event.getType()));
        client.setTimeout(100);
        client.setPingInterval(100);
        BlockingQueue<SocketMessage> messages = new LinkedBlockingQueue<>();
        // Subscribed before connect: SUBSCRIBE is held until CONNECTED.
        Disposable topic = client.topic("/topic/stock0.2330").subscribe(messages::add);
        client.connect(Arrays.asList(new AuthHeader("Bearer", "token")));

        String connect = peer.next("CONNECT");
        assertTrue(connect, connect.contains("\nBearer:token\n") && connect.contains("\nheart-beat:100,100\n"));
        assertEquals(SocketEvent.Status.OPENED, events.poll(10, TimeUnit.SECONDS));
        String subscribe = peer.next("SUBSCRIBE");
        assertTrue(client.isSubscribed("/topic/stock0.2330"));

        client.send("/app/chat/match", "{\"symbol\":\"2330\"}").then(() -> {
        }, throwable -> {
        });
        assertEquals("SEND\ndestination:/app/chat/match\n\n{\"symbol\":\"2330\"}\0", peer.next("SEND"));

        peer.last.send("MESSAGE\nsubscription:" + id(subscribe) + "\ndestination:/topic/stock0.2330\nnote:a\\cb\\nc\n\n42\0");
        SocketMessage message = messages.poll(10, TimeUnit.SECONDS);
        assertEquals("42", message.getPayload());
        assertEquals("a:b\nc", message.findHeader("note"));

        topic.dispose();
        assertEquals("UNSUBSCRIBE\nid:" + id(subscribe) + "\n\n\0", peer.next("UNSUBSCRIBE"));

        // The peer sends no heart-beats: the client reports it once; its own "\n" keep coming.
        assertEquals(SocketEvent.Status.FAILED_SERVER_HEARTBEAT, events.poll(10, TimeUnit.SECONDS));
        assertTrue(peer.heartbeats.get() > 0);

        client.disconnect();
        peer.next("DISCONNECT");
        assertEquals(SocketEvent.Status.CLOSED, events.poll(10, TimeUnit.SECONDS));
    }

    private static String id(String frame) {
        Matcher matcher = Pattern.compile("\nid:([^\n]*)\n").matcher(frame);
        assertTrue(frame, matcher.find());
        return matcher.group(1);
    }

    /** Answers CONNECT with CONNECTED and keeps every other frame it gets. */
    private static class Peer extends WebSocketServer {
        final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        final AtomicInteger heartbeats = new AtomicInteger();
        final CountDownLatch started = new CountDownLatch(1);
        volatile WebSocket last;
        String heartBeat = "0,0";

        Peer() {
            super(new InetSocketAddress("127.0.0.1", 0));
        }

        void begin() throws InterruptedException {
            start();
            assertTrue(started.await(10, TimeUnit.SECONDS));
        }

        String url() {
            return "ws://127.0.0.1:" + getPort() + "/ws";
        }

        /** The next frame of this command; heart-beats are counted and skipped. */
        String next(String command) throws InterruptedException {
            for (String frame; (frame = frames.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (frame.startsWith(command + "\n")) {
                    return frame;
                }
            }
            fail("no " + command + " frame");
            return null;
        }

        void message(String subscription, String destination, String body) {
            last.send("MESSAGE\nsubscription:" + subscription + "\ndestination:" + destination + "\nmessage-id:1\n\n" + body + "\0");
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            last = conn;
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            if (message.trim().isEmpty()) {
                heartbeats.incrementAndGet();
                return;
            }
            frames.add(message);
            if (message.startsWith("CONNECT\n")) {
                conn.send("CONNECTED\nversion:1.2\nheart-beat:" + heartBeat + "\n\n\0");
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }
    }
}

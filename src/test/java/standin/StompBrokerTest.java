package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemOwlAuth;
import com.rensavia.rensavia.domain.ItemPriceDepth;
import com.rensavia.rensavia.domain.ItemStockPrice;
import com.rensavia.rensavia.domain.result.ItemResultSendMatch;
import com.rensavia.rensavia.utils.websocket.client.core.AuthHeader;
import com.rensavia.rensavia.utils.websocket.client.core.SocketClientFactory;
import com.rensavia.rensavia.utils.websocket.client.core.SocketEvent;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;
import com.talrevex.graphview.ItemPriceMatch;
import com.talrevex.starwave_meta.params.RFStockPrice;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import app.network.HttpClient;
import app.network.RequestParams;

/**
 * Part 3, the STOMP brokers, through the app's STOMP client (SocketClientFactory) as
 * SocketConnection, SocketHelper and the OWL ws-auth callers use it.
 */
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class StompBrokerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIn() {
        StandInServer.start();
    }

    @Test
    public void stockTopicAndMatchRequestOnTheAppSocket() throws Exception {
        SocketClient client = connect(context.getString(R.string.web_socket_domain), appBearer(""));
        BlockingQueue<String> quotes = new LinkedBlockingQueue<>(), matches = new LinkedBlockingQueue<>();
        client.topic("/topic/stock0.2330").subscribe(m -> quotes.add(m.getBody()));
        client.topic("/user/queue/match").subscribe(m -> matches.add(m.getBody()));
        ItemResultSendMatch ask = new ItemResultSendMatch();
        ask.symbol = "2330";
        ask.compressedTillNow = "1";
        client.send("/app/chat/match", new Gson().toJson(ask)).blockingAwait();

        String body = quotes.poll(10, TimeUnit.SECONDS);
        assertNotNull(body);
        RFStockPrice quote = new Gson().fromJson(JsonParser.parseString(body).getAsJsonObject().get("content").getAsString(), RFStockPrice.class);
        assertEquals("2330", quote.symbol);
        assertEquals(7, quote.match.split(",").length);
        assertEquals(3, quote.bullBearRefPx.split(",").length);

        String reply = matches.poll(10, TimeUnit.SECONDS);
        assertNotNull(reply);
        ItemPriceMatch match = new Gson().fromJson(gunzip(new Gson().fromJson(reply, ItemStockPrice.class).content), ItemPriceMatch.class);
        assertEquals("2330", match.symbol);
        assertTrue(match.match.size() >= 1);
        int seq = 0;
        for (String line : match.match) {
            String[] f = line.split(",");
            assertEquals(8, f.length);
            assertEquals(seq + 1, Integer.parseInt(f[7]));
            seq++;
        }
        client.disconnect();
    }

    @Test
    public void wrongBearerIsRefused() throws Exception {
        String good = appBearer("");
        BlockingQueue<SocketEvent.Status> events = new LinkedBlockingQueue<>();
        SocketClient client = SocketClientFactory.create(SocketClientFactory.SocketType.OKHTTP, context.getString(R.string.web_socket_domain));
        client.getEvents().subscribe(e -> events.add(e.getType()));
        client.connect(Collections.singletonList(new AuthHeader("Bearer", good.substring(0, 16) + "0123456789abcdef")));
        assertEquals(SocketEvent.Status.ERROR, events.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void cloudPoolsAndOwlDepthWithItsToken() throws Exception {
        SocketClient cloud = connect(context.getString(R.string.web_claud_domain), null);
        BlockingQueue<String> pools = new LinkedBlockingQueue<>();
        cloud.topic("/topic/shortPool.1").subscribe(m -> pools.add(m.getBody()));
        String pool = pools.poll(10, TimeUnit.SECONDS);
        assertNotNull(pool);
        assertTrue(JsonParser.parseString(pool).getAsJsonObject().get("stocks").isJsonArray());
        cloud.disconnect();

        ItemOwlAuth ws = wsAuth();
        assertEquals("/topic/stock1.%s", ws.topicPattern);
        SocketClient owl = connect(ws.websocketServiceUrl, ws.token);
        BlockingQueue<String> depth = new LinkedBlockingQueue<>();
        owl.topic(String.format(context.getString(R.string.ws_api_topic_info), "2454")).subscribe(m -> depth.add(m.getBody()));
        String body = depth.poll(10, TimeUnit.SECONDS);
        assertNotNull(body);
        ItemPriceDepth d = new Gson().fromJson(new Gson().fromJson(body, ItemStockPrice.class).content, ItemPriceDepth.class);
        assertEquals("2454", d.symbol);
        assertEquals(10, d.depthBuy.split(",").length);
        assertTrue(Float.parseFloat(d.depthBuy.split(",")[0]) < Float.parseFloat(d.depthSell.split(",")[0]));
        owl.disconnect();

        BlockingQueue<SocketEvent.Status> events = new LinkedBlockingQueue<>();
        SocketClient stranger = SocketClientFactory.create(SocketClientFactory.SocketType.OKHTTP, ws.websocketServiceUrl);
        stranger.getEvents().subscribe(e -> events.add(e.getType()));
        stranger.connect(Collections.singletonList(new AuthHeader("Bearer", "not-a-token")));
        assertEquals(SocketEvent.Status.ERROR, events.poll(10, TimeUnit.SECONDS));
    }

    // ---- helpers ----

    /** The credential SocketConnection sends to web_socket_domain: 16 characters of member_id (or a fixed text), then the last 16 hex of md5(them + "ACME"). */
    private static String appBearer(String memberId) throws Exception {
        String content = memberId.length() < 16 ? "OxOxOxOxOxOxOxOx" : memberId.substring(0, 16);
        String md5 = AppServerTest.md5(content + "ACME");
        return content + md5.substring(md5.length() - 16);
    }

    private static SocketClient connect(String url, String bearer) throws Exception {
        SocketClient client = SocketClientFactory.create(SocketClientFactory.SocketType.OKHTTP, url);
        BlockingQueue<SocketEvent.Status> events = new LinkedBlockingQueue<>();
        client.getEvents().subscribe(e -> events.add(e.getType()));
        client.setTimeout(60 * 1000);
        List<AuthHeader> headers = bearer == null ? null : Collections.singletonList(new AuthHeader("Bearer", bearer));
        client.connect(headers);
        assertEquals(SocketEvent.Status.OPENED, events.poll(10, TimeUnit.SECONDS));
        return client;
    }

    /** The OWL token, then the ws-auth GET as WsAuthLoader sends it (owl_api_ws_server_url + owl_ws_fifth_top). */
    private ItemOwlAuth wsAuth() {
        RequestParams p = new RequestParams();
        p.add("appId", context.getString(R.string.owl_app_id));
        p.add("appSecret", context.getString(R.string.owl_app_secret));
        String token = new Gson().fromJson(AppServerTest.post(context, context.getString(R.string.owl_api_auth), p), ItemOwlAuth.class).token;
        AtomicReference<String> result = new AtomicReference<>();
        HttpClient client = new HttpClient(context);
        client.setHeader("Authorization", "Bearer " + token);
        client.get(context.getString(R.string.owl_api_ws_server_url) + context.getString(R.string.owl_ws_fifth_top), AppServerTest.callback(result));
        return new Gson().fromJson(AppServerTest.await(result), ItemOwlAuth.class);
    }

    private static String gunzip(String base64) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(base64, Base64.DEFAULT)))) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}

package app.cache;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.talrevex.starwave_meta.params.RFOwlAuth;

import app.core.AppContext;
import app.core.network.api.StockRepository;
import app.stock.core.data.cache.policy.CachePolicies;
import app.stock.core.data.cache.result.CacheResult;
import app.stock.core.data.cache.result.CacheSource;

import io.reactivex.Observable;

import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * ApiClient's disk cache on the token request (StockRepository.fetchAuthToken), against a local
 * peer on the address of the owl2 server string (http://127.0.0.1:18080/).
 */
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class ApiClientCacheTest {

    private static final String TOKEN_KEY = "MetaApi_getCacheToken";

    private MockWebServer server;

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 18080);
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private static MockResponse token(String token) {
        return new MockResponse().setHeader("Content-Type", "application/json")
                .setBody("{\"token\":\"" + token + "\"}");
    }

    @Test
    public void maxAgeServesTheStoredCopyWithinTheAge() throws Exception {
        StockRepository repository = ApiClient.getInstance().getRepository();
        server.enqueue(token("disk-token"));
        assertEquals("disk-token", repository.fetchAuthToken(true).blockingGet().token);
        assertEquals("/owl2-api/auth", server.takeRequest().getPath());

        // The 20-hour max age of fetchAuthToken(false): no second request reaches the peer.
        assertEquals("disk-token", repository.fetchAuthToken(false).blockingGet().token);
        assertEquals(1, server.getRequestCount());

        // Read back from disk, and the request is not subscribed.
        CacheResult<RFOwlAuth> stored = Observable.<RFOwlAuth>error(new AssertionError("requested"))
                .compose(ApiClient.getInstance().getCache().<RFOwlAuth>fetch(TOKEN_KEY, RFOwlAuth.class, CachePolicies.maxAge(60_000L)))
                .blockingFirst();
        assertEquals(CacheSource.Disk, stored.getSource());
        assertEquals("disk-token", stored.getData().token);
    }

    @Test
    public void forceRefreshGoesToTheNetworkAndStoresTheAnswer() throws Exception {
        StockRepository repository = ApiClient.getInstance().getRepository();
        server.enqueue(token("first"));
        server.enqueue(token("second"));

        assertEquals("first", repository.fetchAuthToken(true).blockingGet().token);
        assertEquals("second", repository.fetchAuthToken(true).blockingGet().token);
        assertEquals(2, server.getRequestCount());

        // The refreshed token replaced the stored one.
        assertEquals("second", repository.fetchAuthToken(false).blockingGet().token);
        assertEquals(2, server.getRequestCount());
    }
}

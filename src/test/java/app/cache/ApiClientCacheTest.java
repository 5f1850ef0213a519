package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import com.talrevex.starwave_meta.params.RFOwlAuth;

import app.core.AppContext;
import app.core.network.api.StockRepository;
import app.stock.core.data.cache.policy.CachePolicies;
import app.stock.core.data.cache.result.CacheResult;
import app.stock.core.data.cache.result.CacheSource;

import io.reactivex.Observable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * ApiClient's disk cache on the token request (StockRepository.fetchAuthToken) against the owl2
 * stand-in, which issues a new token for every request: the same token twice means the disk copy.
 */
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class ApiClientCacheTest {

    private static final String TOKEN_KEY = "MetaApi_getCacheToken";

    @BeforeClass
    public static void startServer() throws Exception {
        standin.StandInServer.start();
    }

    @Before
    public void init() {
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void maxAgeServesTheStoredCopyWithinTheAge() {
        StockRepository repository = ApiClient.getInstance().getRepository();
        String token = repository.fetchAuthToken(true).blockingGet().token;

        // The 20-hour max age of fetchAuthToken(false): no new token is asked for.
        assertEquals(token, repository.fetchAuthToken(false).blockingGet().token);

        // Read back from disk, and the request is not subscribed.
        CacheResult<RFOwlAuth> stored = Observable.<RFOwlAuth>error(new AssertionError("requested"))
                .compose(ApiClient.getInstance().getCache().<RFOwlAuth>fetch(TOKEN_KEY, RFOwlAuth.class, CachePolicies.maxAge(60_000L)))
                .blockingFirst();
        assertEquals(CacheSource.Disk, stored.getSource());
        assertEquals(token, stored.getData().token);
    }

    @Test
    public void forceRefreshGoesToTheNetworkAndStoresTheAnswer() {
        StockRepository repository = ApiClient.getInstance().getRepository();
        String first = repository.fetchAuthToken(true).blockingGet().token;
        String second = repository.fetchAuthToken(true).blockingGet().token;
        assertNotEquals(first, second);

        // The refreshed token replaced the stored one.
        assertEquals(second, repository.fetchAuthToken(false).blockingGet().token);
    }
}

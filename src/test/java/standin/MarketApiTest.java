package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.BatteryTableCode;
import com.rensavia.rensavia.domain.ItemOwlAuth;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.starwave_meta.params.RFKbarField;
import com.talrevex.starwave_meta.params.RFStockPrice;
import com.talrevex.starwave_meta.params.table.DataTable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.core.network.api.StockService;
import app.network.HttpClient;
import app.network.RequestParams;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Part 2, the market-data HTTP APIs: the OWL API through the app's HttpClient (token POST, then
 * Bearer GETs as OwlApiClient builds them), owl2-api through the app's Retrofit StockService, the
 * school-logic REST at R.string.http_logic_domain. A wrong token gets 401.
 */
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class MarketApiTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIn() {
        StandInServer.start();
    }

    @Test
    public void owlTokenThenDayBarsAgreeWithTheLastTickQuote() {
        String token = owlToken();
        ItemOwlData day = new Gson().fromJson(get(token, context.getString(R.string.owl_api_server_url)
                + context.getString(R.string.owl_app_day_code) + "/2330/5"), ItemOwlData.class);
        assertEquals(5, day.getCount());
        assertTrue("newest first", day.getDate(0).compareTo(day.getDate(1)) > 0);
        assertEquals("2330", day.getSymbol(0));

        StockService owl2 = owl2(owl2Token());
        RequestBody symbols = RequestBody.create(MediaType.get("application/json"), "{\"symbols\":[\"2330\"]}");
        RFStockPrice quote = owl2.postStockMatch(symbols).blockingGet().get(0);
        assertEquals(Float.parseFloat(quote.price), day.getClose(0), 0.001);

        long volume = 0;
        List<RFKbarField> bars = owl2.getKbarHistory("5", "2330").blockingGet();
        for (RFKbarField bar : bars) volume += Long.parseLong(bar.volume);
        assertEquals(Long.parseLong(quote.totalAmount), volume);
        assertEquals("0900", bars.get(0).hhmm);

        assertEquals(2, owl2.getOwlData(DataTable.個股股利資訊.tableName, "2330", 2).blockingGet().getCount());
    }

    @Test
    public void schoolLogicBatteryIsInRange() {
        String body = get(null, context.getString(R.string.http_logic_domain) + "schoolWebSocket/getBattery.do");
        BatteryTableCode[] codes = new Gson().fromJson(body, BatteryTableCode[].class);
        assertTrue(codes.length > 0);
        for (BatteryTableCode c : codes) {
            int b = Integer.parseInt(c.battery), t = Integer.parseInt(c.codeTable);
            assertTrue(b >= 0 && b <= 8 && t >= -3 && t <= 3);
        }
    }

    @Test
    public void wrongTokenGets401() {
        assertEquals("HTTP 401", get("not-a-token", context.getString(R.string.mini_owl_api_server_url)
                + context.getString(R.string.owl_app_week_code) + "/2330/3"));
        try {
            owl2("not-a-token").getNews("all", 3).blockingGet();
            fail("expected 401");
        } catch (HttpException e) {
            assertEquals(401, e.code());
        }
    }

    private String owlToken() {
        RequestParams p = new RequestParams();
        p.add("appId", context.getString(R.string.owl_app_id));
        p.add("appSecret", context.getString(R.string.owl_app_secret));
        return new Gson().fromJson(AppServerTest.post(context, context.getString(R.string.owl_api_auth), p), ItemOwlAuth.class).token;
    }

    private String owl2Token() {
        return service(new OkHttpClient()).requestAuth(context.getString(R.string.owl2_app_id), context.getString(R.string.owl2_app_secret))
                .blockingGet().token;
    }

    private StockService owl2(String token) {
        return service(new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer " + token).build()))
                .build());
    }

    private StockService service(OkHttpClient client) {
        return new Retrofit.Builder().baseUrl(context.getString(R.string.owl2_server_domain)).client(client)
                .addConverterFactory(GsonConverterFactory.create()).addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(StockService.class);
    }

    /** A GET through the app's HttpClient, with the Bearer header as OwlApiClient sets it. */
    private String get(String token, String url) {
        AtomicReference<String> result = new AtomicReference<>();
        HttpClient client = new HttpClient(context);
        if (token != null) client.setHeader("Authorization", "Bearer " + token);
        client.setTimeout(10000);
        client.get(url, AppServerTest.callback(result));
        return AppServerTest.await(result);
    }
}

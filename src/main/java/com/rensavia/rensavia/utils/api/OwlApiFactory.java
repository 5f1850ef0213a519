/*
 * Builds one shared Retrofit client for the logic domain and exposes its OwlApiService, whose
 * methods return RxJava Single values for the caller to subscribe to. getInstance creates the
 * factory on first use. The constructor wires Gson conversion, RxJava2 call adapting, 15-second
 * timeouts and an HTTP disk cache into that client.
 */
package com.rensavia.rensavia.utils.api;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.BatteryTableCode;
import com.rensavia.rensavia.domain.ItemPoolLog;
import com.rensavia.rensavia.domain.PoolLogData;

import io.reactivex.Single;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public final class OwlApiFactory {

    /**
     * Created lazily in getInstance. AppApplication.instance must be set before the first call,
     * since the constructor reads its resources and cache directory.
     */
    private static OwlApiFactory instance = null;

    private Retrofit retrofit;
    private OwlApiService apiService;

    private OwlApiFactory() {
        Retrofit.Builder builder = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(AppApplication.instance.getString(R.string.http_logic_domain));

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(15, TimeUnit.SECONDS);
        clientBuilder.readTimeout(15, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(15, TimeUnit.SECONDS);
        // 100 * 1024 * 1024 = 104,857,600 bytes of response cache under the app cache directory.
        clientBuilder.cache(new Cache(AppApplication.instance.getCacheDir(), 100 * 1024 * 1024));
        // Forwards every request unchanged to the next stage of the chain.
        clientBuilder.addInterceptor(chain -> {
            Request request = chain.request();

            // 執行請求
            return chain.proceed(request);
        });

        OkHttpClient client = clientBuilder.build();
        retrofit = builder.client(client).build();;
        apiService = retrofit.create(OwlApiService.class);
    }

    /**
     * synchronized so that two threads calling at once cannot build two factories.
     */
    public static synchronized OwlApiFactory getInstance() {
        if (instance == null) {
            instance = new OwlApiFactory();
        }
        return instance;
    }

    public OwlApiService getApi() {
        return this.apiService;
    }

    /**
     * Paths are resolved against the base URL, and stockNo is appended as a query parameter. For
     * example, fetchAutoRebotLog("2330") requests schoolWebSocket/getRebotAuto.do?stockNo=2330.
     */
    public interface OwlApiService {

        @GET("schoolWebSocket/getRebotAuto.do")
        Single<ItemPoolLog> fetchAutoRebotLog(@Query("stockNo") String stockNo);

        @GET("schoolWebSocket/getRebotAutoEmpty.do")
        Single<ItemPoolLog> fetchEmptyRebotLog(@Query("stockNo") String stockNo);

        @GET("schoolWebSocket/getPoolFilter.do")
        Single<PoolLogData> fetchPoolFilter();

        @GET("schoolWebSocket/getPoolEmptyFilter.do")
        Single<PoolLogData> fetchPoolEmptyFilter();

        @GET("schoolWebSocket/getBattery.do")
        Single<List<BatteryTableCode>> fetchBatteryTable();
    }

}

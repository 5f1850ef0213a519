/*
 * Builds, once per process, the shared Retrofit service, the on-disk DataCache and the
 * StockRepository that the rest of the network code reaches through getInstance(). The constructor
 * reads the base URL and the cache directory from AppContext, so AppContext.init must run before
 * the first getInstance() call; otherwise getAppContext() returns null and construction throws.
 */
package app.cache;

import app.core.AppContext;
import app.core.ResourceIds;
import app.stock.core.data.cache.DataCache;
import app.stock.core.data.cache.key.CacheKeyFactory;
import app.core.network.interceptor.AuthInterceptor;
import app.core.network.api.StockRepository;
import app.core.network.api.StockService;

import okhttp3.OkHttpClient;

import java.io.File;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;

public final class ApiClient {
    private final StockService stockService;
    private final StockRepository repository;
    private   final Retrofit retrofit;
    private   final DataCache cache;

    private static ApiClient instance;

    private ApiClient() {
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
                .baseUrl(AppContext.getAppContext().getString(ResourceIds.serverDomainRes));

        // Every call made through stockService passes through AuthInterceptor, which calls back
        // into getInstance() only while a request is running, after this constructor has finished.
        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(new AuthInterceptor());

        retrofit = retrofitBuilder
                .client(okHttpBuilder.build())
                .build();

        //cache
        DataCache.Builder cacheBuilder = new DataCache.Builder();
        cacheBuilder.version(1);
        cacheBuilder.directory( new File(AppContext.getAppContext().getCacheDir() + "/owlCache") );
        cacheBuilder.keyFactory( new CacheKeyFactory());
        // 1024L * 1024L * 100 = 104,857,600; the long literals keep the product out of int
        // arithmetic.
        cacheBuilder.maxSize(1024L * 1024L * 100);

        cache = cacheBuilder.build();

        stockService = retrofit.create(StockService.class);
        repository = new StockRepository();

    }

    /**
     * Synchronized so that concurrent first callers cannot each build a client with its own cache
     * and interceptor.
     */
    public static synchronized ApiClient getInstance() {
        if (instance==null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public StockService getStockService() {
        return stockService;
    }
    public DataCache getCache() {
        return cache;
    }

    public StockRepository getRepository() {
        return repository;
    }
}

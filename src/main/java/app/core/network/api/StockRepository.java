/*
 * Wraps each StockService endpoint in an RxJava Single for callers, using the service and cache
 * held by the ApiClient singleton. Only the auth token goes through the DataCache: AuthInterceptor
 * calls fetchAuthToken before each non-auth request. The data methods are not cached here and pass
 * through SchedulerTransformers.ioToMain().
 */
package app.core.network.api;

import com.google.gson.Gson;
import com.talrevex.starwave_meta.params.RFKbarField;
import com.talrevex.starwave_meta.params.RFOwlAuth;
import com.talrevex.starwave_meta.params.RFOwlData;
import com.talrevex.starwave_meta.params.RFStockPrice;

import app.core.AppContext;
import app.core.ResourceIds;
import app.stock.core.data.cache.DataCache;
import app.stock.core.data.cache.policy.CachePolicies;
import app.stock.core.data.cache.policy.CachePolicy;
import app.stock.core.data.cache.result.ResultMapper;
import app.cache.ApiClient;
import app.rx.SchedulerTransformers;

import io.reactivex.Observable;

import io.reactivex.Single;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.List;

public class StockRepository {

    public StockRepository() {

    }

    public Single<RFOwlAuth> fetchAuthToken(boolean forceRefresh) {
        final String appId  = AppContext.getAppContext().getString(ResourceIds.appIdRes);
        final String appSecret = AppContext.getAppContext().getString(ResourceIds.appSecretRes);

        Observable<RFOwlAuth> source;
        source = ApiClient.getInstance().getStockService().requestAuth(appId, appSecret).toObservable();
        DataCache cache = ApiClient.getInstance().getCache();
        // 72,000 × 1000 = 72,000,000, computed in int (well below Integer.MAX_VALUE) and then
        // widened to long for maxAge.
        long lifeTime = 1000 * (72000);
        // The policy chooses between the age-limited entry and CachePolicies.forceRefresh(). The
        // cache key below is fixed, so all callers share one stored token.
        CachePolicy cachePolicy = !forceRefresh? CachePolicies.maxAge(lifeTime) : CachePolicies.forceRefresh();
        return
        source.compose(cache.fetch("MetaApi_getCacheToken", RFOwlAuth.class, cachePolicy))
        .map(ResultMapper::unwrap)
        .firstOrError();
    }

    public Single<RFOwlData> fetchOwlData(String tableId, String symbol, int numbers) {
        Single<RFOwlData> source;
        source = ApiClient.getInstance().getStockService().getOwlData(tableId, symbol, numbers);
        return source.compose(SchedulerTransformers.ioToMain());
    }

    public Single<List<RFStockPrice>> fetchStockPrices(String... symbols) {
        StringBuilder _value = new StringBuilder();
        // Example: fetchStockPrices("2330", "2317") sends {"symbols":["2330","2317"]}. With no
        // arguments, varargs gives an empty array and the body is {"symbols":[]}.
        _value.append("{\"symbols\":").append(new Gson().toJson(symbols)).append("}");

        RequestBody body = RequestBody.create(MediaType.get("application/json"), _value.toString() );
        Single<List<RFStockPrice>> source;
        source = ApiClient.getInstance().getStockService().postStockMatch(body);
        return source.compose(SchedulerTransformers.ioToMain());
    }

    public Single<List<RFKbarField>> fetchKbarFields(String minute, String symbol) {
        Single<List<RFKbarField>> source;
        source = ApiClient.getInstance().getStockService().getKbarHistory(minute, symbol);
        return source.compose(SchedulerTransformers.ioToMain());
    }

    public Single<RFOwlData> fetchNews(String symbol, int numbers) {
        Single<RFOwlData> source;
        source = ApiClient.getInstance().getStockService().getNews(symbol, numbers);
        return source.compose(SchedulerTransformers.ioToMain());
    }
}

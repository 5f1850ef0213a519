package starwave.meta.data.api.client;

import com.talrevex.starwave_meta.params.RFOwlData;

import app.cache.ApiClient;

import io.reactivex.Single;

/**
 * Entry to the owl2 data tables; the requests go through ApiClient's Retrofit service.
 */
public final class MetaDataClient {

    private static MetaDataClient instance;

    private final Api api = (tableName, symbol, count) ->
            ApiClient.getInstance().getRepository().fetchOwlData(tableName, symbol, count);

    public static synchronized MetaDataClient getInstance() {
        if (instance == null) {
            instance = new MetaDataClient();
        }
        return instance;
    }

    public Api getApi() {
        return api;
    }

    public interface Api {
        /**
         * At most count rows of the table for the symbol.
         */
        Single<RFOwlData> query(String tableName, String symbol, int count);
    }
}

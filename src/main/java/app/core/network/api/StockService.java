/*
 * Retrofit interface whose methods ApiClient's Retrofit instance turns into HTTP calls, each
 * returning an RxJava Single of the Gson-parsed body. The leading slashes make every path resolve
 * from the host root of the base URL.
 */
package app.core.network.api;

import com.talrevex.starwave_meta.params.RFKbarField;
import com.talrevex.starwave_meta.params.RFOwlAuth;
import com.talrevex.starwave_meta.params.RFOwlData;
import com.talrevex.starwave_meta.params.RFStockPrice;

import io.reactivex.Single;

import okhttp3.RequestBody;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface StockService {
    /**
     * This path must stay identical to the one AuthInterceptor.needsToken compares against, or the
     * auth request would itself try to fetch a token first.
     */
    @FormUrlEncoded
    @POST("/owl2-api/auth")
    Single<RFOwlAuth> requestAuth(@Field(value="appId") String appId,
                             @Field(value="appSecret") String appSecret);

    @GET("/owl2-api/api/data/{tableId}/{symbol}/{numbers}")
    Single<RFOwlData> getOwlData(@Path("tableId") String tableId, @Path("symbol") String symbol, @Path("numbers") int numbers);

    @POST("/owl2-api/api/stock/match")
    Single<List<RFStockPrice>> postStockMatch(@Body RequestBody body);

    @GET("/owl2-api/api/stock/mkHistory/{minute}/{symbol}")
    Single<List<RFKbarField>> getKbarHistory(@Path("minute") String minute, @Path("symbol") String symbol);

    @GET("/owl2-api/api/news/{symbol}/{numbers}")
    Single<RFOwlData> getNews(@Path("symbol") String symbol, @Path("numbers") int numbers);

}

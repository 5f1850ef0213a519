/*
 * OkHttp interceptor that adds a bearer token to each request except the auth call, records the
 * outgoing request and the incoming response through PacketRecorder, and logs the response status
 * and headers. The token comes from StockRepository.fetchAuthToken, so the DataCache serves it
 * until its entry expires. The latest value is kept in the token field, which all requests through
 * this interceptor share.
 */
package app.core.network.interceptor;

import com.google.gson.Gson;
import com.talrevex.starwave_meta.common.monitor.database.PacketInfo;
import com.talrevex.starwave_meta.common.monitor.database.PacketRecorder;
import com.talrevex.starwave_meta.params.RFOwlAuth;

import app.core.AppContext;
import app.cache.ApiClient;
import app.cache.ApiObserver;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthInterceptor  implements Interceptor{
    String token;

    private Request attachToken(Interceptor.Chain chain, String token) {
        Request.Builder newRequest = chain.request().newBuilder();
        newRequest.header("Authorization", "Bearer " + token);
        return newRequest.build();
    }

    /**
     * The result handler writes the token field, and the method returns that field once subscribe
     * returns.
     */
    private String fetchToken(boolean forceRefresh) {
        ApiClient.getInstance().getRepository().fetchAuthToken(forceRefresh)
        .subscribe(new ApiObserver<RFOwlAuth>() {
            @Override
            protected void handleResult(RFOwlAuth result) {
                AuthInterceptor.this.token = result.token;
            }
        });
        return token;
    }

    private boolean needsToken(Interceptor.Chain chain) {
        // Skipping the auth path stops the token request, which goes through this same
        // interceptor, from recursing into fetchToken.
        return !chain.request().url().encodedPath().equals("/owl2-api/auth");
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = needsToken(chain) ? attachToken(chain, fetchToken(false)) : chain.request();
        PacketRecorder.savePacket(new PacketInfo(request));
        Response response = chain.proceed(request);
        PacketRecorder.savePacket(new PacketInfo(response));
        AppContext.log(
                  "Retrofit_Interceptor = -\n[Response] " + new Gson().toJson(response.code())
                + "\nresponse header : " + response.headers().toString()
                + "\n\n" + response.request().toString()
                + "\nrequest header : " + maskToken(request.headers().toString())
        );

        return response;
    }

    // Hides the bearer token value so it does not end up in the log.
    private static String maskToken(String headers) {
        // Example: "Authorization: Bearer abc123" becomes "Authorization: Bearer ***"; (?i) lets
        // the header name match in any case.
        return headers.replaceAll("(?i)(Authorization: Bearer )\\S+", "$1***");
    }
}

/*
 * Base observer for single-value network results. A success goes straight to the subclass's
 * handleResult. Any error is first turned into a user-facing message by describeError and then
 * passed to reportError, which by default only writes it to AppContext.log. Both describeError and
 * reportError are public and can be overridden, so subclasses can change the wording or show the
 * message.
 */
package app.cache;

import android.os.NetworkOnMainThreadException;

import com.google.gson.Gson;

import app.core.AppContext;

import okhttp3.Request;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import retrofit2.HttpException;

public abstract class ApiObserver<T> extends io.reactivex.observers.DisposableSingleObserver<T> {

    protected abstract void handleResult(T result);

    @Override
    public void onSuccess(T result) {
        handleResult(result);
    }

    @Override
    public void onError(Throwable e) {
        String errMsg = describeError(e);
        reportError(errMsg);
    }

    /**
     * The order of the checks matters: ConnectException and SocketTimeoutException are both
     * IOExceptions, so they must be tested before the generic IOException branch to get their own
     * messages.
     */
    public String describeError(Throwable e) {
        String errMsg = "網路連線失敗，請檢查網路狀況";
        if (e instanceof ConnectException) {
            errMsg = "網路連線失敗，請檢查網路狀況";

        } else if (e instanceof HttpException) {
            // The HTTP status is appended, so a 404 response yields the generic error text ending
            // in "(404)".
            errMsg = "網路連線發生錯誤，請稍後再試(" + ((HttpException) e).code() + ")";
            HttpException httpException = (HttpException)e;
            Request request = httpException.response().raw().request();
            StringBuilder s = new StringBuilder ()
            .append(httpException.getMessage())
            .append("\n[ Request-Info ]\n  ")
            .append(request.method())
            .append(" -  ").append(request.url().toString())
            .append("\n  Content-Type -  ").append(new Gson().toJson( request.body() ==null? request.body() : request.body().contentType() ))
            .append("\n  Header -  ").append(new Gson().toJson(request.headers()))
            .append("\n  Body -  ").append(new Gson().toJson(request.body()))
            .append("\n[ /Request-Info ]");

        } else if (e instanceof SocketTimeoutException) {
            errMsg = "網路連線逾時，請稍後再試";

        } else if (e instanceof IOException) {
            errMsg = "網路連線失敗，請檢查網路狀況";

        } else if (e instanceof NetworkOnMainThreadException) {
            errMsg = "NetworkOnMainThreadException";

        } else {
            errMsg = "網路連線發生錯誤，請稍後再試";

        }

        e.printStackTrace();
        return errMsg;
    }

    public void reportError(String msg) {
        AppContext.log("processErrorMessage = " + msg);
    }
}

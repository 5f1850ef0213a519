/*
 * Builds the retry test for Rx streams: on an HTTP 401 or 403 it drops the cached token under its
 * fixed key, and any error is retried exactly once, since RxJava passes 1 on the first failure.
 */
package app.rx;

import app.cache.ApiClient;

import io.reactivex.functions.BiPredicate;

import retrofit2.HttpException;

public class AuthRetryPredicate {

    public static BiPredicate<Integer, Throwable> shouldRetryOnAuthError() {

        return (retryCount, throwable) -> {

            if ((throwable instanceof HttpException)) {

                HttpException e = (HttpException) throwable;

                if (e.code() == 401 || e.code() == 403) { // unauthorized or forbidden

                    ApiClient.getInstance().getCache().remove("MetaApi_getCacheToken");//Clear the cached token.
                }

            }

            return (retryCount == 1);
        };
    }
}

/*
 * Reusable Single transformers: one runs the upstream on the IO scheduler and delivers results on
 * the Android main thread, and the other retries once through AuthRetryPredicate.
 */
package app.rx;

import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class SchedulerTransformers {

    public static <T> SingleTransformer<T, T> ioToMain() {

        return observable -> observable.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> SingleTransformer<T, T> retryOnAuthError() {

        return observable -> observable.retry(AuthRetryPredicate.shouldRetryOnAuthError());
    }
}

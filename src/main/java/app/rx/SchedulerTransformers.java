package app.rx;

import f.a.w;
import f.a.x.b.a_2;

public class SchedulerTransformers {

    public static <T> w<T, T> ioToMain() {

        return observable -> observable.o(f.a.g0.a_2.b()).i(a_2.a());
    }

    public static <T> w<T, T> retryOnAuthError() {

        // Uses AuthRetryPredicate, which clears the cached token on 401 or 403.
        return observable -> observable.k(AuthRetryPredicate.shouldRetryOnAuthError());
    }
}

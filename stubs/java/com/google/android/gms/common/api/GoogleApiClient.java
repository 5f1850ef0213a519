/*
 * Stand-in for com.google.android.gms.common.api.GoogleApiClient of Google Play services
 * (play-services-base). There are no Play services here: connecting fails with
 * ConnectionResult.SERVICE_MISSING (the real ConnectionResult, from play-services-basement), which
 * has no resolution; the failure reaches the auto-manage listener on the main thread, as the real
 * client reports it after the activity starts.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.LinkedHashMap;
import java.util.Map;

public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final Map<Api<?>, Object> apis;
    private final OnConnectionFailedListener failedListener;

    private GoogleApiClient(Context context, Map<Api<?>, Object> apis, OnConnectionFailedListener failedListener) {
        this.context = context;
        this.apis = apis;
        this.failedListener = failedListener;
    }

    public Context getContext() {
        return context;
    }

    /** The options each added API was given (GoogleSignInOptions for Auth.GOOGLE_SIGN_IN_API). */
    public Object getApiOptions(Api<?> api) {
        return apis.get(api);
    }

    public void connect() {
        if (failedListener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(
                () -> failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING)));
    }

    public static final class Builder {

        private final Context context;
        private final Map<Api<?>, Object> apis = new LinkedHashMap<>();
        private OnConnectionFailedListener failedListener;
        private boolean autoManaged;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            this.autoManaged = true;
            this.failedListener = listener;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(context, apis, failedListener);
            if (autoManaged) {
                client.connect();
            }
            return client;
        }
    }
}

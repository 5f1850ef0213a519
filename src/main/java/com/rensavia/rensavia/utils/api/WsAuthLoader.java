/*
 * Loads the websocket auth data as ItemOwlAuth, caching it until the next midnight. fetchRemote
 * obtains an API token and fetchWsAuth calls the websocket server path with it. The parsed reply
 * goes to the base store, which saves it and answers the queued WsAuthCallback callers.
 */
package com.rensavia.rensavia.utils.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemOwlAuth;

public class WsAuthLoader extends TimedCacheLoader<ItemOwlAuth> {

    /**
     * As with StopInfoCallback, implementers write only onWsAuth; the default onResult routes
     * through WsAuthDispatcher.
     */
    public interface WsAuthCallback extends ResultCallback<ItemOwlAuth> {
        void onWsAuth(ItemOwlAuth result);

        @Override
        default void onResult(ItemOwlAuth result) {
            WsAuthDispatcher.dispatchWsAuth(this, result);
        }
    }

    /**
     * Period by the base formula: 24*3,600,000 = 86,400,000 ms.
     */
    public WsAuthLoader() {
        // Cached data expires at midnight on the next day.
        super(new int[]{1, 0, 0, 0});
    }

    /**
     * 從遠端伺服器取得認證 ws
     */
    private void fetchWsAuth(Context context, String token) {
        OwlApiClient client = new OwlApiClient(context);
        String api_url = context.getString(R.string.owl_ws_fifth_top);
        // sendWsGet always uses the websocket server URL rather than selectServerUrl.
        client.sendWsGet(token, api_url, new RequestDispatcher.ResultListener() {
            @Override
            public void onSuccess(String result, RequestManager manager) {
                // A parse error is handled like an empty body. An empty body
                // parses to null, which is stored and passed to callbacks.
                ItemOwlAuth data;
                try {
                    data = new Gson().fromJson(result, ItemOwlAuth.class);
                } catch (JsonParseException e) {
                    data = null;
                }
                // The qualified super is needed inside the anonymous class to reach the loader's
                // store. A null result is saved as the JSON text null, which reads back as null,
                // so a later load fetches again instead of serving it.
                WsAuthLoader.super.store(context, data);
            }
        });
    }

    @Override
    String cacheKey() {
        return "owl_ws_data";
    }

    @Override
    String timeKey() {
        return "owl_ws_time";
    }

    @Override
    void fetchRemote(Context context) {
        AppApplication.owlAuthManager.getToken(context, (String api_token) -> fetchWsAuth(context, api_token));
    }

    // ====================
    // == Public Methods ==
    // ====================

    public void loadWsAuth(Context context, final WsAuthCallback onLoad) {
        super.load(context, onLoad);
    }

}

/*
 * Supplies the auth token for the Owl API clients, caching it in shared preferences with an expiry
 * at the next midnight. getToken answers at once from the cache while it is valid. Otherwise it
 * queues the caller and, if no refresh is running, posts fetchToken to a UI thread.
 * AuthResponseHandler receives the reply and calls storeToken, which saves the token and expiry,
 * clears refreshing and calls each queued callback once.
 */
package com.rensavia.rensavia.utils.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.LearnerUtils;

import app.network.RequestParams;
import app.ui.prefs.PreferenceKeys;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OwlAuthManager {

    /**
     * True from the moment getToken starts a fetch until storeToken runs; while it is set,
     * getToken only queues callers.
     */
    private Boolean refreshing = false;
    /**
     * Callers waiting for the next token, emptied after each storeToken. Because the list is
     * copy-on-write, the delivery loop iterates over a snapshot.
     */
    private List<TokenCallback> callbacks = new CopyOnWriteArrayList<>();
    private final int[] periods = new int[] { 1, 0, 0, 0 };
    /**
     * (((1*24+0)*60+0)*60+0)*1000 = 86,400,000 ms, one day.
     */
    private final long periodMillis = (((periods[0] * 24 + periods[1]) * 60 + periods[2]) * 60 + periods[3]) * 1000;

    public interface TokenCallback {
        public void onToken(String token);
    }

    /**
     * 是否超過存留期限
     */
    private boolean shouldRefresh(Context context) {
        Calendar now = Calendar.getInstance();
        long nowInMillis = now.getTimeInMillis();
        long expireInMillis = AppApplication.preferences.getLong("owl_auth_time", 0);

        // A saved value of 0 means no expiry was saved, so a refresh is needed. The expiry is
        // valid only when it lies ahead of now by at most periodMillis. For example, at 22:00 an
        // expiry at the next midnight is 2 hours ahead, so no refresh is needed. An expiry already
        // passed, or more than a day ahead, forces a refresh.
        if (expireInMillis == 0) return true;
        else if (nowInMillis - expireInMillis < 0 && Math.abs(nowInMillis - expireInMillis) < periodMillis + 1) return false;

        return true;
    }

    /**
     * Both helpers fetch with the default auth URL and the context given to getToken, not the
     * activity whose thread runs them.
     */
    private void fetchTokenFromApp(Context context) {
        fetchToken(context, null);
    }

    private void fetchTokenFromActivity(Context context) {
        fetchToken(context, null);
    }

    /**
     * 儲存 Token 至本機端
     */
    final void storeToken(Context context, String token) {
        synchronized (refreshing) {
            Log.d("KF", "refreshAuthToken");
            // Cleared first, so even if no context is found below, the next getToken can start a
            // new fetch; the queued callbacks stay queued for it.
            refreshing = false;

            // 先儲存 Token
            Context target = context;
            if (target == null) target = AppApplication.getTopActivity();
            if (target == null) return;

            // Writes into the PreferenceKeys.PREFS_NAME file of the target context. commit
            // finishes the write before the callbacks run.
            SharedPreferences prefs = target.getSharedPreferences(PreferenceKeys.PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putString("owl_auth_data", token).commit();
            // Keeps an existing unexpired expiry; a new one is written only when shouldRefresh
            // finds the old one missing or out of range.
            saveAuthExpiry(target);

            // 再回呼
            for (TokenCallback callback : callbacks) {
                if (callback != null) {
                    callback.onToken(token);
                }
            }
            // Cleared after delivery so each queued caller is answered once; a later getToken with
            // the same callback queues it again.
            callbacks.clear();
        }
    }

    /**
     * 設置存留期限
     */
    private void saveAuthExpiry(Context context) {
        // For example, at 14:20 the new expiry becomes 00:00:00 of the next day, 9 h 40 min ahead
        // and within periodMillis.
        if (shouldRefresh(context)) {
            Calendar now = Calendar.getInstance();
            now.add(Calendar.DATE, periods[0]);
            now.set(Calendar.HOUR_OF_DAY, periods[1]);
            now.set(Calendar.MINUTE, periods[2]);
            now.set(Calendar.SECOND, periods[3]);

            SharedPreferences.Editor editor = AppApplication.preferences.edit();
            editor.putLong("owl_auth_time", now.getTimeInMillis());
            editor.commit();
        }
    }

    /**
     * 取得系統認證 Token
     */
    public synchronized void getToken(final Context context, final TokenCallback callback) {
        synchronized (refreshing) {
            // 檢查是否過期
            if (!shouldRefresh(context)) {
                // On a cache hit the callback is answered synchronously on the calling thread, so
                // it must be non-null here.
                String token = AppApplication.preferences.getString("owl_auth_data", "");
                if (!LearnerUtils.isEmptyValue(token)) {
                    callback.onToken(token);
                    return;
                }
            }

            // 儲存外部的 Callback
            if (!callbacks.contains(callback)) {
                // A callback equal to one already queued is not added again, so it is called once
                // per refresh.
                callbacks.add(callback);
            }

            // 如果尚未執行 Token 刷新工作, 會開始進行
            if (refreshing == false) {
                refreshing = true;

                try {
                    // Runs the fetch on the UI thread of the top activity, else of the given activity
                    if (AppApplication.getTopActivity() != null) {
                        // Prefers the top activity's UI thread; the lambda still fetches with the
                        // caller's context.
                        AppApplication.getTopActivity().runOnUiThread(() -> fetchTokenFromApp(context));
                    } else if (context != null && context instanceof Activity) {
                        ((Activity)context).runOnUiThread(() -> fetchTokenFromActivity(context));
                    } else {
                        // With no activity to run on, the flag is reset, but the callback stays
                        // queued until some later refresh completes.
                        refreshing = false;
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                    refreshing = false;
                }
            }
        }
    }

    /**
     * 刷新系統認證 Token
     */
    public void fetchToken(final Context context, String apiUrl) {
        final OwlAuthManager authManager = this;
        // A null or empty apiUrl falls back to the owl_api_auth string resource.
        if (LearnerUtils.isEmptyValue(apiUrl)) apiUrl = context.getString(R.string.owl_api_auth);

        RequestDispatcher requester = new RequestDispatcher(context);
        RequestParams params = new RequestParams();
        params.add("appId", context.getString(R.string.owl_app_id));
        params.add("appSecret", context.getString(R.string.owl_app_secret));
        // The reply goes to AuthResponseHandler, which calls storeToken on success or shows a
        // retry dialog.
        requester.setListener(new AuthResponseHandler(authManager, context));
        requester.executeRequest(apiUrl, params, true, false);
    }

    /**
     * Unboxes the shared flag; it is true while a fetch started by getToken has not yet stored its
     * result.
     */
    public boolean isRefreshing() {
        return refreshing;
    }

    public void clearToken() {
        synchronized (refreshing) {
            // Removing both keys makes the saved expiry read as 0, so the next getToken fetches a
            // new token.
            AppApplication.preferences.edit().remove("owl_auth_data").commit();
            AppApplication.preferences.edit().remove("owl_auth_time").commit();
        }
    }

}

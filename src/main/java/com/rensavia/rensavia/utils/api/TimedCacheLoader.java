package com.rensavia.rensavia.utils.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class for loaders with timed cache.
 */
public abstract class TimedCacheLoader<T> {

    protected interface ResultCallback<T> {
        void onResult(T result);
    }

    private List<ResultCallback<T> > callbacks = new CopyOnWriteArrayList<>();
    private int[] periods;
    private long periodMillis;

    // cached data payload
    protected T cachedData;

    // loading state, to keep from repeat calls
    protected Boolean loading;

    /**
     * periodData is {days, hour, minute, second}. The days are added to today and the rest are set
     * as the time of day. Example: {1, 8, 30, 0} gives periodMillis 117,000,000.
     */
    public TimedCacheLoader(int[] periodData) {
        loading = false;
        periods = periodData;
        periodMillis = (((periods[0]*24 + periods[1])*60 + periods[2])*60 + periods[3])*1000;
    }

    /**
     * Helper to fetch the cached data type
     * @return the type of cached data
     */
    private Type dataType() {
        // Works only when the concrete class extends TimedCacheLoader directly with a type
        // argument, so StopInfoLoader gives String. Otherwise the cast throws.
        return ((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /**
     * Checks if the payload is expired.
     * @return  returns false if the payload is not expired, else returns true
     */
    protected boolean isExpired(Context context) {
        Calendar now = Calendar.getInstance();
        long nowInMillis = now.getTimeInMillis();
        long expireInMillis = AppApplication.preferences.getLong(timeKey(), 0);

        // An expiry of 0, never saved or removed, counts as expired. Data is fresh only while its
        // expiry is in the future and no more than periodMillis+1 ms ahead.
        if (expireInMillis == 0) {
            return true;
        } else if (nowInMillis - expireInMillis < 0 && Math.abs(nowInMillis - expireInMillis) < periodMillis + 1) {
            return false;
        }

        return true;
    }

    /**
     * Starts a fetch transaction on the main thread
     */
    private void startFetch(Context context) {
        fetchRemote(context);
    }


    // =======================
    // == Abstract Methods ==
    // =======================

    /**
     * Preferences key of the cached payload
     */
    abstract String cacheKey();

    /**
     * Preferences key of the expiry time
     */
    abstract String timeKey();

    /**
     * Fetch remote source to create fresh data payload
     */
    abstract void fetchRemote(Context context);


    /**
     * Stores the payload into preferences.
     * @param data the latest payload to stored
     */
    protected void store(Context context, T data) {
        synchronized (loading) {
            String json = new Gson().toJson(data);
            Log.d("KF", "refreshPayLoad: " + cacheKey());

            // Memory, preferences and expiry are all written before callbacks run. The list is
            // cleared afterwards, so each queued callback is answered once.
            cachedData = data;
            AppApplication.preferences.edit().putString(cacheKey(), json).commit();
            loading = false;
            saveExpiry(context);

            for (ResultCallback<T> callback : callbacks) {
                if (callback != null) {
                    callback.onResult(cachedData);
                }
            }
            callbacks.clear();
        }
    }

    /**
     * Save the expiry preferences
     * @param context context to save
     */
    protected void saveExpiry(Context context) {
        // Only a passed deadline is replaced, so storing early keeps it. Example: {1, 9, 0, 0}
        // stored at 14:20 gives next day 09:00:00.
        if (isExpired(context)) {
            Calendar now = Calendar.getInstance();
            now.add(Calendar.DATE, periods[0]);
            now.set(Calendar.HOUR_OF_DAY, periods[1]);
            now.set(Calendar.MINUTE, periods[2]);
            now.set(Calendar.SECOND, periods[3]);

            SharedPreferences.Editor editor = AppApplication.preferences.edit();
            editor.putLong(timeKey(), now.getTimeInMillis());
            editor.commit();
        }
    }

    // ====================
    // == Public Methods ==
    // ====================

    /**
     * Generalized loading method for getting data from cache or remote source
     * @param context Android context
     * @param onLoad called when the data is loaded
     */
    public synchronized void load(final Context context, final ResultCallback<T> onLoad) {
        synchronized (loading) {
            // Reurns the cached data immediately if not expired and cached
            if (!isExpired(context)) {
                // Checks if the data is cached in user preferences settings
                if (cachedData == null) {
                    // A missing entry makes Gson return null, which falls through to a fetch.
                    String cache = AppApplication.preferences.getString(cacheKey(), null);
                    cachedData = new Gson().fromJson(cache, dataType());
                }

                if (cachedData != null) {
                    // Cached data is delivered synchronously on the caller's thread. Fetched data
                    // arrives later through store.
                    onLoad.onResult(cachedData);
                    return;
                }
            }

            // Otherwise push the temp callback to queue
            if (!callbacks.contains(onLoad)) {
                // Duplicates are detected by equals, so the same callback queued twice is called
                // once.
                callbacks.add(onLoad);
            }

            // Starts the fetch task at main thread, only when previous
            // calls are finished
            if (loading == false) {
                // Only the first caller posts a fetch. The flag is cleared again in store.
                loading = true;
                try {
                    // fetchRemote always runs on the main thread.
                    new Handler(Looper.getMainLooper()).post(() -> startFetch(context));
                } catch (Exception e1) {
                    e1.printStackTrace();
                    loading = false;
                }
            }
        }
    }

}

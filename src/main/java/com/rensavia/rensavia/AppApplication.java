/*
 * Application subclass whose onCreate sets up preferences, crash reporting, logging, image
 * loading, the Facebook SDK and a set of loaders. It publishes them through public static fields
 * for the rest of the app. It also registers itself for activity lifecycle callbacks. Resume and
 * pause keep a list of active activities, reset the default time zone and clear the launcher
 * badge. Statics assigned in onCreate stay null until it has run.
 */
package com.rensavia.rensavia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rensavia.rensavia.domain.ItemGroupPool;
import com.rensavia.rensavia.domain.ItemSocket;
import com.rensavia.rensavia.domain.ItemStockData;
import com.rensavia.rensavia.domain.ItemWaringStock;
import com.rensavia.rensavia.object.CapitalOrderPlugin;
import com.rensavia.rensavia.utils.BatteryStockLoader;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.NullSafeConcurrentMap;
import com.rensavia.rensavia.utils.ServerRequests;
import com.rensavia.rensavia.utils.StockPriceLoader;
import com.rensavia.rensavia.utils.TechIndexView;
import com.rensavia.rensavia.utils.api.DayTradingLoader;
import com.rensavia.rensavia.utils.api.DefaultPeriodConfig;
import com.rensavia.rensavia.utils.api.OwlAuthManager;
import com.rensavia.rensavia.utils.api.StockFuturesLoader;
import com.rensavia.rensavia.utils.api.StockListLoader;
import com.rensavia.rensavia.utils.api.StopInfoLoader;
import com.rensavia.rensavia.utils.api.WsAuthLoader;
import com.talrevex.graphview.ItemOwlData;

import app.core.AppContext;
import app.ui.prefs.PreferenceKeys;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    public static AppApplication instance;

    static {
        // Runs when the class is first initialised, before onCreate. If the native library cannot
        // be loaded, initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("marboapp");
    }
    public static SharedPreferences preferences;
    public static CapitalOrderPlugin apiClient;

    public static TechIndexView permissionHelper;

    public static OwlAuthManager owlAuthManager;
    public static WsAuthLoader wsAuthLoader;
    public static StopInfoLoader stopInfoLoader;
    public static StockListLoader stockListLoader;
    public static DayTradingLoader dayTradingLoader;
    public static StockFuturesLoader stockFuturesLoader;

    public static StockPriceLoader stockPriceLoader;
    public static BatteryStockLoader batteryStockLoader;
    /**
     * This same map object is handed to both stockPriceLoader and batteryStockLoader in onCreate,
     * so the two loaders share its contents.
     */
    public static Map<String, ItemSocket> socketMap = new NullSafeConcurrentMap<>();
    public static Map<String, ItemStockData> stockDataMap = new NullSafeConcurrentMap<>();
    public static Map<String, ItemWaringStock> waringStockMap = new NullSafeConcurrentMap<>();
    public static List<String> names = new ArrayList<>();
    public static List<String> ids = new ArrayList<>();
    public static Map<String, ItemOwlData> owlDataMap = new NullSafeConcurrentMap<>();
    public static List<ItemStockData> stockDataList = new CopyOnWriteArrayList<>();


    public static List<ItemGroupPool> groupPoolList = new CopyOnWriteArrayList<>();


    /**
     * An activity is added here in onActivityResumed and removed in onActivityPaused, so the list
     * holds only activities between resume and pause. Lifecycle callbacks arrive on the main
     * thread.
     */
    public static List<Activity> activities = new ArrayList<>();




    /**
     * Returns the earliest-added activity still in the list, or null when
     * LearnerUtils.isEmptyValue reports the list empty. Because of the resume and pause pairing,
     * this is normally the currently resumed activity.
     */
    public static Activity getTopActivity(){
        if(!LearnerUtils.isEmptyValue(activities)){
            return activities.get(0);
        }else{
            return null;
        }
    }

    public static void resetState(Context context) {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }


    @Override
    public void onActivityPaused(Activity activity) {
        // Removal happens on pause, not on stop or destroy, so a paused but still visible activity
        // is no longer returned by getTopActivity.
        if(activities.contains(activity)) activities.remove(activity);
        // removeCountOrThrow throws when the badge cannot be cleared. The exception is only
        // printed, so pausing goes on to resetState.
        try {
            ShortcutBadger .removeCountOrThrow(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        resetState(activity);
    }



    @Override
    public void onActivityResumed(Activity activity) {
        // Sets the process-wide default time zone to GMT+8 on every resume. Date handling that
        // uses the default zone follows that offset even if the system zone changed in the
        // meantime.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        // The contains check keeps an activity from being listed twice when it is resumed again.
        if(!activities.contains(activity)) activities.add(activity);
        // Runs on every resume with the resumed activity as host.
        ServerRequests.promptAppUpdate(activity, true);
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }


    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance and preferences are assigned before the loaders below are created, so anything
        // built later in this method can already read them.
        instance = this;
        preferences = getSharedPreferences(PreferenceKeys.PREFS_NAME, Context.MODE_PRIVATE);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // The planted forwarder reports every priority and tag as not loggable.
        app.log.Logger.plant(new app.log.LogForwarder() {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return false;
        }
        });
        com.facebook.drawee.backends.pipeline.Fresco.initialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        FacebookSdk.getApplicationSignature(getApplicationContext());
        androidx.multidex.MultiDex.install(this);
        AppContext.init(this);




        // An anonymous subclass of CapitalOrderPlugin with no overrides. It becomes the single
        // shared client that other screens read from apiClient.
        apiClient = new CapitalOrderPlugin(this, true, true){};


        permissionHelper = new TechIndexView(this);
        owlAuthManager = new OwlAuthManager();
        // Constructed but not stored, so any effect comes from its constructor alone.
        new DefaultPeriodConfig();
        wsAuthLoader = new WsAuthLoader();
        stopInfoLoader = new StopInfoLoader();
        stockListLoader = new StockListLoader();
        dayTradingLoader = new DayTradingLoader();
        stockFuturesLoader = new StockFuturesLoader();

        stockPriceLoader = new StockPriceLoader(this, socketMap);
        batteryStockLoader = new BatteryStockLoader(this, socketMap);
        // Registered at the end of onCreate, after every static above has been assigned. From here
        // on the callbacks above track activities.
        registerActivityLifecycleCallbacks(this);
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }




}

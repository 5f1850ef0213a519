/*
 * Static holder for the Application, the packet database and a log sink. initWithLogger fills them
 * once, and later calls return at once even if they pass a different logger.
 */
package app.core;

import android.app.Application;

import com.talrevex.starwave_meta.common.monitor.database.PacketDatabase;

import app.core.labels.StockLabels;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

public class AppContext extends Application {
    private static Consumer<String> logSink;

    private static Application application;
    public static PacketDatabase packetDatabase;

    static {
        new StockLabels();
    }

    // Intentionally a no-op.
    public static void trackEvent(String str, String str2) {
    }

    public static Application getAppContext() {
        return application;
    }

    public static synchronized void init(Application application) {
        initWithLogger(application, null);
    }

    public static synchronized void initWithLogger(Application application, final Consumer<String> callback) {
        if (AppContext.application != null) {
            return;
        }
        AppContext.application = application;
        // Mode 0 is Context.MODE_PRIVATE; the returned preferences object is not kept.
        application.getSharedPreferences("starwave-meta", 0);

        new StockLabels();

        packetDatabase = PacketDatabase.getInstance(application);

        // The empty handler makes RxJava drop errors that cannot be delivered to a subscriber,
        // instead of passing them to the thread's uncaught-exception handler.
        RxJavaPlugins.setErrorHandler(throwable -> { });

        logSink = callback != null?callback:new Consumer<String>() {
            @Override
            public void accept(String throwable) {

            }
        };

        log("initialize: [ owl2_websocket_domain ]  " + application.getString(ResourceIds.websocketDomainRes));
        log("initialize: [ owl2_server_domain ]  " + application.getString(ResourceIds.serverDomainRes));
    }

    /**
     * Before initialization logSink is still null; the resulting NullPointerException, like any
     * exception the sink throws, is caught and printed rather than propagated.
     */
    public static void log(String s) {
        try {
            logSink.accept(s);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Intentionally a no-op.
    public static void logMessage(String s) {
    }
}

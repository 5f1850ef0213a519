/*
 * Stand-in for com.facebook.appevents.AppEventsLogger of the Facebook Android SDK, whose events go
 * to Facebook's servers: activateApp only writes to the log.
 */
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        Log.i("AppEventsLogger", "activateApp " + application.getPackageName());
    }
}

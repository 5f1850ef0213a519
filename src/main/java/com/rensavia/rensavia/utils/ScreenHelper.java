/*
 * Converts dp and density-scaled sizes to pixels for layouts. Instance methods use the screen size
 * and density stored in the app's shared preferences, and the static ones use the system display
 * metrics. The constructor keeps AppApplication.preferences; the getters read those keys on each
 * call and return 0 until the keys are written. dpToPx defers to DeviceUtils with the stored
 * context.
 */
package com.rensavia.rensavia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.rensavia.rensavia.AppApplication;

import app.ui.DeviceUtils;
import app.ui.prefs.PreferenceKeys;

public class ScreenHelper {

    private SharedPreferences preferences;
    private Context context;

    public ScreenHelper(Context context) {
        // called before the fields are set, so these all yield 0
        scaleByScaledDensity(525);
        scaleByScaledDensity(210);
        scaleByDensity(24);
        dpToPx(15.0f);
        // Fields are set only now, so any conversion call placed above this line sees null and
        // returns 0.
        this.context = context;
        this.preferences = AppApplication.preferences;
    }

    public int dpToPx(float dp) {
        // Only a null context passed to the constructor reaches this branch after construction.
        if (context == null)
            return 0;

        return DeviceUtils.dpToPx(dp, context);
    }

    public Context getContext() { return context; }

    public float getScreenWidth() { return preferences.getFloat(PreferenceKeys.KEY_SCREEN_WIDTH, 0f); }

    public float getScreenHeight() { return preferences.getFloat(PreferenceKeys.KEY_SCREEN_HEIGHT, 0f); }

    public float getDensity() { return preferences.getFloat(PreferenceKeys.KEY_DENSITY, 0f); }

    public float getScaledDensity() { return preferences.getFloat(PreferenceKeys.KEY_SCALED_DENSITY, 0f); }

    public SharedPreferences getPreferences() { return preferences; }

    public int scaleByDensity(int value) {
        // Guards against AppApplication.preferences being null at construction; getDensity itself
        // has no such check.
        if (preferences == null)
            return 0;
        // The result is truncated: a density of 2.75 times 15 gives 41.25, stored as 41.
        return (int) (getDensity() * value);
    }

    public int scaleByScaledDensity(int value) {
        if (preferences == null)
            return 0;
        // scaledDensity also includes the user's font scale, so 3.0 times 14 gives 42 px where
        // plain density might give less.
        return (int) (getScaledDensity() * value);
    }

    // The other names that callers use for the same conversions.
    public int toPx(int dp) { return dpToPx(dp); }
    /**
     * The int overloads widen to float and all end in dpToPx, so every result is truncated the
     * same way.
     */
    public int toPx(float dp) { return dpToPx(dp); }
    public int toPxF(float dp) { return dpToPx(dp); }
    public int dpInt(int dp) { return dpToPx(dp); }
    public int dpFloat(float dp) { return dpToPx(dp); }
    public int heightToPx(int dp) { return dpToPx(dp); }
    /**
     * Despite the height and width names, these all scale by plain density, not by screen size.
     */
    public int scaled(int value) { return scaleByDensity(value); }
    public int scaledPx(int value) { return scaleByDensity(value); }
    public int scaledHeight(int value) { return scaleByDensity(value); }
    public int scaleHeight(int value) { return scaleByDensity(value); }
    public int getScaledPx(int value) { return scaleByDensity(value); }
    public int scaleWidth(int value) { return scaleByDensity(value); }
    /**
     * Returns the full stored screen width in pixels, not a fraction of it.
     */
    public float getWidthUnit() { return getScreenWidth(); }

    // Static forms, from the system's display metrics, for callers that hold no instance.
    public static int dp(float dp) { return (int) (dp * Resources.getSystem().getDisplayMetrics().density); }
    /**
     * Resources.getSystem reflects system-wide metrics, not the app's own configuration overrides;
     * a density of 1.5 times 15 gives 22.5, truncated to 22.
     */
    public static int scale(int value) { return (int) (Resources.getSystem().getDisplayMetrics().density * value); }
    public static int scaleSize(int value) { return (int) (Resources.getSystem().getDisplayMetrics().scaledDensity * value); }
    public static float screenWidth() { return Resources.getSystem().getDisplayMetrics().widthPixels; }
    public static float screenHeight() { return Resources.getSystem().getDisplayMetrics().heightPixels; }
}

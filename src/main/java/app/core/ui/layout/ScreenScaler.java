package app.core.ui.layout;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import app.ui.prefs.PreferenceKeys;

/**
 * Works out the screen sizes the layouts are built from and stores them as floats in the app's
 * preferences (PreferenceKeys.PREFS_NAME), where the views read them with getFloat(key, 0). The
 * design size is the screen the layouts were drawn for, in points: with a 320 x 568 design, a
 * 1080 px wide screen stores a SCALE of 3.375, so a 45-point title bar is 151 px tall.
 */
public class ScreenScaler {

    /**
     * Key of the vertical scale: pixels per point of the design height. The splash screen
     * multiplies it by its 60-point bottom gap.
     */
    public static final String bottomMarginKey = "scale_height";

    private int designWidth = 320;
    private int designHeight = 568;

    public void setDesignSize(int width, int height) {
        this.designWidth = width;
        this.designHeight = height;
    }

    /**
     * Reads the display metrics of context and stores every size at once. With fullScreen false
     * the status bar is taken off the screen height, because the app's windows show it; the
     * height is what is left for the content.
     */
    public void apply(Context context, boolean fullScreen) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        float width = metrics.widthPixels;
        float height = metrics.heightPixels;
        if (!fullScreen) {
            height -= getStatusBarHeight(resources);
        }

        context.getSharedPreferences(PreferenceKeys.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putFloat(PreferenceKeys.SCALE, width / designWidth)
                .putFloat(bottomMarginKey, height / designHeight)
                .putFloat(PreferenceKeys.DENSITY, metrics.density)
                .putFloat(PreferenceKeys.FONT_SCALE, metrics.scaledDensity)
                .putFloat(PreferenceKeys.SCREEN_WIDTH, width)
                .putFloat(PreferenceKeys.KEY_SCREEN_HEIGHT, height)
                .commit();
    }

    /**
     * The system's status bar height in pixels, or 0 when the platform does not define it.
     */
    private int getStatusBarHeight(Resources resources) {
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}

package app.ui.prefs;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The app's shared preferences file and the screen sizes that ScreenScaler stores in it. Several
 * names stand for one key: each is read with getFloat(key, 0), so 0 until ScreenScaler has run.
 */
public final class PreferenceKeys {

    public static final String PREFS_NAME = "rensavia";
    public static final String PREF_FILE = PREFS_NAME;
    public static final String prefsName = PREFS_NAME;

    /** Pixels per point of the 320-point design width. */
    public static final String SCALE = "scale";
    public static final String SCALE_FACTOR = SCALE;
    public static final String SCREEN_SCALE = SCALE;
    public static final String SCALE_KEY = SCALE;
    public static final String KEY_SCALE = SCALE;
    public static final String DISPLAY_SCALE = SCALE;
    public static final String scaleKey = SCALE;
    public static final String SCALE_RATIO = SCALE;
    public static final String MARGIN_DP = SCALE;
    public static final String ITEM_HEIGHT_RATIO = SCALE;

    /** Display density (pixels per dp). */
    public static final String DENSITY = "density";
    public static final String density = DENSITY;
    public static final String SCREEN_DENSITY = DENSITY;
    public static final String KEY_DENSITY = DENSITY;

    /** Scaled density (pixels per sp). */
    public static final String FONT_SCALE = "scaled_density";
    public static final String textScale = FONT_SCALE;
    public static final String fontScale = FONT_SCALE;
    public static final String KEY_SCALED_DENSITY = FONT_SCALE;

    /** Screen width and height in pixels; the height leaves out the status bar. */
    public static final String SCREEN_WIDTH = "screen_width";
    public static final String screenWidth = SCREEN_WIDTH;
    public static final String KEY_SCREEN_WIDTH = SCREEN_WIDTH;
    public static final String KEY_SCREEN_HEIGHT = "screen_height";

    /**
     * Width in pixels of the "no data" popup that opens below the title bar (the width argument of
     * LoadingStateView): the screen width.
     */
    public static final String TITLE_HEIGHT = SCREEN_WIDTH;
    public static final String TOP_OFFSET = TITLE_HEIGHT;
    public static final String STATE_VIEW_OFFSET = TITLE_HEIGHT;
    public static final String LAYOUT_OFFSET = TITLE_HEIGHT;

    private PreferenceKeys() {
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}

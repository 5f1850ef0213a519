package com.rensavia.rensavia.utils.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.rensavia.rensavia.utils.ScreenHelper;

/**
 * 基礎LinearLayout：建立時備妥context、尺寸換算與偏好設定。
 */
public class BaseLinearLayout extends LinearLayout {

    public Context context;
    public Context context2;
    public ScreenHelper helper;
    public ScreenHelper helper2;
    public ScreenHelper screen;
    public ScreenHelper screen2;
    public ScreenHelper screenUtil;
    public ScreenHelper densityHelper;
    public ScreenHelper dimenUtils;
    public SharedPreferences preferences;
    public SharedPreferences preferences2;
    /** This view itself, as the container that subclasses fill. */
    public BaseLinearLayout root = this;

    public BaseLinearLayout(Context context) {
        super(context);
        // the views built in code on this one stack their parts top to bottom unless they set otherwise
        setOrientation(VERTICAL);
        init(context);
    }

    public BaseLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        context2 = context;
        helper = new ScreenHelper(context);
        helper2 = helper;
        screen = helper;
        screen2 = helper;
        screenUtil = helper;
        densityHelper = helper;
        dimenUtils = helper;
        preferences = helper.getPreferences();
        preferences2 = preferences;
    }

    public void addViews(View... views) {
        for (View view : views) {
            addView(view);
        }
    }
}

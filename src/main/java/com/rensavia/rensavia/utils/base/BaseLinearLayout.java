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

    protected Context context;
    protected Context context2;
    protected ScreenHelper helper;
    protected ScreenHelper helper2;
    protected ScreenHelper screen;
    protected ScreenHelper screen2;
    protected ScreenHelper screenUtil;
    protected ScreenHelper densityHelper;
    protected SharedPreferences preferences;
    protected SharedPreferences preferences2;
    /** This view itself, as the container that subclasses fill. */
    protected BaseLinearLayout root = this;

    public BaseLinearLayout(Context context) {
        super(context);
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
        preferences = helper.getPreferences();
        preferences2 = preferences;
    }

    public void addViews(View... views) {
        for (View view : views) {
            addView(view);
        }
    }
}

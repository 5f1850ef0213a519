package com.rensavia.rensavia.utils.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.rensavia.rensavia.utils.ScreenHelper;

/**
 * 基礎RelativeLayout：建立時備妥context、尺寸換算與偏好設定。
 */
public class BaseRelativeLayout extends RelativeLayout {

    public Context context;
    public Context context2;
    public ScreenHelper helper;
    public ScreenHelper helper2;
    public ScreenHelper screen;
    public ScreenHelper screen2;
    public ScreenHelper screenUtil;
    public ScreenHelper densityHelper;
    public SharedPreferences preferences;
    public SharedPreferences preferences2;
    /** This view itself, as the container that subclasses fill. */
    public BaseRelativeLayout root = this;
    /** The size of the last measure pass. */
    public int measuredWidth;
    public int measuredHeight;

    public BaseRelativeLayout(Context context) {
        super(context);
        init(context);
    }

    public BaseRelativeLayout(Context context, AttributeSet attrs) {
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

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
    }
}

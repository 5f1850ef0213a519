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
    protected BaseRelativeLayout root = this;
    /** The size of the last measure pass. */
    protected int measuredWidth;
    protected int measuredHeight;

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

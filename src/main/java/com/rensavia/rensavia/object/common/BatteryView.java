/*
 * Shows one battery icon whose image LearnerUtils.getBatteryIcon picks from a level, and dims the
 * view to quarter opacity for -1, the no-value state set at construction and by reset. The icon
 * fills the view when it has a set size and falls back to fixed helper.dpInt sizes when the view
 * wraps its content.
 */
package com.rensavia.rensavia.object.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.base.BaseRelativeLayout;

public class BatteryView extends BaseRelativeLayout {
    private ImageView batteryIcon;

    public BatteryView(Context context) {
        super(context);
        init();
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void applySize(ViewGroup.LayoutParams lp) {
        ViewGroup.LayoutParams icoLp = batteryIcon.getLayoutParams();

        // Any explicit size, MATCH_PARENT included, makes the icon fill the padded area; only
        // WRAP_CONTENT uses the fixed 18 by 36 sizes.
        if (lp.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
            icoLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            icoLp.width = helper.dpInt(18);
        }

        if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            icoLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            icoLp.height = helper.dpInt(36);
        }
    }

    private void init() {
        setPadding(helper.dpInt(5), helper.dpInt(5), helper.dpInt(5), helper.dpInt(5));

        batteryIcon = new ImageView(context);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        addView(batteryIcon, lp);

        // lp is the icon's own params, so this first pass sees WRAP_CONTENT on both axes and gives
        // the icon its fixed size.
        applySize(lp);

        reset();
    }

    public void reset() {
        setBatteryValue(-1);
    }

    public void setBatteryValue(int val) {
        setAlpha(val == -1 ? 0.25f : 1f);

        batteryIcon.setImageResource(LearnerUtils.getBatteryIcon(val));
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);

        // Resizes the icon each time the owner sets new params on this view.
        applySize(params);
    }
}

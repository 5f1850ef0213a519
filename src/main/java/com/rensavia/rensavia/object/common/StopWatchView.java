/*
 * Draws a stopwatch from two stacked images, a dial and a pointer, inside an inner container, and
 * turns the pointer in 45 degree steps for a value from -3 to 3. Any other value, and NaN through
 * the float overload, becomes 4, which dims the view to quarter opacity as the no-value state set
 * at construction and by reset. applySize sizes the container from the outer layout params and
 * pads the pointer in proportion.
 */
package com.rensavia.rensavia.object.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.base.BaseRelativeLayout;

public class StopWatchView extends BaseRelativeLayout {
    private RelativeLayout container;
    private ImageView pointerView;

    public StopWatchView(Context context) {
        super(context);
        init();
    }

    public StopWatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void applySize(ViewGroup.LayoutParams lp) {
        ViewGroup.LayoutParams coreLp = container.getLayoutParams();

        if (lp.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
            coreLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            coreLp.width = helper.dpInt(36);
        }

        if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            coreLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            coreLp.height = helper.dpInt(36);
        }

        // A quarter of the container width: a wrap width of helper.dpInt(36) gives a quarter of
        // that, while MATCH_PARENT (-1) truncates to 0 and takes the helper.dpInt(10) fallback.
        int padding = (int) (coreLp.width * 0.25f);

        if (padding == 0) {
            padding = helper.dpInt(10);
        }

        pointerView.setPadding(padding, padding, padding, padding);
    }

    private void init() {
        setPadding(helper.dpInt(5), helper.dpInt(5), helper.dpInt(5), helper.dpInt(5));

        container = new RelativeLayout(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(container, lp);

        ImageView allIcon = new ImageView(context);
        RelativeLayout.LayoutParams allIconLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        allIcon.setImageResource(R.mipmap.ico_stopwatch_all);
        container.addView(allIcon, allIconLp);

        pointerView = new ImageView(context);
        RelativeLayout.LayoutParams pointerLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        pointerView.setImageResource(R.mipmap.ico_stopwatch_pointer);
        container.addView(pointerView, pointerLp);

        applySize(lp);

        reset();
    }

    public void reset() {
        setStopWatchValue(4);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);

        applySize(params);
    }

    public void setStopWatchValue(float val) {
        // The cast truncates toward zero, so 2.7 gives 2 and -2.7 gives -2.
        setStopWatchValue((int) (Float.valueOf(val).isNaN() ? 4 : val));
    }

    public void setStopWatchValue(int val) {
        // values outside -3..3 mean "no value"
        if (-3 > val || val > 3) {
            val = 4;
        }

        setAlpha(val == 4 ? 0.25f : 1f);

        // -3..3 maps to -135..135 degrees, e.g. 2 turns 90 degrees; the no-value 4 turns the
        // pointer 180.
        pointerView.setRotation(val * 45f);
    }
}

/*
 * LinearLayout that reports each touch it receives to an optional OnTouchEventListener before
 * handling the touch normally.
 */
package com.rensavia.rensavia.object;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.talrevex.graphview.OnTouchEventListener;

public class HeaderLayoutView extends LinearLayout {

    private OnTouchEventListener touchListener;

    public HeaderLayoutView(Context context, AttributeSet attrs) {

        super(context, attrs);

    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // Events go to the listener as user-made with index -1, then still reach LinearLayout's
        // own handling, so the listener observes them but cannot consume them.
        if (touchListener != null) {

            final boolean byUser = true;

            touchListener.onEvent(byUser, -1, e);

        }

        return super.onTouchEvent(e);

    }

    public void setOnTouchEventListener(OnTouchEventListener listener) {

        this.touchListener = listener;

    }

}

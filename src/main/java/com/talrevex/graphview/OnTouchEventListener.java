package com.talrevex.graphview;

import android.view.MotionEvent;

/**
 * isTouch is true for events from a chart's own onTouchEvent (index -1) and false when a list row
 * at index shows or hides its frame.
 */
public interface OnTouchEventListener {
    void onEvent(boolean isTouch, int index, MotionEvent event);
}

package com.talrevex.graphview;

import android.content.Context;

/**
 * Vertical layout manager for a list of charts. Scrolling is switched off while a chart in it
 * shows its cross line, so dragging moves the line instead of the list.
 */
public class CrossLayoutManager extends BaseLinearLayoutManager {

    public CrossLayoutManager(Context context) {
        super(context);
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }
}

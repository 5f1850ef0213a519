/*
 * Extends the RecyclerView linear layout with a flag that stops user scrolling while still letting
 * programmatic smooth scrolls finish, and turns off predictive item animations. Layout passes and
 * vertical scrolling run inside try blocks, so an exception there is printed instead of thrown.
 */
package com.talrevex.graphview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class BaseLinearLayoutManager extends LinearLayoutManager {

    /**
     * False blocks the user's scrolling on both axes; a smooth scroll the code starts (a tab
     * bringing its page) still runs. True still allows only the axis the orientation permits.
     */
    public boolean scrollEnabled = true;

    public BaseLinearLayoutManager(Context context) {
        super(context);
    }

    public BaseLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public BaseLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // Returning false makes RecyclerView skip the extra pre-layout pass it would otherwise run
        // to animate items moving in and out.
        return false;
    }

    @Override
    public boolean canScrollHorizontally() {
        return (scrollEnabled || isSmoothScrolling()) && super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        return (scrollEnabled || isSmoothScrolling()) && super.canScrollVertically();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            return super.scrollVerticallyBy(dy, recycler, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception; reporting 0 pixels scrolled tells the RecyclerView that
        // nothing moved.
        return 0;
    }
}

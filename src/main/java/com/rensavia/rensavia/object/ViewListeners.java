package com.rensavia.rensavia.object;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rensavia.rensavia.object.listener.ThrottledRefreshListener;

/**
 * View listeners grouped under one name, each a form of a listener in object.listener.
 */
public final class ViewListeners {

    private ViewListeners() {
    }

    /**
     * Pull-to-refresh listener: a pull within 3000 ms of the last one that got through is dropped,
     * and the spinner is stopped on every pull.
     */
    public abstract static class RefreshListener extends ThrottledRefreshListener {

        public RefreshListener(SwipeRefreshLayout refreshLayout) {
            super(refreshLayout);
        }

        public abstract void doRefresh();

        @Override
        public void onThrottledRefresh() {
            doRefresh();
        }
    }
}

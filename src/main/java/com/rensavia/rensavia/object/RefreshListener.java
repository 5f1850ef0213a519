package com.rensavia.rensavia.object;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rensavia.rensavia.object.listener.ThrottledRefreshListener;

/**
 * Pull-to-refresh listener of the list pages: a pull within 3000 ms of the last one that got
 * through is dropped, and the spinner is stopped on every pull.
 */
public abstract class RefreshListener extends ThrottledRefreshListener {

    public RefreshListener(SwipeRefreshLayout refreshLayout) {
        super(refreshLayout);
    }

    public abstract void onPullRefresh();

    @Override
    public void onThrottledRefresh() {
        onPullRefresh();
    }
}

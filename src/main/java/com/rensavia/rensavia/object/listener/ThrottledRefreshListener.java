/*
 * Swipe-to-refresh listener that runs onThrottledRefresh at most once per 3000 ms.
 */
package com.rensavia.rensavia.object.listener;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public abstract class ThrottledRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
	private long lastRefreshTime = 0;
	private SwipeRefreshLayout refreshLayout;

	public ThrottledRefreshListener(SwipeRefreshLayout refreshLayout) {
		this.refreshLayout = refreshLayout;
	}

	private int delayMs = 3000;

	public abstract void onThrottledRefresh();

	@Override
	public void onRefresh() {
		if (refreshLayout != null) {
			// The spinner is stopped on every pull, whether the refresh is dropped or not, so no
			// spinner stays up for a dropped pull.
			refreshLayout.setRefreshing(false);
		}
		if (System.currentTimeMillis() - lastRefreshTime > delayMs) {
			lastRefreshTime = System.currentTimeMillis();
			onThrottledRefresh();
		}
	}
}

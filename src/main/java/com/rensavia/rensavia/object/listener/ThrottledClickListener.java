/*
 * Click listener that throttles taps by wall-clock time. It keeps an optional Context only to show
 * a countdown dialog for dropped clicks, and only when the window is exactly 60000 ms.
 */
package com.rensavia.rensavia.object.listener;

import android.content.Context;
import android.view.View;

import app.ui.DialogHelper;
import com.rensavia.rensavia.R;

/**
 * Runs onDebouncedClick at most once per delayMs window; clicks inside the window are dropped.
 */
public abstract class ThrottledClickListener implements View.OnClickListener {
	private long lastClickTime = 0;
	private int delayMs = 1500;
	private Context context;

	public ThrottledClickListener(int delayMs) {
		this.delayMs = delayMs;
	}

	public ThrottledClickListener(Context context, int delayMs) {
		this.context = context;
		this.delayMs = delayMs;
	}

	/**
	 * When blnDefaultPeriod is true, the window starts at construction, so clicks in the first
	 * delayMs are dropped. It is unboxed, so a null throws.
	 */
	public ThrottledClickListener(Context context, int delayMs, Boolean blnDefaultPeriod) {
		this.context = context;
		this.delayMs = delayMs;
		if (blnDefaultPeriod)
			lastClickTime = System.currentTimeMillis();
	}

	public abstract void onDebouncedClick(View v);

	public void setLastClickTime(long lastClickTime) {
		this.lastClickTime = lastClickTime;
	}

	@Override
	public void onClick(View v) {
		// Math.abs makes a lastClickTime in the future, for example one set through
		// setLastClickTime, count by its distance from now as well.
		long clickTime = Math.abs(System.currentTimeMillis() - lastClickTime);
		if (clickTime > delayMs) {
			lastClickTime = System.currentTimeMillis();
			onDebouncedClick(v);
		} else if (delayMs == 60000 && context != null) {
			DialogHelper dialog = new DialogHelper();
			dialog.showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null,
					"請等待" + (delayMs - (int) (System.currentTimeMillis() - lastClickTime)) / 1000 + "秒");
		}
	}
}

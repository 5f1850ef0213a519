/*
 * Turns raw touches into two gestures for onGestureEvent: -1 for a release, throttled by delayMs
 * the same way as the click listener, and 987 for a press held for holdMs. trackTouch remembers,
 * for the most recent view, the last action and how many times in a row it came. ACTION_DOWN
 * starts a background thread that sleeps holdMs. It then fires 987 on the UI thread only if that
 * state is still a single DOWN on the same view. The volatile fields are shared between onTouch on
 * the UI thread and that sleeping thread.
 */
package com.rensavia.rensavia.object.listener;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import app.ui.DialogHelper;
import com.rensavia.rensavia.R;
import com.project.object.tag.TagUtils;

public abstract class TouchGestureListener implements View.OnTouchListener {
	private long lastTouchTime = 0;
	private int delayMs = 1500;
	private int holdMs = 1000;
	private Context context;
	private volatile int expectedAction = MotionEvent.ACTION_CANCEL;
	private volatile int actionCount = 0;
	private TouchPoint touchPoint = new TouchPoint();
	private volatile View touchedView;
	private volatile Thread longPressThread;

	public TouchGestureListener(Context context, int delayMs) {
		init(context, delayMs);
	}

	public TouchGestureListener(Context context, int delayMs, int holdMs) {
		this.holdMs = holdMs;
		init(context, delayMs);
	}

	/**
	 * The touch counts as in place when both axes moved less than 30 dp from the down point.
	 */
	private boolean isWithinTouchSlop(MotionEvent event) {
		if (Math.abs(event.getX() - touchPoint.x) < TagUtils.dpToPx(context, 30)
				&& Math.abs(event.getY() - touchPoint.y) < TagUtils.dpToPx(context, 30))
			return true;
		return false;
	}

	private void init(Context context, int delayMs) {
		this.context = context;
		this.delayMs = delayMs;
	}

	/**
	 * Moves within the slop are skipped, so a finger wobbling in place keeps the DOWN state alive,
	 * while a larger move replaces it and cancels the pending long press. Example: DOWN then a 5
	 * dp MOVE leaves DOWN with count 1, so 987 fires. DOWN then a 40 dp MOVE records MOVE, and it
	 * does not fire.
	 */
	private void trackTouch(View v, MotionEvent event) {
		if (MotionEvent.ACTION_MOVE == event.getAction() && isWithinTouchSlop(event)) {
			return;
		}

		if (touchedView != v) {
			touchedView = v;
			// Forgetting the thread lets the next DOWN start a new one. The old thread still wakes
			// up, but it fails its touchedView check.
			longPressThread = null;
			expectedAction = MotionEvent.ACTION_CANCEL;
			actionCount = 0;
		}

		if (expectedAction == event.getAction()) {
			++actionCount;
		} else {
			expectedAction = event.getAction();
			actionCount = 1;
		}
	}

	// 按下後等待 holdMs，若仍只有這一次按下則在 UI 執行緒觸發長按 (987)
	private class LongPressRunnable implements Runnable {
		final View view;
		final MotionEvent event;

		LongPressRunnable(View v, MotionEvent event) {
			view = v;
			this.event = event;
		}

		@Override
		public void run() {

			try {
				// The cast needs context to be an Activity. Any exception here, including a failed
				// cast, is swallowed, and no long press fires.
				Thread.sleep(holdMs);
				if (expectedAction == MotionEvent.ACTION_DOWN && actionCount == 1 && touchedView == view
						&& context != null) {
					((Activity) context).runOnUiThread(new LongPressUiRunnable());
				}
			} catch (Exception e) {
			}

			synchronized (TouchGestureListener.this) {
				// The field is cleared only if it still holds this thread, so a newer thread
				// started after a view switch is not forgotten.
				if (longPressThread == Thread.currentThread())
					longPressThread = null;
			}
		}

		private class LongPressUiRunnable implements Runnable {
			@Override
			public void run() {
				onGestureEvent(view, event, 987);
			}
		}
	}

	private class TouchPoint {
		float x;
		float y;
	}

	public boolean onTouchDown(View v, MotionEvent event) {
		TouchPoint point = touchPoint;
		point.x = event.getX();
		point.y = event.getY();

		synchronized (this) {
			// At most one long-press thread is pending at a time: a second DOWN while one is
			// sleeping starts none.
			if (longPressThread == null) {
				longPressThread = new Thread(new LongPressRunnable(v, event));
				longPressThread.start();
			}
		}

		return false;
	}

	public abstract void onGestureEvent(View v, MotionEvent event, int gesture);

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		trackTouch(v, event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onTouchDown(v, event);
			break;
		case MotionEvent.ACTION_UP:
			long clickTime = System.currentTimeMillis() - lastTouchTime;
			if (clickTime > delayMs) {
				lastTouchTime = System.currentTimeMillis();
				onGestureEvent(v, event, -1);
			} else if (delayMs == 60000 && context != null) {
				DialogHelper dialog = new DialogHelper();
				dialog.showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null,
						"請等待" + (delayMs - (int) (System.currentTimeMillis() - lastTouchTime)) / 1000 + "秒");
			}
			return false;
		}
		return true;
	}
}

/*
 * Tracks RecyclerView adapter positions that wait for a value for each key. enqueue records the
 * adapter and position the first time a key is seen and queues the key. A Handler then drains the
 * queue, calling the subclass's onEvent for each key in order. When the subclass later calls
 * putValue, the value is stored and the registered positions are refreshed. processPending
 * separately reports the head of pendingKeys to onEvent with action 321.
 */
package com.rensavia.rensavia.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import androidx.recyclerview.widget.RecyclerView;

import com.rensavia.rensavia.domain.ItemCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reports each new key once to onEvent with action 123. When putValue stores a value,
 * item.adapter.notifyItemChanged is called on the UI thread for every position registered under that key.
 */
public abstract class KeyedItemCallRegistry<K, T> {

	/**
	 * Non-null while a drain is scheduled or running; keys enqueued during that time join the same
	 * drain instead of scheduling another.
	 */
	private Handler handler;
	private List<K> pendingKeys = new ArrayList<>();
	private List<K> queue = new ArrayList<>();
	private Map<K, List<ItemCall>> callsByKey = new HashMap<>();
	private Map<K, T> valuesByKey = new HashMap<>();
	private Context context;

	public KeyedItemCallRegistry(Context context) {
		this.context = context;
	}

	public abstract void onEvent(int action, K key);

	public synchronized Map<K, T> getValues() {
		return valuesByKey;
	}

	public synchronized void putValue(K key, T value) {
		valuesByKey.put(key, value);
		notifyCalls(key, value);
	}

	private synchronized void notifyKey(K key) {
		onEvent(123, key);
	}

	public synchronized void processPending() {
		if (pendingKeys.size() > 0) {
			finishProcessing(pendingKeys.get(0));
		}
	}

	/**
	 * Register the adapter position for the key and queue the key for processing.
	 */
	public synchronized void enqueue(RecyclerView.Adapter adapter, int position, K key) {
		// Any key already in callsByKey is ignored, so a second adapter or position for a known
		// key is never registered; keys that LearnerUtils.isEmptyValue flags are also skipped.
		if (LearnerUtils.isEmptyValue(key) || callsByKey.containsKey(key))
			return;

		registerCall(adapter, position, key);

		if (queue != null) {
			queue.add(key);
		}

		if (handler == null) {
			// new Handler() binds to the calling thread's Looper, so enqueue must be called on a
			// thread that has one, such as the UI thread.
			handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// Runs on the Handler's thread; each key is removed in finally, so an
					// exception from onEvent drops that key and the loop moves on to the next one.
					while (!LearnerUtils.isEmptyValue(queue)) {
						try {
							notifyKey(queue.get(0));
							Thread.sleep(0);
						} catch (Exception ex) {
						} finally {
							queue.remove(0);
						}
					}
					// Cleared so the next enqueue after the drain schedules a fresh run.
					handler = null;
				}
			}, 0);
		}
	}

	private synchronized void registerCall(RecyclerView.Adapter adapter, int position, K key) {
		// The list is created even when adapter is null, which still marks the key as seen for
		// enqueue's duplicate check.
		if (callsByKey.get(key) == null) {
			callsByKey.put(key, new ArrayList<ItemCall>());
		} else {
			List<ItemCall> itemCalls = callsByKey.get(key);
			for (ItemCall c : itemCalls) {
				if (c.adapter == adapter && c.position == position)
					return;
			}
		}
		if (adapter != null) {
			ItemCall c = new ItemCall();
			c.adapter = adapter;
			c.position = position;
			List<ItemCall> list = callsByKey.get(key);
			list.add(c);
			callsByKey.put(key, list);
		}
	}

	private synchronized void finishProcessing(K key) {
		if (pendingKeys.size() > 0) {
			// Removes the head, the same key processPending passed in, before reporting it with
			// action 321.
			pendingKeys.remove(0);
			onEvent(321, key);
		}
	}

	public void notifyCalls(final K key, final Object value) {
		List<ItemCall> itemCalls = callsByKey.get(key);
		if (itemCalls == null)
			return;

		for (int i = 0; i < itemCalls.size(); i++) {
			final ItemCall item = itemCalls.get(i);

			if (item == null) {
				// A null item, or an adapter with no items, ends the whole loop, so later
				// positions for that key are not refreshed.
				return;
			} else if (item.adapter == null || item.adapter.getItemCount() == 0) {
				return;
			}

			((Activity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// value is passed as the change payload, so the adapter's payload-aware
					// onBindViewHolder receives it.
					item.adapter.notifyItemChanged(item.position, value);
				}
			});
		}
	}
}

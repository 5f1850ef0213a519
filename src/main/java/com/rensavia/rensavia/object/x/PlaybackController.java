/*
 * Replays timestamped trade lines against a clock on two background threads and reports each event
 * through PlaybackListener on the Handler's thread. start's thread feeds lines up to the start
 * time into a KBarAggregator, sends it as one 歷史 event and queues the later lines. startTimer's
 * thread advances the calendar one second per tick and releases due lines as 即時 events. Each
 * thread runs only while its field still points to it, so nulling the field ends that thread.
 */
package com.rensavia.rensavia.object.x;

import android.os.Handler;

import com.google.gson.Gson;
import com.rensavia.rensavia.domain.ItemPriceDepth;
import com.rensavia.rensavia.domain.ItemStockPrice;
import com.rensavia.rensavia.object.stock.KBarAggregator;
import com.rensavia.rensavia.utils.LearnerUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class PlaybackController {

	enum EventType {
		時序, 歷史, 即時, 五檔
	};

	Calendar calendar = Calendar.getInstance();

	/**
	 * Both threads use this formatter, and SimpleDateFormat keeps mutable state, so each use locks
	 * on it.
	 */
	SimpleDateFormat spFormat = new SimpleDateFormat("yyyyMMddkkmmss");

	Thread mainThread;
	Thread timerThread;

	PlaybackListener chart;

	List<String> pendingMatches = new ArrayList<>();

	/**
	 * Bound to the Looper of the thread that constructs the controller, so listener calls run on
	 * that thread.
	 */
	Handler handler = new Handler();

	public interface PlaybackListener {
		void onTick(String currentTime, Calendar calendar);
		void onMatch(String match);
		void onKBar(KBarAggregator kBarAggregator);
		void onDepth(ItemPriceDepth depth);
	}

	boolean paused = false;

	private void clearThreads() {
		chart = null;
		mainThread = null;
		timerThread = null;
	}

	/**
	 * Events are dropped once clearThreads has nulled the listener. 時序 and 歷史 also send a depth
	 * built from fixed JSON, with each amount replaced by a random value from 0 to 9998.
	 */
	private void dispatch(EventType eventType, Object data) {
		if (chart == null) {
			return;
		}
		ItemStockPrice itemStockPrice; ItemPriceDepth pd;

		switch (eventType) {
			case 時序:{
				Calendar snapshot = (Calendar) data;
				String currentTime;
				synchronized (spFormat) {
					currentTime = spFormat.format(snapshot.getTime());
				}
				chart.onTick(currentTime, snapshot);

				// 五檔 dummy data
				Gson gson = new Gson();
				String dummyStockPriceContent = "{\"content\":\"{\\\"symbol\\\":\\\"2330\\\",\\\"type\\\":1,\\\"depthBuy\\\":\\\"524.00,17,523.00,102,522.00,264,521.00,72,520.00,415\\\",\\\"depthSell\\\":\\\"525.00,918,526.00,1625,527.00,981,528.00,425,529.00,170\\\"}\"}";
				itemStockPrice = gson.fromJson(dummyStockPriceContent, ItemStockPrice.class);
				pd = gson.fromJson(itemStockPrice.content, ItemPriceDepth.class);

				LearnerUtils.parsePriceDepth(pd);

				for (int i = 0; i < pd.amountsBuy.size(); i++) {
					pd.amountsBuy.set(i, String.valueOf(new Random().nextInt(9999)));
					pd.amountsSell.set(i, String.valueOf(new Random().nextInt(9999)));
				}

				chart.onDepth(pd);
			}; break;

			case 即時:{
				chart.onMatch((String) data);
			}; break;

			case 歷史: {
				chart.onKBar((KBarAggregator) data);

				// 五檔 dummy data
				Gson gson = new Gson();
				String dummyStockPriceContent = "{\"content\":\"{\\\"symbol\\\":\\\"2330\\\",\\\"type\\\":1,\\\"depthBuy\\\":\\\"524.00,17,523.00,102,522.00,264,521.00,72,520.00,415\\\",\\\"depthSell\\\":\\\"525.00,918,526.00,1625,527.00,981,528.00,425,529.00,170\\\"}\"}";
				itemStockPrice = gson.fromJson(dummyStockPriceContent, ItemStockPrice.class);
				pd = gson.fromJson(itemStockPrice.content, ItemPriceDepth.class);

				LearnerUtils.parsePriceDepth(pd);

				for (int i = 0; i < pd.amountsBuy.size(); i++) {
					pd.amountsBuy.set(i, String.valueOf(new Random().nextInt(9999)));
					pd.amountsSell.set(i, String.valueOf(new Random().nextInt(9999)));
				}

				chart.onDepth(pd);
			}; break;

			case 五檔:{
				// 空值
				chart.onDepth(null);
			}; break;
		}
	}

	private Date parseTime(String text) throws ParseException {
		synchronized (spFormat) {
			return spFormat.parse(text);
		}
	}

	private void postEvent(EventType eventType, Object data) {
		handler.post(() -> dispatch(eventType, data));
	}

	public void start(boolean paused, List<String> matches, Calendar startTime, PlaybackListener listener) {
		this.paused = paused;

		// The caller's Calendar is kept rather than copied, so the timer's additions move the
		// caller's clock as well.
		calendar = startTime;
		chart = listener;

		mainThread = new Thread() {
			@Override
			public void run() {
				super.run();

				KBarAggregator kBarAggregator = new KBarAggregator();

				for (String line : matches) {
					if (mainThread != this) {
						return;
					}
					try {
						long t = parseTime(line.split(",")[4]).getTime();
						// If the start is 10:00:00, a line stamped 10:00:01 is queued for the
						// timer, while one at 10:00:00 goes into the history.
						if (t > startTime.getTimeInMillis()) {
							// 晚於起始時間的資料留給計時器播放
							pendingMatches.add(line);
							continue;
						}
						kBarAggregator.processMatchLine(line);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				postEvent(EventType.歷史, kBarAggregator);

				if (PlaybackController.this.paused) {
					startTimer();
				}
			}
		};
		mainThread.start();

	}

	public boolean isStopped() {
		return timerThread == null;
	}

	// pause
	public void stopPlayback() {
		timerThread = null;
	}

	public void startTimer() {
		paused = true;

		if (timerThread != null) {
			return;
		}
		timerThread = new Thread() {
			@Override
			public void run() {
				super.run();
				// Stops once the queue is empty or another thread has replaced this one. speed is
				// read again on each tick; at 120 the sleep is (long) 8.33, which is 8 ms.
				while (!LearnerUtils.isEmptyValue(pendingMatches) && (timerThread == this) && true) {
					try {
						// interval control
						long interval = (long) (1000 / speed);
						Thread.sleep(interval);
						calendar.add(Calendar.SECOND, 1);
						// A clone is posted because this thread keeps advancing calendar before
						// the Handler runs the event.
						postEvent(EventType.時序, calendar.clone());

						// 送出時間已到的資料
						while (!LearnerUtils.isEmptyValue(pendingMatches) && (timerThread == this)) {
							String s = pendingMatches.get(0);
							long t = parseTime(s.split(",")[4]).getTime();

							// All due lines go out in order within one tick. The first line still
							// in the future ends the drain.
							if (calendar.getTimeInMillis() >= t) {
								postEvent(EventType.即時, s);
								pendingMatches.remove(0);
							} else {
								break;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// A timer that ran out clears itself so isStopped turns true, but a replaced timer
				// leaves the newer one alone.
				if (timerThread == this) {
					stopPlayback();
				}
			}
		};
		timerThread.start();
	}

	public void stopAll() {
		// The call is posted, so events already queued still reach the listener before it is
		// removed.
		handler.post(() -> clearThreads());
	}

	float speed = 1;

	public void setSpeed(float s) {
		speed = s;
	}
}

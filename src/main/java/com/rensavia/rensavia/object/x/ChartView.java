/*
 * Replays one session of trade lines read from the match.txt asset, from 09:00:00 to 13:30:00, on
 * a StockPriceView with a seek bar, a time label and five buttons. The clock lives in calendar and
 * the parsed lines in matches. startPlayback clamps the clock, replaces any running
 * PlaybackController and hands it both; that controller's timer then advances this same calendar
 * object. Its callbacks feed the chart, the price text and the time display. Every control ends by
 * moving the clock or changing speed and then restarting playback.
 */
package com.rensavia.rensavia.object.x;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.rensavia.rensavia.domain.ItemPriceDepth;
import com.rensavia.rensavia.object.stock.KBarAggregator;
import com.rensavia.rensavia.object.stock.StockPriceView;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.base.BaseLinearLayout;
import com.rensavia.rensavia.utils.base.BaseRelativeLayout;
import com.rensavia.rensavia.utils.base.ChainableTextView;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.starwave_meta.params.RFStockPrice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChartView extends BaseRelativeLayout implements View.OnClickListener {
	// 在布局中要 add「StockPriceView」
	public ChainableTextView priceText;
	public ChainableTextView timeText;
	public StockPriceView chart;
	public Button timeButton, speedButton, playButton, back5Button, forward5Button;

	@Override
	public void onClick(View v) {
		// Buttons are told apart by their current label, not by which object they are, so the play
		// button matches "暫停" or "播放" depending on state. Renaming a label means changing its case
		// as well.
		if (v instanceof android.widget.Button) {
			Button b = (Button) v;
			String t = b.getText().toString();
 
			switch (t) {
				case "時間": {
					TimePickerDialog.OnTimeSetListener cb = new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hour, int mins) {
							// Hours before 9 are raised to 9 while the minutes are kept, so 08:40
							// becomes 09:40. Times past 13:30 are left for clampTime in
							// startPlayback to handle.
							if (hour < 9) {
								hour = 9;
							}
							calendar.set(Calendar.DAY_OF_MONTH, 28); // 2020/12/28
							calendar.set(Calendar.HOUR_OF_DAY, hour);
							calendar.set(Calendar.MINUTE, mins);
							calendar.set(Calendar.SECOND, 0);

							startPlayback(true);
						}
					};
					new TimePickerDialog(context, cb, 9, 0, false).show();
				}; return;

				case "速度": {
					DialogInterface.OnClickListener c = (dialog, index) -> onSpeedSelected(dialog, index);
					AlertDialog d = new AlertDialog.Builder(context).setSingleChoiceItems(speeds, speedIndex, c).show();
				}; return;

				case  "暫停": {
					playback.stopPlayback();
					b.setText("播放");
				}; return;

				case "播放": {
					startPlayback(true);
					b.setText("暫停");
				}; return;

				// Both step cases break to the startPlayback(true) below, which clamps first. From
				// 09:02:30, 5分前 gives 08:57:00, raised to 09:00:00; from 13:28:10, 5分後 gives
				// 13:33:00, lowered to 13:30:00.
				case "5分前": {
					calendar.add(Calendar.MINUTE, -5);
					calendar.set(Calendar.SECOND, 0);
					if ("暫停".equals(playButton.getText().toString())) {
					} else {
					}
				}; break;

				case "5分後": {
					if ("暫停".equals(playButton.getText().toString())) {
					} else {
					}
					calendar.add(Calendar.MINUTE, 5);
					calendar.set(Calendar.SECOND, 0);
				}; break;

				default:
					return;
			}
			startPlayback(true);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// initialize ++
	//
	////////////////////////////////////////////////////////////////////////////////////////////////

	Calendar calendar = Calendar.getInstance();
	/**
	 * Trade lines kept in file order. The timer stops draining at the first line still in the
	 * future, so the lines must be in ascending time.
	 */
	List<String> matches = new ArrayList<>();

	public ChartView(Context context) {
		super(context);
		init();
	}

	private void init() {
		root.addView(getLayout());

		int testYear = 2020;
		calendar.set(Calendar.YEAR, testYear);
		int testMonth = 11;
		calendar.set(Calendar.MONTH, testMonth);
		int testDay = 28;
		calendar.set(Calendar.DAY_OF_MONTH, testDay);
		calendar.set(Calendar.HOUR_OF_DAY, 9);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);

		loadMatches();
	}

	private LinearLayout getLayout() {
		LinearLayout root1 = new LinearLayout(context);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		root1.setBackgroundColor(Color.BLACK);
		root1.setLayoutParams(lp);
		root1.setOrientation(LinearLayout.VERTICAL);

		priceText = new ChainableTextView(context);
		ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		priceText.withLayoutParams(lp1);
		priceText.withTextColor(Color.WHITE);
		priceText.withTextSize(12);
		priceText.withMinLines(3);

		BaseLinearLayout buttonsLayout = new BaseLinearLayout(context);
		LinearLayout.LayoutParams buttonsLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		{
			buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);

			timeButton = new Button(context);
			timeButton.setText("時間");

			speedButton = new Button(context);
			speedButton.setText("速度");

			playButton = new Button(context);
			playButton.setText("播放");

			back5Button = new Button(context);
			back5Button.setText("5分前");

			forward5Button = new Button(context);
			forward5Button.setText("5分後");

			buttonsLayout.addViews(timeButton, speedButton, playButton, back5Button, forward5Button);

			timeButton.setOnClickListener(this);
			speedButton.setOnClickListener(this);
			playButton.setOnClickListener(this);
			back5Button.setOnClickListener(this);
			forward5Button.setOnClickListener(this);
		}

		seekBar = new SeekBar(context);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp2.weight = 1;
		// 16200 is the window in seconds, 4.5 hours from 09:00:00 to 13:30:00, with one progress
		// step per second.
		seekBar.setMax(16200);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// updateTimeDisplay moves the bar with fromUser false, and those changes are
				// ignored here. Without this check, every tick would restart playback.
				if (!fromUser) {
					return;
				}
				// Maps progress back to a clock time. 5025 gives hour 10, minute (5025 - 3600) /
				// 60 = 23 and second 45, so 10:23:45; 16200 gives 13:30:00.
				int newHour = 9 + (progress / 3600);
				int newMin = (progress - ((newHour - 9) * 3600)) / 60;
				int newSec = (progress) % 60;

				// Playback is rebuilt only when the hour or minute changes, so a drag within one
				// minute does not restart it. The false flag leaves the new timer stopped until
				// onStopTrackingTouch.
				if (newHour != calendar.get(Calendar.HOUR_OF_DAY) ||
						newMin != calendar.get(Calendar.MINUTE)) {
					calendar.set(Calendar.HOUR_OF_DAY, newHour);
					calendar.set(Calendar.MINUTE, newMin);
					calendar.set(Calendar.SECOND, newSec);

					startPlayback(false);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Touching the bar pauses whichever controller is current. Releasing it starts the
				// timer of the controller the last drag created.
				if (playback != null) {
					playback.stopPlayback();
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (playback != null) {
					playback.startTimer();
				}
			}
		});

		LinearLayout ll1 = new LinearLayout(context);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ll1.setOrientation(LinearLayout.HORIZONTAL);

		timeText = new ChainableTextView(context);
		timeText.withLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		timeText.withTextSize(12);
		timeText.withTextColor(Color.WHITE);
		timeText.withText("09:00:00 / 13:30:00");

		chart = new StockPriceView(context);
		LinearLayout.LayoutParams rvlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rvlp.weight = 1;

		ll1.addView(seekBar, lp2);
		ll1.addView(timeText);

		root1.addView(chart, rvlp);
		root1.addView(ll1, p);
		root1.addView(buttonsLayout, buttonsLp);
		root1.addView(priceText);

		return root1;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// initialize --
	//
	////////////////////////////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// internal ++
	//
	////////////////////////////////////////////////////////////////////////////////////////////////

	String[] speeds = new String[]{"0.5", "1", "2", "5", "20", "60", "120"};

	/**
	 * Each simulated second sleeps 1000 / speed ms, so "5" gives 200 ms and "0.5" gives 2000 ms.
	 * The choice reaches a running controller at once and every later startPlayback.
	 */
	private void onSpeedSelected(DialogInterface dialog, int index) {
		this.speedIndex = index;
		dialog.cancel();

		if (playback != null) {
			playback.setSpeed(Float.valueOf(speeds[speedIndex]));
		}
	}

	int speedIndex = 1;

	/**
	 * Shows the clock as zero-padded HH:mm:ss and sets the bar to seconds since 09:00. For
	 * 10:05:07 the text is "10:05:07 / 13:30:00" and the progress is 3907.
	 */
	private void updateTimeDisplay() {
		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);

		timeText.setText((hourOfDay < 10 ? "0" : "") + hourOfDay + ":" +
				(minute < 10 ? "0" : "") + minute + ":" +
				(second < 10 ? "0" : "") + second + " / 13:30:00");

		hourOfDay = hourOfDay - 9;
		seekBar.setProgress(hourOfDay * 3600 + minute * 60 + second);
	}


	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// playback ++
	//
	////////////////////////////////////////////////////////////////////////////////////////////////

	String lastTick;
	PlaybackController playback;

	/**
	 * A null aggregator is dropped; otherwise the redraw is queued on the chart's message queue
	 * through post.
	 */
	private void postStockData(KBarAggregator kBarAggregator) {
		if (kBarAggregator == null) {
			return;
		}
		chart.post(() -> showStockData(kBarAggregator));
	}

	private void showStockData(KBarAggregator kBarAggregator) {
		// Only the latest trade line is shown, and an empty list leaves the earlier text in place.
		List<String> match = kBarAggregator.getPriceMatch().match;
		if (!LearnerUtils.isEmptyValue(match)) {
			priceText.setText("\n" + match.get(match.size() - 1));
		}
		chart.setExpectedValueData(kBarAggregator.getVwap().priceChart);
		chart.setTrendViewData((ItemOwlData) kBarAggregator.getOwlData().get(1));
		chart.updatePercentDraw(kBarAggregator.getVolumeStats().buyVolume,
				kBarAggregator.getVolumeStats().sellVolume,
				kBarAggregator.getVolumeStats().totalVolume);

		Gson gson = new Gson();
		String dummyRFStockPrice = "{\"symbol\":\"2330\",\"type\":0,\"name\":\"台積電\",\"exchange\":\"TWSE\",\"bullBearRefPx\":\"562.00,460.00,511.00\",\"match\":\"515.00,121,19038,512.00,20201228143000,514.00,515.00\",\"tradingSession\":2,\"seq\":-1,\"dayHighLow\":\"515.00,509.00\"}";
		// The price header is rebuilt from this fixed JSON on every redraw, passing through
		// parseStockPrice before updatePriceViews.
		RFStockPrice pd = gson.fromJson(dummyRFStockPrice, RFStockPrice.class);

		LearnerUtils.parseStockPrice(pd);

		chart.setRFStockPrice(pd);

		chart.updatePriceViews(false, false);
	}

	private void startPlayback(boolean isNew) {
		// Clamping comes first so the new controller starts inside the window. The old controller
		// gets stopAll, which detaches its listener, before a new one takes the current speed, the
		// shared matches list and this calendar.
		clampTime();
		updateTimeDisplay();
		if (playback != null) {
			playback.stopAll();
		}
		playback = new PlaybackController();
		playback.setSpeed(Float.valueOf(speeds[speedIndex]));
		// isNew becomes start's flag: true starts the timer once the history is built, and false
		// leaves it stopped.
		playback.start(isNew, matches, calendar, new PlaybackController.PlaybackListener() {
			KBarAggregator kBarAggregator;

			@Override
			public void onKBar(KBarAggregator aggregator) {
				// Stored so that later lines from onMatch update the same aggregator. Lines that
				// arrive before onKBar are ignored.
				kBarAggregator = aggregator;
				postStockData(aggregator);
			}

			@Override
			public void onDepth(ItemPriceDepth depth) {
				chart.setFifthViewData(depth);
			}

			@Override
			public void onMatch(String match) {
				lastTick = match;

				if (kBarAggregator == null) {
					return;
				}
				kBarAggregator.processMatchLine(match);
				postStockData(kBarAggregator);
			}

			@Override
			public void onTick(String time, Calendar c) {
				currentTime = time;
				updateTimeDisplay();

				// The label follows the controller and returns to 播放 once the timer ends, for
				// example after the last queued line.
				playButton.setText(playback.isStopped() ? "播放" : "暫停");
			}
		});
	}

	public void stopPlayback() {
		if (playback != null) {
			playback.stopAll();
		}
	}

	public void pausePlayback() {
		if (playback != null) {
			playback.stopPlayback();
		}
	}

	public void release() {
	}

	String currentTime;

	SeekBar seekBar;

	/**
	 * Only times outside the window change, and only then are seconds zeroed. 08:15:40 becomes
	 * 09:00:00 and 13:45:20 becomes 13:30:00, while 13:30:45 passes unchanged because only the
	 * minute is compared.
	 */
	private void clampTime() {
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		int currentMinute = calendar.get(Calendar.MINUTE);

		if (currentHour < 9) {
			calendar.set(Calendar.HOUR_OF_DAY, 9);
			calendar.set(Calendar.MINUTE, 0);
		} else if (currentHour > 13 || (currentHour == 13 && currentMinute > 30)) {
			calendar.set(Calendar.HOUR_OF_DAY, 13);
			calendar.set(Calendar.MINUTE, 30);
		} else {
			return;
		}
		calendar.set(Calendar.SECOND, 0);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// playback --
	//
	////////////////////////////////////////////////////////////////////////////////////////////////

	private void loadMatches() {
		// The asset is JSON whose "match" field is itself a string that holds a JSON array of
		// comma-separated lines.
		String json = LearnerUtils.readAssetText(context, "match.txt");
		String formatString = "yyyyMMddkkmmss";
		SimpleDateFormat sdf = new SimpleDateFormat(formatString);

		try {
			JSONObject obj = new JSONObject(json);
			JSONArray list = new JSONArray(obj.getString("match"));

			for (int i = 0; i < list.length(); i++) {
				// A line is kept only if its fifth field parses as yyyyMMddkkmmss; bad lines are
				// logged and skipped. A file that fails to parse at all leaves matches empty.
				try {
					String line = list.getString(i);
					long t = sdf.parse(line.split(",")[4]).getTime();
					matches.add(line);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

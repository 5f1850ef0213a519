/*
 * Shows five trading days of five-minute bars for one stock on the inherited price chart. It
 * merges three streams: a reference price, stored day bars fetched from the repository, and live
 * bars from an aggregator. Stored and live bars are collected into the shared kbarMap, keyed by
 * date and then by hhmm. The chart is redrawn only after both a reference price and the stored
 * bars have arrived. Each drawn row is placed on a fixed grid of 54 slots per day. Calling
 * loadStockData again with a different stock disposes the previous streams and starts from empty
 * state.
 */
package com.rensavia.rensavia.utils.stockview;

import android.content.Context;

import com.google.gson.Gson;
import com.rensavia.rensavia.domain.ItemKBar;
import com.rensavia.rensavia.object.stock.KBarAggregator;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.starwave_meta.params.RFKbarField;
import com.talrevex.starwave_meta.params.RFStockPrice;

import app.cache.ApiClient;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.reactivestreams.Subscription;

public class KbarChartView extends PriceChartView {
    public KbarChartView(Context context) {
        super(context);
    }

    /**
     * The Subscription parameter is unused and exists only so the method fits doOnSubscribe as a
     * method reference.
     */
    private void showLoading(Subscription ispc) {
        this.loadingBar.setVisibility(VISIBLE);
    }

    private void hideLoading() {
        this.loadingBar.setVisibility(GONE);
    }

    /**
     * Groups a flat bar list first by date and then by hhmm. Insertion order is kept at both
     * levels, and a later bar with the same date and hhmm replaces an earlier one.
     */
    private Function<List<RFKbarField>, Map<String, Map<String, RFKbarField>>> buildKbarMapper() {
        return (list) -> {
            Map<String, Map<String, RFKbarField>> kbarMap = new LinkedHashMap<>();
            for (RFKbarField kbar : list) {
                Map<String, RFKbarField> timeMap = kbarMap.get(kbar.date);
                if (timeMap == null) {
                    kbarMap.put(kbar.date, timeMap = new LinkedHashMap<>());
                }
                timeMap.put(kbar.hhmm, kbar);
            }
            return kbarMap;
        };
    }

    /**
     * Clears the chart, the label and the cached bars, and stops any running streams. It leaves
     * stockNo unchanged, so a later loadStockData call for the same stock still returns early
     * without reloading.
     */
    public void reset() {
        subscription.dispose();
        referencePrice = null;
        kbarMap = new LinkedHashMap<>();
        chart.clearData();
        priceLabel.setText("");
    }

    /**
     * Does nothing when asked for the stock already shown. Otherwise it resets and subscribes
     * again, so each new stock starts from a fresh consumer with its own high and low tracking.
     */
    public void loadStockData(String stockNo, io.reactivex.Flowable<RFStockPrice> priceSource, io.reactivex.Flowable<KBarAggregator> kbarSource) {
        if (this.stockNo.equals(stockNo)) {
            return;
        }

        reset();
        this.stockNo = stockNo;

        boolean isIndex = LearnerUtils.isMarketIndex(stockNo);

        // Requests bars of period 5 for the stock and turns the list into the same date-then-hhmm
        // map shape that kbarMap uses.
        io.reactivex.Flowable<Map<String, Map<String, RFKbarField>>> dayKbarSource =
                ApiClient.getInstance().getRepository().fetchKbarFields(String.valueOf(5), stockNo)
                        .map(this.buildKbarMapper())
                        .toFlowable();

        // The three sources run on the io scheduler and are delivered on the main thread. The
        // spinner shows on subscribe and hides when the merged stream completes or fails. Errors
        // go to RxJava's global error handler.
        this.subscription = new CompositeDisposable(io.reactivex.Flowable.merge(priceSource, dayKbarSource, kbarSource)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe(this::showLoading)
                .doOnTerminate(this::hideLoading)
                .subscribe(new Consumer<Object>() {
                    Map<String, Map<String, RFKbarField>> dateMap;
                    List<String> timeList;
                    ItemOwlData chartData;
                    // These bounds live as long as this consumer. Across repeated emissions for
                    // one stock the price range can therefore only widen, never shrink.
                    float maxHigh = 0;
                    float minLow = Float.MAX_VALUE;
                    KBarAggregator aggregator;

                    @Override
                    public void accept(Object value) {
                        if (value instanceof RFStockPrice) {
                            referencePrice = (RFStockPrice) value;
                        } else if (value instanceof KBarAggregator) {
                            aggregator = (KBarAggregator) value;
                            // Each live bar is copied into the repository's bar type through a
                            // Gson round trip. This works because both types share JSON field
                            // names.
                            for (ItemKBar oldBar : aggregator.getKBarHistory().get(5)) {
                                RFKbarField newBar = new Gson().fromJson(new Gson().toJson(oldBar), RFKbarField.class);
                                Map<String, RFKbarField> m = kbarMap.get(newBar.date);
                                if (m == null) {
                                    kbarMap.put(oldBar.date, m = new LinkedHashMap<>());
                                }
                                // live bars are keyed by the end of their five-minute period
                                int pushPeriod = 5;
                                int modify = KBarAggregator.toHhmm(KBarAggregator.toMinutes(Integer.parseInt(newBar.hhmm)) + pushPeriod);
                                // The value is zero-padded to four characters, so 905 becomes
                                // "0905" while 1330 stays "1330". This matches the keys used by
                                // stored bars.
                                newBar.hhmm = (1000 > modify ? "0" : "") + modify;
                                m.put(newBar.hhmm, newBar);
                            }
                        } else if (value instanceof Map) {
                            dateMap = (Map<String, Map<String, RFKbarField>>) value;
                            for (String date : dateMap.keySet()) {
                                // A day already present, for example from live bars, is merged with
                                // its stored bars; its present bars win on the same hhmm.
                                Map<String, RFKbarField> stored = dateMap.get(date);
                                if (kbarMap.containsKey(date)) {
                                    stored.putAll(kbarMap.get(date));
                                }
                                kbarMap.put(date, stored);
                            }
                        }

                        // Drawing waits until both the reference price and the stored bars exist.
                        // Live bars that arrive earlier are only collected in kbarMap.
                        if (referencePrice != null && dateMap != null) {
                            loadingBar.setVisibility(GONE);
                            List<String> dateList = new ArrayList<>(kbarMap.keySet());
                            Collections.sort(dateList);
                            // the chart always shows five days, padded with empty ones at the front
                            while (5 != dateList.size()) {
                                if (dateList.size() > 5) {
                                    // Drops the oldest day from the list and from kbarMap itself,
                                    // so only five days are kept. For example, seven dates lose
                                    // the two earliest.
                                    kbarMap.remove(dateList.remove(0));
                                } else if (dateList.size() < 5) {
                                    dateList.add(0, "");
                                }
                            }

                            int pricePeriod = 5;
                            int offset = dateList.size() < 5 ? 5 - dateList.size() : 0;

                            final ItemOwlData days = new ItemOwlData();
                            days.setTitle(new ArrayList<>(Arrays.asList("日期", "開盤價", "最高價", "最低價", "收盤價", "成交量", "平均價", "yyyyMMdd", "hhmm")));
                            for (String date : dateList) {
                                // Each day gets 54 consecutive slots on the x axis, so the third
                                // date (index 2) starts at slot 108. Padding entries with an empty
                                // date are skipped.
                                int start = (dateList.indexOf(date) + offset) * 54;
                                if (start < 0 || "".equals(date)) {
                                    continue;
                                }
                                Map<String, RFKbarField> priceMap = kbarMap.get(date);
                                List<String> timeList = new ArrayList<>(priceMap.keySet());
                                for (String hhmm : timeList) {
                                    // Adds the bar's five-minute index within the day to the day's
                                    // first slot. That sum is written as the row's first column in
                                    // hhmm form, while the bar's real date and hhmm go in the last
                                    // two columns.
                                    int position = start + (KBarAggregator.toMinutes(Integer.parseInt(hhmm)) / pricePeriod);
                                    int modify = KBarAggregator.toHhmm(position);
                                    String hour = (1000 > modify ? "0" : "") + modify;
                                    RFKbarField price = priceMap.get(hhmm);
                                    // Column order matches the titles set above. For a market
                                    // index, the volume column carries the price field instead.
                                    days.addItem(new ArrayList<>(Arrays.asList(hour, price.open, price.high, price.low, price.close, isIndex ? price.price : price.volume, price.avgPrice, price.date, price.hhmm)));
                                    float high = Float.parseFloat(price.high);
                                    if (high > maxHigh) {
                                        maxHigh = high;
                                    }
                                    float low = Float.parseFloat(price.low);
                                    if (minLow > low) {
                                        minLow = low;
                                    }
                                }
                            }
                            this.timeList = dateList;
                            this.chartData = days;
                            float cross = Float.parseFloat(referencePrice.reference);
                            chart.crossPrice = cross;
                            // Refers to the consumer's field, which now holds the five padded
                            // dates, not the per-day hhmm list used inside the loop.
                            chart.setTime(timeList);
                            // Passes the accumulated high and low together with the reference
                            // price so the vertical range is set before the new rows are handed to
                            // the chart.
                            LearnerUtils.updateTrendRange(referencePrice, maxHigh, minLow, chart);
                            chart.setItemOwlData(chartData);
                        }
                    }
                }, Functions.ERROR_CONSUMER));
    }
}

/*
 * Turns a stream of cumulative trade ticks into VWAP, price-volume, buy/sell volume and
 * candlestick (K-bar) data for one trading day. Each entry point (processMatchLine, processPrice,
 * processIndexDetail) parses its input into a MatchInfo and rejects invalid, out-of-order or
 * duplicate ticks through isNewerMatch. Ticks that pass go to applyMatch, which updates every
 * statistic in turn. K-bars are kept for 1, 5, 15, 30, 60 and 1440 minute units: kBars holds the
 * open bar per unit, kBarHistory all bars built, and owlData mirrors them as chart rows. All state
 * is rebuilt by reset, which runs on construction, on a date change and on a tick with zero
 * cumulative total.
 */
package com.rensavia.rensavia.object.stock;

import android.util.SparseArray;

import com.rensavia.rensavia.domain.ItemKBar;
import com.rensavia.rensavia.domain.ItemMarketIndex;
import com.rensavia.rensavia.domain.MatchInfo;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.ItemPriceMatch;
import com.talrevex.starwave_meta.params.RFStockPrice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KBarAggregator {

    /**
     * Previous index snapshot; diffIndexDetail subtracts its cumulative sum and money from the
     * next one. Cleared by reset.
     */
    private ItemMarketIndex.IndexData lastIndexData = null;

    /**
     * Last accepted tick; isNewerMatch compares date and seq against it.
     */
    private MatchInfo lastMatch;
    /**
     * Counts every line handed to processMatchLine, accepted or not; zeroed by reset.
     */
    private int matchCount = 0;
    private PriceVolumeMap priceVolumes;
    private VwapState vwap;
    private VolumeStats volumeStats;
    private ItemPriceMatch priceMatch;
    /**
     * Currently open bar per unit in minutes; reset creates the keys with null values so the loop
     * in applyMatch visits every unit from the first tick.
     */
    private SparseArray<ItemKBar> kBars;
    /**
     * Every bar created per unit, in creation order.
     */
    private SparseArray<List<ItemKBar>> kBarHistory;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * Folds one accepted tick into every statistic. match.total is the day's cumulative volume and
     * match.volume the tick's own. Each of the three sections is guarded separately, so a failure
     * in the VWAP chart does not stop the volume split or the bars.
     */
    private void applyMatch(MatchInfo match) {
        long total;
        String yyyyMMdd = match.yyyyMMdd;
        int hhmm = Integer.valueOf(match.kkmm);
        // Minutes since 09:00, taken before the 1330 clamp below, so the bars still see
        // after-close times. E.g. 1007 gives 67.
        int minutes = toMinutes(hhmm);
        float last;
        last = match.price;
        long amount = match.volume;
        total = match.total;
        // A zero cumulative total is treated as a fresh session: all state is dropped and the tick
        // is not recorded.
        if (total == 0) {
            reset();
            return;
        }
        recordMatch(match);
        long totalVolume = match.volume;

        // Keyed by exact float price; a zero price adds nothing.
        if (last != 0f) {
            totalVolume += priceVolumes.volumeByPrice.containsKey(last) ? priceVolumes.volumeByPrice.get(last) : 0;
            priceVolumes.volumeByPrice.put(last, totalVolume);
        }
        String avgPriceString = null;
        try {
            ItemOwlData owlData;

            owlData = vwap.priceChart;
            ArrayList<String> item;
            int owlHhmm;
            // With no points yet, a sentinel time of -999 makes the first tick always start a new
            // point.
            if (owlData.getCount() == 0) {
                item = new ArrayList<String>(Arrays.asList(new String[]{"-999", ""}));
            } else {
                item = owlData.getPosition(owlData.getCount() - 1);
            }
            owlHhmm = Integer.valueOf(owlData.getDate(item));

            // Ticks after 13:30 update the 13:30 point instead of adding new ones.
            hhmm = hhmm > 1330 ? 1330 : hhmm;

            vwap.amountSum += match.volume * match.price;
            vwap.volumeSum += match.volume;
            // Running VWAP is sum(volume*price) / sum(volume) over every tick of the day.
            avgPriceString = String.format("%.2f", vwap.amountSum / vwap.volumeSum);

            // One chart point per minute: a later minute appends, the same minute overwrites the
            // close column, an earlier minute is ignored.
            if (hhmm > owlHhmm) {
                owlData.addItem(new ArrayList<String>(Arrays.asList(new String[]{
                        (hhmm < 1000 ? "0" : "") + String.valueOf(hhmm),
                        avgPriceString
                })));
            } else if (hhmm == owlHhmm) {
                item.set(owlData.getIndex("收盤價"), avgPriceString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            volumeStats.totalVolume = total;
            // The tick is classified by which quote the price sits nearer to. Nearer the best sell
            // counts as buy volume, nearer the best buy counts as sell volume, and equidistant is
            // left out. E.g. last 50.5, bestSell 50.5, bestBuy 50.4 compares 0 with 0.1 and gives
            // -1, a buy.
            switch (Float.valueOf(Math.abs(last - match.bestSell)).compareTo(Math.abs(last - match.bestBuy))) {
                case -1:
                    volumeStats.buyVolume += amount;
                    break;
                case 0:
                    break;
                case 1:
                    volumeStats.sellVolume += amount;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            for (int i = 0; i < kBars.size(); i++) {
                boolean fixedPeriod = false;
                boolean adjustedPeriod = false;

                int kBarUnit = kBars.keyAt(i);
                ItemKBar kBar = kBars.valueAt(i);
                // Bar index and start within the session. E.g. minute 67 in 5-minute bars gives
                // offset 13, start 65, label 1005.
                int unitOffset = minutes / kBarUnit;
                int kBarStart = unitOffset * kBarUnit;
                int kBarHhmm = toHhmm(kBarStart);

                // For these units a bar starting at 13:30 would hold only the closing tick, so
                // that tick is folded into the preceding bar. The 1-minute unit keeps its own
                // 13:30 bar, and the 1440 bar always starts at 0900.
                if (kBarUnit == 60 || kBarUnit == 30 || kBarUnit == 15 || kBarUnit == 5) {
                    if (kBarHhmm == 1330) {
                        fixedPeriod = true;
                    }
                }

                if (fixedPeriod || kBarHhmm > 1330) {
                    adjustedPeriod = true;
                    fixedPeriod = false;

                    // index of the last bar of the 270-minute session
                    int kBar_offset = (270 - 1) / kBarUnit;
                    // A new bar is needed only if the open bar is not already the session's last
                    // one. Its minutes are capped at 269 so a 13:30 one-minute bar also counts as
                    // the last. E.g. for 5-minute units 269/5 = 53, and an open 1325 bar gives
                    // 265/5 = 53, so a 13:30 tick extends it.
                    if (kBar == null || kBar_offset != Math.min(toMinutes(Integer.parseInt(kBar.hhmm)), 270 - 1) / kBarUnit) {
                        fixedPeriod = true;
                    }

                    if (fixedPeriod) {
                        // Unit 1 labels its final bar 1330; other units use the last bar's start,
                        // e.g. 60-minute gives 269/60 = 4, so 240 minutes, 1300.
                        if (kBarUnit == 1) {
                            kBarHhmm = 1330;
                        } else {
                            kBarHhmm = toHhmm(kBar_offset * kBarUnit);
                        }
                    }
                }

                boolean extendKBar = false;
                if (kBar != null) {
                    // A bar from another date is never extended.
                    if (yyyyMMdd.equals(kBar.date)) {
                        extendKBar = true;
                        if (!adjustedPeriod) {
                            int barMinutes = toMinutes(Integer.parseInt(kBar.hhmm));
                            // Away from the close, a bar is extended only while the tick falls in
                            // the same bar index as the open one.
                            if (unitOffset != (barMinutes / kBarUnit)) {
                                // 分鐘線 不調整時間
                                extendKBar = false;
                            }
                        } else {
                            if (fixedPeriod) {
                                extendKBar = false;
                            }
                        }
                    }
                }

                if (extendKBar) {
                    // Close keeps the tick's raw price string; high and low compare numerically
                    // but store that string.
                    kBar.close = match.get(MatchInfo.MatchField.PRICE);
                    if (Float.parseFloat(kBar.high) < last) {
                        kBar.high = kBar.close;
                    }
                    if (Float.parseFloat(kBar.low) > last) {
                        kBar.low = kBar.close;
                    }
                    // Bar volume is the cumulative total now minus the cumulative total when the
                    // bar opened.
                    kBar.volume = String.valueOf(total - kBar.refTotal);
                    kBar.lastTotal = total;
                    kBar.avgPrice = avgPriceString;

                    // The last chart row of this unit belongs to the open bar, so it is edited in
                    // place.
                    ItemOwlData oldData = owlData.get(kBarUnit);
                    List kBarRow = oldData.getPosition(oldData.getCount() - 1);
                    kBarRow.set(oldData.getIndex("收盤價"), kBar.close);
                    kBarRow.set(oldData.getIndex("最高價"), kBar.high);
                    kBarRow.set(oldData.getIndex("最低價"), kBar.low);
                    kBarRow.set(oldData.getIndex("成交量"), kBar.volume);
                } else {
                    long prevTotal;
                    if (kBar == null) {
                        prevTotal = 0;
                    } else {
                        // The new bar's volume starts where the previous bar ended, so no volume
                        // falls between bars.
                        prevTotal = kBar.lastTotal;
                    }

                    ItemKBar newKBar = newKBar(yyyyMMdd,
                            (kBarHhmm < 1000 ? "0" : "") + kBarHhmm,
                            String.valueOf(last), String.valueOf(total - prevTotal));
                    newKBar.refTotal = prevTotal;
                    newKBar.lastTotal = total;
                    newKBar.avgPrice = avgPriceString;
                    kBars.put(kBarUnit, newKBar);
                    ItemOwlData newData = owlData.get(kBarUnit);
                    newData.addItem(kBarToRow(newKBar));
                    // The same object goes into kBars and the history, so later extensions show in
                    // both.
                    kBarHistory.get(kBarUnit).add(newKBar);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void recordMatch(MatchInfo match) {
        // Keeps the raw line of every accepted tick.
        priceMatch.match.add(match.origin);
        lastMatch = match;
    }

    private ItemKBar newKBar(String dateStr, String hhmm, String price, String volume) {
        // A bar opened by one tick has open, high, low, close and average all equal to its price.
        return buildKBar(dateStr, hhmm, price, price, price, price, volume, price);
    }

    /**
     * Row order follows the titles from createOwlData, with an empty stock code column and the
     * average price after volume.
     */
    private ArrayList kBarToRow(ItemKBar itemKBar) {
        return new ArrayList<String>(Arrays.asList(new String[]{
                itemKBar.hhmm,
                "",
                itemKBar.open,
                itemKBar.high,
                itemKBar.low,
                itemKBar.close,
                itemKBar.volume,
                itemKBar.avgPrice,
        }));
    }

    // HHmm time to minutes since 09:00
    public static int toMinutes(int hhmm) {
        // Valid for times from 0900 on. E.g. 1330 gives 4*60 + 30 = 270.
        return ((hhmm - 900) / 100) * 60 + (hhmm % 100);
    }

    // minutes since 09:00 to HHmm time
    public static int toHhmm(int minutes) {
        // E.g. 270 gives 900 + 400 + 30 = 1330; the inverse of toMinutes over that range.
        return 900 + ((minutes / 60) * 100) + (minutes % 60);
    }

    private ItemKBar buildKBar(final String date, final String hhmm,
                               String open, String high,
                               String low, String close, String volume, String avgPrice) {
        ItemKBar kBar = new ItemKBar();

        kBar.date = date;
        kBar.hhmm = hhmm;
        kBar.open = open;
        kBar.high = high;
        kBar.low = low;
        kBar.close = close;
        kBar.volume = volume;
        kBar.avgPrice = avgPrice;

        return kBar;
    }

    /**
     * Chart table with columns date (holding the HHmm label), stock code, open, high, low, close
     * and volume; returns null if building it throws.
     */
    private ItemOwlData createOwlData() {
        try {
            ItemOwlData owlData = new ItemOwlData();
            owlData.syncSafe = true;

            owlData.addTitle("日期");
            owlData.addTitle("股票代號");
            owlData.addTitle("開盤價");
            owlData.addTitle("最高價");
            owlData.addTitle("最低價");
            owlData.addTitle("收盤價");
            owlData.addTitle("成交量");

            return owlData;
        } catch (Exception ignore) {
        }
        return null;
    }

    public Date parseDate(String timeStr) {
        try {
            // Accepts a date plus time with or without seconds, with kk as hour 1-24. Any other
            // length or a parse error gives null.
            if (timeStr.length() == 14) {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddkkmmss");
                return format.parse(timeStr);
            } else if (timeStr.length() == 12) {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddkkmm");
                return format.parse(timeStr);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public boolean isNewerMatch(MatchInfo match) {
        // Ticks flagged with a fake sequence are never accepted.
        if (match.isFakeSeq) {
            return false;
        }

        if (null != lastMatch) {
            // A tick from another date wipes all state and is accepted as the first of the new
            // day.
            if (!match.yyyyMMdd.equals(lastMatch.yyyyMMdd)) {
                reset();
            } else if (match.seq <= lastMatch.seq) {
                return false;
            }

        }
        return true;
    }

    /**
     * Running VWAP sums plus a one-point-per-minute chart of the VWAP.
     */
    public class VwapState {
        public double amountSum = 0;
        public long volumeSum = 0;

        public ItemOwlData priceChart;

        public VwapState() {
            priceChart = new ItemOwlData();
            ArrayList<String> titles = new ArrayList<>(Arrays.asList(new String[]{"日期", "收盤價"}));
            priceChart.setTitle(titles);
        }
    }

    /**
     * buyVolume and sellVolume add up tick volumes by quote side, and totalVolume is the latest
     * cumulative total. Midpoint ticks fall in neither, so the two need not add up to the total.
     */
    public class VolumeStats {
        public long sellVolume = 0;
        public long buyVolume = 0;
        public long totalVolume = 0;
    }

    public class PriceVolumeMap {
        /**
         * Cumulative traded volume at each price for the day.
         */
        public Map<Float, Long> volumeByPrice = new HashMap<>();
    }


    public VwapState getVwap() {
        return vwap;
    }

    public VolumeStats getVolumeStats() {
        return volumeStats;
    }

    public SparseArray<ItemOwlData> getOwlData() {
        return owlData;
    }

    public SparseArray<List<ItemKBar>> getKBarHistory() {
        return kBarHistory;
    }

    public SparseArray<ItemKBar> getKBars() {
        return kBars;
    }

    public ItemPriceMatch getPriceMatch() {
        return priceMatch;
    }

    private SparseArray<ItemOwlData> owlData;

    /**
     * Turns a cumulative index snapshot into a comma-separated tick line for MatchInfo. Sum and
     * money become increments over the previous snapshot, while the third field keeps the raw
     * cumulative money, and a failed parse leaves the raw value. Returns null, with the stored
     * snapshot unchanged, when asked to skip and neither sum nor index moved.
     */
    public String diffIndexDetail(ItemMarketIndex.IndexDetail indexData, boolean ignoreIndexNoChange) {
        String sum = indexData.sum;
        String money = indexData.money;
        if (lastIndexData != null) {
            try {
                sum = String.valueOf(Long.parseLong(sum) - Long.parseLong(lastIndexData.sum));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                money = String.valueOf(Long.parseLong(indexData.money) - Long.parseLong(lastIndexData.money));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (ignoreIndexNoChange && "0".equals(sum) && indexData.index.equals(lastIndexData.index)) return null;
        }

        String line = "";
        line += indexData.index + ",";
        line += sum + ",";
        line += indexData.money + ",";
        line += "0" + ",";
        line += indexData.date + ",";
        line += "0" + ",";
        line += "0" + ",";
        line += indexData.seq + ",";
        line += money;

        // Stored only after a line is built, so the next call diffs against the last emitted
        // snapshot.
        lastIndexData = indexData;
        return line;
    }

    public int getMatchCount() {
        return matchCount;
    }

    public PriceVolumeMap getPriceVolumes() {
        return priceVolumes;
    }


    public KBarAggregator() {
        reset();
    }

    /**
     * Feeds a market index snapshot through the tick pipeline, accepting only times 0900 to 1430.
     * Returns false when rejected; failures inside applyMatch are swallowed and still return true.
     */
    public boolean processIndexDetail(ItemMarketIndex.IndexDetail indexData) {
        MatchInfo info = new MatchInfo(diffIndexDetail(indexData, true));
        boolean result = true;
        try {
            // On a date change reset also clears lastIndexData, so the line is rebuilt from raw
            // cumulative values instead of as a diff against the previous day.
            if (lastMatch != null && !info.isFakeSeq && info.isValid() && !info.yyyyMMdd.equals(lastMatch.yyyyMMdd)) {
                reset();
                info = new MatchInfo(diffIndexDetail(indexData, true));
            }

            if (!info.isValid() || !isNewerMatch(info)) {
                return false;
            }

            if (!verifyMarketIndexTime2(info)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
            return result;
        }
        try {
            applyMatch(info);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean processMatchLine(String line) {
        boolean result = true;
        // Counted before validation, so rejected lines count too.
        matchCount++;
        MatchInfo info = new MatchInfo(line);
        try {
            if (!info.isValid()) {
                return false;
            }

            if (!isNewMatch(info)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
            return result;
        }
        try {
            applyMatch(info);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    public boolean processPrice(RFStockPrice priceData) {
        MatchInfo info = new MatchInfo(priceData.match + "," + priceData.seq);

        boolean newMatch = false;

        if (null != priceData) {
            try {
                // Only trading session "0" is aggregated. Returns true only when the tick was new
                // and applied, and any exception is swallowed.
                if ("0".equals(priceData.tradingSession) && info.isValid()) {
                    if (isNewMatch(info)) {
                        newMatch = true;
                        applyMatch(info);
                    }
                }
            } catch (Exception ex) {
            }
        }

        return newMatch;
    }

    /**
     * Rebuilds every statistic empty. Objects handed out earlier by the getters keep the old data,
     * so callers must fetch them again after a reset.
     */
    public void reset() {
        matchCount = 0;
        lastIndexData = null;
        resetPriceMatch();
        vwap = new VwapState();
        priceVolumes = new PriceVolumeMap();

        volumeStats = new VolumeStats();

        kBars = new SparseArray<>();
        // Null placeholders register the six units so that applyMatch creates their first bars.
        kBars.put(1, null);
        kBars.put(5, null);
        kBars.put(15, null);
        kBars.put(30, null);
        kBars.put(60, null);
        kBars.put(1440, null);

        owlData = new SparseArray<>();
        owlData.put(1, createOwlData());
        owlData.put(5, createOwlData());
        owlData.put(15, createOwlData());
        owlData.put(30, createOwlData());
        owlData.put(60, createOwlData());
        owlData.put(1440, createOwlData());

        kBarHistory = new SparseArray<>();
        kBarHistory.put(1, new ArrayList<ItemKBar>());
        kBarHistory.put(5, new ArrayList<ItemKBar>());
        kBarHistory.put(15, new ArrayList<ItemKBar>());
        kBarHistory.put(30, new ArrayList<ItemKBar>());
        kBarHistory.put(60, new ArrayList<ItemKBar>());
        kBarHistory.put(1440, new ArrayList<ItemKBar>());
    }

    /**
     * Dropping lastMatch makes isNewerMatch accept the next tick whatever its seq.
     */
    public void resetPriceMatch() {
        priceMatch = new ItemPriceMatch();
        lastMatch = null;
    }

    public boolean verifyMarketIndexTime2(MatchInfo info) {
        boolean result = false;
        try {
            int hhmm = Integer.valueOf(info.kkmm);
            // Inclusive 0900 to 1430; a non-numeric time also fails.
            if (900 <= hhmm && hhmm <= 1430) {
                result = true;
            }
        } catch (Exception e) {
        }

        // Rejected ticks are passed with their raw line to LearnerUtils.emptyAction under the tag
        // KF.
        if (!result) {
            LearnerUtils.emptyAction("KF", "verifyMarketIndexTime(無效) = " + info.origin);
        }
        return result;
    }

    public boolean isNewMatch(MatchInfo info) {
        return isNewerMatch(info);
    }

    /**
     * Like verifyMarketIndexTime2, but also rejects 1325 to 1329.
     */
    public boolean verifyMatchTime2(MatchInfo info) {
        boolean result = false;
        try {
            int hhmm = Integer.valueOf(info.kkmm);
            if (900 <= hhmm && hhmm <= 1430) {
                if (1324 < hhmm && hhmm < 1330) {
                    // 1325 - 1329
                    result = false;

                } else {
                    result = true;
                }
            }
        } catch (Exception e) {
        }

        if (!result) {
            LearnerUtils.emptyAction("KF", "verifyMatchTime(無效) = " + info.origin);
        }
        return result;
    }
}

/*
 * An Android chart view, built on PritalioView, that also turns raw price rows from ItemOwlData
 * into a wide table of technical indicators. buildTechData copies price, volume and investor
 * fields into a fixed column layout given by headers. fillIndicators then walks the rows oldest
 * first and fills RSI, K/D, MACD, Bollinger bands, DMI/ADX and, when enabled, investor cost lines.
 * Recursive indicators carry previous-row state either in String arrays passed from row to row or
 * by reading earlier rows back from the table. The inner TechData class recomputes only the
 * affected tail when rows are added, replaced or merged. Separately, SetCostTypes remaps the
 * chart's band columns and raises a pending-reload flag that LoadChartData clears.
 */
package com.rensavia.rensavia.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.ViewGroup;

import com.rensavia.rensavia.R;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.pritalio.PritalioView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class TechIndexView extends PritalioView {

    /**
     * Column layout shared by every TechData row. buildTechData writes raw fields by fixed index
     * (0–4, 6, 16–19, 29, 30, 34, 41–45, 53), while fillIndicators and applyBandMode find columns
     * by name. The null entries hold later positions in place, so inserting or removing an entry
     * shifts every hard-coded index in buildTechData.
     */
    public ArrayList<String> headers = new ArrayList<String>(Arrays.asList(
            "日期",
            "開盤價",
            "最高價",
            "最低價",
            "收盤價",
            "漲幅(%)",
            "成交量",
            "K(9)",
            "D(9)",
            "MACD",
            "DIF-MACD",
            "DIF",
            "保利加通道–頂部值",
            "保利加通道–底部值",
            "RSI(5)",
            "RSI(10)",
            "外資買賣超",
            "投信買賣超",
            "主力買賣超",
            "自營商買賣超",
            "MACD - EMA_MAJOR",
            "MACD - EMA_MINOR",
            null,
            null,
            null,
            "RSI(5) - EMA_U",
            "RSI(5) - EMA_D",
            "RSI(10) - EMA_U",
            "RSI(10) - EMA_D",
            "股票名稱",
            "年月",
            null,
            null,
            null,
            "自營商買賣超(避險)",
            null,
            null,
            null,
            null,
            null,
            null,
            "成交金額(百萬)",
            "外資買張",
            "資買",
            "投信買張",
            "主力買張(張數)",
            "保利加通道–頂部值(20,2)",
            "保利加通道–頂部值(20,1)",
            "保利加通道–平均值(20)",
            "保利加通道–底部值(20,1)",
            "保利加通道–底部值(20,2)",
            "外資持股成本",
            "投信持股成本",
            "主力成本線",
            "融資成本(推估)",
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            "+DI(14)",
            "-DI(14)",
            "ADX(14)",
            "+DM(14)",
            "-DM(14)",
            "TR(14)",
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null
    ));

    /**
     * Set when applyBandMode switches the band columns to a different variant. Every LoadChartData
     * call clears it, so isPendingReload reports whether the loaded data predates the latest
     * switch.
     */
    private boolean myPendingReload = false;
    /**
     * Last band variant applied, 21 or 14. It starts at 0, so the first variant chosen always
     * raises the pending flag.
     */
    private int lastBandMode = 0;

    /**
     * Mirror of the last value passed to SetChartTypes, so applyBandMode can add bit 4 without
     * dropping the other chart types.
     */
    private int chartTypes = 0;
    /**
     * Format for every displayed indicator value, with three decimals. Smoothing-state columns are
     * stored with String.valueOf instead, which keeps full float precision for the next row.
     */
    private String numberFormat = "%.3f";

    /**
     * Configures the base view once: keeps the screen on, assigns a fixed view id, sets display
     * options, clears data, then sets MA, chart and cost colors by slot index.
     */
    public TechIndexView(Context context) {
        super(context);
        setKeepScreenOn(true);
        setId(R.id.pritalio_view);

        super.SetDisplayOptions(13);
        ClearChartData();

        SetMAColor(0, Color.YELLOW);
        SetMAColor(2, Color.WHITE);
        SetMAColor(3, Color.MAGENTA);

        SetChartColor(0, 0xFFFF0000);
        SetChartColor(1, 0xFF19EC0B);
        SetChartColor(5, 0);
        SetChartColor(17, 0x40707070);

        SetCostColor(2, Color.parseColor("#FFFFFF"));
        SetCostColor(1, Color.parseColor("#FF5892"));
        SetCostColor(3, Color.parseColor("#C4FC3F"));
        SetCostColor(0, Color.parseColor("#F32546"));
        SetCostColor(4, Color.parseColor("#00A229"));
    }

    // Points the Bollinger band columns at the (20,2) or (20,1) variant depending on the cost flags
    private void applyBandMode(int costFlags) {
        // The masks test that all of bits 0, 2, 4 (0x15) or all of bits 1, 2, 3 (0xe) are set. The
        // first test wins when both hold, e.g. flags 31. Flags matching neither, e.g. 1, leave the
        // columns, chart types and pending flag untouched. Chart columns 12 and 13 are redirected
        // here to header positions 46 and 50.
        if (21 == (costFlags & 0x15)) {
            RemapChartColumnIndex(12, headers.indexOf("保利加通道–頂部值(20,2)"));
            RemapChartColumnIndex(13, headers.indexOf("保利加通道–底部值(20,2)"));

            // Goes through the override below, so chartTypes records the added bit.
            SetChartTypes(chartTypes | 4);
            // The flag is raised only on a change of variant; reapplying the same variant clears a
            // flag that was still set.
            myPendingReload = lastBandMode != 21;
            lastBandMode = 21;
            return;
        }

        // Same remapping for the (20,1) columns, header positions 47 and 49.
        if (14 == (costFlags & 0xe)) {
            RemapChartColumnIndex(12, headers.indexOf("保利加通道–頂部值(20,1)"));
            RemapChartColumnIndex(13, headers.indexOf("保利加通道–底部值(20,1)"));

            SetChartTypes(chartTypes | 4);
            myPendingReload = lastBandMode != 14;
            lastBandMode = 14;
        }
    }

    @Override
    public void LoadChartData(String chartString, boolean memoryChart) {
        // Any load resets the pending flag, including the empty load done by release.
        myPendingReload = false;
        super.LoadChartData(chartString, memoryChart);
    }

    @Override
    public void SetChartTypes(int types) {
        chartTypes = types;
        super.SetChartTypes(types);
    }

    @Override
    public void SetCostTypes(int costFlags) {
        // Band columns are remapped before the base class sees the new cost flags.
        applyBandMode(costFlags);
        super.SetCostTypes(costFlags);
    }

    // Clears the chart data and detaches the view from its parent
    public void release() {
        // An empty chart string is loaded first, which also resets the pending flag, and then the
        // data is cleared. Removal happens only when the view has a parent; a detached view just
        // skips it.
        LoadChartData("", true);
        ClearChartData();
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    public boolean isPendingReload() {
        return myPendingReload;
    }

    /**
     * Returns {+DM, -DM, true range} for one bar measured against the bar before it. Rows outside
     * 1..count give three zeros, which covers row 0 with no predecessor. Only the larger positive
     * move counts: high 10→12 and low 8→9 give plusMove 2 and minusMove -1, so {2, 0, ...}. The
     * true range runs from the lower of low and previous close to the higher of high and previous
     * close.
     */
    private float[] directionalParts(ItemOwlData techData, int row) {
        if (row <= 0 || row > techData.getCount()) {
            return new float[] {0.0f, 0.0f, 0.0f};
        }

        float plusMove = techData.getHeight(row) - techData.getHeight(row - 1);
        float minusMove = techData.getLow(row - 1) - techData.getLow(row);
        float upper = techData.getHeight(row) > techData.getClose(row - 1)
                ? techData.getHeight(row)
                : techData.getClose(row - 1);
        float lower = techData.getLow(row) < techData.getClose(row - 1)
                ? techData.getLow(row)
                : techData.getClose(row - 1);
        float plus = plusMove > 0.0f && plusMove > minusMove ? Math.abs(plusMove) : 0.0f;
        float minus = minusMove > 0.0f && minusMove > plusMove ? Math.abs(minusMove) : 0.0f;
        return new float[] {plus, minus, upper - lower};
    }

    /**
     * Exponential smoothing that moves previous toward value by ratio, e.g. value 10, previous 4,
     * ratio 1/3 gives 6. Both inputs are sanitized first, so a NaN or infinite seed cannot spread
     * to later rows.
     */
    private Float smooth(float value, float previous, float ratio) {
        float safeValue = sanitizeValue(value);
        float safePrevious = sanitizeValue(previous);
        return safePrevious + ratio * (safeValue - safePrevious);
    }

    /**
     * Replaces infinities of either sign with 100 and NaN with 0. These come from divisions by
     * zero in the callers, e.g. 0/0 when a window has neither gains nor losses.
     */
    private Float sanitizeValue(Float value) {
        Float safeValue = Float.valueOf(value.floatValue());
        if (safeValue.isInfinite()) {
            safeValue = 100.0f;
        }
        if (safeValue.isNaN()) {
            safeValue = 0.0f;
        }
        return safeValue;
    }

    /**
     * Returns {formatted RSI, average gain, average loss} for one row; rows with fewer than span
     * price changes behind them get blanks. Row span seeds the averages with the plain mean of the
     * changes over rows 1..span. Later rows smooth the new change into previous[1] and
     * previous[2], the prior row's averages. Example with span 5, gains summing 4 and losses 1: up
     * 0.8, down 0.2, RSI 80.
     */
    private String[] rsiValues(ItemOwlData techData, int row, int span, String[] previous) {
        String[] fallback = new String[] {"", "", ""};
        // row + 1 < span + 1 is the same test as row < span.
        if (row + 1 < span + 1) {
            return fallback;
        }

        float up;
        float down;
        if (row == span) {
            float gainSum = 0.0f;
            float lossSum = 0.0f;
            for (int i = row + 1 - span; i <= row; i++) {
                float delta = techData.getClose(i) - techData.getClose(i - 1);
                // A zero change adds nothing to either sum.
                if (delta >= 0.0f) {
                    gainSum += delta;
                } else {
                    lossSum += Math.abs(delta);
                }
            }
            up = gainSum / span;
            down = lossSum / span;
        } else {
            float delta = techData.getClose(row) - techData.getClose(row - 1);
            // A blank or null previous average makes Float.valueOf throw. fillIndicators swallows
            // that, leaving this row's RSI cells as they were.
            up = smooth(delta > 0.0f ? Math.abs(delta) : 0.0f,
                    Float.valueOf(previous[1]).floatValue(), 1.0f / span);
            down = smooth(delta < 0.0f ? Math.abs(delta) : 0.0f,
                    Float.valueOf(previous[2]).floatValue(), 1.0f / span);
        }

        // up + down of 0 gives NaN, which sanitizeValue turns into RSI 0.
        Float rsi = sanitizeValue(up / (up + down) * 100.0f);
        return new String[] {
                String.format(numberFormat, rsi),
                String.valueOf(up),
                String.valueOf(down)
        };
    }

    /**
     * K and D over a window of span rows ending at row; rows before the first full window get
     * blanks.
     */
    private String[] stochasticValues(ItemOwlData techData, int row, int span) {
        if (row + 1 < span) {
            return new String[] {"", ""};
        }

        float high = Float.MIN_VALUE;
        float low = Float.MAX_VALUE;
        for (int i = row + 1 - span; i <= row; i++) {
            if (techData.getHeight(i) > high) {
                high = techData.getHeight(i);
            }
            if (techData.getLow(i) < low) {
                low = techData.getLow(i);
            }
        }

        // Raw stochastic value: where the close sits in the window's low-to-high range, scaled to
        // 100. A window with high equal to low divides by zero and sanitizes to 0 for 0/0 and to
        // 100 otherwise.
        Float rsv = sanitizeValue((techData.getClose(row) - low) / (high - low) * 100.0f);
        // The first full window seeds K and D at 50. Later rows read the previous row's stored
        // K(9) and D(9), so that row must already be filled. Example: RSV 80 with previous K and D
        // at 50 gives K 60, then D 53.333.
        float previousK = row == span - 1 ? 50.0f : techData.getK9(row - 1).floatValue();
        float k = smooth(rsv, previousK, 1.0f / 3.0f);
        float previousD = row == span - 1 ? 50.0f : techData.getD9(row - 1).floatValue();
        float d = smooth(k, previousD, 1.0f / 3.0f);
        return new String[] {
                String.format(numberFormat, k),
                String.format(numberFormat, d)
        };
    }

    /**
     * Returns {fast EMA, slow EMA, line, signal, histogram}, in the same order as the prior-row
     * arrays built in computeIndicatorsFromLast and setItemWithIndicators. The input price counts
     * the close twice, e.g. high 12, low 8, close 10 give (12 + 8 + 20) / 4 = 10.
     */
    private String[] macdValues(ItemOwlData techData, int row, String[] previous) {
        float smoothMean = (techData.getHeight(row)
                + techData.getLow(row)
                + techData.getClose(row) * 2.0f) / 4.0f;
        String[] fallback = previous == null
                ? new String[] {
                String.valueOf(smoothMean),
                String.valueOf(smoothMean),
                String.valueOf(0),
                String.valueOf(0),
                String.valueOf(0)
        }
                : previous;

        // The larger ratio makes fastEma follow price more closely than slowEma; their difference
        // is the line, and the signal smooths the line with ratio 0.2. The previous signal comes
        // back as a formatted string, so it carries only three decimals while both averages keep
        // full precision.
        float fastEma = smooth(smoothMean, Float.valueOf(fallback[0]).floatValue(), 0.15384616f);
        float slowEma = smooth(smoothMean, Float.valueOf(fallback[1]).floatValue(), 0.074074075f);
        float line = fastEma - slowEma;
        float signal = smooth(line, Float.valueOf(fallback[3]).floatValue(), 0.2f);
        return new String[] {
                String.valueOf(fastEma),
                String.valueOf(slowEma),
                String.format(numberFormat, line),
                String.format(numberFormat, signal),
                String.format(numberFormat, line - signal)
        };
    }

    /**
     * Mean and population standard deviation (divided by span) of the last span closes; rows
     * before the first full window get six nulls. Output order is mean, mean, then +1, -1, +2 and
     * -2 deviations. Example: mean 100 and deviation 2 give 100, 100, 102, 98, 104, 96.
     */
    private String[] bollingerBands(ItemOwlData techData, int row, int span) {
        int[] bandMultipliers = {0, 1, 2};
        if (row + 1 < span) {
            return new String[6];
        }

        float sum = 0.0f;
        for (int i = row + 1 - span; i <= row; i++) {
            sum += techData.getClose(i);
        }

        float average = sum / span;
        double variance = 0.0;
        for (int i = row + 1 - span; i <= row; i++) {
            variance += Math.pow(techData.getClose(i) - average, 2.0);
        }

        float deviation = (float) Math.pow(variance / span, 0.5);
        String[] bands = new String[6];
        for (int i = 0; i < bands.length; i++) {
            // Even slots add and odd slots subtract bandMultipliers[i / 2] deviations, so slot 1
            // repeats the mean with a multiplier of 0.
            float sign = i % 2 == 0 ? 1.0f : -1.0f;
            bands[i] = String.format(numberFormat,
                    sign * (bandMultipliers[i / 2] * deviation) + average);
        }
        return bands;
    }

    /**
     * Buy-count columns whose weighted costs go, in this order, to cost slots 0, 1 and 2, and from
     * there to the three cost columns written by fillIndicators.
     */
    final String[] investorColumns = {"外資買張", "投信買張", "資買"};

    /**
     * Buy-volume-weighted cost per investor column over the 22 rows ending at row. Rows before the
     * first full window get three nulls, which then become the previous state for the next row.
     */
    private String[] foreignCostValues(ItemOwlData techData, int row, String[] previous) {
        String[] fallback = new String[investorColumns.length];
        if (row + 1 < 22) {
            return fallback;
        }

        Double[] weightedSums = new Double[investorColumns.length];
        Long[] volumes = new Long[investorColumns.length];
        for (int i = 0; i < investorColumns.length; i++) {
            weightedSums[i] = 0.0;
            volumes[i] = 0L;
        }
        // The window runs from row - 21 to row inclusive.
        for (int i = row + 1 - 22; i <= row + 1 - 1; i++) {
            long shares = techData.getAmount(i);
            Double amount = techData.getDoubleValue(i, "成交金額(百萬)");
            // A row missing the traded-amount value abandons the whole window, so all three
            // results fall back to previous.
            if (amount == null) {
                weightedSums = null;
                volumes = null;
                break;
            }

            // Rows with a zero share count are skipped entirely, which also keeps the division
            // below from hitting zero.
            if (shares != 0) {
                for (int column = 0; column < investorColumns.length; column++) {
                    Long buy = techData.getLongValue(i, investorColumns[column]);
                    // A missing buy count nulls only that column, and once null the check keeps it
                    // null for the rest of the window. Each row adds amount / 1000 times its buy
                    // fraction: amount 500, shares 10000 and buy 2000 add 0.1 to the sum and 2000
                    // to the volume.
                    if (buy != null && weightedSums[column] != null && volumes[column] != null) {
                        weightedSums[column] += amount / 1000.0 * ((double) buy.longValue() / (double) shares);
                        volumes[column] += buy;
                    } else {
                        weightedSums[column] = null;
                        volumes[column] = null;
                    }
                }
            }
        }

        // The result is the weighted sum divided by the total buy volume. A missing or zero sum or
        // volume keeps the previous row's value; if previous is null this throws, and
        // fillIndicators catches it.
        for (int i = 0; i < investorColumns.length; i++) {
            boolean missing = weightedSums == null
                    || volumes == null
                    || weightedSums[i] == null
                    || volumes[i] == null
                    || weightedSums[i].doubleValue() == 0.0
                    || volumes[i].longValue() == 0L;
            fallback[i] = missing
                    ? previous[i]
                    : String.format(numberFormat, weightedSums[i] / volumes[i].longValue());
        }
        return fallback;
    }

    /**
     * Returns {+DI, -DI, ADX, smoothed +DM, smoothed -DM, smoothed true range}. The last three are
     * stored unformatted as smoothing state for the next row. Rows before span get blanks.
     */
    private String[] dmiValues(ItemOwlData techData, int row, int span) {
        String[] fallback = new String[] {"", "", "", "", "", ""};
        if (row < span) {
            return fallback;
        }

        float rate = 1.0f / span;
        // Previous-row state is read before the branch, even on the seeding row. Row - 1 must
        // therefore yield non-null values, or the method throws and the row's DMI cells stay as
        // they were.
        float previousPlus = techData.getDM_PLUS(row - 1).floatValue();
        float previousMinus = techData.getDM_LESS(row - 1).floatValue();
        float previousRange = techData.getTR(row - 1).floatValue();
        float previousAdx = techData.getADX(row - 1).floatValue();

        float plus;
        float minus;
        float range;
        // Row span seeds the averages from rows 1..span, skipping row 0, which has no predecessor.
        // Later rows smooth with ratio 1/span.
        if (row == span) {
            float plusSum = 0.0f;
            float minusSum = 0.0f;
            float rangeSum = 0.0f;
            for (int i = 0; i <= span; i++) {
                if (i == 0) {
                    continue;
                }
                float[] parts = directionalParts(techData, i);
                plusSum += parts[0];
                minusSum += parts[1];
                rangeSum += parts[2];
            }
            plus = plusSum / span;
            minus = minusSum / span;
            range = rangeSum / span;
        } else {
            float[] parts = directionalParts(techData, row);
            plus = smooth(parts[0], previousPlus, rate);
            minus = smooth(parts[1], previousMinus, rate);
            range = smooth(parts[2], previousRange, rate);
        }

        // Direction indices are expressed as percentages of the true range, and a zero range is
        // sanitized. DX is their spread over their sum, e.g. +DI 30 and -DI 10 give 20 * 100 / 40
        // = 50.
        float plusDi = sanitizeValue(plus * 100.0f / range);
        float minusDi = sanitizeValue(minus * 100.0f / range);
        float dx = Math.abs(plusDi - minusDi) * 100.0f / (plusDi + minusDi);
        float adx = smooth(dx, previousAdx, rate);
        // For span 14 this fires only at row 27. The loop adds the DX of rows 14..26, recomputed
        // from their stored DI columns, so together with the current dx there are 14 values to
        // divide by span.
        if (row + 1 == span * 2) {
            // first ADX: average of the current DX and the DX of the preceding rows
            for (int i = row + 1 - span; i < span * 2 - 1; i++) {
                dx += Math.abs(techData.getDI_PLUS(i).floatValue() - techData.getDI_LESS(i).floatValue())
                        * 100.0f / (techData.getDI_PLUS(i) + techData.getDI_LESS(i));
            }
            adx = dx / span;
        }

        // ADX is shown only from row 2 * span - 1 onward (row 27 for span 14); earlier rows
        // compute it but write a blank.
        return new String[] {
                String.format(numberFormat, plusDi),
                String.format(numberFormat, minusDi),
                row + 1 < 2 * span ? "" : String.format(numberFormat, adx),
                String.valueOf(plus),
                String.valueOf(minus),
                String.valueOf(range)
        };
    }

    // for items without technological index
    public TechData buildTechData(ItemOwlData itemData, boolean showDecimals, boolean showCostLine) {
        Date start = new Date();
        // A null source gives null, not an empty TechData.
        if (itemData == null)
            return null;

        ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();

        TechData techData = new TechData();
        // costEnabled decides whether fillIndicators computes the cost columns for this table.
        techData.costEnabled = showCostLine;
        techData.setTitle(headers);

        int maxSize = itemData.getCount();
        // Presence flags for optional source columns, checked once against the source titles
        // instead of on every row.
        final boolean hasName = itemData.getTitle().contains("股票名稱");
        final boolean hasDate = itemData.getTitle().contains("年月");

        final boolean hasForeignBuy = itemData.getTitle().contains("外資買賣超");
        final boolean hasTrustBuy = itemData.getTitle().contains("投信買賣超");
        final boolean hasMainBuy = itemData.getTitle().contains("主力買賣超");
        final boolean hasDealerBuy = itemData.getTitle().contains("自營商買賣超");

        final boolean hasHedgeBuy = itemData.getTitle().contains("自營商買賣超(避險)");

        final boolean hasForeignCost= itemData.getTitle().contains("外資持股成本");
        final boolean hasTrustCost = itemData.getTitle().contains("投信持股成本");
        final boolean hasCoreCost = itemData.getTitle().contains("主力成本線");
        final boolean hasCreditCost = itemData.getTitle().contains("融資成本(推估)");

        for (int row = 0; row < maxSize; row++) {
            // One slot per header. Slots not filled here stay null until fillIndicators writes the
            // indicator columns.
            String[] rowData = new String[headers.size()];

            rowData[0] = itemData.getDate(row);
            rowData[1] = String.valueOf(itemData.getOpen(row));
            rowData[2] = String.valueOf(itemData.getHeight(row));
            rowData[3] = String.valueOf(itemData.getLow(row));
            rowData[4] = String.valueOf(itemData.getClose(row));
            // showDecimals puts the traded-amount string in column 6 instead of the share count,
            // and picks the amount variants for the investor columns below.
            rowData[6] = showDecimals ? itemData.get成交金額(row) : String.valueOf(itemData.getAmount(row));

            if (hasForeignBuy)
                rowData[16] = showDecimals ? itemData.get外資金額(row) : itemData.get外資(row);

            if (hasTrustBuy)
                rowData[17] = showDecimals ? itemData.get投信金額(row) : itemData.get投信(row);

            if (hasMainBuy)
                rowData[18] = showDecimals ? itemData.get主力金額(row) : itemData.get主力(row);

            if (hasDealerBuy)
                rowData[19] = showDecimals ? itemData.get自營金額(row) : itemData.get自營(row);

            if (hasHedgeBuy)
                rowData[34] = showDecimals ? itemData.get避險金額(row) : itemData.get避險(row);

            if (hasName)
                rowData[29] = itemData.getName(row);

            if (hasDate)
                rowData[30] = itemData.getYear(row);

            // Columns 41 to 45 are copied on every row whatever the titles; 41 to 44 are what
            // foreignCostValues later reads by name.
            rowData[41] = itemData.get成交金額(row);
            rowData[42] = itemData.getValue(row, "外資買張");
            rowData[43] = itemData.getValue(row, "資買");
            rowData[44] = itemData.getValue(row, "投信買張");
            rowData[45] = itemData.getValue(row, "主力買張(張數)");

            if (hasCoreCost)
                rowData[53] = itemData.getValue(row, "主力成本線");

            data.add(new ArrayList<String>(Arrays.asList(rowData)));
        }

        // Indicators run over the whole table only after all raw rows are in place, since each row
        // reads earlier rows.
        techData.setData(data);
        computeIndicators(techData);

        Date end = new Date();
        // Logs the row count and elapsed milliseconds at error level under tag KF.
        Log.e("KF", "getTechIndexData: count:" + itemData.getCount() + " , " + (end.getTime() - start.getTime()));
        return techData;
    }

    /**
     * Full pass from row 0 with no carried state, so RSI, MACD and cost seed themselves on their
     * first eligible rows.
     */
    public TechData computeIndicators(TechData techData) {
        return fillIndicators(techData, 0, null, null, null, null);
    }

    /**
     * Recomputes only the last row, seeding the carried indicators from the second-to-last row's
     * stored strings. The RSI arrays hold the formatted RSI in slot 0, which rsiValues does not
     * read. With one row no state is passed and row 0 is recomputed; with no rows, row -1 makes
     * fillIndicators return at once.
     */
    public TechData computeIndicatorsFromLast(TechData techData) {
        String[] rsi5 = null;
        String[] rsi10 = null;
        String[] macd = null;
        String[] cost = null;

        if (techData.getCount() >= 2) {
            rsi5 = new String[] {
                    techData.getValue(techData.getCount() - 2, "RSI(5)"),
                    techData.getValue(techData.getCount() - 2, "RSI(5) - EMA_U"),
                    techData.getValue(techData.getCount() - 2, "RSI(5) - EMA_D"),
            };
            rsi10 = new String[] {
                    techData.getValue(techData.getCount() - 2, "RSI(10)"),
                    techData.getValue(techData.getCount() - 2, "RSI(10) - EMA_U"),
                    techData.getValue(techData.getCount() - 2, "RSI(10) - EMA_D"),
            };
            macd = new String[] {
                    techData.getValue(techData.getCount() - 2, "MACD - EMA_MAJOR"),
                    techData.getValue(techData.getCount() - 2, "MACD - EMA_MINOR"),
                    techData.getValue(techData.getCount() - 2, "DIF"),
                    techData.getValue(techData.getCount() - 2, "MACD"),
                    techData.getValue(techData.getCount() - 2, "DIF-MACD")
            };
            cost = new String[] {
                    techData.getValue(techData.getCount() - 2, "外資持股成本"),
                    techData.getValue(techData.getCount() - 2, "投信持股成本"),
                    techData.getValue(techData.getCount() - 2, "融資成本(推估)")
            };
        }

        return fillIndicators(techData, techData.getCount() - 1, rsi5, rsi10, macd, cost);
    }

    public TechData fillIndicators(TechData techData, int row,
                                   String[] rsi5Prev, String[] rsi10Prev, String[] macdPrev, String[] costPrev) {
        // Returns the input unchanged for null or for a start row outside 0..count-1.
        if (techData == null || row >= techData.getCount() || row < 0)
            return techData;

        // Each row's results replace these arrays and are handed to the next row. A failed step
        // keeps the older array, so the next row smooths from the last successful row.
        String[] rsi5 = rsi5Prev;
        String[] rsi10 = rsi10Prev;
        String[] macd = macdPrev;
        String[] cost = costPrev;

        // Rows go oldest first, because K/D, Bollinger and DMI read earlier rows straight from
        // techData. Results are written into the row list returned by getPosition.
        for (; row < techData.getCount(); row++) {
            ArrayList<String> rowList = techData.getPosition(row);
            // Each indicator has its own try block, so a failure leaves only that indicator's
            // cells unchanged for this row. RSI(5) and RSI(10) share one block, so an RSI(5)
            // failure also skips RSI(10).
            try {
                rsi5 = rsiValues(techData, row, 5, rsi5);
                rsi10 = rsiValues(techData, row, 10, rsi10);
                rowList.set(techData.getIndex("RSI(5)"), rsi5[0]);
                rowList.set(techData.getIndex("RSI(5) - EMA_U"), rsi5[1]);
                rowList.set(techData.getIndex("RSI(5) - EMA_D"), rsi5[2]);

                rowList.set(techData.getIndex("RSI(10)"), rsi10[0]);
                rowList.set(techData.getIndex("RSI(10) - EMA_U"), rsi10[1]);
                rowList.set(techData.getIndex("RSI(10) - EMA_D"), rsi10[2]);
            } catch (Exception e) { }

            try {
                String[] value = stochasticValues(techData, row, 9);
                rowList.set(techData.getIndex("K(9)"), value[0]);
                rowList.set(techData.getIndex("D(9)"), value[1]);
            } catch (Exception e) { }

            try {
                macd = macdValues(techData, row, macd);
                rowList.set(techData.getIndex("MACD - EMA_MAJOR"), macd[0]);
                rowList.set(techData.getIndex("MACD - EMA_MINOR"), macd[1]);
                // Slot 3 (signal) goes to the MACD column and slot 2 (line) to DIF;
                // computeIndicatorsFromLast and setItemWithIndicators read them back in that
                // pairing.
                rowList.set(techData.getIndex("MACD"), macd[3]);
                rowList.set(techData.getIndex("DIF-MACD"), macd[4]);
                rowList.set(techData.getIndex("DIF"), macd[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String[] value = bollingerBands(techData, row, 20);
                // The top and bottom values for one and two deviations go to separate columns;
                // applyBandMode chooses which pair the chart shows in columns 12 and 13.
                rowList.set(techData.getIndex("保利加通道–平均值(20)"), value[0]);
                rowList.set(techData.getIndex("保利加通道–頂部值(20,1)"), value[2]);
                rowList.set(techData.getIndex("保利加通道–底部值(20,1)"), value[3]);
                rowList.set(techData.getIndex("保利加通道–頂部值(20,2)"), value[4]);
                rowList.set(techData.getIndex("保利加通道–底部值(20,2)"), value[5]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String[] value = dmiValues(techData, row, 14);
                rowList.set(techData.getIndex("+DI(14)"), value[0]);
                rowList.set(techData.getIndex("-DI(14)"), value[1]);
                rowList.set(techData.getIndex("ADX(14)"), value[2]);
                rowList.set(techData.getIndex("+DM(14)"), value[3]);
                rowList.set(techData.getIndex("-DM(14)"), value[4]);
                rowList.set(techData.getIndex("TR(14)"), value[5]);
            } catch (Exception e) { }

            try {
                // Cost columns are filled only for tables flagged with costEnabled; otherwise they
                // stay as they are.
                if (techData.costEnabled) {
                    cost = foreignCostValues(techData, row, cost);
                    rowList.set(techData.getIndex("外資持股成本"), cost[0]);
                    rowList.set(techData.getIndex("投信持股成本"), cost[1]);
                    rowList.set(techData.getIndex("融資成本(推估)"), cost[2]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return techData;
    }

    /**
     * Indicator table tied to this view; as an inner class it uses the view's headers and fill
     * methods. Each mutating override recomputes the rows it touched and those after them.
     */
    public class TechData extends ItemOwlData {

        /**
         * Set by buildTechData from showCostLine; a table made any other way keeps false and skips
         * the cost columns.
         */
        public boolean costEnabled = false;

        public TechData() {
            super();
            setTitle(headers);
        }

        @Override
        public void addItem(ArrayList<String> newData) {
            // The new row is appended first, so it is the last row that computeIndicatorsFromLast
            // recomputes.
            super.addItem(newData);
            computeIndicatorsFromLast(this);
        }

        /**
         * Replaces one row, then recomputes from that row to the end, seeding carried state from
         * row - 1. For row 0 no state is passed, as in a full pass.
         */
        public void setItemWithIndicators(int row, ArrayList<String> rowData) {
            updateItem(row, rowData);

            String[] rsi5 = null;
            String[] rsi10 = null;
            String[] macd = null;
            String[] cost = null;

            if (row >= 1 && getCount() >= 2) {
                rsi5 = new String[] {
                        getValue(row - 1, "RSI(5)"),
                        getValue(row - 1, "RSI(5) - EMA_U"),
                        getValue(row - 1, "RSI(5) - EMA_D"),
                };
                rsi10 = new String[] {
                        getValue(row - 1, "RSI(10)"),
                        getValue(row - 1, "RSI(10) - EMA_U"),
                        getValue(row - 1, "RSI(10) - EMA_D"),
                };
                macd = new String[] {
                        getValue(row - 1, "MACD - EMA_MAJOR"),
                        getValue(row - 1, "MACD - EMA_MINOR"),
                        getValue(row - 1, "DIF"),
                        getValue(row - 1, "MACD"),
                        getValue(row - 1, "DIF-MACD")
                };
                cost = new String[] {
                        getValue(row - 1, "外資持股成本"),
                        getValue(row - 1, "投信持股成本"),
                        getValue(row - 1, "融資成本(推估)")
                };
            }

            fillIndicators(this, row, rsi5, rsi10, macd, cost);
        }

        @Override
        public void mergeLastkData(ArrayList<String> mergeItem, boolean merge1K) {
            // Data is merged into the last row, then only that row is recomputed from the one
            // before it.
            super.mergeLastkData(mergeItem, merge1K);
            computeIndicatorsFromLast(this);
        }
    }
}

/*
 * Builds a stock detail panel with two rows of tabs, a header row and three content areas: a trend
 * chart with a text readout for the focused point, a scrollable price-volume table drawn on a
 * canvas, and a list of trade rows. The focused type tab, read through getCurrentType, decides
 * which area refreshContent shows; the date tabs only choose which multi-day volume map is merged
 * into the chart data. Callers push data through updateData, setMatchData, setItemOwlData,
 * setRFStockPrice and setMarketIndex, which store it in shared fields and redraw only the area
 * that is currently selected. stockPrice supplies the reference price behind every up/down colour,
 * so while it is null the colour helpers fall back to neutral values and the table shows its empty
 * text.
 */
package com.rensavia.rensavia.object.stock;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.HtmlUtils;
import com.rensavia.rensavia.utils.base.BaseLinearLayout;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.base.BaseRecyclerView;
import com.rensavia.rensavia.utils.base.ListDividerDecoration;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.ItemPriceMatch;
import com.talrevex.graphview.chart.BaseChartView;
import com.talrevex.graphview.chart.trend.TrendView;
import com.talrevex.graphview.metrics.ViewMetrics;
import com.talrevex.starwave_meta.params.RFStockPrice;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on context, screenUtil and densityHelper from BaseLinearLayout; children are stacked in
 * the order initViews adds them, so reordering those addView calls changes the layout.
 */
public class StockPanelView extends BaseLinearLayout {
    private TrendView trendView;
    private TextView infoText;
    private ItemOwlData owlData;
    /**
     * Size in dp for the canvas text paints; drawPriceDistribution also uses it as a dp width for
     * the label column and as the text height when centring rows.
     */
    public int textSize = 14;
    public FocusTabRecyclerView typeTabs;
    public FocusTabRecyclerView dateTabs;
    private BreakdownView breakdownView;
    private BaseRecyclerView tradeList;
    private ItemPriceMatch priceMatch;
    LinearLayout headerRow;
    /**
     * priceVolumes and todayVolumes are always assigned the same map in updateData; the first
     * feeds the "分價比" table, the second the chart.
     */
    private Map<Float, Long> priceVolumes;
    private Map<Float, Long> todayVolumes;
    private Map<Float, Long> threeDayVolumes;
    private Map<Float, Long> fiveDayVolumes;
    private Map<Float, Long> tenDayVolumes;
    /**
     * selectedVolumes is the multi-day map picked by the date tab, and mergedVolumes is
     * todayVolumes plus that map, summed per price by mergeVolumes.
     */
    private Map<Float, Long> selectedVolumes;
    private Map<Float, Long> mergedVolumes;
    /**
     * paints[0] draws text and separator lines, paints[1] fills bars and price boxes; both are
     * shared by every BreakdownView instance, so drawing code resets them with initPaints before
     * use.
     */
    private Paint[] paints = new Paint[2];
    /**
     * Written by whichever BreakdownView was measured last, and read by all of them when drawing.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Set to 40dp in initViews; it is both the height of each trade row and the vertical pitch of
     * rows in the price table.
     */
    public int rowHeight;
    private DecimalFormat optionalDecimalFormat = new DecimalFormat("0.##");
    private DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    private DecimalFormat groupedFormat = new DecimalFormat("###,###,###");
    /**
     * "kk" is the 1-24 hour field; dateTimeFormat parses the 14-digit timestamp field of a trade
     * row and timeFormat prints its clock part.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddkkmmss");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("kk:mm:ss");
    /**
     * The order must match the tab indices returned by getFocusIndex, and the strings double as
     * switch keys in refreshContent, updateData, setRFStockPrice and the trade adapter, so a
     * rename has to be made in every place.
     */
    public List<String> typeLabels = new ArrayList<>(Arrays.asList("分價量", "分價比", "交易明細"));
    private List<String> dateLabels = new ArrayList<>(Arrays.asList("今日", "累三日", "累五日", "累十日"));
    private BaseLinearLayoutManager tradeLayoutManager;
    /**
     * True when the current priceMatch is the same object whose rows are already in the adapter,
     * letting loadTradeRows refresh in place instead of rebuilding.
     */
    private boolean sameMatch = false;
    /**
     * Latch that keeps onRequestPrevious to one call per pull; applyPriceMatch and clearData reset
     * it.
     */
    private boolean previousRequested = false;
    /**
     * Only applyPriceMatch changes this, setting it to true; it switches the trade rows and
     * headers from the five-column to the four-column layout.
     */
    private boolean amountMode = false;
    private RFStockPrice stockPrice;
    /**
     * Series of averages that the focus readout matches to chart ticks by their date value.
     */
    private ItemOwlData expectedValueData;
    public PreviousMatchListener previousMatchListener;

    public StockPanelView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Returns {text colour, box colour} for a price. With reference 50: price 51 gives red on
     * transparent, 49 gives green on transparent, 50 gives white on transparent, and a price equal
     * to bullBearBuy gives white on green. The reference test runs first, so it wins over the
     * bull/bear tests. Non-positive prices and any parse failure, including a null stockPrice,
     * give white on transparent.
     */
    private int[] priceBandColors(float price) {
        try {
            if (price <= 0f) return new int[] {Color.WHITE, Color.TRANSPARENT};
            float reference = Float.valueOf(stockPrice.reference);
            if (reference == price) return new int[] {Color.WHITE, Color.TRANSPARENT};
            if (stockPrice.bullBearBuy == price) return new int[] {Color.WHITE, Color.GREEN};
            if (stockPrice.bullBearSell == price) return new int[] {Color.WHITE, Color.RED};
            return price > reference ? new int[] {Color.RED, Color.TRANSPARENT} : new int[] {Color.GREEN, Color.TRANSPARENT};
        } catch (Exception exception) {
            return new int[] {Color.WHITE, Color.TRANSPARENT};
        }
    }

    /**
     * Difference from the reference price; returns 0 on a parse failure or a null stockPrice,
     * which the colour helpers treat as unchanged.
     */
    private float priceChange(String value) {
        try {
            return Float.valueOf(value) - Float.valueOf(stockPrice.reference);
        } catch (Exception exception) {
            return 0f;
        }
    }

    /**
     * Relies on getChangeColor returning exactly Color.RED or Color.GREEN; any other colour maps
     * to " - ".
     */
    private String changeArrow(String value) {
        switch (priceColor(value)) {
            case Color.RED:
                return "▲";
            case Color.GREEN:
                return "▼";
            default:
                return " - ";
        }
    }

    private int priceColor(String value) {
        return LearnerUtils.getChangeColor(context, priceChange(value));
    }

    /**
     * Turns only pure red and green into hex for HTML font colours; any other colour becomes
     * white.
     */
    private String colorHex(int color) {
        switch (color) {
            case Color.RED:
                return "#FF0000";
            case Color.GREEN:
                return "#00FF00";
            default:
                return "#FFFFFF";
        }
    }

    /**
     * Called by the chart when a point is focused; it builds one HTML line in infoText with time,
     * price, change, average and volume for that tick.
     */
    BaseChartView.FocusDataDrawer focusDataListener = new BaseChartView.FocusDataDrawer() {
        @Override
        public void draw(Canvas canvas, ArrayList<Float> axisValues, ArrayList<String> ticks, ItemOwlData itemOwlData) {
            if (ticks == null) return;
            String avgText = "";
            try {
                // Dates are compared as integers, so "0930" and "930" match; the 1329 branch does
                // not break, so a later exact match for that tick still overrides it.
                if (expectedValueData != null) {
                    for (int i = 0; i < expectedValueData.getCount(); i++) {
                        if (Integer.valueOf(itemOwlData.getDate(ticks)).equals(Integer.valueOf(expectedValueData.getDate(i)))) {
                            avgText = String.format("%.2f", expectedValueData.getClose(i));
                            break;
                        } else if ("1329".equals(itemOwlData.getDate(ticks)) && "1330".equals(expectedValueData.getDate(i))) {
                            // the 13:29 tick also takes the 13:30 average
                            avgText = String.format("%.2f", expectedValueData.getClose(i));
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // Reads the focused tick's values first, since the formatting below depends on the
            // date string's length.
            String priceText = String.valueOf(itemOwlData.getClose(ticks));
            String amountText = String.valueOf(itemOwlData.getAmount(ticks));
            String timeText = itemOwlData.getDate(ticks);
            try {
                // Up to four digits are treated as HHmm, so "930" gives 930/100 = 9 and 930%100 =
                // 30, shown as "09:30"; eight digits are split as yyyyMMdd with 年/月/日; other
                // lengths pass through unchanged.
                if (timeText.length() <= 4) {
                    int timeValue = Integer.valueOf(timeText);
                    timeText = String.format("%02d", timeValue / 100) + ":" + String.format("%02d", timeValue % 100);
                } else if (timeText.length() == 8) {
                    timeText = timeText.substring(0, 4) + "年" + timeText.substring(4, 6) + "月" + timeText.substring(6, 8) + "日";
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // Float.valueOf on the reference throws when stockPrice is null, and the empty catch
            // then leaves infoText showing its previous text.
            try {
                float price = Float.valueOf(priceText);
                itemOwlData.getHeight(ticks);
                itemOwlData.getLow(ticks);
                float change = priceChange(priceText);
                // With reference 50 and price 51, change is 1 and changePercent is 2, shown as
                // "51.00 +1.00(+2.00%)▲" in red.
                float changePercent = 100f * change / Float.valueOf(stockPrice.reference);
                String currentText = HtmlUtils.wrapColor(colorHex(priceColor(priceText)), String.format("%.2f", price) + HtmlUtils.space() + HtmlUtils.wrapSmall(String.format("%+.2f", change) + "(" + String.format("%+.2f", changePercent) + "%)" + changeArrow(priceText), 1));
                // An empty avgText makes priceChange return 0, so a missing average is drawn in
                // the neutral colour.
                String expectedText = HtmlUtils.wrapColor(colorHex(priceColor(avgText)), avgText);
                String volumeText = HtmlUtils.wrapColor("#FFFFFF", LearnerUtils.formatLargeAmount(amountText));
                String avgLine = "均:" + HtmlUtils.space() + expectedText + HtmlUtils.spaces(1);
                String html = HtmlUtils.wrapColor("#FFFF00", timeText) + HtmlUtils.spaces(1) + "價:" + HtmlUtils.space() + currentText + HtmlUtils.spaces(1) + avgLine + "量:" + HtmlUtils.space() + volumeText;
                infoText.setText(Html.fromHtml(html));
            } catch (Exception exception) {
            }
        }
    };

    /**
     * Creates the paint objects before initPaints, which dereferences them, then builds the tabs,
     * header, table, trade list, readout and chart.
     */
    private void initViews() {
        rowHeight = screenUtil.dp(40f);
        for (int i = 0; i < paints.length; i++) {
            paints[i] = new Paint();
        }
        initPaints();
        (typeTabs = new FocusTabRecyclerView(context, false) {
            @Override
            public void styleFocusedTab(TextView label) {
                label.setTextColor(Color.YELLOW);
            }

            @Override
            public void styleUnfocusedTab(TextView label) {
                label.setTextColor(Color.WHITE);
            }

            @Override
            public void bindTab(FocusTabRecyclerView.TabAdapter.TabViewHolder holder, int position, Object item) {
                holder.label.setPadding(0, densityHelper.dp(5f), 0, densityHelper.dp(5f));
                holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
        }).addColorDivider(R.drawable.line_divider, 0);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams typeParams = new LinearLayout.LayoutParams(-1, -2);
        typeParams.setMargins(0, screenUtil.dp(5f), 0, 0);
        typeTabs.setBackgroundColor(Color.parseColor("#444C53"));
        typeTabs.setBackgroundResource(R.drawable.bg_tag_bar_blue);
        typeTabs.addItemDecoration(new ListDividerDecoration(context, 0, R.drawable.line_divider_blue));
        typeTabs.setShowType(2);
        // The listener ignores the position passed in; refreshContent reads the focus index
        // itself, and focus starts at index 0, "分價量".
        typeTabs.setItems(typeLabels, new FocusTabRecyclerView.OnTabEventListener() {
            @Override
            public void onItemEvent(TextView label, int position, MotionEvent event, int eventType) {
                refreshContent();
            }
        }, 0);
        addView(typeTabs, typeParams);

        (dateTabs = new FocusTabRecyclerView(context, false) {
            @Override
            public void styleFocusedTab(TextView label) {
                label.setTextColor(Color.YELLOW);
            }

            @Override
            public void styleUnfocusedTab(TextView label) {
                label.setTextColor(Color.WHITE);
            }

            @Override
            public void bindTab(FocusTabRecyclerView.TabAdapter.TabViewHolder holder, int position, Object item) {
                holder.label.setPadding(0, densityHelper.dp(5f), 0, densityHelper.dp(5f));
                holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
        }).addColorDivider(R.drawable.line_divider, 0);
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(-1, -2);
        dateParams.setMargins(0, screenUtil.dp(5f), 0, 0);
        dateTabs.setBackgroundColor(Color.parseColor("#444C53"));
        dateTabs.setBackgroundResource(R.drawable.bg_tag_bar_blue);
        dateTabs.addItemDecoration(new ListDividerDecoration(context, 0, R.drawable.line_divider_blue));
        dateTabs.setShowType(2);
        // Date tab changes go to onDateRangeChanged, which reselects the volume map and updates
        // the axis.
        dateTabs.setItems(dateLabels, new FocusTabRecyclerView.OnTabEventListener() {
            @Override
            public void onItemEvent(TextView label, int position, MotionEvent event, int eventType) {
                onDateRangeChanged();
            }
        }, 0);
        addView(dateTabs, dateParams);

        headerRow = new LinearLayout(context);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, -2);
        headerParams.setMargins(0, screenUtil.dp(5f), 0, 0);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        addView(headerRow, headerParams);

        // The ScrollView lets the "分價比" table grow taller than the screen; refreshContent shows
        // and hides this wrapper through breakdownView.getParent().
        ScrollView scrollView = new ScrollView(context);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, -1);
        scrollView.setFillViewport(true);
        addView(scrollView, scrollParams);
        // Built in "分價比" mode, so its onDraw draws the price distribution.
        breakdownView = new BreakdownView(context, "分價比");
        scrollView.addView(breakdownView);

        tradeList = new BaseRecyclerView(context);
        LinearLayout.LayoutParams tradeParams = new LinearLayout.LayoutParams(-1, -1);
        tradeLayoutManager = new BaseLinearLayoutManager(context);
        tradeList.setLayoutManager(tradeLayoutManager);
        tradeList.showEmptyMessage = true;
        tradeList.setFlingSpeedRate(5f);
        addView(tradeList, tradeParams);
        // Watches for a downward pull at the top of the trade list to ask the listener for earlier
        // matches.
        tradeList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                try {
                    if (previousMatchListener == null) return;
                    int[] offsets = tradeList.getOffsetPosition();
                    if (LearnerUtils.isEmptyValue(offsets)) return;
                    // pulling down at the top asks once for earlier matches
                    boolean atTop = offsets[0] == 0;
                    if (atTop && dy < 0) {
                        if (!previousRequested) {
                            previousMatchListener.onRequestPrevious();
                        }
                        // Set on every qualifying pull, so later pulls stay silent until
                        // applyPriceMatch or clearData clears the flag.
                        previousRequested = true;
                    }
                } catch (Exception exception) {
                }
            }
        });

        infoText = new TextView(context);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(-2, -2);
        infoText.setPadding(screenUtil.dp(10f), screenUtil.dp(0f), 0, screenUtil.dp(5f));
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        infoText.setTextColor(Color.WHITE);
        infoText.setGravity(Gravity.CENTER_VERTICAL);
        addView(infoText, infoParams);

        // getTrendView also assigns the field itself, so the assignment here is the same object.
        trendView = getTrendView();
        addView(trendView);
    }

    /**
     * Runs on the UI thread through setMarketIndex; sameMatch uses reference equality, so handing
     * back the same object keeps the adapter and only notifies it.
     */
    private void applyPriceMatch(ItemPriceMatch itemPriceMatch) {
        amountMode = true;
        previousRequested = false;
        sameMatch = priceMatch == itemPriceMatch;
        priceMatch = itemPriceMatch;
        if ("交易明細".equals(getCurrentType())) {
            refreshContent();
        }
    }

    /**
     * Item count after the previous load; the -999 start value never equals lastVisible + 1, so
     * the first comparison cannot match.
     */
    int lastItemPosition = -999;

    /**
     * Rebuilds the adapter for a new match, otherwise keeps the scroll position unless the user
     * was at the bottom. With 20 rows loaded and row 19 the last fully visible, 19 + 1 == 20, so
     * after new rows arrive the list scrolls to the new last row; if the user had scrolled up to
     * row 10 it stays put. A result of -1, meaning no row fully visible, also scrolls to the end.
     */
    private void loadTradeRows() {
        // Does nothing until a match exists and its hasWriteData flag is set.
        if (priceMatch == null || !priceMatch.hasWriteData) return;
        boolean shouldScrollToBottom = false;
        if (tradeList.getAdapter() == null || !sameMatch) {
            tradeList.setAdapterKeepingPosition(new TradeAdapter(priceMatch.match), true, false);
            shouldScrollToBottom = true;
        } else {
            int lastVisible = tradeLayoutManager.findLastCompletelyVisibleItemPosition();
            shouldScrollToBottom = (lastVisible + 1 == lastItemPosition || tradeLayoutManager.findLastCompletelyVisibleItemPosition() == -1);
            // TradeAdapter keeps the list reference it was given, so for the same match object
            // this redraws from that list's current contents.
            tradeList.getAdapter().notifyDataSetChanged();
        }
        int itemCount = tradeList.getAdapter().getItemCount();
        lastItemPosition = itemCount;
        if (shouldScrollToBottom) {
            tradeList.scrollToPosition(itemCount - 1);
        }
        // Marks the adapter as built for this match so the next load takes the in-place branch.
        sameMatch = true;
    }

    /**
     * Configures the chart's colours, labels and modes and hooks focusDataListener so focusing a
     * point updates infoText.
     */
    private TrendView getTrendView() {
        TrendView view = new TrendView(context);
        trendView = view;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -1);
        lp.setMargins(0, screenUtil.dp(5f), 0, 0);
        view.setLayoutParams(lp);
        view.setRiseLineColor(Color.parseColor("#FFFF4200"));
        view.setFallenLineColor(Color.parseColor("#B000FF00"));
        view.setRiseGradientColors(Color.parseColor("#00FF0000"), Color.parseColor("#00FF0000"));
        view.setFallGradientColors(Color.parseColor("#0000FF00"), Color.parseColor("#0000FF00"));
        view.setThreeLine(false);
        view.setShowMaxMin(false);
        view.showMarkers = true;
        view.showGuide = false;
        view.gridTicksVisible = false;
        view.setSee(true);
        view.setTrendBGLine(0);
        view.setAmountMode(1);
        view.showExceptionValue = true;
        view.verticalLinesVisible = true;
        view.showDateLabel = true;
        view.showPriceLabel = true;
        view.showOverlayBox = false;
        view.setTimeAxisVisible(true);
        view.setTrendMode(0);
        view.setMode(1);
        view.setAnimated(false);
        view.setTrendBGLine(0);
        view.setHaveScroll(false);
        view.setTextSize(12);
        view.setShowMaxMin(false);
        view.setHightLowOffset(false);
        view.setPriceMode(0);
        view.enableFocusData(true, null);
        view.setOnFocusDataListener(focusDataListener);
        return view;
    }

    /**
     * Restores both paints to their base state; drawing code changes colour and alignment on
     * paints[0], so each row draw calls this first.
     */
    private void initPaints() {
        paints[0].setAntiAlias(true);
        paints[0].setStrokeWidth(ViewMetrics.dpToPx(context, 1.0F));
        paints[0].setTextSize(ViewMetrics.dpToPx(context, textSize));
        paints[0].setTextAlign(Paint.Align.CENTER);
        paints[0].setColor(Color.WHITE);
        paints[1].setAntiAlias(true);
        paints[1].setStrokeWidth(ViewMetrics.dpToPx(context, 1.0F));
        paints[1].setTextSize(ViewMetrics.dpToPx(context, textSize));
        paints[1].setTextAlign(Paint.Align.CENTER);
        paints[1].setColor(Color.parseColor("#1EA3CB"));
    }

    /**
     * One canvas-drawn view with two modes fixed at construction: the single "分價比" table and one
     * instance per row of the trade list.
     */
    private class BreakdownView extends RelativeLayout {
        private String content;
        private String mode;

        public BreakdownView(Context context, String mode) {
            super(context);
            this.mode = mode;
            // Having a background also lets this ViewGroup's onDraw run, since a ViewGroup without
            // one skips drawing.
            setBackgroundColor(Color.BLACK);
        }

        /**
         * Content is one comma-separated trade row; postInvalidate schedules a redraw with it.
         */
        public void setContent(String content) {
            this.content = content;
            postInvalidate();
        }

        /**
         * Expects at least 7 comma fields: [0] price, [1] amount, [2] total shown in amount mode,
         * [4] a yyyyMMddkkmmss timestamp, [5] bid, [6] ask, with an optional [8] volume; fewer
         * than 7 fields draws nothing.
         */
        private void drawTradeRows(Canvas canvas) {
            if (content == null) return;
            try {
                screenUtil.dp(20f);
                float textSize = screenUtil.dp(StockPanelView.this.textSize);
                // Time column width is the measured width of "kk:mm:ss" plus 10dp; the rest, minus
                // 10dp, is split into 4 columns, or 3 in amount mode. With viewWidth 1080,
                // timeWidth 200 and 10dp = 30, each column is (1080 - 200 - 30) / 4 = 212.5 and
                // the right edges sit at 412.5, 625, 837.5 and 1050.
                float timeWidth = ViewMetrics.measureText(context, "kk:mm:ss", StockPanelView.this.textSize)[0] + screenUtil.dp(10f);
                float columnWidth = (viewWidth - timeWidth - screenUtil.dp(10f)) / 4f;
                // The separator is drawn along the row's bottom edge at rowHeight, and the
                // baseline is centred above it: with rowHeight 120, text 42 and 2dp = 6, textY is
                // 120 - 39 - 6 = 75.
                float centerY = rowHeight;
                float[] columns = new float[] {timeWidth / 2f, timeWidth + columnWidth, timeWidth + columnWidth * 2f, timeWidth + columnWidth * 3f, timeWidth + columnWidth * 4f};
                if (amountMode) {
                    columnWidth = (viewWidth - timeWidth - screenUtil.dp(10f)) / 3f;
                    columns = new float[] {timeWidth / 2f, timeWidth + columnWidth, timeWidth + columnWidth * 2f, timeWidth + columnWidth * 3f};
                }
                String[] values = content.split(",");
                if (values == null || values.length < 7) return;
                // Paints are reset because a previous row may have left paints[0] right-aligned
                // and recoloured.
                initPaints();
                float price = LearnerUtils.isFloat(values[0]) ? Float.valueOf(values[0]) : 0f;
                float bid = LearnerUtils.isFloat(values[5]) ? Float.valueOf(values[5]) : 0f;
                float ask = LearnerUtils.isFloat(values[6]) ? Float.valueOf(values[6]) : 0f;
                long amount = LearnerUtils.isLong(values[1]) ? Long.valueOf(values[1]) : 0;
                priceBandColors(price);
                float textY = centerY - (rowHeight - textSize) / 2f - screenUtil.dp(2f);
                paints[0].setColor(Color.parseColor("#223A4D"));
                canvas.drawLine(0f, centerY, viewWidth, centerY, paints[0]);
                paints[0].setColor(Color.WHITE);
                // A timestamp that fails to parse throws into the outer catch, so that row shows
                // only its separator line.
                canvas.drawText(timeFormat.format(dateTimeFormat.parse(values[4])), columns[0], textY, paints[0]);
                paints[0].setTextAlign(Paint.Align.RIGHT);
                if (!amountMode) {
                    paints[0].setTextAlign(Paint.Align.RIGHT);
                    drawBar(canvas, columns[1], textY, priceBandColors(bid), bid);
                    drawBar(canvas, columns[2], textY, priceBandColors(ask), ask);
                    drawBar(canvas, columns[3], textY, priceBandColors(price), price);
                    // Colours the amount by which side the price is nearer: with bid 50, ask 50.5
                    // and price 50.5, |0| against |0.5| compares as -1 and gives red; equal
                    // distances give white, nearer the bid gives green.
                    switch (Float.valueOf(Math.abs(price - ask)).compareTo(Math.abs(price - bid))) {
                        case -1:
                            paints[0].setColor(Color.RED);
                            break;
                        case 0:
                            paints[0].setColor(Color.WHITE);
                            break;
                        case 1:
                            paints[0].setColor(Color.GREEN);
                    }
                    // A zero amount prints "-", otherwise digits are grouped, 1234567 becoming
                    // "1,234,567".
                    String amountText = amount == 0 ? "-" : groupedFormat.format(amount);
                    canvas.drawText(amountText, columns[4], textY, paints[0]);
                } else {
                    // Field [8] may be absent; the empty catch leaves volume at 0, which prints as
                    // "-".
                    long volume = 0;
                    try {
                        volume = Long.valueOf(values[8]);
                    } catch (Exception exception) {
                    }
                    try {
                        drawBar(canvas, columns[1], textY, priceBandColors(price), price);
                        paints[0].setColor(Color.WHITE);
                        canvas.drawText(volume == 0 ? "-" : LearnerUtils.formatLargeAmount(String.valueOf(volume)), columns[2], textY, paints[0]);
                        canvas.drawText(LearnerUtils.formatLargeAmount(values[2]), columns[3], textY, paints[0]);
                    } catch (Exception exception) {
                    }
                }
            } catch (Exception exception) {
            }
        }

        /**
         * Fills a box behind right-aligned price text ending at x, sized from the two-decimal text
         * plus 5dp; the value -1 prints "--" and 0 prints "市價".
         */
        private void drawBar(Canvas canvas, float x, float y, int[] colors, float value) {
            int[] size = ViewMetrics.measureText(context, twoDecimalFormat.format(value), textSize);
            paints[0].setColor(colors[0]);
            paints[1].setColor(colors[1]);
            canvas.drawRect(x - (size[0] + screenUtil.dp(5f)), y - size[1], x, y, paints[1]);
            String text = value == -1 ? "--" : value == 0 ? "市價" : twoDecimalFormat.format(value);
            canvas.drawText(text, x, y, paints[0]);
        }

        /**
         * Draws one row per price from highest to lowest: an optional marker, the price in a
         * coloured box, the volume, a bar scaled to the largest volume and that price's share of
         * the total.
         */
        private void drawPriceDistribution(Canvas canvas) {
            try {
                // Without a stock price or any volumes the view shows "無資料" centred instead of
                // rows.
                if (stockPrice == null || priceVolumes == null || priceVolumes.size() <= 0) {
                    paints[0].setColor(Color.WHITE);
                    paints[0].setTextAlign(Paint.Align.CENTER);
                    canvas.drawText("無資料", viewWidth / 2f, viewHeight / 2f, paints[0]);
                    return;
                }
                // With viewWidth 1000, the 14dp column at 42px, firstColumn 60 and chartWidth 400,
                // secondColumn is (1000 - 442) / 2 = 279 and the columns fall at 42, 261, 540 and
                // 600, so the largest bar runs from 600 to 1000.
                float firstColumn = screenUtil.dp(20f);
                float priceColumnWidth = screenUtil.dp(textSize);
                float chartWidth = viewWidth / 2.5f;
                float secondColumn = (viewWidth - (priceColumnWidth + chartWidth)) / 2f;
                float rowTop = rowHeight;
                float[] columns = new float[] {priceColumnWidth, priceColumnWidth + (secondColumn - firstColumn), (secondColumn - firstColumn) + (priceColumnWidth + secondColumn), priceColumnWidth + secondColumn + secondColumn};
                float rowCenter = 0f;
                List<Float> keys = new ArrayList<>(priceVolumes.keySet());
                try {
                    Collections.sort(keys, Collections.<Float>reverseOrder());
                } catch (Exception exception) {
                }
                // Markers apply only where a row's key exactly equals the parsed field; puts run
                // open, low, high, current, so when prices coincide the later marker wins. A parse
                // failure here aborts the whole draw through the outer catch.
                HashMap<Float, String> labels = new HashMap<>();
                labels.put(Float.valueOf(stockPrice.openingPrice), "開");
                labels.put(Float.valueOf(stockPrice.minPrice), "低");
                labels.put(Float.valueOf(stockPrice.maxPrice), "高");
                labels.put(Float.valueOf(stockPrice.price), "現");
                // Volumes 300, 100 and 100 give maxVolume 300 and totalVolume 500, so a 100 row
                // gets a bar of chartWidth * 100 / 300 and the text "20%".
                long maxVolume = 0;
                long totalVolume = 0;
                for (Long key : priceVolumes.values()) {
                    totalVolume += key;
                    if (key > maxVolume) {
                        maxVolume = key;
                    }
                }
                for (float key : keys) {
                    initPaints();
                    long volume = priceVolumes.get(key);
                    // Row i has its bottom line at (i + 1) * rowHeight, which is why
                    // refreshContent sizes this view to rowHeight times the number of prices.
                    rowCenter += rowTop;
                    int[] colors = priceBandColors(key);
                    int[] priceSize = ViewMetrics.measureText(context, twoDecimalFormat.format(key), textSize);
                    float textY = rowCenter - (rowHeight - priceColumnWidth) / 2f - screenUtil.dp(2f);
                    String label = (String) labels.get(key);
                    paints[0].setColor(Color.parseColor("#223A4D"));
                    canvas.drawLine(0f, rowCenter, viewWidth, rowCenter, paints[0]);
                    paints[0].setColor(Color.WHITE);
                    // The bar uses paints[1] while initPaints still has it blue, before paints[1]
                    // is recoloured for the price box below, so this order must hold.
                    canvas.drawRect(columns[3], rowCenter - (rowHeight - screenUtil.dp(8f)), columns[3] + (volume * chartWidth) / maxVolume, rowCenter - screenUtil.dp(8f), paints[1]);
                    paints[0].setTextAlign(Paint.Align.RIGHT);
                    paints[0].setColor(colors[0]);
                    paints[1].setColor(colors[1]);
                    canvas.drawRect(columns[1] - (priceSize[0] + screenUtil.dp(5f)), textY - priceSize[1], columns[1], textY, paints[1]);
                    canvas.drawText(twoDecimalFormat.format(key), columns[1], textY, paints[0]);
                    if (label != null) {
                        paints[0].setColor(priceLabelColor(label));
                        canvas.drawText(label, columns[0], textY, paints[0]);
                    }
                    paints[0].setColor(Color.WHITE);
                    canvas.drawText(groupedFormat.format(volume), columns[2], textY, paints[0]);
                    paints[0].setTextAlign(Paint.Align.LEFT);
                    // "0.##" drops trailing zeros: 20.0 prints "20", 33.333 prints "33.33".
                    canvas.drawText(optionalDecimalFormat.format(volume * 100f / totalVolume) + "%", columns[3] + screenUtil.dp(10f), textY, paints[0]);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        /**
         * Colours the open, low, high and current markers; any other text is transparent.
         */
        private int priceLabelColor(String label) {
            switch (label) {
                case "高":
                    return Color.RED;
                case "低":
                    return Color.GREEN;
                case "現":
                    return Color.YELLOW;
                case "開":
                    return Color.WHITE;
                default:
                    return Color.TRANSPARENT;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Any mode other than the two known strings draws only the background.
            switch (mode) {
                case "分價比":
                    drawPriceDistribution(canvas);
                    break;
                case "交易明細":
                    drawTradeRows(canvas);
                    break;
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Every instance writes the outer viewWidth and viewHeight, so all rows and the table
            // share the last measured size.
            viewWidth = ViewMetrics.resolveMeasureSpec(widthMeasureSpec);
            viewHeight = ViewMetrics.resolveMeasureSize(heightMeasureSpec);
        }
    }

    /**
     * Picks the multi-day map from the date tab, merges it with today's volumes, reapplies
     * stockPrice to refresh the viewport and hands all three maps to the chart.
     */
    private void refreshTrendData() {
        String selectedDate = dateLabels.get(dateTabs.getFocusIndex());
        switch (selectedDate) {
            case "累五日":
                selectedVolumes = fiveDayVolumes;
                mergedVolumes = mergeVolumes(todayVolumes, selectedVolumes);
                break;
            case "累十日":
                selectedVolumes = tenDayVolumes;
                mergedVolumes = mergeVolumes(todayVolumes, selectedVolumes);
                break;
            case "累三日":
            case "今日":
                selectedVolumes = threeDayVolumes;
                mergedVolumes = mergeVolumes(todayVolumes, selectedVolumes);
                break;
        }
        setRFStockPrice(stockPrice);
        if (trendView != null) {
            trendView.setTickAmountData(todayVolumes, selectedVolumes, mergedVolumes);
        }
    }

    /**
     * Sums volumes per price into a new map without changing either input: base {10.5:100, 11:50}
     * and extra {10.5:20, 12:5} give {10.5:120, 11:50, 12:5}. Either input null gives an empty
     * map, and an exception, such as a null value, gives null.
     */
    private Map<Float, Long> mergeVolumes(Map<Float, Long> base, Map<Float, Long> extra) {
        Map<Float, Long> result = new HashMap<>();
        if (base == null || extra == null) return result;
        try {
            for (Float key : extra.keySet()) {
                Long value = extra.get(key);
                if (base.containsKey(key)) {
                    value = value + base.get(key);
                }
                result.put(key, value);
            }
            for (Float key : base.keySet()) {
                if (!extra.containsKey(key)) {
                    result.put(key, base.get(key));
                }
            }
            return result;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Returns "" while this view is not VISIBLE, so every switch on it matches no case and nothing
     * is redrawn until it is shown again.
     */
    private String getCurrentType() {
        return getVisibility() == View.VISIBLE ? typeLabels.get(typeTabs.getFocusIndex()) : "";
    }

    /**
     * Each row is a BreakdownView in "交易明細" mode with a fixed rowHeight, bound to one
     * comma-separated string from the match.
     */
    private class TradeAdapter extends RecyclerView.Adapter {
        private List<String> rows;

        public TradeAdapter(List<String> rows) {
            this.rows = rows;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = new BreakdownView(context, "交易明細");
            view.setLayoutParams(new RecyclerView.LayoutParams(-1, rowHeight));
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            View child = holder.itemView;
            if (child instanceof BreakdownView) {
                ((BreakdownView) child).setContent(rows.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    /**
     * Cells share the row width by weight; gravity 17 is CENTER, the sum of CENTER_VERTICAL and
     * CENTER_HORIZONTAL.
     */
    View createCell(String text, int gravity, float weight) {
        TextView cell = new TextView(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.weight = weight;
        cell.setTextColor(Color.WHITE);
        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        cell.setPadding(0, screenUtil.dp(5f), 0, screenUtil.dp(5f));
        cell.setGravity(gravity);
        cell.setText(text);
        cell.setLayoutParams(lp);
        return cell;
    }

    /**
     * Hides every content area first, then shows those for the current type; with type "" only
     * headerRow stays visible.
     */
    public void refreshContent() {
        dateTabs.setVisibility(View.GONE);
        ((ViewGroup) breakdownView.getParent()).setVisibility(View.GONE);
        tradeList.setVisibility(View.GONE);
        trendView.setVisibility(View.GONE);
        headerRow.setVisibility(View.VISIBLE);
        infoText.setVisibility(View.GONE);
        switch (getCurrentType()) {
            case "分價量":
                dateTabs.setVisibility(View.VISIBLE);
                headerRow.setVisibility(View.GONE);
                trendView.setVisibility(View.VISIBLE);
                infoText.setVisibility(View.VISIBLE);
                try {
                    // Sets the chart range from the reference, high and low prices; a null or
                    // unparsable stockPrice skips this step.
                    if (trendView != null) {
                        trendView.updateViewport(Float.valueOf(stockPrice.reference), Float.valueOf(stockPrice.maxPrice), Float.valueOf(stockPrice.minPrice), false);
                    }
                } catch (Exception exception) {
                }
                refreshTrendData();
                if (trendView != null) {
                    trendView.setExpectedValueData(expectedValueData);
                }
                if (trendView != null) {
                    // Without intraday data the average series, readout text and chart are cleared
                    // together.
                    if (owlData != null && owlData.getCount() > 0) {
                        trendView.setItemOwlData(owlData);
                    } else {
                        expectedValueData = null;
                        infoText.setText("");
                        trendView.clearData();
                    }
                }
                break;
            case "分價比":
                // -1 (MATCH_PARENT) lets "無資料" centre in the viewport when empty; otherwise the
                // height fits every row, 12 prices at 120px giving 1440px for the ScrollView to
                // scroll.
                int breakdownHeight = (priceVolumes == null || priceVolumes.size() == 0) ? -1 : rowHeight * priceVolumes.size();
                breakdownView.postInvalidate();
                ((ViewGroup) breakdownView.getParent()).setVisibility(View.VISIBLE);
                headerRow.removeAllViews();
                headerRow.addView(createCell("成交價", 17, 1f));
                headerRow.addView(createCell("成交量", 17, 1f));
                headerRow.addView(createCell("比例", 17, 0.85f));
                breakdownView.setLayoutParams(new FrameLayout.LayoutParams(-1, breakdownHeight));
                break;
            case "交易明細":
                tradeList.setVisibility(View.VISIBLE);
                tradeList.post(() -> loadTradeRows());
                headerRow.removeAllViews();
                // Header cells must match drawTradeRows' columns: four in amount mode, five
                // otherwise.
                if (amountMode) {
                    headerRow.addView(createCell("時間", 17, 1f));
                    headerRow.addView(createCell("成交", 17, 1f));
                    headerRow.addView(createCell("金額(單)", 17, 1f));
                    headerRow.addView(createCell("金額(總)", 17, 1f));
                } else {
                    headerRow.addView(createCell("時間", 17, 1f));
                    headerRow.addView(createCell("買價", 17, 1f));
                    headerRow.addView(createCell("賣價", 17, 1f));
                    headerRow.addView(createCell("成交", 17, 1f));
                    headerRow.addView(createCell("量", 17, 1f));
                }
                break;
        }
    }

    /**
     * Clears the chart selection, shows the axis only for the single-day tab, then reloads the
     * chart maps.
     */
    public void onDateRangeChanged() {
        trendView.resetSelection();
        switch (dateLabels.get(dateTabs.getFocusIndex())) {
            case "今日":
                trendView.showAxis = true;
                break;
            case "累三日":
            case "累五日":
            case "累十日":
                trendView.showAxis = false;
                break;
        }
        refreshTrendData();
    }

    /**
     * Resets every data source to null and drops the trade adapter, so the next loadTradeRows
     * builds a new one and the pull latch starts fresh.
     */
    public void clearData() {
        setRFStockPrice(null);
        updateData(null, null, null, null, null, null);
        setItemOwlData(null);
        previousRequested = false;
        tradeList.setAdapter(null);
    }

    /**
     * Unpacks the aggregator's match, per-price volumes and average series; source must not be
     * null.
     */
    public void setMatchData(KBarAggregator source, Map<Float, Long> threeDays, Map<Float, Long> fiveDays, Map<Float, Long> tenDays) {
        updateData(source.getPriceMatch(), source.getPriceVolumes().volumeByPrice, threeDays, fiveDays, tenDays, source.getVwap().priceChart);
    }

    /**
     * context must be an Activity; runOnUiThread runs the body at once on the UI thread and posts
     * it from other threads. sameMatch is true only when the same non-null match object arrives
     * again with hasWriteData set.
     */
    public void updateData(final ItemPriceMatch match, final Map<Float, Long> priceVolume, final Map<Float, Long> threeDays, final Map<Float, Long> fiveDays, final Map<Float, Long> tenDays, final ItemOwlData expectedValue) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sameMatch = priceMatch != null && match != null && priceMatch == match && match.hasWriteData;
                priceMatch = match;
                priceVolumes = priceVolume;
                todayVolumes = priceVolume;
                threeDayVolumes = threeDays;
                fiveDayVolumes = fiveDays;
                tenDayVolumes = tenDays;
                expectedValueData = expectedValue;
                String selectedTab = getCurrentType();
                switch (selectedTab) {
                    case "分價量":
                        refreshTrendData();
                        if (trendView != null) {
                            trendView.setExpectedValueData(expectedValueData);
                        }
                        break;
                    case "交易明細":
                    case "分價比":
                        refreshContent();
                        break;
                }
            }
        });
    }

    /**
     * Pushes data into the chart only while "分價量" is showing; otherwise refreshContent applies
     * owlData when that tab is selected.
     */
    public void setItemOwlData(ItemOwlData itemOwlData) {
        this.owlData = itemOwlData;
        if (trendView != null) {
            if (itemOwlData == null || itemOwlData.getCount() <= 0) {
                expectedValueData = null;
                infoText.setText("");
                trendView.clearData();
            } else {
                switch (getCurrentType()) {
                    case "分價量":
                        trendView.setItemOwlData(owlData);
                        break;
                }
            }
        }
    }

    /**
     * Hands the match to applyPriceMatch on the UI thread.
     */
    public void setMarketIndex(ItemPriceMatch marketIndex) {
        ((Activity) context).runOnUiThread(() -> applyPriceMatch(marketIndex));
    }

    public void setNeedPreviousMatchListener(PreviousMatchListener listener) {
        previousMatchListener = listener;
    }

    /**
     * Stores the price first because each redraw below reads stockPrice for colours and the
     * viewport.
     */
    public void setRFStockPrice(RFStockPrice data) {
        stockPrice = data;
        String selectedTab = getCurrentType();
        switch (selectedTab) {
            case "分價量":
                try {
                    if (trendView != null) {
                        trendView.updateViewport(Float.valueOf(stockPrice.reference), Float.valueOf(stockPrice.maxPrice), Float.valueOf(stockPrice.minPrice), false);
                    }
                } catch (Exception exception) {
                }
                break;
            case "交易明細":
            case "分價比":
                refreshContent();
                break;
        }
        if ("分價比".equals(getCurrentType())) {
            refreshContent();
        }
    }

    /**
     * Called when the user pulls down at the top of the trade list, at most once until the latch
     * is reset.
     */
    public interface PreviousMatchListener {
        public void onRequestPrevious();
    }
}

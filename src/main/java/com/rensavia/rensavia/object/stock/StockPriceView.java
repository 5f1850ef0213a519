/*
 * Builds a black, vertically stacked live-quote panel: a header line with focus-point text and a
 * mode toggle, a trend chart with a crosshair overlay, an open/high/low/volume row, and a percent
 * bar above a five-level order-depth graph. The constructor lays everything out once. Callers then
 * push data through setRFStockPrice, setTrendViewData, setExpectedValueData, setFifthViewData,
 * updatePercentDraw and updatePriceViews, while clearData and resetAll feed null and zero through
 * those same setters. The current quote in stockPrice is shared state: every price color, change
 * and percentage is measured against its reference field, and the trend mode depends on its symbol
 * and limit prices. When the chart focuses a point it calls back into draw, which rewrites the
 * header text.
 */
package com.rensavia.rensavia.object.stock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemPriceDepth;
import com.rensavia.rensavia.utils.HtmlUtils;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.base.BaseLinearLayout;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.chart.BaseChartView;
import com.talrevex.graphview.chart.trend.TrendChartView;
import com.talrevex.graphview.chart.trend.TrendView;
import com.talrevex.graphview.metrics.ViewMetrics;
import com.talrevex.graphview.chart3.PercentBarGraph;
import com.talrevex.graphview.trend.TradeVolumeGraph;
import com.talrevex.starwave_meta.params.RFStockPrice;
import com.project.object.textview.AutoResizeTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

/** 即時看盤資訊面板（趨勢圖、百分比 bar、第五檔）。 */
public class StockPriceView extends BaseLinearLayout
        implements BaseChartView.FocusDataDrawer {

    /**
     * These are public so owners can reach the child views directly; this class assigns them only
     * while buildLayout runs.
     */
    public ViewGroup          priceRow, chartContainer;
    public TextView           infoText;
    public AutoResizeTextView openPriceText, highPriceText, lowPriceText, totalAmountText;
    public ImageView          switchIcon;
    public TrendView          trendView;
    public PercentBarGraph    percentView;
    public TradeVolumeGraph   fifthOrderView;
    public PriceCrosshairView ribbonView;

    /**
     * Series of average prices that draw searches by time to fill the 均 figure; null leaves that
     * figure empty.
     */
    private ItemOwlData expectedValueData;
    /**
     * Current quote; null means no instrument. Its reference string is the baseline for every
     * change, percentage and color computed here, so a missing or unparsable reference yields zero
     * change.
     */
    private RFStockPrice stockPrice;
    /**
     * Mirrors the persisted toggle; refreshTrendMode reloads it from preferences, so this initial
     * false only holds until the first refresh.
     */
    private boolean riseStopMode = false;

    public StockPriceView(Context context) {
        super(context);
        new DecimalFormat("###,###,###");
        buildLayout();
    }

    /**
     * Returns this after adding four sections in order: header row, trend frame, price row, and a
     * fixed-height chart column. Weight 1 on the trend frame makes it take whatever height the
     * other three leave.
     */
    private LinearLayout buildLayout() {
        ViewGroup.LayoutParams layoutParamsMF = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParamsMF);
        setOrientation(VERTICAL);
        setPadding(0, 0, 0, helper.dp(15));
        setBackgroundColor(Color.BLACK);

        // infoText & switchIcon
        LinearLayout layout_topInfo = new LinearLayout(context);
        LayoutParams layoutParamsTI = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        layout_topInfo.setOrientation(HORIZONTAL);
        layout_topInfo.setGravity(Gravity.CENTER_VERTICAL);
        addView(layout_topInfo, layoutParamsTI);

        infoText = new TextView(context);
        LayoutParams layoutParamsIT = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParamsIT.weight = 1;
        infoText.setPadding(helper.dp(10), helper.dp(0), 0, helper.dp(5));
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        infoText.setTextColor(Color.WHITE);
        infoText.setGravity(Gravity.CENTER_VERTICAL);
        layout_topInfo.addView(infoText, layoutParamsIT);

        // 趨勢圖模式切換按鈕
        switchIcon = new ImageView(context);
        LayoutParams layoutParamsSI = new LayoutParams(helper.dp(20), helper.dp(20));
        layoutParamsSI.setMargins(0, 0, helper.dp(5), 0);
        switchIcon.setRotation(90);
        switchIcon.setImageResource(R.mipmap.ico_page_switch);
        layout_topInfo.addView(switchIcon, layoutParamsSI);

        // 趨勢圖模式切換按鈕 監聽
        switchIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stockPrice != null &&
                        9995f == stockPrice.bullBearSell &&
                        0.01f == stockPrice.bullBearBuy) {
                    // 此標的無漲跌幅限制
                    String message = "趨勢圖不支援漲/跌停模式。\n( 此標的無漲跌幅限制 )";
                    Toast.makeText(AppApplication.getTopActivity(), message, Toast.LENGTH_SHORT).show();

                } else {
                    riseStopMode = !riseStopMode;
                    // commit writes synchronously, so the refreshTrendMode call just below reads
                    // the new value back from preferences rather than the old one.
                    preferences.edit().putBoolean("immediate_view_rise_stop_mode", riseStopMode).commit();
                    refreshTrendMode();
                }
            }
        });

        // trend frame
        RelativeLayout layout_frame = new RelativeLayout(context);
        LayoutParams layoutParamsFR = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        layoutParamsFR.weight = 1;
        addView(layout_frame, layoutParamsFR);
        ribbonView = new PriceCrosshairView(context);
        RelativeLayout.LayoutParams layoutParamsRV = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParamsRV.setMargins(helper.dp(5), 0, 0, 0);
        ribbonView.setBackgroundColor(Color.TRANSPARENT);

        // The chart is added before the crosshair, so in this RelativeLayout the transparent
        // ribbonView draws on top of the chart.
        layout_frame.addView(getTrendView());
        layout_frame.addView(ribbonView, layoutParamsRV);

        // price row
        BaseLinearLayout priceLayout = new BaseLinearLayout(context);
        LayoutParams layoutParamsPR = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        priceLayout.setPadding(helper.dp(5), 0, helper.dp(5), helper.scaledHeight(2));
        priceLayout.setOrientation(HORIZONTAL);
        addView(priceLayout, layoutParamsPR);
        priceRow = priceLayout;

        // Each price view is created and stored in its field inside the argument list, so the
        // fields are set in the same pass that places them after their labels.
        priceLayout.addViews(
                createLabeledPrice("開", openPriceText = getPriceTextView()),
                createLabeledPrice("高", highPriceText = getPriceTextView()),
                createLabeledPrice("低", lowPriceText = getPriceTextView()),
                createLabeledPrice("總量", totalAmountText = getPriceTextView()));

        // chart
        LinearLayout layout_chart = new LinearLayout(context);
        LayoutParams layoutParamsCA = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                helper.scaledHeight(170));
        layout_chart.setOrientation(VERTICAL);
        addView(layout_chart, layoutParamsCA);
        chartContainer = layout_chart;

        layout_chart.addView(getPercentView());
        layout_chart.addView(getFifthOrderView());
        return this;
    }
    // layout_chart contains: PercentBarGraph, TradeVolumeGraph

    private TradeVolumeGraph getFifthOrderView() {
        fifthOrderView = new TradeVolumeGraph(context);
        LayoutParams layoutParamsFO = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        layoutParamsFO.setMargins(helper.dp(5), 0, helper.dp(5), 0);
        fifthOrderView.setHeaderAndFooter(true, true);
        fifthOrderView.setLayoutParams(layoutParamsFO);
        return fifthOrderView;
    }

    private PercentBarGraph getPercentView() {
        // Integer division of the chart column height. For example, a 340 px column gives a 34 px
        // bar whose text is sized from 80% of that, 27.2 px, converted to dp.
        int height = helper.scaledHeight(170) / 10;
        percentView = new PercentBarGraph(context);
        LayoutParams layoutParamsPV = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                height);
        layoutParamsPV.setMargins(
                helper.dp(5),
                helper.scaledHeight(0),
                helper.dp(5),
                helper.scaledHeight(6));
        percentView.setTextSize(ViewMetrics.pxToDp(context, height * 0.8f));
        percentView.setOpenPrice(123f, 123f, 123f, false);
        percentView.setShowText(true);
        percentView.setLayoutParams(layoutParamsPV);
        return percentView;
    }

    // 開高低量(amount)
    private AutoResizeTextView getPriceTextView() {
        AutoResizeTextView view = new AutoResizeTextView(context);
        LayoutParams layoutParamsIT = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        layoutParamsIT.weight = 1;
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50f);
        view.setLayoutParams(layoutParamsIT);
        return view;
    }

    private TrendView getTrendView() {
        // The anonymous subclass hooks the highlight point, so every point the chart lights up is
        // forwarded, with the chart's reference Y, to the crosshair overlay.
        trendView = new TrendView(context) {
            @Override
            protected void setLightPoint(float x, float y) {
                super.setLightPoint(x, y);
                ribbonView.setPoint(x, y, trendView.getReferenceY());
            }
        };
        RelativeLayout.LayoutParams layoutParamsTV = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParamsTV.setMargins(
                helper.dp(5),
                0,
                helper.dp(5),
                helper.scaledHeight(10));

        trendView.setBackgroundColor(ContextCompat.getColor(
                context, android.R.color.transparent));
        trendView.setRiseLineColor(Color.parseColor("#FFFF0000")); // 線色
        trendView.setFallenLineColor(Color.parseColor("#FF00FF00")); // 線色
        trendView.setRiseGradientColors(
                Color.parseColor("#50FF0000"),
                Color.parseColor("#50FF0000")); // Rise gradient colors
        trendView.setFallGradientColors(
                Color.parseColor("#5000FF00"),
                Color.parseColor("#5000FF00")); // Fall gradient colors
        trendView.levelCount = 11;
        trendView.showExceptionValue = true;
        trendView.verticalLinesVisible = false;
        trendView.showOverlayBox = false;
        trendView.showDateLabel = true;
        trendView.showPriceLabel = true;
        trendView.showGuide = true;

        trendView.setAmountMode(4);
        trendView.setShowMaxMin(true); // MAX MIN
        // Registers this panel as the FocusDataDrawer, which is how draw gets called when a point
        // is focused.
        trendView.enableFocusData(true, this); // focus data
        trendView.setMode(1);
        trendView.setAnimated(false); // 動畫

        trendView.setTimeAxisVisible(true); // 時間軸
        trendView.setTextSize(12); // 字體大小
        trendView.setThreeLine(true);
        trendView.setTrendBGLine(Color.GRAY); // trend line
        trendView.setHaveScroll(false); // scroll
        trendView.setHightLowOffset(false);

        trendView.setTrendMode(0);
        trendView.setPriceMode(0);
        trendView.setLayoutParams(layoutParamsTV);

        // Starts with an empty viewport and the placeholder title series from LearnerUtils;
        // setTrendViewData restores this same state when handed no data.
        trendView.updateViewport(0, 0, 0, true);
        trendView.setItemOwlData(LearnerUtils.createHistoryTitles());
        return trendView;
    }

    /**
     * Wraps a white label and its resizable value in a row with weight 1, so the four labeled
     * prices share the spare row width equally.
     */
    private LinearLayout createLabeledPrice(String labelText, AutoResizeTextView priceView) {
        BaseLinearLayout labeledLayout = new BaseLinearLayout(context);
        LayoutParams layoutParamsLP = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        labeledLayout.setPadding(0, 0, helper.dp(0), 0);
        layoutParamsLP.weight = 1;
        labeledLayout.setOrientation(HORIZONTAL);
        labeledLayout.setLayoutParams(layoutParamsLP);

        TextView labelView = new TextView(context);
        labelView.setPadding(0, 0, helper.dp(10), 0);
        labelView.setTextColor(Color.WHITE);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        labelView.setText(labelText);
        labeledLayout.addViews(labelView, priceView);
        return labeledLayout;
    }

    public void disableRibbon() {
        ribbonView.setEnabled(false);
    }

    public void enableRibbon() {
        ribbonView.setEnabled(true);
    }

    /**
     * The three cases apply in priority order. The clear flag shows white dashes and empties the
     * header. A present quote shows its prices. A missing quote blanks all texts.
     */
    public void updatePriceViews(boolean onSelected, boolean clear) {
        if (clear == true) {
            openPriceText.setTextColor(Color.WHITE);
            highPriceText.setTextColor(Color.WHITE);
            lowPriceText.setTextColor(Color.WHITE);
            totalAmountText.setTextColor(Color.WHITE);
            openPriceText.setText("--");
            highPriceText.setText("--");
            lowPriceText.setText("--");
            totalAmountText.setText("--");
            infoText.setText(null);

        } else
        if (stockPrice != null) {
            // Open, high and low are each colored by their own change from the reference, via
            // priceColor.
            openPriceText.setTextColor(priceColor(stockPrice.openingPrice));
            highPriceText.setTextColor(priceColor(stockPrice.maxPrice));
            lowPriceText.setTextColor(priceColor(stockPrice.minPrice));
            openPriceText.setText(stockPrice.openingPrice);
            highPriceText.setText(stockPrice.maxPrice);
            lowPriceText.setText(stockPrice.minPrice);

            // If formatLargeAmount throws, the raw amount string is shown in white instead of the
            // formatted yellow figure.
            try {
                totalAmountText.setText(LearnerUtils.formatLargeAmount(stockPrice.totalAmount));
                totalAmountText.setTextColor(Color.YELLOW);
            } catch (Exception e) {
                totalAmountText.setText(stockPrice.totalAmount);
                totalAmountText.setTextColor(Color.WHITE);
            }
            // Only a total volume of exactly "0" replaces the open, high and low just set with
            // white dashes; any other value, including null, keeps them.
            if ("0".equals(stockPrice.totalAmount) == false) {
                return;
            }
            highPriceText.setTextColor(Color.WHITE);
            lowPriceText.setTextColor(Color.WHITE);
            openPriceText.setTextColor(Color.WHITE);
            highPriceText.setText("--");
            lowPriceText.setText("--");
            openPriceText.setText("--");

        } else {
            openPriceText.setText(null);
            highPriceText.setText(null);
            lowPriceText.setText(null);
            totalAmountText.setText(null);
            infoText.setText(null);
        }
    }

    /**
     * Unlike clearData, this also clears the order-depth graph. It leaves the price texts empty
     * rather than dashed, because stockPrice is already null when updatePriceViews runs with clear
     * false.
     */
    public void resetAll() {
        setRFStockPrice(null);
        setExpectedValueData(null);
        setTrendViewData(null);
        updatePercentDraw(0, 0, 0);
        setFifthViewData(null);
        updatePriceViews(false, false);
    }

    /**
     * Only a positive volume draws. Zero or negative volume clears the bar, which is how resetAll
     * and clearData blank it by passing zeros.
     */
    public void updatePercentDraw(float fRatio, float iDiff, long lVolume) {
        if (percentView == null) return;
        if (lVolume > 0) {
            percentView.setAmounts(fRatio, iDiff, lVolume);
        } else {
            percentView.clearDraw();
        }
    }

    public void setTrendDataPair(
            ItemOwlData itemOwlDataA,
            ItemOwlData itemOwlDataB) {
        trendView.setOverlayData(itemOwlDataA, itemOwlDataB);
    }

    /**
     * Reads the persisted toggle on every call, so the choice carries across instruments. For
     * symbols that hasValidSymbol accepts, the mode is forced off in memory without changing the
     * stored value. The chart is then updated, and the depth graph gets the reference and both
     * limit prices.
     */
    public void refreshTrendMode() {
        riseStopMode = preferences.getBoolean("immediate_view_rise_stop_mode", false);
        if (hasValidSymbol()) {
            riseStopMode = false;
        }
        LearnerUtils.updatePriceTrendWithMode(
                stockPrice,
                trendView,
                riseStopMode,
                TrendChartView.PriceDisplayMode.BY_REFERENCE_LABEL);

        // A null or non-numeric reference makes parseFloat throw. The exception is printed and the
        // depth graph keeps its earlier open price.
        try {
            if (stockPrice != null) {
                fifthOrderView.setOpenPrice(
                        Float.parseFloat(stockPrice.reference),
                        stockPrice.bullBearSell, // 漲停價
                        stockPrice.bullBearBuy, // 跌停價
                        true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void draw(Canvas canvas, ArrayList<Float> PointX, ArrayList<String> PointY, ItemOwlData itemOwlData) {
        // Builds the header line from the focused point: the time, the price with its change and
        // percentage, the matching average, and the volume, all rendered as colored HTML spans.
        if (PointY == null) return;

        infoText.setVisibility(View.VISIBLE);
        String estimatedClose = "";
        try {
            if (expectedValueData != null) {
                // An exact time match wins and stops the scan. A focused 1329 takes the 1330
                // entry's value but keeps scanning, so a later exact match still overrides it.
                // Non-numeric times throw, are printed, and leave whatever value was found so far.
                for (int i = 0; i < expectedValueData.getCount(); i++) {
                    if (Integer.valueOf(itemOwlData.getDate(PointY)).equals(Integer.valueOf(expectedValueData.getDate(i)))) {
                        estimatedClose = String.format("%.2f", expectedValueData.getClose(i));
                        break;

                    } else if ("1329".equals(itemOwlData.getDate(PointY)) && "1330".equals(expectedValueData.getDate(i))) {
                        // 13:29 取用 13:30 的均價
                        estimatedClose = String.format("%.2f", expectedValueData.getClose(i));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String close      = String.valueOf(itemOwlData.getClose(PointY)); // 成交價
        String amount     = String.valueOf(itemOwlData.getAmount(PointY)); // 成交量
        String time       = itemOwlData.getDate(PointY);
        try {
            // Times of up to four digits are hours and minutes: 930 gives 9 and 30, padded to
            // 09:30. Eight-digit values are split four, two and two, with 年, 月 and 日 appended.
            // Other lengths are shown unchanged.
            if (time.length() <= 4) { // 類似1340, 顯示為13:40
                int timeInt = Integer.valueOf(time);
                String h = String.format("%02d", timeInt / 100);
                String m = String.format("%02d", timeInt % 100);
                time = h + ":" + m;

            } else
            if (time.length() == 8) { // 類似20201004
                time = time.substring(0, 4) + "年" +
                        time.substring(4, 6) + "月" +
                        time.substring(6, 8) + "日";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        hasValidSymbol();

        float tempPrice = Float.valueOf(close);
        itemOwlData.getHeight(PointY);
        itemOwlData.getLow(PointY);

        // Example: a close of 105 against a reference of 100 gives a diff of +5.00 and a rate of
        // +5.00%, shown as 105.00 +5.00(+5.00%) plus the arrow. An unparsable reference makes the
        // rate 0.
        float tempDiff = changeFromReference(close);
        float tempRate;
        try {
            tempRate = tempDiff * 100f / Float.valueOf(stockPrice.reference);
        } catch (Exception e) {
            tempRate = 0f;
        }
        String diffRateTrend = "(" +
                String.format("%+.2f", tempRate) + "%)" + trendArrow(close);
        close = HtmlUtils.wrapColor(colorForTrend(priceColor(close)),
                String.format("%.2f", tempPrice) + HtmlUtils.space() +
                        HtmlUtils.wrapSmall(String.format("%+.2f", tempDiff) + diffRateTrend, 1));

        // An empty average cannot be parsed, so changeFromReference returns zero and the color
        // comes from priceColor for zero change, mapped through colorForTrend.
        estimatedClose = HtmlUtils.wrapColor(colorForTrend(priceColor(estimatedClose)), estimatedClose);
        // Volume is reformatted through formatLargeAmount and always shown in white.
        amount = HtmlUtils.wrapColor("#FFFFFF", LearnerUtils.formatLargeAmount(amount));
        estimatedClose = "均:" + HtmlUtils.space() + estimatedClose + HtmlUtils.spaces(1);
        infoText.setText(Html.fromHtml(HtmlUtils.wrapColor("#FFFF00", time) +
                HtmlUtils.spaces(1) + "價:" + HtmlUtils.space() + close + HtmlUtils.spaces(1) +
                estimatedClose +
                "量:" + HtmlUtils.space() + amount));
    }

    /**
     * The arrow follows the exact color that priceColor returns: up for Color.RED, down for
     * Color.GREEN, and a dash for any other value.
     */
    private String trendArrow(String tempCloseText) {
        int color = priceColor(tempCloseText);
        switch (color) {
            case Color.RED:
                return "▲";

            case Color.GREEN:
                return "▼";
        }
        return " - ";
    }

    /**
     * Converts the same two colors into hex strings for HtmlUtils.wrapColor; any other color
     * becomes white.
     */
    private String colorForTrend(int color) {
        switch (color) {
            case Color.RED:
                return "#FF0000";

            case Color.GREEN:
                return "#00FF00";
        }
        return "#FFFFFF"; // Color.WHITE
    }

    private int priceColor(String tempCloseText) {
        return LearnerUtils.getChangeColor(context, changeFromReference(tempCloseText));
    }

    /**
     * Any failure, including a null stockPrice or unparsable text on either side, yields 0 rather
     * than throwing to the caller.
     */
    private float changeFromReference(String tempCloseText) {
        float tempDiff;
        try {
            float tempClose = Float.valueOf(tempCloseText);
            float reference = Float.valueOf(stockPrice.reference);
            tempDiff = tempClose - reference;
        } catch (Exception e) {
            tempDiff = 0f;
        }
        return tempDiff;
    }

    /**
     * Keeps a copy for draw's lookup and also hands the data to the chart, which receives null too
     * when cleared.
     */
    public void setExpectedValueData(ItemOwlData expectedValueData) {
        this.expectedValueData = expectedValueData;
        if (trendView != null) {
            trendView.setExpectedValueData(expectedValueData);
        }
    }

    /**
     * A null depth clears the graph; a null fifthOrderView skips both cases.
     */
    public void setFifthViewData(ItemPriceDepth itemPriceDepth) {
        if (fifthOrderView != null) {
            if (itemPriceDepth != null) {
                fifthOrderView.setData(
                        itemPriceDepth.pricesBuy,
                        itemPriceDepth.amountsBuy,
                        itemPriceDepth.pricesSell,
                        itemPriceDepth.amountsSell);
            } else {
                fifthOrderView.clearDraw();
            }
        }
    }

    /**
     * Changing the quote always reapplies the trend mode, since both the mode override and the
     * depth graph's limits depend on the quote.
     */
    public void setRFStockPrice(RFStockPrice stockPrice) {
        this.stockPrice = stockPrice;
        refreshTrendMode();
    }

    /**
     * Returns true only for a non-null price whose symbol LearnerUtils reports as a market index.
     */
    private boolean hasValidSymbol() {
        return stockPrice != null && LearnerUtils.isMarketIndex(stockPrice.symbol);
    }

    /**
     * Null or empty data resets the chart to the same empty viewport and placeholder titles used
     * at construction.
     */
    public void setTrendViewData(ItemOwlData itemOwlData) {
        if (itemOwlData != null && itemOwlData.getCount() > 0) {
            if (trendView != null) trendView.setItemOwlData(itemOwlData);

        } else {
            if (trendView != null) trendView.clearData();
            trendView.updateViewport(0, 0, 0, true);
            trendView.setItemOwlData(LearnerUtils.createHistoryTitles());
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // The crosshair gets the same visibility so it is hidden or shown along with the panel.
        super.setVisibility(visibility);
        ribbonView.setVisibility(visibility);
    }

    /**
     * Works like resetAll but keeps the order-depth graph and shows dashes in the price row, since
     * updatePriceViews is called with clear true.
     */
    public void clearData() {
        setRFStockPrice(null);
        setExpectedValueData(null);
        setTrendViewData(null);
        updatePercentDraw(0, 0, 0);
        updatePriceViews(false, true);
    }
}

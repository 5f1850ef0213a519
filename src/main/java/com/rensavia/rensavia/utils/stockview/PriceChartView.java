/*
 * Provides a full-size price chart with a price label at the top and a centered loading spinner.
 * It holds the state its subclasses fill: the stock number, reference price, bar map and stream
 * subscription. It implements the chart's focus-data drawer. When a bar is focused, the chart
 * calls draw with that bar's columns, and the label shows its time, price change against the
 * reference, average and volume, colored by direction.
 */
package com.rensavia.rensavia.utils.stockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rensavia.rensavia.utils.HtmlUtils;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.base.BaseRelativeLayout;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.chart.BaseChartView;
import com.talrevex.graphview.chart2.TrendChartView;
import com.talrevex.starwave_meta.params.RFKbarField;
import com.talrevex.starwave_meta.params.RFStockPrice;

import io.reactivex.disposables.CompositeDisposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

class PriceChartView extends BaseRelativeLayout implements BaseChartView.FocusDataDrawer {
    TextView priceLabel;
    ProgressBar loadingBar;
    com.talrevex.graphview.chart2.PriceChartView chart;
    /**
     * Must be set before the chart can call draw, because draw divides by its reference value
     * without a null check.
     */
    RFStockPrice referencePrice;
    String stockNo = "";
    Map<String, Map<String, RFKbarField>> kbarMap = new LinkedHashMap<>();
    CompositeDisposable subscription = new CompositeDisposable();

    public PriceChartView(Context context) {
        super(context);

        initChart();
    }

    /**
     * Returns price minus the reference, for example "101.5" against 100 gives 1.5. It returns 0
     * if either value is missing or unparsable.
     */
    private float priceDiff(String price) {
        float priceF = 0;
        float closeF = 0;
        try {
            priceF = Float.valueOf(price);
            closeF = Float.valueOf(this.referencePrice.reference);
        } catch (Exception e) {
            return 0;
        }
        return priceF - closeF;
    }

    /**
     * Only the exact Color.RED and Color.GREEN results map to an arrow; any other color gives " -
     * ".
     */
    private String trendArrow(String value) {
        switch (this.trendColorOf(value)) {
            case Color.RED:
                return "▲";
            case Color.GREEN:
                return "▼";
        }
        return " - ";
    }

    private void initChart() {
        this.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

        this.chart = new com.talrevex.graphview.chart2.PriceChartView(context) {

            @Override
            protected void setLightPosition(float xAxis, float yAxis) {
                super.setLightPosition(xAxis, yAxis);
            }
        };
        LayoutParams layoutParams = new LayoutParams(-1, -1);
        layoutParams.setMargins(screenUtil.dpToPx(5), screenUtil.dpToPx(20), screenUtil.dpToPx(5), screenUtil.heightToPx(10));

        chart.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        chart.setRiseLineColor(Color.WHITE);
        chart.setFallenLineColor(Color.WHITE);
        chart.setExpectedValueLineColor(Color.parseColor("#FF631A"));
        chart.setRiseShaderColors(0, 0);
        chart.setFallenShaderColors(0, 0);
        chart.lineCount = 11;
        chart.setShowValueLabel(true);
        chart.showExceptionValue = true;
        chart.showHighLowLines = false;
        chart.showOverlayBox = false;
        chart.showDateLabel = true;
        chart.showPriceLabel = true;
        chart.showGuide = true;
        chart.tickVisible = false;
        chart.showHighLowLines = true;
        chart.enabled = true;
        chart.setAmountMode(3);

        chart.setShowMaxMin(true);
        chart.enableFocusData(true, this);
        chart.setAxisSide(1);
        chart.setSoftwareLayer(false);
        chart.setTimeAxisVisible(true);
        chart.setTextSize(12);
        chart.setThreeLine(true);
        chart.setTrendBGLine(Color.parseColor("#CC888888"));
        chart.setHaveScroll(false);


        chart.setHightLowOffset(false);
        chart.setTrendMode(0);
        chart.setPriceMode(0);

        chart.setLayoutParams(layoutParams);
        chart.updateViewport(0, 0 , 0, true);
        chart.setItemOwlData(LearnerUtils.createHistoryTitles());
        chart.setPriceDisplayMode(TrendChartView.PriceDisplayMode.BY_REFERENCE_LABEL);

        // Children are added chart first, then label, then spinner, so later ones draw over the
        // chart. With no position rules, the label sits at the top-left.
        this.addView(chart);

        {
            priceLabel = new TextView(context);

            LayoutParams priceLabelLayoutParams = new LayoutParams(-1, -2);
            priceLabel.setPadding(screenUtil.dpToPx(10),
                    screenUtil.dpToPx(0),
                    0,
                    screenUtil.dpToPx(5));
            priceLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            priceLabel.setTextColor(Color.WHITE);
            priceLabel.setGravity(Gravity.CENTER_VERTICAL);
            this.addView(priceLabel, priceLabelLayoutParams);
        }

        {
            loadingBar = new ProgressBar(context);

            LayoutParams loadingBarLayoutParams = new LayoutParams(
                    screenUtil.dpToPx(40),
                    screenUtil.dpToPx(40)
            );
            loadingBarLayoutParams.addRule(CENTER_IN_PARENT);
            this.addView(loadingBar, loadingBarLayoutParams);
            this.loadingBar.setVisibility(GONE);
        }
    }

    /**
     * Turns the change color into the hex string used in the label's HTML; anything other than
     * pure red or green becomes white.
     */
    private String trendColor(int color){
        switch (color) {
            case Color.RED:
                return "#FF0000";
            case Color.GREEN:
                return "#00FF00";
        }
        return "#FFFFFF";
    }

    private int trendColorOf(String priceOrDiff){
        return LearnerUtils.getChangeColor(context, priceDiff(priceOrDiff));
    }



    @Override
    public void draw(Canvas canvas, ArrayList<Float> floats, ArrayList<String> strings, ItemOwlData owlData) {
        // A null row means there is no focused bar, and the label keeps its previous text.
        if(strings == null) {
            return;
        }

        priceLabel.setVisibility(VISIBLE);

        String average = "";
        try{
            // Looks the column up by its title, so a data set without that title leaves the
            // average blank.
            average = strings.get(owlData.getIndex("平均價"));
        } catch (Exception e){
            e.printStackTrace();
        }

        String price = String.valueOf(owlData.getClose(strings));
        String amount = String.valueOf(owlData.getAmount(strings));
        String time = owlData.getDate(strings);
        try {
            String yyyyMMdd = strings.get(owlData.getIndex("yyyyMMdd"));
            String hhmm = strings.get(owlData.getIndex("hhmm"));
            SimpleDateFormat fn = new SimpleDateFormat("MM/dd HH:mm");
            SimpleDateFormat fo = new SimpleDateFormat("yyyyMMddHHmm");
            // Replaces the chart's slot label with the bar's real date and time, parsed from
            // "yyyyMMddHHmm" and shown as "MM/dd HH:mm". If parsing fails, the slot label is kept.
            time = fn.format(fo.parse(yyyyMMdd + hhmm));
        }catch (Exception e){
            e.printStackTrace();
        }

        boolean isIndex = LearnerUtils.isMarketIndex(stockNo);

        float priceF = Float.valueOf(price);
        owlData.getHeight(strings);
        owlData.getLow(strings);
        float diff = priceDiff(price);
        // With price 101.5 and reference 100, diff is 1.5 and diffPerc is 1.5. The label then
        // reads "101.50 +1.50(+1.50%)▲" when the change color is red.
        float diffPerc = 100 * diff / Float.valueOf(referencePrice.reference);

        String priceDisplay = String.format("%.2f", priceF)
                + HtmlUtils.space()
                + HtmlUtils.wrapSmall(String.format("%+.2f", diff)
                + "(" + String.format("%+.2f", diffPerc) + "%)"
                + trendArrow(price), 1);
        // Price and average are each colored by their own difference from the reference; volume is
        // always white.
        priceDisplay = HtmlUtils.wrapColor(trendColor(trendColorOf(price)), priceDisplay);
        average = HtmlUtils.wrapColor(trendColor(trendColorOf(average)), average);
        amount = HtmlUtils.wrapColor("#FFFFFF", LearnerUtils.formatLargeAmount(amount));

        StringBuilder display = new StringBuilder();
        display.append(HtmlUtils.wrapColor("#FFFF00", time))
                .append(HtmlUtils.spaces(1))
                .append("價:").append(HtmlUtils.space())
                .append(priceDisplay)
                .append(HtmlUtils.spaces(1))
                .append("均:").append(HtmlUtils.space())
                .append(average)
                .append(HtmlUtils.spaces(1))
                .append("量:").append(HtmlUtils.space())
                .append(amount);



        priceLabel.setText(Html.fromHtml(display.toString()));
    }
}

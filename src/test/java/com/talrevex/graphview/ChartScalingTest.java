package com.talrevex.graphview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.talrevex.graphview.chart.trend.TrendView;
import com.talrevex.graphview.k_line.KLineView;
import com.talrevex.graphview.trend2.PriceMacdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The scaling rules the stock screens' charts rest on: the price range of the intraday trend
 * (PriceMacdView, the detail screen's chart) and the moving averages and extremes of the K-line
 * (KLineView, the depth panel's K線 page), and where the favourite list's full screen trend
 * (TrendView in mode 0) puts its price labels.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartScalingTest {

    private static final float[] CLOSES = {100f, 103.5f, 98f, 101f};

    @Test
    public void trendRangeIsRoundedToEvenStepsAndCentredOnTheReference() {
        PriceMacdView trend = new PriceMacdView(RuntimeEnvironment.getApplication());
        trend.setItemOwlData(rows(CLOSES));
        trend.setOpenPrice(100f, 0f, 0f, false);
        trend.computePriceRange();
        // high 103.5 is an odd number of 0.5 steps: up one step; low 98 even; then the range is
        // mirrored around the reference 100
        assertEquals(104f, trend.hightPrice, 0.001f);
        assertEquals(96f, trend.lowPrice, 0.001f);

        trend.setHightLowOffset(true);
        trend.computePriceRange();
        // with the offset: three steps past an odd bound, two past an even one, no mirroring
        assertEquals(105f, trend.hightPrice, 0.001f);
        assertEquals(97f, trend.lowPrice, 0.001f);
    }

    @Test
    public void trendRangeIsTheLimitsInLimitMode() {
        PriceMacdView trend = new PriceMacdView(RuntimeEnvironment.getApplication());
        trend.setItemOwlData(rows(CLOSES));
        trend.setOpenPrice(100f, 110f, 90f, true);
        trend.computePriceRange();
        assertEquals(110f, trend.hightPrice, 0f);
        assertEquals(90f, trend.lowPrice, 0f);

        // no rows: the stored limits, whatever the mode
        trend.setItemOwlData(null);
        trend.setOpenPrice(100f, 110f, 90f, false);
        trend.computePriceRange();
        assertEquals(110f, trend.hightPrice, 0f);
        assertEquals(90f, trend.lowPrice, 0f);
    }

    @Test
    public void kLineMovingAveragesAtTheCrossHair() {
        float[] closes = new float[25];
        for (int i = 0; i < closes.length; i++) closes[i] = 100 + i;
        KLineView kLine = new KLineView(RuntimeEnvironment.getApplication());
        kLine.setHaveScroll(true);
        kLine.setStateType(0);
        kLine.setPriceMode(1);
        kLine.setKCount(closes.length);
        kLine.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        kLine.layout(0, 0, 600, 400);
        kLine.setItemOwlData(rows(closes));
        String[] ma = new String[3];
        kLine.setMAListener((footer, ma5, ma20, ma60, v5, v20, v60) -> {
            ma[0] = ma5;
            ma[1] = ma20;
            ma[2] = ma60;
        });
        // the cross-hair on the last bar reports the averages there
        kLine.showCross = true;
        kLine.focusLineX = 590;
        kLine.draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));

        assertEquals("122.00", ma[0]);  // (120 + ... + 124) / 5
        assertEquals("114.50", ma[1]);  // (105 + ... + 124) / 20
        assertEquals("", ma[2]);        // fewer than 60 bars
    }

    @Test
    public void kLineRowsThatCameBeforeTheLayoutKeepTheBarSpacing() {
        KLineView kLine = new KLineView(RuntimeEnvironment.getApplication());
        kLine.setHaveScroll(true);
        kLine.setPriceMode(1);
        kLine.setItemOwlData(rows(CLOSES));
        kLine.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        kLine.layout(0, 0, 600, 400);
        kLine.setItemOwlData(rows(CLOSES));
        // a spacing of 0 would make the bar count endless and the draw never return
        assertTrue(kLine.minuteSpace > 0);
    }

    @Test
    public void modeZeroPriceLabelsStayInsideTheirColumnAtTheRightEdge() {
        TrendView trend = new TrendView(RuntimeEnvironment.getApplication());
        trend.setMode(0);
        trend.setHaveScroll(false);
        trend.updateViewport(100f, 104f, 96f, false);
        trend.setItemOwlData(rows(CLOSES));
        trend.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        trend.layout(0, 0, 600, 400);
        float[] rightmost = {0};
        trend.draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // centred: the price labels, and time labels that end at 13:00, far from the edge
                if (paint.getTextAlign() == Paint.Align.CENTER) rightmost[0] = Math.max(rightmost[0], x + paint.measureText(text) / 2);
                super.drawText(text, x, y, paint);
            }
        });
        assertTrue(rightmost[0] > 0);
        assertTrue("labels end at " + rightmost[0], rightmost[0] <= 600);
    }

    /** Daily rows whose high and low are one above and below the close. */
    private static ItemOwlData rows(float... closes) {
        ItemOwlData data = new ItemOwlData();
        for (String title : new String[]{"日期", "股票代號", "開盤價", "最高價", "最低價", "收盤價", "成交量"}) data.addTitle(title);
        for (int i = 0; i < closes.length; i++) {
            float c = closes[i];
            data.addItem(new ArrayList<>(Arrays.asList(String.format("202406%02d", i + 1), "2330",
                    String.valueOf(c), String.valueOf(c + 1), String.valueOf(c - 1), String.valueOf(c), String.valueOf(1000 + i))));
        }
        return data;
    }
}

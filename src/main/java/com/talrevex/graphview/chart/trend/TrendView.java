/*
 * Draws an intraday price chart on a Canvas: a close-price line coloured against a reference
 * price, gradient fills, an average-price path, volume bars, an optional MACD/DIF panel, max/min
 * labels, battery and stopwatch icons, overlay dots and per-price amount bars. drawChart is the
 * entry point. It first calls updatePriceScale, which fixes priceScale and referenceY, and each
 * later step turns a price into y with gridYPositions.get(0) - (price - maxValue) * 100 *
 * priceScale. X comes either from an HHMM time string (minutes after 09:00 times scale) or, when
 * scrolling or for longer date strings, from the item index. updateKScale keeps scale,
 * visibleRange, visibleCount and minOffset in step with the data and view size, and
 * touch-selection fields persist between frames until resetSelection clears them.
 */
package com.talrevex.graphview.chart.trend;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Region;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.ItemPowerBar;
import com.talrevex.graphview.ItemPowerData;
import com.talrevex.graphview.MaxMinReg;
import com.talrevex.graphview.R;
import com.talrevex.graphview.metrics.ViewMetrics;

import app.ui.DeviceUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Layout fields such as gridYPositions, plotLeft, scale, maxValue, stateMain and the show flags
 * are not declared here and come from the superclass; the fields below add drawing state that
 * carries over from one draw pass to the next.
 */
public class TrendView extends TrendChartView {
    /**
     * 最大最小值區
     */
    private MaxMinReg maxMin;
    /**
     * 閃燈位置
     */
    private float lightX, lightY;
    private Paint fallPaint, pointPaint, volumePaint, riseLinePaint;
    private Paint riseFillPaint;
    private Paint bitmapPaint;
    private Paint macdPaint;
    private Paint difPaint;
    private Paint secondaryAmountPaint, primaryAmountPaint;
    private Paint highlightPaint;
    private Paint expectedLinePaint;
    private Paint boxPaint;
    private Paint referencePaint;
    private Paint fallLinePaint;
    /**
     * Records whether the previous line segment ended on the rise side of the reference price.
     * setDrawLine reads it to decide whether a segment crosses referenceY and must be split, and
     * the value is kept into the next frame.
     */
    private boolean aboveReference;
    private String macdText;
    /**
     * Flipped on every setDrawLight call while animation is on, so the end-of-line dot appears on
     * alternate frames and blinks.
     */
    private boolean lightVisible = true;
    private boolean animated = false;
    private boolean showInOutArrows = false;

    private boolean showMaxMin = false;
    private boolean showDividerValue = false;
    public boolean showExceptionValue = false;
    private boolean lightEnabled = true;

    private boolean seeMode = false;

    /**
     * Pixel y of the reference price stateMain, recomputed by updatePriceScale each frame; NaN
     * until the first draw reaches that method.
     */
    private float referenceY = Float.NaN;
    /**
     * Pixels per hundredth of a price unit, set by updatePriceScale, which has a worked value.
     */
    private float priceScale;
    /**
     * Last scale used in scroll mode; updateKScale(true) restores it after the base class
     * recalculates bounds.
     */
    private float savedKScale;
    /**
     * Number of items across the usable width when scrolling: a usable width of 650 px with 65
     * gives a scale of 10 px per item.
     */
    private float kCount = 65;
    /**
     * Sum of the amounts in the tick map being drawn. setDrawTickAmount rebuilds it each frame,
     * and drawSelectedInfo divides by it for the percentage.
     */
    private int totalAmount = 0;
    /**
     * Lowest price key of the tick map being drawn; drawAmountTicks falls back to this entry when
     * no bar is under the touch.
     */
    private float minKey = Float.MAX_VALUE;
    /**
     * Item indexes for the up and down arrows; -1 means that arrow is not drawn.
     */
    int inArrowIndex = -1;
    int outArrowIndex = -1;
    private ItemOwlData expectedData;
    private List<ItemPowerData> powerData;
    /**
     * Filled once by loadIconBitmaps with nine battery images and seven stopwatch images, read by
     * getBatteryBitmap and getStopwatchBitmap.
     */
    private List<Bitmap> batteryBitmaps = new ArrayList<>();
    private List<Bitmap> stopwatchBitmaps = new ArrayList<>();
    /**
     * Each selected tick point is a four-value array: price, amount, bar width in pixels and y in
     * pixels, as built in drawAmountTicks; null means nothing is selected.
     */
    float[] upperPoint = null, lowerPoint = null, selectedPoint;
    /**
     * Field initializers run after the superclass constructor returns, so context is already set
     * here. These four colours feed the rise and fall gradients and can be replaced through the
     * setters.
     */
    private int riseStartColor = ContextCompat.getColor(context, R.color.price_rise);
    private int riseEndColor = ContextCompat.getColor(context, R.color.price_shader_color2);
    private int fallStartColor = ContextCompat.getColor(context, R.color.price_shader_color2);
    private int fallEndColor = ContextCompat.getColor(context, R.color.price_fallen);
    private ItemOwlData overlayData;      // 外部注入的第一條價格圖
    private ItemOwlData extraOverlayData; // 可選的第二條價格圖
    private int trendMode = 0;            // 1 時漲跌區不以參考線切分

    /**
     * Stores where setDrawLight puts the blinking dot. setDrawLine moves it to the last drawn
     * point, and clearData sets it to NaN.
     */
    protected void setLightPoint(float x, float y) {
        lightX = x;
        lightY = y;
    }

    /**
     * Both overlays are drawn as dots by drawOverlayPoints, red for the first and green for the
     * second, and either may be null. postInvalidate lets this be called from a thread other than
     * the UI thread.
     */
    public void setOverlayData(ItemOwlData first, ItemOwlData second) {
        overlayData = first;
        extraOverlayData = second;
        postInvalidate();
    }

    public TrendView(Context context) {
        super(context);
        initPaints3();
    }

    public TrendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints3();
    }

    private void initPaints3() {
        // animated is still false when this runs from a constructor, so construction always picks
        // a hardware layer; setAnimated switches the layer later.
        if (animated)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        else
            setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Paint for the battery and stopwatch icons that setDrawLine draws over the line.
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setTextAlign(Paint.Align.CENTER);
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        // Outline paint for the boxes around the max and min labels; setDrawMaxMin sets its colour
        // before each box.
        boxPaint = new Paint();
        boxPaint.setAntiAlias(true);
        boxPaint.setDither(true);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(ViewMetrics.dpToPx(context, 1));
        boxPaint.setTextSize(ViewMetrics.dpToPx(context, textSizeDp));

        // setDrawRise later attaches a gradient shader and alpha 204, and these decide how the
        // rise fill looks.
        riseFillPaint = new Paint();
        riseFillPaint.setAntiAlias(true);
        riseFillPaint.setDither(true);
        riseFillPaint.setStyle(Paint.Style.FILL);
        riseFillPaint.setColor(ContextCompat.getColor(context, R.color.price_rise));

        // The style is FILL, but drawLine strokes with the 3 px width and round caps regardless.
        riseLinePaint = new Paint();
        riseLinePaint.setAntiAlias(true);
        riseLinePaint.setStyle(Paint.Style.FILL);
        riseLinePaint.setStrokeWidth(3);
        riseLinePaint.setStrokeCap(Paint.Cap.ROUND);
        riseLinePaint.setColor(ContextCompat.getColor(context, R.color.price_rise));

        fallPaint = new Paint();
        fallPaint.setAntiAlias(true);
        fallPaint.setDither(true);
        fallPaint.setStyle(Paint.Style.FILL);
        fallPaint.setColor(ContextCompat.getColor(context, R.color.price_fallen));

        fallLinePaint = new Paint();
        fallLinePaint.setAntiAlias(true);
        fallLinePaint.setStyle(Paint.Style.FILL);
        fallLinePaint.setStrokeWidth(3);
        fallLinePaint.setStrokeCap(Paint.Cap.ROUND);
        fallLinePaint.setColor(ContextCompat.getColor(context, R.color.price_fallen));

        // Draws flat segments on the reference price. setDrawDividerValue also uses it, thickened
        // and dashed, and then restores width 2 and no dash effect.
        referencePaint = new Paint();
        referencePaint.setAntiAlias(true);
        referencePaint.setDither(true);
        referencePaint.setStyle(Paint.Style.FILL);
        referencePaint.setStrokeWidth(2);
        referencePaint.setColor(ContextCompat.getColor(context, R.color.price_reference));

        // With a round cap, drawPoint renders a 5 dp round dot. drawOverlayPoints changes its
        // colour and width, and the blink dot keeps whatever that method left.
        pointPaint = new Paint();
        pointPaint.setAntiAlias(true);
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setStrokeWidth(ViewMetrics.dpToPx(context, 5));
        // -1 is opaque white as an ARGB int.
        pointPaint.setColor(-1);
        pointPaint.setStrokeCap(Paint.Cap.ROUND);

        // Its colour is set per bar by drawVolumeBar and setDrawLine2.
        volumePaint = new Paint();
        volumePaint.setAntiAlias(true);
        volumePaint.setDither(true);
        volumePaint.setStyle(Paint.Style.FILL);
        volumePaint.setStrokeWidth(3);

        // drawMacd sets this paint's colour and stroke width for each histogram bar.
        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);

        macdPaint = new Paint();
        macdPaint.setAntiAlias(true);
        macdPaint.setStrokeWidth(ViewMetrics.dpToPx(context, 1));
        // -256 is 0xFFFFFF00, opaque yellow, used for the MACD line.
        macdPaint.setColor(-256);

        difPaint = new Paint();
        difPaint.setAntiAlias(true);
        difPaint.setStrokeWidth(ViewMetrics.dpToPx(context, 1));
        difPaint.setColor(ContextCompat.getColor(context, R.color.price_fallen));

        // Bar paints for the two tick-amount maps; setTickAmountPaintLineWidth overwrites their
        // stroke widths every frame.
        secondaryAmountPaint = new Paint();
        secondaryAmountPaint.setAntiAlias(true);
        secondaryAmountPaint.setStrokeWidth(ViewMetrics.dpToPx(context, 1));
        secondaryAmountPaint.setColor(Color.parseColor("#FF735016"));

        primaryAmountPaint = new Paint();
        primaryAmountPaint.setAntiAlias(true);
        primaryAmountPaint.setStrokeWidth(ViewMetrics.dpToPx(context, 1));
        primaryAmountPaint.setColor(Color.parseColor("#FF255D68"));

        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setStrokeWidth(ViewMetrics.dpToPx(context, 1));
        highlightPaint.setColor(Color.parseColor("#99D8D8D8"));

        // Strokes the average-price path and the expected-value line. STROKE matters for drawPath,
        // which would otherwise fill the shape.
        expectedLinePaint = new Paint();
        expectedLinePaint.setAntiAlias(true);
        expectedLinePaint.setStrokeWidth(3);
        expectedLinePaint.setStyle(Paint.Style.STROKE);
        expectedLinePaint.setColor(ContextCompat.getColor(context, R.color.white));

        // Icons are decoded and scaled once per view, so the bitmap work happens during
        // construction.
        loadIconBitmaps();
    }

    /**
     * List order is lookup order: batteryBitmaps index n holds icon_battery n, and
     * stopwatchBitmaps index n holds ico_stopwatch n+1.
     */
    private void loadIconBitmaps() {
        batteryBitmaps.add(loadScaledBitmap(R.mipmap.icon_battery0));
        batteryBitmaps.add(loadScaledBitmap(R.mipmap.icon_battery1));
        batteryBitmaps.add(loadScaledBitmap(R.mipmap.icon_battery2));
        batteryBitmaps.add(loadScaledBitmap(R.mipmap.icon_battery3));
        batteryBitmaps.add(loadScaledBitmap(R.mipmap.icon_battery4));
        batteryBitmaps.add(loadScaledBitmap(R.mipmap.icon_battery5));
        batteryBitmaps.add(loadScaledBitmap(R.mipmap.icon_battery6));
        batteryBitmaps.add(loadScaledBitmap(R.mipmap.icon_battery7));
        batteryBitmaps.add(loadScaledBitmap(R.mipmap.icon_battery8));

        stopwatchBitmaps.add(loadScaledBitmap(R.mipmap.ico_stopwatch1));
        stopwatchBitmaps.add(loadScaledBitmap(R.mipmap.ico_stopwatch2));
        stopwatchBitmaps.add(loadScaledBitmap(R.mipmap.ico_stopwatch3));
        stopwatchBitmaps.add(loadScaledBitmap(R.mipmap.ico_stopwatch4));
        stopwatchBitmaps.add(loadScaledBitmap(R.mipmap.ico_stopwatch5));
        stopwatchBitmaps.add(loadScaledBitmap(R.mipmap.ico_stopwatch6));
        stopwatchBitmaps.add(loadScaledBitmap(R.mipmap.ico_stopwatch7));
    }

    /**
     * Switches to a software layer whatever the flag is, and starts the base class's repeat cycle
     * only when turning animation on. setDrawLight blinks only while animated is true.
     */
    public void setAnimated(boolean set) {
        animated = set;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        if (set)
            setCycleRun(true);
    }

    public void setShowDividerValue(boolean show) {
        showDividerValue = show;
    }

    /**
     * Takes effect on the next updateKScale(false), such as from onMeasure, setItemOwlData or
     * setItemData.
     */
    public void setKCount(float kCount) {
        this.kCount = kCount;
    }

    /**
     * Passing true keeps the blinking dot enabled and false turns it off.
     */
    public void setLightClose(boolean enable) {
        lightEnabled = enable;
    }

    public void setFallenLineColor(int color) {
        this.fallLinePaint.setColor(color);
    }

    public void setExpectedValueLineColor(int color) {
        this.expectedLinePaint.setColor(color);
    }

    public void setShowMaxMin(boolean show) {
        showMaxMin = show;
    }

    /**
     * setDrawLine reads the entries by aggregated-bar index. A redraw is requested only when power
     * display is on and the list has entries.
     */
    public void setPowerData(List<ItemPowerData> powerData) {
        this.powerData = powerData;
        if (showPower && powerData != null && powerData.size() != 0)
            postInvalidate();
    }

    /**
     * Zeroing stateMain makes setDrawPrice skip price drawing until a new reference price is set.
     * The selection is cleared before the base class clears its own data.
     */
    @Override
    public void clearData() {
        stateMain = 0;
        stateSub = 0;
        stateScaleB = 0;
        stateScaleA = 0;
        setLightPoint(Float.NaN, Float.NaN);
        priceToTime = null;
        volumeToTime = null;
        indexToTime = null;
        expectedData = null;
        resetSelection();
        super.clearData();
    }

    /**
     * The selection is dropped only when both price and volume maps arrive while either one was
     * missing before, so an old highlight is not matched against new maps. Replacing maps that
     * already existed keeps the selection.
     */
    public void setTickAmountData(Map<Float, Long> priceToTime, Map<Float, Long> volumeToTime, Map<Float, Long> indexToTime) {
        if (priceToTime != null && volumeToTime != null) {
            if (this.priceToTime == null || this.volumeToTime == null)
                resetSelection();
        }
        this.priceToTime = priceToTime;
        this.volumeToTime = volumeToTime;
        this.indexToTime = indexToTime;
        postInvalidate();
    }

    /**
     * Drawn by setDrawExceptionValue only while showExceptionValue is true.
     */
    public void setExpectedValueData(ItemOwlData data) {
        expectedData = data;
        postInvalidate();
    }

    /**
     * Also turns touch tracking in the base class on or off and clears any selection, so
     * drawAmountTicks starts fresh.
     */
    public void setSee(boolean see) {
        seeMode = see;
        trackTouch = see;
        resetSelection();
    }

    public void setRiseLineColor(int color) {
        this.riseLinePaint.setColor(color);
    }

    /**
     * Used the next time setDrawRise runs; no redraw is requested here.
     */
    public void setRiseGradientColors(int start, int end) {
        riseStartColor = start;
        riseEndColor = end;
    }

    public void setFallGradientColors(int start, int end) {
        fallStartColor = start;
        fallEndColor = end;
    }

    /**
     * Mode 1 stops the fills from being clipped at the reference line and makes the rise gradient
     * start at the highest visible close.
     */
    public void setTrendMode(int mode) {
        trendMode = mode;
    }

    /**
     * touchY -5 is the no-touch marker that drawAmountTicks checks before it matches a bar.
     */
    public void resetSelection() {
        selectedPoint = null;
        upperPoint = null;
        lowerPoint = null;
        touchY = -5;
    }

    public float getReferenceY() {
        return referenceY;
    }

    /**
     * Nothing is drawn, not even the base chart, until at least one of these data sources is set.
     */
    @Override
    public void drawChart(Canvas canvas) {
        if (itemData != null || expectedData != null || priceToTime != null || volumeToTime != null || indexToTime != null) {
            super.drawChart(canvas);
            try {
                // Must come before setDrawPrice, because every y mapping below reads priceScale
                // and referenceY. Any exception from either call is caught and discarded, which
                // ends this frame's price drawing at that point.
                updatePriceScale();
                setDrawPrice(canvas);
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Saves the scale computed by the base class as savedKScale, so updateKScale(true) keeps it in
     * scroll mode.
     */
    @Override
    public void calcBounds() {
        super.calcBounds();
        savedKScale = scale;
        updateKScale(true);
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Rescaling runs only when data exists, because updateKScale reads itemData.getCount().
        if (itemData != null)
            updateKScale(false);
    }

    /**
     * Sets scale (pixels per item, or per minute in time placement), visibleRange, visibleCount
     * and minOffset, and needs itemData to be set. In scroll mode, withKScale false recomputes
     * scale from kCount and true restores savedKScale. Without scrolling the usable width is split
     * into 270 equal steps, which matches the minutes-after-09:00 placement; a usable width of 540
     * px gives a scale of 2.
     */
    private void updateKScale(boolean withKScale) {
        if (haveScroll) {
            if (!withKScale)
                scale = savedKScale = (contentRight - contentLeft - priceLabelWidth) / kCount;
            else if (savedKScale != 0 || scale != savedKScale)
                scale = savedKScale;
        } else
            scale = (contentRight - contentLeft - priceLabelWidth) / 270;
        // Two thirds of a step, used as the bar width and, halved, as the offset of index-based x
        // positions: a scale of 12 gives 8.
        visibleRange = scale - scale / 3;

        // visibleCount是該螢幕內可顯示的資料個數
        if (priceMode == 1) {
            // In priceMode 1 the count is how many steps fit beside the highlight area: left of
            // highlightLeft for modes -1 and 0, and right of highlightRight for mode 1. Any other
            // mode keeps the previous value.
            if (mode == -1)
                visibleCount = (int) ((highlightLeft - contentLeft) / scale);
            if (mode == 1)
                visibleCount = (int) ((contentRight - highlightRight) / scale);
            if (mode == 0)
                visibleCount = (int) ((highlightLeft - contentLeft) / scale);
        } else
            visibleCount = itemData.getCount() - 1;

        // minOffset is the negative total data width: 100 items at a scale of 10 gives -1000. Only
        // a call made while minOffset is still 0 also moves offsetX there.
        if (minOffset == 0) {
            offsetX = minOffset = itemData.getCount() * scale * -1;
        } else
            minOffset = itemData.getCount() * scale * -1;
    }

    /**
     * 依價格範圍計算每單位價格的高度與參考線位置
     */
    private void updatePriceScale() {
        // Maps a price difference, in hundredths, to pixels. With gridYPositions 40 at index 0 and
        // 440 at the last level, maxValue 101 and minValue 99, priceScale is (40 - 440) / (9900 -
        // 10100) = 2. So maxValue lands on 40, minValue on 440, and 100 on 40 - (-100 × 2) = 240.
        priceScale = (gridYPositions.get(0) - gridYPositions.get(levelCount - 1)) / (minValue * 100 - maxValue * 100);
        gridYPositions.get(2);
        // The same mapping applied to stateMain. With the numbers above, a reference price of
        // 100.5 sits at y 140.
        referenceY = gridYPositions.get(0) - (stateMain - maxValue) * priceScale * 100;
    }

    /**
     * itemData keeps the raw rows and must be assigned before buildAggregatedData, which reads it.
     * When power display is on, the base class receives the aggregated bars instead. After layout
     * (contentRight non-zero), minOffset is reset to 0 so updateKScale also moves offsetX to the
     * start.
     */
    @Override
    public void setItemOwlData(ItemOwlData data) {
        itemData = data;
        super.setItemOwlData(showPower ? buildAggregatedData(sampleCount) : data);
        if (contentRight != 0) {
            minOffset = 0;
            scale = minScale_;
            updateKScale(false);
            if (!cycleRun)
                postInvalidate();
        }
    }

    @Override
    public void setMACDData(ItemOwlData data) {
        super.setMACDData(data);
        postInvalidate();
    }

    public void setMACDText(String macdText) {
        this.macdText = macdText;
    }

    /**
     * Appends one row to the raw data and is ignored until setItemOwlData has supplied a data set.
     * While the animation cycle runs, the redraw is left to it.
     */
    public void setItemData(ArrayList<String> data) {
        if (itemData == null)
            return;
        itemData.addItem(data);
        updateKScale(false);
        if (!cycleRun)
            postInvalidate();
    }

    /**
     * Layer order is tick amount bars first, then fills, then the price line, so later parts cover
     * earlier ones. With no rows or no reference price, only the left axis line is drawn.
     */
    private void setDrawPrice(Canvas canvas) {
        if (itemData == null || itemData.getCount() == 0 || stateMain == 0) {
            if (gridTicksVisible)
                canvas.drawLine(plotLeft, gridYPositions.get(levelCount - 1), plotLeft, gridYPositions.get(0), fillWhitePaint);
            return;
        } else {
            if(showMarkers)
                setDrawTickAmount(canvas);

            // priceMode 1 also draws the small chart with time labels, volume and MACD. priceMode
            // 0 adds the blinking dot, the arrows and the see-mode info box.
            if (priceMode == 1) {
                setDrawLine2(canvas);
                if (!showMarkers) {
                    setDrawRise(canvas);
                    setDrawFallen(canvas);
                }
                setDrawLine(canvas);
            }

            if (priceMode == 0) {
                if (!showMarkers) {
                    setDrawRise(canvas);
                    setDrawFallen(canvas);
                }
                setDrawLine(canvas);
                setDrawLight(canvas);
                setDrawInOutArraw(canvas);

                if (seeMode)
                    drawSelectedInfo(canvas, selectedPoint);
            }

            if (showExceptionValue)
                setDrawExceptionValue(canvas);

            //畫左方直線
            if (gridTicksVisible)
                canvas.drawLine(plotLeft, gridYPositions.get(levelCount - 1), plotLeft, gridYPositions.get(0), fillWhitePaint);
        }
    }

    /**
     * Decodes each arrow at half size (inSampleSize 2) on every draw. The up arrow sits 1.8 of its
     * heights below the price point's y and the down arrow 0.2 heights above it, both centred on
     * x. X stays 0 unless the date is an HHMM time and scrolling is off.
     */
    private void setDrawInOutArraw(Canvas canvas) {
        if (!showInOutArrows)
            return;
        if (inArrowIndex != -1) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inSampleSize = 2;
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ico_arrow_up, opts);
            float posY = (itemData.getClose(inArrowIndex) - maxValue) * 100;

            float posX = 0;
            //拿,出時間來算點的位置
            String strTime = itemData.getDate(inArrowIndex);
            if (strTime.length() <= 4 && !haveScroll) {
                int hh = Integer.valueOf(strTime);
                // HHMM to minutes after 09:00: 1030 gives 10 × 60 + 30 = 630, minus 540 = 90 steps
                // from plotLeft.
                int pos = (hh / 100) * 60 + hh % 100;
                pos = pos - (60 * 9);
                posX = plotLeft + scale * pos;
            }
            canvas.drawBitmap(bitmap, posX - bitmap.getWidth() / 2.0F, gridYPositions.get(0) - posY * priceScale + bitmap.getHeight() * 1.8F, null);
        }

        if (outArrowIndex != -1) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inSampleSize = 2;
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ico_arrow_down, opts);
            float posY = (itemData.getClose(outArrowIndex) - maxValue) * 100;

            float posX = 0;
            //拿,出時間來算點的位置
            String strTime = itemData.getDate(outArrowIndex);
            if (strTime.length() <= 4 && !haveScroll) {
                int hh = Integer.valueOf(strTime);
                int pos = (hh / 100) * 60 + hh % 100;
                pos = pos - (60 * 9);
                posX = plotLeft + scale * pos;
            }
            canvas.drawBitmap(bitmap, posX - bitmap.getWidth() / 2.0F, gridYPositions.get(0) - posY * priceScale - bitmap.getHeight() * 0.2F, null);
        }
    }

    /**
     * Draws the dot on every other call only, which makes it blink while the animation cycle
     * redraws; does nothing unless animated and lightEnabled are both true.
     */
    private void setDrawLight(Canvas canvas) {
        if (animated && lightEnabled) {
            if (lightVisible) {
                canvas.drawPoint(lightX, lightY, pointPaint);
                lightVisible = false;
            } else
                lightVisible = true;
        }
    }

    /**
     * 找出最接近觸控位置的資料索引
     */
    private int findNearestIndex(int start) {
        // Uses the same x rules as setDrawLine, so the result matches a drawn point. It returns
        // the loop offset i, not the data index, or -1 if no item is found, and ties keep the
        // earlier item. An exception is printed and the best match found so far is returned.
        float minDistance = Float.MAX_VALUE;
        int nearestIndex = -1;
        try {
            for (int i = start; i <= visibleCount; i++) {
                ArrayList<String> item = itemData.getPosition(visibleStart + i);
                if (item != null) {
                    String strTime = itemData.getDate(item);
                    float posX;
                    if (strTime.length() <= 4 && !haveScroll) {
                        int hh = Integer.valueOf(strTime);
                        int pos = (hh / 100) * 60 + hh % 100 - (60 * 9);
                        posX = plotLeft + scale * pos;
                    } else
                        posX = plotLeft + scale * i + visibleRange / 2;
                    float distance = Math.abs(posX - touchX);
                    if (distance < minDistance) {
                        nearestIndex = i;
                        minDistance = distance;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nearestIndex;
    }

    /**
     * 畫走勢線
     *
     * @param canvas
     */
    private void setDrawLine(Canvas canvas) {
        // Walks the visible items once. For each item it draws the volume bar and the coloured
        // segment from the previous point, extends the average path, and updates max/min, touch
        // and power-icon state. The collected extras are drawn after the loop so they sit above
        // the line.
        ItemOwlData data = itemData;
        // A fresh MaxMinReg each frame; setDrawMaxMin reads the values this loop stores.
        maxMin = new MaxMinReg();
        Path average = null;

        data.getTitle().contains("平均價");

        // If the window runs past the last item, start becomes negative: 100 items, visibleStart
        // 50 and visibleCount 60 give 99 - 110 = -11.
        int start = 0, end = visibleCount;
        //超出scroll寬度
        if (visibleStart + visibleCount > itemData.getCount() - 1) {
            start = (itemData.getCount() - 1) - (visibleStart + visibleCount);
        }
        // In scroll mode with fewer items than visibleCount, the window is cut to the data and the
        // visibleCount field itself is lowered, and later steps in this frame see the lower value.
        if (visibleCount > itemData.getCount() - 1 && haveScroll) {
            start = 0;
            end = visibleCount = itemData.getCount() - 1;
        }

        //目前所在的點
        int nearestIndex = findNearestIndex(start);
        //起始點
        float startX = 0;
        float startY = 0;

        ItemPowerData prev = null;
        ArrayList<Float> arrVisible = new ArrayList<>();
        ArrayList<String> visiblePath = null;
        ArrayList<ItemPowerBar> powerBars = new ArrayList<>();

        for (int i = start; i <= end; i++) {
            ArrayList<String> item = itemData.getPosition(visibleStart + i);
            float posY = (itemData.getClose(item) - maxValue) * 100;

            float posX = 0;
            //拿,出時間來算點的位置
            String strtime = itemData.getDate(item);
            // pos is the minute offset for HHMM times and the loop offset otherwise; the
            // power-icon code below uses it to find bar boundaries.
            int pos = i;
            if (strtime.length() <= 4 && !haveScroll) {
                int hh = Integer.valueOf(strtime);

                pos = (hh / 100) * 60 + hh % 100;
                pos = pos - (60 * 9);
                posX = plotLeft + scale * pos;
            } else
                posX = plotLeft + scale * i + visibleRange / 2;
            float posY2 = gridYPositions.get(0) - posY * priceScale;

            // The previous-point anchor starts at the i == 0 item, so that item's own segment has
            // zero length.
            if (i == 0) {
                startX = posX;
                startY = posY2;
            }

            // 繪製成交量
            drawVolumeBar(canvas, item, startX, posX, volumePaint, itemData);

            // Segment colour: a flat segment at the reference price uses the reference paint, a
            // close at or above it the rise paint, and below it the fall paint. When
            // aboveReference shows the previous point was on the other side, the segment is split
            // where it meets referenceY, with the x taken from ViewMetrics.interpolate, and each
            // half gets its own colour.
            if (itemData.getClose(item) == stateMain && startY == posY2) {
                //平盤時畫參考線顏色
                float v = posX;
                canvas.drawLine(startX, startY, v, posY2, referencePaint);
            } else if (itemData.getClose(item) >= stateMain) {
                if (aboveReference) {
                    float v = posX;
                    canvas.drawLine(startX, startY, v, posY2, riseLinePaint);
                } else {
                    //平盘到逢高
                    float pointX = ViewMetrics.interpolate(startX, startY, posX, posY2, referenceY);
                    canvas.drawLine(startX, startY, pointX, referenceY, fallLinePaint);
                    canvas.drawLine(pointX, referenceY, posX, posY2, riseLinePaint);
                    aboveReference = true;
                }
            } else {
                if (!aboveReference) {
                    float v = posX;
                    canvas.drawLine(startX, startY, v, posY2, fallLinePaint);
                } else {
                    float pointX = ViewMetrics.interpolate(startX, startY, posX, posY2, referenceY);
                    canvas.drawLine(startX, startY, pointX, referenceY, riseLinePaint);
                    canvas.drawLine(pointX, referenceY, posX, posY2, fallLinePaint);
                    aboveReference = false;
                }
            }
            // The average price uses the same y mapping. The path starts at the first item and is
            // stroked after the loop.
            float averagePosY = (itemData.getAvg(item) - maxValue) * 100;
            float averagePosY2 = gridYPositions.get(0) - averagePosY * priceScale;
            if (average == null) {
                average = new Path();
                average.moveTo(startX, averagePosY2);
            } else
                average.lineTo(posX, averagePosY2);

            /***最大最小值**/
            if (showMaxMin) {
                // Extremes are found from high and low rather than close, but the close's y is
                // recorded. Using <= lets a later equal value take the label.
                if (maxMin.maxPrice <= itemData.getHeight(item)) {
                    maxMin.maxPrice = itemData.getHeight(item);
                    maxMin.maxPriceX = posX;
                    maxMin.maxPriceY = posY2;
                }
                if (itemData.getLow(item) <= maxMin.minPrice) {
                    maxMin.minPrice = itemData.getLow(item);
                    maxMin.minPriceX = posX;
                    maxMin.minPriceY = posY2;
                }
            }
            /***目前所在的點**/
            if (showPower || showTooltip) {
                // Only the item nearest the touch records its point and row for focusDataDrawer,
                // plus a crosshair when showExtra is on.
                if (nearestIndex == i) {
                    //戳虛線
                    if (showExtra) {
                        float v = posX;
                        drawCrosshair(canvas, v, gridYPositions.get(levelCount - 1), gridYPositions.get(0));
                    }
                    if (showTooltip || showPower) {
                        arrVisible.add(posX);
                        arrVisible.add(posY2);
                        visiblePath = item;
                    }
                }
            }

            /******放power*****/

            if (showPower) {
                // 電量與碼錶相同時不重複畫
                if (this.powerData != null && this.powerData.size() > 0) {
                    // Only register power bar at each aggregated bar's boundary
                    if ((pos % sampleCount == 0) || (i == end)) {
                        int sizePadding = DeviceUtils.dpToPx(10, context);
                        // One power entry covers sampleCount steps: pos 10 with sampleCount 5
                        // reads entry 1. Icons are added only when battery or codeTable differs
                        // from the last added entry, so repeats are skipped.
                        int powerIndex = (pos / sampleCount) - 1;
                        if (this.powerData.size() > powerIndex) {
                            ItemPowerData power = this.powerData.get(powerIndex);
                            if (power != null) {
                                boolean shouldEndSamePower = prev == null ||
                                    !power.battery.equals(prev.battery) ||
                                    !power.codeTable.equals(prev.codeTable);
                                if (shouldEndSamePower) {
                                    Bitmap bitmap = getBatteryBitmap(Integer.valueOf(power.battery));
                                    Bitmap stopwatch = getStopwatchBitmap(Integer.valueOf(power.codeTable));
                                    float bitY = posY2 - bitmap.getHeight() - sizePadding;
                                    float stopY = posY2 + sizePadding;
                                    // The battery goes above the point and the stopwatch below. If
                                    // the battery would cross gridYPositions.get(4) both move
                                    // below, and if the stopwatch would pass gridYPositions.get(0)
                                    // both move above.
                                    if (bitY < gridYPositions.get(4)) {
                                        bitY = stopY;
                                        stopY = bitY + bitmap.getHeight() + sizePadding * 2;
                                    } else if (stopY + stopwatch.getHeight() > gridYPositions.get(0)) {
                                        stopY = posY2 - sizePadding - stopwatch.getHeight();
                                        bitY = stopY - sizePadding * 2 - bitmap.getHeight();
                                    }
                                    ItemPowerBar bar = new ItemPowerBar();
                                    bar.battery.bitmap = bitmap;
                                    bar.battery.x = posX - (bitmap.getWidth() / 2);
                                    bar.battery.y = bitY;
                                    bar.pointer.bitmap = stopwatch;
                                    bar.pointer.x = posX - (stopwatch.getWidth() / 2);
                                    bar.pointer.y = stopY;
                                    powerBars.add(bar);
                                    prev = power;
                                }
                            }
                        }
                    }
                }
            }

            // On the last item, if no touch point was recorded, the last point becomes the focus
            // point, and the blink dot is moved there.
            if (i == end) {
                if (visiblePath == null && arrVisible.size() < 2) {
                    arrVisible.add(posX);
                    arrVisible.add(posY2);
                    visiblePath = item;
                }
                setLightPoint(posX, posY2);   //閃燈
            }
            // This point becomes the start of the next segment.
            startX = posX;
            startY = posY2;
        }

        if (showDividerValue)
            setDrawDividerValue(canvas);
        /**均價線**/
        if (average != null) {
            canvas.drawPath(average, expectedLinePaint);
        }

        // The focus marker, overlays, max/min labels and icons are drawn after the loop so they
        // cover the line.
        if (focusDataDrawer != null)
            focusDataDrawer.draw(canvas, arrVisible, visiblePath, data);
        drawOverlayPoints(canvas, overlayData);
        drawOverlayPoints(canvas, extraOverlayData);

        if (showMaxMin)
            setDrawMaxMin(canvas);

        if (showPower && powerBars.size() > 0) {
            for (ItemPowerBar item : powerBars) {
                canvas.drawBitmap(item.battery.bitmap, item.battery.x, item.battery.y, bitmapPaint);
                canvas.drawBitmap(item.pointer.bitmap, item.pointer.x, item.pointer.y, bitmapPaint);
            }
        }
        // In power mode a grey line is drawn at gridYPositions.get(0) up to highlightLeft, and
        // gridPaint is left transparent afterwards.
        if (showPower) {
            gridPaint.setColor(Color.GRAY);
            float midY = gridYPositions.get(0);
            canvas.drawLine(0, midY, highlightLeft, midY, gridPaint);
            gridPaint.setColor(Color.TRANSPARENT);
        }
    }

    /**畫小圖**/
    private void setDrawLine2(Canvas canvas) {
        // Only items whose close is at or above maxValue (posY >= 0) extend the line. The first
        // such item starts a new MaxMinReg and draws a segment from plotLeft at its own height.
        // Time labels, volume bars and MACD are drawn for every item regardless.
        MacdPoints prev = new MacdPoints();

        int start = 0, end = visibleCount;
        //超出scroll寬度
        if (visibleStart + visibleCount > itemData.getCount() - 1) {
            if (haveScroll && visibleStart > 0)
                start = (itemData.getCount() - 1) - (visibleStart + visibleCount);
        }

        float startX = 0, startY = 0;
        for (int i = start; i <= end; i++) {
            ArrayList<String> item = itemData.getPosition(visibleStart + i);
            // A missing row ends the small-chart drawing for this frame.
            if (item == null) return;
            String strTime = itemData.getDate(item);

            int pos = i;
            if (strTime.length() <= 4 && !haveScroll) {
                int hh = Integer.valueOf(strTime);
                pos = (hh / 100) * 60 + hh % 100;
                pos = pos - (60 * 9);
            }

            float posY = (itemData.getClose(item) - maxValue) * 100;
            float posX = 0;
            float posY2 = 0;
            if(posY >= 0) {
                if (startX != 0 || startY != 0) {
                    posX = plotLeft + scale * pos + visibleRange / 2;
                    posY2 = gridYPositions.get(0) - posY * priceScale;
                    canvas.drawLine(startX, startY, posX, posY2, riseLinePaint);

                    if (showMaxMin) {
                        if (maxMin.maxPrice < itemData.getClose(item)) {
                            maxMin.maxPrice = itemData.getClose(item);
                            maxMin.maxPriceX = posX;
                            maxMin.maxPriceY = posY2;
                        }

                        if (itemData.getClose(item) < maxMin.minPrice) {
                            maxMin.minPrice = itemData.getClose(item);
                            maxMin.minPriceX = posX;
                            maxMin.minPriceY = posY2;
                        }
                    }
                } else {
                    posX = plotLeft + scale * pos + visibleRange / 2;
                    posY2 = gridYPositions.get(0) - posY * priceScale;
                    /**最大最小值**/
                    maxMin = new MaxMinReg();
                    maxMin.maxPrice = itemData.getClose(item);
                    maxMin.minPrice = itemData.getClose(item);
                    maxMin.maxPriceX = posX;
                    maxMin.maxPriceY = posY2;
                    maxMin.minPriceX = posX;
                    maxMin.minPriceY = posY2;
                    canvas.drawLine(plotLeft + scale * 0, gridYPositions.get(0)
                                    - (itemData.getClose(item) - maxValue) * 100 * priceScale,
                            posX, posY2, riseLinePaint);
                }
                startX = posX;
                startY = posY2;
            }

            /******** 畫時間軸標籤 *****/
            if (timeAxisVisible)
                drawDateLabel(canvas, visibleStart + i, itemData);

            /******* 畫成交量 ******/
            if (amountVisible) {
                // Volume bars are red when close is above open, price_fallen2 when below and white
                // when equal. Each bar starts at the last line point and is visibleRange wide.
                if(itemData.getClose(item)> itemData.getOpen(item))
                    volumePaint.setColor(Color.RED);
                else if (itemData.getClose(item)< itemData.getOpen(item))
                    volumePaint.setColor(ContextCompat.getColor(context, R.color.price_fallen2));
                else
                    volumePaint.setColor(Color.WHITE);
                float macdPosY = itemData.getAmount(item) * amountScale;
                float macdPosY2 = peakY - macdPosY;
                canvas.drawRect(startX, macdPosY2, startX + visibleRange,  peakY,  volumePaint);
            }

            // MACD values are looked up by the row's year or date string; drawMacd falls back to
            // the data index when that key has four characters or fewer.
            String title = itemData.haveYear() ? itemData.getYear(item) : itemData.getDate(item);
            drawMacd(canvas, i - start, title, prev, i);
        }
    }

    /**
     * 畫時間軸標籤(年、月或整點)
     */
    private void drawDateLabel(Canvas canvas, int index, ItemOwlData data) {
        // A label is drawn only when the period changes from the previous row; index 0 always gets
        // one because it has no previous row.
        int previousValue = -1;
        float labelX;
        float posY;
        String label;
        if (data.haveYear()) {
            // Year mode expects six-character yyyyMM values: 201901 gives the year 2019, drawn
            // once at the first row of each year.
            if (data.getYear(index).length() != 6)
                return;
            int yearMonth = Integer.valueOf(data.getYear(index));
            int year = yearMonth / 100;
            if (index != 0) {
                int prevYearMonth = Integer.valueOf(data.getYear(index - 1));
                previousValue = prevYearMonth / 100;
            }
            if (previousValue == year)
                return;
            labelX = initialX + scale * (index - visibleStart);
            posY = plotBottom;
            label = String.valueOf(year);
        } else {
            if (data.getDate(index).length() > 4) {
                // Eight-character yyyyMMdd dates get a label at each month change: January shows
                // the year and other months their number, so 20190301 gives 3. Other lengths above
                // four draw nothing.
                if (data.getDate(index).length() == 8) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                    try {
                        Calendar previous = null;
                        Calendar current = Calendar.getInstance();
                        current.setTime(format.parse(data.getDate(index)));
                        if (index != 0) {
                            previous = Calendar.getInstance();
                            previous.setTime(format.parse(data.getDate(index - 1)));
                        }
                        if (previous != null && previous.get(Calendar.MONTH) == current.get(Calendar.MONTH))
                            return;
                        float dateX = initialX + scale * (index - visibleStart);
                        String text;
                        if (current.get(Calendar.MONTH) == 0)
                            text = String.valueOf(current.get(Calendar.YEAR));
                        else
                            text = String.format("%d", current.get(Calendar.MONTH) + 1);
                        canvas.drawText(text, dateX, plotBottom, textPaint4);
                        return;
                    } catch (ParseException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                return;
            }
            // HHMM times get the hour at each hour change: 1000 gives 10. Without scrolling it is
            // placed 60 minute steps after 09:00; with scrolling it is placed by index.
            int hour = Integer.valueOf(data.getDate(index)) / 100;
            if ((index != 0 ? Integer.valueOf(data.getDate(index - 1)) / 100 : previousValue) == hour)
                return;
            labelX = haveScroll ? initialX + scale * (index - visibleStart) : initialX + scale * (hour * 60 - (60 * 9));
            posY = plotBottom;
            label = String.format("%02d", hour);
        }
        canvas.drawText(label, labelX, posY, textPaint4);
    }

    private void drawMacd(Canvas canvas, int i, String key, MacdPoints prev, int pos) {
        // The histogram bar runs from macdZeroY by DIF-MACD times macdPosScale or macdNegScale,
        // chosen by sign, and is coloured red, price_fallen2 or white with width visibleRange. The
        // MACD and DIF lines join to the previous point kept in prev; a (0,0) previous point means
        // none yet, so the first call only stores it. macdText is redrawn at the same spot on
        // every call.
        if (macdVisible && macdData != null) {
            float macdDIF;
            // Keys longer than four characters are looked up by string, and shorter ones by the
            // data index visibleStart + pos.
            if (key.length() > 4)
                macdDIF = Float.valueOf(macdData.getMapValue(key, "DIF-MACD"));
            else
                macdDIF = Float.valueOf(macdData.getMapValue(visibleStart + pos, "DIF-MACD"));

            float titleY = peakY + ViewMetrics.measureText(context, "0", textSizeDp)[1] * 2;
            canvas.drawText(macdText, contentLeft, titleY, textPaint4);

            // 繪製macd柱狀圖
            float macdPosX = macdLeftX + macdStrokeScale * i;
            // Histogram x uses the MACD panel's own origin and step, while the lines below use
            // plotLeft and scale.
            float macdPosX2 = macdLeftX + macdStrokeScale * i;
            float macdPosY = macdZeroY;
            float macdPosY2 = macdDIF > 0 ? macdZeroY - macdDIF * macdPosScale : (macdDIF < 0 ? macdZeroY - macdDIF * macdNegScale : macdZeroY);
            if (macdDIF > 0)
                indicatorPaint.setColor(0xFFFF0000);
            else if (macdDIF < 0)
                indicatorPaint.setColor(ContextCompat.getColor(context, R.color.price_fallen2));
            else
                indicatorPaint.setColor(-1);
            indicatorPaint.setStrokeWidth(visibleRange);
            canvas.drawLine(macdPosX, macdPosY, macdPosX2, macdPosY2, indicatorPaint);


            float macd;
            if (key.length() > 4)
                macd = Float.valueOf(macdData.getMapValue(key, "MACD"));
            else
                macd = Float.valueOf(macdData.getMapValue(visibleStart + pos, "MACD"));
            if (prev.prevX1 == 0 && prev.prevY1 == 0) {
                prev.prevX1 = plotLeft + scale * i;
                prev.prevY1 = macd > 0 ? macdZeroY - macd * macdPosScale : macdZeroY - macd * macdNegScale;
            } else {
                float macdPosX3 = plotLeft + scale * i;
                float macdPosY3 = macd > 0 ? macdZeroY - macd * macdPosScale : macdZeroY - macd * macdNegScale;
                canvas.drawLine(prev.prevX1, prev.prevY1, macdPosX3, macdPosY3, macdPaint);
                prev.prevX1 = macdPosX3;
                prev.prevY1 = macdPosY3;
            }

            // 繪製macd的DIF線
            float dif;
            if (key.length() > 4)
                dif = Float.valueOf(macdData.getMapValue(key, "DIF"));
            else
                dif = Float.valueOf(macdData.getMapValue(visibleStart + pos, "DIF"));
            if (prev.prevX2 == 0 && prev.prevY2 == 0) {
                prev.prevX2 = plotLeft + scale * i;
                prev.prevY2 = dif > 0 ? macdZeroY - dif * macdPosScale : macdZeroY - dif * macdNegScale;
            } else {
                float difPosX2 = plotLeft + scale * i;
                float difPosY2 = dif > 0 ? macdZeroY - dif * macdPosScale : macdZeroY - dif * macdNegScale;
                canvas.drawLine(prev.prevX2, prev.prevY2, difPosX2, difPosY2, difPaint);
                prev.prevX2 = difPosX2;
                prev.prevY2 = difPosY2;
            }
        }
    }

    @TargetApi(19)
    private void setDrawFallen(Canvas canvas) {
        // Builds a polygon from the level gridYPositions.get(levelCount - 1) up to each close and
        // back, then fills it with a vertical gradient at alpha 204. The clip removes the band
        // between that level and referenceY, so the fill shows only beyond referenceY. In
        // trendMode 1 the clip rectangle collapses to a line and removes nothing.
        int start = 0, end = visibleCount;
        //畫下跌區域
        Path path = new Path();
        path.moveTo(plotLeft, gridYPositions.get(levelCount - 1));
        path.lineTo(plotRight, gridYPositions.get(levelCount - 1));
        if (trendMode != 1) {
            path.lineTo(plotRight, referenceY);
            path.lineTo(plotLeft, referenceY);
        }
        path.close();
        Path fallenPath = new Path();

        //超出scroll寬度
        if (visibleStart + visibleCount > itemData.getCount() - 1) {
            start = (itemData.getCount() - 1) - (visibleStart + visibleCount);
        }
        if (visibleCount > itemData.getCount() - 1 && haveScroll) {
            start = 0;
            end = visibleCount = itemData.getCount() - 1;
        }

        float startX = 0, startY = 0;
        float posX = 0;
        for (int i = start; i <= end; i++) {
            ArrayList<String> item = itemData.getPosition(visibleStart + i);
            float posY = 0;

            //拿,出時間來算點的位置
            String strTime = itemData.getDate(item);
            int pos = i; //i是從0開始
            if (strTime.length() <= 4 && !haveScroll) {
                int hh = Integer.valueOf(strTime);
                pos = (hh / 100) * 60 + hh % 100;
                pos = pos - (60 * 9);
                posX = plotLeft + scale * pos;
            } else
                posX = plotLeft + scale * i + visibleRange / 2;

            posY = (itemData.getClose(item) - maxValue) * 100;
            float posY2 = gridYPositions.get(0) - posY * priceScale;
            // startX == 0 marks the first point, where the polygon starts with a vertical edge
            // from the base level up to the close.
            if (startX == 0) {
                startX = posX;
                startY = posY2;
                fallenPath.moveTo(posX, gridYPositions.get(levelCount - 1));
                fallenPath.lineTo(posX, startY);
            }
            fallenPath.lineTo(posX, posY2);
        }
        // Closes the polygon with a vertical edge down from the last point.
        fallenPath.lineTo(posX, gridYPositions.get(levelCount - 1));
        fallenPath.close();
        // save and restore keep the clip limited to this fill.
        canvas.save();
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        LinearGradient fallenLinearGradient = new LinearGradient(plotLeft, gridYPositions.get(levelCount - 1),
                plotLeft, gridYPositions.get(0),
                new int[]{fallStartColor,
                        fallEndColor}, null, Shader.TileMode.CLAMP);
        fallPaint.setShader(fallenLinearGradient);
        fallPaint.setAlpha(204);
        canvas.drawPath(fallenPath, fallPaint);
        canvas.restore();
    }

    @TargetApi(19)
    private void setDrawRise(Canvas canvas) {
        // Mirrors setDrawFallen with gridYPositions.get(0) as the base: the clip removes the band
        // between that level and referenceY. basicPrice tracks the highest close, so in trendMode
        // 1 the gradient starts at that close's y instead of at the far level.
        int start = 0, end = visibleCount;
        float basicPrice = 0;
        //畫上漲區域
        Path path = new Path();
        path.moveTo(plotLeft, gridYPositions.get(0));
        path.lineTo(plotRight, gridYPositions.get(0));
        if (trendMode != 1) {
            path.lineTo(plotRight, referenceY);
            path.lineTo(plotLeft, referenceY);
        }
        path.close();
        Path fallenPath = new Path();

        //超出scroll寬度
        if (visibleStart + visibleCount > itemData.getCount() - 1) {
            start = (itemData.getCount() - 1) - (visibleStart + visibleCount);
        }
        if (visibleCount > itemData.getCount() - 1 && haveScroll) {
            start = 0;
            end = visibleCount = itemData.getCount() - 1;
        }

        float startX = 0, startY = 0;
        float posX = 0;
        for (int i = start; i <= end; i++) {
            ArrayList<String> item = itemData.getPosition(visibleStart + i);
            float posY = 0;

            //拿,出時間來算點的位置
            String strTime = itemData.getDate(item);
            int pos = i; //i是從0開始
            if (strTime.length() <= 4 && !haveScroll) {
                int hh = Integer.valueOf(strTime);
                pos = (hh / 100) * 60 + hh % 100;
                pos = pos - (60 * 9);
                posX = plotLeft + scale * pos;
            } else
                posX = plotLeft + scale * i + visibleRange / 2;

            if (basicPrice < itemData.getClose(item))
                basicPrice = itemData.getClose(item);
            posY = (itemData.getClose(item) - maxValue) * 100;
            float posY2 = gridYPositions.get(0) - posY * priceScale;
            // startX is set to plotLeft here only as a first-point flag.
            if (startX == 0) {
                startX = plotLeft;
                startY = gridYPositions.get(0);
                fallenPath.moveTo(posX, startY);
                fallenPath.lineTo(posX, posY2);
            }
            fallenPath.lineTo(posX, posY2);
        }

        fallenPath.lineTo(posX, gridYPositions.get(0));
        fallenPath.close();
        canvas.save();
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        LinearGradient fallenLinearGradient;
        if (trendMode == 1) {
            float topPrice = (basicPrice - maxValue) * 100;
            fallenLinearGradient = new LinearGradient(plotLeft, gridYPositions.get(0) - topPrice * priceScale,
                    plotLeft, gridYPositions.get(0),
                    new int[]{riseStartColor,
                            riseEndColor}, null, Shader.TileMode.CLAMP);
        } else {
            fallenLinearGradient = new LinearGradient(plotLeft, gridYPositions.get(levelCount - 1),
                    plotLeft, gridYPositions.get(0),
                    new int[]{riseStartColor,
                            riseEndColor}, null, Shader.TileMode.CLAMP);
        }
        riseFillPaint.setShader(fallenLinearGradient);
        riseFillPaint.setAlpha(204);
        canvas.drawPath(fallenPath, riseFillPaint);
        canvas.restore();
    }

    /**
     * Each overlay point is drawn as three concentric dots: a 13 dp translucent halo, an 8 dp
     * half-transparent black ring and a 5 dp solid core, red for overlayData and green for the
     * other. X always comes from the HHMM date, whatever the scroll mode, so every date must parse
     * as an integer.
     */
    private void drawOverlayPoints(Canvas canvas, ItemOwlData overlay) {
        if (overlay == null || overlay.getCount() == 0)
            return;

        for (int i = 0; i < overlay.getCount(); i++) {
            float posY = (overlay.getClose(i) - maxValue) * 100;

            // 拿,出時間來算點的位置
            String strTime = overlay.getDate(i);
            int hh = Integer.valueOf(strTime);
            int pos = (hh / 100) * 60 + hh % 100;
            pos = pos - (60 * 9);
            int colorIndex = overlay == overlayData ? 1 : 0;
            float posX = plotLeft + scale * pos;
            float posY2 = gridYPositions.get(0) - posY * priceScale;

            pointPaint.setColor(Color.parseColor("#30" + (colorIndex == 1 ? "FF0000" : "00FF00")));
            pointPaint.setStrokeWidth(ViewMetrics.dpToPx(context, 13));
            canvas.drawPoint(posX, posY2, pointPaint);
            pointPaint.setColor(Color.parseColor("#80000000"));
            pointPaint.setStrokeWidth(ViewMetrics.dpToPx(context, 8));
            canvas.drawPoint(posX, posY2, pointPaint);

            pointPaint.setColor(colorIndex == 1 ? Color.RED : Color.GREEN);
            pointPaint.setStrokeWidth(ViewMetrics.dpToPx(context, 5));
            canvas.drawPoint(posX, posY2, pointPaint);
        }
    }

    /**
     * Scales a decoded resource to a target width with one factor for both axes, so the aspect
     * ratio is kept. Any id numerically between icon_battery0 and icon_battery8 counts as a
     * battery icon and gets 1.5 × 6 dp = 9 dp; all others get 18 dp. The decoded source is
     * recycled afterwards.
     */
    private Bitmap loadScaledBitmap(int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        float targetSizePx = ViewMetrics.dpToPx(context, 6);
        // 電量圖示縮放為其他圖示的一半
        float scaleFactor = (R.mipmap.icon_battery0 <= resId && resId <= R.mipmap.icon_battery8) ?
                (1.5f * targetSizePx / bitmap.getWidth()) :
                (3.0f * targetSizePx / bitmap.getWidth());
        Matrix matrix = new Matrix();
        matrix.postScale(scaleFactor, scaleFactor);
        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        return scaled;
    }

    /**
     * -1 maps to the first icon. An index outside the list throws, and the catch answers it by
     * loading the resource whose id is icon_battery0 plus value.
     */
    public Bitmap getBatteryBitmap(int value) {
        try {
            return (value == -1) ? batteryBitmaps.get(0) : batteryBitmaps.get(value);
        } catch (Exception e) {
            e.printStackTrace();
            return loadScaledBitmap(R.mipmap.icon_battery0 + value);
        }
    }

    /**
     * value is offset by 3 in the list, so 0 reads the fourth icon and 3 the seventh and last.
     * Other values throw and fall back to loading ico_stopwatch1 plus value.
     */
    public Bitmap getStopwatchBitmap(int value) {
        try {
            // 碼錶圖示從索引 3 開始取
            return stopwatchBitmaps.get(3 + value);
        } catch (Exception e) {
            e.printStackTrace();
            return loadScaledBitmap(R.mipmap.ico_stopwatch1 + value);
        }

    }

    /**
     * Joins the expected-value rows with expectedLinePaint, taking x from HHMM minutes when not
     * scrolling and from the row index otherwise. The loop runs through getCount() inclusive and
     * skips any row that getPosition returns as null. A (0,0) previous point means none yet, so
     * the first row draws a zero-length segment.
     */
    private void setDrawExceptionValue(Canvas canvas) {
        if (expectedData == null)
            return;

        int i = 0;
        float prevPosX = 0;
        float prevPosY = 0;
        while (i <= expectedData.getCount()) {
            ArrayList<String> item = expectedData.getPosition(i);
            if (item != null) {
                //拿,出時間來算點的位置
                String strTime = expectedData.getDate(item);
                int pos = i;
                if (strTime.length() <= 4 && !haveScroll) {
                    int hh = Integer.valueOf(strTime);
                    pos = (hh / 100) * 60 + hh % 100;
                    pos = pos - (60 * 9);
                }
                float posY = (expectedData.getClose(item) - maxValue) * 100;
                float posX = plotLeft + scale * pos + visibleRange / 2;
                float posY2 = gridYPositions.get(0) - posY * priceScale;
                if (prevPosX == 0 && prevPosY == 0) {
                    prevPosX = posX;
                    prevPosY = posY2;
                }
                canvas.drawLine(prevPosX, prevPosY, posX, posY2, expectedLinePaint);
                prevPosX = posX;
                prevPosY = posY2;
            }
            i++;
        }
    }

    /**
     * Draws a dashed line (10 px on, 10 px off) across the plot at the first row's open price.
     * referencePaint and textPaint4 are then set back to width 2, no dash effect, white, left
     * alignment and normal weight, so later drawing is unaffected.
     */
    private void setDrawDividerValue(Canvas canvas) {
        float startPrice = itemData.getOpen(0);
        String strStartPrice = String.format("%.2f", startPrice);

        float posY = gridYPositions.get(0) - (startPrice - maxValue) * priceScale * 100;
        ViewMetrics.measureText(context, strStartPrice, (int) (textPaint4.getTextSize() / ViewMetrics.dpToPx(context, 1)));

        textPaint4.setColor(Color.BLACK);
        textPaint4.setTextAlign(Paint.Align.CENTER);
        textPaint4.setFakeBoldText(true);
        referencePaint.setStrokeWidth(5f);
        referencePaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        canvas.drawLine(plotLeft, posY, plotRight, posY, referencePaint);
        referencePaint.setStrokeWidth(2f);
        referencePaint.setPathEffect(null);
        textPaint4.setColor(Color.WHITE);
        textPaint4.setTextAlign(Paint.Align.LEFT);
        textPaint4.setFakeBoldText(false);
    }

    /**
     * dir -1 draws both labels. When max equals min only one is drawn: the max label if that price
     * is at or above stateMain (dir 0), otherwise the min label (dir 1).
     */
    private void setDrawMaxMin(Canvas canvas) {
        String strMax, strMin;
        int dir = -1;
        if (maxMin.maxPrice == maxMin.minPrice) {
            dir = maxMin.maxPrice >= stateMain ? 0 : dir;
            dir = maxMin.maxPrice < stateMain ? 1 : dir;
        }
        // The pattern 0.00 always prints two decimals: 12.5 becomes 12.50.
        DecimalFormat df = new DecimalFormat("#.##");
        df.applyPattern("0.00");

        if (dir == -1 || dir == 0) {
            // The max label sits 10 dp above its point and is pushed back inside plotLeft,
            // contentTop and plotRight, moving the box and text together; the adjusted position is
            // stored back in maxMin.
            float maxPriceY = maxMin.maxPriceY - ViewMetrics.dpToPx(context, 10);
            maxMin.maxPriceY = maxPriceY;

            strMax = df.format(maxMin.maxPrice);
            float maxWidth = ViewMetrics.measureText(context, strMax, textSizeDp)[0];
            float maxHeight = ViewMetrics.measureText(context, strMax, textSizeDp)[1];

            float maxLeft = maxMin.maxPriceX - maxWidth / 2 - ViewMetrics.dpToPx(context, 3);
            if (maxLeft < plotLeft) {   //最大値超出左邊界
                float maxOffsetX = plotLeft - maxLeft;
                maxLeft = maxLeft + maxOffsetX;
                maxMin.maxPriceX = maxMin.maxPriceX + maxOffsetX;
            }

            float maxTop = maxMin.maxPriceY - maxHeight - ViewMetrics.dpToPx(context, 3);
            if (maxTop < contentTop) {      //最大值超出上邊界
                float maxDis = contentTop - maxTop;
                maxTop = maxTop + maxDis;
                maxMin.maxPriceY = maxMin.maxPriceY + maxDis;
            }

            float maxRight = maxMin.maxPriceX + maxWidth / 2 + ViewMetrics.dpToPx(context, 4);
            if (maxRight > plotRight) {   //最大值超出右邊界
                float maxOffsetX = maxRight - plotRight;
                maxRight = maxRight - maxOffsetX;
                maxLeft = maxLeft - maxOffsetX;
                maxMin.maxPriceX = maxMin.maxPriceX - maxOffsetX;
            }

            float maxBottom = maxMin.maxPriceY + ViewMetrics.dpToPx(context, 3);
            boxPaint.setColor(Color.RED);
            canvas.drawRect(maxLeft, maxTop, maxRight, maxBottom, boxPaint);
            canvas.drawText(df.format(maxMin.maxPrice), maxMin.maxPriceX - maxWidth / 2, maxMin.maxPriceY, textPaint4);
        }

        if (dir == -1 || dir == 1) {
            // The min label sits 10 dp below its point and is kept inside plotLeft, plotRight and
            // gridYPositions.get(0). Its text baseline is one text height below the stored y.
            float minPriceY = maxMin.minPriceY + ViewMetrics.dpToPx(context, 10);
            maxMin.minPriceY = minPriceY;
            strMin = df.format(maxMin.minPrice);
            float minWidth = ViewMetrics.measureText(context, strMin, textSizeDp)[0];
            float minHeight = ViewMetrics.measureText(context, strMin, textSizeDp)[1];
            float minLeft = maxMin.minPriceX - minWidth / 2 - ViewMetrics.dpToPx(context, 3);
            if (minLeft < plotLeft) {   //最小值超出左邊界
                float minOffsetX = plotLeft - minLeft;
                minLeft = minLeft + minOffsetX;
                maxMin.minPriceX = maxMin.minPriceX + minOffsetX;
            }
            float minTop = maxMin.minPriceY - ViewMetrics.dpToPx(context, 3);
            float minRight = maxMin.minPriceX + minWidth / 2 + ViewMetrics.dpToPx(context, 4);
            if (minRight > plotRight) {   //最小值超出右邊界
                float minOffsetX = minRight - plotRight;
                minRight = minRight - minOffsetX;
                minLeft = minLeft - minOffsetX;
                maxMin.minPriceX = maxMin.minPriceX - minOffsetX;
            }

            float minBottom = maxMin.minPriceY + minHeight + ViewMetrics.dpToPx(context, 3);
            if (minBottom > gridYPositions.get(0)) {   //最小值超出下邊界
                float minDis = minBottom - gridYPositions.get(0);
                minBottom = minBottom - minDis;
                minTop = minTop - minDis;
                maxMin.minPriceY = maxMin.minPriceY - minDis;
            }
            boxPaint.setColor(ContextCompat.getColor(context, R.color.price_fallen2));
            canvas.drawRect(minLeft, minTop, minRight, minBottom, boxPaint);
            canvas.drawText(df.format(maxMin.minPrice), maxMin.minPriceX - minWidth / 2, maxMin.minPriceY + minHeight, textPaint4);
        }
    }

    /**
     * 依固定間隔將分時資料合併成新的資料
     */
    private ItemOwlData buildAggregatedData(int aggregatedSeconds) {
        // Returns null with no raw data; otherwise it expects at least one row, because row 0
        // seeds the first bar. The column titles fix the row layout that aggregateBars writes:
        // time, open, high, low, close, volume. Times become minutes since midnight: 0905 gives
        // 545.
        if (itemData == null)
            return null;

        ItemOwlData aggregated = new ItemOwlData();
        aggregated.addTitle("日期");
        aggregated.addTitle("開盤價");
        aggregated.addTitle("最高價");
        aggregated.addTitle("最低價");
        aggregated.addTitle("收盤價");
        aggregated.addTitle("成交量");

        String strTime = itemData.getDate(0);
        int startTime = (Integer.valueOf(strTime) / 100) * 60;
        startTime = startTime + (Integer.valueOf(strTime) % 100);
        float beginPrice = itemData.getOpen(0);
        float maxPrice = itemData.getHeight(0);
        float minPrice = itemData.getLow(0);
        float closePrice = itemData.getClose(0);
        float amount = itemData.getAmount(0);
        return aggregateBars(aggregatedSeconds, startTime, beginPrice, maxPrice, minPrice, closePrice, amount, 1, aggregated);
    }

    /**
     * Groups rows into buckets by minute-of-day divided by aggregatedSeconds and emits one bar per
     * bucket: open from the first row, the highest high, the lowest low, the last close and the
     * summed amount. When a row falls into a different bucket, the finished bar is written and
     * that row seeds the next one; the last bucket is written after the loop.
     */
    private ItemOwlData aggregateBars(int aggregatedSeconds, int startTime, float beginPrice, float maxPrice, float minPrice, float closePrice, float amount, int baseIndex, ItemOwlData resultData) {
        for (int index = baseIndex; index < itemData.getCount(); index++) {
            //拿,出時間來算點的位置
            String strTime = itemData.getDate(index);
            int intTime = (Integer.valueOf(strTime) / 100) * 60;
            intTime = intTime + (Integer.valueOf(strTime) % 100);

            // With 5, 09:01 (541) and 09:04 (544) share bucket 108, and 09:05 (545) starts bucket
            // 109.
            if (startTime / aggregatedSeconds != intTime / aggregatedSeconds) {
                int hour = startTime / 60;
                int min = startTime % 60;
                // The label is the last row's minute rounded up to a multiple of the interval,
                // carrying into the next hour at 60: with 5, 09:04 gives 0905 and 09:57 gives
                // 1000. When sampleCount is 4 the minutes are set to zero instead.
                if (sampleCount != 4) {
                    int t = min / aggregatedSeconds;
                    if (min % aggregatedSeconds != 0)
                        t++;
                    min = t * aggregatedSeconds;

                    if (min == 60) {
                        min = 0;
                        hour = hour + 1;
                    }
                } else
                    min = 0;

                ArrayList<String> itemRecord = new ArrayList<>();
                strTime = String.format("%02d", hour) + String.format("%02d", min);
                itemRecord.add(strTime);
                itemRecord.add(String.valueOf(beginPrice));
                itemRecord.add(String.valueOf(maxPrice));
                itemRecord.add(String.valueOf(minPrice));
                itemRecord.add(String.valueOf(closePrice));
                itemRecord.add(String.valueOf(amount));

                resultData.addItem(itemRecord);
                beginPrice = itemData.getOpen(index);
                maxPrice = itemData.getHeight(index);
                minPrice = itemData.getLow(index);
                closePrice = itemData.getClose(index);
                amount = itemData.getAmount(index);
            } else {
                if (maxPrice <= itemData.getHeight(index))
                    maxPrice = itemData.getHeight(index);
                if (minPrice >= itemData.getLow(index))
                    minPrice = itemData.getLow(index);
                closePrice = itemData.getClose(index);
                amount += itemData.getAmount(index);
            }
            // startTime follows every row, so the label reflects the latest row in the bucket.
            startTime = intTime;
        }

        // The same labelling is applied to the bucket still open when the loop ends.
        int hour = startTime / 60;
        int min = startTime % 60;
        if (sampleCount != 4) {
            int t = min / aggregatedSeconds;
            if (min % aggregatedSeconds != 0)
                t++;
            min = t * aggregatedSeconds;

            if (min == 60) {
                min = 0;
                hour = hour + 1;
            }
        } else
            min = 0;

        ArrayList<String> itemRecord = new ArrayList<>();
        String strTime = String.format("%02d", hour) + String.format("%02d", min);
        itemRecord.add(strTime);
        itemRecord.add(String.valueOf(beginPrice));
        itemRecord.add(String.valueOf(maxPrice));
        itemRecord.add(String.valueOf(minPrice));
        itemRecord.add(String.valueOf(closePrice));
        itemRecord.add(String.valueOf(amount));
        resultData.addItem(itemRecord);
        return resultData;
    }

    /**
     * Draws one horizontal bar per price key, amount × amountScale long, at that price's y, and in
     * see mode picks the bar under touchY. A bar counts as touched when touchY is within 4/5 of
     * the primary stroke width of its y: a width of 10 gives ±8 px. Chosen points are kept in
     * fields across frames until resetSelection.
     */
    private float[] drawAmountTicks(Canvas canvas, Map<Float, Long> data, Paint paint, boolean isIndiaAmount) {
        boolean existsSelectedTick = false;
        for (Float f : data.keySet()) {
            long amount = data.get(f);
            float barWidth = (amount * amountScale);
            float y = gridYPositions.get(0) - ((f - maxValue) * 100 * priceScale);
            if (((y - (primaryAmountPaint.getStrokeWidth() * 4 / 5)) <= touchY && (y + (primaryAmountPaint.getStrokeWidth() * 4 / 5)) >= touchY) && (seeMode && touchY != -5)) {
                if (isIndiaAmount)
                    lowerPoint = new float[]{f, amount, barWidth, y};
                else
                    upperPoint = new float[]{f, amount, barWidth, y};
            }
            if (isIndiaAmount && selectedPoint != null && selectedPoint[0] == f)
                existsSelectedTick = true;
            canvas.drawLine(plotLeft, y, plotLeft + barWidth, y, paint);
        }
        // With no touched bar in see mode, the primary map falls back to the minKey entry; the
        // secondary map does so only if it holds minKey.
        if (seeMode && upperPoint == null && !isIndiaAmount) {
            long lowerAmount = data.get(minKey);
            float barWidth = (lowerAmount * amountScale);
            float y = gridYPositions.get(0) - ((minKey - maxValue) * 100 * priceScale);
            upperPoint = new float[]{minKey, lowerAmount, barWidth, y};
        } else if (seeMode && lowerPoint == null && isIndiaAmount) {
            if (data.containsKey(minKey)) {
                long lowerAmount = data.get(minKey);
                float barWidth = (lowerAmount * amountScale);
                float y = gridYPositions.get(0) - ((minKey - maxValue) * 100 * priceScale);
                lowerPoint = new float[]{minKey, lowerAmount, barWidth, y};
            }
        }
        // The secondary point is kept only when selectedPoint's price is also a key of this map,
        // so both highlights refer to the same price.
        if(isIndiaAmount && !existsSelectedTick)
            lowerPoint = null;
        return isIndiaAmount ? lowerPoint : upperPoint;
    }

    /**
     * Largest amount in the map, or 0 when the map is empty or holds no positive amounts;
     * setDrawTickAmount divides by it to get amountScale.
     */
    private float findMaxAmount(Map<Float, Long> priceToTime) {
        long max = 0;
        for (Float f : priceToTime.keySet()) {
            long amount = priceToTime.get(f);
            if (amount > max)
                max = amount;
        }
        return max;
    }

    /**
     * Shows the price and the amount with its share of totalAmount: 50 of 400 gives 12.5, printed
     * with one decimal. The box hugs plotRight and sits near the top when the point's y exceeds
     * plotTop / 2, otherwise just above plotTop.
     */
    private void drawSelectedInfo(Canvas canvas, float[] point) {
        if (point == null)
            return;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setTextSize(ViewMetrics.dpToPx(context, 12));
        paint.setColor(-1);

        float percent = (point[1] * 100) / totalAmount;

        DecimalFormat decimalFormat = new DecimalFormat("#.#");
        DecimalFormat amountFormat = new DecimalFormat("#");
        String price = "成交價格: " + point[0];
        String amount = "成交張數: " + amountFormat.format(point[1]) + " (" + decimalFormat.format(percent) + "%)";
        float strokeWidth = paint.measureText(amount);

        if (point[3] > plotTop / 2) {
            float offsetY = ViewMetrics.dpToPx(context, 50);
            canvas.drawRect(plotRight - strokeWidth - ViewMetrics.dpToPx(context, 20), ViewMetrics.dpToPx(context, 5), plotRight, offsetY + ViewMetrics.dpToPx(context, 5), tooltipBgPaint);
            canvas.drawRect(plotRight - strokeWidth - ViewMetrics.dpToPx(context, 20), ViewMetrics.dpToPx(context, 5), plotRight, offsetY + ViewMetrics.dpToPx(context, 5), boxStrokePaint);
            canvas.drawText(price, plotRight - strokeWidth - ViewMetrics.dpToPx(context, 10), offsetY - ViewMetrics.dpToPx(context, 25), paint);
            canvas.drawText(amount, plotRight - strokeWidth - ViewMetrics.dpToPx(context, 10), offsetY - ViewMetrics.dpToPx(context, 5), paint);
        } else {
            float offsetY = plotTop - ViewMetrics.dpToPx(context, 50);
            canvas.drawRect(plotRight - strokeWidth - ViewMetrics.dpToPx(context, 20), plotTop - ViewMetrics.dpToPx(context, 5), plotRight, offsetY - ViewMetrics.dpToPx(context, 5), tooltipBgPaint);
            canvas.drawRect(plotRight - strokeWidth - ViewMetrics.dpToPx(context, 20), plotTop - ViewMetrics.dpToPx(context, 5), plotRight, offsetY - ViewMetrics.dpToPx(context, 5), boxStrokePaint);
            canvas.drawText(price, plotRight - strokeWidth - ViewMetrics.dpToPx(context, 10), ViewMetrics.dpToPx(context, 15) + offsetY, paint);
            canvas.drawText(amount, plotRight - strokeWidth - ViewMetrics.dpToPx(context, 10), ViewMetrics.dpToPx(context, 35) + offsetY, paint);

        }
    }

    /**
     * 設定TickAmount的點圖線寬
     */
    private void setTickAmountPaintLineWidth(Map<Float, Long> data) {
        // Sets the bar thickness to 70% of the smallest pixel gap between any two price keys,
        // capped at 10 dp, so neighbouring bars do not overlap. With priceScale 2, keys 100.00 and
        // 100.05 give 0.05 × 2 × 100 × 0.7 = 7 px. Every pair is checked, so the cost grows with
        // the square of the key count.
        float smallestDifference = ViewMetrics.dpToPx(context, 10);
        for (Float f : data.keySet()) {
            for (Float v : data.keySet()) {
                // Skips pairing a key object with itself.
                if (v == f)
                    continue;
                float difference = Math.abs(f - v) * priceScale * 100 * 0.7f;
                if (smallestDifference > difference)
                    smallestDifference = difference;
            }
        }
        secondaryAmountPaint.setStrokeWidth(smallestDifference);
        primaryAmountPaint.setStrokeWidth(smallestDifference);
    }

    /**
     * 交易量
     *
     * @param canvas
     * @param item
     * @param startX
     * @param posX
     * @param paint
     */
    private void drawVolumeBar(Canvas canvas, ArrayList<String> item, float startX, float posX, Paint paint, ItemOwlData itemData) {
        // The bar ends at posX and extends 0.8 × scale to the left, rising amount × amountScale
        // from peakY; the colour is reset on every call.
        paint.setColor(Color.parseColor("#255B94"));
        float macdPosY = peakY - amountScale * itemData.getAmount(item);
        float macdPosY2 = peakY;
        canvas.drawRect(posX - scale * 0.8f, macdPosY, posX, macdPosY2, paint);
    }

    /**
     * Needs all three maps. With showAxis only priceToTime is drawn; otherwise indexToTime is
     * drawn with the primary paint and volumeToTime over it with the secondary paint. totalAmount
     * and minKey come from the map drawn first, and amountScale makes that map's largest amount
     * span contentRight minus the highlight width.
     */
    private void setDrawTickAmount(Canvas canvas) {
        if (!showMarkers)
            return;
        if (priceToTime != null && volumeToTime != null && indexToTime != null) {
            totalAmount = 0;
            minKey = Float.MAX_VALUE;
            if (showAxis) {
                for (Float f : priceToTime.keySet()) {
                    long amount = priceToTime.get(f);
                    totalAmount = (int) (totalAmount + amount);
                    if (minKey > f)
                        minKey = f;
                }
            } else if (volumeToTime != null && indexToTime != null) {
                for (Float f : indexToTime.keySet()) {
                    long amount = indexToTime.get(f);
                    totalAmount = (int) (totalAmount + amount);
                    if (minKey > f)
                        minKey = f;
                }
            }

            float[] highestPoint, lowestPoint;
            if (showAxis) {
                // contentRight 600, a highlight width of 200 and a largest amount of 800 give 0.5
                // px per unit.
                amountScale = (contentRight - (highlightRight - highlightLeft)) / (findMaxAmount(priceToTime));
                setTickAmountPaintLineWidth(priceToTime);
                lowestPoint = selectedPoint = drawAmountTicks(canvas, priceToTime, primaryAmountPaint, false);
                blueFillPaint.setStrokeWidth(primaryAmountPaint.getStrokeWidth());
                drawPointLine(canvas, lowestPoint, plotLeft, blueFillPaint);
            } else {
                amountScale = (contentRight - (highlightRight - highlightLeft)) / (findMaxAmount(indexToTime));
                setTickAmountPaintLineWidth(indexToTime);
                highestPoint = drawAmountTicks(canvas, indexToTime, primaryAmountPaint, false);
                selectedPoint = highestPoint;
                lowestPoint = drawAmountTicks(canvas, volumeToTime, secondaryAmountPaint, true);

                blueFillPaint.setStrokeWidth(primaryAmountPaint.getStrokeWidth());
                orangeFillPaint.setStrokeWidth(primaryAmountPaint.getStrokeWidth());
                // The blue highlight is drawn when both points share a price or the secondary
                // point is missing; the orange one is drawn whenever a secondary point exists.
                if(highestPoint != null && lowestPoint != null) {
                    if (highestPoint[0] == lowestPoint[0])
                        drawPointLine(canvas, highestPoint, plotLeft, blueFillPaint);
                } else
                    drawPointLine(canvas, highestPoint, plotLeft, blueFillPaint);
                drawPointLine(canvas, lowestPoint, plotLeft, orangeFillPaint);
            }
        }
    }

    /**
     * Draws the highlight over a selected bar from the given left edge, using the width and y
     * stored in the point; a null point draws nothing. The contentLeft parameter hides the
     * inherited field of the same name.
     */
    private void drawPointLine(Canvas canvas, float[] point, float contentLeft, Paint paint) {
        if(point != null) {
            Paint paintHelper = new Paint();
            paintHelper.setAntiAlias(true);
            paintHelper.setDither(true);
            paintHelper.setTextSize(ViewMetrics.dpToPx(context, 12));
            paintHelper.setColor(-1);
            canvas.drawLine(contentLeft, point[3], contentLeft + point[2], point[3], paint);
        }
    }

    /**
     * MACD 線與 DIF 線的前一點座標
     */
    private class MacdPoints {
        /**
         * prevX1/prevY1 hold the last MACD point and prevX2/prevY2 the last DIF point; both pairs
         * start at (0,0), which drawMacd treats as no point yet.
         */
        public float prevX1;
        public float prevY1;
        public float prevX2;
        public float prevY2;
    }
}

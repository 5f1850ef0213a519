/*
 * Draws the fixed frame of a trend chart on top of BaseChartView: horizontal grid lines, a price
 * label band, amount labels, hour labels along a time axis and the labels of an optional MACD
 * band. onMeasure divides contentBottom into stacked bands according to mode and the
 * amountVisible, macdVisible and timeAxisVisible flags, and sets plotTop, lastDownY, peakY/troughY
 * and the MACD bounds. drawChart calls drawGrid first. drawGrid runs computePriceRange to refresh
 * minValue, maxValue and stateSub, then stores each grid line's y in gridYPositions; the later
 * label passes read those values along with gridStep. The setters mostly just store flags, but
 * setAmountMode also clears the band values and requests a new layout.
 */
package com.talrevex.graphview.chart.trend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.talrevex.graphview.R;
import com.talrevex.graphview.chart.BaseChartView;
import com.talrevex.graphview.metrics.ViewMetrics;

import app.ui.DeviceUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;

public class TrendChartView extends BaseChartView {
    Paint gridPaint, textPaint4, labelPaint, fillPaint, indicatorPaint;
    /**
     * gridStep is the vertical distance between grid lines, set by drawGrid and reused by every
     * label pass; peakY and troughY bound the amount band, and amountScale is pixels per amount
     * unit between them.
     */
    float gridStep, priceStep, priceLabelWidth, maxAmount, peakY, troughY, amountScale;
    float macdLeftX, macdTopY, macdBaseX, macdBaseY, macdBottomY;
    float macdMin, macdMax, macdRowHeight, macdPosScale, macdNegScale, macdStrokeScale, macdZeroY;
    /**
     * The ALL_WHITE default leaves every price label white with no highlight rectangles.
     */
    private PriceDisplayMode priceDisplayMode = PriceDisplayMode.ALL_WHITE;
    /**
     * Number of horizontal grid lines; index levelCount / 2 is the center reference line. drawGrid
     * forces it back to 5 whenever priceMode is 1.
     */
    public int levelCount = 5;
    /**
     * Maps grid line index to its y coordinate. drawGrid fills it; drawTimeLabels reads it for the
     * extent of vertical lines, and amountMode 4 reads it for the amount band bounds.
     */
    SparseArray<Float> gridYPositions = new SparseArray<>();
    boolean amountVisible = false;
    boolean timeAxisVisible = true;
    boolean macdVisible = false;
    public boolean gridTicksVisible = true;
    boolean threeLineMode = false;
    /**
     * Value 3 makes setAmountMode show the amount band; value 4 makes drawGrid take the band
     * bounds from the grid lines.
     */
    int amountMode = 3;
    /**
     * onMeasure lays out -1 with no price band, 1 with the band on the left and 0 with it on the
     * right; at -1 drawChart and drawPriceLabels skip price labels.
     */
    int mode = -1;
    /**
     * Style 1 skips grid drawing after the range is computed, style 2 draws only the center line,
     * any other value draws all lines.
     */
    int gridStyle = 0;
    public boolean verticalLinesVisible = false;
    boolean highLowOffset = false;
    /**
     * drawMacdLabels maps row indices 0 to 4 to values, so its value labels assume this default of
     * 4.
     */
    int macdDivisions = 4;

    /**
     * Both constructors call this after the super constructor, because it reads context and
     * textSizeDp from the base class. gridPaint stays red until setTrendBGLine supplies a color.
     */
    private void initPaints3() {
        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.FILL);
        gridPaint.setStrokeWidth(1f);
        gridPaint.setColor(Color.RED);

        textPaint4 = new Paint();
        textPaint4.setAntiAlias(true);
        textPaint4.setStrokeWidth(ViewMetrics.dpToPx(context, 1));
        textPaint4.setTextSize(ViewMetrics.dpToPx(context, textSizeDp));
        textPaint4.setColor(Color.WHITE);

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setStrokeWidth(ViewMetrics.dpToPx(context, 1));
        labelPaint.setTextSize(ViewMetrics.dpToPx(context, textSizeDp));
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    public TrendChartView(Context context) {
        super(context);
        initPaints3();
    }

    public TrendChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints3();
    }

    /**
     * Measures a template price string; callers use index 0 as width and index 1 as height.
     */
    private int[] getPriceSize() {
        return ViewMetrics.measureText(context, "00000.000", textSizeDp);
    }

    private void drawGrid(Canvas canvas) {
        int priceMode = this.priceMode;

        // The range is recomputed even when gridStyle 1 returns early, so the label passes still
        // see fresh values.
        computePriceRange();
        if (priceMode == 1) levelCount = 5;
        if (gridStyle == 1) return;

        gridYPositions.clear();

        // With priceMode 0 the lines run from plotTop - h/2 up to h/2, where h is the text height.
        // Example: plotTop 400, h 20, levelCount 5 gives gridStep 95 and lines at 390, 295, 200,
        // 105 and 10.
        if (this.priceMode == 0) {
            gridStep = (this.plotTop - ViewMetrics.measureText(context, "0", textSizeDp)[1]) / (levelCount - 1);
        } else if (this.mode == -1) {
            gridStep = this.contentBottom / (float) levelCount;
        } else {
            // Half the text height here uses integer division, so the top line lands at roughly y
            // 0.
            gridStep = (this.plotTop - ViewMetrics.measureText(context, "0", textSizeDp)[1] / 2) / (levelCount - 1);
        }

        // The configured color is saved so that the highlighted center line reverts to it on every
        // iteration.
        int originalColor = gridPaint.getColor();

        for (int i = 0; i < levelCount; i++) {
            float startX = this.plotLeft;
            float lineY = (this.plotTop - gridStep * i) - ViewMetrics.measureText(context, "0", textSizeDp)[1] / 2.0f;
            float endX = this.plotRight;

            // Positions are stored before the gridStyle 2 skip, so every index has a y even when
            // only the center line is drawn.
            gridYPositions.put(i, lineY);

            if (gridStyle == 2 && i != levelCount / 2) continue;
            // For 5 lines the center index is 2; when showGuide is set it is drawn in a fixed blue
            // instead of the grid color.
            if (i == levelCount / 2 && showGuide) {
                gridPaint.setColor(Color.parseColor("#255B94"));
            }

            canvas.drawLine(startX, lineY, endX, lineY, gridPaint);

            // A 3dp tick extends left of plotLeft using the base class's fillWhitePaint.
            if (gridTicksVisible) {
                float markStart = startX - ViewMetrics.dpToPx(context, 3);
                canvas.drawLine(markStart, lineY, startX, lineY, fillWhitePaint);
            }

            gridPaint.setColor(originalColor);
        }

        // Index 0 is the lowest line on screen because it has the largest y, so the band runs from
        // the center line down to the bottom line.
        if (amountMode == 4) {
            troughY = gridYPositions.get(levelCount / 2);
            peakY = gridYPositions.get(0);
        }

        // If maxAmount is 0, this float division gives an infinite or NaN scale rather than
        // throwing.
        amountScale = (peakY - troughY) / maxAmount;
    }

    private void drawMacdLabels(Canvas canvas) {
        // The pattern becomes "0.00", so every label has two decimals, e.g. 0.5 prints as 0.50.
        DecimalFormat df = new DecimalFormat("#.##");
        df.applyPattern("0.00");

        for (int i = 0; i <= macdDivisions; i++) {
            // Only rows 0, 2 and 4 are drawn: bottom at macdMin, middle, and top at macdMax.
            if (i != 1 && i != 3) {
                // contentTop serves as the left x coordinate here, as it does for plotLeft and
                // macdLeftX in onMeasure.
                float startX = this.contentTop;
                // Rows rise from macdBaseY; with 4 divisions, row 2 sits halfway up the band.
                float lineY = macdBaseY - macdRowHeight * i;
                float endX = macdBaseX - DeviceUtils.dpToPx(3, context);

                if (gridTicksVisible) {
                    canvas.drawLine(startX, lineY, endX, lineY, gridPaint);
                }

                float value = 0;
                if (i == 0) {
                    value = macdMin;
                } else if (i == 1) {
                    value = macdMin / 2;
                } else if (i == 2) {
                    // Because computeMacdRange makes the range symmetric, the middle row is zero.
                    // Its y is recorded and value stays 0, so it prints 0.00.
                    macdZeroY = lineY;
                } else if (i == 3) {
                    value = macdMax / 2;
                } else if (i == 4) {
                    value = macdMax;
                }

                // Labels are right-aligned against contentRight.
                float textX = this.contentRight - ViewMetrics.measureText(context, df.format(value), textSizeDp)[0];
                canvas.drawText(df.format(value), textX, lineY, textPaint4);
            }
        }
    }

    private void drawPriceLabels(Canvas canvas) {
        if (mode == -1) return;

        textPaint4.setTextAlign(Paint.Align.CENTER);
        // Labels interpolate linearly from maxValue at index 0 through stateSub at the center to
        // minValue at the last index. Example: 5 levels, maxValue 10, stateSub 12, minValue 14
        // gives 10, 11, 12, 13 and 14.
        int centerIndex = levelCount / 2;

        for (int i = 0; i < levelCount; i++) {
            float priceValue;
            // compareTo results -1, 0 and 1 select below, at and above the center index.
            switch (Integer.valueOf(i).compareTo(centerIndex)) {
                case -1:
                    priceValue = (i == 0) ? maxValue
                            : maxValue + (stateSub - maxValue) * ((float) i / centerIndex);
                    break;
                case 0:
                    priceValue = stateSub;
                    break;
                case 1:
                    priceValue = (i == levelCount - 1) ? minValue
                            : stateSub + (minValue - stateSub) * ((float) (i - centerIndex) / centerIndex);
                    break;
                default:
                    priceValue = 0;
            }

            String formattedPrice = ViewMetrics.getPriceFormat(0).format(priceValue);
            float textWidth = ViewMetrics.measureText(context, formattedPrice, textSizeDp)[0];
            float padding = ViewMetrics.dpToPx(context, 3);
            float textHeight = ViewMetrics.measureText(context, "0", textSizeDp)[1];
            int[] textSize = getPriceSize();
            float startX = this.highlightLeft;
            // lastDownY is plotTop - h/2, so this matches the y that drawGrid uses for line i.
            float startY = lastDownY - gridStep * i;
            // The baseline sits half a text height below the line, which vertically centers the
            // label on it.
            float highlightTop = (startY + textSize[1] / 2);
            float basePadding = ViewMetrics.dpToPx(context, 2);

            textPaint4.setColor(Color.WHITE);

            // BY_REFERENCE colors text bear below the center and bull above it. BY_REFERENCE_LABEL
            // does the same but puts a blue box behind the center label. BY_LIMIT also boxes the
            // first and last labels in bear and bull colors.
            if (priceDisplayMode != PriceDisplayMode.ALL_WHITE) {
                switch (Integer.valueOf(i).compareTo(centerIndex)) {
                    case -1:
                        if (priceDisplayMode == PriceDisplayMode.BY_LIMIT && i == 0) {
                            fillPaint.setColor(ContextCompat.getColor(context, R.color.bear_color));
                            // The box spans highlightLeft to highlightRight, from 2dp above the
                            // text top to 2dp below the baseline.
                            canvas.drawRect(startX, highlightTop - textSize[1] - basePadding, highlightRight, highlightTop + basePadding, fillPaint);
                        } else {
                            textPaint4.setColor(ContextCompat.getColor(context, R.color.bear_color));
                        }
                        break;
                    case 0:
                        if (priceDisplayMode == PriceDisplayMode.BY_LIMIT || priceDisplayMode == PriceDisplayMode.BY_REFERENCE_LABEL) {
                            fillPaint.setColor(Color.BLUE);
                            canvas.drawRect(startX, highlightTop - textSize[1] - basePadding, highlightRight, highlightTop + basePadding, fillPaint);
                        } else {
                            textPaint4.setColor(Color.WHITE);
                        }
                        break;
                    case 1:
                        if (priceDisplayMode == PriceDisplayMode.BY_LIMIT && i == levelCount - 1) {
                            fillPaint.setColor(ContextCompat.getColor(context, R.color.bull_color));
                            canvas.drawRect(startX, highlightTop - textSize[1] - basePadding, highlightRight, highlightTop + basePadding, fillPaint);
                        } else {
                            textPaint4.setColor(ContextCompat.getColor(context, R.color.bull_color));

                        }
                        break;
                }
            }

            // CENTER alignment at half the band width centers each label inside the price band.
            canvas.drawText(formattedPrice, startX + priceLabelWidth / 2, highlightTop, textPaint4);
        }

        // textPaint4 is shared with the other passes, which draw left-aligned white text, so
        // alignment and color are restored.
        textPaint4.setTextAlign(Paint.Align.LEFT);
        textPaint4.setColor(Color.WHITE);
    }

    private void drawAmountLabels(Canvas canvas) {
        priceStep = Double.valueOf(Math.ceil((ViewMetrics.truncate(minValue, 2) - ViewMetrics.truncate(maxValue, 100)) / (levelCount - 1))).floatValue() / 100;
        DecimalFormat df = null;
        // With 5 levels the labels are maxValue, the midpoint toward stateSub, stateSub, the
        // midpoint toward minValue, and minValue, each formatted by getPriceFormat for its own
        // value. Each is right-aligned 3dp short of contentRight.
        if (levelCount == 5) {
            String formattedPrice = "";
            for (int i = 0; i < levelCount; i++) {
                switch (i) {
                    case 0:
                        df = ViewMetrics.getPriceFormat(maxValue);
                        formattedPrice = df.format(maxValue);
                        break;
                    case 1:
                        df = ViewMetrics.getPriceFormat(maxValue + ((stateSub - maxValue) / 2));
                        formattedPrice = df.format(maxValue + ((stateSub - maxValue) / 2));
                        break;
                    case 2:
                        df = ViewMetrics.getPriceFormat(stateSub);
                        formattedPrice = df.format(stateSub);
                        break;
                    case 3:
                        df = ViewMetrics.getPriceFormat(stateSub + ((minValue - stateSub) / 2));
                        formattedPrice = df.format(stateSub + ((minValue - stateSub) / 2));
                        break;
                    case 4:
                        df = ViewMetrics.getPriceFormat(minValue);
                        formattedPrice = df.format(minValue);
                        break;
                }
                canvas.drawText(formattedPrice, this.contentRight - ViewMetrics.measureText(context, formattedPrice, textSizeDp)[0] - ViewMetrics.dpToPx(context, 3), (lastDownY - gridStep * i) + ViewMetrics.measureText(context, "0", textSizeDp)[1] / 2.0f, textPaint4);
            }
        } else {
            for (int i = 0; i < levelCount; i++) {
                String formattedPrice = df.format(maxValue + priceStep * i);
                canvas.drawText(formattedPrice, this.contentRight - ViewMetrics.measureText(context, formattedPrice, textSizeDp)[0], lastDownY - gridStep * i, textPaint4);
            }
        }

        // Three amount labels, 0, maxAmount/2 and maxAmount, go at peakY, the band middle and
        // troughY. Example: maxAmount 800 prints 0.0, 400.0 and 800.0.
        float amountStep = (peakY - troughY) / 2;
        for (int i = 0; i < 3; i++) {
            String amountText = String.valueOf((maxAmount / 2) * i);
            float amountX = this.contentRight - ViewMetrics.measureText(context, amountText, textSizeDp)[0];
            float amountY = peakY - amountStep * i;
            canvas.drawText(amountText, amountX, amountY, textPaint4);
        }
    }

    private void drawTimeLabels(Canvas canvas) {
        if (!timeAxisVisible) return;

        // Pixels per minute across a 270-minute window beginning at 09:00. Example: a width of 540
        // after the label band gives scale 2, placing 10:00 (60 minutes in) at initialX + 120.
        scale = (this.contentRight - this.contentTop - priceLabelWidth) / 270;
        String[] times = {"0900", "1000", "1100", "1200", "1300", "1400"};

        for (int i = 0; i < times.length; i++) {
            // "0900" parses to 900 and divides to hour 9; every label falls on the hour.
            int hour = Integer.valueOf(times[i]) / 100;
            float x = this.initialX +
                    scale * ((hour * 60 + 0) - 540);
            float y = this.plotBottom;

            // The paint switches to yellow 12dp centered text for hour labels, then goes back to
            // white, textSizeDp and left alignment each iteration.
            textPaint4.setColor(Color.YELLOW);
            textPaint4.setTextSize(ViewMetrics.dpToPx(context, 12));
            textPaint4.setTextAlign(Paint.Align.CENTER);


            // 14:00 lies 300 minutes in, beyond the 270-minute width, so it gets no label; its
            // vertical line still uses that x.
            if (hour != 14) {
                canvas.drawText(String.format("%02d", hour) + ":00", x, y, textPaint4);
            }

            textPaint4.setColor(Color.WHITE);
            textPaint4.setTextSize(ViewMetrics.dpToPx(context, textSizeDp));
            textPaint4.setTextAlign(Paint.Align.LEFT);

            // The line spans gridYPositions from the top to the bottom index, so drawGrid must
            // fill them earlier in the same frame; 09:00 at the left edge gets no line.
            if (verticalLinesVisible && i != 0) {
                float lineTopY = gridYPositions.get(levelCount - 1);
                float lineBottomY = gridYPositions.get(0);
                canvas.drawLine(x, lineTopY, x, lineBottomY, gridPaint);
            }
        }
    }

    /**
     * levelCount is the hundredths range between minValue and maxValue divided by step multiples
     * of the price step. If that yields more than 14 lines, it recurses with the step raised by 2,
     * e.g. from 1 to 3.
     */
    private void setLevel(int step) {
        float priceStepValue = ViewMetrics.getPriceStep(minValue) * step;
        this.levelCount = (int) ((ViewMetrics.truncate(minValue, 2) -
                ViewMetrics.truncate(maxValue, 2)) / priceStepValue);

        if (this.levelCount > 14) {
            setLevel(step + 2);
        }
    }

    private void computeMacdRange() {
        if (this.macdData == null) return;
        try {
            float maxMacd = Float.MIN_VALUE;
            float difValue = 0.0f;

            float minMacd = Float.MAX_VALUE;

            float macdValue = 0.0f;
            float differenceValue = 0;

            // When the window runs past the last item, adjustment is negative and the loop reads
            // that many items before visibleStart, and as many fewer at the end, so it stops at
            // the last item. At visibleStart 0 no adjustment is applied.
            int visibleEnd = this.visibleStart + this.visibleCount;
            int totalCount = this.itemData.getCount() - 1;
            int adjustment = (visibleEnd > totalCount) ? (this.itemData.getCount() - 1 - (this.visibleStart + this.visibleCount)) : 0;
            if (this.visibleStart == 0) {
                adjustment = 0;
            }

            for (int i = adjustment; i <= this.visibleCount + adjustment; i++) {
                // The key comes from the year column when itemData has one, otherwise from the
                // date. Keys longer than 4 characters look MACD values up by key; shorter keys
                // fall back to the absolute item index.
                ArrayList<String> dataRow = this.itemData.getPosition(this.visibleStart + i);
                String key = this.itemData.haveYear() ? this.itemData.getYear(dataRow) : this.itemData.getDate(dataRow);

                if (key.length() > 4) {
                    difValue = Float.valueOf(this.macdData.getMapValue(key, "MACD"));
                    macdValue = Float.valueOf(this.macdData.getMapValue(key, "DIF-MACD"));
                    differenceValue = Float.valueOf(this.macdData.getMapValue(key, "DIF"));
                } else {
                    difValue = Float.valueOf(this.macdData.getMapValue(this.visibleStart + i, "MACD"));
                    macdValue = Float.valueOf(this.macdData.getMapValue(this.visibleStart + i, "DIF-MACD"));
                    differenceValue = Float.valueOf(this.macdData.getMapValue(this.visibleStart + i, "DIF"));
                }

                // The range covers all three series: MACD, DIF-MACD and DIF.
                if (maxMacd < difValue) maxMacd = difValue;
                if (maxMacd < differenceValue) maxMacd = differenceValue;
                if (maxMacd < macdValue) maxMacd = macdValue;

                if (minMacd > difValue) minMacd = difValue;
                if (minMacd > differenceValue) minMacd = differenceValue;
                if (minMacd > macdValue) minMacd = macdValue;
            }

            this.macdMax = maxMacd;
            this.macdMin = minMacd;

            // The range is made symmetric around zero by mirroring the larger magnitude. Example:
            // max 3 and min -1 become 3 and -3; max 1 and min -4 become 4 and -4.
            if (Math.abs(this.macdMax) > Math.abs(this.macdMin)) {
                this.macdMin = this.macdMax * -1;
            }

            if (Math.abs(this.macdMax) < Math.abs(this.macdMin)) {
                this.macdMax = this.macdMin * -1;
            }

            // Each half of the band height maps one sign's magnitude. The row height divides the
            // band by macdDivisions, and the stroke width is 30% of each item's slot width.
            this.macdPosScale = ((this.macdBaseY - this.macdBottomY) / 2) / Math.abs(this.macdMax);
            this.macdNegScale = ((this.macdBaseY - this.macdBottomY) / 2) / Math.abs(this.macdMin);
            this.macdRowHeight = (this.macdBaseY - this.macdBottomY) / macdDivisions;
            this.macdStrokeScale = (this.macdBaseX - this.contentTop) / this.visibleCount;

            this.indicatorPaint.setStrokeWidth(macdStrokeScale * 0.3f);
        } catch (Exception e) {
        }
    }

    @Override
    public void drawChart(Canvas canvas) {
        // drawGrid must run first, since it computes the price range and grid positions that every
        // later pass reads.
        drawGrid(canvas);
        // Hour labels and vertical lines are drawn only when the chart does not scroll.
        if (!haveScroll) {
            drawTimeLabels(canvas);
        }
        if (mode != -1) {
            // priceMode 1 draws right-aligned price and amount labels, while priceMode 0 draws the
            // banded price labels.
            if (priceMode == 1) {
                drawAmountLabels(canvas);
            }
            if (priceMode == 0) {
                drawPriceLabels(canvas);
            }
        }

        if (macdVisible) {
            // The MACD range is recomputed each frame before its labels are drawn.
            computeMacdRange();
            drawMacdLabels(canvas);
        }
    }

    /**
     * Does nothing; bounds are set in onMeasure.
     */
    @Override
    public void calcBounds() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // remainingHeight equals quarterHeight. totalHeight reserves 1.2 text heights for the time
        // axis.
        float halfHeight = this.contentBottom / 2.0f;
        float quarterHeight = this.contentBottom / 4.0f;
        float remainingHeight = this.contentBottom / 4.0f;
        float totalHeight = ViewMetrics.measureText(context, "000.0", textSizeDp)[1] * 1.2f;

        if (this.mode == -1) {
            priceLabelWidth = 0;
            highlightLeft = this.contentRight;
            plotLeft = this.contentTop;
            plotRight = this.contentRight;
            // plotTop starts at half the height; hiding the amount band adds a quarter, and hiding
            // MACD adds another. Example: contentBottom 800 gives 400 with both shown and 800 with
            // neither, before the time axis subtracts totalHeight + 5dp.
            plotTop = halfHeight;

            if (amountVisible) {
                // The amount band spans from half height (troughY) down to three quarters (peakY).
                peakY = halfHeight + quarterHeight;
                troughY = halfHeight;
            } else {
                plotTop = halfHeight + quarterHeight;
            }

            if (macdVisible) {
                macdLeftX = this.contentTop;
                if (amountVisible) macdTopY = (halfHeight + quarterHeight) + remainingHeight;
                else macdTopY = halfHeight + remainingHeight;
            } else {
                plotTop = plotTop + remainingHeight;
            }

            if (timeAxisVisible) {
                initialX = this.contentTop;
                plotBottom = this.contentBottom - ViewMetrics.dpToPx(context, 3);
                plotTop = (plotTop - (totalHeight + ViewMetrics.dpToPx(context, 5)));
            }
        } else if (this.mode == 1) {
            // The price band sits at the left, sized by the template price, and the plot starts
            // where it ends.
            priceLabelWidth = getPriceSize()[0];
            highlightLeft = this.contentTop;
            highlightRight = highlightLeft + priceLabelWidth;
            plotLeft = highlightRight;
            plotRight = this.contentRight;
            plotTop = halfHeight;

            if (amountVisible) {
                peakY = halfHeight + quarterHeight;
                troughY = halfHeight;
            } else {
                plotTop = halfHeight + quarterHeight;
            }

            if (macdVisible) {
                macdLeftX = highlightRight;
                if (amountVisible) macdTopY = (halfHeight + quarterHeight) + remainingHeight;
                else macdTopY = halfHeight + remainingHeight;
                macdBaseX = plotRight;
                macdBaseY = macdTopY;
                if (amountVisible) macdBottomY = halfHeight + quarterHeight;
                else macdBottomY = halfHeight;
                // The MACD band top is pushed down by one text height plus 3dp to leave room for
                // labels.
                macdBottomY = macdBottomY + ViewMetrics.measureText(context, "000.0", textSizeDp)[1];
                macdBottomY = macdBottomY + DeviceUtils.dpToPx(3f, context);
            } else {
                plotTop = plotTop + remainingHeight;
            }

            if (timeAxisVisible) {
                initialX = highlightRight;
                plotBottom = this.contentBottom - ViewMetrics.dpToPx(context, 3);
                plotTop = (plotTop - (totalHeight + ViewMetrics.dpToPx(context, 5)));
            }
            lastDownY = (plotTop - ViewMetrics.measureText(context, "0", textSizeDp)[1] / 2.0f);
        } else if (this.mode == 0) {
            // The price band sits at the right, sized by "000.00" plus 2dp, and the plot ends
            // where it begins.
            priceLabelWidth = ViewMetrics.measureText(context, "000.00", textSizeDp)[0] + ViewMetrics.dpToPx(context, 2);
            highlightLeft = this.contentRight - priceLabelWidth;
            highlightRight = this.contentRight;
            plotLeft = this.contentTop;
            plotRight = highlightLeft;
            plotTop = halfHeight;

            if (amountVisible) {
                peakY = halfHeight + quarterHeight;
                // In this mode the band top sits 3dp below the half height.
                troughY = halfHeight + ViewMetrics.dpToPx(context, 3);
            } else {
                plotTop = halfHeight + quarterHeight;
            }

            if (macdVisible) {
                macdLeftX = this.contentTop;
                if (amountVisible) macdTopY = (halfHeight + quarterHeight) + remainingHeight;
                else macdTopY = halfHeight + remainingHeight;
                macdBaseX = highlightLeft;
                macdBaseY = macdTopY;
                if (amountVisible) macdBottomY = halfHeight + quarterHeight;
                else macdBottomY = halfHeight;
                macdBottomY = macdBottomY + ViewMetrics.measureText(context, "000.0", textSizeDp)[1];
                macdBottomY = macdBottomY + DeviceUtils.dpToPx(3f, context);
            } else {
                plotTop = plotTop + remainingHeight;
            }

            if (timeAxisVisible) {
                initialX = this.contentTop;
                plotBottom = this.contentBottom - ViewMetrics.dpToPx(context, 3);
                int hourHeight = ViewMetrics.measureText(context, "000.0", textSizeDp)[1];
                plotTop = (plotTop - (totalHeight + ViewMetrics.dpToPx(context, 5)));
            }
            lastDownY = (plotTop - ViewMetrics.measureText(context, "0", textSizeDp)[1] / 2.0f);
        }
    }

    /**
     * Only mode 3 shows the amount band. The band bounds and scale are zeroed for recomputation,
     * and requestLayout has onMeasure set them again; postInvalidate only redraws.
     */
    public void setAmountMode(int amountMode) {
        this.amountMode = amountMode;
        if (amountMode == 3) {
            setAmountVisible(true);
        } else {
            setAmountVisible(false);
        }
        // 초기화
        this.troughY = this.peakY = this.amountScale = 0.0f;
        this.postInvalidate();
        this.requestLayout();
    }

    /**
     * true switches gridPaint to stroked 10-on, 5-off dashes with phase 1; false leaves the
     * current style unchanged.
     */
    public void setDottedLine(boolean enabled) {
        if (enabled) {
            this.gridPaint.setStyle(Paint.Style.STROKE);
            DashPathEffect dashPath = new DashPathEffect(new float[]{10, 5, 10, 5}, 1);
            this.gridPaint.setPathEffect(dashPath);
        }
    }

    /**
     * Stored for computePriceRange, which then pads the range by two or three price steps instead
     * of balancing it.
     */
    public void setHightLowOffset(boolean highLowOffsetValue) {
        this.highLowOffset = highLowOffsetValue;
    }

    public void setPriceDisplayMode(PriceDisplayMode priceDisplayMode) {
        this.priceDisplayMode = priceDisplayMode;
    }

    /**
     * Only textPaint4 takes the new size; labelPaint keeps the size it was created with.
     */
    @Override
    public void setTextSize(int textXSize) {
        this.textSizeDp = textXSize;
        this.textPaint4.setTextSize(ViewMetrics.dpToPx(context, textXSize));
    }

    public void setThreeLine(boolean multiLineEnabled) {
        this.threeLineMode = multiLineEnabled;
    }

    /**
     * drawGrid restores this color after highlighting the center line.
     */
    public void setTrendBGLine(int color) {
        this.gridPaint.setColor(color);
    }

    public void computePriceRange() {
        boolean haveScroll = this.haveScroll;
        // After the loop, minValue holds the highest high and maxValue the lowest low, because of
        // these opposite starting values.
        maxAmount = 0.0f;
        minValue = Float.MIN_VALUE;
        maxValue = Float.MAX_VALUE;

        // With no items, the range comes from stateScaleA and stateScaleB, and stateSub is left as
        // it was.
        if (this.itemData == null || this.itemData.getCount() == 0) {
            this.visibleStart = this.visibleEnd = 0;
            minValue = this.stateScaleA;
            maxValue = this.stateScaleB;
            return;
        }

        // When scrolling, setVisibilityRange sets the visible window from offsetX; otherwise every
        // item is included.
        if (this.haveScroll) {
            this.setVisibilityRange(this.offsetX);
        } else {
            this.visibleStart = 0;
            this.visibleEnd = this.itemData.getCount() - 1;
        }

        for (int i = visibleStart; i <= visibleEnd; i++) {
            // Find highest of Max
            if (minValue < itemData.getHeight(i) && itemData.getHeight(i) != 0) {
                minValue = itemData.getHeight(i);
            }

            // Find lowerst of Min
            if (maxValue > itemData.getLow(i) && itemData.getLow(i) != 0) {
                maxValue = itemData.getLow(i);
            }

            // Find highest of Amount
            if (maxAmount < itemData.getAmount(i)) {
                maxAmount = itemData.getAmount(i);
            }
        }


        // When markers are shown, the price range is replaced by the largest and smallest key in
        // the chosen time map; maxAmount from the items is kept.
        if (this.showMarkers) {
            Map<Float, Long> timeMap = showAxis ? priceToTime : indexToTime;
            if (timeMap != null) {
                minValue = Float.MIN_VALUE;
                maxValue = Float.MAX_VALUE;
                for (Float key : timeMap.keySet()) {
                    if (key > minValue) {
                        minValue = key;
                    }
                    if (key < maxValue) {
                        maxValue = key;
                    }
                }
            }
        }
        stateSub = (minValue + maxValue) / 2;
        // stateFlag replaces everything with the fixed scale values and stateMain.
        if (stateFlag) {

            minValue = stateScaleA;
            maxValue = stateScaleB;
            stateSub = stateMain;
            return;
        }
        // The arithmetic below works in integer hundredths, which the final division by 100f
        // converts back.
        int middleValue = ViewMetrics.truncate(stateSub, 2);
        int priceStep = ViewMetrics.truncate(
                ViewMetrics.getPriceStep(minValue), 2);
        int scaleA = ViewMetrics.truncate(minValue, 2);
        int scaleB = ViewMetrics.truncate(maxValue, 2);
        int x = 0;
        int y = 0;

        if (highLowOffset) {
            // A top edge that is an odd multiple of the step rises by three steps, otherwise by
            // two; the bottom falls the same way. Example: step 5, scaleA 1235 (247 steps, odd)
            // becomes 1250, and scaleB 1100 (220, even) becomes 1090.
            x = scaleA / priceStep % 2 == 1 ? priceStep * 3 : priceStep * 2;
            y = scaleB / priceStep % 2 == 1 ? priceStep * 3 : priceStep * 2;

            scaleA = scaleA + x;
            scaleB = scaleB - y;
        } else {
            // A range narrower than one step per quarter becomes exactly four steps down from
            // scaleA, floored at 0. Example: step 5, 1010 and 1000 become 10.10 and 9.90 with
            // stateSub 10.00.
            if ((scaleA - scaleB) / 4 < priceStep) {
                if ((scaleA - (priceStep * 4)) < 0) {
                    scaleA = priceStep * 4;
                    scaleB = 0;
                } else {
                    scaleB = (scaleA - (priceStep * 4));
                }
                minValue = scaleA / 100.0f;
                maxValue = scaleB / 100.0f;
                stateSub = (scaleA + scaleB) / 200.0f;
                return;
            }

            // Edges at odd step multiples move outward by one step, giving even multiples.
            if (scaleA / priceStep % 2 == 1) {
                scaleA = scaleA + priceStep;
            }

            if (scaleB / priceStep % 2 == 1) {
                scaleB = scaleB - priceStep;
            }

            // The far edge is mirrored around the midpoint so both sides are equal. Example:
            // middle 1000, scaleA 1040, scaleB 980 gives difX 1010, so scaleB becomes 960.
            int difX = (scaleA + scaleB) / 2;
            if (difX > middleValue) {
                scaleB = middleValue - Math.abs(scaleA - middleValue);
            } else if (difX < middleValue) {
                scaleA = middleValue + Math.abs(middleValue - scaleB);
            }
        }
        // stateSub keeps the unrounded midpoint computed before the rounding.
        minValue = scaleA / 100.0f;
        maxValue = scaleB / 100.0f;
    }

    public void setAmountVisible(boolean amountVisible) {
        this.amountVisible = amountVisible;
    }

    /**
     * Stored only: onMeasure uses it on the next measure pass, while drawChart and drawPriceLabels
     * read it immediately.
     */
    public void setMode(int modeType) {
        this.mode = modeType;
    }

    public void setTimeAxisVisible(boolean guideTextVisible) {
        this.timeAxisVisible = guideTextVisible;
    }

    /**
     * Selects how drawPriceLabels colors and boxes each label relative to the center line.
     */
    public enum PriceDisplayMode {
        ALL_WHITE, BY_REFERENCE, BY_LIMIT, BY_REFERENCE_LABEL
    }
}

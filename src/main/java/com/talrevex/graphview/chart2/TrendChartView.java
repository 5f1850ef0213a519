/*
 * Draws a price trend chart's background: horizontal grid lines across the plot, an optional band
 * for amounts, and a row of time labels with vertical dividers. onMeasure splits the content
 * height into the price area and the amount band and places the plot edges by axisSide. drawChart
 * then runs drawGridLines before drawTimeAxis; drawGridLines calls computeRange and records each
 * grid line's y in gridYs, and drawTimeAxis reads those y values for its vertical lines.
 * amountMode, axisSide and the visibility flags are read on every measure or draw, so setters take
 * effect on the next layout or redraw.
 */
package com.talrevex.graphview.chart2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.SparseArray;

import com.talrevex.graphview.chart.BaseChartView;
import com.talrevex.graphview.metrics.ViewMetrics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TrendChartView extends BaseChartView {
    Paint linePaint, textPaint2;
    Paint fillPaint, labelPaint;
    Paint sparePaint;
    public boolean enabled;
    protected PriceDisplayMode priceDisplayMode = PriceDisplayMode.ALL_WHITE;
    public int lineCount = 5;
    /**
     * Y position of each grid line by index; index 0 is the lowest on screen, since y falls as the
     * index rises.
     */
    SparseArray<Float> gridYs = new SparseArray<>();
    float gridSpacing;
    float valueRange;
    /**
     * Width kept free for price labels; drawTimeAxis subtracts it from the width when deriving
     * scale.
     */
    float priceLabelWidth;
    float maxAmount;
    /**
     * upperLine and lowerLine bound the amount band in pixels; upperLine has the larger y, so it
     * sits lower on screen.
     */
    float upperLine;
    float lowerLine;
    /**
     * Pixels per unit of amount, derived from the band height and maxAmount at the end of
     * drawGridLines.
     */
    float amountScale;
    float topMargin, bottomMargin, leftMargin, rightMargin, innerMargin;
    boolean amountVisible = false;
    boolean timeAxisVisible = true;
    boolean animating = false;
    public boolean tickVisible = true;
    boolean threeLine = false;
    int axisSide = -1;
    int gridStyle = 0;
    public TrendChartView(Context context) {
        super(context);
        initPaints2();
    }

    /**
     * Mode 3 shows the amount band; mode 4 moves the band onto the grid lines in drawGridLines.
     */
    int amountMode = 3;

    private void drawGridLines(Canvas canvas) {

        int priceMode = this.priceMode;
        // The range must be recomputed before drawing, because maxAmount, which is set here, feeds
        // amountScale at the end of this method.
        computeRange();
        if (priceMode == 1) {
            lineCount = 5;
        }

        if(gridStyle == 1) {
            // Grid style 1 draws no lines and leaves gridYs and amountScale as an earlier pass
            // left them.
            return;
        }

        gridYs.clear();
        float startY;
        float endY;
        if (this.priceMode == 0) {
            startY = plotTop - ViewMetrics.measureText(context, "0", textSizeDp)[1];
            endY = 0;
            // With plotTop 400, a text height of 20 and 5 lines, startY is 380 and the spacing is
            // 95, so the lines fall at y 390, 295, 200, 105 and 10.
            gridSpacing = (startY - endY) / (lineCount - 1);
        } else {
            if (axisSide == -1) {
                startY = contentBottom;
                gridSpacing = startY / lineCount;
            }else {
                startY = plotTop - ViewMetrics.measureText(context, "0", textSizeDp)[1] / 2;
                endY = 0;
                gridSpacing = (startY - endY) / (lineCount - 1);
            }
        }

        int color = linePaint.getColor();
        for (int i = 0; i < lineCount; i++) {
            float startX = plotLeft;
            // Lines are placed upward from plotTop, offset by half the text height so that a label
            // can be centred on each line.
            float y = plotTop - i * gridSpacing - ViewMetrics.measureText(context, "0", textSizeDp)[1] / 2.0F;
            float endX = plotRight;
            gridYs.put(i, y);
            // grid style 2 only draws the middle line
            if(gridStyle != 2 || i == lineCount / 2) {
                // With a guide shown, the middle line (index 2 of 5) uses fillWhitePaint and gets
                // no tick.
                if (i == lineCount / 2 && showGuide) {
                    canvas.drawLine(startX, y, endX, y, fillWhitePaint);
                } else {
                    canvas.drawLine(startX, y, endX, y, linePaint);
                    if (tickVisible) {
                        // A 3dp tick is drawn just left of plotLeft, outside the plot.
                        canvas.drawLine(startX - ViewMetrics.dpToPx(context, 3f), y, startX, y, fillWhitePaint);
                    }
                    linePaint.setColor(color);
                }
            }
        }
        if (amountMode == 4) {
            // In mode 4 the band runs from the bottom grid line (index 0) up to the middle line,
            // so upperLine minus lowerLine stays positive.
            lowerLine = gridYs.get(lineCount / 2);
            upperLine = gridYs.get(0);
        }
        // When maxAmount is 0 this float division gives infinity or NaN instead of throwing.
        amountScale = (upperLine - lowerLine) / maxAmount;
    }

    public void setAmountMode(int amountMode) {
        this.amountMode = amountMode;
        // Only mode 3 shows the band; every other mode hides it.
        if(this.amountMode != 3) {
            setAmountVisible(false);
        } else {
            setAmountVisible(true);
        }
        // These stay 0 until onMeasure runs with the amount band visible, or until mode 4 sets
        // them in drawGridLines. postInvalidate only redraws, so requestLayout remeasures.
        lowerLine = 0;
        upperLine = 0;
        amountScale = 0;
        postInvalidate();
        requestLayout();
    }

    private void drawTimeAxis(Canvas canvas) {
        if(!timeAxisVisible) {
            return;
        }
        float width = contentRight - contentTop;
        scale = (width - priceLabelWidth) / 270.0F;
        // Each label gets an equal cell across the plot, with its text centred in the cell.
        String[] timeLabels = this.timeLabels.toArray(new String[0]);
        float intervalSpacing = ((float)(plotRight - plotLeft)) / timeLabels.length;
        for(int i = 0; i < timeLabels.length; i++) {
            float cell = plotLeft + i * intervalSpacing;
            float startX = cell + (intervalSpacing / 2);
            float startY = plotBottom;
            textPaint2.setColor(Color.YELLOW);
            textPaint2.setTextSize(ViewMetrics.dpToPx(context, 12f));
            textPaint2.setTextAlign(Paint.Align.CENTER);
            String textTime = timeLabels[i];
            try {
                DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                DateFormat formatter2 = new SimpleDateFormat("MM/dd");
                // Labels are read as yyyyMMdd and redrawn as MM/dd; a label that does not parse is
                // drawn as given.
                Date date = formatter.parse(timeLabels[i]);
                textTime = formatter2.format(date);
            } catch (Exception ignored) {
            }
            canvas.drawText(textTime, startX, startY, textPaint2);
            // The paint is reset to white, the base text size and left alignment after each label,
            // so that other users of textPaint2 see its default state.
            textPaint2.setColor(Color.WHITE);
            textPaint2.setTextSize(ViewMetrics.dpToPx(context, textSizeDp));
            textPaint2.setTextAlign(Paint.Align.LEFT);
            if(showHighLowLines) {
                // The first cell's left edge is plotLeft, which the border after the loop already
                // covers, so the first cell gets no divider.
                if(i != 0) {
                    float upY = gridYs.get(lineCount - 1);
                    float bottomY = gridYs.get(0);
                    canvas.drawLine(cell, upY, cell, bottomY, linePaint);
                    // The same divider is repeated through the amount band.
                    canvas.drawLine(cell, upperLine, cell, lowerLine, linePaint);
                }
            }
        }
        // Left and right borders span from the top grid line (index lineCount - 1) to the bottom
        // one (index 0); they depend on drawGridLines having filled gridYs.
        canvas.drawLine(plotLeft, gridYs.get(lineCount - 1), plotLeft, gridYs.get(0), linePaint);
        canvas.drawLine(plotRight, gridYs.get(lineCount - 1), plotRight, gridYs.get(0), linePaint);

        canvas.drawLine(plotLeft, upperLine, plotLeft, lowerLine, linePaint);
        canvas.drawLine(plotRight, upperLine, plotRight, lowerLine, linePaint);
        // In mode 3 the band also gets a base line at lowerLine and a centre line halfway to
        // upperLine.
        if(showHighLowLines && amountMode == 3) {
            float centerY = (upperLine + lowerLine) / 2;
            canvas.drawLine(plotLeft, lowerLine, plotRight, lowerLine, linePaint);
            canvas.drawLine(plotLeft, centerY, plotRight, centerY, linePaint);
        }
    }


    private void initPaints2() {
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(1);
        linePaint.setColor(Color.RED);

        textPaint2 = new Paint();
        textPaint2.setAntiAlias(true);
        textPaint2.setStrokeWidth(ViewMetrics.dpToPx(context, 1f));
        textPaint2.setTextSize(ViewMetrics.dpToPx(context, textSizeDp));
        textPaint2.setColor(Color.WHITE);

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setStrokeWidth(ViewMetrics.dpToPx(context, 1f));
        labelPaint.setTextSize(ViewMetrics.dpToPx(context, textSizeDp));
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    private void setLevel(int level) {
        // Derives how many grid lines fit the range at the given step multiple; above 14, the
        // multiple grows by 2 and the count is derived again.
        float sub = ViewMetrics.getPriceStep(minValue);
        lineCount = (int) ((ViewMetrics.truncate(minValue, 2)- ViewMetrics.truncate(maxValue, 2))/(level * sub));
        if(lineCount > 14) {
            setLevel(level + 2);
        }
    }

    protected int[] getPriceSize() {
        // Width and height of a sample price string at the current text size; index 0 is the
        // width.
        return ViewMetrics.measureText(context, "00000.000", textSizeDp);
    }

    @Override
    public void drawChart(Canvas canvas) {
        drawGridLines(canvas);
        // The time axis is drawn only when the chart is not scrollable.
        if(!haveScroll) {
            drawTimeAxis(canvas);
        }
    }

    @Override
    public void calcBounds() {

    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // With contentBottom 500, the price area takes the top 400 pixels and the amount band the
        // 100 below it.
        float chartHeight = 4.0F * contentBottom / 5.0F;
        float lineHeight = contentBottom / 5.0F;
        int[] cHeight = ViewMetrics.measureText(context, "000.0",textSizeDp);
        // One line of text plus 20 percent spacing is reserved for the time labels.
        float margin = cHeight[1] * 1.2f;

        // With axisSide -1 there is no label column and the plot spans the full width; any
        // axisSide outside -1, 0, 1 and 2 leaves every bound as it was.
        if(axisSide == -1) {
            priceLabelWidth = 0;
            highlightLeft = contentRight;
            plotLeft = contentTop;
            plotRight = contentRight;
            plotTop = chartHeight;
            if(amountVisible) {
                upperLine = chartHeight + lineHeight;
                lowerLine = chartHeight;
            }else{
                // With the band hidden, the price area takes its space as well.
                plotTop = chartHeight + lineHeight;
            }
            if(timeAxisVisible) {
                initialX = plotLeft;
                plotBottom = contentBottom - ViewMetrics.dpToPx(context, 3f);
                // The time labels sit 3dp above the bottom edge, and the price area shrinks by the
                // label margin plus 5dp.
                plotTop -= margin + ViewMetrics.dpToPx(context, 5f);
            }
        }else if(axisSide == 1) {
            // axisSide 1 reserves a column on the left, as wide as a sample price, and starts the
            // plot after it.
            priceLabelWidth = getPriceSize()[0];
            highlightLeft = contentTop;
            highlightRight = contentTop + priceLabelWidth;
            plotLeft = highlightRight;
            plotRight = contentRight;
            plotTop = chartHeight;
            if(amountVisible) {
                upperLine = chartHeight + lineHeight;
                lowerLine = chartHeight;
            }else{
                plotTop = chartHeight + lineHeight;
            }
            if(timeAxisVisible) {
                initialX = plotLeft;
                plotBottom = contentBottom - ViewMetrics.dpToPx(context, 3f);
                plotTop -= ViewMetrics.dpToPx(context, 5f) + margin;
                // The band's lower edge moves up by the same label margin plus 3dp, so that it
                // clears the time labels.
                upperLine -= margin + ViewMetrics.dpToPx(context, 5f) + ViewMetrics.dpToPx(context, 3f);
            }
            lastDownY = plotTop - ViewMetrics.measureText(context, "0",textSizeDp)[1] / 2.0F; // lastDownY制約
        }else if(axisSide == 0) {
            // axisSide 0 puts the label column on the right, sized for a six-character price plus
            // 2dp, and ends the plot before it.
            priceLabelWidth = ViewMetrics.measureText(context, "000.00",textSizeDp)[0] + ViewMetrics.dpToPx(context, 2f);
            highlightLeft = contentRight - priceLabelWidth;
            highlightRight = contentRight;
            plotLeft = contentTop;
            plotRight = highlightLeft;
            plotTop = chartHeight;
            if(amountVisible) {
                upperLine = chartHeight + lineHeight;
                lowerLine = chartHeight + ViewMetrics.dpToPx(context, 3f);
            }else{
                plotTop = chartHeight + lineHeight;
            }
            if(timeAxisVisible) {
                initialX = plotLeft;
                plotBottom = contentBottom - ViewMetrics.dpToPx(context, 3f);
                cHeight = ViewMetrics.measureText(context, "000.0",textSizeDp);
                plotTop -= margin + ViewMetrics.dpToPx(context, 5f);
            }
            lastDownY = plotTop - ViewMetrics.measureText(context, "0",textSizeDp)[1] / 2.0F; // lastDownY制約
        }else if(axisSide == 2){
            // axisSide 2 sets a highlight column on the left that the plot overlaps, since
            // plotLeft equals highlightLeft and no width is reserved.
            priceLabelWidth = 0;
            highlightLeft = contentTop;
            highlightRight = highlightLeft + getPriceSize()[0];
            plotLeft = highlightLeft;
            plotRight = contentRight;
            plotTop = chartHeight;
            if(amountVisible) {
                upperLine = chartHeight + lineHeight;
                lowerLine = chartHeight;
            }else{
                plotTop = chartHeight + lineHeight;
            }
            if(timeAxisVisible) {
                initialX = plotLeft;
                plotBottom = contentBottom - ViewMetrics.dpToPx(context, 3f);
                plotTop -= ViewMetrics.dpToPx(context, 5f) + margin;
                upperLine -= margin + ViewMetrics.dpToPx(context, 5f) + ViewMetrics.dpToPx(context, 3f);
            }
            lastDownY = plotTop - ViewMetrics.measureText(context, "0",textSizeDp)[1] / 2.0F; // lastDownY制約
        }
    }

    public void computeRange() {
        maxAmount = 0;
        // Zero prices are ignored, so that an item with no data cannot pull the range toward zero.
        boolean fix = haveScroll;
        minValue = Float.MIN_VALUE;
        maxValue = Float.MAX_VALUE;
        if (itemData == null || itemData.getCount() == 0) {
            // With no data, the range falls back to stateScaleA and stateScaleB.
            visibleStart = visibleEnd = 0;
            minValue = stateScaleA;
            maxValue = stateScaleB;
            return;
        }
        if (haveScroll) {
            // Scrolling charts let setVisibilityRange(offsetX) choose the items; other charts
            // cover every item.
            setVisibilityRange(offsetX);
        } else {
            visibleStart = 0;
            visibleEnd = itemData.getCount() - 1;
        }
        for (int i = visibleStart; i <= visibleEnd; i++) {
            // The loop leaves minValue holding the highest nonzero height and maxValue the lowest
            // nonzero low, while maxAmount holds the largest amount.
            if (minValue < itemData.getHeight(i) && itemData.getHeight(i) != 0) {
                minValue = itemData.getHeight(i);
            }
            if (maxValue > itemData.getLow(i) && itemData.getLow(i) != 0) {
                maxValue = itemData.getLow(i);
            }
            if(maxAmount < itemData.getAmount(i)) {
                maxAmount = itemData.getAmount(i);
            }
        }
        if (showMarkers) {
            // With markers shown, their keys alone set the range and replace the values taken from
            // the items.
            Map<Float, Long> markers = showAxis ? priceToTime : indexToTime;
            if (markers != null) {
                minValue = Float.MIN_VALUE;
                maxValue = Float.MAX_VALUE;
                for (float price : markers.keySet()) {
                    if (price > minValue) {
                        minValue = price;
                    }
                    if (price < maxValue) {
                        maxValue = price;
                    }
                }
            }
        }
        // The midpoint is computed before any padding; stateFlag then replaces both the range and
        // the midpoint with the fixed state values.
        stateSub = (minValue + maxValue) / 2;
        if (stateFlag) {
            minValue = stateScaleA;
            maxValue = stateScaleB;
            stateSub = stateMain;
            return;
        }
        // values below are in hundredths
        int main = ViewMetrics.truncate(stateSub, 2);
        int sub = ViewMetrics.truncate(ViewMetrics.getPriceStep(minValue), 2);

        int max = ViewMetrics.truncate(minValue, 2);
        int min = ViewMetrics.truncate(maxValue, 2);

        if(hightLowOffset) {
            // With sub 10, a max of 1230 (123 steps, odd) gains 30 to reach 1260, and a min of
            // 1200 (even) loses 20 to reach 1180.
            max += (max/sub)%2 == 1 ? sub * 3 : sub * 2;
            min -= (min/sub)%2 == 1 ? sub * 3 : sub * 2;
        } else {
            // A range smaller than four steps is widened down to exactly four steps below max; it
            // is pinned to 0 to 4 steps when that would go negative.
            if((max - min) / 4 < sub) {
                if (max - (4 * sub) < 0) {
                    max = 4 * sub;
                    min = 0;
                } else {
                    min = max - (4 * sub);
                }
                // With sub 10 and max 1234, min becomes 1194 and stateSub becomes 2428 / 200 =
                // 12.14, which is back in price units.
                stateSub = (min + max) / 200F;
            }else{
                // An odd step count at either end is padded by one step, so that both ends sit on
                // even steps.
                max += (max/sub)%2 == 1 ? sub : 0;
                min -= (min/sub)%2 == 1 ? sub : 0;
                int sma = (min + max) / 2;
                // keep the range centred on the midpoint
                if(sma > main) {
                    // With min 1300, max 1500 and main 1420, sma is 1400, which is below main, so
                    // max becomes 1420 + 120 = 1540.
                    min = main - Math.abs(max - main);
                } else if(sma < main) {
                    max = main + Math.abs(main - min);
                }
            }
        }
        // Results are converted back from hundredths into price units, keeping the same swapped
        // roles as the loop above.
        minValue = max / 100F;
        maxValue = min / 100F;
    }

    public void setTrendBGLine(int color) {
        linePaint.setColor(color);
    }

    public void setTimeAxisVisible(boolean timeAxisVisible) {
        this.timeAxisVisible = timeAxisVisible;
    }
    public void setAmountVisible(boolean amountVisible) {
        this.amountVisible = amountVisible;
    }
    public void setThreeLine(boolean threeLine) {
        this.threeLine = threeLine;
    }
    public void setAxisSide(int axisSide){
        this.axisSide = axisSide;
    }
    public void setDottedLine(boolean dottedLine) {
        // Passing false leaves any dash set earlier in place; the pattern is 10 pixels drawn, then
        // 5 pixels skipped.
        if(dottedLine) {
            linePaint.setStyle(Paint.Style.STROKE);
            DashPathEffect effect = new DashPathEffect(new float[]{10,5,10,5}, 1);
            linePaint.setPathEffect(effect);
        }
    }

    /**
     * Five empty labels by default, so that five cells are drawn before setTime runs.
     */
    List<String> timeLabels = new ArrayList<>(Arrays.asList("", "", "", "", ""));
    public void setTime(List<String> timeLabels) {
        // The given entries are copied into this list, so later changes to the caller's list do
        // not reach the chart.
        this.timeLabels.clear();
        this.timeLabels.addAll(timeLabels);
    }

    boolean hightLowOffset = false;
    public boolean showHighLowLines = false;
    public void setHightLowOffset(boolean hightLowOffset) {
        this.hightLowOffset = hightLowOffset;
    }
    @Override
    public void setTextSize(int size) {
        this.textSizeDp = size;
        // Only textPaint2 picks up the new size; labelPaint keeps the size it was given at
        // construction.
        textPaint2.setTextSize(ViewMetrics.dpToPx(context, size));
    }
    public void setPriceDisplayMode(PriceDisplayMode mode) {
        this.priceDisplayMode = mode;
    }

    public enum PriceDisplayMode {
        ALL_WHITE, BY_REFERENCE, BY_LIMIT, BY_REFERENCE_LABEL
    }
}

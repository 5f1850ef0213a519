/*
 * Draws a candlestick chart on a Canvas. Each candle comes with a volume bar and 5, 20 and 60
 * period moving-average lines, plus axis labels, an optional focus crosshair with a price tag,
 * date tag and open/high/low/close/volume table, and optional highest/lowest price markers. The
 * raw rows in itemData have HHMM or date strings. buildPeriodData and aggregateItems merge them
 * into 5, 15, 30 and 60 minute series, cached in fifthData, tenData, halfData and hourData.
 * stateType picks which series layoutItems sizes and trendDraw draws, and each click steps it to
 * the next value. layoutItems must run before drawing, because drawKLines reads the minuteSpace,
 * kColumnW, showItemCount and translateX values it sets.
 */
package com.talrevex.graphview.k_line;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.MaxMinReg;
import com.talrevex.graphview.R;
import com.talrevex.graphview.metrics.ViewMetrics;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Extends KLineGraph, which holds the data, the level lines and the scroll state used here, and
 * handles its own clicks to cycle through the chart periods.
 */
public class KLineView extends KLineGraph implements View.OnClickListener {

    /**
     * Paints shared by every frame. drawMaLegend thickens the three MA paints and then sets them
     * back to 1dp, and the MA lines drawn afterwards rely on that reset.
     */
    Paint risePaint, fallPaint, whitePaint, blackPaint, textPaint3, ma5Paint,
            ma20Paint, ma60Paint, borderPaint;//畫筆

    /**
     * Pixels per unit of price, recomputed in trendDraw. A price p is drawn at
     * levelYPositions.get(0) - (p - lowPrice) * priceScale, so lowPrice sits on the bottom level
     * line.
     */
    float priceScale; //價格位移比例
    /**
     * Highest high and lowest low among the candles drawn this frame, with their pixel positions.
     * drawKLines sets it to null at the start of each pass.
     */
    private MaxMinReg maxMin;
    boolean showMaxMin = false;
    /**
     * When false, drawMaLegend returns without drawing the legend.
     */
    boolean showKType = true;

    boolean showCrossTable = true;//是否顯示十字線表格
    /**
     * Holds the last drawn point of each MA line. trendDraw replaces it every frame, so the lines
     * never join to points from an earlier frame.
     */
    private MaLines maLines;//ma線儲存資料

    /**
     * When true, onClick ignores taps and the period stays fixed.
     */
    private boolean clickLocked = false;
    /**
     * When true, applyData appends pendingItems to itemData before laying out.
     */
    private boolean isDay = false;//是否為日+ (日月年)
    /**
     * Height of the legend text, stored by drawMaLegend. setDrawMaxMin keeps the top price label
     * below this height.
     */
    private float legendHeight;

    public KLineView(Context context) {
        super(context);
        initPaints();
    }

    public KLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Called from both constructors after super, so mContext and textSize from the superclass must
     * already be set at that point.
     */
    private void initPaints() {
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setDither(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(ViewMetrics.dpToPx(mContext, 1));
        borderPaint.setTextSize(ViewMetrics.dpToPx(mContext, textSize));

        risePaint = new Paint();
        risePaint.setAntiAlias(true);
        risePaint.setDither(true);
        risePaint.setStyle(Paint.Style.FILL);
        risePaint.setColor(Color.RED);
        risePaint.setStrokeWidth(3);

        fallPaint = new Paint();
        fallPaint.setAntiAlias(true);
        fallPaint.setDither(true);
        fallPaint.setStyle(Paint.Style.FILL);
        fallPaint.setColor(ContextCompat.getColor(mContext, R.color.price_fallen2));
        fallPaint.setStrokeWidth(3);


        whitePaint = new Paint();
        whitePaint.setAntiAlias(true);
        whitePaint.setDither(true);
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStrokeWidth(3);

        blackPaint = new Paint();
        blackPaint.setAntiAlias(true);
        blackPaint.setDither(true);
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setColor(Color.BLACK);
        blackPaint.setStrokeWidth(3);


        textPaint3 = new Paint();
        textPaint3.setAntiAlias(true);
        textPaint3.setStrokeWidth(ViewMetrics.dpToPx(mContext, 1));
        textPaint3.setTextSize(ViewMetrics.dpToPx(mContext, textSize));
        textPaint3.setTextAlign(Paint.Align.CENTER);
        textPaint3.setColor(Color.WHITE);

        ma5Paint = new Paint();
        ma5Paint.setAntiAlias(true);
        ma5Paint.setDither(true);
        ma5Paint.setStrokeWidth(ViewMetrics.dpToPx(mContext, 1));
        ma5Paint.setStyle(Paint.Style.FILL);
        ma5Paint.setColor(ContextCompat.getColor(mContext, R.color.draw_5_line));

        ma20Paint = new Paint();
        ma20Paint.setAntiAlias(true);
        ma20Paint.setDither(true);
        ma20Paint.setStrokeWidth(ViewMetrics.dpToPx(mContext, 1));
        ma20Paint.setStyle(Paint.Style.FILL);
        ma20Paint.setColor(ContextCompat.getColor(mContext, R.color.draw_20_line));

        ma60Paint = new Paint();
        ma60Paint.setAntiAlias(true);
        ma60Paint.setDither(true);
        ma60Paint.setStrokeWidth(ViewMetrics.dpToPx(mContext, 1));
        ma60Paint.setStyle(Paint.Style.FILL);
        ma60Paint.setColor(ContextCompat.getColor(mContext, R.color.draw_60_line));

        // Routes taps on this view to onClick, which moves to the next period.
        setOnClickListener(this);
    }

    /**
     * Passed by setItemOwlData to applyData for every data update after the first, to decide
     * whether the current candle spacing is kept.
     */
    public boolean keepScrollOnUpdate = true;


    /**
     * A zero maxX makes the next layoutItems treat the data as freshly loaded and move translateX
     * to the new end. minuteSpace goes back to minW.
     */
    private void resetScroll() {
        maxX = 0;
        minuteSpace = minW;
    }


    /**
     * 繪製MA指標線，並回傳該MA的收盤均價與平均成交量
     */
    private float[] drawMaLine(Canvas canvas, int index, float leftX, float rightX,
                               ItemOwlData itemData, MaLines.MaLinePoint mMaLinePoint) {
        // The period and paint are chosen by comparing the passed point object with the three
        // fields of maLines by reference. Any other object gets no paint and returns a NaN pair.
        int maDay;
        Paint maPaint;
        if (maLines.ma5 == mMaLinePoint) {
            maDay = 5;
            maPaint = ma5Paint;
        } else if (maLines.ma20 == mMaLinePoint) {
            maDay = 20;
            maPaint = ma20Paint;
        } else if (maLines.ma60 == mMaLinePoint) {
            maDay = 60;
            maPaint = ma60Paint;
        } else {
            maDay = Integer.MAX_VALUE;
            maPaint = null;
        }


        float temp = 0, tempV = 0;
        // With fewer than maDay items at or before index there is no average. For example, MA5 at
        // index 3 gives 3+1-5 = -1, so the method returns NaN twice, and formatPrice and formatInt
        // turn those into empty strings.
        if (index + 1 - maDay < 0 || maPaint == null) {
            return new float[]{Float.NaN, Float.NaN};
        }
        // Sums the close and the volume over the window ending at index. For example, MA5 at index
        // 10 adds items 6 through 10.
        for (int i = index + 1 - maDay; i <= index; i++) {
            temp += itemData.getClose(i);
            tempV += itemData.getAmount(i);
        }
        temp = temp / maDay;
        // Uses the summed volume, before it is divided by maDay. The value is only stored in
        // pointValue.
        float amount = bottomY - yScale * tempV;//目前不繪製volume
        tempV = tempV / maDay;
        // A negative value means the average is below lowPrice. In that case the point is neither
        // drawn nor moved, but the averages are still returned.
        float price = temp - lowPrice;

        if (0 <= price) {

            // A point still at (0,0), as MaLinePoint is created, has no previous position. The
            // first valid candle only records its center, and each later candle draws a segment
            // from the stored point to its own center.
            if (mMaLinePoint.pointX == 0 && mMaLinePoint.pointY == 0) {
                mMaLinePoint.pointX = leftX + (rightX - leftX) / 2;
                mMaLinePoint.pointY = levelYPositions.get(0) - price * priceScale;
            } else {
                //draw ma line by last point and current point
                float currentX = leftX + (rightX - leftX) / 2;
                float currentY = levelYPositions.get(0) - price * priceScale;
                canvas.drawLine(mMaLinePoint.pointX, mMaLinePoint.pointY, currentX, currentY, maPaint);
                mMaLinePoint.pointX = currentX;
                mMaLinePoint.pointY = currentY;
            }
            mMaLinePoint.pointValue = amount;
        }
        // Returns {average close, average volume} for the focus listener and the crosshair.
        return new float[]{temp, tempV};
    }

    /**
     * 繪製成交量柱狀圖
     */
    private void drawVolumeBar(Canvas canvas, ArrayList<String> position, float leftX, float rightX, Paint paint,
                               ItemOwlData itemData) {
        // The bar rises from bottomY by yScale times the volume. It uses the candle's paint, so
        // its color matches the rise or fall of the candle.
        float top = bottomY - yScale * itemData.getAmount(position);
        canvas.drawRect(leftX, top, rightX, bottomY, paint);
    }


    /**
     * Draws the visible candles, offsets start through showItemCount from rangeStart. For each
     * candle it draws the wick, the body, the volume bar, three MA segments and a date label,
     * records the focused candle and tracks the extremes. After the loop it draws the max/min
     * markers, notifies the listener and draws the crosshair overlays on top.
     */
    private void drawKLines(Canvas canvas, ItemOwlData itemData) {
        if (itemData == null) {
            return;
        }
        ArrayList<Float> focusLine = new ArrayList<>();
        int start = 0;

        ArrayList<String> crossPosition = null;

        // When scrolling pushes the window past the last row, start becomes negative. For example,
        // with 100 rows, rangeStart 50 and showItemCount 60, start is 99 - 110 = -11, so the loop
        // begins 11 rows earlier.
        if ((rangeStart + showItemCount) > itemData.getCount() - 1 && rangeStart != 0 && haveScroll) {
            start = (itemData.getCount() - 1) - (rangeStart + showItemCount);
        }

        float[] mMa5MaPrice = new float[]{Float.NaN, Float.NaN};//MA5價與量
        float[] mMa20MaPrice = new float[]{Float.NaN, Float.NaN};//MA20價與量
        float[] mMa60MaPrice = new float[]{Float.NaN, Float.NaN};//MA60價與量

        //紀錄當前觸摸的是哪一條數據
        int tempmCurrentCrossStart = findFocusIndex(start, itemData);
        maxMin = null;

        // The bound includes showItemCount. This is why layoutItems sets it to count - 1 when it
        // shows all rows.
        for (int i = start; i <= showItemCount; i++) {
            ArrayList<String> position = itemData.getPosition(rangeStart + i);
            if (position == null) {
                continue;
            }

            Paint p;

            // Close above open uses risePaint, close below open uses fallPaint, and an unchanged
            // price gets a new white paint.
            if (itemData.getClose(position) > itemData.getOpen(position)) {
                p = risePaint;
            } else if (itemData.getClose(position) < itemData.getOpen(position)) {//開高走低
                p = fallPaint;
            } else {
                p = new Paint();
                p.setAntiAlias(true);
                p.setDither(true);
                p.setStyle(Paint.Style.FILL);
                p.setColor(Color.WHITE);
                p.setStrokeWidth(3);
            }
            float leftX = 0.0f, rightX = 0.0f;

            String sDate = itemData.getDate(position);
            // Without scrolling, an HHMM row is placed by clock time, one minuteSpace per minute
            // after 9:00 (540 minutes). For example, "1030" is 630 - 540 = 90 slots from
            // gridStartX. All other rows are placed by their loop offset.
            if (sDate.length() <= 4 && !haveScroll) {
                int colBaseValue = Integer.valueOf(sDate);
                int hour = (int) colBaseValue / 100;
                int min = colBaseValue % 100;
                int positionDiff = (hour * 60 + min) - 540;
                leftX = gridStartX + (minuteSpace * positionDiff);
            } else {
                leftX = gridStartX + (minuteSpace * i);
            }

            // Except in the hourly view, and only without scrolling, the candle is shifted left by
            // half a column so it is centered on its time slot.
            if (stateType != 4 && !haveScroll) {
                leftX = leftX - (kColumnW / 2);
            }
            rightX = leftX + kColumnW;
            // Converts prices to y positions. For example, with level 0 at y=500, lowPrice 10 and
            // priceScale 20, a close of 15 lands at 500 - 5*20 = 400.
            float closePriceY = levelYPositions.get(0) - (itemData.getClose(position) - lowPrice) * priceScale;
            float openPriceY = levelYPositions.get(0) - (itemData.getOpen(position) - lowPrice) * priceScale;
            float axisX = leftX + (rightX - leftX) / 2;
            float highPoxY = levelYPositions.get(0) - (itemData.getHeight(position) - lowPrice) * priceScale;
            float lowPoxY = levelYPositions.get(0) - (itemData.getLow(position) - lowPrice) * priceScale;

            canvas.drawLine(axisX, highPoxY, axisX, lowPoxY, p);

            // Canvas y grows downward, so the body runs from the smaller y to the larger one.
            // Equal open and close draw a flat line instead of an empty rectangle.
            if (closePriceY == openPriceY) {
                canvas.drawLine(leftX, closePriceY, rightX, openPriceY, p);
            } else if (closePriceY > openPriceY) {
                canvas.drawRect(leftX, openPriceY, rightX, closePriceY, p);
            } else {
                canvas.drawRect(leftX, closePriceY, rightX, openPriceY, p);
            }


            drawVolumeBar(canvas, position, leftX, rightX, p, itemData);
            //繪製ma5
            float[] ma5MaPrice = drawMaLine(canvas, rangeStart + i, leftX, rightX, itemData, maLines.ma5);
            //繪製ma20
            float[] ma20MaPrice = drawMaLine(canvas, rangeStart + i, leftX, rightX, itemData, maLines.ma20);

            //繪製ma60
            float[] ma60MaPrice = drawMaLine(canvas, rangeStart + i, leftX, rightX, itemData, maLines.ma60);

            drawDateLabel(canvas, rangeStart + i, itemData);

            // For the focused candle, this draws the vertical focus line and keeps the candle's
            // center x, close y, MA values and row for the overlays drawn after the loop.
            if (showPower || showCross) {
                if (tempmCurrentCrossStart == i) { //起始索引 = 目前選中索引  ==> 畫十字線
                    setDrawFocusLine(canvas, (leftX + rightX) / 2);
                    if (showCross || showPower) {
                        focusLine.add((leftX + rightX) / 2);
                        focusLine.add(closePriceY);
                        mMa5MaPrice = ma5MaPrice;
                        mMa20MaPrice = ma20MaPrice;
                        mMa60MaPrice = ma60MaPrice;
                        crossPosition = position;
                    }
                }
            }

            //記錄最高價與最低價的位置
            if (showMaxMin) {
                // maxMin is rebuilt from the first candle drawn. The <= and >= comparisons let a
                // later candle win ties.
                if (maxMin == null) {
                    maxMin = new MaxMinReg();
                    maxMin.maxPrice = itemData.getHeight(position);

                    maxMin.minPrice = itemData.getLow(position);
                    maxMin.maxPriceX = axisX;
                    maxMin.maxPriceY = highPoxY;
                    maxMin.minPriceX = axisX;
                    maxMin.minPriceY = lowPoxY;
                } else {
                    if (maxMin.maxPrice <= itemData.getHeight(position)) {
                        maxMin.maxPrice = itemData.getHeight(position);
                        maxMin.maxPriceX = axisX;
                        maxMin.maxPriceY = highPoxY;
                    }

                    if (itemData.getLow(position) <= maxMin.minPrice) {
                        maxMin.minPrice = itemData.getLow(position);
                        maxMin.minPriceX = axisX;
                        maxMin.minPriceY = lowPoxY;
                    }
                }
            }

        }


        // Runs after the loop, so the markers use the final extremes of the whole frame.
        if (showMaxMin && maxMin != null) {
            setDrawMaxMin(canvas);
        }

        // Reports the MA values of the focused candle. With no focused candle, the NaN defaults
        // become empty strings.
        if (maListener != null) {
            maListener.onMaUpdate(showCross || showPower,
                    formatPrice(mMa5MaPrice[0]),
                    formatPrice(mMa20MaPrice[0]),
                    formatPrice(mMa60MaPrice[0]),
                    formatInt(mMa5MaPrice[1]),
                    formatInt(mMa20MaPrice[1]),
                    formatInt(mMa60MaPrice[1]));
        }

        //在外層繪製 otherwise會被遮蔽
        if ((showCross || showPower) && crossPosition != null && focusLine.size() >= 2) {
            // The price is formatted with the pattern ViewMetrics picks for that price value.
            String focusPrice = ViewMetrics.getPriceFormat(itemData.getClose(crossPosition)).format(itemData.getClose(crossPosition));
            String date = itemData.getDate(crossPosition);
            // An HHMM date becomes hour點minute分, padding single-digit minutes with two spaces. For
            // example, "905" becomes "9點  5分". An 8-character yyyyMMdd date becomes 年月日 form. On a
            // parse error the stack trace is printed and the raw date is kept.
            try {
                if (date.length() <= 4) {
                    int colBaseValue = Integer.valueOf(date);
                    int hour = (int) colBaseValue / 100;
                    int min = colBaseValue % 100;
                    date = hour + "" + "點" + (min < 10 ? "  " : "") + (colBaseValue % 100) + "分";
                } else if (date.length() == 8) {
                    date = date.substring(0, 4) + "年" + date.substring(4, 6) + "月" + date.substring(6, 8) + "日";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The unformatted date is measured only for its text height, which sizes the price
            // tag.
            String initDate = String.valueOf(itemData.getDate(crossPosition));

            int[] initDateSize = ViewMetrics.measureText(mContext, initDate, textSize);
            // Adding a "0" on each side widens the measured label by about one digit of padding on
            // each side.
            int[] initDateSizeMargined = ViewMetrics.measureText(mContext, "0" + date + "0", textSize);

            int mMarginInPx = ViewMetrics.dpToPx(mContext, 1);
            float bottomLabelHalfWidth = initDateSizeMargined[0] / 2f;
            // The bottom date label is centered on the focus line, then moved back inside
            // gridStartX to priceLabelX if it runs past either edge.
            float labelStartPointX = focusLine.get(0) - bottomLabelHalfWidth;
            if (labelStartPointX < gridStartX) { //----- label超出左邊界 -----
                labelStartPointX = gridStartX;
            } else if ((labelStartPointX + initDateSizeMargined[0]) > priceLabelX) { //----- label超出右邊界 -----
                labelStartPointX = priceLabelX - initDateSizeMargined[0];
            }
            // Horizontal crosshair line at the close price. It uses paintFocusLine when showPower
            // is set and paintFocusLine2 otherwise.
            canvas.drawLine(gridStartX, focusLine.get(1), priceLabelX, focusLine.get(1)
                    , showPower ? paintFocusLine : paintFocusLine2);

            // The price tag box runs from 3dp right of the grid to viewRightX and is vertically
            // centered on the close y.
            canvas.drawRect(gridRightX + mMarginInPx * 3,
                    focusLine.get(1) - initDateSize[1] / 2f - mMarginInPx * 2,
                    viewRightX,
                    focusLine.get(1) + initDateSize[1] / 2f + mMarginInPx * 2,
                    paintFocusBg);

            // paintFocusText is shared, so it is switched to CENTER for the price and set back to
            // LEFT for the date label.
            paintFocusText.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(focusPrice, (gridRightX + mMarginInPx * 3 + viewRightX) / 2,
                    focusLine.get(1) + initDateSize[1] / 2f,
                    paintFocusText);
            paintFocusText.setTextAlign(Paint.Align.LEFT);
            //Draw Bottom Label
            canvas.drawRect(labelStartPointX, volumeTop - initDateSizeMargined[1] - mMarginInPx,
                    labelStartPointX + initDateSizeMargined[0], volumeTop + mMarginInPx,
                    paintFocusBg);
            // The two leading spaces act as inner padding inside the label box.
            canvas.drawText("  " + date, labelStartPointX, volumeTop - mMarginInPx,
                    paintFocusText);


            //繪製資料table
            SparseArray<String> title = new SparseArray<>();
            try {
                title.put(itemData.getIndex("開盤價"), "開：");
                title.put(itemData.getIndex("最高價"), "高：");
                title.put(itemData.getIndex("最低價"), "低：");
                title.put(itemData.getIndex("收盤價"), "收：");
                title.put(itemData.getIndex("成交量"), "量：");
            } catch (Exception ex) {

            }
            // Table geometry: 10dp padding, a width of one sample string plus 20dp, and a row
            // pitch of the text height plus 5dp times the number of titles.
            int hubThird = ViewMetrics.dpToPx(mContext, 10);
            int tableTextHeight = ViewMetrics.measureText(mContext, "問號問號問號", textSize + 2)[1];
            int tableAddWidth = hubThird * 2;
            int tableAddHeight = hubThird / 2;
            int[] crossTableStartPoint = new int[]{0, 0};
            int[] crossTableSize = new int[]{ViewMetrics.measureText(mContext, "問號問號問號", textSize + 2)[0] + tableAddWidth, (tableTextHeight + tableAddHeight) * title.size()};

            // The table goes on the side away from the focus line: against the left edge when the
            // line is in the right half, otherwise against gridRightX. In both cases its bottom
            // sits 5dp above realViewY.
            if (focusLine.get(0) > (gridRightX / 2)) { //焦點線位於右邊 table畫在左邊
                crossTableStartPoint = new int[]{ViewMetrics.dpToPx(mContext, 5), (int) (realViewY - crossTableSize[1]) - ViewMetrics.dpToPx(mContext, 5)};
            } else { //focusLine位於左邊 table畫右邊
                crossTableStartPoint = new int[]{(int) gridRightX - ViewMetrics.measureText(mContext, "問號問號問號", textSize + 2)[0] - tableAddWidth - ViewMetrics.dpToPx(mContext, 5), (int) (realViewY - crossTableSize[1]) - ViewMetrics.dpToPx(mContext, 5)};
            }

            int[] crossTableTextStartPoint = new int[]{crossTableStartPoint[0] + hubThird, crossTableStartPoint[1] + hubThird};

            // The table is drawn only in cross mode with showCrossTable set, first the fill and
            // then the frame over it.
            if (showCross) {
                if (showCrossTable) {
                    canvas.drawRect(crossTableStartPoint[0], crossTableStartPoint[1] - (tableAddHeight),
                            crossTableStartPoint[0] + crossTableSize[0], crossTableStartPoint[1] + crossTableSize[1],
                            paintTablebg);
                    canvas.drawRect(crossTableStartPoint[0], crossTableStartPoint[1] - (tableAddHeight),
                            crossTableStartPoint[0] + crossTableSize[0], crossTableStartPoint[1] + crossTableSize[1],
                            paintTableFrame);

                    for (int h = 0; h < title.size(); h++) {
                        // Each row shows its title followed by the focused row's value in that
                        // column.
                        canvas.drawText(title.valueAt(h) + "" + crossPosition.get(title.keyAt(h)),
                                crossTableTextStartPoint[0],
                                crossTableTextStartPoint[1] + (tableTextHeight + tableAddHeight) * (h),
                                paintTableText);
                    }
                }
            }
        }
    }

    /**
     * Draws the top-left legend: the period text (for example "5" for the 5-minute view), then a
     * colored bar and label for each of 5MA, 20MA and 60MA. xValue moves past each piece plus a
     * 5dp gap.
     */
    private void drawMaLegend(Canvas canvas, String timeStamp) {


        if (!showKType)
            return;

        int xValue = 0;
        float bottomStringHeight = 0;


        // Each bar is three text sizes long and two thirds of a text size thick.
        float len = textSize * 3;
        float mBoldLength = textSize * 2 / 3;
        bottomStringHeight = ViewMetrics.measureText(mContext, timeStamp, textSize)[1] + ViewMetrics.dpToPx(mContext, 2);
        // Stores the legend height so setDrawMaxMin can keep the top label below it.
        legendHeight = bottomStringHeight;
        float rectMarginTop = bottomStringHeight / 2 + mBoldLength / 2;
        // The period text is only drawn without scrolling. When scrolling, the first bar does not
        // leave room for its width ("00").
        if (!haveScroll) {
            canvas.drawText(timeStamp, xValue, bottomStringHeight, textPaint);
        }


        // The bars reuse the MA paints with a thick stroke. The widths are set back to 1dp at the
        // end so the MA lines drawn later stay thin.
        ma5Paint.setStrokeWidth(mBoldLength);
        ma20Paint.setStrokeWidth(mBoldLength);
        ma60Paint.setStrokeWidth(mBoldLength);

        xValue += ((haveScroll ? 0 :
                ViewMetrics.measureText(mContext, "00", textSize)[0])) + ViewMetrics.dpToPx(mContext, 5);
        canvas.drawLine(xValue, rectMarginTop,
                xValue + len, rectMarginTop, ma5Paint);
        xValue += len + ViewMetrics.dpToPx(mContext, 5);
        canvas.drawText("5MA", xValue, bottomStringHeight, textPaint);
        xValue += ViewMetrics.measureText(mContext, "5MA", textSize)[0] + ViewMetrics.dpToPx(mContext, 5);

        canvas.drawLine(xValue, rectMarginTop,
                xValue + len, rectMarginTop, ma20Paint);
        xValue += len + ViewMetrics.dpToPx(mContext, 5);
        canvas.drawText("20MA", xValue, bottomStringHeight, textPaint);
        xValue += ViewMetrics.measureText(mContext, "20MA", textSize)[0] + ViewMetrics.dpToPx(mContext, 5);

        canvas.drawLine(xValue, rectMarginTop,
                xValue + len, rectMarginTop, ma60Paint);
        xValue += len + ViewMetrics.dpToPx(mContext, 5);
        canvas.drawText("60MA", xValue, bottomStringHeight, textPaint);

        ma5Paint.setStrokeWidth(ViewMetrics.dpToPx(mContext, 1));
        ma20Paint.setStrokeWidth(ViewMetrics.dpToPx(mContext, 1));
        ma60Paint.setStrokeWidth(ViewMetrics.dpToPx(mContext, 1));
    }

    /////依照類別畫出底下時間軸資料/////////////////////////////
    private void drawDateLabel(Canvas canvas, int position, ItemOwlData itemData) {
        // position is the absolute row index, and x uses position - rangeStart. A label is drawn
        // only where a row starts a new year, hour or month compared with the row before it, and
        // row 0 always gets one.
        if (!timeLabelsVisible)
            return;
        float numxPos;
        float yPosition;
        // Year mode needs a six-character yyyyMM value, or nothing is drawn. Dividing by 100 gives
        // the year, which is compared with the previous row's year.
        if (itemData.haveYear()) {
            if (itemData.getYear(position).length() != 6) {
                return;
            }
            int year_month = Integer.valueOf(itemData.getYear(position));
            int year = (int) year_month / 100;
            int month = year_month % 100;
            String timeString = "";

            // Row 0 compares against -1, so it always counts as a new group.
            int prevYear = position == 0 ? -1 : Integer.valueOf(itemData.getYear(position - 1)) / 100;
            if (prevYear == year) { //位置 儲存格 不顯示
                return;
            } else {
                numxPos = (float) (leftMargin + (minuteSpace * (position - rangeStart)));
                yPosition = volumeTop;
                timeString = String.valueOf(year);
            }
            canvas.drawText(timeString, numxPos, yPosition, textPaint);

        } else {
            if (itemData.getDate(position).length() <= 4) {
                int colBaseValue = Integer.valueOf(itemData.getDate(position));
                int hour = (int) colBaseValue / 100;

                int hourPre = position == 0 ? -1 : Integer.valueOf(itemData.getDate(position - 1)) / 100;
                if (hourPre == hour) {
                    return;
                }

                // Without scrolling, the hour label sits at that hour's minutes after 9:00. For
                // example, hour 10 is 60 slots from leftMargin. When scrolling it follows the
                // row's position.
                numxPos = haveScroll ? (leftMargin + (minuteSpace * (position - rangeStart))) : (leftMargin + (minuteSpace * ((hour * 60 + 0) - 540)));
                yPosition = volumeTop;
                String timeString = String.format("%02d", hour);
                canvas.drawText(timeString, numxPos, yPosition, textPaint);

            } else if (itemData.getDate(position).length() == 8) { //年月日
                // Calendar.MONTH is 0-based, so January (0) shows the year instead of a month, and
                // the other months show MONTH + 1. A label appears only when the month differs
                // from the previous row's month.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                Date getD = null;
                Date getD2 = null;
                Calendar initDate = Calendar.getInstance();
                try {
                    getD = sdf.parse(itemData.getDate(position));
                    initDate.setTime(getD);

                    if (position != 0) {
                        Calendar preDate = Calendar.getInstance();
                        getD2 = sdf.parse(itemData.getDate(position - 1));
                        preDate.setTime(getD2);
                        if (preDate.get(Calendar.MONTH) == initDate.get(Calendar.MONTH)) {
                            return;
                        }
                    }

                    numxPos = (float) (leftMargin + (minuteSpace * (position - rangeStart)));
                    yPosition = volumeTop;
                    String timeString;
                    if (initDate.get(Calendar.MONTH) == 0) {  //一月顯示年分
                        timeString = String.valueOf(initDate.get(Calendar.YEAR));
                        canvas.drawText(timeString, numxPos, yPosition, textPaint);
                    } else {
                        int month = initDate.get(Calendar.MONTH) + 1;
                        timeString = String.format("%d", month);
                        canvas.drawText(timeString, numxPos, yPosition, textPaint);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }


    }

    /**
     * Uses the same x layout as drawKLines and returns the loop offset of the candle whose center
     * is nearest focusLineX. The strict < keeps the earlier candle on ties. Returns -1 when
     * focusLineX is outside 0..viewX or no row is found.
     */
    private int findFocusIndex(int start, ItemOwlData itemData) {
        float ml;
        ml = focusLineX;
        if (ml < 0 || ml > viewX) { //FocusingLine超出範圍
            return -1;
        }

        int cPos = -1;
        float dis = Float.MAX_VALUE;
        for (int i = start; i <= showItemCount; i++) {
            ArrayList<String> positionFocus = itemData.getPosition(rangeStart + i);
            if (positionFocus == null) {
                continue;
            }
            String sDate = itemData.getDate(positionFocus);
            float leftX, rightX;
            if (sDate.length() <= 4 && !haveScroll) {
                int colBaseValue = Integer.valueOf(sDate);
                int hour = (int) colBaseValue / 100;
                int min = colBaseValue % 100;
                int positionDiff = (hour * 60 + min) - 540;
                leftX = gridStartX + (minuteSpace * positionDiff);
            } else {
                leftX = gridStartX + (minuteSpace * i);
            }
            if (stateType != 4 && !haveScroll) {
                leftX = leftX - (kColumnW / 2);
            }
            rightX = leftX + kColumnW;
            float axisX = (leftX + rightX) / 2;
            float distance = Math.abs(axisX - focusLineX);
            if (distance < dis) { //位置差更小，則更新位置
                cPos = i;
                dis = distance;
            }
        }
        return cPos;
    }


    /**
     * The cast to int truncates toward zero. NaN gives an empty string.
     */
    private String formatInt(float value) {
        if (Float.isNaN(value))
            return "";
        return String.valueOf((int) value);
    }

    /**
     * Two decimals, for example 12.3 becomes "12.30". NaN, meaning no average, gives an empty
     * string.
     */
    private String formatPrice(float price) {
        if (Float.isNaN(price))
            return "";
        return String.format("%.2f", price);
    }

    /**
     * Lays out the series without keeping the saved candle spacing.
     */
    private void resetLayout(ItemOwlData itemData) {
        layoutItems(itemData, false);
    }

    /**
     * Sets the horizontal spacing first, then the number of visible items and the scroll limit.
     * total is the inherited fifthMinute, or the raw itemData count in priceMode 1.
     */
    private void layoutItems(ItemOwlData dataMain, boolean keepScroll) {
        //KLINE SCROLL WIDTH
        float total = this.fifthMinute;
        if (priceMode == 1)
            total = itemData.getCount();
        // When scrolling with keepScroll and a saved spacing, the spacing from updateDate is
        // restored. Otherwise the width is split into kCount candles, for example 650px / 65 =
        // 10px, and a column takes two thirds of that, about 6.67px.
        if (haveScroll) {
            if (keepScroll && lastMinuteSpace != 0) {
                if (minuteSpace != lastMinuteSpace) {
                    minuteSpace = lastMinuteSpace;
                }
            } else {
                lastMinuteSpace = minuteSpace = (realViewX - leftRightMarge - priceLabelWidth) / kCount;
            }
            kColumnW = minuteSpace - minuteSpace / 3f;
        } else {
            // Without scrolling, each minute gets one of 270 equal slots. The column is the width
            // of one period, where the drawable width is divided by total / period minutes (60,
            // 30, 15, 5, 1 for stateType 4 down to 0), minus one third, and it is capped at 4dp.
            minuteSpace = (realViewX - leftRightMarge - priceLabelWidth) / 270f;
            kColumnW = ((realViewX - leftRightMarge - priceLabelWidth) / (total / (stateType == 4 ? 60f : stateType == 3 ? 30f : stateType == 2 ? 15f : stateType == 1 ? 5f : stateType == 0 ? 1f : 0f))) - ((realViewX - leftRightMarge - priceLabelWidth) / (total / (stateType == 4 ? 60f : stateType == 3 ? 30f : stateType == 2 ? 15f : stateType == 1 ? 5f : stateType == 0 ? 1f : 0f)) / 3);
            if (kColumnW > ViewMetrics.dpToPx(mContext, 4)) { //最大column寛度為4，其餘為空白格
                kColumnW = ViewMetrics.dpToPx(mContext, 4);
            }
        }
        //ALL DATA
        if (dataMain == null || dataMain.getCount() == 0) {
            showItemCount = 0;
            maxX = 0;
            translateX = 0;
            return;
        }
        if (priceMode == 1) {
            // In priceMode 1, only as many items as fit in the grid are shown. Otherwise every row
            // is shown, and count - 1 matches drawKLines' inclusive loop.
            showItemCount = (int) ((gridRightX - leftRightMarge) / minuteSpace);
        } else {
            showItemCount = dataMain.getCount() - 1; //show all item
        }

        //max and translate X < 0
        if (maxX == 0) {//first item
            translateX = maxX = dataMain.getCount() * minuteSpace * -1;
        } else {
            maxX = dataMain.getCount() * minuteSpace * -1;
        }

    }

    /**
     * Builds a new table whose six titles match the order of the row strings written by
     * aggregateItems. It seeds the first bucket from raw row 0, parsing its HHMM date, and hands
     * the rest to aggregateItems. getDate(0) is read unconditionally, so itemData must have at
     * least one row.
     */
    private ItemOwlData buildPeriodData(int minuteSpan) {
        if (itemData == null) return null;
        ItemOwlData data = new ItemOwlData();
        data.addTitle("日期"); //資料1: 時間
        data.addTitle("開盤價"); //資料2: 開盤價
        data.addTitle("最高價");  //資料3: 最高價
        data.addTitle("最低價"); //資料4: 最低價
        data.addTitle("收盤價"); //資料5:收盤價
        data.addTitle("成交量");

        int itemIndex = 0;
        String sDate = itemData.getDate(itemIndex);
        int startHour = Integer.valueOf(sDate) / 100;
        int startMin = Integer.valueOf(sDate) % 100;
        float beginOpen = itemData.getOpen(itemIndex);
        float beginHeight = itemData.getHeight(itemIndex);
        float beginLow = itemData.getLow(itemIndex);
        float beginClose = itemData.getClose(itemIndex);
        long beginAmount = itemData.getAmount(itemIndex);
        itemIndex++;
        data = aggregateItems(minuteSpan, startHour * 60 + startMin, beginOpen, beginHeight, beginLow,
                beginClose, beginAmount, itemIndex, data);
        return data;


    }

    /**
     * 繪製MA的指標線
     */
    private class MaLines {
        /**
         * The last point of each MA line. drawMaLine tells them apart by reference.
         */
        private MaLinePoint ma5, ma20, ma60;

        private MaLines() {
            ma5 = new MaLinePoint();
            ma20 = new MaLinePoint();
            ma60 = new MaLinePoint();
        }

        /**
         * pointX and pointY are the last drawn point, and (0,0) means nothing has been drawn yet.
         * pointValue holds the volume-derived y set by drawMaLine.
         */
        private class MaLinePoint {
            public float pointX;
            public float pointY;
            public float pointValue;

            private MaLinePoint() {
                pointX = pointY = 0;
            }
        }
    }

    /**
     * Walks the raw rows from itemIndex, turning each HHMM date into minutes since midnight. When
     * minute / minuteSpan differs from the previous row's value, it writes the accumulated bucket
     * as a row and starts a new one from the current row. Otherwise it raises the high, lowers the
     * low, takes the latest close and adds the volume. For example, with span 5, 0901 and 0904
     * (541/5 = 544/5 = 108) merge, and 0905 (109) starts a new bucket.
     */
    private ItemOwlData aggregateItems(int minuteSpan, int startT, float beginOpen, float beginHeight,
                                       float beginLow, float beginClose, long beginPrice,
                                       int itemIndex, ItemOwlData data) {
        int currentT = startT;
        float open = beginOpen;
        float height = beginHeight;
        float low = beginLow;
        float close = beginClose;
        long amount = beginPrice;
        while (itemData.getCount() > itemIndex) {
            String sDate = itemData.getDate(itemIndex);
            int tempTime = Integer.valueOf(sDate) / 100 * 60 + Integer.valueOf(sDate) % 100;

            if ((currentT / minuteSpan) != (tempTime / minuteSpan)) { //last data
                // The label comes from the bucket's last row, with its minute rounded down to a
                // multiple of the span. For example, 0904 with span 5 gives "0900", and 0947 with
                // span 15 gives "0945". The hourly view always uses minute 0.
                int begHour = currentT / 60;
                int begMin = currentT % 60;

                //週期分鐘，當時間跨入下一個週期時，將上一週期的資料加入列表
                if (stateType != 4) {
                    int tempminute2 = begMin / minuteSpan;
                    int tempoffset2 = begMin % minuteSpan; //時間週期
                    begMin = minuteSpan * tempminute2;

                    if (begMin == 60) {
                        begMin = 0;
                        begHour += 1; //小時對齊
                    }
                } else {
                    begMin = 0;
                }

                ArrayList<String> strings = new ArrayList<>();
                strings.add(String.format("%02d", begHour) + String.format("%02d", begMin));
                strings.add(String.valueOf(open));
                strings.add(String.valueOf(height));
                strings.add(String.valueOf(low));
                strings.add(String.valueOf(close));
                strings.add(String.valueOf(amount));

                data.addItem(strings);

                open = itemData.getOpen(itemIndex);
                height = itemData.getHeight(itemIndex);
                low = itemData.getLow(itemIndex);
                close = itemData.getClose(itemIndex);
                amount = itemData.getAmount(itemIndex);
            } else {
                //產生新的最高價與最低價
                height = height > itemData.getHeight(itemIndex) ? height : itemData.getHeight(itemIndex);
                low = low < itemData.getLow(itemIndex) ? low : itemData.getLow(itemIndex);
                close = itemData.getClose(itemIndex);
                amount += itemData.getAmount(itemIndex);
            }
            itemIndex += 1;
            currentT = tempTime;
        }
        // The last bucket is still open when the loop ends, so it is written here. The final,
        // possibly partial period is always included.
        int begHour = currentT / 60; //ex: 540/60 開盤時間 9:00
        int begMin = currentT % 60;
        if (stateType != 4) {
            int tempminute2 = begMin / minuteSpan;
            int tempoffset2 = begMin % minuteSpan;
            begMin = (tempminute2) * minuteSpan;
            if (begMin == 60) {
                begMin = 0;
                begHour += 1;
            }
        } else {
            begMin = 0;
        }

        ArrayList<String> strings = new ArrayList<>();
        strings.add(String.format("%02d", begHour) + String.format("%02d", begMin));
        strings.add(String.valueOf(open));
        strings.add(String.valueOf(height));
        strings.add(String.valueOf(low));
        strings.add(String.valueOf(close));
        strings.add(String.valueOf(amount));

        data.addItem(strings);

        return data;
    }


    /**
     * Moves to the next period, resets the scroll, builds the merged series the first time it is
     * needed and reuses the cached one afterwards, lays it out and requests a redraw.
     */
    @Override
    public void onClick(View view) {
        if (clickLocked) {
            return;
        }
        ItemOwlData tempData;
        // Steps 0→1→2→3→4, then wraps from 4 back to 0.
        stateType = stateType == 4 ? 0 : stateType + 1;
        resetScroll();

        switch (stateType) {
            case 4:
                if (hourData == null)
                    hourData = buildPeriodData(60);
                tempData = hourData;
                resetLayout(hourData);
                break;
            case 3:
                if (halfData == null)
                    halfData = buildPeriodData(30);
                tempData = halfData;
                resetLayout(tempData);
                break;
            case 2:
                if (tenData == null)
                    tenData = buildPeriodData(15);
                tempData = tenData;
                resetLayout(tempData);
                break;
            case 1:
                if (fifthData == null)
                    fifthData = buildPeriodData(5);
                tempData = fifthData;
                resetLayout(tempData);
                break;
            case 0:
                tempData = itemData;
                resetLayout(tempData);
                break;
        }
        postInvalidate();
    }


    /**
     * The spacing depends on the measured width, so in non-scrolling mode the current series is
     * laid out again after each measure, building it first if it is missing. An unknown stateType
     * skips the layout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (haveScroll == false && itemData != null) {
            resetScroll();
            ItemOwlData dataMain;
            switch (stateType) {
                case 4:
                    if (hourData == null)
                        hourData = buildPeriodData(60);
                    dataMain = hourData;
                    break;
                case 3:
                    if (halfData == null)
                        halfData = buildPeriodData(30);
                    dataMain = halfData;
                    break;
                case 2:
                    if (tenData == null)
                        tenData = buildPeriodData(15);
                    dataMain = tenData;
                    break;
                case 1:
                    if (fifthData == null)
                        fifthData = buildPeriodData(5);
                    dataMain = fifthData;
                    break;
                case 0:
                    dataMain = itemData;
                    break;
                default:
                    return;
            }
            layoutItems(dataMain, true);
        }
    }


    /**
     * A null argument only requests a redraw. Nothing is laid out until the view has a width
     * (realViewX != 0). Once it has one, the current merged series is always rebuilt from
     * itemData, unlike onClick, which reuses the cache.
     */
    public void applyData(ItemOwlData newData, boolean keepScroll) {
        if (newData == null) {
            postInvalidate();
            return;
        }
        // Appends the single row that setItemData held back while itemData was still null.
        if (pendingItems != null && isDay) {
            this.itemData.addItem(pendingItems);
        }
        //資料更新重畫
        ItemOwlData dataMain;
        if (realViewX != 0) { //畫面已產生
            if (!keepScroll) {
                resetScroll();
            }
            switch (stateType) {
                case 4:
                    dataMain = hourData = buildPeriodData(60);
                    break;
                case 3:
                    dataMain = halfData = buildPeriodData(30);
                    break;
                case 2:
                    dataMain = tenData = buildPeriodData(15);
                    break;
                case 1:
                    dataMain = fifthData = buildPeriodData(5);
                    break;
                case 0:
                    dataMain = itemData;
                    break;
                default:
                    postInvalidate();
                    return;
            }

            layoutItems(dataMain, keepScroll);

            postInvalidate();

        }
    }


    /**
     * Takes effect on the next draw, where drawKLines starts or stops tracking the extremes.
     */
    public void setShowMaxMin(boolean flag) {
        showMaxMin = flag;
    }


    /**
     * When the highest and lowest prices are equal, only one label is drawn: above if the price is
     * at least startPrice, below otherwise. Each label is pushed 10dp away from its candle, and
     * its box is shifted to stay within leftRightMarge..realViewX, below the legend for the top
     * label and above the bottom level line for the low label. The stored coordinates are changed
     * in place, which is harmless because maxMin is rebuilt each frame.
     */
    private void setDrawMaxMin(Canvas canvas) {
        float yVal = -1;
        if (maxMin.maxPrice == maxMin.minPrice) {
            yVal = maxMin.maxPrice >= startPrice ? 0 : yVal; //最高價不低於startPrice
            yVal = maxMin.maxPrice < startPrice ? 1 : yVal; //最高價低於startPrice
        }
        DecimalFormat df1 = new DecimalFormat("#.##");

        // Two decimals are always shown, for example 12.5 becomes "12.50".
        df1.applyPattern("0.00");

        //Top
        if (yVal == -1 || yVal == 0) {
            maxMin.maxPriceY = maxMin.maxPriceY - ViewMetrics.dpToPx(mContext, 10);
            float maxStringWidth = ViewMetrics.measureText(mContext, df1.format(maxMin.maxPrice), textSize)[0],
                    maxStringHeight = ViewMetrics.measureText(mContext, df1.format(maxMin.maxPrice), textSize)[1],
                    maxPriceLeft = maxMin.maxPriceX - maxStringWidth / 2 -
                            ViewMetrics.dpToPx(mContext, 3);
            // Shifts the box and the text anchor together, so the label stays inside its border.
            if (maxPriceLeft < leftRightMarge) {
                float offset = leftRightMarge - maxPriceLeft;
                maxPriceLeft += offset;
                maxMin.maxPriceX += offset;
            }
            float maxPriceTop = maxMin.maxPriceY - maxStringHeight -
                    ViewMetrics.dpToPx
                            (mContext, 3);
            if (maxPriceTop < (legendHeight
                    + ViewMetrics.dpToPx(mContext, 2))
            ) {
                float offset = (legendHeight
                        + ViewMetrics.dpToPx(mContext, 2))
                        - maxPriceTop;
                maxPriceTop += offset;
                maxMin.maxPriceY += offset;
            }

            float maxPriceRight = maxMin.maxPriceX + maxStringWidth / 2
                    + ViewMetrics
                    .dpToPx
                            (mContext, 4);
            if (maxPriceRight > realViewX) {
                float offset = maxPriceRight - realViewX;
                maxPriceRight -= offset;
                maxPriceLeft -= offset;
                maxMin.maxPriceX -= offset;
            }

            float maxPriceBottom = (maxMin.maxPriceY + ViewMetrics.dpToPx(mContext, 3));
            borderPaint.setColor(Color.RED);
            canvas.drawRect(maxPriceLeft, maxPriceTop, maxPriceRight, maxPriceBottom, borderPaint);

            canvas.drawText(df1.format(maxMin.maxPrice), maxMin.maxPriceX - maxStringWidth / 2,
                    maxMin.maxPriceY, textPaint);
        }


        //Low
        if (yVal == -1 || yVal == 1) {
            // The low label hangs below the candle. Its text baseline is one text height below the
            // top of the box.
            maxMin.minPriceY = maxMin.minPriceY + ViewMetrics.dpToPx(mContext, 10);
            float minStringWidth = ViewMetrics.measureText(mContext, df1.format(maxMin.minPrice), textSize)[0],
                    minStringHeight = ViewMetrics.measureText(mContext, df1.format(maxMin.minPrice), textSize)[1],
                    minPriceLeft = maxMin.minPriceX - minStringWidth / 2
                            - ViewMetrics.dpToPx(mContext, 3);
            if (minPriceLeft < leftRightMarge) {
                float offset = leftRightMarge - minPriceLeft;
                minPriceLeft += offset;
                maxMin.minPriceX += offset;
            }

            float minPriceTop = maxMin.minPriceY
                    - ViewMetrics.dpToPx(mContext, 3);

            float minPriceRight = maxMin.minPriceX
                    + minStringWidth / 2 + ViewMetrics.dpToPx(mContext, 4);
            if (minPriceRight > realViewX) {
                float offset = minPriceRight - realViewX;
                minPriceRight -= offset;
                minPriceLeft -= offset;
                maxMin.minPriceX -= offset;
            }

            float minPriceBottom = maxMin.minPriceY
                    + minStringHeight + ViewMetrics.dpToPx(mContext, 3);
            // Keeps the low label above the bottom price level line by moving it up by the
            // overlap.
            if (minPriceBottom > levelYPositions.get(0)) {
                float offset = minPriceBottom - levelYPositions.get(0);
                minPriceBottom -= offset;
                minPriceTop -= offset;
                maxMin.minPriceY -= offset;
            }

            borderPaint.setColor(ContextCompat.getColor(mContext, R.color.price_fallen2));
            canvas.drawRect(minPriceLeft, minPriceTop, minPriceRight, minPriceBottom, borderPaint);
            canvas.drawText(df1.format(maxMin.minPrice), maxMin.minPriceX - minStringWidth / 2,
                    maxMin.minPriceY + minStringHeight, textPaint);

        }
    }


    /**
     * 設置點擊事件關閉
     */
    public void setClickClose(boolean flag) {
        // When true, onClick returns immediately.
        clickLocked = flag;
    }

    /**
     * 是否為日+ (日月年)
     */
    public void setIsDay(boolean flag) {
        // Read by applyData to decide whether pendingItems is appended.
        isDay = flag;
    }


    /**
     * A single row given to setItemData before itemData exists. It is held here until applyData
     * adds it when isDay is set.
     */
    private ArrayList<String> pendingItems;

    /**
     * Appends one raw row and lays out the current series again. For stateType 1 to 4, layoutItems
     * gets the cached merged series.
     */
    public void setItemData(ArrayList<String> position) { //單筆作業
        if (this.itemData == null) {
            pendingItems = position;
            return;
        }


        this.itemData.addItem(position);
        if (stateType == 0)
            layoutItems(this.itemData, false);

        if (stateType == 4)
            layoutItems(hourData, false);
        if (stateType == 1)
            layoutItems(fifthData, false);
        if (stateType == 2)
            layoutItems(tenData, false);
        if (stateType == 3)
            layoutItems(halfData, false);
        postInvalidate();

    }

    /**
     * Checks, before the superclass stores the new data, whether this is the first load and
     * whether the view is scrolled to the very end. If it is at the end, clearing maxX makes
     * layoutItems move translateX to the new end, so the newest candles stay in view. The first
     * load never keeps the scroll.
     */
    @Override
    public void setItemOwlData(ItemOwlData data) {
        boolean firstRun = itemData == null;
        boolean atEnd = translateX == maxX && maxX != 0;
        super.setItemOwlData(data);
        if (!firstRun) {
            if (atEnd) {
                maxX = 0;
            }
            applyData(data, keepScrollOnUpdate);
        } else {
            applyData(data, false);
        }
    }

    /**
     * Sets the number of candles across the width in scrolling mode. It is used the next time
     * layoutItems computes spacing without a saved value.
     */
    public void setKCount(float kCount) {
        this.kCount = kCount;
    }

    public void setMAListener(MaListener mMaListener) {
        this.maListener = mMaListener;
    }

    /**
     * Receives the MA values of the focused candle after each drawKLines pass.
     */
    public MaListener maListener;

    public interface MaListener {
        public void onMaUpdate(boolean showFooter, String ma5Price, String ma20Price, String ma60Price, String ma5MaVolume, String ma20MaVolume, String ma60MaVolume);
    }

    public void setShowCrossTable(boolean showCrossTable) {
        this.showCrossTable = showCrossTable;
    }

    /**
     * Default of 65 candles across the width when scrolling.
     */
    private float kCount = 65.0f; //K數量可更改
    /**
     * Spacing saved by updateDate and restored by layoutItems when keepScroll is true.
     */
    public float lastMinuteSpace;

    public void setShowKType(boolean showKType) {
        this.showKType = showKType;
    }


    @Override
    public void trendDraw(Canvas canvas) {
        // Runs the superclass drawing first. This class then draws the legend, candles and
        // overlays on top.
        super.trendDraw(canvas);
        ItemOwlData dataMain;
        try {
            if (itemData == null || itemData.getCount() == 0) {
                setDrawEmpty(canvas);
                return;
            }
            // For example, level 0 at y=500, the last level at y=100 and prices 10 to 30 give
            // 400/20 = 20px per unit.
            priceScale = (levelYPositions.get(0) - levelYPositions.get(levelCount - 1)) / (hightPrice - lowPrice);

            // Each frame needs fresh MA points, or the first segment would connect to a point from
            // the previous frame.
            maLines = new MaLines(); // 每次繪製重置MA線的起點


            switch (stateType) {
                case 4:
                    drawMaLegend(canvas, "60");
                    dataMain = hourData;
                    break;
                case 3:
                    drawMaLegend(canvas, "30");
                    dataMain = halfData;
                    break;
                case 2:
                    drawMaLegend(canvas, "15");
                    dataMain = tenData;
                    break;
                case 1:
                    drawMaLegend(canvas, "5");
                    dataMain = fifthData;
                    break;
                case 0:
                    drawMaLegend(canvas, "1");
                    dataMain = itemData;
                    break;
                default:
                    return;
            }
            // Any exception thrown while drawing is caught below, so the frame keeps whatever was
            // drawn before it.
            drawKLines(canvas, dataMain);
        } catch (Exception ex) {

        }
    }

    @Override
    public void updateDate() {
        // Saves the current spacing so the layout with keepScroll below keeps the same candle
        // width.
        lastMinuteSpace = minuteSpace;

        if (stateType == 0) {
            layoutItems(this.itemData, true);
        }
        if (stateType == 4)
            layoutItems(hourData, true);
        if (stateType == 1)
            layoutItems(fifthData, true);
        if (stateType == 2)
            layoutItems(tenData, true);
        if (stateType == 3)
            layoutItems(halfData, true);
        postInvalidate(); //refresh
    }
}

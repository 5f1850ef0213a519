/*
 * Draws a stock price trend chart on a Canvas. The chart has a close-price line coloured by side,
 * gradient fills above and below the level at baseY, optional volume bars and a MACD panel,
 * time-axis labels, a max/min price callout, a crosshair with a quote table, battery and stopwatch
 * icons, and a glow on the last point. trendDraw is the entry point: after the base class draws
 * the grid and fills priceLevelY, updatePriceScale derives priceScale and baseY, and setDrawPrice
 * then chooses a drawing pipeline by priceMode. The price drawers place an item by its on-screen
 * position i or, for HHmm times when not scrolling, by minutes after 09:00, and give it y =
 * priceLevelY.get(0) - (close - lowPrice) * 100 * priceScale. updateScale must run whenever the
 * data or width changes, because it sets the minuteSpace, kColumnW, showItemCount and maxX that
 * drawing reads, and maxMin is shared between the line drawers and setDrawMaxMin.
 */
package com.talrevex.graphview.trend2;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Build;
import android.util.SparseArray;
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

/**
 * Reads many TrendGraph layout fields (gridLeft, minuteSpace, rangeStart, showItemCount, lowPrice
 * and others) and writes several of them back, so the order in which the scale and draw methods
 * run matters.
 */
public class PriceMacdView extends TrendGraph {

    /**
     * Carries the previous MACD and DIF line endpoints from one drawMacd call to the next within
     * one setDrawLine2 pass; a zero X and Y pair means that line has no earlier point yet.
     */
    private class LinePoints {
        public float macdX;
        public float macdY;
        public float difX;
        public float difY;
    }

    private Paint flatLinePaint;
    /**
     * Flipped by every setDrawLight call that passes its guard, so the glow appears only on
     * alternate frames.
     */
    private boolean lightOn = true;
    /**
     * Position of the last drawn price point, set in setDrawLine on the final item; the glow is
     * drawn here.
     */
    private float lightX;
    private float lightY;
    private Paint lightPaint;
    /**
     * initPaints reads this at construction while it still holds false, so the view starts on a
     * hardware layer until setSoftwareLayer changes it.
     */
    private boolean useSoftwareLayer = false;
    /**
     * Replaced with a new MaxMinReg at the first drawn point of setDrawLine, setDrawLine2 or
     * setDrawExceptionValue, and read by setDrawMaxMin. A line pass must therefore run before
     * setDrawMaxMin.
     */
    private MaxMinReg maxMin;
    private boolean arrowsEnabled = false;
    private boolean maxMinEnabled = false;

    /**
     * Item indexes for the up and down arrow icons. -1 means no arrow; other values go straight to
     * itemData.getClose and getDate in setDrawInOutArraw.
     */
    int upArrowIndex = -1;
    int downArrowIndex = -1;
    private Paint riseFillPaint;
    private Paint riseLinePaint;
    private Paint fallenFillPaint;
    private Paint fallenLinePaint;
    private ItemOwlData expectedData;
    private Paint exceptionPaint;
    /**
     * When true, setDrawPrice also draws the expected-value line from expectedData after the price
     * pipeline.
     */
    public boolean exceptionEnabled = false;
    private Paint maxMinPaint;
    private boolean lightEnabled = true;
    /**
     * Consulted by setItemOwlData only when data was already present. true keeps minuteSpace and
     * maxX through updateScale(true); false resets them.
     */
    public boolean keepScrollPosition = true;
    /**
     * Written by updateScale(false) and updateDate, and restored by updateScale(true) in scroll
     * mode; 0 means nothing has been saved yet.
     */
    private float savedMinuteSpace;  // 保存通道縮放比例

    /**
     * Set to priceLevelY.get(2) in updatePriceScale. The rise and fall fills are clipped at this
     * y, and the price line changes colour where it crosses it.
     */
    private float baseY;  // 基準水平線y軸
    /**
     * Records which colour the previous segment used, so setDrawLine knows when the next segment
     * must be split at baseY.
     */
    private boolean aboveStart; // 前方點高於起始線
    private Paint volumePaint;
    private Paint macdLinePaint;
    private Paint difLinePaint;
    private String macdText;
    /**
     * Divisor for minuteSpace in scroll mode. setKCount changes it, but it takes effect only at
     * the next updateScale(false).
     */
    private float visibleCount;   // 顯示幾根
    /**
     * In mode 1 the rise and fall fills are not clipped at baseY, and the rise gradient starts at
     * the highest close.
     */
    private int trendMode;  // 0一般模式, 1累積模式
    /**
     * Filled by loadIcons; getBatteryBitmap indexes it directly by level.
     */
    private List<Bitmap> batteryIcons;  // 電量Bitmap, 0~8對應icon_battery0~8
    /**
     * Holds seven scaled icons. getStopwatchBitmap reads index level + 3, so levels -3 to 3 hit
     * the list.
     */
    private List<Bitmap> stopwatchIcons;  // 碼錶Bitmap, 對應ico_stopwatch1~7
    private Paint powerPaint;
    private Paint gridLinePaint;  // 延長底部橫線
    /**
     * These initializers run after the TrendGraph constructor returns, so they see the mContext it
     * set. The setters replace them, and because shaders are rebuilt every draw, a change shows on
     * the next frame.
     */
    private int riseGradientStart = ContextCompat.getColor(mContext, R.color.price_rise);
    private int riseGradientEnd = ContextCompat.getColor(mContext, R.color.price_shader_color2);
    private int fallenGradientStart = ContextCompat.getColor(mContext, R.color.price_shader_color2);
    private int fallenGradientEnd = ContextCompat.getColor(mContext, R.color.price_fallen);
    private float priceScale;  // 係數：[纵坐标值]*係數=[y軸點座標]
    private SparseArray<Float> priceLevelY = gridLineYs;  // 網格橫線Y值: the same object TrendGraph fills when it draws the grid
    /**
     * Indexed by minute offset divided by StateType in setDrawLine; clearDraw drops it.
     */
    private List<ItemPowerData> powerData; // 分能圖示資訊

    /**
     * Defaults to normal mode and 65 visible bars. All icons are decoded up front, so drawing
     * reuses the same bitmaps.
     */
    public PriceMacdView(Context context) {
        super(context);
        trendMode = 0;
        visibleCount = 65;

        batteryIcons = new ArrayList<>();
        stopwatchIcons = new ArrayList<>();
        initPaints();
    }

    /**
     * Builds each Paint once; the draw methods later change colour, shader, alpha or stroke width
     * on these objects at draw time.
     */
    private void initPaints() {
        if (useSoftwareLayer) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        powerPaint = new Paint();
        powerPaint.setAntiAlias(true);
        powerPaint.setDither(true);
        powerPaint.setTextAlign(Paint.Align.CENTER);
        // SRC_OVER blends normally, so the icons are composited over the line and fills drawn
        // before them.
        powerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        maxMinPaint = new Paint();
        maxMinPaint.setAntiAlias(true);
        maxMinPaint.setDither(true);
        maxMinPaint.setStyle(Paint.Style.STROKE);
        maxMinPaint.setStrokeWidth(ViewMetrics.dpToPx(mContext, 1));
        maxMinPaint.setTextSize(ViewMetrics.dpToPx(mContext, textSize));

        riseFillPaint = new Paint();
        riseFillPaint.setAntiAlias(true);
        riseFillPaint.setDither(true);
        riseFillPaint.setStyle(Paint.Style.FILL);
        riseFillPaint.setColor(ContextCompat.getColor(mContext, R.color.price_rise));

        riseLinePaint = new Paint();
        riseLinePaint.setAntiAlias(true);
        riseLinePaint.setStyle(Paint.Style.FILL);
        riseLinePaint.setStrokeWidth(3f);
        riseLinePaint.setStrokeCap(Paint.Cap.ROUND);
        riseLinePaint.setColor(ContextCompat.getColor(mContext, R.color.price_rise));

        fallenFillPaint = new Paint();
        fallenFillPaint.setAntiAlias(true);
        fallenFillPaint.setDither(true);
        fallenFillPaint.setStyle(Paint.Style.FILL);
        fallenFillPaint.setColor(ContextCompat.getColor(mContext, R.color.price_fallen));

        fallenLinePaint = new Paint();
        fallenLinePaint.setAntiAlias(true);
        fallenLinePaint.setStyle(Paint.Style.FILL);
        fallenLinePaint.setStrokeWidth(3f);
        fallenLinePaint.setStrokeCap(Paint.Cap.ROUND);
        fallenLinePaint.setColor(ContextCompat.getColor(mContext, R.color.price_fallen));

        flatLinePaint = new Paint();
        flatLinePaint.setAntiAlias(true);
        flatLinePaint.setDither(true);
        flatLinePaint.setStyle(Paint.Style.FILL);
        flatLinePaint.setStrokeWidth(3f);
        flatLinePaint.setColor(ContextCompat.getColor(mContext, R.color.price_reference));

        lightPaint = new Paint();
        lightPaint.setAntiAlias(true);
        lightPaint.setStyle(Paint.Style.FILL);
        // A 20dp round-capped point with a blur radius of 25 produces the soft glow; setDrawLight
        // uses this paint only when useSoftwareLayer is true.
        lightPaint.setStrokeWidth(ViewMetrics.dpToPx(mContext, 20f));
        lightPaint.setColor(Color.WHITE);
        lightPaint.setStrokeCap(Paint.Cap.ROUND);
        lightPaint.setMaskFilter(new BlurMaskFilter(25, BlurMaskFilter.Blur.NORMAL));

        volumePaint = new Paint();
        volumePaint.setAntiAlias(true);
        volumePaint.setDither(true);
        volumePaint.setStyle(Paint.Style.FILL);
        volumePaint.setStrokeWidth(3f);

        macdPaint = new Paint();
        macdPaint.setAntiAlias(true);

        macdLinePaint = new Paint();
        macdLinePaint.setAntiAlias(true);
        macdLinePaint.setStrokeWidth(ViewMetrics.dpToPx(mContext, 1f));
        macdLinePaint.setColor(Color.YELLOW);

        difLinePaint = new Paint();
        difLinePaint.setAntiAlias(true);
        difLinePaint.setStrokeWidth(ViewMetrics.dpToPx(mContext, 1f));
        difLinePaint.setColor(ContextCompat.getColor(mContext, R.color.price_fallen));

        exceptionPaint = new Paint();
        exceptionPaint.setAntiAlias(true);
        // Uses 0.9 of 1dp, so the expected-value line is slightly thinner than the MACD and DIF
        // lines.
        exceptionPaint.setStrokeWidth(ViewMetrics.dpToPx(mContext, 1f) * 0.9f);
        exceptionPaint.setColor(ContextCompat.getColor(mContext, R.color.white));

        gridLinePaint = new Paint();
        gridLinePaint.setAntiAlias(true);
        // Its colour is set to grey only while setDrawLine draws the extended bottom line, and is
        // reset to transparent afterwards.
        gridLinePaint.setStrokeWidth(1f);

        // Decodes sixteen bitmaps (nine battery, seven stopwatch). It must run after the
        // constructor has created both lists.
        loadIcons();
    }

    /**
     * 繪製MACD柱及MACD、DIF線
     *
     * @param i 在畫面上第i個項目
     */
    private void drawMacd(Canvas g, int i, String macd_date, LinePoints linePoints, int index) {
        // 繪製MACD
        if (showMacd == false || itemMACD == null) {
            return;
        }

        // Reads the histogram value DIF-MACD. Keys longer than four characters (yyyyMM or
        // yyyyMMdd) are looked up by the key; shorter ones by the absolute item index rangeStart +
        // index. Float.valueOf throws on a non-numeric value, and trendDraw's catch then ends the
        // rest of the frame.
        float o = -1;
        if (macd_date.length() > 4) {
            o = Float.valueOf(itemMACD.getMapValue(macd_date, "DIF-MACD"));
        } else {
            o = Float.valueOf(itemMACD.getMapValue(rangeStart + index, "DIF-MACD"));
        }

        // The panel caption sits at the left margin, two digit heights below volumeBottom.
        g.drawText(macdText, leftRightMarge, volumeBottom + ViewMetrics.measureText(mContext, "0", textSize)[1] * 2, textPaint);

        // 绘图
        float startX = macdLeft + (float) barWidth * i; // 開始x
        float endX = macdLeft + (float) barWidth * i; // 結束x
        float startY = midLineY; // 開始y
        float endY = midLineY; // 結束y

        // The colour follows the sign: red above zero, price_fallen2 below, and white with no
        // height at exactly zero.
        if (o > 0) {
            macdPaint.setColor(Color.RED);
            if (o > 0) {
                endY = midLineY - o * (float) macdPosScale;
            } else {
                endY = midLineY - o * (float) macdNegScale;
            }
        } else if (o < 0) {
            macdPaint.setColor(ContextCompat.getColor(mContext, R.color.price_fallen2));
            if (o > 0) {
                endY = midLineY - o * (float) macdPosScale;
            } else {
                endY = midLineY - o * (float) macdNegScale;
            }
        } else {
            macdPaint.setColor(Color.WHITE);
            endY = midLineY;
        }

        macdPaint.setStrokeWidth(kColumnW);
        g.drawLine(startX, startY, endX, endY, macdPaint);

        // The MACD line value is looked up with the same key rule as the histogram.
        float macdVal = -1;
        if (macd_date.length() > 4) {
            // macd日時給年月
            macdVal = Float.valueOf(itemMACD.getMapValue(macd_date, "MACD"));
        } else {
            // macd日時給日
            macdVal = Float.valueOf(itemMACD.getMapValue(rangeStart + index, "MACD"));
        }

        // A (0,0) pair means no earlier MACD point in this pass, so the first bar only records its
        // position. Later bars draw a segment from the stored point and move it forward. The x
        // here comes from gridLeft and minuteSpace, not from macdLeft and barWidth as the bars do.
        if (linePoints.macdX == 0 && linePoints.macdY == 0) {
            linePoints.macdX = gridLeft + minuteSpace * i;
            if (macdVal > 0) {
                linePoints.macdY = midLineY - macdVal * (float) macdPosScale;
            } else {
                linePoints.macdY = midLineY - macdVal * (float) macdNegScale;
            }
        } else {
            float macdX = gridLeft + minuteSpace * i;
            float macdY = 0f;
            if (macdVal > 0) {
                macdY = midLineY - macdVal * (float) macdPosScale;
            } else {
                macdY = midLineY - macdVal * (float) macdNegScale;
            }
            g.drawLine(linePoints.macdX, linePoints.macdY, macdX, macdY, macdLinePaint);
            linePoints.macdX = macdX;
            linePoints.macdY = macdY;
        }

        // The DIF value reuses macdVal and is joined the same way, using its own stored point.
        if (macd_date.length() > 4) {
            // macd日時給年月
            macdVal = Float.valueOf(itemMACD.getMapValue(macd_date, "DIF"));
        } else {
            // macd日時給日
            macdVal = Float.valueOf(itemMACD.getMapValue(rangeStart + index, "DIF"));
        }

        if (linePoints.difX == 0 & linePoints.difY == 0) {
            linePoints.difX = gridLeft + minuteSpace * i;
            if (macdVal > 0) {
                linePoints.difY = midLineY - macdVal * (float) macdPosScale;
            } else {
                linePoints.difY = midLineY - macdVal * (float) macdNegScale;
            }
        } else {
            float difX = gridLeft + minuteSpace * i;
            float difY = 0f;
            if (macdVal > 0) {
                difY = midLineY - macdVal * (float) macdPosScale;
            } else {
                difY = midLineY - macdVal * (float) macdNegScale;
            }
            g.drawLine(linePoints.difX, linePoints.difY, difX, difY, difLinePaint);
            linePoints.difX = difX;
            linePoints.difY = difY;
        }
    }

    /**
     * Draws a time-axis label at absolute item index only where the period changes from the
     * previous item: the year for yyyyMM data, the year or month for yyyyMMdd, and the hour for
     * HHmm. Index 0 always gets a label because the previous value starts at -1 or null. x is
     * based on index - rangeStart.
     */
    private void drawDateLabel(Canvas g, int index, ItemOwlData dataPackage) {
        if (dataPackage.haveYear())
        {
            // Values that are not exactly six characters get no label. Dividing by 100 gives the
            // first four digits as the year; the remainder gives the last two as the month.
            if (dataPackage.getYear(index).length() != 6) {
                return;
            }
            int year = 0;
            int month = 0;
            int b_year = -1;
            int b_month = 0;

            year = Integer.valueOf(dataPackage.getYear(index)) / 100;
            month = Integer.valueOf(dataPackage.getYear(index)) % 100;
            if (index != 0)
            {
                b_year = Integer.valueOf(dataPackage.getYear(index - 1)) / 100;
                b_month = Integer.valueOf(dataPackage.getYear(index - 1)) % 100;
            }

            if (b_year == year) {
                return;
            }

            float xStart = timeAxisLeft + minuteSpace*(index - rangeStart);
            g.drawText(String.valueOf(year), xStart, timeAxisY, textPaint);
        }
        else
        {
            if (dataPackage.getDate(index).length() > 4) {
                if (dataPackage.getDate(index).length() != 8) {
                    return;
                }

                // 文字日期轉Calendar格式來處理
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
                // Both dates are parsed into Calendars so their months can be compared; if either
                // item fails to parse, no label is drawn.
                Calendar calendar = null;
                Calendar preCalendar = null;
                try {
                    calendar = Calendar.getInstance();
                    calendar.setTime(df.parse(dataPackage.getDate(index)));
                    if (index != 0)
                    {
                        preCalendar = Calendar.getInstance();
                        preCalendar.setTime(df.parse(dataPackage.getDate(index - 1)));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    return;
                }

                // Only the first item of each month is labelled. Calendar.MONTH is zero-based,
                // hence the +1 for display, and January shows the year instead of 1.
                if (preCalendar != null) {
                    if (preCalendar.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) {
                        return;
                    }
                }
                float xStart = timeAxisLeft + minuteSpace * (index - rangeStart);
                if (calendar.get(Calendar.MONTH) == Calendar.JANUARY) {
                    g.drawText(String.valueOf(calendar.get(Calendar.YEAR)), xStart, timeAxisY,textPaint);
                } else {
                    g.drawText(String.format("%d", calendar.get(Calendar.MONTH)+1), xStart, timeAxisY, textPaint);
                }
            } else {
                // In the HHmm branch the hour is value / 100; for example, 1035 gives hour 10.
                int hour = 0;
                int b_hour = -1;
                hour = Integer.valueOf(dataPackage.getDate(index)) / 100;
                if (index != 0)
                {
                    b_hour = Integer.valueOf(dataPackage.getDate(index - 1)) / 100;
                }

                if (b_hour == hour)
                {
                    return;
                }
                float xStart = 0;
                // When scrolling, labels follow item positions. Otherwise the label sits at the
                // hour's minute offset from 09:00; for example, hour 10 gives 600 - 540 = 60 slots
                // from timeAxisLeft.
                if(haveScroll){
                    xStart = timeAxisLeft + minuteSpace*(index - rangeStart);
                }else
                {
                    int minuteIndex = hour * 60 + 0 - 540;
                    xStart = timeAxisLeft + minuteSpace * minuteIndex;
                }
                g.drawText(String.format("%02d", hour), xStart, timeAxisY, textPaint);
            }
        }
    }

    /**
     * Returns the on-screen position i, from startIndex to showItemCount inclusive, whose x is
     * closest to focusLineX. Returns -1 if focusLineX lies outside 0..viewX or the range is empty.
     * Ties keep the earlier item because the test is strictly less-than. The x mapping matches
     * setDrawLine, so the focus snaps to a drawn point.
     */
    private int findFocusIndex(int startIndex) {
        float smallDis = Float.MAX_VALUE;
        int index = -1;
        if (focusLineX < 0 || focusLineX > viewX) {
            // 如果x在螢幕範圍外, 就不判斷
            return index;
        }
        for (int i = startIndex; i <= showItemCount; i++) {
            ArrayList<String> item = itemData.getPosition(rangeStart + i);
            float x;
            String dateSequence = itemData.getDate(item);

            if(dateSequence.length() > 4 || haveScroll) {
                // 日期是yyyyMMdd或是有拖曳的話
                x = gridLeft + minuteSpace * i + kColumnW/2;
            } else
            {
                int minuteSequence = Integer.valueOf(dateSequence);
                // Converts to minutes since 09:00. For example, 1330 gives 13 * 60 + 30 - 540 =
                // 270, which lands at 270 * minuteSpace, the full width that updateScale divides
                // into 270 when not scrolling.
                int minuteIndex = minuteSequence / 100 * 60 + minuteSequence % 100 - 540;
                x = gridLeft + minuteSpace * minuteIndex;
            }

            float dis2 = Math.abs(x - focusLineX);
            if (dis2 < smallDis) {
                smallDis = dis2;
                index = i;
            }
        }

        return index;
    }

    /**
     * 從資源取得圖檔並縮放
     *
     * @param drawResourceId 圖檔資源id
     * @return bitmap
     */
    private Bitmap loadScaledBitmap(int drawResourceId) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawResourceId);
        // Scaling is uniform and depends only on source width. Battery icons come out 1.5 * 6dp =
        // 9dp wide and others 3 * 6dp = 18dp wide, with height following the aspect ratio.
        float targetHeight = ViewMetrics.dpToPx(mContext, 6);
        // Treats any resource id numerically between icon_battery0 and icon_battery8 as a battery
        // icon.
        boolean isMaybeBattery = R.mipmap.icon_battery0 <= drawResourceId && drawResourceId <= R.mipmap.icon_battery8;  // 要放的可能是電量條
        float ratio = (isMaybeBattery? 1.5f : 3) * targetHeight / bitmap.getWidth();  // 電量條用1.5倍, 其他用3倍
        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);  // 參數1=x軸縮放倍率, 參數2=y軸
        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);  // 第二個參數0, 0是要截取圖片的(x,y)坐标, 第3,4個參數是要截取圖片的寬高
        // The decoded original is recycled once the scaled copy has been made from it.
        bitmap.recycle();  // 釋放原始Bitmap
        return scaled;
    }

    /**
     * Recomputes minuteSpace, kColumnW, showItemCount and maxX from the view width and item count.
     * In scroll mode, useMinSpace false derives spacing from visibleCount and saves it, while true
     * restores the saved spacing. Without scrolling the width is always cut into 270 minute slots;
     * for example, 960px of plot width gives 960 / 65 ≈ 14.8px per bar, or 960 / 270 ≈ 3.6px per
     * minute.
     */
    private void updateScale(boolean useMinSpace) {
        // 依可視寬度計算每根間距
        if (haveScroll) {
            if (useMinSpace == false) {
                // 依顯示根數設定minuteSpace長度
                minuteSpace = (realViewX - leftRightMarge - priceLabelWidth) / visibleCount;
                savedMinuteSpace = minuteSpace;
            } else {
                if(savedMinuteSpace != 0 && minuteSpace != savedMinuteSpace)
                {
                    minuteSpace = savedMinuteSpace;
                }
            }
        } else {
            minuteSpace = (realViewX - leftRightMarge - priceLabelWidth) / (float) 270;
        }

        /** 一般K线寬 */
        kColumnW = minuteSpace - minuteSpace / 3.0f;
        // In priceMode 1 the count is how many slots fit in the area chosen by displayMode, and
        // other displayMode values leave it unchanged. Other price modes use every item, ending at
        // getCount() - 1.
        if (priceMode == 1) {
            if (displayMode == -1) {
                showItemCount = (int) ((priceLabelX - leftRightMarge) / minuteSpace);
            }
            if (displayMode == 1) {
                showItemCount = (int) ((realViewX - priceAxisX) / minuteSpace);
            }
            if (displayMode == 0) {
                showItemCount = (int) ((priceLabelX - leftRightMarge) / minuteSpace);
            }
        } else {
            showItemCount = (int) (itemData.getCount() - 1);
        }

        // maxX is the negative total content width; for example, 200 items at 10px give -2000. On
        // the first computation (maxX 0) translateX is also set to it, and setItemOwlData zeroes
        // maxX to force this again.
        if (maxX == 0) {
            maxX = (itemData.getCount() * minuteSpace) * -1;
            translateX = maxX;
        } else {
            maxX = (itemData.getCount() * minuteSpace) * -1;
        }
    }

    /**
     * Order matters: a battery icon's list index equals its numeric suffix (0 to 8), and a
     * stopwatch icon's index is its suffix minus 1.
     */
    private void loadIcons() {
        batteryIcons.add(loadScaledBitmap(R.mipmap.icon_battery0));
        batteryIcons.add(loadScaledBitmap(R.mipmap.icon_battery1));
        batteryIcons.add(loadScaledBitmap(R.mipmap.icon_battery2));
        batteryIcons.add(loadScaledBitmap(R.mipmap.icon_battery3));
        batteryIcons.add(loadScaledBitmap(R.mipmap.icon_battery4));
        batteryIcons.add(loadScaledBitmap(R.mipmap.icon_battery5));
        batteryIcons.add(loadScaledBitmap(R.mipmap.icon_battery6));
        batteryIcons.add(loadScaledBitmap(R.mipmap.icon_battery7));
        batteryIcons.add(loadScaledBitmap(R.mipmap.icon_battery8));

        stopwatchIcons.add(loadScaledBitmap(R.mipmap.ico_stopwatch1));
        stopwatchIcons.add(loadScaledBitmap(R.mipmap.ico_stopwatch2));
        stopwatchIcons.add(loadScaledBitmap(R.mipmap.ico_stopwatch3));
        stopwatchIcons.add(loadScaledBitmap(R.mipmap.ico_stopwatch4));
        stopwatchIcons.add(loadScaledBitmap(R.mipmap.ico_stopwatch5));
        stopwatchIcons.add(loadScaledBitmap(R.mipmap.ico_stopwatch6));
        stopwatchIcons.add(loadScaledBitmap(R.mipmap.ico_stopwatch7));
    }

    /**
     * Merges intraday HHmm bars into bundleMinutes-wide buckets, producing a new ItemOwlData with
     * date, open, high, low, close and volume columns. Item 0 seeds the running bar, and
     * aggregateBars folds in the rest. Returns null when there is no itemData.
     */
    private ItemOwlData buildAggregatedData(int bundleMinutes) {
        if (itemData == null) {
            return null;
        }

        int bundleIndex = 0;
        ItemOwlData bundledData = new ItemOwlData();
        bundledData.addTitle("日期");
        bundledData.addTitle("開盤價");
        bundledData.addTitle("最高價");
        bundledData.addTitle("最低價");
        bundledData.addTitle("收盤價");
        bundledData.addTitle("成交量");

        String date = itemData.getDate(0);
        float itemOpen = itemData.getOpen(0);
        float itemHeight = itemData.getHeight(0);
        float itemLow = itemData.getLow(0);
        float itemClose = itemData.getClose(0);
        long itemAmount = itemData.getAmount(0);
        // Converts to minutes since midnight; for example, 0931 gives 9 * 60 + 31 = 571.
        int minuteSequence = Integer.valueOf(date) / 100 * 60 + Integer.valueOf(date) % 100;
        bundleIndex = 1;

        ItemOwlData owlData = aggregateBars(bundleMinutes, minuteSequence, itemOpen, itemHeight, itemLow, itemClose, itemAmount, bundleIndex, bundledData);

        return owlData;
    }

    /**
     * Draws expectedData closes as a thin white line, using the same x and y mapping as
     * setDrawLine2, and updates maxMin from those closes when enabled.
     */
    private void setDrawExceptionValue(Canvas g) {
        int startIndex = 0;
        if (rangeStart + showItemCount > expectedData.getCount() - 1) {
            if (haveScroll == true && rangeStart > 0) {
                startIndex = (expectedData.getCount() - 1) - (rangeStart + showItemCount);
            } else {
                startIndex = 0;
            }
        } else {
            startIndex = 0;
        }

        float p_x = 0;
        float p_y = 0;

        for (int i = startIndex; i <= showItemCount; i++) {
            float x = 0;
            float y = 0;

            ArrayList<String> item = expectedData.getPosition(rangeStart + i);
            // Drawing stops at the first null position, so a shorter expected series ends the line
            // there.
            if (item == null) {
                break;
            }
            String dateSequence = expectedData.getDate(item);

            if (dateSequence.length() > 4 || haveScroll) {
                // 日期是yyyyMMdd或是有拖曳的話
                x = i;
            } else
            {
                int minuteSequence = Integer.valueOf(dateSequence);
                x = minuteSequence / 100 * 60 + minuteSequence % 100 - 540;
            }

            float dc = (float) (expectedData.getClose(item) - lowPrice) * 100;
            // A point with a close below lowPrice is not drawn and does not move the stored point,
            // so the next visible point joins across the gap.
            if (dc >= 0) {
                // (0,0) means no previous point; the first point starts a fresh maxMin and draws a
                // zero-length line.
                if (p_x != 0 || p_y != 0) {
                    x = gridLeft + minuteSpace * x + kColumnW/2;
                    y = priceLevelY.get(0) - dc * priceScale;

                    g.drawLine(p_x, p_y, x, y, exceptionPaint);

                    if (maxMinEnabled == true) {
                        if (maxMin.maxPrice < expectedData.getClose(item)) {
                            maxMin.maxPrice = expectedData.getClose(item);
                            maxMin.maxPriceX = x;
                            maxMin.maxPriceY = y;
                        }
                        if (expectedData.getClose(item) < maxMin.minPrice) {
                            maxMin.minPrice = expectedData.getClose(item);
                            maxMin.minPriceX = x;
                            maxMin.minPriceY = y;
                        }
                    }
                } else {
                    x = gridLeft + minuteSpace * x + kColumnW/2;
                    y = priceLevelY.get(0) - dc * priceScale;

                    maxMin = new MaxMinReg();
                    maxMin.maxPrice = expectedData.getClose(item);
                    maxMin.minPrice = expectedData.getClose(item);
                    maxMin.maxPriceX = x;
                    maxMin.maxPriceY = y;
                    maxMin.minPriceX = x;
                    maxMin.minPriceY = y;

                    g.drawLine(x, y, x, y, exceptionPaint);
                }
                p_x = x;
                p_y = y;
            }

            // Passes expectedData to drawDateLabel, so the labels follow the expected series
            // rather than itemData.
            if (showTimeAxis) {
                drawDateLabel(g, rangeStart + i, expectedData);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setDrawFallen(Canvas g) {
        // 跌下方背景
        // 第一次畫到底部參考線
        Path bottomWallPath = new Path();
        // bottomWallPath covers the band from the top grid line down to baseY. Subtracting it
        // leaves only the part of the fall fill below baseY. In cumulative mode the wall has no
        // area, so nothing is removed.
        bottomWallPath.moveTo(gridLeft, priceLevelY.get(priceLevelCount - 1));
        bottomWallPath.lineTo(viewX, priceLevelY.get(priceLevelCount - 1));
        if (trendMode == 1) {
            // 累積模式不補底部邊線
        } else {
            // 一般模式補上底部邊線
            bottomWallPath.lineTo(viewX, baseY);
            bottomWallPath.lineTo(gridLeft, baseY);
        }
        bottomWallPath.close();

        // fallenPath runs from the top grid line at the first point, to the first close's height
        // at gridLeft, along every close, and back up to the top line. It encloses the region
        // between the price line and the top.
        Path fallenPath = new Path();
        int startIndex = 0;
        if (rangeStart + showItemCount > itemData.getCount() - 1) {
            startIndex = (itemData.getCount() - 1) - (rangeStart + showItemCount);
        } else {
            startIndex = 0;
        }

        // When scrolling with fewer items than slots, showItemCount is clamped to the last item.
        // This writes the shared field, so drawers later in the same frame see the clamped value.
        if (showItemCount > itemData.getCount() - 1 && haveScroll) {
            showItemCount = itemData.getCount() - 1;
            startIndex = 0;
        }

        float endX = 0f;
        float startX = 0f;
        for (int i = startIndex; i <= showItemCount; i++) {
            ArrayList<String> item = itemData.getPosition(rangeStart + i);
            String dateSequence = itemData.getDate(item);

            if (dateSequence.length() > 4 || haveScroll) {
                // 日期是yyyyMMdd或是有拖曳的話
                endX = gridLeft + minuteSpace * i + kColumnW/2;
            } else {
                int minuteIndex = Integer.valueOf(dateSequence);
                endX = minuteIndex / 100 * 60 + minuteIndex % 100 - 540;
                endX = gridLeft + minuteSpace * endX;
            }

            if (startX == 0f) {
                fallenPath.moveTo(endX, priceLevelY.get(priceLevelCount - 1));
                startX = gridLeft + minuteSpace * 0;
                fallenPath.lineTo(startX, priceLevelY.get(0) - (itemData.getClose(item) - lowPrice) * 100 * priceScale);
                startX = endX;
            }

            float dc = (float) (itemData.getClose(item) - lowPrice) * 100;
            fallenPath.lineTo(endX, priceLevelY.get(0) - dc * priceScale);
        }

        fallenPath.lineTo(endX, priceLevelY.get(priceLevelCount - 1));
        fallenPath.close();

        // Path.op exists only from API 19; on older devices the fill is not clipped at baseY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            fallenPath.op(bottomWallPath, Path.Op.DIFFERENCE);
        }

        // The gradient runs vertically from the top grid line to the bottom one and is clamped
        // beyond them. Alpha 204 (about 80% opaque) is set after the shader.
        Shader mShader = new LinearGradient(gridLeft, priceLevelY.get(priceLevelCount - 1), gridLeft, priceLevelY.get(0), new int[]{fallenGradientStart, fallenGradientEnd}, null, Shader.TileMode.CLAMP);  // 一个材质,打造出一个线性梯度沿著一条线。
        fallenFillPaint.setShader(mShader);
        fallenFillPaint.setAlpha(204);
        g.drawPath(fallenPath, fallenFillPaint);  // 填充path , 如果要画出path的边界线 , 需要设置画笔的为Paint.Style.STROKE(设置画笔为空心)
    }

    /**
     * Does nothing unless arrowsEnabled is true. Arrow icons are decoded on every call at
     * inSampleSize 2 (half width and height) and placed at the close of each index. The up icon's
     * top sits 1.8 icon heights below the point; the down icon's top sits 0.2 heights above it.
     */
    private void setDrawInOutArraw(Canvas g) {
        if (arrowsEnabled == false) return;
        if (upArrowIndex != -1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = 2;
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ico_arrow_up, options);
            float endX = 0f;  // 绘制x
            float endY = 0f;

            float startX = 0f;

            float dc = (float) (itemData.getClose(upArrowIndex) - lowPrice) * 100;

            // 繪製x軸
            String dateSequence = itemData.getDate(upArrowIndex);

            if (dateSequence.length() > 4 || haveScroll) {
                // 日期是yyyyMMdd或是有拖曳的話
                endX = 0;
            } else {
                // 以09:00為起點換算分鐘位置
                int minuteSequence = Integer.valueOf(dateSequence);
                // Gives the offset from 09:00; for example, 0905 gives 545 - 540 = 5 slots from
                // gridLeft.
                int minuteIndex = minuteSequence / 100 * 60 + minuteSequence % 100 - 540;
                endX = gridLeft + minuteSpace * minuteIndex;
            }

            startX = endX - bitmap.getWidth() / 2f;
            endY = priceLevelY.get(0) - dc * priceScale + bitmap.getHeight() * 1.8f;
            g.drawBitmap(bitmap, startX, endY, null);
        }

        if (downArrowIndex != -1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = 2;
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ico_arrow_down, options);
            float endX = 0f;  // 绘制x
            float endY = 0f;

            float startX = 0f;

            float dc = (float) (itemData.getClose(downArrowIndex) - lowPrice) * 100;

            // 繪製x軸
            String dateSequence = itemData.getDate(downArrowIndex);

            if (dateSequence.length() > 4 || haveScroll) {
                // 日期是yyyyMMdd或是有拖曳的話
                endX = 0;
            } else {
                // 以09:00為起點換算分鐘位置
                int minuteIndex = Integer.valueOf(dateSequence);
                int minuteSequence = minuteIndex / 100 * 60 + minuteIndex % 100 - 540;
                endX = gridLeft + minuteSpace * minuteSequence;
            }

            startX = endX - bitmap.getWidth() / 2f;
            endY = priceLevelY.get(0) - dc * priceScale - bitmap.getHeight() * 0.2f;
            g.drawBitmap(bitmap, startX, endY, null);
        }
    }

    /**
     * Draws the glow only when both the software layer and lightEnabled are on, and only on
     * alternate calls because lightOn flips each time; repeated redraws make it blink.
     */
    private void setDrawLight(Canvas g) {
        if (useSoftwareLayer == true && lightEnabled == true) {
            if (lightOn == true) {
                g.drawPoint(lightX, lightY, lightPaint);
                lightOn = false;
            } else {
                lightOn = true;
            }
        }
    }

    /**
     * Draws the close-price line segment by segment, coloured by side of startPrice and split at
     * baseY where it crosses. Along the way it gathers the focus point, the power icons and the
     * glow position. Icons, max/min labels and crosshair info are drawn after the loop so they sit
     * on top of the line. The focused item, or null, is reported to focusListener.
     */
    private void setDrawLine(Canvas g) {

        // 畫線圖
        float startX = 0f;
        float startY = 0f;
        float endX = 0f;  // 绘制x
        float endY = 0f;  // 绘制y
        // dataPackage and itemData refer to the same object throughout this method.
        ItemOwlData dataPackage = itemData;
        ArrayList<Float> focusPoints = new ArrayList<>();  // 收集要另外劃交叉線的座標值
        ArrayList<ItemPowerBar> batteryAndStopwatches = new ArrayList<>();  // 收集要另外劃battery和stopwatch的資料
        int intervalMinute = 0;
        // 如果最後一個項目才開始顯示
        if (rangeStart + showItemCount > itemData.getCount() - 1) {
            intervalMinute = (itemData.getCount() - 1) - (rangeStart + showItemCount);
        } else {
            intervalMinute = 0;
        }

        if (showItemCount > itemData.getCount() - 1 && haveScroll) {
            showItemCount = itemData.getCount() - 1;
            intervalMinute = 0;
        }
        // Uses the clamped range, so the focus index is a position the loop will visit.
        int focusIndex = findFocusIndex(intervalMinute);

        ArrayList<String> focusItem = null;
        boolean hasFocus = false;

        ItemPowerData pre_item = null;  // 前方項目
        for (int i = intervalMinute; i <= showItemCount; i++) {
            ArrayList<String> item = dataPackage.getPosition(rangeStart + i);
            float dc = (float) (itemData.getClose(item) - lowPrice) * 100;
            // Position 0 seeds the line: it draws a start dot, creates a fresh maxMin and sets the
            // initial aboveStart.
            if (i == 0) {
                // 起點點
                String dateSequence = itemData.getDate(item);
                int minuteIndex = 0;
                if (dateSequence.length() > 4 || haveScroll) {
                    // 日期是yyyyMMdd或是有拖曳的話
                    endX = gridLeft + minuteSpace * i + kColumnW/2;
                } else {
                    minuteIndex = Integer.valueOf(dateSequence);
                    minuteIndex = minuteIndex / 100 * 60 + minuteIndex % 100 - 540;
                    endX = gridLeft + minuteSpace * minuteIndex;
                }
                endY = priceLevelY.get(0) - dc * priceScale;
                // A close equal to startPrice counts as above.
                if (itemData.getClose(item) >= startPrice)
                {
                    aboveStart = true;
                } else {
                    aboveStart = false;
                }

                maxMin = new MaxMinReg();
                maxMin.maxPrice = itemData.getClose(item);
                maxMin.minPrice = itemData.getClose(item);
                maxMin.maxPriceX = endX;
                maxMin.maxPriceY = endY;
                maxMin.minPriceX = endX;
                maxMin.minPriceY = endY;

                // 起點線
                startX = endX;
                // startY works out to the same y as endY, so the start segment is a single dot
                // coloured by side.
                startY = priceLevelY.get(0) - (itemData.getClose(item) - lowPrice) * 100 * priceScale;

                if (itemData.getClose(item) >= startPrice) {
                    g.drawLine(startX, startY, endX, endY, riseLinePaint);
                } else {
                    g.drawLine(startX, startY, endX, endY, fallenLinePaint);
                }

                //##############畫十字線##############//
                if (showPower || showCross) {
                    if (focusIndex == i) {
                        setDrawFocusLine(g, endX);
                        if (showCross || showPower) {
                            focusPoints.add(endX);
                            focusPoints.add(endY);
                            if (focusListener != null) {
                                focusListener.onFocusData(item);
                            }

                            hasFocus = true;
                            focusItem = item;
                        }
                    }
                }

                // 分能圖
                if (showPower) {
                    if (powerData != null && powerData.size() > 0) {
                        int padding = DeviceUtils.dpToPx(10, mContext);
                        // In date or scroll mode minuteIndex stays 0, so the first icon pair comes
                        // from powerData entry 0. In intraday mode it is the minute offset divided
                        // by StateType; for example, 30 / 5 = 6.
                        int itemIndex = minuteIndex / StateType;
                        ItemPowerData current_item = powerData.get(itemIndex);
                        if (current_item != null) {
                            Bitmap battery = getBatteryBitmap(Integer.valueOf(current_item.battery));
                            Bitmap stopwatch = getStopwatchBitmap(Integer.valueOf(current_item.codeTable));
                            float batteryY = endY - battery.getHeight() - padding;
                            float stopwatchY = endY + padding;
                            if (batteryY < priceLevelY.get(4)) {
                                // 上方空間不足, 改放下方
                                batteryY = stopwatchY;
                                stopwatchY = stopwatchY + battery.getHeight() + padding * 2;
                            } else if (stopwatchY + stopwatch.getHeight() > priceLevelY.get(0)) {
                                stopwatchY = endY - padding - stopwatch.getHeight();
                                batteryY = stopwatchY - padding * 2 - battery.getHeight();
                            }

                            ItemPowerBar batteryAndStopwatch = new ItemPowerBar();
                            batteryAndStopwatch.battery.bitmap = battery;
                            batteryAndStopwatch.battery.x = endX - battery.getWidth() / 2;
                            batteryAndStopwatch.battery.y = batteryY;
                            batteryAndStopwatch.pointer.bitmap = stopwatch;
                            batteryAndStopwatch.pointer.x = endX - stopwatch.getWidth() / 2;
                            batteryAndStopwatch.pointer.y = stopwatchY;
                            batteryAndStopwatches.add(batteryAndStopwatch);
                            pre_item = current_item;
                        }
                    }
                }

                if (showPower || showCross) {
                    if (hasFocus && focusItem != null && focusPoints.size() >= 2) {
                        drawCrossInfo(g, dataPackage, focusPoints, focusItem);
                    }
                }

                startX = endX;
                startY = endY;
            } else {
                // 後續資料點
                String dateSequence = itemData.getDate(item);
                int minuteIndex = 0;
                if (dateSequence.length() > 4 || haveScroll) {
                    // 日期是yyyyMMdd或是有拖曳的話
                    endX = gridLeft + minuteSpace * i + kColumnW/2;
                } else {
                    minuteIndex = Integer.valueOf(dateSequence);
                    minuteIndex = minuteIndex / 100 * 60 + minuteIndex % 100 - 540;
                    endX = gridLeft + minuteSpace * minuteIndex;
                }

                endY = priceLevelY.get(0) - dc * priceScale;

                //##############畫漲跌線##############//

                if (itemData.getClose(item) == startPrice && startY == endY) {
                    g.drawLine(startX, startY, endX, endY, flatLinePaint);
                } else if (itemData.getClose(item) >= startPrice) {
                    // Rising side: if the previous segment was below, this segment is cut where it
                    // meets baseY, the first part in fall colour and the rest in rise colour. For
                    // example, startY 300, endY 200 and baseY 250 give a halfway cut at crossX =
                    // startX + (endX - startX) * 0.5.
                    if (aboveStart) {
                        g.drawLine(startX, startY, endX, endY, riseLinePaint);
                    } else {
                        float detY = (priceLevelY.get(0) - dc * priceScale) - startY;
                        float crossY = baseY;
                        float detX = (endX - startX) * (crossY - startY) / detY;
                        float crossX = startX + detX;

                        g.drawLine(startX, startY, crossX, crossY, fallenLinePaint);
                        g.drawLine(crossX, crossY, endX, endY, riseLinePaint);
                        aboveStart = true;
                    }

                    // Extremes take the item's high and low prices but the close's coordinates;
                    // the <= lets a later equal extreme take over the position.
                    if (maxMinEnabled == true) {
                        if (maxMin.maxPrice <= itemData.getHeight(item)) {
                            maxMin.maxPrice = itemData.getHeight(item);
                            maxMin.maxPriceX = endX;
                            maxMin.maxPriceY = endY;
                        }

                        if (itemData.getLow(item) <= maxMin.minPrice) {
                            maxMin.minPrice = itemData.getLow(item);
                            maxMin.minPriceX = endX;
                            maxMin.minPriceY = endY;
                        }
                    }

                } else {
                    // Mirrors the rising case: a segment leaving the upper side is split at baseY,
                    // rise colour first and then fall colour.
                    if (aboveStart) {
                        float detY = startY - (priceLevelY.get(0) - dc * priceScale);
                        float crossY = baseY;
                        float detX = (endX - startX) * (startY - crossY) / detY;
                        float crossX = startX + detX;

                        g.drawLine(startX, startY, crossX, crossY, riseLinePaint);
                        g.drawLine(crossX, crossY, endX, endY, fallenLinePaint);
                        aboveStart = false;
                    } else {
                        g.drawLine(startX, startY, endX, endY, fallenLinePaint);
                    }
                    if (maxMinEnabled == true) {
                        if (maxMin.maxPrice <= itemData.getHeight(item)) {
                            maxMin.maxPrice = itemData.getHeight(item);
                            maxMin.maxPriceX = endX;
                            maxMin.maxPriceY = endY;
                        }

                        if (itemData.getLow(item) <= maxMin.minPrice) {
                            maxMin.minPrice = itemData.getLow(item);
                            maxMin.minPriceX = endX;
                            maxMin.minPriceY = endY;
                        }
                    }
                }

                if (showPower || showCross) {
                    if (focusIndex == i) {
                        setDrawFocusLine(g, endX);
                        if (showCross || showPower) {
                            focusPoints.add(endX);
                            focusPoints.add(endY);
                            if (focusListener != null) {
                                focusListener.onFocusData(item);
                            }
                            hasFocus = true;
                            focusItem = item;
                        }
                    }
                }

                // 分能圖
                if (showPower) {
                    if (powerData != null && powerData.size() > 0) {
                        // After position 0, icons are considered only on bucket boundaries (a
                        // minute offset that is a multiple of StateType) or at the last point. In
                        // date or scroll mode minuteIndex is 0, so every point qualifies.
                        if (minuteIndex % StateType == 0 || i == showItemCount) {
                            int padding = DeviceUtils.dpToPx(10, mContext);
                            int itemIndex = minuteIndex / StateType;

                            // An index past the end is pulled back to the last entry; for example,
                            // with 60 entries, index 61 uses entry 59.
                            if (powerData.size() <= itemIndex) {
                                // 修正超出數量
                                itemIndex = powerData.size() - 1;
                            }
                            if (powerData.size() > itemIndex) {
                                ItemPowerData current_item = powerData.get(itemIndex);
                                if (current_item != null) {
                                    // A pair is added only when battery or codeTable differs from
                                    // the last pair added, so a run of the same state draws once.
                                    if (pre_item == null || !current_item.battery.equals(pre_item.battery) || !current_item.codeTable.equals(pre_item.codeTable)) {
                                        Bitmap battery = getBatteryBitmap(Integer.valueOf(current_item.battery));
                                        Bitmap stopwatch = getStopwatchBitmap(Integer.valueOf(current_item.codeTable));
                                        float batteryY = endY - battery.getHeight() - padding;
                                        float stopwatchY = endY + padding;
                                        if (batteryY < priceLevelY.get(4)) {
                                            // 上方空間不足, 改放下方
                                            batteryY = stopwatchY;
                                            stopwatchY = stopwatchY + battery.getHeight() + padding * 2;
                                        } else if (stopwatchY + stopwatch.getHeight() > priceLevelY.get(0)) {
                                            stopwatchY = endY - padding - stopwatch.getHeight();
                                            batteryY = stopwatchY - padding * 2 - battery.getHeight();
                                        }

                                        ItemPowerBar batteryAndStopwatch = new ItemPowerBar();
                                        batteryAndStopwatch.battery.bitmap = battery;
                                        batteryAndStopwatch.battery.x = endX - battery.getWidth() / 2;
                                        batteryAndStopwatch.battery.y = batteryY;
                                        batteryAndStopwatch.pointer.bitmap = stopwatch;
                                        batteryAndStopwatch.pointer.x = endX - stopwatch.getWidth() / 2;
                                        batteryAndStopwatch.pointer.y = stopwatchY;
                                        batteryAndStopwatches.add(batteryAndStopwatch);
                                        pre_item = current_item;
                                    }
                                }
                            }
                        }
                    }
                }

                // 呼吸燈
                if (i == showItemCount) {
                    // The last point becomes the glow position that setDrawLight uses later in the
                    // same frame.
                    lightX = endX;
                    lightY = endY;
                }

                startX = endX;
                startY = endY;
            }
        }

        // Sends null when no point was focused this frame.
        if (hasFocus == false && focusListener != null) {
            focusListener.onFocusData(null);
        }

        if (maxMinEnabled == true) {
            setDrawMaxMin(g);
        }

        // 分能圖
        if (showPower) {
            if (batteryAndStopwatches.size() > 0) {
                for (ItemPowerBar batteryAndStopwatch : batteryAndStopwatches) {
                    g.drawBitmap(batteryAndStopwatch.battery.bitmap, batteryAndStopwatch.battery.x, batteryAndStopwatch.battery.y, powerPaint);
                    g.drawBitmap(batteryAndStopwatch.pointer.bitmap, batteryAndStopwatch.pointer.x, batteryAndStopwatch.pointer.y, powerPaint);
                }
            }
        }

        // 十字線
        if (showPower || showCross) {
            if (hasFocus && focusItem != null && focusPoints.size() >= 2) {
                drawCrossInfo(g, dataPackage, focusPoints, focusItem);
            }
        }

        // 延長底部橫線
        if (showPower) {
            // Grey is used only for this line along the bottom grid level out to priceLabelX;
            // between uses the paint is left transparent.
            gridLinePaint.setColor(Color.GRAY); // 灰色
            g.drawLine(0, priceLevelY.get(0), priceLabelX, priceLevelY.get(0), gridLinePaint);  //横线
            gridLinePaint.setColor(Color.TRANSPARENT);
        }
    }

    /**
     * Draws the close line in rise colour only, plus volume bars, time labels and the MACD panel,
     * for priceMode 1. endX starts as a slot number (position or minute offset) and becomes a
     * pixel x only when the close is at or above lowPrice.
     */
    private void setDrawLine2(Canvas g) {
        // 畫價格線、成交量柱及MACD

        float startX = 0;
        float startY = 0;
        float endX = 0f;  // 绘制x
        float endY = 0f;  // 绘制y
        LinePoints macdLinePoints = new LinePoints();
        int startIndex = 0;
        if (rangeStart + showItemCount > itemData.getCount() - 1) {
            if (haveScroll == true && rangeStart > 0) {
                startIndex = (itemData.getCount() - 1) - (rangeStart + showItemCount);
            } else {
                startIndex = 0;
            }
        } else {
            startIndex = 0;
        }

        for (int i = startIndex; i <= showItemCount; i++) {
            ArrayList<String> item = itemData.getPosition(rangeStart + i);
            // Stops at the first null position.
            if (item == null) {
                break;
            }
            String dateSequence = itemData.getDate(item);

            if (dateSequence.length() > 4 || haveScroll) {
                // 日期是yyyyMMdd或是有拖曳的話
                endX = i;
            } else {
                int minuteIndex = Integer.valueOf(dateSequence);
                endX = minuteIndex / 100 * 60 + minuteIndex % 100 - 540;
            }

            float dc = (float) (itemData.getClose(item) - lowPrice) * 100;
            if (dc >= 0) {
                // (0,0) means no previous point. The first point starts maxMin and draws a
                // horizontal lead-in from gridLeft at its own close height.
                if (startX != 0 || startY != 0) {
                    endX = gridLeft + minuteSpace * endX + kColumnW/2;
                    endY = priceLevelY.get(0) - dc * priceScale;

                    g.drawLine(startX, startY, endX, endY, riseLinePaint);

                    if (maxMinEnabled == true) {
                        if (maxMin.maxPrice < itemData.getClose(item)) {
                            maxMin.maxPrice = itemData.getClose(item);
                            maxMin.maxPriceX = endX;
                            maxMin.maxPriceY = endY;
                        }
                        if (itemData.getClose(item) < maxMin.minPrice) {
                            maxMin.minPrice = itemData.getClose(item);
                            maxMin.minPriceX = endX;
                            maxMin.minPriceY = endY;
                        }
                    }
                } else {
                    endX = gridLeft + minuteSpace * endX + kColumnW/2;
                    endY = priceLevelY.get(0) - dc * priceScale;

                    maxMin = new MaxMinReg();
                    maxMin.maxPrice = itemData.getClose(item);
                    maxMin.minPrice = itemData.getClose(item);
                    maxMin.maxPriceX = endX;
                    maxMin.maxPriceY = endY;
                    maxMin.minPriceX = endX;
                    maxMin.minPriceY = endY;

                    startX = gridLeft + minuteSpace * 0;
                    startY = priceLevelY.get(0) - (itemData.getClose(item) - lowPrice) * 100 * priceScale;

                    g.drawLine(startX, startY, endX, endY, riseLinePaint);
                }
                startX = endX;
                startY = endY;
            }

            if (showTimeAxis) {
                drawDateLabel(g, rangeStart + i, itemData);
            }

            // The volume bar starts at startX, which now holds this point's x, and is kColumnW
            // wide and amount * volumeScale tall above volumeBottom. It is red when close is above
            // open, price_fallen2 when below, and white when equal. After a close below lowPrice,
            // startX still holds the previous point's x.
            if (haveVolume)
            {
                if (itemData.getClose(item) > itemData.getOpen(item)) {
                    volumePaint.setColor(Color.RED);
                } else if (itemData.getClose(item) < itemData.getOpen(item)) {
                    volumePaint.setColor(ContextCompat.getColor(mContext, R.color.price_fallen2));
                } else {
                    volumePaint.setColor(Color.WHITE);
                }

                g.drawRect(startX, volumeBottom - itemData.getAmount(item) * volumeScale, startX + kColumnW, volumeBottom, volumePaint);
            }

            // drawMacd receives the position counted from startIndex for bar x, and i for the
            // absolute lookup rangeStart + i.
            String iDate = itemData.haveYear() ? itemData.getYear(item) : itemData.getDate(item);  // 用year還是date判定是否要取macd
            drawMacd(g, i - startIndex, iDate, macdLinePoints, i);
        }
    }

    /**
     * Labels the recorded high and low with a boxed two-decimal price, the high 10dp above its
     * point and the low 10dp below, and shifts each box back inside the margins. When the two
     * values are equal only one label is drawn: the high if it is at or above startPrice, the low
     * otherwise. The offsets are added to maxMin's stored positions, so drawing changes maxMin.
     */
    private void setDrawMaxMin(Canvas g) {
        int maxMinState = -1; // -1.最高最低都畫 0.只畫最高(價位相同且不低於startPrice) 1.只畫最低(價位相同且低於startPrice)
        if (maxMin.maxPrice == maxMin.minPrice) {
            if (maxMin.maxPrice >= startPrice) {
                maxMinState = 0;
            }

            if (maxMin.maxPrice < startPrice) {
                maxMinState = 1;
            }
        }

        DecimalFormat textFormat = new DecimalFormat("#.##");
        // The applied pattern replaces #.##, so prices always show two decimals; for example, 12.5
        // shows as 12.50.
        textFormat.applyPattern("0.00");

        if (maxMinState == -1 || maxMinState == 0) {
            maxMin.maxPriceY -= ViewMetrics.dpToPx(mContext, 10);
            float txtWidth = ViewMetrics.measureText(mContext, textFormat.format(maxMin.maxPrice), textSize)[0];
            float txtHeight = ViewMetrics.measureText(mContext, textFormat.format(maxMin.maxPrice), textSize)[1];

            float bgX = maxMin.maxPriceX - txtWidth / 2 - ViewMetrics.dpToPx(mContext, 3);
            // Each overflow is corrected by moving the box and the text anchor by the same amount;
            // for example, a box starting 6px left of leftRightMarge moves 6px right.
            if (bgX < leftRightMarge) {
                float modifyX = leftRightMarge - bgX;
                bgX += modifyX;
                maxMin.maxPriceX += modifyX;
            }

            float bgY = maxMin.maxPriceY - txtHeight - ViewMetrics.dpToPx(mContext, 3);
            if (bgY < topBottonMarge) {
                float modifyY = topBottonMarge - bgY;
                bgY += modifyY;
                maxMin.maxPriceY += modifyY;
            }

            float bgEndX = maxMin.maxPriceX + txtWidth / 2 + ViewMetrics.dpToPx(mContext, 4);
            if (bgEndX > realViewX) {
                float modifyX = bgEndX - realViewX;
                bgEndX -= modifyX;
                bgX -= modifyX;
                maxMin.maxPriceX -= modifyX;
            }

            float bgEndY = maxMin.maxPriceY + ViewMetrics.dpToPx(mContext, 3);

            maxMinPaint.setColor(Color.RED);
            g.drawRect(bgX, bgY, bgEndX, bgEndY, maxMinPaint);
            g.drawText(textFormat.format(maxMin.maxPrice), maxMin.maxPriceX - txtWidth / 2, maxMin.maxPriceY, textPaint);
        }

        if (maxMinState == -1 || maxMinState == 1) {
            maxMin.minPriceY += ViewMetrics.dpToPx(mContext, 10);
            float txtWidth = ViewMetrics.measureText(mContext, textFormat.format(maxMin.minPrice), textSize)[0];
            float txtHeight = ViewMetrics.measureText(mContext, textFormat.format(maxMin.minPrice), textSize)[1];

            float bgX = maxMin.minPriceX - txtWidth / 2 - ViewMetrics.dpToPx(mContext, 3);
            if (bgX < leftRightMarge) {
                float modifyX = leftRightMarge - bgX;
                bgX += modifyX;
                maxMin.minPriceX += modifyX;
            }

            float bgY = maxMin.minPriceY - ViewMetrics.dpToPx(mContext, 3);

            float bgEndX = maxMin.minPriceX + txtWidth / 2 + ViewMetrics.dpToPx(mContext, 4);
            if (bgEndX > realViewX) {
                float modifyX = bgEndX - realViewX;
                bgEndX -= modifyX;
                bgX -= modifyX;
                maxMin.minPriceX -= modifyX;
            }

            float bgEndY = maxMin.minPriceY + txtHeight + ViewMetrics.dpToPx(mContext, 3);
            // The low label is kept above the bottom grid line; there is no top-margin check for
            // it.
            if (bgEndY > priceLevelY.get(0)) {
                float modifyY = bgEndY - priceLevelY.get(0);
                bgEndY -= modifyY;
                bgY -= modifyY;
                maxMin.minPriceY -= modifyY;
            }

            maxMinPaint.setColor(ContextCompat.getColor(mContext, R.color.price_fallen2));
            g.drawRect(bgX, bgY, bgEndX, bgEndY, maxMinPaint);
            g.drawText(textFormat.format(maxMin.minPrice), maxMin.minPriceX - txtWidth / 2, maxMin.minPriceY + txtHeight, textPaint);
        }
    }

    /**
     * Chooses the draw order by priceMode; the fills come before the line so the line is drawn
     * over them. Mode 1 starts with setDrawLine2 for volume and MACD, while mode 0 adds the glow
     * and arrows. Other priceMode values draw only the expected-value line, and only when it is
     * enabled.
     */
    private void setDrawPrice(Canvas g) {
        if (priceMode == 1) {
            setDrawLine2(g);
            setDrawRise(g);
            setDrawFallen(g);
            setDrawLine(g);

            if (maxMinEnabled == true) {
                setDrawMaxMin(g);
            }
        }

        if (priceMode == 0) {
            setDrawRise(g);
            setDrawFallen(g);
            setDrawLine(g);
            setDrawLight(g);

            setDrawInOutArraw(g);
        }

        // 預期值線
        if (exceptionEnabled == true) {
            setDrawExceptionValue(g);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setDrawRise(Canvas g) {
        // 漲上方背景
        // 第一次畫到底部參考線
        Path bottomWallPath = new Path();
        // The wall covers the band from the bottom grid line up to baseY. Removing it keeps only
        // the part of the rise fill above baseY. In cumulative mode the wall has no area, so the
        // fill reaches the bottom line.
        bottomWallPath.moveTo(gridLeft, priceLevelY.get(0));
        bottomWallPath.lineTo(viewX, priceLevelY.get(0));
        if (trendMode == 1) {
            // 累積模式不補底部邊線
        } else {
            // 一般模式補上底部邊線
            bottomWallPath.lineTo(viewX, baseY);
            bottomWallPath.lineTo(gridLeft, baseY);
        }
        bottomWallPath.close();

        // risePath encloses the region between the price line and the bottom grid line, starting
        // and ending on that line.
        Path risePath = new Path();
        int startIndex = 0;
        if (rangeStart + showItemCount > itemData.getCount() - 1) {
            startIndex = (itemData.getCount() - 1) - (rangeStart + showItemCount);
        } else {
            startIndex = 0;
        }

        if (showItemCount > itemData.getCount() - 1 && haveScroll) {
            showItemCount = itemData.getCount() - 1;
            startIndex = 0;
        }

        float endX = 0f;
        float startX = 0f;
        // Tracks the highest close among the drawn items, starting from 0; it anchors the
        // cumulative gradient.
        float highestPrice = 0f;
        for (int i = startIndex; i <= showItemCount; i++) {
            ArrayList<String> item = itemData.getPosition(rangeStart + i);
            String dateSequence = itemData.getDate(item);

            if (dateSequence.length() > 4 || haveScroll) {
                // 如果日期是yyyyMMdd或是有拖曳的話
                endX = gridLeft + minuteSpace * i + kColumnW/2;
            } else {
                // 以09:00為起點換算分鐘位置
                int minuteSequence = Integer.valueOf(dateSequence);
                minuteSequence = minuteSequence / 100 * 60 + minuteSequence % 100 - 540;
                endX = gridLeft + minuteSpace * minuteSequence;
            }

            if (startX == 0f) {
                startX = gridLeft;  // 從0取表格邊界起始
                risePath.moveTo(startX, priceLevelY.get(0));
                float firstX = gridLeft + minuteSpace * 0;
                risePath.lineTo(firstX, priceLevelY.get(0) - (itemData.getClose(item) - lowPrice) * 100 * priceScale);
            }

            if (highestPrice < itemData.getClose(item)) {
                highestPrice = itemData.getClose(item);
            }

            float dc = (float) (itemData.getClose(item) - lowPrice) * 100;
            risePath.lineTo(endX, priceLevelY.get(0) - dc * priceScale);
        }

        risePath.lineTo(endX, priceLevelY.get(0));
        risePath.close();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            risePath.op(bottomWallPath, Path.Op.DIFFERENCE);
        }

        Shader mShader = null;
        // Cumulative mode stretches the gradient from the highest close's y down to the bottom
        // line, so the full colour range spans the drawn data. Normal mode spans the whole grid.
        if (trendMode == 1) {
            float highestPriceY = (highestPrice - lowPrice) * 100;
            mShader = new LinearGradient(gridLeft, priceLevelY.get(0) - highestPriceY * priceScale, gridLeft, priceLevelY.get(0), new int[]{riseGradientStart, riseGradientEnd}, null, Shader.TileMode.CLAMP);  // 一个材质,打造出一个线性梯度沿著一条线。
        } else {
            mShader = new LinearGradient(gridLeft, priceLevelY.get(priceLevelCount - 1), gridLeft, priceLevelY.get(0), new int[]{riseGradientStart, riseGradientEnd}, null, Shader.TileMode.CLAMP);  // 一个材质,打造出一个线性梯度沿著一条线。
        }
        riseFillPaint.setShader(mShader);
        riseFillPaint.setAlpha(204); // 約80%不透明
        g.drawPath(risePath, riseFillPaint);  // 填充path , 如果要画出path的边界线 , 需要设置画笔的为Paint.Style.STROKE(设置画笔为空心)
    }

    /**
     * Draws a horizontal crosshair line, a price tag at the right axis, a time tag at the bottom
     * and, when showCross is on, a quote table. Only the 報價表 display mode draws anything.
     * focusPoints holds the focus x at index 0 and y at index 1.
     */
    private void drawCrossInfo(Canvas g, ItemOwlData dataPackage, ArrayList<Float> focusPoints, ArrayList<String> labelData) {
        String title = "";
        String focusLineDis = crossDisplayMode;

        switch (focusLineDis) {
            case "報價表":
                String labelText = ViewMetrics.getPriceFormat(dataPackage.getClose(labelData)).format(dataPackage.getClose(labelData));
                title = dataPackage.getDate(labelData);

                try {
                    int timeInt = 0;
                    if (title.length() <= 4) {
                        timeInt = Integer.valueOf(title);
                        // HHmm becomes hour and minute text, with two spaces before single-digit
                        // minutes; for example, 905 gives 9點  5分. Eight-character values are split
                        // into yyyy年MM月dd日. Any other length, or a parse failure, keeps the raw
                        // value.
                        title = timeInt / 100 + "點" + (timeInt % 100 < 10 ? "  " : "") + timeInt % 100 + "分";
                    } else if (title.length() == 8) {
                        title = title.substring(0, 4) + "年" + title.substring(4, 6) + "月" + title.substring(6, 8) + "日";
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                int[] dateRect = ViewMetrics.measureText(mContext, String.valueOf(dataPackage.getDate(labelData)), textSize);
                // The title is measured with a 0 on each side, which leaves padding inside the
                // tag.
                int[] textRect = ViewMetrics.measureText(mContext, "0" + title + "0", textSize);
                int interval = ViewMetrics.dpToPx(mContext, 1);
                float x = focusPoints.get(0) - textRect[0] / 2f;  // 將左右值設定於所選取中央
                // Centres the tag on the focus x, then clamps it between gridLeft and gridRight.
                x = x < gridLeft ? gridLeft : x + textRect[0] > gridRight ? gridRight - textRect[0] : x;

                // 畫十字線
                g.drawLine(gridLeft, focusPoints.get(1), gridRight, focusPoints.get(1), showPower ? paintFocusLine : paintFocusLine2);
                // 右側價格標示
                g.drawRect(priceLabelX + interval*3, focusPoints.get(1)-dateRect[1]/2f-interval*2, priceAxisX, focusPoints.get(1)+dateRect[1]/2f+interval*2, paintFocusBg);
                paintFocusText.setTextAlign(Paint.Align.CENTER);  // 文字置中
                g.drawText(labelText, (priceLabelX + interval*3 + priceAxisX)/2f, focusPoints.get(1)+dateRect[1]/2f, paintFocusText);  // 绘标示字
                paintFocusText.setTextAlign(Paint.Align.LEFT);

                // 最下日時標示
                g.drawRect(x, timeAxisY-textRect[1]-interval, x+textRect[0], timeAxisY + interval, paintFocusBg);
                g.drawText("  " + title, x, timeAxisY -interval, paintFocusText);  // 从前2格空白打字

                // SparseArray keeps keys in ascending order, so rows follow the column order that
                // getIndex returns. A failed lookup stops any later rows from being added.
                SparseArray<String> titles = new SparseArray<>();
                try {
                    titles.put(dataPackage.getIndex("開盤價"), "開：");
                    titles.put(dataPackage.getIndex("最高價"), "高：");
                    titles.put(dataPackage.getIndex("最低價"), "低：");
                    titles.put(dataPackage.getIndex("收盤價"), "收：");
                    titles.put(dataPackage.getIndex("成交量"), "量：");
                } catch (Exception ex) {
                }

                int radius = ViewMetrics.dpToPx(mContext, 10.0f);
                // Row size comes from a fixed six-character sample at textSize + 2, widened by two
                // radii and heightened by half a radius.
                int[] boxRect = ViewMetrics.measureText(mContext, "問號問號問號", textSize + 2);
                boxRect[0] = boxRect[0] + radius * 2;
                boxRect[1] = boxRect[1] + radius / 2;

                int[] startPoint = new int[2];
                int[] totalRect = new int[]{boxRect[0], boxRect[1] * titles.size()};

                // The table goes to the left edge when the focus x is past half of priceLabelX,
                // and next to the price labels otherwise, so it sits on the opposite side from the
                // focus. Its bottom is 5dp above realViewY.
                if (focusPoints.get(0) > priceLabelX / 2) {
                    startPoint[0] = ViewMetrics.dpToPx(mContext, 5);
                    startPoint[1] = (int) (realViewY - totalRect[1]) - ViewMetrics.dpToPx(mContext, 5);
                } else {
                    startPoint[0] = (int) priceLabelX - boxRect[0] - ViewMetrics.dpToPx(mContext, 5);
                    startPoint[1] = (int) (realViewY - totalRect[1]) - ViewMetrics.dpToPx(mContext, 5);
                }

                int lastXPoint = startPoint[0] + radius;
                int lastYPoint = startPoint[1] + radius;

                if (showCross) {
                    // 報價表內底色
                    g.drawRect(startPoint[0], startPoint[1] - radius / 2, startPoint[0] + boxRect[0], startPoint[1] + totalRect[1], paintTablebg);
                    // 報價表框
                    g.drawRect(startPoint[0], startPoint[1] - radius / 2, startPoint[0] + boxRect[0], startPoint[1] + totalRect[1], paintTableFrame);
                    // 報價內容
                    for (int i = 0; i < titles.size(); i++) {
                        // Each row shows its caption followed by the raw string in that column of
                        // the focused item.
                        g.drawText(titles.valueAt(i) + labelData.get(titles.keyAt(i)), lastXPoint, lastYPoint + boxRect[1] * i, paintTableText);
                    }
                }

                break;
        }
    }

    /**
     * 更新價格座標比例
     */
    private void updatePriceScale() {
        // Pixels per hundredth of price: the distance between the bottom and top grid lines
        // divided by (hightPrice - lowPrice) * 100. For example, lines at 400 and 100 with prices
        // 10 to 12 give 300 / 200 = 1.5, so a close of 11 plots at 400 - 100 * 1.5 = 250.
        priceScale = (priceLevelY.get(0) - priceLevelY.get(priceLevelCount - 1)) / (hightPrice * 100 - lowPrice * 100);
        baseY = priceLevelY.get(2);
    }

    // 计算每根k线的数据
    private ItemOwlData aggregateBars(int bundleMinutes, int minuteSequence, float itemOpen, float itemHeight, float itemLow, float itemClose, long itemAmount, int bundleIndex, ItemOwlData bundledData) {
        // Walks the items from bundleIndex onward, folding each into the running bar while its
        // minute / bundleMinutes bucket matches the previous item's, and emitting the bar when the
        // bucket changes. For example, with 5, 0901 and 0904 share bucket 108 and 0905 starts 109.
        // High is the maximum, low the minimum, close the latest value and volume the sum; open
        // stays from the bucket's first item.
        String date;
        while (itemData.getCount() > bundleIndex) {
            date = itemData.getDate(bundleIndex);
            int newMinuteSequence = Integer.valueOf(date) / 100 * 60 + Integer.valueOf(date) % 100;
            // 跨區間
            if (minuteSequence / bundleMinutes != newMinuteSequence / bundleMinutes) {
                // The label uses the last minute of the closed bucket, rounded down within the
                // hour to a multiple of bundleMinutes; for example, 0904 with 5 gives 0900. When
                // StateType is 4 the minute is always 00.
                int hour = minuteSequence / 60;
                int minute = minuteSequence % 60;
                int _minute = 0;
                if (StateType != 4) {
                    _minute = minute / bundleMinutes * bundleMinutes;
                    int remain = minute % bundleMinutes;
                    if (_minute == 60) {
                        hour += 1;
                        _minute = 0;
                    }
                }

                ArrayList<String> item = new ArrayList<>();
                item.add(String.format("%02d", hour) + String.format("%02d", _minute));
                item.add(String.valueOf(itemOpen));
                item.add(String.valueOf(itemHeight));
                item.add(String.valueOf(itemLow));
                item.add(String.valueOf(itemClose));
                item.add(String.valueOf(itemAmount));
                bundledData.addItem(item);

                itemOpen = itemData.getOpen(bundleIndex);
                itemHeight = itemData.getHeight(bundleIndex);
                itemLow = itemData.getLow(bundleIndex);
                itemClose = itemData.getClose(bundleIndex);
                itemAmount = itemData.getAmount(bundleIndex);
            } else {
                itemHeight = (itemHeight > itemData.getHeight(bundleIndex)) ? itemHeight : itemData.getHeight(bundleIndex);
                itemLow = (itemLow < itemData.getLow(bundleIndex)) ? itemLow : itemData.getLow(bundleIndex);
                itemClose = itemData.getClose(bundleIndex);
                itemAmount = itemAmount + itemData.getAmount(bundleIndex);
            }
            bundleIndex++;
            minuteSequence = newMinuteSequence;
        }

        // 最後一筆
        int hour = minuteSequence / 60;
        int minute = minuteSequence % 60;
        int _minute = 0;
        if (StateType != 4) {
            _minute = minute / bundleMinutes * bundleMinutes;
            int remain = minute % bundleMinutes;
            if (_minute == 60) {
                hour += 1;
                _minute = 0;
            }
        }

        ArrayList<String> item = new ArrayList<>();
        item.add(String.format("%02d", hour) + String.format("%02d", _minute));
        item.add(String.valueOf(itemOpen));
        item.add(String.valueOf(itemHeight));
        item.add(String.valueOf(itemLow));
        item.add(String.valueOf(itemClose));
        item.add(String.valueOf(itemAmount));
        bundledData.addItem(item);

        return bundledData;
    }

    @Override
    public void clearDraw() {
        // Drops the power and expected-value data before the base class clears its own state.
        powerData = null;
        expectedData = null;
        super.clearDraw();
    }

    /**
     * Returns the cached icon for levels 0 to 8. Any other level throws inside get and falls back
     * to decoding and scaling the resource at icon_battery0 + level, which is not cached.
     */
    public Bitmap getBatteryBitmap(int level) {
        Bitmap b = null;
        try {
            b = batteryIcons.get(level);
        } catch (Exception e) {
            e.printStackTrace();
            b = loadScaledBitmap(R.mipmap.icon_battery0 + level);
        }
        return b;
    }

    /**
     * Reads the cache at level + 3, so level 0 gives ico_stopwatch4. Outside -3..3 it falls back
     * to decoding the resource at ico_stopwatch1 + level, which is not cached.
     */
    public Bitmap getStopwatchBitmap(int level) {
        Bitmap b = null;
        try {
            b = stopwatchIcons.get(level + 3);
        } catch (Exception e) {
            e.printStackTrace();
            b = loadScaledBitmap(R.mipmap.ico_stopwatch1 + level);
        }
        return b;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The value is stored even when null or empty, but a redraw is posted only for non-empty data.
     */
    public void setExpectedValueData(ItemOwlData expectedData) {
        this.expectedData = expectedData;
        if (expectedData == null || expectedData.getCount() <= 0) {
            return;
        }

        postInvalidate();
    }

    public void setFallenLineColor(int fallenLineColor) {
        fallenLinePaint.setColor(fallenLineColor);
    }

    /**
     * Ignored until data has been set. Appends one item and recomputes with updateScale(false),
     * which in scroll mode resets spacing from visibleCount. A redraw is posted only when mbloop
     * is false.
     */
    public void setItemData(ArrayList<String> item) {
        if (itemData == null) {
            return;
        }

        itemData.addItem(item);
        updateScale(false);

        if (mbloop == false) {
            postInvalidate();
        }
    }

    @Override
    public void setItemOwlData(ItemOwlData itemData) {
        // Captured before the base call changes itemData: whether this is the first data, and
        // whether the view sits at the far end (translateX equals a non-zero maxX).
        boolean empty = this.itemData == null;
        boolean chanageX = translateX == maxX && maxX != 0;

        super.setItemOwlData(itemData);
        // With power icons on, the data is replaced by its StateType-minute aggregation, built
        // from the itemData the first call just set.
        if (showPower) {
            super.setItemOwlData(buildAggregatedData(StateType));
        }

        if (this.itemData == null) {
            postInvalidate();
            return;
        }

        boolean usePrevData = false;
        if (empty == true) {
            usePrevData = false;
        } else {
            usePrevData = keepScrollPosition;
        }

        // Until layout has provided a width, scale and redraw are left alone.
        if (realViewX == 0) {
            // 尚未取得畫面寬度, 不重算比例
        } else {
            // For first data, or when keepScrollPosition is false, maxX and minuteSpace reset
            // (minuteSpace to minW), so updateScale starts over and sets translateX to the new
            // maxX.
            if (usePrevData == false) {
                maxX = 0;
                minuteSpace = minW;
            }

            // A view that was at the end stays at the end: zeroing maxX makes updateScale move
            // translateX to the new maxX.
            if (chanageX) {
                maxX = 0;
            }

            updateScale(usePrevData);
            if (mbloop == false) {
                postInvalidate();
            }
        }
    }

    /**
     * 設定一次要顯示的根數
     */
    public void setKCount(float kCount) {
        // Only stored here; it applies at the next updateScale(false), such as the one setItemData
        // runs.
        visibleCount = kCount;
    }

    public void setLightClose(boolean lightClose) {
        // The argument is stored as lightEnabled unchanged: true lets setDrawLight draw the glow.
        lightEnabled = lightClose;
    }

    @Override
    public void setMACDData(ItemOwlData mACDBeanData) {
        super.setMACDData(mACDBeanData);
        // A redraw is posted after the base class takes the MACD data.
        postInvalidate();
    }

    public void setMACDText(String macdText) {
        this.macdText = macdText;
    }

    /**
     * 设置电量和秒表
     *
     * @param powerData
     */
    public void setPowerData(List<ItemPowerData> powerData) {
        this.powerData = powerData;
        // A redraw is posted only when power icons are shown and the list is non-empty.
        if (showPower && this.powerData != null && this.powerData.size() != 0) {
            postInvalidate();
        }
    }

    public void setRiseLineColor(int riseLineColor) {
        riseLinePaint.setColor(riseLineColor);
    }

    /**
     * 設定圖顯示模式, 影響rise, fallen shader
     *
     * @param trendMode 0.一般, 1.累積
     */
    public void setTrendMode(int trendMode) {
        // Read at each draw by the rise and fall fills; no redraw is posted here.
        this.trendMode = trendMode;
    }

    @Override
    public void trendDraw(Canvas canvas) {
        // The base class draws first. Its grid y values in priceLevelY are needed by every price
        // drawer, so the price layer is skipped while the first or last level is null. Any
        // exception is printed and ends this frame's price layer.
        super.trendDraw(canvas);
        try {
            // Empty or null data draws the empty state.
            if (itemData != null && itemData.getCount() != 0) {
            } else {
                setDrawEmpty(canvas);
            }

            if (itemData != null) {
                if (priceLevelY.get(0) != null && priceLevelY.get(priceLevelCount - 1) != null) {
                    if (itemData.getCount() != 0) {
                        updatePriceScale();
                        setDrawPrice(canvas);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void updateDate() {
        super.updateDate();

        // Saving the current spacing first means updateScale(true) keeps it in scroll mode, so
        // only showItemCount and maxX follow the new data.
        savedMinuteSpace = minuteSpace;
        updateScale(true);

        postInvalidate();  // 要求重畫
    }

    public void setFallenGradientColors(int startColor, int endColor) {
        // The next setDrawFallen uses these colours, since it builds a new shader every draw; no
        // redraw is posted.
        fallenGradientStart = startColor;
        fallenGradientEnd = endColor;
    }

    public void setRiseGradientColors(int startColor, int endColor) {
        riseGradientStart = startColor;
        riseGradientEnd = endColor;
    }

    public void setSoftwareLayer(boolean enable) {
        // Enabling also turns on setCycleRun; disabling switches the layer back but leaves the
        // cycle setting unchanged.
        useSoftwareLayer = enable;
        setLayerType(enable ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_HARDWARE, null);
        if (enable == true) {
            setCycleRun(true);
        }
    }

    public void setMaxMinEnabled(boolean maxMinEnabled) {
        // Turns on max/min tracking in the line drawers and the labels drawn by setDrawMaxMin.
        this.maxMinEnabled = maxMinEnabled;
    }
}

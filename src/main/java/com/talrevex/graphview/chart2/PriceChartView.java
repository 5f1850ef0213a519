package com.talrevex.graphview.chart2;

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
import android.util.SparseArray;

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

public class PriceChartView extends TrendChartView {
    private Paint risePaint;
    private Paint riseLinePaint;
    private Paint fallenPaint;
    private Paint fallenLinePaint;
    private Paint expectedLinePaint;
    private Paint referencePaint;
    private Paint bitmapPaint;
    /**
     * Y pixel of the reference price stateMain; NaN until updateReference runs at the start of
     * drawChart. The rise and fall fills clip out a band that ends at this Y, and setDrawLine
     * splits a segment where it crosses it.
     */
    private float referenceY = Float.NaN;
    /**
     * Battery bitmaps for levels 0 to 8 in load order; getBatteryBitmap indexes this list
     * directly, while the seven stopwatch bitmaps in timerIcons are looked up with an offset of 3.
     */
    private List<Bitmap> riseIcons;
    private List<Bitmap> timerIcons;
    // 價格跟Y軸的縮放關係
    private float pricePerPixel;
    /**
     * Extra close-price series drawn as a thin connected line by setDrawExceptionValue when
     * showExceptionValue is true; clearData drops it.
     */
    private ItemOwlData expectedValueData;
    /**
     * lightOn flips on each setDrawLight call so the light point appears on alternate frames;
     * useSoftwareLayer picks the layer type and is also a precondition for that blinking.
     */
    private boolean lightOn = true, useSoftwareLayer = false, showInOutArrows = false, showMaxMin = false;
    private boolean showValueLabel = false;
    public boolean showExceptionValue = false;// 是否顯示預估分價曲線
    private boolean lightEnabled = true;// 是否顯示跑燈效果
    /**
     * Marker series drawn by drawMarkers: markerData1 in red, any other series in green.
     */
    private ItemOwlData markerData1, markerData2;
    /**
     * Looked up by setDrawLine as entry x / sampleCount - 1 for the row at minute x, so one entry
     * stands for one sampleCount-minute bucket.
     */
    private List<ItemPowerData> powerData;
    private Paint difPaint, macdPaint;
    /**
     * Highest and lowest price in the visible window with the pixel positions of their points;
     * setDrawLine creates a new one each pass and setDrawMaxMin moves the stored positions while
     * laying out the labels.
     */
    private MaxMinReg maxMin;
    private Paint pointPaint;
    private Paint maxMinPaint;
    private String macdText;
    // MACD layout read by drawMacd. Nothing sets them yet; drawMacd returns early unless animating.
    private float pivotX, lineWidth, labelOffset, pivotY, cornerRadius;
    private float savedScale;
    /**
     * 此圖表的特殊顏色
     ***/
    private int riseShaderStart;
    private int riseShaderEnd;
    private int fallenShaderStart;
    private int fallenShaderEnd;
    /**
     * 1 removes the reference-price clip from both fills, so each fill covers the whole area
     * between its base grid line and the price line; setDrawRise also starts its gradient at the
     * highest close in that mode.
     */
    private int trendMode = 0;
    private Paint candlePaint, tickPaint, tickLinePaint;
    private Paint gridPaint;
    private Paint axisPaint, baselinePaint;
    /**
     * Position of the blinking light point, set to the last visible point in setDrawLine and to
     * NaN by clearData.
     */
    private float lightX, lightY;
    private boolean showSelectedTick = false;
    /**
     * Sum of all amounts in the tick map, recomputed in setDrawTickAmount and used as the
     * denominator of the percentage in drawSelectedTick.
     */
    private int totalTickAmount = 0;
    /**
     * Lowest price key of the tick map, recomputed together with totalTickAmount; used as the
     * default selection when nothing is touched.
     */
    private float firstTickPrice = Float.MAX_VALUE;
    /**
     * True while the previous segment ended at or above the reference price. It is a field, so the
     * first segment of a frame is compared with the state left by the previous frame.
     */
    private boolean inRiseSegment;//判斷價格變化
    /**
     * Data indices for the up and down arrows drawn by setDrawInOutArraw; -1 means no arrow.
     */
    int inArrowIndex = -1;
    int outArrowIndex = -1;
    /**
     * Price drawn by drawPriceLabel when showValueLabel is on; reset to 0 by clearData.
     */
    public float crossPrice = 0;
    /**
     * Selected price-volume bars as {price, amount, bar length, y}. They persist across frames
     * until resetSelection; collectTickLines writes leftTickData from the non-volume map and
     * rightTickData from the volume map.
     */
    float[] leftTickData = null;
    float[] rightTickData = null;
    float[] selectedTickData;
    private float kCount = 65f;// 小圖表初始顯示K棒數量


    public PriceChartView(Context context) {
        super(context);
        // Default gradient ends: the rise fill fades from the rise colour to a shared middle
        // colour, the fall fill from that middle colour to the fallen colour; setRiseShaderColors
        // and setFallenShaderColors replace them.
        riseShaderStart = ContextCompat.getColor(this.context, R.color.price_rise);
        riseShaderEnd = ContextCompat.getColor(this.context, R.color.price_shader_color2);
        fallenShaderStart = ContextCompat.getColor(this.context, R.color.price_shader_color2);
        fallenShaderEnd = ContextCompat.getColor(this.context, R.color.price_fallen);
        trendMode = 0;

        // The icon lists must exist before initPaints2, whose last step loadIcons appends to them.
        riseIcons = new ArrayList<>();
        timerIcons = new ArrayList<>();
        initPaints2();
    }

    /**
     * Draws one horizontal bar per price in lines, starting at plotLeft, amount × amountScale
     * long, at that price's Y. While drawing it checks whether touchY falls on a bar and records
     * that bar; afterwards it falls back to the lowest price when nothing is recorded and returns
     * the record for this side. setDrawTickAmount calls it for the non-volume map first and the
     * volume map second, and the second call relies on selectedTickData already holding the first
     * call's result.
     */
    private float[] collectTickLines(Canvas canvas, Map<Float, Long> lines, Paint tickPaint, boolean isLeft) {
        boolean isVolume = false;
        for (Float price : lines.keySet()) {
            long value = lines.get(price);
            float thickness = value * amountScale;
            float y = gridYs.get(0) - (price - minValue) * 100 * pricePerPixel;
            // A bar counts as touched when touchY lies within 4/5 of the bar stroke width above or
            // below it. Example: stroke 5 px, bar at y 200 → touchY 196 to 204 hits. touchY -5 is
            // the no-touch value set by resetSelection.
            if ((y - tickLinePaint.getStrokeWidth() * 4 / 5 <= touchY && y + tickLinePaint.getStrokeWidth() * 4 / 5 >= touchY) && showSelectedTick && touchY != -5) {// 命中選定價格線時記錄
                // Calls with isLeft true store into rightTickData, the others into leftTickData;
                // the returned array follows the same pairing.
                if (isLeft) {
                    rightTickData = new float[]{price, value, thickness, y};
                } else {
                    leftTickData = new float[]{price, value, thickness, y};
                }
            }
            // Marks whether this map has a bar at the price already selected from the other map.
            if (isLeft && selectedTickData != null && selectedTickData[0] == price) isVolume = true;
            canvas.drawLine(plotLeft, y, plotLeft + thickness, y, tickPaint);
        }
        // Without a touch hit the lowest price is used; setDrawTickAmount computes firstTickPrice
        // from this same map, so for a non-empty map the lookup finds it.
        if (showSelectedTick && leftTickData == null && !isLeft) // 未選中時取最低價的tick
            leftTickData = new float[]{firstTickPrice, lines.get(firstTickPrice), lines.get(firstTickPrice) * amountScale, gridYs.get(0) - (firstTickPrice - minValue) * 100 * pricePerPixel};
        // The volume map need not contain that lowest price, hence the containsKey check before
        // using it.
        if (showSelectedTick && rightTickData == null && isLeft && lines.containsKey(firstTickPrice)) // 未選中時取最低價的tick
            rightTickData = new float[]{firstTickPrice, lines.get(firstTickPrice), lines.get(firstTickPrice) * amountScale, gridYs.get(0) - (firstTickPrice - minValue) * 100 * pricePerPixel};
        // A volume-side record is kept only if this map has a bar at the selected price; otherwise
        // the orange highlight is dropped.
        if (isLeft && !isVolume) rightTickData = null;
        return isLeft ? rightTickData : leftTickData;
    }

    /**
     * Draws a two-line box with the selected bar's price, its amount and that amount's share of
     * totalTickAmount, right-aligned against plotRight; null draws nothing. The box width comes
     * from the volume line measured with this paint.
     */
    private void drawSelectedTick(Canvas canvas, float[] tickData) {
        if (tickData != null) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setTextSize(ViewMetrics.dpToPx(context, 12));
            paint.setColor(Color.WHITE);
            // Share of all traded amount in percent: 250 out of 1000 gives 25, printed with at
            // most one decimal, so 12.345 shows as 12.3.
            float ratio = tickData[1] * 100 / totalTickAmount;
            DecimalFormat myFormat = new DecimalFormat("#.#");
            DecimalFormat myFormat2 = new DecimalFormat("#");
            String priceText = "成交價格: " + tickData[0];
            String volumeText = "成交張數: " + myFormat2.format(tickData[1]) + " (" + myFormat.format(ratio) + "%)";
            float textWidth = paint.measureText(volumeText);// 成交張數和比例
            float startHeight;
            // When the bar's Y is greater than half of plotTop the box sits 5 dp to 55 dp from the
            // top of the view; otherwise it spans plotTop - 55 dp to plotTop - 5 dp.
            if (tickData[3] > plotTop / 2) {
                startHeight = ViewMetrics.dpToPx(context, 50);
                canvas.drawRect(plotRight - textWidth - ViewMetrics.dpToPx(context, 20), ViewMetrics.dpToPx(context, 5), plotRight, startHeight + ViewMetrics.dpToPx(context, 5), this.tooltipBgPaint);
                canvas.drawRect(plotRight - textWidth - ViewMetrics.dpToPx(context, 20), ViewMetrics.dpToPx(context, 5), plotRight, startHeight + ViewMetrics.dpToPx(context, 5), this.boxStrokePaint);
                canvas.drawText(priceText, plotRight - textWidth - ViewMetrics.dpToPx(context, 10), startHeight - ViewMetrics.dpToPx(context, 25), paint);
                canvas.drawText(volumeText, plotRight - textWidth - ViewMetrics.dpToPx(context, 10), startHeight - ViewMetrics.dpToPx(context, 5), paint);
            } else {
                startHeight = plotTop - ViewMetrics.dpToPx(context, 50);
                canvas.drawRect(plotRight - textWidth - ViewMetrics.dpToPx(context, 20), plotTop - ViewMetrics.dpToPx(context, 5), plotRight, startHeight - ViewMetrics.dpToPx(context, 5), this.tooltipBgPaint);
                canvas.drawRect(plotRight - textWidth - ViewMetrics.dpToPx(context, 20), plotTop - ViewMetrics.dpToPx(context, 5), plotRight, startHeight - ViewMetrics.dpToPx(context, 5), this.boxStrokePaint);
                canvas.drawText(priceText, plotRight - textWidth - ViewMetrics.dpToPx(context, 10), startHeight + ViewMetrics.dpToPx(context, 15), paint);
                canvas.drawText(volumeText, plotRight - textWidth - ViewMetrics.dpToPx(context, 10), startHeight + ViewMetrics.dpToPx(context, 35), paint);
            }
        }
    }

    // 畫出橫軸刻度
    private void drawAxisLabel(Canvas canvas, int position, ItemOwlData owlData) {
        // Draws a time-axis label at plotBottom for the row at position, but only where the period
        // changes from the previous row: the year for six-digit yyyyMM rows, the month (or the
        // year in January) for eight-digit yyyyMMdd rows, and the hour for short HHmm rows.
        // Position 0 has no predecessor and is labelled as a new period. Other date lengths above
        // four characters draw nothing.
        int x1 = 0, x2 = -1;
        String label;
        if (owlData.haveYear()) {
            if (owlData.getYear(position).length() != 6) {
                return;
            }
            x1 = Integer.valueOf(owlData.getYear(position));
            int year1 = x1 / 100;
            int mon1 = x1 % 100;
            int year2 = -1;
            if (position != 0) {
                x2 = Integer.valueOf(owlData.getYear(position - 1));
                year2 = x2 / 100;
                int mon2 = x2 % 100;
            }
            // Example: 202312 then 202401 give years 2023 and 2024, so 2024 is drawn at the second
            // row; 202401 then 202402 draw nothing.
            if (year2 == year1) {
                return;
            }
            float x = initialX + scale * (position - visibleStart);
            float y = plotBottom;
            label = String.valueOf(year1);
            canvas.drawText(label, x, y, textPaint2);
        } else {
            if (owlData.getDate(position).length() > 4) {
                if (owlData.getDate(position).length() == 8) {
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
                    Calendar before = null;
                    Calendar now = Calendar.getInstance();
                    try {
                        now.setTime(fmt.parse(owlData.getDate(position)));
                        if (position != 0) {
                            before = Calendar.getInstance();
                            before.setTime(fmt.parse(owlData.getDate(position - 1)));
                        }
                        // 同一個月不重複畫
                        if (before != null && before.get(Calendar.MONTH) == now.get(Calendar.MONTH)) {
                            return;
                        }
                        float x = initialX + scale * (position - visibleStart);
                        float y = plotBottom;
                        // Calendar months are zero-based: January (0) shows the four-digit year,
                        // other months show 2 to 12.
                        if (now.get(Calendar.MONTH) == 0) {
                            label = String.valueOf(now.get(Calendar.YEAR));
                        } else {
                            label = String.format("%d", now.get(Calendar.MONTH) + 1);
                        }
                        canvas.drawText(label, x, y, textPaint2);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            // Hour of an HHmm value: "1030" / 100 = 10.
            x1 = Integer.valueOf(owlData.getDate(position)) / 100;
            if (position != 0) {
                x2 = Integer.valueOf(owlData.getDate(position - 1)) / 100;
            }
            if (x2 == x1) {
                return;
            }
            float x = initialX + scale * (position - visibleStart);
            float y = plotBottom;
            // Without scrolling the label sits on the hour mark instead of the row: hour 10 → 10 ×
            // 60 - 540 = 60 minutes after 9:00.
            if (!haveScroll) {
                int xPosition = (x1 * 60 + 0) - 540;
                x = initialX + scale * xPosition;
            }
            label = String.format("%02d", x1);
            canvas.drawText(label, x, y, textPaint2);
        }
    }

    // 找到距離觸控位置最近的資料索引
    private int findNearestIndex(int start) {
        // Returns the window-relative index, from start to visibleCount, whose X is closest to
        // touchX, using the same X rule as the line painters; ties keep the earlier index and -1
        // means no row was found. An exception while reading rows ends the search with the best
        // index found so far.
        int targetIndex = -1;
        float minDistance = Float.MAX_VALUE;
        try {
            for (int i = start; i <= visibleCount; ++i) {
                ArrayList<String> line = itemData.getPosition(visibleStart + i);
                if (line == null)
                    continue;
                String date = itemData.getDate(line);
                float x;
                // Daily or scrolling rows sit at slot i plus half a bar; HHmm rows at minutes
                // since 9:00, e.g. "0945" → 45.
                if (date.length() > 4 || haveScroll) {
                    x = plotLeft + scale * i + visibleRange / 2;

                } else {
                    int x2 = Integer.valueOf(date);
                    x2 = x2 / 100 * 60 + x2 % 100 - 540;
                    x = plotLeft + scale * x2;
                }
                float distance = Math.abs(x - touchX);
                if (distance < minDistance) {
                    minDistance = distance;
                    targetIndex = i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return targetIndex;
    }

    /**
     * Decodes a drawable and scales it uniformly so its width becomes 1.5 × 6 dp = 9 dp for ids
     * numerically between icon_battery0 and icon_battery8, and 3 × 6 dp = 18 dp otherwise; the
     * decoded source is recycled once the scaled copy exists.
     */
    private Bitmap loadBatteryIcon(int resId) {
        Bitmap source = BitmapFactory.decodeResource(getResources(), resId);
        float targetSize = ViewMetrics.dpToPx(context, 6);
        float widthScale = R.mipmap.icon_battery0 <= resId && resId <= R.mipmap.icon_battery8 ? 1.5f : 3f;
        float scale = widthScale * targetSize / source.getWidth();
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        source.recycle();
        return result;
    }

    /**
     * Largest value in the map, 0 when it is empty; setDrawTickAmount divides by it so the biggest
     * bar spans the available width.
     */
    private float maxTickAmount(Map<Float, Long> tickData) {
        long maxAmount = 0;
        for (Float price : tickData.keySet()) {
            long quantity = tickData.get(price);
            if (quantity > maxAmount) {
                maxAmount = quantity;
            }
        }
        return maxAmount;
    }

    // 計算X軸每筆資料的寬度與可視筆數
    private void updateScale(boolean force) {
        // Sets the pixel width per data slot and the values derived from it. Scrolling charts fit
        // kCount slots into the width left of the price labels (force false) or keep savedScale
        // (force true); minute charts fit 270 one-minute slots. Example: 800 px content minus 80
        // px labels = 720 px, /270 ≈ 2.67 px per minute, /65 ≈ 11.08 px per bar. minOffset becomes
        // minus the full data width.
        if (haveScroll) {
            if (!force) {
                this.scale = (contentRight - contentLeft - priceLabelWidth) / kCount;
                savedScale = this.scale;
            } else if (savedScale != 0 || this.scale != savedScale) {
                this.scale = savedScale;
            }
        } else {
            // 一日有270分鐘
            this.scale = (contentRight - contentLeft - priceLabelWidth) / 270;
        }
        // Bar width is two thirds of a slot: a 12 px slot gives 12 - 4 = 8 px bars.
        visibleRange = this.scale - this.scale / 3;
        // With priceMode 1 the visible count is the number of whole slots that fit in the span
        // beside the highlight column; otherwise every row is visible, count - 1 being the last
        // index.
        if (priceMode == 1) {
            if (this.axisSide == -1)
                visibleCount = (int) ((highlightLeft - contentLeft) / this.scale);
            if (this.axisSide == 1)
                visibleCount = (int) ((contentRight - highlightRight) / this.scale);
            if (this.axisSide == 0)
                visibleCount = (int) ((highlightLeft - contentLeft) / this.scale);
        } else visibleCount = itemData.getCount() - 1;
        // offsetX jumps to the end of the data only when minOffset is 0, which setItemOwlData
        // arranges; later calls update the limit without moving the view.
        if (this.minOffset == 0) {
            this.offsetX = minOffset = (itemData.getCount() * this.scale) * -1.0f; // 有資料的上限
        } else minOffset = (itemData.getCount() * this.scale) * -1.0f; // 有資料的上限
    }

    /**
     * Order matters: the getters index these lists by position, so battery0..8 end up at 0..8 and
     * stopwatch1..7 at 0..6.
     */
    private void loadIcons() {
        riseIcons.add(loadBatteryIcon(R.mipmap.icon_battery0));
        riseIcons.add(loadBatteryIcon(R.mipmap.icon_battery1));
        riseIcons.add(loadBatteryIcon(R.mipmap.icon_battery2));
        riseIcons.add(loadBatteryIcon(R.mipmap.icon_battery3));
        riseIcons.add(loadBatteryIcon(R.mipmap.icon_battery4));
        riseIcons.add(loadBatteryIcon(R.mipmap.icon_battery5));
        riseIcons.add(loadBatteryIcon(R.mipmap.icon_battery6));
        riseIcons.add(loadBatteryIcon(R.mipmap.icon_battery7));
        riseIcons.add(loadBatteryIcon(R.mipmap.icon_battery8));

        timerIcons.add(loadBatteryIcon(R.mipmap.ico_stopwatch1));
        timerIcons.add(loadBatteryIcon(R.mipmap.ico_stopwatch2));
        timerIcons.add(loadBatteryIcon(R.mipmap.ico_stopwatch3));
        timerIcons.add(loadBatteryIcon(R.mipmap.ico_stopwatch4));
        timerIcons.add(loadBatteryIcon(R.mipmap.ico_stopwatch5));
        timerIcons.add(loadBatteryIcon(R.mipmap.ico_stopwatch6));
        timerIcons.add(loadBatteryIcon(R.mipmap.ico_stopwatch7));
    }

    /**
     * Rebuilds itemData into bars of duration minutes with date, open, high, low, close and amount
     * columns. Row 0 seeds the first bar and aggregateItems continues from row 1. Returns null
     * when there is no data.
     */
    private ItemOwlData buildOwlDataAt(int duration) {
        if (itemData == null) {
            return null;
        }

        ItemOwlData owlData = new ItemOwlData();

        owlData.addTitle("日期");
        owlData.addTitle("開盤價");
        owlData.addTitle("最高價");
        owlData.addTitle("最低價");
        owlData.addTitle("收盤價");
        owlData.addTitle("成交量");
        // 組合
        int position = 0;
        String dateTime = itemData.getDate(position);
        // Minute of the day for an HHmm string: "0932" → 9 × 60 + 32 = 572.
        int x1 = Integer.valueOf(dateTime) / 100 * 60;
        x1 = x1 + Integer.valueOf(dateTime) % 100;

        float open = itemData.getOpen(position);
        float high = itemData.getHeight(position);
        float low = itemData.getLow(position);
        float close = itemData.getClose(position);
        float amount = itemData.getAmount(position);

        owlData = aggregateItems(duration, x1, open, high, low, close, amount, 1, owlData);
        return owlData;
    }

    /**
     * Draws price as a two-decimal label in the highlight column and a dashed reference-colour
     * line across the plot at its Y. textPaint2 is set back to white, left-aligned, non-bold text
     * and referencePaint to a solid 2 px stroke afterwards, matching what the other painters use.
     */
    private void drawPriceLabel(Canvas canvas, float price) {
        String rprice = String.format("%.2f", price);
        float x = highlightRight;
        float labelX = highlightLeft;
        float y = gridYs.get(0) - (price - minValue) * pricePerPixel * 100;
        float br = ViewMetrics.dpToPx(context, 1);
        // 目前的價格
        int[] priceSize = ViewMetrics.measureText(context, rprice, (int) (textPaint2.getTextSize() / ViewMetrics.dpToPx(context, 1)));
        // ---畫出畫格
        this.textPaint2.setColor(Color.BLACK);
        this.textPaint2.setTextAlign(Paint.Align.CENTER);
        this.textPaint2.setFakeBoldText(true);
        float left = highlightLeft, right = highlightRight;
        canvas.drawRect(left, y - priceSize[1] / 2 - br, right, y + priceSize[1] / 2 + br, referencePaint);//border
        // 放入目前價錢
        canvas.drawText(rprice, labelX + (x - labelX) / 2, y + priceSize[1] / 2, textPaint2);
        referencePaint.setStrokeWidth(5f);//虛線
        DashPathEffect eff = new DashPathEffect(new float[]{10, 10}, 0);
        referencePaint.setPathEffect(eff);
        canvas.drawLine(plotLeft, y, plotRight, y, referencePaint);
        referencePaint.setStrokeWidth(2f);
        referencePaint.setPathEffect(null);
        this.textPaint2.setColor(Color.WHITE);
        this.textPaint2.setTextAlign(Paint.Align.LEFT);
        this.textPaint2.setFakeBoldText(false);
    }

    /**
     * For each marker row draws three concentric round points at its close: a 13 dp translucent
     * halo, an 8 dp half-transparent black ring and a 5 dp solid dot. Marker dates are always read
     * as HHmm times for X. The last settings stay on pointPaint, which setDrawLight uses later in
     * the same frame.
     */
    private void drawMarkers(Canvas canvas, ItemOwlData data) {
        if (data == null || data.getCount() == 0) return;
        for (int t = 0; t < data.getCount(); ++t) {
            float close = data.getClose(t);
            float y2 = (close - minValue) * 100;
            int x = Integer.valueOf(data.getDate(t));
            x = (x / 100 * 60 + x % 100) - 540;

            int line = ((data == markerData1) ? 1 : 0);
            // ----畫點，先畫背景點
            final float x2 = this.plotLeft + scale * x;
            final float y3 = this.gridYs.get(0) - y2 * pricePerPixel;
            this.pointPaint.setColor(Color.parseColor("#30" + (line != 0 ? "FF0000" : "00FF00")));
            this.pointPaint.setStrokeWidth(ViewMetrics.dpToPx(context, 13));
            canvas.drawPoint(x2, y3, pointPaint);
            //畫點，再畫黑點
            pointPaint.setColor(Color.parseColor("#80000000"));
            pointPaint.setStrokeWidth(ViewMetrics.dpToPx(context, 8));
            canvas.drawPoint(x2, y3, pointPaint);
            // ----
            pointPaint.setColor(line != 0 ? Color.RED : Color.GREEN);
            pointPaint.setStrokeWidth(ViewMetrics.dpToPx(context, 5));
            canvas.drawPoint(x2, y3, this.pointPaint);
        }
    }

    // 更新參考線
    private void updateReference() {
        // Pixels per 0.01 of price: a 400 px grid span over prices 95 to 105 (1000 hundredths)
        // gives 0.4. The price painters convert with bottom grid Y minus (price - minValue) × 100
        // × this value, so with the bottom line at 500 a price of 100 lands at 500 - 500 × 0.4 =
        // 300.
        pricePerPixel = (gridYs.get(0) - gridYs.get(lineCount - 1)) / (maxValue * 100 - minValue * 100);
        gridYs.get(2);
        referenceY = gridYs.get(0) - (stateMain - minValue) * pricePerPixel * 100;
    }

    /**
     * Walks itemData from position onward and merges consecutive rows whose minute of day falls in
     * the same sample-minute bucket into one row of data: first open, highest high, lowest low,
     * last close, summed amount. The incoming open..amount describe the bar being built and x1 its
     * latest minute. A bar is emitted when the next row enters another bucket, and the final bar
     * after the loop.
     */
    private ItemOwlData aggregateItems(int sample, int x1, float open, float high, float low, float close, float amount, int position, ItemOwlData data) {
        while (itemData.getCount() > position) {
            String it = itemData.getDate(position);
            int x2 = Integer.valueOf(it) / 100 * 60;
            x2 = x2 + Integer.valueOf(it) % 100;
            // Example with sample 5: minutes 572 (9:32) and 574 (9:34) share bucket 114, while 575
            // (9:35) starts bucket 115.
            if (x1 / sample != x2 / sample) {
                final ArrayList<String> ary = new ArrayList<String>();
                int t1 = x1 / 60;
                int t2 = x1 % 60;
                // The label is the bar's last minute rounded up to a multiple of sample: 9:32 → 35
                // → "0935"; 9:58 → 60, which rolls over to "1000". With sampleCount 4 the minutes
                // are set to 00.
                if (sampleCount != 4) {
                    t2 = (t2 / sample) + ((t2 % sample != 0) ? 1 : 0);
                    t2 = t2 * sample;
                    if (t2 == 60) {
                        t1 = t1 + 1;
                        t2 = 0;
                    }
                } else {
                    t2 = 0;
                }
                ary.add(String.format("%02d", t1) + String.format("%02d", t2));
                ary.add(String.valueOf(open));
                ary.add(String.valueOf(high));
                ary.add(String.valueOf(low));
                ary.add(String.valueOf(close));
                ary.add(String.valueOf(amount));
                data.addItem(ary);
                open = itemData.getOpen(position);
                high = itemData.getHeight(position);
                low = itemData.getLow(position);
                close = itemData.getClose(position);
                amount = itemData.getAmount(position);
            } else {
                // Keep the larger high and the smaller low; on a tie the new value is taken, which
                // changes nothing.
                if (!(high > itemData.getHeight(position))) high = itemData.getHeight(position);
                if (!(low < itemData.getLow(position))) low = itemData.getLow(position);
                close = itemData.getClose(position);
                amount += itemData.getAmount(position);
            }
            // x1 now holds this row's minute, so an emitted bar is labelled from its last row.
            x1 = x2;
            ++position;
        }
        // 加入最後一筆
        final ArrayList<String> ary = new ArrayList<String>();
        int t1 = x1 / 60;
        int t2 = x1 % 60;
        if (sampleCount != 4) {
            t2 = (t2 / sample) + ((t2 % sample != 0) ? 1 : 0);
            t2 = t2 * sample;
            if (t2 == 60) {
                t1 = t1 + 1;
                t2 = 0;
            }
        } else {
            t2 = 0;
        }
        ary.add(String.format("%02d", t1) + String.format("%02d", t2));
        ary.add(String.valueOf(open));
        ary.add(String.valueOf(high));
        ary.add(String.valueOf(low));
        ary.add(String.valueOf(close));
        ary.add(String.valueOf(amount));
        data.addItem(ary);
        return data;
    }

    /**
     * Creates each paint with its default style and colour, then loads the icons. It runs from the
     * constructor, where useSoftwareLayer is still false, so the view starts on a hardware layer
     * until setSoftwareLayer changes it.
     */
    private void initPaints2() {
        if (this.useSoftwareLayer) {
            this.setLayerType(LAYER_TYPE_SOFTWARE, null);
        } else this.setLayerType(LAYER_TYPE_HARDWARE, null);
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setTextAlign(Paint.Align.CENTER);
        PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
        bitmapPaint.setXfermode(xfermode);
        maxMinPaint = new Paint();
        maxMinPaint.setAntiAlias(true);
        maxMinPaint.setDither(true);
        maxMinPaint.setStyle(Paint.Style.STROKE);
        maxMinPaint.setStrokeWidth(ViewMetrics.dpToPx(this.context, 1));
        maxMinPaint.setTextSize(ViewMetrics.dpToPx(this.context, textSizeDp));
        risePaint = new Paint();
        risePaint.setAntiAlias(true);
        risePaint.setDither(true);
        risePaint.setStyle(Paint.Style.FILL);
        risePaint.setColor(ContextCompat.getColor(this.context, R.color.price_rise));
        riseLinePaint = new Paint();
        riseLinePaint.setAntiAlias(true);
        riseLinePaint.setStyle(Paint.Style.FILL);
        riseLinePaint.setStrokeWidth(ViewMetrics.dpToPx(this.context, 1.2f));
        riseLinePaint.setStrokeCap(Paint.Cap.ROUND);
        riseLinePaint.setColor(ContextCompat.getColor(this.context, R.color.price_rise));
        fallenPaint = new Paint();
        fallenPaint.setAntiAlias(true);
        fallenPaint.setDither(true);
        fallenPaint.setStyle(Paint.Style.FILL);
        fallenPaint.setColor(ContextCompat.getColor(this.context, R.color.price_fallen));
        // ---
        fallenLinePaint = new Paint();
        fallenLinePaint.setAntiAlias(true);
        fallenLinePaint.setStyle(Paint.Style.FILL);
        fallenLinePaint.setStrokeWidth(ViewMetrics.dpToPx(this.context, 1.2f));
        fallenLinePaint.setStrokeCap(Paint.Cap.ROUND);
        fallenLinePaint.setColor(ContextCompat.getColor(this.context, R.color.price_fallen));
        // ---
        referencePaint = new Paint();
        referencePaint.setAntiAlias(true);
        referencePaint.setDither(true);
        referencePaint.setStyle(Paint.Style.FILL);
        referencePaint.setStrokeWidth(2);
        referencePaint.setColor(ContextCompat.getColor(this.context, R.color.price_reference));
        //
        pointPaint = new Paint();
        pointPaint.setAntiAlias(true);
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setStrokeWidth(ViewMetrics.dpToPx(this.context, 5));
        pointPaint.setColor(Color.WHITE);
        pointPaint.setStrokeCap(Paint.Cap.ROUND);
        candlePaint = new Paint();
        //-------
        candlePaint.setAntiAlias(true);
        candlePaint.setDither(true);
        candlePaint.setStyle(Paint.Style.FILL);
        candlePaint.setStrokeWidth(3);
        axisPaint = new Paint();
        axisPaint.setAntiAlias(true);
        macdPaint = new Paint();
        macdPaint.setAntiAlias(true);
        macdPaint.setStrokeWidth(ViewMetrics.dpToPx(this.context, 1));
        macdPaint.setColor(Color.YELLOW);
        difPaint = new Paint();
        difPaint.setAntiAlias(true);
        difPaint.setStrokeWidth(ViewMetrics.dpToPx(this.context, 1));
        difPaint.setColor(ContextCompat.getColor(this.context, R.color.price_fallen));
        tickPaint = new Paint();
        tickPaint.setAntiAlias(true);
        tickPaint.setStrokeWidth(ViewMetrics.dpToPx(this.context, 1));
        tickPaint.setColor(Color.parseColor("#FF735016"));
        tickLinePaint = new Paint();
        tickLinePaint.setAntiAlias(true);
        tickLinePaint.setStrokeWidth(ViewMetrics.dpToPx(this.context, 1));
        tickLinePaint.setColor(Color.parseColor("#FF255D68"));
        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.FILL);
        gridPaint.setStrokeWidth(ViewMetrics.dpToPx(this.context, 1));
        gridPaint.setColor(Color.parseColor("#99D8D8D8"));
        baselinePaint = new Paint();
        baselinePaint.setAntiAlias(true);
        baselinePaint.setStrokeWidth(1);
        // ---
        expectedLinePaint = new Paint();
        expectedLinePaint.setAntiAlias(true);
        expectedLinePaint.setStrokeWidth(ViewMetrics.dpToPx(this.context, 0.9f));
        expectedLinePaint.setStyle(Paint.Style.STROKE);
        expectedLinePaint.setColor(ContextCompat.getColor(this.context, R.color.white));

        // fillWhitePaint comes from the parent; it is recoloured here and used for the vertical
        // axis line and the horizontal crosshair.
        this.fillWhitePaint.setColor(ContextCompat.getColor(this.context, R.color.focus_line));

        loadIcons();
    }

    /**
     * Connects the expectedValueData closes with expectedLinePaint; X is the slot or minute
     * position plus half a bar.
     */
    private void setDrawExceptionValue(Canvas canvas) {
        // 畫出預估的分價曲線
        float x2, y2, x4 = 0, y4 = 0;
        if (expectedValueData == null) return;
        // Runs one index past the last row; rows that come back null are skipped.
        for (int i = 0; i <= expectedValueData.getCount(); ++i) {
            ArrayList<String> item = expectedValueData.getPosition(i);
            if (item == null) continue;
            String date = expectedValueData.getDate(item);
            int x;
            if (date.length() > 4 || haveScroll) {
                x = i;
            } else {
                x = Integer.valueOf(date);
                x = x / 100 * 60 + x % 100 - 540;
            }
            float close = expectedValueData.getClose(item);
            float y3 = (close - minValue) * 100;
            // ----
            x2 = this.plotLeft + scale * x + visibleRange / 2;
            y2 = this.gridYs.get(0) - y3 * pricePerPixel;
            // (0, 0) marks that no point has been drawn yet, so the first segment starts and ends
            // at the first point.
            if (x4 == 0f && y4 == 0f) {
                x4 = x2;
                y4 = y2;
            }
            // ----
            canvas.drawLine(x4, y4, x2, y2, expectedLinePaint);
            x4 = x2;
            y4 = y2;
        }
    }

    /**
     * Fills the area between the price line and the reference line where the price is below the
     * reference. avg2Path is closed against the top grid line, so it covers the area above the
     * price line, and clipping out the band from the top grid line down to referenceY leaves only
     * the part under the reference. The fill is a top-to-bottom gradient at alpha 204 of 255.
     */
    @TargetApi(19)
    private void setDrawFallen(Canvas canvas) {
        Path linePath = new Path();
        float x2 = gridYs.get(lineCount - 1);
        linePath.moveTo(plotLeft, x2);
        linePath.lineTo(plotRight, x2);
        if (trendMode != 1) {
            linePath.lineTo(plotRight, referenceY);
            linePath.lineTo(plotLeft, referenceY);
        }
        linePath.close();
        // ---
        Path avg2Path = new Path();
        int endX = 0;
        float startY = 0;
        // 超過可視範圍，往右移中且右邊到了可視範圍要正確顯示
        if (visibleStart + visibleCount > itemData.getCount() - 1) {
            endX = (itemData.getCount() - 1) - (visibleStart + visibleCount);
        }
        // 此檔個股，資料總共不超過可視範圍，則限制顯示範圍
        if (visibleCount > itemData.getCount() - 1 && haveScroll) {
            visibleCount = itemData.getCount() - 1;
            endX = 0;
        }
        float x3 = 0;
        float y3;
        float close;
        float y4 = 0;
        for (int i = endX; i <= visibleCount; ++i) {
            ArrayList<String> item = itemData.getPosition(visibleStart + i);
            String date = itemData.getDate(item);
            if (date.length() > 4 || haveScroll) {
                x3 = this.plotLeft + scale * i + visibleRange / 2;
            } else {
                int x = Integer.valueOf(date);
                x = x / 100 * 60 + x % 100 - 540;
                x3 = this.plotLeft + scale * x;
            }
            close = itemData.getClose(item);
            y3 = (close - minValue) * 100;
            y4 = this.gridYs.get(0) - y3 * pricePerPixel;
            // startY serves only as a first-point flag: it takes the first X, and the path begins
            // at the top grid line directly above that point.
            if (startY == 0) {
                startY = x3;
                avg2Path.moveTo(x3, gridYs.get(lineCount - 1));
                avg2Path.lineTo(x3, y4);
            }
            avg2Path.lineTo(x3, y4);
        }
        avg2Path.lineTo(x3, gridYs.get(lineCount - 1));
        avg2Path.close();
        // ---
        canvas.save();
        // 使用 影像遮罩 的渐变色
        canvas.clipPath(linePath, Region.Op.DIFFERENCE);
        // The gradient spans the top to the bottom grid line with CLAMP, so colours do not repeat
        // beyond that range.
        LinearGradient shader2 = new LinearGradient(plotLeft, gridYs.get(lineCount - 1), plotLeft, gridYs.get(0),
                new int[]{fallenShaderStart, fallenShaderEnd}, null, android.graphics.Shader.TileMode.CLAMP);
        fallenPaint.setShader(shader2);
        fallenPaint.setAlpha(204);
        canvas.drawPath(avg2Path, fallenPaint);
        canvas.restore();
    }

    /**
     * When showInOutArrows is on, draws the up arrow below the close of row inArrowIndex and the
     * down arrow at the close of row outArrowIndex. Bitmaps are decoded at half size on each call,
     * and X follows the HHmm minute rule.
     */
    private void setDrawInOutArraw(Canvas canvas) {
        if (!showInOutArrows) return;
        if (inArrowIndex != -1) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            //獲取資源圖片
            opt.inSampleSize = 2;
            Bitmap inBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ico_arrow_up, opt);
            float close = itemData.getClose(inArrowIndex);
            float y2 = (close - minValue) * 100;
            String date = itemData.getDate(inArrowIndex);
            float x;
            if (date.length() <= 4 && !haveScroll) {
                int a = Integer.valueOf(date);
                a = a / 100 * 60 + a % 100 - 540;
                x = plotLeft + scale * a;
            } else {
                x = 0;
            }
            // 箭頭X,Y
            float y = gridYs.get(0) - y2 * pricePerPixel;
            // The up arrow's top edge sits 1.8 arrow heights below the close; the down arrow's top
            // edge is 0.2 heights above it, so it covers the point.
            canvas.drawBitmap(inBitmap, x - (inBitmap.getWidth() / 2.0f), y + inBitmap.getHeight() * 1.8f, null);
        }
        if (outArrowIndex != -1) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            //獲取資源圖片
            opt.inSampleSize = 2;
            Bitmap outBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ico_arrow_down, opt);
            float close = itemData.getClose(outArrowIndex);
            float y2 = (close - minValue) * 100;
            String date = itemData.getDate(outArrowIndex);
            float x = 0;
            if (date.length() <= 4 && !haveScroll) {
                int a = Integer.valueOf(date);
                a = a / 100 * 60 + a % 100 - 540;
                x = plotLeft + scale * a;
            }
            // 箭頭X,Y
            float y = gridYs.get(0) - y2 * pricePerPixel;
            canvas.drawBitmap(outBitmap, x - (outBitmap.getWidth() / 2.0f), y - outBitmap.getHeight() * 0.2f, null);
        }
    }

    /**
     * Draws the light at lightX/lightY on every second call while both a software layer and
     * lightEnabled are set, using pointPaint as drawMarkers or initPaints2 left it; the view must
     * be redrawn repeatedly for it to blink.
     */
    private void setDrawLight(Canvas canvas) {
        if (useSoftwareLayer && lightEnabled) {
            if (lightOn) {
                canvas.drawPoint(lightX, lightY, pointPaint);
                lightOn = false;
            } else {
                lightOn = true;
            }
        }
    }

    /**
     * Main pass over the visible rows. For each row it draws the volume bar and the close-to-close
     * segment coloured by the reference price, extends the average-price path, tracks the high and
     * low, places battery and stopwatch icons and remembers the touched row. Overlays come after
     * the loop so they sit on top: average paths, axis labels, the value label, the focus data
     * drawer, markers, high/low labels, icons and the baseline.
     */
    private void setDrawLine(Canvas canvas) {
        ItemOwlData linesData = this.itemData;
        this.maxMin = new MaxMinReg();
        linesData.getTitle().contains("平均價");
        ItemPowerData precPowerData = null;
        ArrayList<Float> toolPointer = new ArrayList<Float>();
        ArrayList<ItemPowerBar> powerBars = new ArrayList<ItemPowerBar>();
        float x2 = 0;
        float x3 = 0;
        float y4 = 0;
        float y2 = 0;
        int p3 = 0, p2 = 0;
        boolean isNewP = false;
        ArrayList<String> power = null;
        ArrayList<Path> avgPaths = new ArrayList<>();// 均線路徑
        int startIndex = 0;
        // 超過可視範圍，往右移中且右邊到了可視範圍要正確顯示
        if (visibleStart + visibleCount > this.itemData.getCount() - 1) {
            startIndex = (this.itemData.getCount() - 1) - (visibleStart + visibleCount);
        }
        // 此檔個股，資料總共不超過可視範圍，則限制顯示範圍
        if (visibleCount > this.itemData.getCount() - 1 && haveScroll) {
            visibleCount = this.itemData.getCount() - 1;
            startIndex = 0;
        }
        // The touch lookup runs before drawing so the loop can act when it reaches that row.
        int hIndex = findNearestIndex(startIndex);
        // startIndex可視範圍開始點至visibleCount可視範圍結束點
        for (int i = startIndex; i <= visibleCount; ++i) {
            ArrayList<String> item = this.itemData.getPosition(visibleStart + i);
            float close = this.itemData.getClose(item);
            float y3 = (close - minValue) * 100;
            String date = this.itemData.getDate(item);
            int x;
            if (date.length() <= 4 && !haveScroll) { //判斷分鐘線或日線
                x = Integer.valueOf(date);
                x = x / 100 * 60 + x % 100 - 540;
                // Splits the 270-minute day into 54-minute blocks: minutes 1-54 are block 0,
                // 55-108 block 1, and so on. On a block change the line restarts at the new point
                // and a new average path starts, leaving a gap.
                p3 = (x - 1) / 54;
                isNewP = p2 != p3;//判斷是否需要從下一條線開始畫圖
                x2 = this.plotLeft + scale * x;//X軸一個方格距離 ex: 每日9:00~13:30
            } else {
                x = i;
                p3 = p2;
                x2 = this.plotLeft + scale * i + visibleRange / 2;//X軸一個方格距離
            }
            y2 = this.gridYs.get(0) - y3 * pricePerPixel;
            if (i == 0) {
                x3 = x2;
                y4 = y2;
            }
            if (isNewP) {
                avgPaths.add(new Path());
                x3 = x2;
                y4 = y2;
            }
            int color;
            Paint paint1;
            // Volume bar colour: red when close > open, green when lower, white when equal; all
            // three use candlePaint.
            if (this.itemData.getClose(item) > this.itemData.getOpen(item)) {
                paint1 = this.candlePaint;
                color = Color.RED;
            } else if (this.itemData.getClose(item) < this.itemData.getOpen(item)) {
                paint1 = this.candlePaint;
                color = Color.GREEN;
            } else {
                paint1 = this.candlePaint;
                color = Color.WHITE;
            }
            paint1.setColor(color);
            //--- 成交量
            drawVolumeBar(canvas, item, x3, x2, candlePaint, itemData);
            Paint paint2;
            // A flat segment lying exactly on the reference price uses the reference colour.
            if (this.itemData.getClose(item) == this.stateMain && y4 == y2) { // 與參考價相同
                paint2 = this.referencePaint;
                canvas.drawLine(x3, y4, x2, y2, paint2);
            } else {

                // On a crossing, the X that interpolate returns for referenceY splits the segment:
                // the part before it keeps the old colour, the rest takes the new one, and
                // inRiseSegment flips.
                if (this.itemData.getClose(item) >= this.stateMain) {
                    // 線段轉折點
                    if (inRiseSegment) {
                        paint2 = this.riseLinePaint;
                        canvas.drawLine(x3, y4, x2, y2, paint2);
                    } else {
                        final float intersectionX = ViewMetrics.interpolate(x3, y4, x2, y2, this.referenceY);
                        final float intersectionY = this.referenceY;
                        canvas.drawLine(x3, y4, intersectionX, intersectionY, this.fallenLinePaint);// 前段畫下跌線
                        canvas.drawLine(intersectionX, intersectionY, x2, y2, this.riseLinePaint); // 後段畫上漲線
                        inRiseSegment = true;
                    }
                } else {
                    // 線段轉折點
                    if (!inRiseSegment) {
                        canvas.drawLine(x3, y4, x2, y2, fallenLinePaint);
                    } else {
                        //---
                        final float intersectionX2 = ViewMetrics.interpolate(x3, y4, x2, y2, this.referenceY);
                        final float intersectionY2 = this.referenceY;
                        canvas.drawLine(x3, y4, intersectionX2, intersectionY2, this.riseLinePaint);// 前段畫上漲線
                        //---
                        canvas.drawLine(intersectionX2, intersectionY2, x2, y2, fallenLinePaint);// 後段畫下跌線
                        inRiseSegment = false;
                    }
                }
            }
            // Rows with an average of 0 add nothing to the average line.
            if (this.itemData.getAvg(item) != 0) { //=======均線
                float avgClose = this.itemData.getAvg(item);
                float avgY = (avgClose - this.minValue) * 100;
                float avgLineY = this.gridYs.get(0) - avgY * this.pricePerPixel;
                // A new path starts at x3, which equals the current X on the first row and after a
                // block change.
                if (avgPaths.size() == 0 || isNewP) {
                    Path path2 = new Path();
                    path2.moveTo(x3, avgLineY);
                    avgPaths.add(path2);
                } else {
                    avgPaths.get(avgPaths.size() - 1).lineTo(x2, avgLineY);
                }
            }
            // -----
            if (this.showMaxMin) {
                // Uses <= so the rightmost of equal highs or lows wins; the stored Y is the close
                // point's Y, not the high or low itself.
                if (this.maxMin.maxPrice <= this.itemData.getHeight(item)) {
                    this.maxMin.maxPrice = this.itemData.getHeight(item);
                    this.maxMin.maxPriceX = x2; // 最高價位置
                    this.maxMin.maxPriceY = y2;
                }
                if (this.itemData.getLow(item) <= this.maxMin.minPrice) {
                    this.maxMin.minPrice = this.itemData.getLow(item);
                    this.maxMin.minPriceX = x2;
                    this.maxMin.minPriceY = y2;
                }
            }
            // -----
            if ((showPower || showTooltip) && hIndex == i) { // 觸控位置
                // The crosshair uses the touched row's X from the top grid line to plotBottom.
                if (this.showExtra) {
                    drawCrosshair(canvas, x2, gridYs.get(lineCount - 1), plotBottom);
                }
                //--- 建立要顯示指標
                if ((this.showTooltip || this.showPower)) {
                    toolPointer.add(x2);
                    toolPointer.add(y2);
                    power = item;
                }
            }
            if (showPower && this.powerData != null && this.powerData.size() > 0) { // 畫電池與碼表圖示
                // Icons are considered every sampleCount minutes and at the last visible row.
                // Example: sampleCount 5, minute 10 → powerData entry 1. A new pair is added only
                // when the battery or stopwatch value differs from the last pair placed.
                if (x % sampleCount == 0 || i == visibleCount) {
                    int space = DeviceUtils.dpToPx(10, context);
                    int index = (x / sampleCount) - 1;
                    if (this.powerData.size() > index) {
                        ItemPowerData tmp = this.powerData.get(index);
                        if (tmp != null && (precPowerData == null || !(precPowerData.battery.equals(tmp.battery)) || !(precPowerData.codeTable.equals(tmp.codeTable)))) { //speed, battery
                            Bitmap bitmap = getBatteryBitmap(Integer.valueOf(tmp.battery));
                            Bitmap bitmap2 = getStopwatchBitmap(Integer.valueOf(tmp.codeTable));
                            float s;
                            float s2;
                            // Placement: battery above and stopwatch below the point, each 10 dp
                            // away; if the battery would cross the grid line at index 4 both go
                            // below, if the stopwatch would cross the bottom grid line both go
                            // above.
                            if (y2 - bitmap.getHeight() - space < this.gridYs.get(4)) { // 上方放不下，都放到下方
                                s = y2 + space;
                                s2 = s + bitmap.getHeight() + space * 2;
                            } else if (y2 + space + bitmap2.getHeight() > this.gridYs.get(0)) { // 下方放不下，都放到上方
                                s2 = y2 - space - bitmap2.getHeight();
                                s = s2 - space * 2 - bitmap.getHeight();
                            } else {
                                s = y2 - bitmap.getHeight() - space;
                                s2 = y2 + space;
                            }
                            // ---
                            ItemPowerBar bar = new ItemPowerBar();
                            bar.battery.bitmap = bitmap;
                            bar.battery.x = x2 - bitmap.getWidth() / 2;
                            bar.battery.y = s;
                            //
                            bar.pointer.bitmap = bitmap2;
                            bar.pointer.x = x2 - bitmap2.getWidth() / 2;
                            bar.pointer.y = s2;
                            powerBars.add(bar);
                            precPowerData = tmp;
                        }
                    }
                }
            }
            // With no touched row the tooltip data falls back to the last visible row, which also
            // carries the light point.
            if (i == visibleCount) { // 最後一筆
                if (power == null && toolPointer.size() < 2) {
                    toolPointer.add(x2);
                    toolPointer.add(y2);
                    power = item;
                }
                setLightPosition(x2, y2);
            }
            x3 = x2;
            y4 = y2;
            p2 = p3;
        }
        for (Path path : avgPaths) {
            canvas.drawPath(path, this.expectedLinePaint); // 畫均線
        }
        // Axis labels: priceMode 1 draws the right axis, priceMode 0 the left; axisSide -1 draws
        // neither.
        if (axisSide != -1) {
            if (this.priceMode == 1) {
                drawRightAxis(canvas);
            }
            if (priceMode == 0) {
                drawLeftAxis(canvas);
            }
        }
        // 顯示價格標籤
        if (this.showValueLabel) {
            drawPriceLabel(canvas, crossPrice);
        }
        // 十字線資料顯示
        if (this.focusDataDrawer != null) {
            this.focusDataDrawer.draw(canvas, toolPointer, power, this.itemData);
        }
        drawMarkers(canvas, markerData1);
        drawMarkers(canvas, markerData2);
        if (this.showMaxMin) {
            setDrawMaxMin(canvas);
        }
        if (this.showPower && powerBars.size() > 0) {
            for (ItemPowerBar bar : powerBars) {
                canvas.drawBitmap(bar.battery.bitmap, bar.battery.x, bar.battery.y, this.bitmapPaint);
                canvas.drawBitmap(bar.pointer.bitmap, bar.pointer.x, bar.pointer.y, this.bitmapPaint);
            }
        }
        if (showPower) {
            // ---- 畫價圖底部的線
            baselinePaint.setColor(0xFF888888);
            // The baseline is drawn in grey, then the paint is set to fully transparent so later
            // uses draw nothing until recoloured.
            canvas.drawLine(0.0f, gridYs.get(0), this.highlightLeft, this.gridYs.get(0), baselinePaint);
            baselinePaint.setColor(0x0);
        }
    }

    // 畫出長線
    private void setDrawLine2(Canvas canvas) {
        // Close line for scrolling daily charts: draws it in the rise colour, tracks the highest
        // and lowest close, and draws time labels, volume bars and the MACD panel row by row.
        int endIndex = 0;
        float x2, y2;
        LinePoints points = new LinePoints();//紀錄MACD路徑
        // Window overrun correction as in setDrawLine, applied only when scrolling and
        // visibleStart > 0.
        if (visibleStart + visibleCount > itemData.getCount() - 1 && haveScroll && visibleStart > 0) {
            endIndex = (itemData.getCount() - 1) - (visibleStart + visibleCount);// 超過可視範圍，往右移中且右邊到了可視範圍才要修正
        }
        x2 = 0;
        y2 = 0;
        for (int i = endIndex; i <= visibleCount; ++i) {
            ArrayList<String> item = itemData.getPosition(visibleStart + i);
            if (item == null) break;
            String date = itemData.getDate(item);
            int position = i;
            if (date.length() <= 4 && !haveScroll) {
                int dateTime = Integer.valueOf(date);
                position = (dateTime / 100 * 60 + dateTime % 100) - 540;
            }
            float close = itemData.getClose(item);
            float macdY = (close - minValue) * 100;
            float position_x;
            float position_y;
            // Rows with a close below minValue draw nothing and reuse the previous point.
            if (macdY >= 0) {
                if (x2 != 0 || y2 != 0) {
                    position_x = this.plotLeft + scale * position + visibleRange / 2;// 每分鐘基準點，中間的位置
                    position_y = this.gridYs.get(0) - macdY * pricePerPixel;
                    canvas.drawLine(x2, y2, position_x, position_y, this.riseLinePaint);
                    // Strict comparisons keep the earliest of equal closes.
                    if (showMaxMin) {
                        if (this.maxMin.maxPrice < this.itemData.getClose(item)) {
                            this.maxMin.maxPrice = this.itemData.getClose(item);
                            this.maxMin.maxPriceX = position_x; // 最高價位置
                            this.maxMin.maxPriceY = position_y;
                        }

                        if (this.itemData.getClose(item) < this.maxMin.minPrice) {
                            this.maxMin.minPrice = this.itemData.getClose(item);
                            this.maxMin.minPriceX = position_x; // 最低價位置
                            this.maxMin.minPriceY = position_y;
                        }
                    }
                } else {
                    // First drawable row: seeds maxMin with its close and draws a horizontal
                    // lead-in from plotLeft to its point.
                    x2 = this.plotLeft + scale * position + visibleRange / 2;// 每分鐘基準點，中間的位置
                    y2 = this.gridYs.get(0) - macdY * pricePerPixel;
                    maxMin = new MaxMinReg();
                    maxMin.maxPrice = itemData.getClose(item);
                    maxMin.minPrice = itemData.getClose(item);
                    maxMin.maxPriceX = x2;
                    maxMin.maxPriceY = y2;
                    maxMin.minPriceX = x2;
                    maxMin.minPriceY = y2;
                    float startX = plotLeft + scale * 0;
                    gridYs.get(0);
                    canvas.drawLine(startX, gridYs.get(0) - (itemData.getClose(item) - minValue) * 100 * pricePerPixel, x2, y2, this.riseLinePaint);
                    position_x = x2;
                    position_y = y2;
                }
            } else {
                position_x = x2;
                position_y = y2;
            }
            if (timeAxisVisible) drawAxisLabel(canvas, visibleStart + i, itemData);// 畫出橫軸刻度
            // ----畫量體
            if (amountVisible) {
                // ----
                Paint paint1;
                int color;
                if (itemData.getClose(item) > itemData.getOpen(item)) {
                    paint1 = candlePaint;
                    color = Color.RED;
                } else if (itemData.getClose(item) < itemData.getOpen(item)) {
                    paint1 = candlePaint;
                    color = ContextCompat.getColor(this.context, R.color.price_fallen2);
                } else {
                    paint1 = candlePaint;
                    color = Color.WHITE;
                }
                paint1.setColor(color);
                float amount = itemData.getAmount(item);
                // Volume bars here start at the point's X, are visibleRange wide and rise from
                // upperLine by amount × amountScale.
                float left = position_x;
                float right = position_x + visibleRange;
                float bottom = upperLine;
                float top1 = bottom - amountScale * amount;
                canvas.drawRect(left, top1, right, bottom, candlePaint);
                // ----
            }
            String positionStr = itemData.haveYear() ? itemData.getYear(item) : itemData.getDate(item);
            // drawMacd gets the column counted from the first drawn row, plus i for the
            // index-based MACD lookup.
            drawMacd(canvas, i - endIndex, positionStr, points, i);//MACD
            x2 = position_x;
            y2 = position_y;
        }
    }

    // 畫MACD
    private void drawMacd(Canvas canvas, int i, String positionStr, LinePoints points, int index) {
        // Draws one MACD column: a histogram bar of DIF-MACD at pivotX + lineWidth × column, then
        // one segment each of the MACD and DIF lines from the point stored in points. Values are
        // looked up by date string when it is longer than four characters, otherwise by data
        // index. Positive values scale by pivotY and others by cornerRadius, measured from
        // labelOffset.
        if (!animating || macdData == null) return;
        float val = Float.valueOf(positionStr.length() > 4 ? macdData.getMapValue(positionStr, "DIF-MACD") : macdData.getMapValue(visibleStart + index, "DIF-MACD"));
        // macdText is redrawn at the same spot for every column.
        canvas.drawText(this.macdText, contentLeft, upperLine + (ViewMetrics.measureText(this.context, "0", textSizeDp)[1]) * 2.0f, this.textPaint2);
        float x1 = this.pivotX + this.lineWidth * i;
        float x2 = this.pivotX + this.lineWidth * i;
        float y1 = this.labelOffset;
        float y2;
        if (val > 0) {
            this.axisPaint.setColor(Color.RED);
            if ((val > 0)) {
                y2 = this.labelOffset - val * this.pivotY;
            } else {
                y2 = this.labelOffset - val * this.cornerRadius;
            }
        } else if (val < 0) {
            this.axisPaint.setColor(ContextCompat.getColor(this.context, R.color.price_fallen2));
            if ((val > 0)) {
                y2 = this.labelOffset - val * this.pivotY;
            } else {
                y2 = this.labelOffset - val * this.cornerRadius;
            }
        } else {
            this.axisPaint.setColor(Color.WHITE);
            y2 = this.labelOffset;
        }
        // The histogram line is as wide as a bar.
        this.axisPaint.setStrokeWidth(this.visibleRange);
        canvas.drawLine(x1, y1, x2, y2, this.axisPaint);
        // ----
        float macdValue = Float.valueOf(positionStr.length() > 4 ? macdData.getMapValue(positionStr, "MACD") : macdData.getMapValue(visibleStart + index, "MACD"));
        // (0, 0) means no previous MACD point, so the first column only stores its position.
        if (points.macdX == 0f && points.macdY == 0f) {
            points.macdX = this.plotLeft + this.scale * i;
            if ((macdValue > 0)) {
                points.macdY = this.labelOffset - macdValue * this.pivotY;
            } else {
                points.macdY = this.labelOffset - macdValue * this.cornerRadius;
            }
        } else {
            float x4 = this.plotLeft + this.scale * i;
            float y4 = 0;
            if ((macdValue > 0)) {
                y4 = this.labelOffset - macdValue * this.pivotY;
            } else {
                y4 = this.labelOffset - macdValue * this.cornerRadius;
            }
            canvas.drawLine(points.macdX, points.macdY, x4, y4, this.macdPaint);
            points.macdX = x4;
            points.macdY = y4;
        }
        //// ----
        float difValue = Float.valueOf(positionStr.length() > 4 ? macdData.getMapValue(positionStr, "DIF") : macdData.getMapValue(visibleStart + index, "DIF"));
        if (points.difX == 0f && points.difY == 0f) {
            points.difX = this.plotLeft + this.scale * i;
            if ((difValue > 0)) {
                points.difY = this.labelOffset - difValue * this.pivotY;
            } else {
                points.difY = this.labelOffset - difValue * this.cornerRadius;
            }
        } else {
            float x5 = this.plotLeft + this.scale * i;
            float y5 = 0;
            if ((difValue > 0)) {
                y5 = this.labelOffset - difValue * this.pivotY;
            } else {
                y5 = this.labelOffset - difValue * this.cornerRadius;
            }
            canvas.drawLine(points.difX, points.difY, x5, y5, this.difPaint);
            points.difX = x5;
            points.difY = y5;
        }
    }

    // 畫出最高最低
    private void setDrawMaxMin(Canvas canvas) {
        int maxColor;// -1:最高最低都顯示 0:只顯示最高 1:只顯示最低
        // Equal high and low means a flat window: only one label is shown, the high when it is at
        // or above the reference price, the low when below.
        if (maxMin.maxPrice == maxMin.minPrice) { //==== 最高價 = 最低價
            maxColor = (maxMin.maxPrice >= this.stateMain) ? 0 : -1;
            if (maxMin.maxPrice < this.stateMain) {
                maxColor = 1;
            }
        } else {
            maxColor = -1;
        }
        // Two fixed decimals: 12.5 → "12.50".
        DecimalFormat df = new DecimalFormat("#.##");
        df.applyPattern("0.00");
        float s;
        float s2;
        if (maxColor == -1 || maxColor == 0) { // 上方數字顯示
            // High label: the anchor moves 10 dp above the point, the box is the text plus 3 dp
            // left and 4 dp right padding, and it is shifted back inside plotLeft, contentTop and
            // plotRight in that order, moving the text anchor with it.
            maxMin.maxPriceY -= ViewMetrics.dpToPx(this.context, 10);
            s = ViewMetrics.measureText(this.context, df.format(maxMin.maxPrice), textSizeDp)[0];
            s2 = ViewMetrics.measureText(this.context, df.format(maxMin.maxPrice), textSizeDp)[1];
            float left = maxMin.maxPriceX - (s / 2.0f) - ViewMetrics.dpToPx(this.context, 3);
            if (left < this.plotLeft) {
                float shift = this.plotLeft - left;
                left += shift;
                maxMin.maxPriceX += shift;
            }
            float top = this.maxMin.maxPriceY - s2 - ViewMetrics.dpToPx(this.context, 3);
            if (top < this.contentTop) {
                float shift = this.contentTop - top;
                top += shift;
                maxMin.maxPriceY += shift;
            }
            float right = this.maxMin.maxPriceX + (s / 2.0f) + ViewMetrics.dpToPx(this.context, 4);
            if (right > this.plotRight) {
                float shift = right - this.plotRight;
                right -= shift;
                left -= shift;
                this.maxMin.maxPriceX -= shift;
            }
            float bottom = this.maxMin.maxPriceY + ViewMetrics.dpToPx(this.context, 3);
            this.maxMinPaint.setColor(Color.RED);
            // maxMinPaint strokes, so only an outline is drawn.
            canvas.drawRect(left, top, right, bottom, this.maxMinPaint);
            canvas.drawText(df.format(this.maxMin.maxPrice), this.maxMin.maxPriceX - s / 2.0f, this.maxMin.maxPriceY, this.textPaint2);

        }
        if (maxColor == -1 || maxColor == 1) { // 下方數字顯示
            // Low label: the anchor moves 10 dp below the point and the box is pushed back inside
            // the plot horizontally and up above the bottom grid line.
            maxMin.minPriceY += ViewMetrics.dpToPx(this.context, 10);
            s = ViewMetrics.measureText(this.context, df.format(this.maxMin.minPrice), textSizeDp)[0];
            s2 = ViewMetrics.measureText(this.context, df.format(this.maxMin.minPrice), textSizeDp)[1];
            float left = this.maxMin.minPriceX - (s / 2.0f) - ViewMetrics.dpToPx(this.context, 3);
            if (left < this.plotLeft) {
                float shift = this.plotLeft - left;
                left += shift;
                maxMin.minPriceX += shift;
            }
            float top = this.maxMin.minPriceY - ViewMetrics.dpToPx(this.context, 3);
            float right = this.maxMin.minPriceX + s / 2.0f + ViewMetrics.dpToPx(this.context, 4);
            if (right > this.plotRight) {
                float shift = right - this.plotRight;
                right -= shift;
                left -= shift;
                maxMin.minPriceX -= shift;
            }
            float bottom = this.maxMin.minPriceY + s2 + ViewMetrics.dpToPx(this.context, 3);
            float x4 = gridYs.get(0);
            if (bottom > x4) {
                float uol = (bottom - x4);
                bottom -= uol;
                top -= uol;
                maxMin.minPriceY -= uol;
            }
            maxMinPaint.setColor(ContextCompat.getColor(this.context, R.color.price_fallen2));
            canvas.drawRect(left, top, right, bottom, this.maxMinPaint);
            canvas.drawText(df.format(this.maxMin.minPrice), this.maxMin.minPriceX - s / 2.0f, this.maxMin.minPriceY + s2, this.textPaint2);
        }

    }

    // 畫出價格圖
    private void setDrawPrice(Canvas canvas) {
        // Without rows or with a reference price of 0 only the left axis line is drawn; clearData
        // puts the chart in that state.
        if (itemData == null || itemData.getCount() == 0 || stateMain == 0) {
            if (tickVisible)
                canvas.drawLine(plotLeft, gridYs.get(lineCount - 1), plotLeft, gridYs.get(0), fillWhitePaint);
            return;
        }
        // 成交量標示=====
        if (showMarkers) setDrawTickAmount(canvas);
        //---
        if (priceMode == 0) {
            if (!showMarkers) {
                setDrawRise(canvas);
                setDrawFallen(canvas);
            }
            setDrawLine(canvas);
            setDrawLight(canvas);
            setDrawInOutArraw(canvas);
            if (showSelectedTick) drawSelectedTick(canvas, selectedTickData);
        }
        // ---- 預估分價曲線
        if (showExceptionValue) {
            setDrawExceptionValue(canvas);
        }
        // The axis line is drawn last so it sits over the fills.
        if (tickVisible)
            canvas.drawLine(plotLeft, gridYs.get(lineCount - 1), plotLeft, gridYs.get(0), fillWhitePaint);
    }

    /**
     * Fills the area between the price line and the reference line where the price is above the
     * reference: avg2Path closes against the bottom grid line and the band from the bottom grid
     * line up to referenceY is clipped out.
     */
    @TargetApi(19)
    private void setDrawRise(Canvas canvas) {
        // ---- 上漲部份
        Path linePath = new Path();
        float baseY = gridYs.get(0);
        linePath.moveTo(plotLeft, baseY);
        linePath.lineTo(plotRight, baseY);
        if (trendMode != 1) {
            linePath.lineTo(plotRight, referenceY);
            linePath.lineTo(plotLeft, referenceY);
        }
        linePath.close();
        float maxClose = 0, x2 = 0, startYX = 0, y3 = 0;
        Path avg2Path = new Path();
        int endX = 0;
        // 超過可視範圍，往右移中且右邊到了可視範圍要正確顯示
        if (visibleStart + visibleCount > itemData.getCount() - 1) {
            endX = (itemData.getCount() - 1) - (visibleStart + visibleCount);
        }
        // 此檔個股，資料總共不超過可視範圍，則限制顯示範圍
        if (visibleCount > itemData.getCount() - 1 && haveScroll) {
            visibleCount = itemData.getCount() - 1;
            endX = 0;
        }
        for (int i = endX; i <= visibleCount; ++i) {
            ArrayList<String> item = itemData.getPosition(visibleStart + i);
            String date = itemData.getDate(item);
            if (date.length() <= 4 && !haveScroll) {
                int x = Integer.valueOf(date);
                x = x / 100 * 60 + x % 100 - 540;
                x2 = this.plotLeft + scale * x;
            } else {
                x2 = this.plotLeft + scale * i + visibleRange / 2;
            }

            float close = itemData.getClose(item);
            // maxClose feeds only the trendMode 1 gradient; it starts at 0.
            if (maxClose < close) {
                maxClose = close;
            }
            close = itemData.getClose(item);
            y3 = (close - minValue) * 100;
            y3 = gridYs.get(0) - y3 * pricePerPixel;
            if (startYX == 0) {
                startYX = plotLeft;
                avg2Path.moveTo(x2, gridYs.get(0));
                avg2Path.lineTo(x2, y3);
            }
            avg2Path.lineTo(x2, y3);
        } // for
        avg2Path.lineTo(x2, gridYs.get(0));
        avg2Path.close();
        canvas.save();
        // 使用影像遮罩的渐变色
        canvas.clipPath(linePath, Region.Op.DIFFERENCE);
        LinearGradient shader2;
        // In trendMode 1 the gradient starts at the highest close's Y, so the full colour range
        // spans the price line's own height instead of the whole grid.
        if (trendMode == 1) {
            float yfaru = (maxClose - minValue) * 100;
            yfaru = gridYs.get(0) - yfaru * pricePerPixel;
            shader2 = new LinearGradient(plotLeft, yfaru, plotLeft, gridYs.get(0),
                    new int[]{riseShaderStart, riseShaderEnd}, null, android.graphics.Shader.TileMode.CLAMP);
        } else {
            shader2 = new LinearGradient(plotLeft, gridYs.get(lineCount - 1), plotLeft, gridYs.get(0),
                    new int[]{riseShaderStart, riseShaderEnd}, null, android.graphics.Shader.TileMode.CLAMP);
        }
        risePaint.setShader(shader2);
        risePaint.setAlpha(204);
        canvas.drawPath(avg2Path, risePaint);
        canvas.restore();
    }

    /**
     * Draws the price-volume bars. With showAxis one series from priceToTime is drawn; otherwise
     * indexToTime in the line colour and volumeToTime over it in the tick colour. Total, lowest
     * price, bar scale and bar thickness are computed first because collectTickLines uses them.
     */
    private void setDrawTickAmount(Canvas canvas) {
        if (!showMarkers) return;
        // All three maps must be set, even in showAxis mode where only priceToTime is drawn.
        if (priceToTime == null || volumeToTime == null || indexToTime == null) return;
        totalTickAmount = 0;
        firstTickPrice = Float.MAX_VALUE;
        if (showAxis) {
            for (Float price : priceToTime.keySet()) {
                long volume = priceToTime.get(price);
                totalTickAmount += volume;
                if (firstTickPrice > price) firstTickPrice = price;
            }
        } else {
            if (volumeToTime == null || indexToTime == null) return;
            for (Float price : indexToTime.keySet()) {
                long time = indexToTime.get(price);
                totalTickAmount += time;
                if (firstTickPrice > price) firstTickPrice = price;
            }
        }
        if (showAxis) {
            // The largest amount spans contentRight minus the highlight column width: 900 px over
            // a largest amount of 450 gives 2 px per unit.
            amountScale = (contentRight - (highlightRight - highlightLeft)) / maxTickAmount(priceToTime);
            setTickAmountPaintLineWidth(priceToTime);
            float[] red = collectTickLines(canvas, priceToTime, tickLinePaint, false);
            // selectedTickData must be set before the volume-map pass, which keeps its highlight
            // only when this price appears in its map.
            selectedTickData = red;
            blueFillPaint.setStrokeWidth(tickLinePaint.getStrokeWidth());
            drawTickLine(canvas, selectedTickData, plotLeft, blueFillPaint);//畫選中的價量線
        } else {
            amountScale = (contentRight - (highlightRight - highlightLeft)) / maxTickAmount(indexToTime);
            setTickAmountPaintLineWidth(indexToTime);
            float[] blue = collectTickLines(canvas, indexToTime, tickLinePaint, false);
            selectedTickData = blue;
            float[] orange = collectTickLines(canvas, volumeToTime, tickPaint, true);
            blueFillPaint.setStrokeWidth(tickLinePaint.getStrokeWidth());
            orangeFillPaint.setStrokeWidth(tickLinePaint.getStrokeWidth());
            // The blue highlight is drawn only when there is no volume highlight or both sit at
            // the same price; the orange one is drawn whenever it exists.
            if (blue == null || orange == null || blue[0] == orange[0])
                drawTickLine(canvas, blue, plotLeft, blueFillPaint);//畫選中的價量線
            drawTickLine(canvas, orange, plotLeft, orangeFillPaint);//畫選中的價量線
        }
    }

    // 改變買賣出成交的線寬
    private void setTickAmountPaintLineWidth(Map<Float, Long> amountMap) {
        // Bar thickness is 10 dp or 70% of the smallest pixel gap between two prices, whichever is
        // smaller. Example: 10.00 and 10.05 at 0.4 px per hundredth → 5 × 0.4 × 0.7 = 1.4 px.
        // Every pair is compared, so the work grows with the square of the number of prices.
        float width = ViewMetrics.dpToPx(context, 10);
        for (Float price1 : amountMap.keySet()) {
            for (Float price2 : amountMap.keySet()) {
                // Identity check on the boxed keys skips pairing a key with itself.
                if (price2 == price1) continue;
                float ys = Math.abs(price1 - price2) * pricePerPixel * 100 * 0.7f;// 取兩價格間距的七成，避免重疊
                if (width > ys) width = ys;
            }
        }
        tickPaint.setStrokeWidth(width);
        tickLinePaint.setStrokeWidth(width);
    }

    // 畫出成交量
    private void drawVolumeBar(Canvas canvas, ArrayList<String> item, float x2, float x3, Paint paint, ItemOwlData itemOwlData) {
        // Bar from 0.8 slot left of x3 up to x3, rising from upperLine by amount × amountScale.
        float amount = itemOwlData.getAmount(item);
        float top = upperLine - amountScale * amount;
        float bottom = upperLine;
        float left = x3 - (float) 0.8 * scale;
        float right = x3;
        //---
        canvas.drawRect(left, top, right, bottom, paint);
    }

    /**
     * Draws the highlight bar over an already drawn tick bar using data's length and Y; null draws
     * nothing.
     */
    private void drawTickLine(Canvas canvas, float[] data, float left, Paint paint) {
        // 0 price, 1 quantity, 2 length, 3 position
        if (data == null) return;
        Paint paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setDither(true);
        paint2.setTextSize(ViewMetrics.dpToPx(context, 12));
        paint2.setColor(Color.WHITE);
        canvas.drawLine(left, data[3], left + data[2], data[3], paint);
    }

    /**
     * -1 maps to the first battery. An index outside 0..8 throws, and the fallback decodes the
     * resource whose id is icon_battery0 + index.
     */
    public Bitmap getBatteryBitmap(int index) {
        try {
            if (index == -1) return riseIcons.get(0);
            else return riseIcons.get(index);
        } catch (Exception e) {
            e.printStackTrace();
            return loadBatteryIcon(R.mipmap.icon_battery0 + index);
        }
    }

    /**
     * Stopwatch values -3..3 map to list positions 0..6; outside that range the fallback decodes
     * the resource whose id is ico_stopwatch1 + index.
     */
    public Bitmap getStopwatchBitmap(int index) {
        try {
            return timerIcons.get(index + 3);
        } catch (Exception e) {
            e.printStackTrace();
            return loadBatteryIcon(R.mipmap.ico_stopwatch1 + index);
        }
    }

    // 燈塔的圓點
    protected void setLightPosition(float xAxis, float yAxis) {
        // Stores the point that setDrawLight draws on a later call.
        lightX = xAxis;
        lightY = yAxis;
    }

    public void setFallenShaderColors(int fillStart, int fillEnd) {
        fallenShaderStart = fillStart;
        fallenShaderEnd = fillEnd;
    }

    public void setRiseShaderColors(int fillStart, int fillEnd) {
        riseShaderStart = fillStart;
        riseShaderEnd = fillEnd;
    }

    public void setShowValueLabel(boolean show) {
        showValueLabel = show;
    }

    /**
     * The layer type changes at once; setDrawLight blinks only while this is on.
     */
    public void setSoftwareLayer(boolean use) {
        this.useSoftwareLayer = use;
        setLayerType(use ? LAYER_TYPE_SOFTWARE : LAYER_TYPE_HARDWARE, null);
        if (use) setCycleRun(true);
    }

    public void setShowMaxMin(boolean show) {
        showMaxMin = show;
    }

    @Override
    public void clearData() {
        // Zeroing stateMain makes setDrawPrice skip everything but the axis line until a new
        // reference price arrives; the tick maps, expected curve and selection are dropped before
        // the parent clears its own data.
        stateMain = 0.0f;
        stateSub = 0.0f;
        stateScaleB = 0.0f;
        stateScaleA = 0.0f;
        crossPrice = 0.0f;
        //---
        setLightPosition(Float.NaN, Float.NaN);
        priceToTime = null;
        volumeToTime = null;
        indexToTime = null;
        expectedValueData = null;
        resetSelection();
        super.clearData();
    }

    public float getReferenceY() {
        return referenceY;
    }

    @Override
    protected void drawTooltip(final Canvas canvas, final ArrayList<Float> toolTip, final ArrayList<String> item, final ItemOwlData itemOwlData) {
        // Draws the touch overlays for the point at toolTip (x, y): a horizontal crosshair, the
        // close price in the highlight column, the date at the bottom and a box with the row's
        // open, high, low, close and volume. Needs at least two coordinates and showTooltip.
        if (toolTip == null || toolTip.size() < 2 || !showTooltip) return;
        textPaint.setTextSize(ViewMetrics.dpToPx(context, textSizeDp));
        String value = String.format("%.2f", itemOwlData.getClose(item));
        // ----- 日期tip
        // ----- 處理時間字串
        String itemDate = itemOwlData.getDate(item);
        try {
            SimpleDateFormat dateString = new SimpleDateFormat("MM/dd");
            SimpleDateFormat dateTimeString = new SimpleDateFormat("yyyyMMdd");
            // Reformats the yyyyMMdd and hhmm columns into "MM/dd HH:mm". If either step throws,
            // itemDate keeps what was built so far: the raw date, or only "MM/dd".
            itemDate = dateString.format(dateTimeString.parse(item.get(itemOwlData.getIndex("yyyyMMdd"))));
            SimpleDateFormat timeString2 = new SimpleDateFormat(" HH:mm");
            SimpleDateFormat timeString = new SimpleDateFormat("HHmm");
            itemDate = itemDate + timeString2.format(timeString.parse(item.get(itemOwlData.getIndex("hhmm"))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // ---
        int[] dateSize = ViewMetrics.measureText(context, String.valueOf(itemOwlData.getDate(item)), textSizeDp);
        // --- 前後多留一個字寬
        int[] dateSize2 = ViewMetrics.measureText(context, "9" + itemDate + "9", textSizeDp);
        int br = ViewMetrics.dpToPx(context, 1);
        // The date box is centred on the touch X and kept inside plotLeft..plotRight; its width
        // includes one extra '9' on each side as padding.
        float x = toolTip.get(0) - (dateSize2[0] / 2.0f);
        // ---
        if (x < this.plotLeft) {
            x = this.plotLeft;
        } else {
            if (x + dateSize2[0] > this.plotRight) {
                x = this.plotRight - dateSize2[0];
            }
        }
        if (this.showCrosshairLine) {
            if (showPower) canvas.drawLine(this.plotLeft, toolTip.get(1), this.plotRight, toolTip.get(1), this.focusLinePaint);
            else canvas.drawLine(this.plotLeft, toolTip.get(1), this.plotRight, toolTip.get(1), this.fillWhitePaint);
        }

        if (this.showPriceLabel) {
            // ---- 顯示價格位置
            // ---- ---- 底色
            canvas.drawRect(highlightLeft, toolTip.get(1) - dateSize[1] / 2.0f - br * 2, highlightRight, toolTip.get(1) + dateSize[1] / 2.0f + br * 2, focusBoxPaint);
            // ---- ---- 內容
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(value, (highlightLeft + highlightRight) / 2, toolTip.get(1) + dateSize[1] / 2.0f, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
        }
        if (this.showDateLabel) {
            ////底部日期框
            canvas.drawRect(x, plotBottom - dateSize2[1] - br, x + dateSize2[0], plotBottom + br, focusBoxPaint);
            // ---- ---- 內容
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(itemDate, x + dateSize2[0] / 2, plotBottom - br, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
        }

        //tip各個項目
        SparseArray<String> array = new SparseArray<>();
        try {
            // SparseArray keeps keys in ascending order, so rows appear in the data's column
            // order, not this insertion order. An exception from getIndex stops adding the
            // remaining labels.
            array.put(itemOwlData.getIndex("開盤價"), "開：");
            array.put(itemOwlData.getIndex("最高價"), "高：");
            array.put(itemOwlData.getIndex("最低價"), "低：");
            array.put(itemOwlData.getIndex("收盤價"), "收：");
            array.put(itemOwlData.getIndex("成交量"), "量：");
        } catch (Exception ignored) {
        }

        int space = ViewMetrics.dpToPx(context, 10);
        // Box size from a fixed six-character sample measured at textSizeDp + 2, plus 10 dp
        // padding on each side; each row is that text height plus 5 dp.
        int[] dateSize3 = new int[]{
                ViewMetrics.measureText(context, "問號問號問號", textSizeDp + 2)[0] + space * 2,
                ViewMetrics.measureText(context, "問號問號問號", textSizeDp + 2)[1] + space / 2
        };
        int[] p = new int[2];
        int[] size = new int[2];
        size[0] = dateSize3[0];
        size[1] = dateSize3[1] * array.size();
        // A touch in the left half of the span before highlightLeft puts the box at the right,
        // ending 5 dp before the highlight column; otherwise it sits 5 dp from the left edge.
        // Either way its bottom is 5 dp above contentBottom.
        if (toolTip.get(0) <= highlightLeft / 2) {//十字線位置左邊時，框框出現在右側
            p[0] = (int) highlightLeft - dateSize3[0] - ViewMetrics.dpToPx(context, 5);
            p[1] = (int) (contentBottom - size[1]) - ViewMetrics.dpToPx(context, 5);
        } else {
            p[0] = ViewMetrics.dpToPx(context, 5);
            p[1] = (int) (contentBottom - size[1]) - ViewMetrics.dpToPx(context, 5);
        }
        // Text origin of the first row, 10 dp inside the box corner; later rows step down by one
        // row height.
        int creenStr[] = new int[]{p[0] + space, p[1] + space};
        if (showOverlayBox) {
            canvas.drawRect(p[0], p[1] - space / 2, p[0] + dateSize3[0], p[1] + size[1], this.tooltipBgPaint);
            canvas.drawRect(p[0], p[1] - space / 2, p[0] + dateSize3[0], p[1] + size[1], this.boxStrokePaint);
            // ---- 顯示所有項目的行情資訊
            for (int i = 0; i < array.size(); ++i) {
                String vs = item.get(array.keyAt(i));
                String qs = array.valueAt(i) + vs;
                canvas.drawText(qs, creenStr[0], creenStr[1] + dateSize3[1] * i, this.tooltipTextPaint);
            }
        }
    }

    @Override
    public void drawChart(Canvas canvas) {
        // Nothing is drawn while every data source is null. updateReference must run before
        // setDrawPrice, since the price painters read pricePerPixel and referenceY. Exceptions
        // from these steps are caught and discarded, leaving whatever was drawn so far.
        if (null == itemData && expectedValueData == null && priceToTime == null && volumeToTime == null && indexToTime == null) return;
        super.drawChart(canvas);
        try {
            updateReference();
            setDrawPrice(canvas);
        } catch (Exception e) {
        }
    }

    @Override
    public void calcBounds() {
        // Keeps the scale the parent computed and recomputes bar width, visible count and offset
        // limit from it, then requests a redraw.
        super.calcBounds();
        savedScale = this.scale;
        updateScale(true);
        postInvalidate();
    }

    @Override
    protected void onMeasure(final int arg0, final int arg1) {
        // A new measure refits kCount bars, or 270 minutes, to the measured width.
        super.onMeasure(arg0, arg1);
        if (itemData != null) updateScale(false);
    }

    public void setExpectedValueData(final ItemOwlData itemOwlData) {
        // null hides the curve on the next draw.
        expectedValueData = itemOwlData;
        postInvalidate();
    }

    // 設定預估分價曲線的顏色
    public void setExpectedValueLineColor(int color) {
        expectedLinePaint.setColor(color);
    }

    // 設定下跌線段色彩
    public void setFallenLineColor(int color) {
        fallenLinePaint.setColor(color);
    }

    public void setItemData(final ArrayList<String> arrayList) {
        // Appends one row to data already set and refits; without data the row is ignored. Redraws
        // only when cycle run is off.
        if (itemData == null) return;
        itemData.addItem(arrayList);
        updateScale(false);
        if (!cycleRun) postInvalidate();
    }

    @Override
    public void setItemOwlData(final ItemOwlData itemOwlData) {
        // itemData holds the raw rows before the parent is told, because buildOwlDataAt reads
        // them; with showPower the parent receives the rows merged into sampleCount-minute bars.
        itemData = itemOwlData;
        super.setItemOwlData(showPower ? buildOwlDataAt(sampleCount) : itemOwlData);
        if (contentRight != 0) {
            // Once laid out, minOffset 0 makes updateScale move offsetX to the end of the new
            // data.
            minOffset = 0f;
            scale = minScale_;
            updateScale(false);
            if (!cycleRun) postInvalidate();
        }
    }

    /**
     * Takes effect on the next unforced updateScale.
     */
    public void setKCount(float count) {
        this.kCount = count;
    }

    public void setLightClose(boolean close) {
        // true keeps the light enabled; false stops setDrawLight from drawing it.
        lightEnabled = close;
    }

    @Override
    public void setMACDData(ItemOwlData data) {
        super.setMACDData(data);
        postInvalidate();
    }

    public void setMACDText(String text) {
        macdText = text;
    }

    /**
     * Redraws only when power icons are on and the list has entries.
     */
    public void setPowerData(List<ItemPowerData> powerData) {
        this.powerData = powerData;
        if (showPower && powerData != null && powerData.size() != 0) postInvalidate();
    }

    // 設定上漲線段色彩
    public void setRiseLineColor(int color) {
        riseLinePaint.setColor(color);
    }

    public void setSee(boolean see) {
        // Turns tick selection and touch tracking on or off together and clears any earlier
        // selection.
        showSelectedTick = see;
        trackTouch = see;
        resetSelection();
    }

    public void setTrendMode(int mode) {
        trendMode = mode;
    }

    public void resetSelection() {
        selectedTickData = null;
        leftTickData = null;
        rightTickData = null;
        // -5 is the no-touch value that collectTickLines checks.
        touchY = -5;
    }

    /**
     * Previous MACD and DIF points for drawMacd; (0, 0) in a pair means no point yet.
     */
    private class LinePoints {
        public float macdX;
        public float macdY;
        public float difX;
        public float difY;
    }

    // 左軸表
    protected void drawLeftAxis(final Canvas canvas) {
        // Draws lineCount price labels in the highlight column, bottom to top: minValue at the
        // bottom, stateSub at the middle line and maxValue at the top, linear in between, coloured
        // by priceDisplayMode. With amountMode 3 it also draws volume labels for the lower panel.
        if (this.axisSide == -1) { //none
            return;
        }
        float price2 = 0;
        this.textPaint2.setTextAlign(Paint.Align.CENTER);
        final int halfIndex = lineCount / 2;
        final float maxP = maxValue;
        final float minP = minValue;
        final float zeroP = stateSub;
        int space = ViewMetrics.dpToPx(this.context, 2);
        for (int i = 0; i < lineCount; ++i) {
            // compareTo splits rows into below, at and above the middle line; any result other
            // than -1, 0 or 1 falls to price 0.
            int n = Integer.valueOf(i).compareTo(Integer.valueOf(halfIndex));
            float price;
            switch (n) {
                case -1:
                    // Example with lineCount 5, min 90, stateSub 100, max 110: rows give 90, 95,
                    // 100, 105, 110.
                    if (i == 0)
                        price = minP;//底部
                    else price = (zeroP - minP) * (i / (float) halfIndex) + minP;
                    break;
                case 0:
                    price = zeroP;
                    break;
                case 1:
                    if (i == lineCount - 1)
                        price = maxP;
                    else price = (maxP - zeroP) * ((i - halfIndex) / (float) halfIndex) + zeroP;
                    break;
                default:
                    price = 0;
                    break;
            }
            //---
            String rprice = ViewMetrics.getPriceFormat(price).format(price);
            int priceL = ViewMetrics.measureText(this.context, rprice, textSizeDp)[0];
            int br = ViewMetrics.dpToPx(this.context, 3);
            int priceH = ViewMetrics.measureText(this.context, "0", textSizeDp)[1];
            int[] priceSize = getPriceSize();
            float lpx = this.highlightLeft + space;
            float rpx = this.highlightRight;
            // Row i is i × gridSpacing above lastDownY, shifted down by half of getPriceSize's
            // height to centre on its line.
            float py = this.lastDownY - i * this.gridSpacing + priceSize[1] / 2;
            this.textPaint2.setColor(Color.WHITE);
            // Except in ALL_WHITE mode, rows below the middle use the bear colour and rows above
            // the bull colour; BY_LIMIT instead fills boxes behind the bottom and top rows, and
            // BY_LIMIT or BY_REFERENCE_LABEL fill a blue box behind the middle row.
            if (priceDisplayMode != PriceDisplayMode.ALL_WHITE) {
                if (n == -1) {
                    if (priceDisplayMode == PriceDisplayMode.BY_LIMIT && i == 0) {
                        fillPaint.setColor(ContextCompat.getColor(this.context, R.color.bear_color));
                        canvas.drawRect(lpx, py - priceSize[1] - space, rpx, py + space, fillPaint);
                    } else {
                        textPaint2.setColor(ContextCompat.getColor(this.context, R.color.bear_color));
                    }
                } else if (n == 0) {
                    if (priceDisplayMode == PriceDisplayMode.BY_LIMIT || priceDisplayMode == PriceDisplayMode.BY_REFERENCE_LABEL) {
                        fillPaint.setColor(Color.BLUE);
                        canvas.drawRect(lpx, py - priceSize[1] - space, rpx, py + space, fillPaint);
                    } else {
                        textPaint2.setColor(Color.WHITE);
                    }
                } else if (n == 1) {
                    if (priceDisplayMode == PriceDisplayMode.BY_LIMIT && i == lineCount - 1) {
                        fillPaint.setColor(ContextCompat.getColor(this.context, R.color.bull_color));
                        canvas.drawRect(lpx, py - priceSize[1] - space, rpx, py + space, fillPaint);
                    } else {
                        textPaint2.setColor(ContextCompat.getColor(this.context, R.color.bull_color));
                    }
                }
            }
            this.textPaint2.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(rprice, lpx + priceSize[0] / 2, py, this.textPaint2);
        }
        this.textPaint2.setTextAlign(Paint.Align.LEFT);
        this.textPaint2.setColor(Color.WHITE);
        // Volume labels at lowerLine (maximum), midway (half) and upperLine (0); the middle one is
        // skipped when half the maximum truncates to 0.
        if (this.amountMode == 3) {
            String string2 = (String.valueOf((int) this.maxAmount) + " 張");
            String string3 = (String.valueOf((int) this.maxAmount / 2) + " 張");
            int[] amountSize = ViewMetrics.measureText(this.context, string2, textSizeDp);
            textPaint2.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(string2, this.highlightRight, this.lowerLine + amountSize[1] / 2.0f, this.textPaint2);
            if (!"0 張".equals(string3)) {
                canvas.drawText(string3, this.highlightRight, (this.upperLine + this.lowerLine) / 2.0f + amountSize[1] / 2.0f, this.textPaint2);
            }
            canvas.drawText("0 張", this.highlightRight, this.upperLine + amountSize[1] / 2.0f, this.textPaint2);
            textPaint2.setTextAlign(Paint.Align.LEFT);
        }
    }

    // 右軸表
    protected void drawRightAxis(final Canvas canvas) {
        // Right axis for priceMode 1. topMargin is the label step: the range between truncated
        // maxValue and minValue split over lineCount - 1 gaps, rounded up and divided by 100. Five
        // lines show minValue, stateSub, maxValue and the midpoints between them; other counts
        // step up from minValue by topMargin. Three volume labels follow.
        this.topMargin = Double.valueOf(Math.ceil((ViewMetrics.truncate(this.maxValue, 2) - ViewMetrics.truncate(this.minValue, 100)) / (this.lineCount - 1))).floatValue() / 100.0f;//刻度
        if (this.lineCount == 5) {
            String prices = "";
            for (int j = 0; j < lineCount; ++j) {
                if (j == 0) {//底部
                    prices = ViewMetrics.getPriceFormat(this.minValue).format(this.minValue);
                } else if (j == 1) {
                    prices = ViewMetrics.getPriceFormat(this.minValue + (this.stateSub - this.minValue) / 2).format(this.minValue + (this.stateSub - this.minValue) / 2);

                } else if (j == 2) {
                    prices = ViewMetrics.getPriceFormat(this.stateSub).format(this.stateSub);
                } else if (j == 3) {
                    prices = ViewMetrics.getPriceFormat(this.stateSub + (this.maxValue - this.stateSub) / 2).format(this.stateSub + (this.maxValue - this.stateSub) / 2);

                } else if (j == 4) {//頂部
                    prices = ViewMetrics.getPriceFormat(this.maxValue).format(this.maxValue);
                }
                int priceW = ViewMetrics.measureText(context, prices, textSizeDp)[0];
                // Labels are right-aligned 3 dp from contentRight and centred vertically on their
                // grid line.
                canvas.drawText(prices, this.contentRight - priceW - ViewMetrics.dpToPx(this.context, 3), this.lastDownY - j * this.gridSpacing + ViewMetrics.measureText(this.context, "0", textSizeDp)[1] / 2.0F, this.textPaint2);
            }
        } else {
            for (int i = 0; i < lineCount; ++i) {
                float price = minValue + topMargin * i;
                String prices = ViewMetrics.getPriceFormat(price).format(price);
                int priceW = ViewMetrics.measureText(context, prices, textSizeDp)[0];
                canvas.drawText(prices, this.contentRight - priceW, this.lastDownY - (i * this.gridSpacing), this.textPaint2);
            }
        }
        // avg is half the distance between the two volume lines; label a is drawn at upperLine - a
        // × avg and shows maxAmount × a / 2 as a float string such as "0.0".
        float avg = (this.upperLine - this.lowerLine) / 2.0f;
        for (int a = 0; a < 3; ++a) {
            String aprice2 = String.valueOf(this.maxAmount / 2.0f * a);
            int priceW = ViewMetrics.measureText(context, aprice2, textSizeDp)[0];
            canvas.drawText(aprice2, this.contentRight - priceW, this.upperLine - a * avg, this.textPaint2);
        }
    }
}

/*
 * Draws a horizontal two-colour bar that splits the view's width between two shares: green from
 * the left edge, red filling the rest, optionally labelled with each share as a percentage.
 * setAmounts or setAmountLists turns two totals into percentages and requests a redraw. onMeasure
 * derives the pixels-per-percent scale that trendDraw multiplies by. clearDraw sets isClear, and
 * trendDraw then draws nothing until new amounts arrive.
 */
package com.talrevex.graphview.chart3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.talrevex.graphview.GraphBase;
import com.talrevex.graphview.metrics.ViewMetrics;

import java.util.List;

public class PercentBarGraph extends GraphBase {

    Paint rightPaint;
    Paint leftPaint;
    /**
     * Pixels per percentage point (viewX / 100), recomputed on every measure pass.
     */
    float scale;
    float rightPercent = 0;
    float leftPercent = 0;
    boolean showText = false;

    public PercentBarGraph(Context context) {
        super(context);
        initPaints();
    }

    private void initPaints() {
        setBackgroundColor(Color.parseColor("#A0404040"));

        rightPaint = new Paint();
        rightPaint.setAntiAlias(true);
        rightPaint.setDither(true);
        rightPaint.setStyle(Paint.Style.FILL);
        rightPaint.setColor(Color.parseColor("#FFE00E17")); // 빨간색
        leftPaint = new Paint();
        leftPaint.setAntiAlias(true);
        leftPaint.setDither(true);
        leftPaint.setStyle(Paint.Style.FILL);
        leftPaint.setColor(Color.GREEN);
    }

    public void setAmounts(float amount1, float amount2, long selectedTime) {
        isClear = false;
        float total = amount1 + amount2;
        // amount1 feeds the right (red) share and amount2 the left (green) one. A zero total gives
        // 0 for both, so trendDraw skips drawing. Example: 30 and 10 give right 75, left 25.
        rightPercent = total == 0 ? 0 : (amount1 / total) * 100;
        leftPercent = total == 0 ? 0 : (amount2 / total) * 100;
        postInvalidate(); // draw함수 호출로 그래프 그려줌
    }

    public void setAmountLists(List<String> priceList, List<String> amoList, List<String> times, List<String> aski) {
        isClear = false;
        float bid = 0;
        float ask = 0;
        // Each entry is parsed with Float.valueOf, so a non-numeric entry throws out of this
        // method before the percentages change, though isClear is already false.
        for (int i = 0; i < amoList.size(); i++) {
            bid += Float.valueOf(amoList.get(i));
        }
        for (int i = 0; i < aski.size(); i++) {
            ask += Float.valueOf(aski.get(i));
        }
        float total = bid + ask;
        // Unlike setAmounts, the shares are truncated to whole numbers: 2 bid and 1 ask give 66
        // and 33. The right segment still runs to viewX, so it absorbs the lost fraction.
        rightPercent = total == 0 ? 0 : (int) ((bid / total) * 100);
        leftPercent = total == 0 ? 0 : (int) ((ask / total) * 100);
        postInvalidate();
    }

    @Override
    public void updateDate() {

    }

    @Override
    public void clearDraw() {
        isClear = true;
        itemData = null;
        postInvalidate(); // draw함수 호출로 그래프 그려줌
    }

    public void setShowText(boolean isShow) {
        showText = isShow;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        scale = viewX / 100.0F;
    }


    @Override
    public void trendDraw(Canvas canvas) {
        if (isClear)
            return;
        // Both shares at zero means no data or a zero total, so only the background shows.
        if (leftPercent == 0 && rightPercent == 0)
            return;

        // Example: viewX 400 gives scale 4, and leftPercent 30 puts the split at 120, so the left
        // rect spans 0–120 and the right rect spans 120–400.
        float lPer = leftPercent * scale;

        canvas.drawRect(0, 0, lPer, viewY, leftPaint);

        canvas.drawRect(lPer, 0, viewX, viewY, rightPaint);

        if (showText) {
            String str = "000.0%";
            int[] rect = ViewMetrics.measureText(mContext, str, textSize);
            paintFocusText.setTextSize(ViewMetrics.dpToPx(mContext, textSize));
            paintFocusText.setTextAlign(Paint.Align.CENTER);
            paintFocusText.setFakeBoldText(true);
            paintFocusText.setColor(Color.BLACK);

            // The baseline sits midway between rect[1] and the view bottom, that is (viewY +
            // rect[1]) / 2; viewY 40 and rect[1] 20 give 30. The sample string is used only for
            // this measurement.
            float fy = viewY - (viewY - rect[1]) / 2.0F;
            // Each label is centred in its own segment: with the split at 120 of 400, the left
            // label sits at x 60 and the right at 260. Labels are black on green and white on red.
            if (leftPercent != 0)
                canvas.drawText(String.format("%.1f", leftPercent) + "%", (lPer / 2), fy, paintFocusText);
            paintFocusText.setColor(Color.WHITE);
            if (rightPercent != 0)
                canvas.drawText(String.format("%.1f", rightPercent) + "%", (viewX - lPer) / 2 + lPer, fy, paintFocusText);


        }
    }
}

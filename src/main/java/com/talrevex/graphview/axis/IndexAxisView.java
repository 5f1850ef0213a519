package com.talrevex.graphview.axis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.talrevex.graphview.chart3.PercentBarGraph;
import com.talrevex.graphview.metrics.ViewMetrics;

/**
 * Buy/sell split bar above the five-level chart: the PercentBarGraph split with its two
 * percentages, and an optional frame around the whole bar. The text size is set by the caller
 * from the bar height.
 */
public class IndexAxisView extends PercentBarGraph {

    Paint borderPaint;
    boolean showBorder = false;

    public IndexAxisView(Context context) {
        super(context);
        setShowText(true);
        initPaints();
    }

    private void initPaints() {
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(ViewMetrics.dpToPx(mContext, 1));
        borderPaint.setColor(Color.WHITE);
    }

    public void setShowBorder(boolean isShow) {
        showBorder = isShow;
        postInvalidate();
    }

    @Override
    public void trendDraw(Canvas canvas) {
        super.trendDraw(canvas);
        // The frame stays while the bar is cleared. It is inset by half the stroke so all of it
        // lies inside the view.
        if (showBorder) {
            float half = borderPaint.getStrokeWidth() / 2.0F;
            canvas.drawRect(half, half, viewX - half, viewY - half, borderPaint);
        }
    }
}

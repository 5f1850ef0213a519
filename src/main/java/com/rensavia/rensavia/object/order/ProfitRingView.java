/*
 * Draws a ring gauge. It shows evenly spaced tick marks around a circle and red arcs for each
 * weight, laid end to end from offsetAngle. In the middle is a caption reading "profit/loss ratio"
 * and the first weight as a signed percentage of totalAngle. setWeights replaces the values and
 * schedules a redraw. setOffsetAngle only stores the angle, and it takes effect on the next draw.
 */
package com.rensavia.rensavia.object.order;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.rensavia.rensavia.utils.base.BaseRelativeLayout;
import com.talrevex.graphview.metrics.ViewMetrics;

public class ProfitRingView extends BaseRelativeLayout {
    private float offsetAngle = 0;
    private float strokeWidth = helper.dpToPx(12);
    /**
     * A tickCount of zero skips the ticks entirely. Otherwise the ticks are 360 / tickCount
     * degrees apart.
     */
    private float tickCount = 24;
    private float totalAngle = 360;
    private float[] weights = {
            0
    };
    public ProfitRingView(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // set paint
        Paint arc = new Paint();
        arc.setAntiAlias(true);
        arc.setStrokeWidth(strokeWidth);
        arc.setStyle(Paint.Style.STROKE);
        arc.setTextSize(ViewMetrics.dpToPx(context, 14));
        arc.setTextAlign(Paint.Align.CENTER);
        arc.setColor(Color.RED);

        // set indicator configs
        Paint indicator = new Paint();
        indicator.setAntiAlias(true);
        indicator.setStrokeWidth(helper.dpToPx(1));
        indicator.setStyle(Paint.Style.STROKE);
        indicator.setTextSize(ViewMetrics.dpToPx(context, 14));
        indicator.setTextAlign(Paint.Align.CENTER);
        indicator.setColor(Color.WHITE);

        // set label text configs
        Paint weightArc = new Paint();
        weightArc.setAntiAlias(true);
        weightArc.setStrokeWidth(helper.dpToPx(1));
        weightArc.setTextSize(ViewMetrics.dpToPx(context, 14));
        weightArc.setTextAlign(Paint.Align.CENTER);
        weightArc.setColor(Color.WHITE);

        int shortEdge = (measuredWidth > measuredHeight) ? measuredHeight : measuredWidth;
        // Subtracting the stroke width keeps the whole stroke inside the shorter side. For
        // example, a 200×300 view with a 36px stroke gets a radius of (200 − 36) / 2 = 82.
        float radius = (shortEdge - strokeWidth) / 2;
        float centralX = measuredWidth / 2;
        float centralY = measuredHeight / 2;

//        draw indicator
        if(tickCount != 0)
            for(int angle = 0; angle < 360; angle += (360 / tickCount)){
                // Each tick spans 35% of the stroke width on either side of the radius, so it
                // covers 70% of the ring's thickness.
                float indicatorStartStrokeWidth = (strokeWidth * 0.7f) / 2;
                float startX = ((float)Math.cos(Math.toRadians(angle)) * (radius - indicatorStartStrokeWidth)) + centralX;
                float endX = ((float)Math.cos(Math.toRadians(angle)) * (radius + indicatorStartStrokeWidth)) + centralX;
                float startY = ((float)Math.sin(Math.toRadians(angle)) * (radius - indicatorStartStrokeWidth)) + centralY;
                float endY = ((float)Math.sin(Math.toRadians(angle)) * (radius + indicatorStartStrokeWidth)) + centralY;
                canvas.drawLine(startX, startY, endX, endY, indicator);
            }

//        weightArc
        if(weights != null){
            float startAngle = offsetAngle;
            for(int index = 0; index < weights.length; index++){
                // This equals weight × 360 / totalAngle. With totalAngle 360, a weight of 90
                // sweeps 90°. A weight of 0 gives totalAngle / 0 = Infinity and a sweep of 0.
                float weightAngle = 360 / (totalAngle / weights[index]);
                canvas.drawArc(new RectF(centralX - radius, centralY - radius, centralX + radius, centralY + radius), startAngle, weightAngle, false, arc);
                startAngle += weightAngle;
            }
        }
        canvas.drawText("損益比",  measuredWidth / 2, measuredHeight / 2 - helper.dpToPx(4), weightArc);
        // weights must hold at least one value here. For example, a first weight of 90 with
        // totalAngle 360 prints "+25.00%".
        String text = String.format("%+.2f", weights[0]*100/totalAngle);
        canvas.drawText(text + "%",  measuredWidth / 2, measuredHeight / 2 + helper.dpToPx(16), weightArc);
    }
    public void setOffsetAngle(float offsetAngle) {
        this.offsetAngle = offsetAngle;
    }
    public void setWeights(float... weights) {
        this.weights = weights;
        postInvalidate();
    }
}

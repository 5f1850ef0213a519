/*
 * Fills the whole view with one solid colour so subclasses can draw on top of it.
 * setBackgroundColor recolours the fill paint rather than the view's own background, and trendDraw
 * paints that paint over the full viewX by viewY area.
 */
package com.talrevex.graphview.trend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.talrevex.graphview.GraphBase;

public class BackgroundGraph extends GraphBase {

	Paint paint;
	
	public BackgroundGraph(Context context) {
		super(context);
		initPaint();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// These are set after super.onMeasure, so the near-zero margins replace whatever the base
		// measure assigned.
		leftRightMarge = 0.001f;
		topBottonMarge = 0.001f;
	}
	
	@Override
	public void updateDate() {
		
	}
	
	private void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
	}
	
	@Override
	public void setBackgroundColor(int color) {
		paint.setColor(color);
	}
	
	@Override
	public void trendDraw(Canvas canvas) {
		canvas.drawRect(0, 0, viewX, viewY, paint);
	}

}

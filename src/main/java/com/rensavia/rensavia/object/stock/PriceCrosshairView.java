/*
 * Draws a blinking marker at one chart point: a dot whose color comes from comparing the point's
 * value with its y coordinate, under a blurred white glow that pulses in alpha, plus an 18dp image
 * view centered on the same spot. setPoint stores the coordinates and moves the image. A
 * self-reposting task invalidates the view every 50 ms while it is enabled and visible, and each
 * onDraw steps the glow alpha.
 */
package com.rensavia.rensavia.object.stock;

import com.rensavia.rensavia.utils.ScreenHelper;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.rensavia.rensavia.utils.base.BaseRelativeLayout;
import com.talrevex.graphview.metrics.ViewMetrics;

public class PriceCrosshairView extends BaseRelativeLayout {
	
	/**
	 * All three start as NaN, so onDraw draws nothing until both coordinates are set; because NaN
	 * never equals NaN, the first setPoint always gets past its early-return check.
	 */
	float pointX, pointY, pointValue;
	Paint dotPaint, glowPaint;

	public PriceCrosshairView(Context context) {
		super(context);
		pointX = Float.NaN;
		pointY = Float.NaN;
		pointValue = Float.NaN;
		initPaints();
	}
	
	
	/**
	 * Removing the pending task first keeps a single blink loop running; posting again without it
	 * would start a second chain and double the redraw rate.
	 */
	private void restartBlink(){
		removeCallbacks(blinkTask);
		post(blinkTask);
	}
	private void initPaints() {
		dotImage = new SimpleDraweeView(context);
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ScreenHelper.dp(18.0F), ScreenHelper.dp(18.0F));
		addView(dotImage, imageParams);
		// software layer so the blur mask filter is rendered
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		glowPaint = new Paint();
		glowPaint.setAntiAlias(true);
		glowPaint.setStyle(Paint.Style.STROKE);
		glowPaint.setStrokeWidth(ViewMetrics.dpToPx(context, 12f));
		glowPaint.setTextAlign(Paint.Align.CENTER);
		glowPaint.setColor(Color.parseColor("#A0FFFFFF"));
		glowPaint.setStrokeCap(Paint.Cap.ROUND);
		glowPaint.setMaskFilter(new BlurMaskFilter(18,BlurMaskFilter.Blur.NORMAL));
		dotPaint = new Paint();
		dotPaint.setAntiAlias(true);
		dotPaint.setStyle(Paint.Style.STROKE);
		dotPaint.setStrokeWidth(ViewMetrics.dpToPx(context, 3f));
		dotPaint.setTextAlign(Paint.Align.CENTER);
		dotPaint.setColor(Color.WHITE);
		dotPaint.setStrokeCap(Paint.Cap.ROUND);
		restartBlink();
	}
	SimpleDraweeView dotImage;
	public void updatePosition(){
		// view position 을 잡기 
		this.postInvalidate();
		dotImage.setX(pointX - (dotImage.getWidth()/2)) ;
		dotImage.setY(pointY - (dotImage.getWidth()/2));
	}
	public void setPoint(float pointX, float pointY, float pointValue) {
		// Only the coordinates are compared, so a call that changes just pointValue is dropped and
		// the dot keeps its old color.
		if (this.pointX == pointX && this.pointY == pointY) {
			return;
		}
		this.pointX = pointX;
		this.pointY = pointY;
		this.pointValue = pointValue;
		updatePosition();
	}

	boolean alphaRising = false;
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!isEnabled())
			return;
		// The difference is scaled by 100 and truncated, so gaps under 0.01 count as zero: 10.005
		// against 10.0 gives 0.5, truncated to 0, which draws white.
		int diffVal = (int) ((pointValue - pointY) * 100);
		if (diffVal > 0) {
			dotPaint.setColor(Color.RED);
		} else if (diffVal < 0) {
			dotPaint.setColor(Color.GREEN);
		} else {
			dotPaint.setColor(Color.WHITE);
		}
		if (Float.isNaN(pointX) || Float.isNaN(pointY))
			return;
		// pulse the glow alpha up and down between frames
		int alphaValue = 20;
		// Starting from 160 (0xA0), alpha falls 160, 140, ..., 0, then flips to rising because 0 -
		// 20 < 0, climbs to 240, and flips back because 240 + 20 > 255.
		if(!alphaRising){
			if(glowPaint.getAlpha()- alphaValue < 0)
				alphaRising = true;
		}
		if(alphaRising){
			if(glowPaint.getAlpha()+ alphaValue > 255)
				alphaRising = false;
		}
		glowPaint.setAlpha(glowPaint.getAlpha() + (alphaRising ? alphaValue : -alphaValue));
		canvas.drawPoint(pointX, pointY, dotPaint);
		canvas.drawPoint(pointX, pointY, glowPaint);
	}

	private Runnable blinkTask = new Runnable() {
		@Override
		public void run() {
			if(PriceCrosshairView.this.isEnabled() && PriceCrosshairView.this.getVisibility() == View.VISIBLE) {
				PriceCrosshairView.this.postInvalidate();
				postDelayed(blinkTask, 50);
			}
		}
	};


	@Override
	public void setEnabled(boolean enabled) {
		if(isEnabled() == enabled)
			return;
		super.setEnabled(enabled);
		restartBlink();
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		restartBlink();
	}

}

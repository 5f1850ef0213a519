/*
 * Static helpers for the chart views: dp/px conversion, measure-spec sizing with a 100px fallback,
 * text bounds, bitmap scaling, linear interpolation, and price-band lookups. The band helpers
 * split prices at 10, 50, 100, 500 and 1000. getPriceRangeLevel, getPriceStep and getPriceFormat
 * share these thresholds, compared in integer hundredths, so a price gets a matching tick step and
 * decimal count.
 */
package com.talrevex.graphview.metrics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.text.DecimalFormat;

public class ViewMetrics {

	/**
	 * dp转成px
	 * 
	 * @param context
	 * @param dp
	 * @return
	 */
	public static int dpToPx(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3dp at density 1.5 gives 4.5
		// + 0.5 = 5.
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * px转换成dp
	 * 
	 * @param context
	 * @param px
	 * @return
	 */
	public static int pxToDp(Context context, float px) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Truncates rather than rounds, so it is not an exact inverse of dpToPx.
		return (int) (px / scale);
	}

	/**
	 * 解决MeaseureSpec问题
	 * 
	 * @param measureSpec
	 * @return
	 */
	public static int resolveMeasureSpec(int measureSpec) {
		int specMode = View.MeasureSpec.getMode(measureSpec);
		int measureSize = View.MeasureSpec.getSize(measureSpec);

		// An exact spec is honoured; otherwise 100px is used, capped by an AT_MOST limit.
		if (specMode == View.MeasureSpec.EXACTLY) {
			return measureSize;
		} else if (specMode == View.MeasureSpec.AT_MOST) {
			return Math.min(100, measureSize);
		} else {
			return 100;
		}
	}

	public static int resolveMeasureSize(int measureSpec) {
		int specMode = View.MeasureSpec.getMode(measureSpec);
		int measureSize = View.MeasureSpec.getSize(measureSpec);

		return specMode == View.MeasureSpec.EXACTLY ? measureSize : (specMode == View.MeasureSpec.AT_MOST ? Math.min(100,
				measureSize) : 100);

	}

	/**
	 * 对数据取精度
	 * 
	 * @param mag
	 * @param precision
	 * @return
	 */
	public static int truncate(float mag, int precision) {

		// Adds a tenth of the last kept digit before scaling, so float error such as 1.1499999
		// does not drop a digit: 1.15 at precision 2 becomes 1.151 × 100 = 115.
		double factor1 = Math.pow(0.1f, precision + 1);
		double factor2 = Math.pow(10, precision);
		return (int) ((float) (mag + factor1) * factor2);
	}

	/**
	 * 加载图片资源，让其大小为width
	 * 
	 * @param context
	 * @param resId
	 * @param newWidth
	 * @return
	 */
	public static Bitmap loadScaledBitmap(Context context, int resId, float newWidth) {
		Bitmap srcBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		int mWidth = srcBitmap.getWidth();
		int mHeight = srcBitmap.getHeight();

		Matrix matrix = new Matrix();
		// 计算缩放比例
		float scale = newWidth / (float) mWidth;
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(srcBitmap, 0, 0, mWidth, mHeight, matrix, true);
	}

	/**
	 * 计算文本大小
	 * 
	 * @param context
	 * @param text
	 *            文本
	 * @param textSizeDp
	 *            文本大小
	 * @return
	 */
	public static int[] measureText(Context context, String text, int textSizeDp) {
		int[] wh = new int[2];
		Paint paint = new Paint();
		// A fresh Paint with only the size set, so the measurement ignores any typeface or style
		// set on the caller's paint.
		paint.setTextSize(dpToPx(context, textSizeDp));
		Rect rect = new Rect();
		if (text != null) {
			// Tight glyph bounds, not advance width; a null text returns {0, 0}.
			paint.getTextBounds(text, 0, text.length(), rect);
			wh[0] = rect.width();
			wh[1] = rect.height();
		}
		return wh;
	}

	/**
	 * 格式化数据类型
	 * 
	 * @param price
	 * @return
	 */
	public static DecimalFormat getPriceFormat(float price) {
		DecimalFormat df = null;
		// Prices below 50 get two decimals, below 500 one, and above that none.
		switch (getPriceRangeLevel(price)) {
		case 0:
		case 1:
			df = new DecimalFormat("#.##");
			df.applyPattern("0.00");
			break;
		case 2:
		case 3:
			df = new DecimalFormat("#.#");
			df.applyPattern("0.0");
			break;
		case 4:
		case 5:
			df = new DecimalFormat("#");
			df.applyPattern("0");
			break;
		default:
			df = null;
			break;
		}
		return df;
	}

	/**
	 * 价格范围等级
	 * 
	 * @param value
	 * @return
	 */
	public static int getPriceRangeLevel(float value) {
		int result = 0;
		int price = (int) (value * 100);

		// Comparing int hundredths means 9.999 (999) is band 0 and 10.00 (1000) is band 1.
		if (price < 10 * 100) {
			result = 0;
		} else if (price < 50 * 100) {
			result = 1;
		} else if (price < 100 * 100) {
			result = 2;
		} else if (price < 500 * 100) {
			result = 3;
		} else if (price < 1000 * 100) {
			result = 4;
		} else {
			result = 5;
		}

		return result;
	}

	/**
	 * 获得价格步长
	 * 
	 * @param value
	 * @return
	 */
	public static float getPriceStep(float value) {
		float result = 0;
		int price = (int) (value * 100);

		// Tick size per band, matching getPriceRangeLevel's thresholds: 0.01, 0.05, 0.1, 0.5, 1,
		// 5.
		if (price < 10 * 100) {
			result = (float) 0.01;
		} else if (price < 50 * 100) {
			result = (float) 0.05;
		} else if (price < 100 * 100) {
			result = (float) 0.1;
		} else if (price < 500 * 100) {
			result = (float) 0.5;
		} else if (price < 1000 * 100) {
			result = (float) 1;
		} else {
			result = (float) 5;
		}
		return result;
	}

	/**
	 * 插值公式
	 * 
	 * @param a
	 *            起始y
	 * @param x1
	 *            起始x
	 * @param b
	 *            结束y
	 * @param x2
	 *            结束x
	 * @param x3
	 * @return
	 */
	public static float interpolate(float a, float x1, float b, float x2, float x3) {
		// Linear interpolation: returns a at x1 and b at x2; a = 0, b = 10, x1 = 0, x2 = 4, x3 = 1
		// gives 2.5.
		return a + (b - a) * ((x3 - x1) / (x2 - x1));
	}

}

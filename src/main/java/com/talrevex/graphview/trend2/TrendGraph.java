/*
 * Draws the background layer of an intraday price chart as an Android view: horizontal grid lines,
 * price labels, hour labels along the bottom, a volume scale and an optional MACD scale. onMeasure
 * splits the measured height into a price half and two quarter bands, then places the price axis,
 * volume band, MACD band and time axis according to displayMode, storing the positions in fields.
 * trendDraw, an override of GraphBase, reads those fields. drawGrid runs first and recomputes the
 * price and volume range from itemData through computePriceRange, and the label methods then use
 * the resulting prices and gridStep. The setters change paints and flags; the flags read in
 * onMeasure only affect layout after the next measure pass.
 */
package com.talrevex.graphview.trend2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.SparseArray;

import com.talrevex.graphview.GraphBase;
import com.talrevex.graphview.R;
import com.talrevex.graphview.metrics.ViewMetrics;

import app.ui.DeviceUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Fields such as realViewX, realViewY, leftRightMarge, textSize, priceMode, itemData, startPrice
 * and haveScroll are inherited from GraphBase.
 */
public class TrendGraph extends GraphBase {
	/** 画网格的笔 **/
	Paint linePaint;
	/** 画文字的笔 **/
	Paint textPaint;
	/** 居中对齐的文字笔 **/
	Paint timePaint;
	/** 分时线价格刻度跨度 **/
	float priceLabelStep;
	/** 画价格刻度的宽度 **/
	float priceLabelWidth;
	/** 价格刻度条的x左边 **/
	float priceAxisX;
	/** 价格刻度x位置，绘制文字的x起点 **/
	float priceLabelX;
	/** MACD区域的上边界 **/
	float priceTop;
	/** MACD区域的下边界 **/
	float priceBottom;
	/** MACD横线的右端 **/
	float priceAreaRight;
	/** 最低价格刻度的y坐标 **/
	float priceZeroY;
	/** 价格基线 **/
	float priceBaseline;

	/** 网格横线数量 **/
	int priceLevelCount = 5;
	/** 网格横线绘制的格式 **/
	int gridStyle;
	/** 成交量的上边界 **/
	float volumeTop;
	/** 成交量的下边界 **/
	float volumeBottom;
	/** 网络横线的起点坐标 **/
	float gridLeft;
	/** 网络横线的终点坐标 **/
	float gridRight;
	/** 横线刻度间隔 **/
	float gridStep;
	/** 存放网络横线的Y值 */
	SparseArray<Float> gridLineYs = new SparseArray<Float>();

	/** 是否有成交量图形 **/
	boolean haveVolume = false;
	/** 最大成交量 **/
	long maxVolume;
	/** 多空标签背景的笔 **/
	Paint barPaint;
	/** 成交量比例 **/
	float volumeScale;
	/** MACD中线的y坐标 **/
	float midLineY;
	/** Macd刻度 **/
	float macdMax, macdMin;
	/** Macd上边界 **/
	float macdTop;
	/** Macd左边界 **/
	float macdLeft;
	/**
	 * Pixels per MACD unit above and below the zero line, each computed in computeMacdRange as
	 * half the band height over the absolute max or min.
	 */
	float macdPosScale, macdNegScale;
	Paint macdPaint;
	/** MACD刻度分段数 **/
	int priceDivisions = 4;
	/**
	 * priceStep is the vertical gap between MACD scale lines, and barWidth is the horizontal width
	 * per shown item.
	 */
	float priceStep, barWidth;
	/** 分时, 横坐标刻度线高度 **/
	float timeAxisLeft, timeAxisY;
	/** 价格刻度位置 -1为不显示,1为左侧,0为右侧 **/
	int displayMode = -1;
	/** 显示macd图形 **/
	boolean showMacd = false;
	/** 显示3条分时线 */
	boolean threeLine = false;

	/** 是否显示分时线横坐标刻度 */
	boolean showTimeAxis = true;
	/** 高低价是否额外留出刻度 */
	boolean hightLowOffset = false;

	/**
	 * initPaints reads mContext and textSize, so it runs after the base constructor has finished.
	 */
	public TrendGraph(Context context) {
		super(context);
		initPaints();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Example: realViewY 400 gives a price part of 200 and two bands of 100 each.
		float topPriceDrawHeight = realViewY / 2;
		float macdDrawHeight = realViewY / 4;
		float volumeDrawHeight = realViewY / 4;
		// The 1.2 factor adds spacing above the text height; the result raises the price baseline
		// when hour labels are shown.
		float fontHeight = ViewMetrics.measureText(mContext, "000.0", textSize)[1] * 1.2f;
		// -1 hides price labels and lets the grid span the width, 1 puts the labels on the left,
		// and 0 puts them on the right. Any other value leaves every layout field as it was.
		switch (displayMode) {
			case -1:
				priceLabelWidth = 0;
				priceLabelX = realViewX;
				gridLeft = leftRightMarge;
				gridRight = priceLabelX;
				// The baseline starts at half height, and each band that is not shown gives its
				// quarter back to the price area. Example: height 400 with neither volume nor MACD
				// gives 200 + 100 + 100 = 400 before the time-axis deduction.
				priceBaseline = topPriceDrawHeight;
				if (haveVolume) {
					volumeTop = topPriceDrawHeight;
					volumeBottom = topPriceDrawHeight + macdDrawHeight;
				} else
					priceBaseline = topPriceDrawHeight + macdDrawHeight;
				if (showMacd) {
					macdLeft = leftRightMarge;
					// The MACD band starts below the price area and, when present, the volume
					// band.
					macdTop = haveVolume ? topPriceDrawHeight + macdDrawHeight + volumeDrawHeight : topPriceDrawHeight + volumeDrawHeight;
				} else
					priceBaseline += volumeDrawHeight;
				// 如果显示横坐标文字的价格基线更高
				if (showTimeAxis) {
					timeAxisLeft = leftRightMarge;
					// timeAxisY is a text baseline placed 3dp above the bottom edge.
					timeAxisY = realViewY - ViewMetrics.dpToPx(mContext, 3.0f);
					// Lifts the grid by one font height plus 5dp so the lowest grid line does not
					// run through the hour labels.
					priceBaseline -= fontHeight + ViewMetrics.dpToPx(mContext, 5);
				}
				break;
			case 1:
				// Label width is measured from the sample "000.0", and the grid starts 1dp to the
				// right of the labels.
				priceLabelWidth = ViewMetrics.measureText(mContext, "000.0", textSize)[0];
				priceLabelX = leftRightMarge;
				priceAxisX = leftRightMarge + priceLabelWidth + DeviceUtils.dpToPx(1.0f, mContext);
				gridLeft = priceAxisX;
				gridRight = realViewX;
				priceBaseline = topPriceDrawHeight;
				if (haveVolume) {
					volumeTop = topPriceDrawHeight;
					volumeBottom = topPriceDrawHeight + macdDrawHeight;
				} else
					priceBaseline = topPriceDrawHeight + macdDrawHeight;
				if (showMacd) {
					macdLeft = priceAxisX;
					macdTop = haveVolume ? topPriceDrawHeight + macdDrawHeight + volumeDrawHeight : topPriceDrawHeight + volumeDrawHeight;
					priceAreaRight = priceLabelX;
					// priceTop and priceBottom bound the MACD band; the top is pushed down by one
					// text height plus 3dp so the top scale label fits inside it.
					priceBottom = macdTop;
					priceTop = haveVolume ? topPriceDrawHeight + macdDrawHeight : topPriceDrawHeight;
					priceTop = priceTop + ViewMetrics.measureText(mContext, "000.0", textSize)[1];
					priceTop = priceTop + DeviceUtils.dpToPx(3.0f, mContext);
				} else
					priceBaseline += volumeDrawHeight;
				// 如果显示横坐标文字的价格基线更高
				if (showTimeAxis) {
					timeAxisLeft = priceAxisX;
					timeAxisY = realViewY - ViewMetrics.dpToPx(mContext, 3.0f);
					priceBaseline -= fontHeight + ViewMetrics.dpToPx(mContext, 5);
				}
				// Matches the y that drawGrid gives the lowest line, so the label for index i
				// lands on grid line i.
				priceZeroY = priceBaseline - ViewMetrics.measureText(mContext, "0", textSize)[1] / 2.0f;
				break;
			case 0:
				// Right-side labels use the wider sample "000.00" plus 2dp, and the grid ends
				// where the labels begin.
				priceLabelWidth = ViewMetrics.measureText(mContext, "000.00", textSize)[0] + ViewMetrics.dpToPx(mContext, 2.0f);
				priceLabelX = realViewX - priceLabelWidth;
				priceAxisX = realViewX;
				gridLeft = leftRightMarge;
				gridRight = priceLabelX;
				priceBaseline = topPriceDrawHeight;
				if (haveVolume) {
					// In this mode the volume band starts 3dp below the price half.
					volumeTop = ViewMetrics.dpToPx(mContext, 3.0f) + topPriceDrawHeight;
					volumeBottom = topPriceDrawHeight + macdDrawHeight;
				} else
					priceBaseline = topPriceDrawHeight + macdDrawHeight;

				if (showMacd) {
					macdLeft = leftRightMarge;
					macdTop = haveVolume ? topPriceDrawHeight + macdDrawHeight + volumeDrawHeight : topPriceDrawHeight + volumeDrawHeight;
					priceAreaRight = priceLabelX;
					priceBottom = macdTop;
					priceTop = haveVolume ? topPriceDrawHeight + macdDrawHeight : topPriceDrawHeight;
					priceTop = priceTop + ViewMetrics.measureText(mContext, "000.0", textSize)[1];
					priceTop = priceTop + DeviceUtils.dpToPx(3.0f, mContext);
				} else
					priceBaseline += volumeDrawHeight;

				// 如果显示横坐标文字的价格基线更高
				if (showTimeAxis) {
					timeAxisLeft = leftRightMarge;
					timeAxisY = realViewY - ViewMetrics.dpToPx(mContext, 3.0f);
					int timeAxisHeight = ViewMetrics.measureText(mContext, "000.0", textSize)[1];
					priceBaseline -= fontHeight + ViewMetrics.dpToPx(mContext, 5);
				}
				priceZeroY = priceBaseline - ViewMetrics.measureText(mContext, "0", textSize)[1] / 2.0f;
				break;
			default:
				break;
		}
	}

	// 在此方法中配置画笔等序曲
	private void initPaints() {
		// linePaint is red and 1px until setTrendBGLine or setDottedLine changes it.
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setStrokeWidth(1);
		linePaint.setColor(Color.RED);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStrokeWidth(ViewMetrics.dpToPx(mContext, 1.0f));
		// textSize is in dp and is converted here; setTextSize later updates textPaint only, so
		// timePaint keeps the size set at construction.
		textPaint.setTextSize(ViewMetrics.dpToPx(mContext, textSize));
		textPaint.setColor(Color.WHITE);

		timePaint = new Paint();
		timePaint.setAntiAlias(true);
		timePaint.setStrokeWidth(ViewMetrics.dpToPx(mContext, 1.0f));
		timePaint.setTextSize(ViewMetrics.dpToPx(mContext, textSize));
		timePaint.setColor(Color.WHITE);
		timePaint.setTextAlign(Paint.Align.CENTER);

		// Only the style is set here; drawPriceLabels sets the color before each rectangle.
		barPaint = new Paint();
		barPaint.setAntiAlias(true);
		barPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	public void trendDraw(Canvas canvas) {
		// The grid must be drawn first because drawGrid calls computePriceRange, which sets the
		// prices, maxVolume and gridStep that the label methods read.
		drawGrid(canvas);
		if (!haveScroll) {
			drawTimeLabels(canvas);
		}
		// priceMode 1 draws right-aligned labels plus the volume scale, and priceMode 0 draws
		// labels at priceLabelX.
		if (displayMode != -1) {
			if (priceMode == 1)
			{
				drawRightLabels(canvas);
			}
			if (priceMode == 0)
			{
				drawPriceLabels(canvas);
			}
		}
		if (showMacd) {
			// The range is computed first because drawMacdScale reads macdMin, macdMax and
			// priceStep.
			computeMacdRange();
			drawMacdScale(canvas);
		}
	}

	/** 画网格 */
	private void drawGrid(Canvas canvas) {
		// This local copy shadows the field for the rest of the method.
		int priceMode = this.priceMode;

		computePriceRange();//得到当前绘制价格的中心，根据需要居中还是昨收居中

		// Forcing five levels lets drawRightLabels take its fixed five-label branch.
		if (priceMode == 1)
			this.priceLevelCount = 5;

		// Returns after the range is computed but before gridLineYs is cleared, so the previous y
		// values and gridStep are kept.
		if (gridStyle == 1)
			return;

		// 绘图:网格
		float gridX0;
		float gridY0;
		float gridX1;
		float gridY1;
		float gridHeight;
		gridLineYs.clear();
		// In full-height mode, the height is divided into priceLevelCount steps (400 / 5 = 80).
		// Otherwise the space above the baseline is divided into count - 1 gaps, so the top and
		// bottom lines bound it.
		if (priceMode == 0 || displayMode == -1) {
			// 实线网格高度
			gridHeight = realViewY;
			gridStep = gridHeight / (priceLevelCount);
		} else {
			// 实线网格高度
			gridHeight = priceBaseline - ViewMetrics.measureText(mContext, "0", textSize)[1];
			gridStep = gridHeight / (priceLevelCount - 1);
		}
		for (int i = 0; i < priceLevelCount; i++) {
			// X为左端点水平坐标
			gridX0 = gridLeft;
			gridX1 = gridRight;

			// Lines rise from the baseline. Example: baseline 300, digit height 10 and step 60
			// give y values of 295 for i=0 and 55 for i=4.
			gridY0 = priceBaseline - i * gridStep - ViewMetrics.measureText(mContext, "0", textSize)[1] / 2.0f;
			gridY1 = gridY0;
			// 保存网格横线的Y坐标
			gridLineYs.put(i, gridY0);
			// Style 2 draws only the middle line, but every y value is still stored.
			if (gridStyle == 2 && i != 2)// 只画中线
				continue;
			// 三条线模式不画1、3两条
			if (threeLine && priceLevelCount == 5 && (i == 1 || i == 3)) {
				continue;
			} else {
				canvas.drawLine(gridX0, gridY0, gridX1, gridY1, linePaint);
			}
		}
	}

	@SuppressWarnings({"unused", "unused" })
	private void drawPriceLabels(Canvas canvas) {
		if (displayMode == -1)
			return;
		String temp = "";
		for (int i = 0; i < priceLevelCount; i++) {
			if(i==0){
				temp=ViewMetrics.getPriceFormat(lowPrice).format(lowPrice);
			}else if(i==1){
				float buttomPrice = lowPrice+(startPrice-lowPrice)/2.0f;
				temp=ViewMetrics.getPriceFormat(buttomPrice).format(buttomPrice);
			}else if(i==2){
				temp=ViewMetrics.getPriceFormat(startPrice).format(startPrice);
			}else if(i==3){
				float buttomPrice = startPrice+(hightPrice-startPrice)/2.0f;
				temp=ViewMetrics.getPriceFormat(buttomPrice).format(buttomPrice);
			}else if(i==4){
				temp=ViewMetrics.getPriceFormat(hightPrice).format(hightPrice);
			}
			int labelwidth = ViewMetrics.measureText(mContext, temp, textSize)[0];
			ViewMetrics.dpToPx(mContext, 3.0f);
			int labelheight = ViewMetrics.measureText(mContext, "0", textSize)[1];

			float x = priceLabelX;
			// drawText uses y as the baseline, so each label sits on its grid line.
			float y = priceZeroY - i * gridStep;
			// In three-line mode the low label is drawn over a bear-colored rectangle and the high
			// label over a bull-colored one. Each rectangle is sized from "00.00." with 3dp
			// padding and is drawn before the text, so the text stays on top.
			if (threeLine && priceLevelCount == 5) {
				// 三条线模式
				if (i == 1 || i == 3) {
					continue;
				} else {
					int[] tempWidthAndHeight = ViewMetrics.measureText(mContext, "00.00.", textSize);
					int nGap = ViewMetrics.dpToPx(mContext, 3.0f);
					int nSelScgWidth = tempWidthAndHeight[0];
					int nSelHeight = tempWidthAndHeight[1];
					if (i == 0) {
						barPaint.setColor(androidx.core.content.ContextCompat.getColor(mContext, R.color.bear_color));
						canvas.drawRect(x, y - tempWidthAndHeight[1] - nGap, x + tempWidthAndHeight[0], y + nGap, barPaint);
					}
					if (i == 4) {
						barPaint.setColor(androidx.core.content.ContextCompat.getColor(mContext, R.color.bull_color));
						canvas.drawRect(x, y - tempWidthAndHeight[1] - nGap, x + tempWidthAndHeight[0], y + nGap, barPaint);
					}
				}
			}
			canvas.drawText(temp, x, y, textPaint);
		}
	}

	/** 网格右侧价格及成交量刻度文字 */
	private void drawRightLabels(Canvas canvas) {
		float upValue = 0;
		priceLabelStep = ((Double) Math.ceil((ViewMetrics.truncate(hightPrice, 2) - ViewMetrics.truncate(lowPrice, 100)) / (priceLevelCount - 1))).floatValue() / 100;

		if (priceLevelCount == 5) {
			String temp = "";
			for (int i = 0; i < priceLevelCount; i++) {
				if (i == 0) {
					temp = ViewMetrics.getPriceFormat(lowPrice).format(lowPrice);
				} else if (i == 1) {
					float buttomPrice = lowPrice + (startPrice - lowPrice) / 2.0f;
					temp = ViewMetrics.getPriceFormat(buttomPrice).format(buttomPrice);
				} else if (i == 2) {
					temp = ViewMetrics.getPriceFormat(startPrice).format(startPrice);
				} else if (i == 3) {
					float buttomPrice = startPrice + (hightPrice - startPrice) / 2.0f;
					temp = ViewMetrics.getPriceFormat(buttomPrice).format(buttomPrice);
				} else if (i == 4) {
					temp = ViewMetrics.getPriceFormat(hightPrice).format(hightPrice);
				}

				int labelwidth = ViewMetrics.measureText(mContext, temp, textSize)[0];
				// Labels are right-aligned 3dp from the edge, and the y is shifted down by half a
				// digit height so the text is centered on its line.
				float x = realViewX - labelwidth - ViewMetrics.dpToPx(mContext, 3);
				float y = priceZeroY - i * gridStep + ViewMetrics.measureText(mContext, "0", textSize)[1] / 2.0f;
				canvas.drawText(temp, x, y, textPaint);
			}
		} else {
			for (int i = 0; i < priceLevelCount; i++) {
				upValue = lowPrice + priceLabelStep * i;
				String str = ((DecimalFormat) null).format(upValue);
				float x = realViewX - ViewMetrics.measureText(mContext, str, textSize)[0];

				float y = priceZeroY - i * gridStep;
				canvas.drawText(str, x, y, textPaint);
			}
		}
		// 成交量三个刻度
		float volumeWidth = (volumeBottom - volumeTop) / 2;
		for (int i = 0; i < 3; i++) {
			String strValue = String.valueOf(i * (maxVolume / 2));
			float x = realViewX - ViewMetrics.measureText(mContext, strValue, textSize)[0];
			float y = volumeBottom - i * volumeWidth;
			canvas.drawText(strValue, x, y, textPaint);
		}
	}

	/** 分时线横坐标刻度 */
	private void drawTimeLabels(Canvas canvas) {
		if (!showTimeAxis)
			return;
		// The width left of the labels is split into 270 equal steps. The x for an hour is the
		// axis start plus minuteSpace times the minutes after 9:00; for "1100" that is 120 steps.
		minuteSpace = (realViewX - leftRightMarge - priceLabelWidth) / 270;
		String[] timeArray = {"0900", "1000", "1100", "1200", "1300", "1400"};
		for (int i = 0; i < timeArray.length; i++) {
			String strValue = timeArray[i];
			int hour = Integer.valueOf(strValue) / 100;
			float x = timeAxisLeft + minuteSpace * (hour * 60 + 0 - 9 * 60);
			float y = timeAxisY;
			// The 14 entry is skipped. Each label is the hour in two digits, such as "09",
			// left-aligned at x.
			if (hour != 14)
				canvas.drawText(String.format("%02d", Integer.valueOf(hour)), x, y, textPaint);
		}
	}

	/** 画Macd横坐标 */
	private void drawMacdScale(Canvas canvas) {
		DecimalFormat macdFormat = new DecimalFormat("#.##");
		// The pattern "0.00" replaces "#.##", so zero prints as "0.00".
		macdFormat.applyPattern("0.00");
		// Indexes 1 and 3 are skipped, so lines are drawn only at the bottom, middle and top,
		// labeled macdMin, 0 and macdMax.
		for (int i = 0; i <= priceDivisions; i++) {
			if (i == 1 || i == 3)
				continue;
			float lineStartX = this.leftRightMarge;
			// Lines rise from priceBottom by priceStep; the middle line at i=2 is stored in
			// midLineY.
			float lineStartY = priceBottom - i * priceStep;
			float lineStopX = this.priceAreaRight - DeviceUtils.dpToPx(3.0f, mContext);
			float lineStopY = lineStartY;
			canvas.drawLine(lineStartX, lineStartY, lineStopX, lineStopY, linePaint);
			// 计算横坐标值
			float value = 0, x, y;
			if (i == 0) {
				value = macdMin;
			} else if (i == 1) {
				value = macdMin / 2;
			} else if (i == 2) {
				value = 0;
				midLineY = lineStartY;
			} else if (i == 3) {
				value = macdMax / 2;
			} else if (i == 4) {
				value = macdMax;
			}
			// Values are right-aligned to the view edge, with the text baseline on the line.
			x = realViewX - ViewMetrics.measureText(mContext, macdFormat.format(value), textSize)[0];
			y = lineStartY;
			canvas.drawText(macdFormat.format(value), x, y, textPaint);
		}

	}

	/**
	 * Without scrolling, the range is seeded with startPrice so it always includes it. With
	 * scrolling, it is seeded with extremes; Float.MIN_VALUE is the smallest positive float, so
	 * any positive close replaces it.
	 */
	public void computePriceRange() {
		// 最大价格
		hightPrice = haveScroll ? Float.MIN_VALUE : startPrice;
		// 最小价格
		lowPrice = haveScroll ? Float.MAX_VALUE : startPrice;
		// 最大成交量
		maxVolume = 0;
		// With no data, the range falls back to the base class's maxPrice and minPrice, and
		// volumeScale is left unchanged.
		if (itemData == null || itemData.getCount() == 0) {
			rangeStart = 0;
			rangeEnd = 0;
			hightPrice = maxPrice;
			lowPrice = minPrice;

		} else {
			// 显示的具体区域数据
			if (haveScroll) {
				setVisibilityRange(translateX);
			} else {
				rangeStart = 0;
				rangeEnd = itemData.getCount() - 1;
			}
			// 开始求最大的交易价和量
			for (int i = rangeStart; i <= rangeEnd; i++) {
				// Zero closes are ignored for the high and low, but every amount counts toward
				// maxVolume.
				if (hightPrice < itemData.getClose(i)
						&& itemData.getClose(i) != 0) {
					hightPrice = itemData.getClose(i);
				}
				if (lowPrice > itemData.getClose(i) && itemData.getClose(i) != 0) {
					lowPrice = itemData.getClose(i);
				}
				if (maxVolume < itemData.getAmount(i)) {
					maxVolume = itemData.getAmount(i);
				}
			}
			// When scrolling, the center is the midpoint of the visible range; otherwise it is
			// referencePrice.
			if (haveScroll) {
				startPrice = (hightPrice + lowPrice) / 2;
			} else {
				startPrice = referencePrice;
			}
			int high, low, mid;
			// When this flag is set, the preset maxPrice and minPrice are used and the rounding
			// below is skipped.
			if (isBullBearRefPx) {
				hightPrice = maxPrice;
				lowPrice = minPrice;
			} else {
				// 得到实际的刻度线
				//上下都进行缩放
				mid = ViewMetrics.truncate(startPrice, 2);
				high = ViewMetrics.truncate(hightPrice, 2);
				low = ViewMetrics.truncate(lowPrice, 2);
				//得到实际的刻度步长
				int step = ViewMetrics.truncate(ViewMetrics.getPriceStep(hightPrice), 2);
				// Offset mode pads two steps, or three when the bound is an odd number of steps.
				// Example: step 5 and high 1015 give 203 steps (odd), so the high becomes 1030.
				if (hightLowOffset) {
					//上方刻度为几
					if (high / step % 2 == 1) {
						//三倍
						high += step * 3;
					} else {
						//两倍
						high += step * 2;
					}
					//下方刻度为几,如果为奇数多一个刻度
					if (low / step % 2 == 1) {
						//三倍
						low -= step * 3;
					} else {
						//两倍
						low -= step * 2;
					}
				} else {
					//上方刻度为几
					if (high / step % 2 == 1) {
						// This rounds odd step counts outward by one step, so step 5 turns a high
						// of 1015 into 1020.
						high += step;
					}
					//下方刻度为几,如果为奇数多一个刻度
					if (low / step % 2 == 1) {
						low -= step;
					}
					// Widens the nearer side so mid sits in the center. Example: mid 1000, high
					// 1020 and low 990 average 1005, so the low becomes 980.
					if ((high + low) / 2 > mid) {
						low = mid - Math.abs(high - mid);
					} else {
						if ((high + low) / 2 < mid) {
							high = mid + Math.abs(mid - low);
						}
					}
				}
				hightPrice = ((float) high) / 100;
				lowPrice = ((float) low) / 100;
			}
			// Pixels per volume unit. If every amount is zero, the float division gives Infinity
			// or NaN rather than throwing.
			volumeScale = (volumeBottom - volumeTop)
					/ maxVolume;

		}
	}

	/**
	 * 按步长级别计算网格数量，超过14则增大级别
	 *
	 * @param level 步长级别
	 */
	@SuppressWarnings("unused")
	private void setLevel(int level) {
		// Counts grid steps across the truncated span and retries with level + 2 while the count
		// is above 14. Example: span 300 and step 10 give 30 at level 1 and 10 at level 3.
		float retStep = level * ViewMetrics.getPriceStep(hightPrice);
		priceLevelCount = (int) ((ViewMetrics.truncate(hightPrice, 2) - ViewMetrics.truncate(lowPrice, 2)) / retStep);
		if (priceLevelCount > 14) {
			setLevel(level + 2);
		}

	}

	/**
	 * 计算Macd的刻度
	 */
	private void computeMacdRange() {
		if (itemMACD == null)
			return;


		// Any exception, such as a missing key or a bad number, ends the calculation and leaves
		// the fields from the previous run.
		try {
			float macdMax = Float.MIN_VALUE;
			float macdMin = Float.MAX_VALUE;
			String keyDate;
			int begin = 0;


			// When the window runs past the last item, begin goes negative by the overrun.
			// Example: count 100, rangeStart 90 and showItemCount 20 give begin -11, so items 79
			// to 99 are read.
			if ((rangeStart + showItemCount) > (itemData.getCount() - 1)) {
				begin = itemData.getCount() - 1 - (rangeStart + showItemCount);
			}
			if (rangeStart == 0) {
				begin = 0;
			}
			int i = begin;
			// The bound is inclusive, so showItemCount + 1 items are read.
			for (; i <= showItemCount + begin; i++) {
				float macd;
				float difMACD;
				String dif;
				ArrayList<String> ajs = itemData.getPosition(rangeStart + i);

				if (itemData.haveYear()) {
					keyDate = itemData.getYear(ajs);
				} else {
					keyDate = itemData.getDate(ajs);
				}

				// Keys longer than 4 characters are looked up by date; otherwise the lookup is by
				// item index.
				if (keyDate.length() > 4) {
					macd = Float.valueOf(itemMACD.getMapValue(keyDate, "MACD"));
					difMACD = Float.valueOf(itemMACD.getMapValue(keyDate, "DIF-MACD"));
					dif = itemMACD.getMapValue(keyDate, "DIF");
				} else {
					macd = Float.valueOf(itemMACD.getMapValue(rangeStart + i, "MACD"));
					difMACD = Float.valueOf(itemMACD.getMapValue(rangeStart + i, "DIF-MACD"));
					dif = itemMACD.getMapValue(rangeStart + i, "DIF");
				}
				float fdif = Float.valueOf(dif);
				if (macdMax < macd) {
					macdMax = macd;
				}
				if (macdMax < fdif) {
					macdMax = fdif;
				}
				if (macdMax < difMACD) {
					macdMax = difMACD;
				}
				if (macdMin > macd) {
					macdMin = macd;
				}
				if (macdMin > fdif) {
					macdMin = fdif;
				}
				if (macdMin > difMACD) {
					macdMin = difMACD;
				}
			}

			this.macdMax = macdMax;
			this.macdMin = macdMin;
			// 正负刻度按绝对值较大的一边对称
			if (Math.abs(macdMax) > Math.abs(this.macdMin)) {
				this.macdMin = this.macdMax * -1.0f;
			}
			if (Math.abs(this.macdMax) < Math.abs(this.macdMin)) {
				this.macdMax = this.macdMin * -1.0f;
			}
			this.macdPosScale = (this.priceBottom - this.priceTop) / 2 / Math.abs(this.macdMax);
			this.macdNegScale = (this.priceBottom - this.priceTop) / 2 / Math.abs(this.macdMin);

			// Four divisions give five scale positions from priceBottom up to priceTop.
			this.priceStep = (this.priceBottom - this.priceTop) / this.priceDivisions;
			this.barWidth = (this.priceAreaRight - this.leftRightMarge) / this.showItemCount;
			macdPaint.setStrokeWidth(barWidth * 0.3f);
		} catch (Exception e) {

		}
	}

	/**
	 * 虚线显示网格线
	 */
	public void setDottedLine(boolean isDotted) {
		// Only switches dashes on (10 on, 5 off, phase 1); false leaves the paint unchanged.
		if (isDotted) {
			linePaint.setStyle(Paint.Style.STROKE);
			DashPathEffect effects = new DashPathEffect(new float[]{10, 5, 10, 5}, 1);
			linePaint.setPathEffect(effects);
		}
	}

	/**
	 * 设置高低价刻度是否额外留出余量
	 *
	 * @param hightLowOffset true时上下各多留两到三个刻度
	 */
	public void setHightLowOffset(boolean hightLowOffset) {
		// computePriceRange reads this flag on the next draw.
		this.hightLowOffset = hightLowOffset;
	}

	/**
	 * 设置文字大小
	 */
	@Override
	public void setTextSize(int textSize) {
		// The dp value is kept for text measurement; layout positions from onMeasure keep the old
		// size until the next measure.
		this.textSize = textSize;
		textPaint.setTextSize(ViewMetrics.dpToPx(mContext, textSize));
	}

	/**
	 * 设置网格线颜色
	 */
	public void setTrendBGLine(int color) {
		linePaint.setColor(color);
	}

	/**
	 * 设置价格刻度位置 -1为不显示,1为左侧,0为右侧
	 */
	public void setDisplayMode(int mode) {
		// Read by onMeasure and trendDraw; only -1, 0 and 1 change the layout.
		this.displayMode = mode;
	}

	/**
	 * 设置分时横坐标是否显示
	 */
	public void setShowTimeAxis(boolean showTimeAxis) {
		this.showTimeAxis = showTimeAxis;
	}

	/**
	 * 设置是否显示三条分时线
	 */
	public void setThreeLine(boolean isShow) {
		this.threeLine = isShow;
	}

	@Override
	public void updateDate() {

	}

}

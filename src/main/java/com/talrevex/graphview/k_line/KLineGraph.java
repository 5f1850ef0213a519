/*
 * Draws the background, horizontal price grid, price and volume axis labels and hour labels of a
 * price chart on top of GraphBase. onMeasure fixes the layout positions once per measure pass.
 * trendDraw reuses them on every draw: it fills the background, picks a data set by stateType,
 * scans the visible range for high, low and peak volume, snaps the price bounds to step multiples,
 * draws the grid lines and then the labels chosen by priceMode. Each step reads hightPrice,
 * lowPrice, maxVolume and levelCount as the previous step left them, so the order of calls in
 * trendDraw must be kept.
 */
package com.talrevex.graphview.k_line;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.talrevex.graphview.GraphBase;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.metrics.ViewMetrics;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class KLineGraph extends GraphBase {

	Paint fillPaint;
	Paint gridPaint;
	Paint textPaint;

	/**
	 * 成交量图上下边界
	 */

	float topY, bottomY;
	// 成交量区域顶部
	float volumeTop;

	/**
	 * Pixels per unit of volume, the volume band height divided by maxVolume; set to 0 when there
	 * is no data.
	 */
	float yScale;
	/**
	 * Number of horizontal grid lines and price labels; both label routines hard-code five
	 * positions, and priceMode 1 forces it back to 5.
	 */
	int levelCount = 5;
	float levelBaseY;
	/**
	 * Y of each drawn grid line by index, refilled on every setLevelLine pass.
	 */
	SparseArray<Float> levelYPositions = new SparseArray<>();
	/**
	 * Left x of the grid lines and y of the lowest one; the other lines are stacked upward from
	 * gridBaseY.
	 */
	float gridStartX, gridBaseY;
	float gridRightX;
	/**
	 * Baseline for the lowest price label; lifted half a text height above the bottom line when
	 * the volume band is shown.
	 */
	float levelLabelY;
	float priceLabelX;
	float viewRightX;
	float levelSpacing;
	float leftMargin;
	/**
	 * Peak volume in the visible range, also used for the 0 / half / full volume labels.
	 */
	long maxVolume = 0;
	/**
	 * 标签的宽度
	 */
	float priceLabelWidth;
	/**
	 * 是否绘制柱状图
	 */
	boolean volumeVisible;
	/**
	 * 是否绘制时间标签
	 */
	boolean timeLabelsVisible = true;

	/**
	 * 最高最低价是否偏移一格
	 */
	boolean hightLowOffset = true;

	/**
	 * 指数用的
	 */
	int stateType = 0;

	public KLineGraph(Context context) {
		super(context);
		initPaints();
	}

	public KLineGraph(Context context, AttributeSet attrs) {
		super(context, attrs);

		initPaints();

	}

	@Override
	public void updateDate() {
	}

	@Override
	public void trendDraw(Canvas canvas) {
		fillPointsDraw(canvas);
		ItemOwlData temp = null;
		// Values outside 0 to 4 leave temp null, so setHeightLowPrice takes its empty-data branch
		// and falls back to maxPrice/minPrice.
		switch (stateType) {
		case 0:
			temp = itemData;
			break;
		case 1:
			temp = fifthData;
			break;
		case 2:
			temp = tenData;
			break;
		case 3:
			temp = halfData;
			break;
		case 4:
			temp = hourData;
			break;
		}
		// 高低点和y轴
		setHeightLowPrice(temp);
		// 设置水平线
		setLevelLine(canvas);

		// Hour labels are drawn only while the chart has not been scrolled.
		if (!haveScroll) {
			// 时间
			drawTimeLabels(canvas);
		}

		if (priceMode == 1) {
			// 递增方式
			setPriceText2(canvas);
		}

		if (priceMode == 0) {
			// 调整标签
			drawPriceLabels(canvas);
		}
	}

	/**
	 * 设置背景颜色
	 */

	@Override
	public void setBackgroundColor(int color) {
		fillPaint.setColor(color);
	}

	/**
	 * 设置最高最低点是否偏移一格
	 * 
	 * @param hightLowOffset
	 */
	public void setHightLowOffset(boolean hightLowOffset) {
		this.hightLowOffset = hightLowOffset;
	}

	public void setVolumeVisible(boolean isShow) {
		volumeVisible = isShow;
	}

	/**
	 * 是否显示时间标签
	 * 
	 * @param timeLabelsVisible
	 */
	public void setTimeLabelsVisible(boolean timeLabelsVisible) {
		this.timeLabelsVisible = timeLabelsVisible;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		textPaint.setTextSize(ViewMetrics.dpToPx(mContext, textSize));
		// 获取价格标签的长度
		priceLabelWidth = ViewMetrics.measureText(mContext, "000.00", textSize)[0]
				+ ViewMetrics.dpToPx(mContext, 2.0f);
		gridRightX = realViewX - priceLabelWidth;
		viewRightX = realViewX;

		// 数据量标签大小
		int[] wh = ViewMetrics.measureText(mContext, "000.0", textSize);
		// 数据图上下边界
		if (volumeVisible) {
			bottomY = viewY - topBottonMarge;
			topY = viewY - viewY / 4.0f + wh[1] * 1.2f;
		} else {
			// Without volume the band collapses to a zero-height line at the bottom margin.
			topY = bottomY = (viewY - topBottonMarge);
		}

		leftMargin = leftRightMarge;
		volumeTop = topY - ViewMetrics.dpToPx(mContext, 3);
		// The lowest grid line sits one text height plus 5dp above the volume area, leaving room
		// for the hour labels drawn at volumeTop.
		levelBaseY = volumeTop - wh[1] * 1.2f - ViewMetrics.dpToPx(mContext, 5);

		gridStartX = leftRightMarge;

		priceLabelX = gridRightX;
		gridBaseY = levelBaseY;

		if (volumeVisible) {
			wh = ViewMetrics.measureText(mContext, "000.00", textSize);
			levelLabelY = gridBaseY - wh[1] * 0.5f;
		} else {
			levelLabelY = levelBaseY;
		}
	}

	/**
	 * 初始化画笔
	 */
	private void initPaints() {
		// 填充
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		// 网格
		gridPaint = new Paint();
		gridPaint.setAntiAlias(true);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(1.0f);
		gridPaint.setColor(Color.GRAY);
		// 文本
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setStrokeWidth(ViewMetrics.dpToPx(mContext, 1.0f));
		textPaint.setTextSize(ViewMetrics.dpToPx(mContext, textSize));
	}

	/**
	 * 画背景
	 * 
	 * @param canvas
	 */
	private void fillPointsDraw(Canvas canvas) {
		canvas.drawRect(0, 0, viewX, viewY, fillPaint);
	}

	/**
	 * 获取最高最低点
	 */
	private void setHeightLowPrice(ItemOwlData temp) {
		// Extremes start at the opposite ends so the first visible bar replaces them.
		hightPrice = Float.MIN_VALUE;
		lowPrice = Float.MAX_VALUE;
		maxVolume = Integer.MIN_VALUE;
		if (temp != null && temp.getCount() != 0) {
			// Computes rangeStart and rangeEnd from the scroll offset; the loop below covers both
			// ends inclusively.
			setVisibilityRange(translateX);
			for (int i = rangeStart; i <= rangeEnd; i++) {
				// 获取最高价
				if (hightPrice < temp.getHeight(i)) {
					// Zero prices are skipped so empty bars do not pull the bounds to zero.
					if (temp.getHeight(i) != 0) {
						hightPrice = temp.getHeight(i);
					}
				}
				// 获取最低价
				if (lowPrice > temp.getLow(i)) {
					if (temp.getLow(i) != 0) {
						lowPrice = temp.getLow(i);
					}
				}
				// 获取成交量的最大的
				if (maxVolume < temp.getAmount(i)) {
					maxVolume = temp.getAmount(i);
				}
			}

			// Reference-price mode uses the preset maxPrice/minPrice instead of the scanned
			// values.
			if (isBullBearRefPx) {
				hightPrice = maxPrice;
				lowPrice = minPrice;
			} else {
				// Works in integer hundredths of a price unit; level_ is the tick step for the
				// current high in those units.
				int startPrice_ = (int) (startPrice * 100);
				int level_ = (int) (ViewMetrics.getPriceStep(hightPrice) * 100);
				int height_ = (int) (hightPrice * 100);
				int low_ = (int) (lowPrice * 100);

				// 是否最高最低多加一格
				if (hightLowOffset) {
					if ((height_ / level_) % 2 == 1) {
						height_ += level_ * 3;
					} else {
						height_ += level_ * 2;
					}

					if ((low_ / level_) % 2 == 1) {
						low_ -= level_ * 3;
					} else {
						low_ -= level_ * 2;
					}
				} else {
					if ((height_ / level_) % 2 == 1) {
						height_ += level_;
					}

					if ((low_ / level_) % 2 == 1) {
						low_ -= level_;
					}

					// Makes the range symmetric about startPrice: start 1000, high 1100, low 980
					// gives an average of 1040, so low becomes 1000 - 100 = 900.
					int average = (height_ + low_) / 2;
					if (average > startPrice_) {
						low_ = startPrice_ - Math.abs(height_ - startPrice_);
					} else if (average < startPrice_) {
						height_ = startPrice_ + Math.abs(startPrice_ - low_);
					}
				}
				hightPrice = height_ / 100f;
				lowPrice = low_ / 100f;
			}
			yScale = (bottomY - topY) / maxVolume;
		} else {
			// No data: nothing is scanned, and the preset price bounds are shown.
			rangeStart = 0;
			rangeEnd = 0;
			yScale = 0;
			hightPrice = maxPrice;
			lowPrice = minPrice;
		}
	}

	/**
	 * 获取level单位
	 * 
	 * @param step
	 */
	private void setLevel(int step) {
		// Counts how many ticks of step times the low price's step fit between high and low in
		// hundredths, and recurses with step + 2 until the count is 14 or less.
		float difference = 0;
		float level = ViewMetrics.getPriceStep(lowPrice) * step;
		difference = hightPrice * 100 - lowPrice * 100;
		int temp = (int) (difference / level);
		this.levelCount = temp;
		if (levelCount > 14) {
			setLevel(step + 2);
		}
	}

	/**
	 * 设置level line，绘制
	 * 
	 * @param canvas
	 */
	private void setLevelLine(Canvas canvas) {
		// Incremental labels always use five levels; in priceMode 0 the field keeps whatever value
		// it already has.
		if (priceMode == 1) {
			levelCount = 5;
		}
		float textHeight = ViewMetrics.measureText(mContext, "000.0", textSize)[1] * 3;

		// 修改标签间隔
		if (volumeVisible) {
			// With volume, the upper three quarters minus the margin and three text heights are
			// split into levelCount - 1 gaps, so the top line lands at the top of that area.
			levelSpacing = (viewY - viewY / 4.0f - topBottonMarge - textHeight) / (levelCount - 1);
		} else {
			levelSpacing = viewY / (float) levelCount;
		}

		for (int i = 0; i < levelCount; i++) {
			// Lines are stacked upward from gridBaseY.
			float levelY = gridBaseY - (i * levelSpacing);
			canvas.drawLine(gridStartX, levelY, gridRightX, levelY, gridPaint);
			levelYPositions.put(i, levelY);
		}

	}

	/**
	 * 设置level电位
	 * 
	 * @param canvas
	 */
	private void setPriceText2(Canvas canvas) {
		DecimalFormat df = ViewMetrics.getPriceFormat(hightPrice);
		// Even increment, rounded up to a whole cent: 10.00 to 10.90 over five levels gives
		// ceil(90 / 4) = 23 hundredths.
		float increment = (float) Math.ceil((hightPrice * 100 - lowPrice * 100) / (levelCount - 1)) / 100;
		// 特殊处理
		if (levelCount == 5) {
			String temp = "";
			for (int i = 0; i < levelCount; i++) {
				switch (i) {
				case 0:
					df = ViewMetrics.getPriceFormat(lowPrice);
					temp = df.format(lowPrice);
					break;
				case 1:
					temp = ViewMetrics.getPriceFormat((int) Math.ceil(lowPrice * 100 + increment * 100 * 1) / 100f)
							.format((int) Math.ceil(lowPrice * 100 + increment * 100 * 1) / 100f);
					break;
				case 2:
					temp = ViewMetrics.getPriceFormat((int) Math.ceil(lowPrice * 100 + increment * 100 * 2) / 100f)
							.format((int) Math.ceil(lowPrice * 100 + increment * 100 * 2) / 100f);
					break;
				case 3:
					temp = ViewMetrics.getPriceFormat((int) Math.ceil(lowPrice * 100 + increment * 100 * 3) / 100f)
							.format((int) Math.ceil(lowPrice * 100 + increment * 100 * 3) / 100f);
					break;
				case 4:
					df = ViewMetrics.getPriceFormat(hightPrice);
					temp = df.format(hightPrice);
					break;
				default:
					break;
				}

				int[] wh = ViewMetrics.measureText(mContext, temp, textSize);
				// Adds half the digit height so the text is vertically centred on its grid line.
				float topY = levelLabelY - i * levelSpacing + ViewMetrics.measureText(mContext, "0", textSize)[1] / 2f;
				canvas.drawText(temp, realViewX - wh[0] - ViewMetrics.dpToPx(mContext, 3), topY, textPaint);
			}
		} else {

			for (int i = 0; i < levelCount; i++) {
				String temp = df.format(lowPrice + i * increment);
				int[] wh = ViewMetrics.measureText(mContext, temp, textSize);
				canvas.drawText(temp, realViewX - wh[0], levelLabelY - i * levelSpacing, textPaint);
			}
		}

		int[] wh = null;

		String temp = "";

		// 数据量标签大小
		if (volumeVisible) {
			wh = ViewMetrics.measureText(mContext, "000.0", textSize);
			// Spaces the three volume labels over the band height less one label height.
			float temp_Y = (bottomY - volumeTop - wh[1] * 1.2f) / 2;
			List<String> tempList = new ArrayList<String>();

			for (int i = 0; i < 3; i++) {
				if (itemData != null && itemData.getCount() != 0) {
					temp = String.valueOf((int) (i * (maxVolume / 2f)));
				} else {
					temp = "0";
				}

				// Skips repeated texts: a maxVolume of 1 gives 0, 0 and 1, so the second 0 is not
				// drawn again.
				if (tempList.contains(temp)) {
					continue;
				}
				tempList.add(temp);

				wh = ViewMetrics.measureText(mContext, temp, textSize);
				canvas.drawText(temp, realViewX - wh[0], bottomY - (i * temp_Y), textPaint);
			}
		}
	}

	/**
	 * 绘制价格标签
	 * 
	 * @param canvas
	 */
	private void drawPriceLabels(Canvas canvas) {
		DecimalFormat f;
		float value;
		String string = "";
		// Labels go low, halfway to startPrice, startPrice, halfway to high, high, so the middle
		// line always shows the reference price.
		for (int i = 0; i < levelCount; i++) {
			switch (i) {
			case 0:
				f = ViewMetrics.getPriceFormat(lowPrice);
				value = lowPrice;
				string = f.format(value);
				break;
			case 1:
				value = lowPrice + (startPrice - lowPrice) / 2;
				f = ViewMetrics.getPriceFormat(value);
				string = f.format(value);
				break;
			case 2:
				f = ViewMetrics.getPriceFormat(startPrice);
				value = startPrice;
				string = f.format(value);
				break;
			case 3:
				value = startPrice + (hightPrice - startPrice) / 2;
				f = ViewMetrics.getPriceFormat(value);
				string = f.format(value);
				break;
			case 4:
				f = ViewMetrics.getPriceFormat(hightPrice);
				value = hightPrice;
				string = f.format(value);
				break;

			default:
				break;
			}

			float textWidth = ViewMetrics.measureText(mContext, string, textSize)[0];

			float left = realViewX - textWidth - ViewMetrics.dpToPx(mContext, 3);
			float labelY = levelLabelY - i * levelSpacing;

			canvas.drawText(string, left, labelY, textPaint);
		}

		// 数据量
		if (volumeVisible) {
			// Unlike setPriceText2, this spacing uses the full band height.
			float temp_Y = (bottomY - volumeTop) / 2;
			List<String> tempList = new ArrayList<String>();
			for (int i = 0; i < 3; i++) {
				string = String.valueOf((int) (i * (maxVolume / 2f)));
				if (tempList.contains(string)) {
					continue;
				}
				tempList.add(string);
				canvas.drawText(string, realViewX - ViewMetrics.measureText(mContext, string, textSize)[0], bottomY
						- (i * temp_Y), textPaint);
			}
		}
	}

	/**
	 * 绘制时间
	 * 
	 * @param canvas
	 */
	private void drawTimeLabels(Canvas canvas) {
		if (!timeLabelsVisible) {
			return;
		}

		// The drawable width is treated as 270 minutes from 09:00.
		minuteSpace = (realViewX - leftRightMarge - priceLabelWidth) / 270;
		String[] times = new String[] { "0900", "1000", "1100", "1200", "1300", "1400" };
		for (int i = 0; i < times.length; i++) {
			// Converts "HHMM" to minutes and then to an offset from 09:00: "1100" gives 660 - 540
			// = 120.
			int value = (Integer.valueOf(times[i]) / 100) * 60 + (Integer.valueOf(times[i]) % 100);

			int index = value - 9 * 60;
			float inputX = leftMargin + index * minuteSpace;
			int hour = Integer.valueOf(times[i]) / 100;
			// 14:00 is left unlabelled; its 300-minute offset lies past the 270-minute span.
			if (hour != 14) {
				canvas.drawText(String.format("%02d", hour), inputX, volumeTop, textPaint);
			}
		}
	}

	public void setStateType(int stateType) {
		this.stateType = stateType;
	}

	@Override
	public void setItemOwlData(ItemOwlData itemData) {
		super.setItemOwlData(itemData);
	}
}

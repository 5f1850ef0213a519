/*
 * Draws a two-sided order ladder: bid prices on the left with volume bars growing leftward, ask
 * prices on the right with bars growing rightward, and each row's volume text at the outer edge.
 * setData stores four parallel string lists, finds the largest volume and the longest name, and
 * then calls updateScale. updateScale derives the text size, padding and pixels per volume unit
 * from the rowHeight that onMeasure computes. trendDraw paints the background, then an optional
 * header, the rows and an optional totals footer, but only after setPriceStock has supplied a
 * nonzero reference price. Lifting a finger on a row hands that row's name string to a registered
 * listener.
 */
package com.talrevex.graphview.trend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.talrevex.graphview.metrics.ViewMetrics;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class TradeVolumeGraph extends BackgroundGraph implements View.OnTouchListener{
	
	

	/**
	 * Text size in dp. updateScale overwrites it from the row height.
	 */
	int labelTextSize = 12;
	/**
	 * Padding in pixels, recomputed in updateScale as half of the row height left over after the
	 * text.
	 */
	float spacePx = 10; 
	boolean hasTitle = false, hasFooter = false;
	
	Paint maxPaint, minPaint, upPaint, downPaint, textPaint, axisPaint;
	/**
	 * Height of one row in pixels, set in onMeasure as viewY divided by the row count.
	 */
	float rowHeight; 
	DecimalFormat numberFormat = new DecimalFormat("###,###,###");
	/**
	 * Pixels per volume unit. Both sides divide by the same maxValue, so bars on either side can
	 * be compared directly.
	 */
	float leftScale, rightScale;
	float maxValue;
	/**
	 * Name with the most characters. Its measured width fixes the price column so rows line up; it
	 * stays null until setData sees a non-empty name.
	 */
	String longestText;
	
	
	/**
	 * Parallel lists matched by index: names hold price strings parsed with Float.valueOf, and
	 * values hold volume strings.
	 */
	List<String> leftNames = new ArrayList<String>();
	List<String> leftValues = new ArrayList<String>();
	List<String> rightNames = new ArrayList<String>();
	List<String> rightValues = new ArrayList<String>();
	
	public TradeVolumeGraph(Context context) {
		super(context);
		initPaint();
	}
	
	/**
	 * This is separate from the base class's private initPaint, which the base constructor has
	 * already run. This one builds this view's six paints and registers the view as its own touch
	 * listener.
	 */
	private void initPaint() {
		
		maxPaint = new Paint();
		maxPaint.setAntiAlias(true);
		maxPaint.setDither(true);
		maxPaint.setStyle(Paint.Style.FILL);
		maxPaint.setColor(Color.parseColor("#FFE00E17"));
		maxPaint.setStrokeWidth(ViewMetrics.dpToPx(mContext, 1));
		maxPaint.setTextSize(ViewMetrics.dpToPx(mContext, labelTextSize));

		minPaint = new Paint();
		minPaint.setAntiAlias(true);
		minPaint.setDither(true);
		minPaint.setStyle(Paint.Style.FILL);
		minPaint.setColor(Color.parseColor("#FF4BA62F"));
		minPaint.setStrokeWidth(ViewMetrics.dpToPx(mContext, 1));
		minPaint.setTextSize(ViewMetrics.dpToPx(mContext, labelTextSize));

		upPaint = new Paint();
		upPaint.setAntiAlias(true);
		upPaint.setDither(true);
		upPaint.setStyle(Paint.Style.FILL);
		upPaint.setColor(Color.parseColor("#FFE00E17"));
		upPaint.setStrokeWidth(ViewMetrics.dpToPx(mContext, 1));
		upPaint.setTextSize(ViewMetrics.dpToPx(mContext, labelTextSize));
		
		downPaint = new Paint();
		downPaint.setAntiAlias(true);
		downPaint.setDither(true);
		downPaint.setStyle(Paint.Style.FILL);
		downPaint.setColor(Color.GREEN);
		downPaint.setStrokeWidth(ViewMetrics.dpToPx(mContext, 1));
		downPaint.setTextSize(ViewMetrics.dpToPx(mContext, labelTextSize));
		
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setDither(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.WHITE);
		textPaint.setStrokeWidth(ViewMetrics.dpToPx(mContext, 1));
		textPaint.setTextSize(ViewMetrics.dpToPx(mContext, labelTextSize));

		axisPaint = new Paint();
		axisPaint.setAntiAlias(true);
		axisPaint.setDither(true);
		axisPaint.setColor(Color.WHITE);
		axisPaint.setStrokeWidth(ViewMetrics.dpToPx(mContext, 1));
		axisPaint.setTextSize(ViewMetrics.dpToPx(mContext, labelTextSize));
		
		this.setOnTouchListener(this);
		
	}
	
	private void updateScale() {
		
		// Example: rowHeight 40 px at density 2 gives (int)28 px, then 14 dp, which setTextSize
		// converts back to pixels for the paints.
		labelTextSize = (int) (rowHeight*70/100);
		labelTextSize /= mContext.getResources().getDisplayMetrics().density;
		setTextSize(labelTextSize);
		
		// Index 1 of measureText serves as the text height; halving the remaining row height gives
		// equal padding above and below the text.
		spacePx = rowHeight - ViewMetrics.measureText(mContext, "?", labelTextSize)[1];
		spacePx = spacePx/2;

		// leftBorder marks where the left volume text column ends.
		float leftBorder = leftRightMarge + ViewMetrics.measureText(mContext, "委買量", labelTextSize)[0] + spacePx;
		float defineSpacePx =  ViewMetrics.measureText(mContext, longestText, labelTextSize)[0];
		// 左右委買賣量長條的可用寬度
		float viewCenterWidth = viewX / 2f - defineSpacePx - leftRightMarge - spacePx * 4 - leftBorder;
		
		// Example: viewCenterWidth 200 px and maxValue 500 make a volume of 250 draw a 100 px bar.
		// maxValue never drops below 1, so this division cannot be by zero.
		leftScale = viewCenterWidth / maxValue;
		rightScale = viewCenterWidth / maxValue;
		
		// Redraw only when a reference price exists, since trendDraw draws nothing while
		// startPrice is 0.
		if (startPrice != 0) {
			postInvalidate();
		}

	}
	
	public void setData(List<String> leftNames , List<String> leftValues,
			List<String> rightNames , List<String> rightValues) {
		
		// Only references are stored, so later changes the caller makes to these lists show up on
		// the next draw.
		this.leftNames = leftNames;
		this.leftValues = leftValues;
		this.rightNames = rightNames;
		this.rightValues = rightValues;
		
		// Starting at 1 keeps the scale finite when every volume is zero or the lists are empty. A
		// non-numeric value throws NumberFormatException here.
		maxValue = 1;
		isClear = false;
		for (int i = 0; i < leftValues.size(); i++) {
			float value = Float.valueOf(leftValues.get(i));
			if (maxValue < value) {
				maxValue = value;
			}
		}
		
		for (int i = 0; i < rightValues.size(); i++) {
			float value = Float.valueOf(rightValues.get(i));
			if (maxValue < value) {
				maxValue = value;
			}
		}

		int maxTextLength = 0;
		// Length counts characters, not pixels. On ties the first string found is kept, with left
		// names checked before right names.
		for (int i = 0; i < leftNames.size(); i++) {
			if (maxTextLength < leftNames.get(i).length()) {
				maxTextLength = leftNames.get(i).length();
				longestText = leftNames.get(i) ;
			}
		}
		for (int i = 0; i < rightNames.size(); i++) {
			if (maxTextLength < rightNames.get(i).length()) {
				maxTextLength = rightNames.get(i).length();
				longestText = rightNames.get(i) ;
			}
		}
		
		updateScale();
	}
	
	public void setHeaderAndFooter(boolean hasTitle , boolean hasFooter) {
		this.hasTitle = hasTitle ;
		this.hasFooter = hasFooter;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Five data rows, plus one each for the header and footer. Example: viewY 350 with a
		// header only gives 6 rows of about 58.3 px.
		float row = 5f;
		
		if (hasTitle) {
			row += 1;
		}
		if (hasFooter) {
			row += 1;
		}
		rowHeight = viewY / row;
		
		// updateScale measures longestText, which stays null until setData finds a name.
		if (longestText != null) {
			updateScale();
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Only the finger-lift action is handled. Returning false leaves the event unconsumed for
		// other handlers.
		if (MotionEvent.ACTION_UP == event.getAction()) {
			
			float centerX = viewX / 2;
			// Uses the same row count as onMeasure. Example: viewY 350 with a header only and a
			// tap at y 130 gives (int)2.23 = 2, minus the header, which is data row 1.
			float rowHeight = viewY / ((hasTitle ? 1 : 0) + 5 + (hasFooter ? 1 : 0)); 
			int row = ((int) (event.getY() / rowHeight)) - (hasTitle ? 1 : 0);
			
			List<String> names;
			// Taps left of centre pick from the bid names, anywhere else from the ask names.
			if (event.getX() < centerX) {
				names = leftNames;
			} else {
				names = rightNames;
			}
			
			// 若點擊太小 則不觸發點擊事件 且 點選位置必須在個股名稱位置 才能進行觸發事件
			if (names != null && names.size() >= 5 && names.size() > row && row >= 0) {
				// Fires only when the side has at least five names and the row index is inside the
				// list, so taps on the header or below the last row do nothing.
				if (fifthClickListener != null) {
					fifthClickListener.onItemClick(names.get(row));
				}
			}
		}
		return false;
	}

	public void setOnClickFifthListener(OnFifthClickListener listener) {
		this.fifthClickListener = listener;
	}
	
	public interface OnFifthClickListener {
		public void onItemClick(String item);
	}
	
	private OnFifthClickListener fifthClickListener;
	
	public void setPriceStock(float startPrice) {
		// Stores the reference price that decides each price's colour. The null checks guard only
		// the redraw.
		this.startPrice = startPrice;
		if(leftNames != null && leftValues != null && rightNames != null && rightValues != null)
			postInvalidate();
	}
	
	public void setSpacePx(float spacePx) {
		this.spacePx = spacePx;
	}
	
	@Override
	public void setTextSize(int textSize) {
		this.labelTextSize = textSize;
		axisPaint.setTextSize(ViewMetrics.dpToPx(mContext, textSize));
		downPaint.setTextSize(ViewMetrics.dpToPx(mContext, labelTextSize));
		upPaint.setTextSize(ViewMetrics.dpToPx(mContext, labelTextSize));
		textPaint.setTextSize(ViewMetrics.dpToPx(mContext, labelTextSize));
	}
	
	@Override
	public void trendDraw(Canvas canvas) {
		
		// Background fill comes first so every frame starts from a blank panel.
		super.trendDraw(canvas);
		
		// 若清空 則不畫任何資料
		if (isClear) {
			return ;
		}
		// Until a nonzero reference price is set, only the background appears.
		if (startPrice == 0) {
			return;
		}
		
		// The empty state shows only when both sides are empty. If just one side is empty, that
		// side simply draws no rows.
		if ( (leftNames == null || leftNames.size() == 0) && 
				(rightNames == null || rightNames.size() == 0) ) {
			
			setDrawEmpty(canvas);
			return;
		}
		
		float rowTop;
		float tempX, tempY;
		float textHeight;
		// Baseline offset within a row: rowHeight minus spacePx puts the baseline at the bottom of
		// the text, leaving spacePx of padding below it.
		float rowBottonSpacePx = rowHeight - spacePx;
		float defineSpacePx = spacePx/2 ;
		
		if (hasTitle) {
			tempY = rowHeight * 0;
			
			tempX = leftRightMarge+spacePx;
			canvas.drawText("委買量", tempX, tempY+rowBottonSpacePx, axisPaint);
			
			// The bid price label ends just left of centre, and the ask price label starts just
			// right of it.
			tempX = viewX / 2f - ViewMetrics.measureText(mContext, "買價", labelTextSize)[0];
			tempX = tempX - spacePx * 5 / 4 - leftRightMarge ;
			canvas.drawText("買價", tempX, tempY+rowBottonSpacePx, axisPaint);

			tempX = viewX / 2f + spacePx * 5 / 4 ;
			canvas.drawText("賣價", tempX, tempY+rowBottonSpacePx, axisPaint);
			
			tempX = viewX - leftRightMarge - ViewMetrics.measureText(mContext, "委賣量", labelTextSize)[0] - spacePx ;
			canvas.drawText("委賣量", tempX, tempY+rowBottonSpacePx, axisPaint);
			
			// The header outlines use the up and down paints in stroke mode. Insetting by half a
			// stroke width keeps the outer edge inside the view.
			upPaint.setStyle(Paint.Style.STROKE);
			downPaint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(leftRightMarge+upPaint.getStrokeWidth()/2, tempY, (viewX / 2f - spacePx/4), rowHeight, upPaint);
			canvas.drawRect((viewX / 2f + spacePx/4), tempY, viewX-leftRightMarge-downPaint.getStrokeWidth()/2, rowHeight, downPaint);
		}

		// restore to FILL style
		upPaint.setStyle(Paint.Style.FILL);
		// Reset even without a header, because the bars and price text rely on FILL.
		downPaint.setStyle(Paint.Style.FILL);

		// 委託量給固定寬度以利對齊
		int[] textWidth = ViewMetrics.measureText(mContext, longestText, labelTextSize) ;
		// Running sums of whole-number volumes for the footer.
		int totalWantTrade, totalWantSell ;
		totalWantTrade = totalWantSell = 0 ;
		
		for (int i = 0; i < leftNames.size(); i++) {
			// Shifts rows down one when the header occupies row 0.
			int itemHeight = hasTitle ? i + 1 : i;
			rowTop = rowHeight * itemHeight + defineSpacePx;
			
			// The left price column is longestText wide and ends 1.5 spacePx left of centre.
			tempX = viewX / 2f - textWidth[0] - spacePx * 3 / 2 ;
			tempY = rowTop + rowBottonSpacePx;
			
			// A price of 0 shows the market label when its volume is positive, or dashes
			// otherwise, centred midway between the column start and the view centre.
			float value = Float.valueOf(leftNames.get(i));
			String tradeText = leftNames.get(i);
			if (value == 0) {
				// 價格為 0 時 於中間畫出市價 (有委託量) 或 --
				int want = Integer.valueOf(leftValues.get(i));
				String text = "--" ;
				if (want > 0) {
					text = "市價" ;
				}
				
				float drawX = ((float)viewX/2 - tempX)/2;
				textPaint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(text, drawX + tempX, tempY, textPaint);
				textPaint.setTextAlign(Paint.Align.LEFT);
			} else {
				// A price equal to the inherited maxPrice or minPrice gets a filled highlight box
				// under white text. Other prices are coloured against startPrice: higher uses
				// upPaint, lower uses downPaint, and equal stays white.
				if (value == Float.valueOf(maxPrice)) {
					canvas.drawRect(tempX, tempY - textWidth[1], tempX + textWidth[0], tempY, maxPaint);
					tradeText = leftNames.get(i);
					canvas.drawText(tradeText, tempX, tempY, textPaint);		
				} else if (value == Float.valueOf(minPrice)) {
					canvas.drawRect(tempX, tempY - textWidth[1], tempX + textWidth[0], tempY, minPaint);
					canvas.drawText(tradeText, tempX, tempY, textPaint);
				} else {
					Paint _paint = textPaint;
					if (value > startPrice) {
						_paint = upPaint;
					} else if (value < startPrice) {
						_paint = downPaint;
					}
					
					canvas.drawText(tradeText, tempX, tempY, _paint);
				}
			}
			
			// 畫出委買量
			tempX = tempX - spacePx * 5 / 2 ;
			// The bar grows leftward from 2.5 spacePx left of the price column, with length volume
			// × leftScale.
			float barRight = tempX;
			tempX = tempX - Float.valueOf(leftValues.get(i)) * leftScale;
			float topY = rowTop+spacePx;
			
			// The gradient runs across the bar. The shader is cleared afterwards so later upPaint
			// text draws solid.
			LinearGradient linearGradient = new LinearGradient(tempX, topY, barRight, tempY, 
					new int[]{Color.parseColor("#FFF44D15"), upPaint.getColor()}, null, Shader.TileMode.CLAMP);
			upPaint.setShader(linearGradient);
			canvas.drawRect(tempX, topY, barRight, tempY, upPaint);
			// 畫完先取消以利後續標文字
			upPaint.setShader(null);

			// 計算委買量總量
			float value2 ;
			axisPaint.setTextAlign(Paint.Align.RIGHT);	
			// Integer.valueOf throws on decimal strings. value2 then becomes NaN, which (int)
			// turns into 0, so the row prints 0 and adds nothing to the total.
			try {
				value2 = Integer.valueOf(leftValues.get(i));
				totalWantTrade += value2;
			}catch (Exception exception) {
				value2 = Float.NaN;
			}
			// Right edge of the left volume column, matching leftBorder in updateScale.
			float txWidth = leftRightMarge + ViewMetrics.measureText(mContext, "委買量", labelTextSize)[0] + spacePx;
			canvas.drawText(numberFormat.format((int) value2), txWidth, tempY, axisPaint);
			axisPaint.setTextAlign(Paint.Align.LEFT);
		}
		for (int i = 0; i < rightNames.size(); i++) {

			// 畫出文字
			int itemHeight = hasTitle ? i + 1 : i;
			rowTop = rowHeight * itemHeight + defineSpacePx;
			
			// The right price column mirrors the left and starts 1.5 spacePx right of centre.
			tempX = viewX / 2f + spacePx * 3 / 2 ;
			tempY = rowTop + rowBottonSpacePx;
			
			float value = Float.valueOf(rightNames.get(i));
			String tradeText = rightNames.get(i);
			
			if (value == 0) {
				// 價格為 0 時 於中間畫出市價 (有委託量) 或 --
				int want = Integer.valueOf(rightValues.get(i));
				String text = "--" ;
				if (want > 0) {
					text = "市價" ;
				}
				
				// Centres the label within the width of the price column.
				float drawX = textWidth[0]/2;
				textPaint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(text, drawX + tempX, tempY, textPaint);
				textPaint.setTextAlign(Paint.Align.LEFT);
			} else {
				Paint _paint = textPaint;
				if (value == Float.valueOf(maxPrice)) {
					canvas.drawRect(tempX, tempY - textWidth[1], tempX + textWidth[0], tempY, maxPaint);
					_paint = textPaint;
					canvas.drawText(tradeText, tempX, tempY, _paint);
				} else if (value == Float.valueOf(minPrice)) {
					canvas.drawRect(tempX, tempY - textWidth[1], tempX + textWidth[0], tempY, minPaint);
					_paint = textPaint;
					canvas.drawText(tradeText, tempX, tempY, _paint);
				} else {
					if (value > startPrice) {
						_paint = upPaint;
					} else if (value < startPrice) {
						_paint = downPaint;
					}
					
					canvas.drawText(tradeText, tempX, tempY, _paint);
				}
			}
			
			// 改變繪圖起始位置, 卡位到文字[委託價]後面
			tempX = tempX + textWidth[0] + spacePx * 5 / 2 ;
			// The ask bar starts 2.5 spacePx after the price column and grows rightward by volume
			// × rightScale. Its gradient uses fixed colours rather than downPaint's colour.
			float barLeft = tempX;
			tempX += Float.valueOf(rightValues.get(i)) * rightScale;
			float topY = rowTop+spacePx;

			LinearGradient linearGradient = new LinearGradient(barLeft, topY, tempX, tempY, 
					new int[]{Color.parseColor("#FF4BA62F"), Color.parseColor("#FF19EC0B")}, null, Shader.TileMode.CLAMP);
			downPaint.setShader(linearGradient);
			canvas.drawRect(barLeft, topY, tempX, tempY, downPaint);
			downPaint.setShader(null);

			// 計算委賣量總量
			float value2 ;
			axisPaint.setTextAlign(Paint.Align.RIGHT);
			try {
				value2 = Integer.valueOf(rightValues.get(i));
				totalWantSell += value2;
			}catch (Exception exception) {
				value2 = Float.NaN;
			}
			int valueOfWidth = ViewMetrics.measureText(mContext, rightValues.get(i), labelTextSize)[0];
			// Ask volumes are right-aligned against the right margin.
			float txWidth = viewX - leftRightMarge;
			canvas.drawText(numberFormat.format((int) value2), txWidth, tempY, axisPaint);
			axisPaint.setTextAlign(Paint.Align.LEFT);
		}
		
		if (hasFooter) {
			// The footer row sits at the bottom of realViewY, whatever number of data rows was
			// drawn. A separator line over it uses the inherited paintFocusBg. The bid total is
			// right-aligned near the left volume column and the ask total at the right margin.
			rowTop = realViewY - rowHeight + defineSpacePx;
			float totalTradeX = leftRightMarge + ViewMetrics.measureText(mContext, "委買價", labelTextSize)[0] + spacePx;
			int gap = ViewMetrics.measureText(mContext, "買價", labelTextSize)[0];
			tempX = viewX - leftRightMarge;
			textHeight = textWidth[1];
			tempY = realViewY - defineSpacePx ;

			canvas.drawLine(0, rowTop, viewX, rowTop, paintFocusBg);
			
			axisPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(numberFormat.format(totalWantTrade), totalTradeX, tempY, axisPaint);
			canvas.drawText(numberFormat.format(totalWantSell), tempX, tempY, axisPaint);
			axisPaint.setTextAlign(Paint.Align.LEFT);
		}
	}
	

}

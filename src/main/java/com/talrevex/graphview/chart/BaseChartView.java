/*
 * Abstract Android View base that holds a chart's data item, paints, layout bounds and horizontal
 * pan and zoom state, which subclasses read in drawChart and calcBounds. Construction builds the
 * paints, sets scale from unitSizeDp and schedules a 500 ms redraw that keeps repeating only while
 * cycleRun is true. onTouchEvent first records the touch point, then hands two-finger events to
 * the pinch handler, which rescales scale and offsetX and calls calcBounds. Single-finger moves
 * pan offsetX between minOffset and 0, and quick taps are counted toward a double-click. Once a
 * focus drawer is enabled, drawTooltip paints a crosshair, price and date labels and a value box
 * at the positions a subclass passes in.
 */
package com.talrevex.graphview.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.OnDoubleClickListener;
import com.talrevex.graphview.OnTouchEventListener;
import com.talrevex.graphview.R;
import com.talrevex.graphview.metrics.ViewMetrics;

import java.util.ArrayList;
import java.util.Map;

/**
 * 圖表基礎類別
 */
public abstract class BaseChartView extends View {

    // ==================== 數據 ====================
    public Context context;
    /**
     * Size of the item window; setVisibilityRange uses it both to find the start index and to set
     * visibleEnd = visibleStart + visibleCount.
     */
    public int visibleCount = 30;
    public ItemOwlData itemData;

    /**
     * Horizontal pan in pixels; swipes clamp it between minOffset and 0, and pinch zoom scales it
     * by the same 5% factor as scale.
     */
    public float offsetX;
    /**
     * Read by the cycle runnable on each tick; once a tick sees false the runnable stops
     * re-posting itself, and setCycleRun alone does not post it again.
     */
    public boolean cycleRun = false;
    private Handler cycleHandler = new Handler();
    public boolean haveScroll = false;
    /**
     * X of the last applied scroll step; it only moves when a step of more than 10 px is applied,
     * so smaller moves add up against it.
     */
    public float lastTouchX;
    /**
     * -1 when no swipe is in progress, 1 while the finger moves right (offsetX rises toward 0), 0
     * while it moves left.
     */
    public int swipeDirection = -1;
    private OnTouchEventListener touchEventListener;
    /**
     * Lower limit for offsetX on leftward swipes; it defaults to 0, so leftward drags stay clamped
     * at 0 until it is set lower.
     */
    public float minOffset;
    
    /**
     * On ACTION_DOWN with haveScroll set, this parent is told not to intercept touches so
     * horizontal drags reach this view; ACTION_UP releases it.
     */
    private ScrollView scrollParent;

    /**
     * Pixel width of one item; it starts at unitSizeDp in px and pinch zoom changes it in 5%
     * steps.
     */
    public float scale;
    protected float visibleRange; // bar width, two thirds of scale; set with scale by the subclasses

    public int sampleCount = 5;
    protected int textSizeDp = 10;

    private OnDoubleClickListener doubleClickListener;
    private Handler touchHandler = new Handler();

    public Paint focusLinePaint; // 焦點線畫筆
    public Paint focusBoxPaint;
    public Paint textPaint;

    /**
     * Non-zero while a two-finger gesture is in progress; it also blocks single-finger handling on
     * ACTION_DOWN and ACTION_MOVE.
     */
    public float pinchDistance;

    /**
     * Set in onMeasure; setDrawEmpty uses them to cover the whole view.
     */
    public int viewWidth, viewHeight;
    public ItemOwlData macdData;
    /**
     * These four state fields and stateSub are written together by updateViewport.
     */
    public float stateMain;
    public float stateSub;
    public float stateScaleA;
    public float stateScaleB;
    public boolean stateFlag = false;

    // ==================== 佈局參數 ====================
    public float contentLeft;
    /**
     * The content bounds sit 0.001 px inside the view edges; onMeasure sets them, and drawTooltip
     * anchors the value box to contentBottom.
     */
    public float contentRight;
    public float contentTop;
    public float contentBottom;
    /**
     * The plot and highlight bounds are not set in this class; drawTooltip clamps the date label
     * to plotLeft..plotRight and sits it on plotBottom.
     */
    protected float plotLeft;
    protected float plotRight;
    protected float plotTop;
    protected float plotBottom;
    /**
     * The highlight band is where the price label box is drawn, and highlightLeft also decides
     * which side the value box goes on.
     */
    protected float highlightLeft;
    protected float highlightRight;
    protected float highlightTop;
    protected float highlightBottom;
    protected float lastDownY; // y of price label row 0, set in the subclasses' onMeasure

    public float initialX;

    /**
     * Item index window computed by setVisibilityRange from offsetX and scale.
     */
    protected int visibleStart, visibleEnd;
    
    public boolean showPower = false;

    public Paint fillWhitePaint;
    public Paint blueFillPaint;
    public Paint orangeFillPaint;

    private Paint blackFillPaint;
    private Paint emptyTextPaint;

    /**
     * Flipped by the double-tap listener that enableFocusData installs; while true, swipes do not
     * pan and onTouchEvent consumes every event.
     */
    public boolean showTooltip = false;
    public boolean showMarkers = false;
    public boolean showAxis = true;

    /**
     * Read only once, in initView, to give scale its first value.
     */
    public int unitSizeDp = 15;
    /**
     * Pinch zoom checks these before each step, so scale can pass a bound by one step: 98 grows to
     * 102.9 even though maxScale is 100.
     */
    public float maxScale = 100;
    public float minScale_ = 7;

    public float minValue = Float.MIN_VALUE;
    public float maxValue = Float.MAX_VALUE;
    public Paint boxStrokePaint;
    public Paint tooltipBgPaint;
    public Paint tooltipTextPaint;

    protected Map<Float, Long> volumeToTime;
    protected Map<Float, Long> indexToTime;
    public boolean showOverlayBox = true;
    
    /**
     * Posted 250 ms after a first tap, so a second tap must come within that time to count as a
     * double-click.
     */
    private Runnable resetClickRunnable = new Runnable() {
        @Override
        public void run() {
            clickCount = 0;
        }
    }; 
    
    private int clickCount;
    public boolean showDateLabel = true;
    public boolean showPriceLabel = true;
    public boolean showCrosshairLine = true;
    public boolean showExtra = true;
    public boolean showGuide = false;
    public boolean trackTouch = false;
    public int priceMode = 0;
    protected Map<Float, Long> priceToTime;
    
    /**
     * Starts at -5, outside the view, so no touch point exists before the first event.
     */
    public float touchX = -5;
    public float touchY = -5;
    
    // 回調接口
    public interface FocusDataDrawer {
        /**
         * In drawTooltip, focusY[0] is the crosshair x and focusY[1] its y, and dataKeys is
         * indexed by the column indexes that itemData.getIndex returns.
         */
        void draw(Canvas canvas, ArrayList<Float> focusY, ArrayList<String> dataKeys, 
                  ItemOwlData itemData);
    }
    public FocusDataDrawer focusDataDrawer;
    
    // 循環執行任務
    private Runnable cycleRunnable_ = new Runnable() {
        @Override
        public void run() {
            // Redraws every 500 ms and re-posts itself only while cycleRun is true.
            postInvalidate();
            if (cycleRun) {
                cycleHandler.postDelayed(cycleRunnable_, 500);
            }
        }
    };

    // ==================== 構造函數 ====================
    public BaseChartView(Context context) {
        super(context);
        // Both constructors go through initView, so the paints exist before any draw.
        initView(context);
    }

    public BaseChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    // ==================== 初始化 ====================
    
    private void initView(Context context) {
        // Since cycleRun starts false, the first tick 500 ms after construction redraws once and
        // stops, unless cycleRun is set true before that tick.
        this.context = context;
        
        // 設置為可以獲取焦點
        setFocusable(true);

        // 設置保持螢幕常亮
        setKeepScreenOn(true);

        // 初始化縮放比例
        scale = ViewMetrics.dpToPx(this.context, unitSizeDp);

        // 初始化循環任務
        cycleHandler.postDelayed(cycleRunnable_, 500);

        // 初始化焦點線畫筆
        focusLinePaint = new Paint();
        focusLinePaint.setAntiAlias(true);
        focusLinePaint.setStrokeWidth(ViewMetrics.dpToPx(this.context, 2));
        focusLinePaint.setTextSize(ViewMetrics.dpToPx(this.context, 10));
        // The focus line and focus box share one color resource, so the price and date boxes match
        // the crosshair line.
        focusLinePaint.setColor(ContextCompat.getColor(this.context, R.color.focus_line));

        // 初始化焦點框畫筆
        focusBoxPaint = new Paint();
        focusBoxPaint.setAntiAlias(true);
        focusBoxPaint.setColor(ContextCompat.getColor(this.context, R.color.focus_line));
        
        // 初始化其餘畫筆
        initPaints();
    }
    
    /**
     * Called again by setTextSize, so these paints are replaced and any changes made to them
     * afterwards are lost; the tooltip text is sized 2 dp above textSizeDp.
     */
    private void initPaints() {
        this.textPaint = new Paint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setStrokeWidth(ViewMetrics.dpToPx(this.context, 2));
        this.textPaint.setTextSize(ViewMetrics.dpToPx(this.context, this.textSizeDp));
        this.textPaint.setColor(-1);
        
        this.fillWhitePaint = new Paint();
        this.fillWhitePaint.setAntiAlias(true);
        this.fillWhitePaint.setDither(true);
        this.fillWhitePaint.setStyle(Paint.Style.FILL);
        this.fillWhitePaint.setColor(-1);
        this.fillWhitePaint.setStrokeWidth(3.0F);
        
        this.blueFillPaint = new Paint();
        this.blueFillPaint.setAntiAlias(true);
        this.blueFillPaint.setDither(true);
        this.blueFillPaint.setStyle(Paint.Style.FILL);
        this.blueFillPaint.setColor(Color.parseColor("#FF0F9ABF"));
        this.blueFillPaint.setStrokeWidth(3.0F);
        
        this.orangeFillPaint = new Paint();
        this.orangeFillPaint.setAntiAlias(true);
        this.orangeFillPaint.setDither(true);
        this.orangeFillPaint.setStyle(Paint.Style.FILL);
        this.orangeFillPaint.setColor(Color.parseColor("#FFDD9723"));
        this.orangeFillPaint.setStrokeWidth(3.0F);
        
        this.blackFillPaint = new Paint();
        this.blackFillPaint.setAntiAlias(true);
        this.blackFillPaint.setDither(true);
        this.blackFillPaint.setStyle(Paint.Style.FILL);
        this.blackFillPaint.setColor(-16777216);
        this.blackFillPaint.setStrokeWidth(3.0F);
        
        this.emptyTextPaint = new Paint();
        this.emptyTextPaint.setAntiAlias(true);
        this.emptyTextPaint.setStrokeWidth(ViewMetrics.dpToPx(this.context, 1));
        this.emptyTextPaint.setTextSize(ViewMetrics.dpToPx(this.context, this.textSizeDp));
        this.emptyTextPaint.setTextAlign(Paint.Align.CENTER);
        this.emptyTextPaint.setColor(-1);
        
        this.tooltipBgPaint = new Paint();
        this.tooltipBgPaint.setAntiAlias(true);
        this.tooltipBgPaint.setColor(Color.parseColor("#DD202020"));
        
        this.boxStrokePaint = new Paint();
        this.boxStrokePaint.setAntiAlias(true);
        this.boxStrokePaint.setStrokeWidth(ViewMetrics.dpToPx(this.context, 1));
        this.boxStrokePaint.setColor(-1);
        this.boxStrokePaint.setStyle(Paint.Style.STROKE);
        
        this.tooltipTextPaint = new Paint();
        this.tooltipTextPaint.setAntiAlias(true);
        this.tooltipTextPaint.setStrokeWidth(ViewMetrics.dpToPx(this.context, 2));
        this.tooltipTextPaint.setTextSize(ViewMetrics.dpToPx(this.context, this.textSizeDp + 2));
        this.tooltipTextPaint.setColor(-1);
    }

    // ==================== 公共方法 ====================
    
    /**
     * 清除數據
     */
    public void clearData() {
        // Pinch handling treats a null itemData as consumed and does no zoom.
        this.itemData = null;
        postInvalidate();
    }

    /**
     * 啟用/禁用焦點數據顯示
     */
    public void enableFocusData(boolean enable, final FocusDataDrawer drawer) {
        // When enabled, a double tap toggles showTooltip, and the wrapper runs the caller's drawer
        // (if any) before drawTooltip so the tooltip paints on top; disabling drops both the
        // listener and the drawer but leaves showTooltip as it was.
        FocusDataDrawer finalDrawer = null;

        if (enable) {
            setOnDoubleClickListener(new OnDoubleClickListener() {
                @Override
                public void onDouble() {
                    showTooltip = !showTooltip; // 雙擊時切換顯示狀態
                }
            });
            
            finalDrawer = new FocusDataDrawer() {
                @Override
                public void draw(Canvas canvas, ArrayList<Float> focusY, 
                                ArrayList<String> dataKeys, ItemOwlData itemData) {
                    if (drawer != null) {
                        drawer.draw(canvas, focusY, dataKeys, itemData);
                    }
                    drawTooltip(canvas, focusY, dataKeys, itemData);
                }
            };
        } else {
            // 禁用時清除雙擊監聽器
            setOnDoubleClickListener(null);
        }

        this.focusDataDrawer = finalDrawer;
    }

    /**
     * 繪製浮動提示框
     */
    protected void drawTooltip(Canvas canvas, ArrayList<Float> focusY,
    		ArrayList<String> dataKeys, ItemOwlData itemData) {
    	// Needs both the x and the y entries, and draws nothing while the tooltip is hidden.
    	if (focusY == null || focusY.size() < 2 || !showTooltip) return;

        // 重設文字大小
        this.textPaint.setTextSize(ViewMetrics.dpToPx(this.context, this.textSizeDp));
        
        // The close value is shown with two decimals, so 123.456 becomes "123.46".
        String candleText = String.format("%.2f", itemData.getClose(dataKeys));

        // 日期處理
        String labelText = itemData.getDate(dataKeys);
        try {
            if (labelText.length() <= 4) {
                int time = Integer.valueOf(labelText);
                int hour = time / 100;
                int minute = time % 100;
                labelText = "" + (time / 100) + "點" + ((time % 100 < 10)?"  ":"") + minute + "分";
            } else if (labelText.length() == 8) {
                labelText = labelText.substring(0, 4) + "年" + labelText.substring(4, 6) + "月" + labelText.substring(6, 8) + "日";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 量測文字尺寸
        int[] dateSize = ViewMetrics.measureText(this.context, String.valueOf(itemData.getDate(dataKeys)), this.textSizeDp);
        int[] dateLabelSize = ViewMetrics.measureText(this.context, "9" + labelText + "9", this.textSizeDp);

        int borderWidth = ViewMetrics.dpToPx(this.context, 1);
        
        // Centers the date label on the crosshair x and clamps it inside the plot: with x = 20, a
        // 100 px label and plotLeft = 0, the start of -30 becomes 0.
        float dateLabelX = focusY.get(0) - dateLabelSize[0] / 2.0F;
        if (dateLabelX < this.plotLeft) {
            dateLabelX = this.plotLeft;
        } else if (dateLabelX + dateLabelSize[0] > this.plotRight) {
            dateLabelX = this.plotRight - dateLabelSize[0];
        }

        if (showCrosshairLine) {
        	// The horizontal crosshair line spans the plot at focus y, using focusLinePaint when
        	// showPower is set.
        	canvas.drawLine(this.plotLeft, focusY.get(1), this.plotRight, focusY.get(1), showPower?this.focusLinePaint:this.fillWhitePaint);
		}
        
        if(showPriceLabel) {
	        // The price box spans the highlight band and is centered on focus y, its height being
	        // the text height plus four border widths.
	        canvas.drawRect(this.highlightLeft,
	        		focusY.get(1) - dateSize[1] / 2.0F - borderWidth * 2,
	        		this.highlightRight,
	        		focusY.get(1) + dateSize[1] / 2.0F + borderWidth * 2, this.focusBoxPaint);
	
	        this.textPaint.setTextAlign(Paint.Align.CENTER);
	        // The baseline sits half a text height below y so the text looks centered; alignment
	        // goes back to LEFT because the date text below is drawn left-aligned from dateLabelX.
	        canvas.drawText(candleText, (this.highlightLeft + this.highlightRight)/2, focusY.get(1) + dateSize[1] / 2.0F, this.textPaint);
	        this.textPaint.setTextAlign(Paint.Align.LEFT);
        }
        
        if(showDateLabel) {
	        // The date box rests on plotBottom, and its text starts with two spaces inside the
	        // box.
	        canvas.drawRect(dateLabelX,
	                this.plotBottom - dateLabelSize[1] - borderWidth,
	                dateLabelX + dateLabelSize[0],
	                this.plotBottom + borderWidth, this.focusBoxPaint);
	
	        canvas.drawText("  " + labelText, dateLabelX, this.plotBottom - borderWidth,
	        		this.textPaint);
        }

        // 繪製圖表說明
        SparseArray<String> helpText = new SparseArray<>();
        
        try {
			helpText.put(itemData.getIndex("開盤價"), "開：");
			helpText.put(itemData.getIndex("最高價"), "高：");
			helpText.put(itemData.getIndex("最低價"), "低：");
			helpText.put(itemData.getIndex("收盤價"), "收：");
			helpText.put(itemData.getIndex("成交量"), "量：");
        } catch(Exception e) {
        }
        
        // Box width is a fixed six-character sample at tooltip text size plus two column gaps; row
        // height is the text height plus half a gap.
        int colSep = ViewMetrics.dpToPx(this.context, 10);
        int[] helpSize = ViewMetrics.measureText(this.context, "問號問號問號", this.textSizeDp + 2);
        helpSize[0] += colSep * 2;
        helpSize[1] += colSep / 2;
        int[] tooltipPos = new int[2];
        int[] tooltipSize = {helpSize[0], helpSize[1] * helpText.size()};
        
        // When the crosshair x is past half of highlightLeft, the box goes 5 dp from the left
        // edge; otherwise it goes just left of the highlight band, and both cases sit 5 dp above
        // contentBottom.
        if (focusY.get(0) > (this.highlightLeft/2)) {
        	tooltipPos[0] = ViewMetrics.dpToPx(this.context, 5);
        	tooltipPos[1] = (int) (this.contentBottom - tooltipSize[1]) - ViewMetrics.dpToPx(this.context, 5);
		} else {
        	tooltipPos[0] = (int) this.highlightLeft - helpSize[0] - ViewMetrics.dpToPx(this.context, 5);
        	tooltipPos[1] = (int) (this.contentBottom - tooltipSize[1]) - ViewMetrics.dpToPx(this.context, 5);
		}
        // Text is inset by one colSep from the box corner, and each row steps down by one row
        // height.
        int[] helpPos = {tooltipPos[0] + colSep, tooltipPos[1] + colSep};
        if (showOverlayBox) {
        	// Fill, then outline, over the same rectangle, whose top is raised by half a gap above
        	// the first row.
        	canvas.drawRect(tooltipPos[0], tooltipPos[1] - colSep / 2, tooltipPos[0] + helpSize[0], tooltipPos[1] + tooltipSize[1], this.tooltipBgPaint);
        	canvas.drawRect(tooltipPos[0], tooltipPos[1] - colSep / 2, tooltipPos[0] + helpSize[0], tooltipPos[1] + tooltipSize[1], this.boxStrokePaint);
        	for(int i = 0; i < helpText.size(); ++i) {
        		// Each row reads dataKeys at the looked-up column index, so dataKeys must have an
        		// entry at every index found.
        		canvas.drawText(helpText.valueAt(i) + (String)dataKeys.get(helpText.keyAt(i)), (float)helpPos[0], (float)(helpPos[1] + i * helpSize[1]), this.tooltipTextPaint);
        	}
		}
    }

    /**
     * 繪製焦點線
     */
    public void drawCrosshair(Canvas canvas, float x, float yTop, float yBottom) {
        // The vertical line is drawn once per active mode; with both flags set, the white line is
        // drawn over the focus line.
        if (this.showPower) {
            canvas.drawLine(x, yTop, x, yBottom, this.focusLinePaint);
        }
        
        if (this.showTooltip) {
        	canvas.drawLine(x, yTop, x, yBottom, this.fillWhitePaint);
        }
    }

    /**
     * 更新圖表視圖狀態
     */
    public boolean updateViewport(float newMain, float newScaleA, float newScaleB, boolean newFlag) {
        // Any difference counts as a change, so passing 0 scales still returns true and redraws,
        // yet the stored scales stay as they were; stateSub is always copied from newMain.
        boolean needUpdate = false;

        if (this.stateMain != newMain ||
        		this.stateScaleA != newScaleA || 
        		this.stateScaleB != newScaleB ||
        		this.stateFlag != newFlag) {
            needUpdate = true;
        }

        if (needUpdate) {
            this.stateMain = newMain;
            this.stateSub = newMain;
            this.stateFlag = newFlag;

            if (newScaleA != 0 && newScaleB != 0) {
                this.stateScaleA = newScaleA;
                this.stateScaleB = newScaleB;
            }

            postInvalidate();
            return true;
        }
        return false;
    }

    // ==================== 抽象方法 ====================
    
    /**
     * 繪製圖表內容 - 各子類需實現
     */
    public abstract void drawChart(Canvas canvas);
    
    /**
     * 縮放後重新計算
     */
    public abstract void calcBounds();

    // ==================== 重写方法 ====================
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // All drawing goes to the subclass.
        drawChart(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // View size comes from the measure specs through ViewMetrics, and the content bounds are
        // derived from it.
        this.viewWidth = ViewMetrics.resolveMeasureSpec(widthMeasureSpec);
        this.viewHeight = ViewMetrics.resolveMeasureSize(heightMeasureSpec);

        this.contentLeft = 0.001F;
        this.contentTop = 0.001F;
        this.contentRight = this.viewWidth - 0.001F;
        this.contentBottom = this.viewHeight - 0.001F;
    }

    /**
     * 處理縮放事件
     */
    private boolean handlePinchZoom(MotionEvent event) {
    	// With no data every touch is consumed here, so onTouchEvent returns before the listener
    	// and the switch.
    	if (itemData == null) return true;

    	// Zoom is off while showPower is set.
    	if (showPower) {
    		return false;
        }
    	
        if (event.getPointerCount() >= 2) {
            float x0 = event.getX(0);
            float y0 = event.getY(0);
            float x1 = event.getX(1);
            float y1 = event.getY(1);
            // Spread between the first two pointers.
            float distance = (float) Math.sqrt(
            		(x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1));

            // A pinchDistance of 0 means no pinch is in progress. Only ACTION_UP puts it back to
            // 0. The start distance moves to the current spread whenever it is more than 10px away,
            // so each 10px step scales by 5%.
            if (pinchDistance == 0.0F) {
                // 第一次檢測到兩指觸摸，記錄距離
                pinchDistance = distance;
            } else {
                // 計算距離變化並進行縮放
                float distanceChange = pinchDistance - distance;

                // offsetX is scaled with scale so the same items stay in view: offsetX -300 at
                // scale 30 (10 items in) becomes -285.7 at 28.57, still 10 items.
                if (distanceChange > 10.0F && scale > minScale_) {
                    // 表示手指間距變小，進行縮小操作
                    scale = scale / 1.05F;
                    offsetX = offsetX / 1.05F;
                    calcBounds();
                }

                if (distanceChange < -10.0F && scale < maxScale) {
                    // 表示手指間距變大，進行放大操作
                    scale = scale * 1.05F;
                    offsetX = offsetX * 1.05F;
                    calcBounds();
                }
                if (Math.abs(distanceChange) > 10.0F) {
                    pinchDistance = distance;
                }
            }
            // Two-finger events stop here, so the touch listener never sees them.
            return true; // 表示雙指縮放事件已處理
        }
        return false; // 這次不是雙指操作，不需要處理
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// The touch point is recorded before anything else, even for pinch events.
    	if (trackTouch || showTooltip) {
            setTouchX(event.getX());
            setTouchY(event.getY());
		}
        
    	if (this.handlePinchZoom(event)) {
            return true;
        }

        // 觸摸事件處理
        if (this.touchEventListener != null) {
            // The listener receives every single-pointer event before the action switch.
            this.touchEventListener.onEvent(true, -1, event);
        }

        // getAction() is not masked, so pointer-indexed actions fall to default; 0, 1 and 2 are
        // the ACTION_DOWN, ACTION_UP and ACTION_MOVE values.
        switch (event.getAction()) {
            case 0: // ACTION_DOWN
                if (this.pinchDistance == 0.0F) {
                    // 未在雙指縮放中
                    if (this.haveScroll){
                        lastTouchX = event.getX();
                        
                        if (this.scrollParent != null) {
                            this.scrollParent.requestDisallowInterceptTouchEvent(true);
                        }
                    }

                    // 雙擊檢測
                    if (doubleClickListener != null) {
                        // A tap at 0 ms sets the count to 1 and schedules the reset for 250 ms; a
                        // tap at 200 ms reaches 2, fires onDouble and clears the count.
                        if (++clickCount >= 2) {
                        	clickCount = 0;
                            doubleClickListener.onDouble();
                        } else {
                            touchHandler.postDelayed(resetClickRunnable, 250);
                        }
                    }
                }
                break;

            case 1: // ACTION_UP
            	if (pinchDistance == 0.0F) {
                    if (haveScroll) {
                        swipeDirection = -1;
                        // 釋放 ScrollView 的滾動控制權
                        if (this.scrollParent != null) {
                            this.scrollParent.requestDisallowInterceptTouchEvent(false);
                        }
                    }
                } else {
                    // The pinch ends on lift, so the next single-finger gesture can pan again.
                    this.pinchDistance = 0.0F;
                }
                break;

            case 2: // ACTION_MOVE
                // Panning only happens with scroll enabled, no pinch in progress and the tooltip
                // hidden.
                if (haveScroll && pinchDistance == 0.0F && !showTooltip) {
                    // Moves of 10 px or less leave lastTouchX in place, so two 6 px moves add up
                    // to one 12 px step.
                    if (Math.abs(event.getX() - lastTouchX) > 10.0F) {
                        float deltaX = event.getX() - lastTouchX;
                        if (deltaX > 10.0F) {
                            swipeDirection = 1;
                        } else if (deltaX < -10.0F) {
                            swipeDirection = 0;
                        } else {
                            swipeDirection = -1;
                        }

                        if (swipeDirection != -1) {
                            offsetX += event.getX() - lastTouchX;
                            lastTouchX = event.getX();

                            // Keeps the pan within minOffset..0 in the direction of travel.
                            if (swipeDirection == 0 && offsetX < minOffset) {
                                offsetX = minOffset;
                            }
                            if (swipeDirection == 1 && offsetX > 0.0F) {
                                offsetX = 0.0F;
                            }
                        }
                    }

                    postInvalidate();
                }
                break;

            default:
                break;
        }

        // While scroll, power or tooltip mode is on, every event is consumed; otherwise the
        // default View handling decides.
        if (haveScroll || showPower || showTooltip) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public void postInvalidate() {
        super.postInvalidate();
    }

    // ==================== Getter/Setter ====================
    
    public void setCycleRun(boolean run) {
        this.cycleRun = run;
    }
    
    public void setDrawEmpty(Canvas canvas) {
		// The empty state fills the whole view and centers the text's baseline in it.
		canvas.drawRect(new Rect(0, 0, viewWidth, viewHeight), this.blackFillPaint);
		canvas.drawText("無資料", viewWidth/2, viewHeight/2, this.emptyTextPaint);
	}

    public void setHaveScroll(boolean haveScroll) {
        this.haveScroll = haveScroll;
    }

    public void setItemOwlData(ItemOwlData item) {
        this.itemData = item;
    }
    
    public void setMACDData(ItemOwlData item) {
        this.macdData = item;
    }

    public void setOnDoubleClickListener(OnDoubleClickListener listener) {
    	this.doubleClickListener = listener;
    }

    public void setOnFocusDataListener(FocusDataDrawer drawer) {
    	this.focusDataDrawer = drawer;
    }

    public void setOnTouchEventListener(OnTouchEventListener listener) {
    	this.touchEventListener = listener;
    }

    public void setPriceMode(int mode) {
    	this.priceMode = mode;
    }

    public void setScrollView(ScrollView scroll) {
    	this.scrollParent = scroll;
    }

    public void setShowPower(boolean show) {
        this.showPower = show;
    }

    public void setTextSize(int size) {
        this.textSizeDp = size;
        // Rebuilds every text-sized paint so the new size takes effect.
        this.initPaints();
    }

    /**
     * 設置觸摸 X 坐標
     */
    public void setTouchX(float touchX) {
        // The x is stored only in power or tooltip mode, while setTouchY stores unconditionally;
        // both ask for a redraw.
        if (this.showPower || this.showTooltip) {
            this.touchX = touchX;
            postInvalidate();
        }
    }

    /**
     * 設置觸摸 Y 坐標
     */
    public void setTouchY(float touchY) {
        this.touchY = touchY;
        postInvalidate();
    }
    
    public void setVisibilityRange(float newOffsetX) {
        this.offsetX = newOffsetX;
        // The start index is -(offsetX + visibleCount*scale)/scale: offsetX -600, scale 15 and
        // count 30 give 10, so visibleStart is 9 and visibleEnd 39; the +0.1 keeps values like
        // 9.9999 from truncating to 9, and offsetX 0 gives -30, which is clamped to 0.
        double startIndex = (newOffsetX + (float)this.visibleCount * this.scale) * -1.0F / this.scale;
        this.visibleStart = (int)(startIndex + 0.1) - 1;
        if (this.visibleStart < 0) {
            this.visibleStart = 0;
        }

        this.visibleEnd = this.visibleStart + this.visibleCount;
    }

}

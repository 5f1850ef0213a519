/*
 * Abstract base for a horizontally scrolling, pinch-zoomable chart view. It measures the drawing
 * area, keeps a scroll offset (translateX) and a per-item spacing (minuteSpace), and turns touches
 * into scrolling, zooming, focus-line moves and double taps. Subclasses supply trendDraw and
 * updateDate. onDraw calls trendDraw once a start price is set or scrolling is on, and pinch zoom
 * calls updateDate after each spacing change. Callers feed data through setItemOwlData and
 * setOpenPrice, and clear it with clearDraw or setReset. A Handler repaints the view every 500 ms
 * while the loop flag is set.
 */
package com.talrevex.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.talrevex.graphview.metrics.ViewMetrics;

import java.util.ArrayList;

public abstract class GraphBase extends View {
    public Context mContext;

    public int viewX;
    public int viewY;

    public float maxX; //最大值
    /**
     * Initialized from maxX, which is still 0 at this point, so the view starts unscrolled; drags
     * clamp translateX between maxX and 0, which makes maxX the lower, most-scrolled bound.
     */
    public float translateX = maxX; //移動值
    public float regMoveX; //Touch事件之暫存值
    /**
     * Finger spacing at the last zoom step; a nonzero value means a pinch is in progress, which
     * blocks drag scrolling and double-tap counting until the final ACTION_UP resets it.
     */
    public float valueReg = 0;  //數值暫存

    public static final int ByPriceForLevel5 = 0;
    public static final int ByMaxMinForLevel = 1;

    public ItemOwlData itemData;  //交易1
    public ItemOwlData fifthData; //交易5
    public ItemOwlData tenData;   //交易10
    public ItemOwlData halfData;  //交易半盤
    public ItemOwlData hourData;  //1小時資料
    public ItemOwlData itemMACD;  //MACD資料

    public boolean showPower = false; //顯示力道
    public boolean showCross = false; //顯示十字線

    public static final String TableMode = "報價表";
    public static final String RowMode = "列表";

    protected int rangeStart;
    protected int rangeEnd;

    public float referencePrice; //平盤價
    public float startPrice; //左邊開始值
    public float realViewX; //實際View可以繪圖X值
    public float realViewY; //實際View可以繪圖Y值
    public float maxW = 100, minW = 7f;  //最大壓縮、最小壓縮 單位:點
    public float topBottonMarge; //上下空間
    public float leftRightMarge;  //左右空間
    public float minuteSpace;  //每分間隔
    public float fifthMinute = 270; //從0到270為第一階段(5分抓值)
    public float minPrice;  //得出上下界線
    public float maxPrice;
    public float hightPrice = Float.MIN_VALUE;
    public float lowPrice = Float.MAX_VALUE;

    public int showItemCount = 30; //顯示時間單位
    public int isToRight = -1;  //是否手動向右 0=向左, 1=向右
    /**
     * Taps counted toward a double tap; clickRunnable zeroes the count 250 ms after the first tap.
     */
    private int doubleClick; //雙擊x2
    public int defaltMinuteSpace = 15; //預設單位間隔;
    public float focusLineX = -5f; //十字線位置

    public boolean isClear = false;  //清空
    public boolean mbloop = false;  //跑燈
    public boolean haveScroll = false; //有滑動
    public boolean isInit = false;  //是否初始化
    public boolean isBullBearRefPx = false; //(期權)是否有平盤價 及後面數字 如99.99

    public int StateType = 5; //1 = 交易1,  5 = 交易5
    protected int textSize = 10; //字型大小

    /** 繪圖參數 */
    public Paint paintTablebg; //背景色
    public Paint paintFocusBg; //背景色+白字
    public Paint paintFocusText; //touch text字
    public Paint paintFocusLine; //touch line線(黑底白線)
    public Paint paintFocusLine2; //touch line線(白底白線)
    public Paint paintTableFrame; //單元格外框
    public Paint paintTableText; //單元格標頭字
    private Paint paintBlack; //黑底
    private Paint paintTextNil; //沒資料顯示"無資料"

    private Handler handler = new Handler();
    private Handler cycleHandler = new Handler();

    public float kColumnW;  //每分占據寬
    //flag, 0 = 有大盤線,  1 = 有 0軸線
    public int priceMode = ByPriceForLevel5; //0大盤上下線, 1=0軸上下線

    public String crossDisplayMode = TableMode; //十字線方式 報價表 or 列表

    public GraphBase(Context context) {
        super(context);
        init(context);
    }

    public GraphBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setMaxMinW(float maxW, float minW) {
        this.maxW = maxW;
        this.minW = minW;
    }

    public void setHaveScroll(boolean haveScroll) {
        this.haveScroll = haveScroll;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewX = ViewMetrics.resolveMeasureSpec(widthMeasureSpec);
        viewY = ViewMetrics.resolveMeasureSize(heightMeasureSpec);
        topBottonMarge =  0.001f;
        leftRightMarge = ViewMetrics.dpToPx(mContext, 10);

        // The drawable width leaves out the 10 dp side margin; the vertical margin is near zero,
        // so realViewY is almost the full height.
        realViewX = viewX - leftRightMarge;
        realViewY = viewY - topBottonMarge;
    }

    private void init(Context context) {
        this.mContext = context;
        setFocusable(true);
        setKeepScreenOn(true);
        minuteSpace = ViewMetrics.dpToPx(mContext, defaltMinuteSpace); //每分間隔單位
        // Schedules the first repaint; it repeats only if mbloop is true when it fires, and mbloop
        // starts false.
        cycleHandler.postDelayed(cycleRun, 500);

        //焦點線的paint
        paintFocusLine = new Paint();
        paintFocusLine.setAntiAlias(true);  //抗鋸齒
        paintFocusLine.setStrokeWidth(ViewMetrics.dpToPx(mContext, 2));
        paintFocusLine.setTextSize(ViewMetrics.dpToPx(mContext, 10));
        paintFocusLine.setColor(ContextCompat.getColor(mContext, R.color.focus_line));

        //焦點背景的paint
        paintFocusBg = new Paint();
        paintFocusBg.setAntiAlias(true);  //抗鋸齒
        paintFocusBg.setColor(ContextCompat.getColor(mContext, R.color.focus_line));

        // The table and text paints are built in a separate method so setTextSize can rebuild them
        // without touching the two focus paints above.
        initTablePaint();
    }

    private void initTablePaint() {
        paintFocusText = new Paint();
        paintFocusText.setAntiAlias(true);  //抗鋸齒
        paintFocusText.setStrokeWidth(ViewMetrics.dpToPx(mContext, 2));
        paintFocusText.setTextSize(ViewMetrics.dpToPx(mContext, textSize));
        paintFocusText.setColor(Color.WHITE);

        //十字線
        paintFocusLine2 = new Paint();
        paintFocusLine2.setAntiAlias(true);  //抗鋸齒
        paintFocusLine2.setDither(true);  //防抖動
        paintFocusLine2.setStyle(Paint.Style.FILL);  //填充實體
        paintFocusLine2.setColor(Color.WHITE); //線條顏色:白色
        paintFocusLine2.setStrokeWidth(3); //線條粗細

        paintBlack = new Paint();
        paintBlack.setAntiAlias(true);
        paintBlack.setDither(true);
        paintBlack.setStyle(Paint.Style.FILL);
        paintBlack.setColor(Color.BLACK);
        paintBlack.setStrokeWidth(3);

        paintTextNil = new Paint();
        paintTextNil.setAntiAlias(true);  //抗鋸齒
        paintTextNil.setStrokeWidth(ViewMetrics.dpToPx(mContext, 1));
        paintTextNil.setTextSize(ViewMetrics.dpToPx(mContext, textSize));
        paintTextNil.setTextAlign(Paint.Align.CENTER);
        paintTextNil.setColor(Color.WHITE);

        paintTablebg = new Paint();
        paintTablebg.setAntiAlias(true);  //抗鋸齒
        paintTablebg.setColor(Color.parseColor("#DD202020"));

        paintTableFrame = new Paint();
        paintTableFrame.setAntiAlias(true);  //抗鋸齒
        paintTableFrame.setStrokeWidth(ViewMetrics.dpToPx(mContext, 1));
        paintTableFrame.setColor(Color.WHITE);
        paintTableFrame.setStyle(Paint.Style.STROKE);

        paintTableText = new Paint();
        paintTableText.setAntiAlias(true);  //抗鋸齒
        paintTableText.setStrokeWidth(ViewMetrics.dpToPx(mContext, 2));
        paintTableText.setTextSize(ViewMetrics.dpToPx(mContext, textSize + 2));
        paintTableText.setColor(Color.WHITE);
    }

    public void setPriceMode(int priceMode) {
        this.priceMode = priceMode;
    }

    public void setVisibilityRange(float translateX) {
        this.translateX = translateX;
        // Derives the first visible item index from the offset, with showItemCount items of width
        // minuteSpace on screen. Example: showItemCount 30, minuteSpace 30 and translateX -1500
        // give (900 - 1500) * -1 / 30 + 0.1 = 20.1, truncated to 20, minus 1 = 19, so the range is
        // 19 to 49. With translateX -600 the value is -10, which is clamped to 0. The 0.1 keeps a
        // result just under a whole number from truncating one too low.
        rangeStart = (int)((showItemCount * minuteSpace + translateX) * -1 / minuteSpace + 0.1) - 1;
        if (rangeStart < 0) rangeStart = 0;
        rangeEnd = rangeStart + showItemCount;
    }

    public void setItemOwlData(ItemOwlData data) {
        isClear = false;
        itemData = data;
    }

    public void setMACDData(ItemOwlData data) {
        itemMACD = data;
    }

    public void clearDraw() {
        // Drops the data and prices and marks the view cleared. With startPrice at 0, the next
        // onDraw skips trendDraw unless scrolling is on; in that case trendDraw runs with itemData
        // null.
        isClear = true;
        itemData = null;
        referencePrice = 0;
        startPrice = 0;
        minPrice = 0;
        maxPrice = 0;
        postInvalidate();
    }

    //開盤價更新
    public void setOpenPrice(float openPx, float maxPx, float midPx, boolean bullBearRefPx) {
        referencePrice = openPx;
        startPrice = openPx;
        isBullBearRefPx = bullBearRefPx;
        // The bounds change only when both values are nonzero; a zero in either keeps the previous
        // maxPrice and minPrice.
        if (maxPx != 0 && midPx != 0) {
            maxPrice = maxPx;
            minPrice = midPx;
        }
        postInvalidate();
    }

    //重置高低點
    public void setReset() {
        // Unlike clearDraw, this neither sets isClear nor repaints, so the screen keeps its old
        // drawing until something else invalidates it.
        startPrice = 0;
        hightPrice = 0;
        lowPrice = 0;
        itemData = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (startPrice == 0 && !haveScroll) return;
        trendDraw(canvas);
    }

    private Runnable cycleRun = new Runnable() {
        @Override
        public void run() {
            postInvalidate();
            // The chain ends the first time a run finds mbloop false; setCycleRun only changes the
            // flag and does not post a new run.
            if (mbloop)
                cycleHandler.postDelayed(cycleRun, 500);
        }
    };

    public void setCycleRun(boolean loop) {
        mbloop = loop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The focus line follows the finger before anything else, so it moves even on touches that
        // the pinch check below consumes.
        setTouchX(event.getX());
        // Consumed here, with no listener call, drag or double tap, whenever itemData is null or
        // two fingers are down.
        if(getGestures(event)) return true;
        if (touchListener != null) touchListener.onEvent(true, -1, event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (valueReg == 0) {
                    if (haveScroll) {
                        regMoveX = event.getX();
                        // Stops the enclosing ScrollView from taking over the gesture while this
                        // view scrolls sideways; ACTION_UP hands control back.
                        if (mScrollView != null) mScrollView.requestDisallowInterceptTouchEvent(true);
                    }
                    if (doubleListener != null) {
                        doubleClick++;
                        //250毫秒內連點2下
                        if (doubleClick >= 2) {
                            doubleClick = 0;
                            doubleListener.onDouble();
                        } else {
                            handler.postDelayed(clickRunnable, 250);
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (haveScroll && valueReg == 0 && !showCross) {
                    float px = 0;
                    // Moves of 10 px or less are ignored and leave regMoveX unchanged, so small
                    // moves add up until one passes the threshold. Example: regMoveX 100 and x 125
                    // give px 25, a right drag; translateX grows by 25, is capped at 0, and
                    // regMoveX becomes 125.
                    if (Math.abs(event.getX() - regMoveX) > 10) {
                        px = event.getX() - regMoveX;
                        if (px > 10)
                            isToRight = 1;
                        else if (px < -10)
                            isToRight = 0;
                        else isToRight = -1;

                        if (isToRight != -1) {
                            translateX += event.getX() - regMoveX;
                            regMoveX = event.getX();

                            //向左滑動
                            if (isToRight == 0) {
                                if (translateX < maxX) translateX = maxX;
                            }
                            //向右滑動
                            if (isToRight == 1) {
                                if (translateX > 0) translateX = 0;
                            }
                        }
                    }
                    postInvalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (valueReg == 0) {
                    if (haveScroll) {
                        isToRight = -1;
                        if (mScrollView != null) mScrollView.requestDisallowInterceptTouchEvent(false);
                    }
                } else {
                    valueReg = 0;
                }
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view; otherwise the default
        // View handling decides.
        if (haveScroll || showPower || showCross)
            return true;
        else
            return super.onTouchEvent(event);
    }

    @Override
    public void postInvalidate() {
        super.postInvalidate();
    }

    public void setTouchX(float x) {
        if (showPower || showCross) {
            focusLineX = x;
            postInvalidate();
        }
    }

    public void setDrawFocusLine(Canvas canvas, float x) {
        // Draws a full-height vertical line at x; with both modes on, the white cross line is
        // drawn over the power line.
        if (showPower)
            canvas.drawLine(x, viewY * 0f, x, viewY, paintFocusLine);
        if (showCross)
            canvas.drawLine(x, viewY * 0f, x, viewY, paintFocusLine2);
    }

    //十字線雙擊事件
    public void setCrossDoubleClickListener(boolean _haveCrossScroll) {
        // Passing false removes the listener, which also turns off tap counting in ACTION_DOWN.
        setOnDoubleClickListener(_haveCrossScroll ?
                new OnDoubleClickListener() {
                    @Override
                    public void onDouble() {
                        showCross = !showCross;
                    }
                } : null);
    }

    public void setShowPower(boolean show) {
        showPower = show;
    }

    private OnDoubleClickListener doubleListener;

    //十字線雙擊事件結束
    public void setOnDoubleClickListener(OnDoubleClickListener listener) {
        doubleListener = listener;
    }

    private Runnable clickRunnable = new Runnable() {
        @Override
        public void run() {
            doubleClick = 0;
        }
    };

    private ScrollView mScrollView;

    protected OnFocusDataListener focusListener;

    public void setOnFocusDataListener(OnFocusDataListener listener) {
        focusListener = listener;
    }

    public interface OnFocusDataListener {
        void onFocusData(ArrayList<String> data);
    }

    private OnTouchEventListener touchListener;

    public void setOnTouchEventListener(OnTouchEventListener listener) {
        touchListener = listener;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        // Rebuilds the text paints so the new size takes effect; paintFocusLine keeps the 10 dp
        // size set in init.
        initTablePaint();
    }

    public void setScrollView(ScrollView scrollView) {
        this.mScrollView = scrollView;
    }

    private boolean getGestures(MotionEvent event) {
        if (itemData == null)
            return true;

        // While the power line is shown, pinch zoom is off and two-finger touches fall through to
        // the normal handling.
        if (showPower)
            return false;

        if (event.getPointerCount() >= 2) {
            float xSquared;  // X軸距離，雙指一起放的時候 ，以雙指落點中間為準
            float ySquared;  // Y軸距離

            float spacing;  // 雙指距離

            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);

            xSquared = x * x;
            ySquared = y * y;
            spacing = (float) Math.sqrt(xSquared + ySquared);

            // Holds the spacing from the first two-finger event. It is moved to the current spacing
            // whenever an event is more than 10 px away from it, so each 10 px step zooms 5%.
            if (valueReg  == 0) {
                valueReg  = spacing;
            } else {
                if ((valueReg  - spacing) > 10) {
                    // Fingers closing by more than 10 px shrink the spacing and the offset by the
                    // same 5%, so the offset keeps its position measured in items. Example:
                    // minuteSpace 20 and translateX -400 become about 19.05 and -380.95. The bound
                    // is checked before dividing, so the spacing can end one step below minW.
                    if (minuteSpace > minW) {
                        minuteSpace /= 1.05f;
                        translateX /= 1.05f;
                        updateDate();
                    }
                    valueReg  = spacing;
                }
                if ((valueReg  - spacing) < -10) {
                    // Spreading the fingers grows both values by 5% in the same way, and the
                    // spacing may end one step above maxW.
                    if (minuteSpace < maxW) {
                        minuteSpace *= 1.05f;
                        translateX *= 1.05f;
                        updateDate();
                    }
                    valueReg  = spacing;
                }
            }
            return true;
        }
        return false;
    }

    //繪圖
    public abstract void trendDraw(Canvas canvas);
    //更新資料
    public abstract void updateDate();

    public void setDrawEmpty(Canvas canvas) {
        // Covers the whole view in black and centers the text; paintTextNil is center-aligned, and
        // the y value is the text's baseline.
        Rect rect = new Rect();
        rect.set(0, 0, viewX, viewY);
        canvas.drawRect(rect, paintBlack);
        canvas.drawText("無資料", viewX / 2, viewY / 2, paintTextNil);
    }
}

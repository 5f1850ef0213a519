package com.rensavia.rensavia.utils.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.rensavia.rensavia.utils.ScreenHelper;
import com.talrevex.graphview.BaseLinearLayoutManager;

/**
 * 基礎RecyclerView：預設直向排列，替換Adapter時可保留捲動位置。
 */
public class BaseRecyclerView extends RecyclerView {

    public Context context;
    public Context context2;
    public ScreenHelper helper;
    public ScreenHelper helper2;
    public ScreenHelper screenHelper;
    public ScreenHelper screenUtil;
    public ScreenHelper densityUtils;

    /**
     * 無資料時顯示「暫無資料」
     */
    public boolean showEmptyMessage;

    private float flingSpeedRate = 1f;
    private boolean touchInterceptEnabled;
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PagerSnapHelper pagerHelper;

    public BaseRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public BaseRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        this.context2 = context;
        helper = new ScreenHelper(context);
        helper2 = helper;
        screenHelper = helper;
        screenUtil = helper;
        densityUtils = helper;
        setLayoutManager(new BaseLinearLayoutManager(context));
        emptyPaint.setColor(Color.GRAY);
        emptyPaint.setTextAlign(Paint.Align.CENTER);
        emptyPaint.setTextSize(helper.dpToPx(14));
        setWillNotDraw(false);
    }

    /**
     * Draws a line of the given drawable between the rows (orientation 1) or columns (0).
     */
    public BaseRecyclerView addColorDivider(int drawableRes, int orientation) {
        addItemDecoration(new ListDividerDecoration(context, orientation, drawableRes));
        return this;
    }

    public void attachAdapter(Adapter adapter, boolean keepPosition) {
        setAdapterKeepingPosition(adapter, keepPosition);
    }

    public void setTabAdapter(Adapter adapter, boolean keepPosition) {
        setAdapterKeepingPosition(adapter, keepPosition);
    }

    public void setAdapterKeepingPosition(Adapter adapter, boolean keepPosition) {
        setAdapterKeepingPosition(adapter, keepPosition, false);
    }

    /**
     * Replaces the adapter. With keepPosition the first visible row and its offset stay where
     * they were; with smooth the list then scrolls there instead of jumping.
     */
    public void setAdapterKeepingPosition(Adapter adapter, boolean keepPosition, boolean smooth) {
        int[] offset = getOffsetPosition();
        setAdapter(adapter);
        if (!keepPosition || offset == null || !(getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        if (smooth) {
            smoothScrollToPosition(offset[0]);
        } else {
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(offset[0], offset[1]);
        }
    }

    /**
     * The first visible position and the offset of its leading edge (top, or left when
     * horizontal), or null when no row shows.
     */
    public int[] getOffsetPosition() {
        if (!(getLayoutManager() instanceof LinearLayoutManager) || getChildCount() == 0) {
            return null;
        }
        LinearLayoutManager manager = (LinearLayoutManager) getLayoutManager();
        int position = manager.findFirstVisibleItemPosition();
        android.view.View first = manager.findViewByPosition(position);
        if (first == null) {
            return new int[]{position, 0};
        }
        boolean horizontal = manager.getOrientation() == LinearLayoutManager.HORIZONTAL;
        return new int[]{position, horizontal ? first.getLeft() - getPaddingLeft() : first.getTop() - getPaddingTop()};
    }

    /**
     * With enable true each fling settles on a single item, page by page; false lets the list
     * scroll freely again.
     */
    public void setPagerHelper(Boolean enable) {
        if (enable) {
            if (pagerHelper == null) {
                pagerHelper = new PagerSnapHelper();
                pagerHelper.attachToRecyclerView(this);
            }
        } else if (pagerHelper != null) {
            pagerHelper.attachToRecyclerView(null);
            pagerHelper = null;
        }
    }

    public void setFlingSpeedRate(float rate) {
        flingSpeedRate = rate;
    }

    /**
     * When enabled, a touch inside this list keeps the parents from taking the gesture.
     */
    public void setTouchInterceptEnabled(boolean enabled) {
        touchInterceptEnabled = enabled;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        return super.fling((int) (velocityX * flingSpeedRate), (int) (velocityY * flingSpeedRate));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (touchInterceptEnabled && e.getAction() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showEmptyMessage && (getAdapter() == null || getAdapter().getItemCount() == 0)) {
            canvas.drawText("暫無資料", getWidth() / 2f, getHeight() / 2f, emptyPaint);
        }
    }
}

/*
 * RecyclerView that tracks a focus page position while scrolling and reports changes through
 * PageListener. On each scroll it first forwards the raw events. It then takes the first
 * completely visible item as the focus page, but when offset is non-zero and the last visible
 * item's top lies within offset pixels of the bottom edge, the last visible item is used instead.
 * focusPagePosition starts at -1 and changes only on scroll events. The position is computed only
 * under a linear or grid layout manager; any other leaves it unchanged.
 */
package com.rensavia.rensavia.utils.base;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 具有帶有recyclerview當前分頁位置listener
 * <p>
 * 計算可視滾動範圍和分頁位置，僅支援線性或格線佈局
 * </p>
 */
public class FocusPageRecyclerView extends BaseRecyclerView {

    /**
     * Optional; every callback checks it for null.
     */
    private PageListener listener;
    /**
     * 分頁顯示位置
     */
    private int focusPagePosition = -1;
    /**
     * 底端開放高度，不一定是實際底端。
     */
    private int offset = 0;

    public FocusPageRecyclerView(Context context) {
        super(context);
        initScrollListener();
    }

    private void initScrollListener() {
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (listener != null) {
                    listener.onScrollStateChanged(recyclerView, newState);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Raw scroll events are forwarded before the focus page is recomputed.
                if (listener != null) {
                    listener.onScrolled(recyclerView, dx, dy);
                }
                try {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    View topView = null;
                    View bottomView = null;
                    int topPos = -1;
                    int bottomPos = -1;
                    if (layoutManager instanceof LinearLayoutManager) {
                        topPos = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
                        bottomPos = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                        topView = ((LinearLayoutManager) layoutManager).findViewByPosition(topPos);
                        bottomView = ((LinearLayoutManager) layoutManager).findViewByPosition(bottomPos);
                    } else if (layoutManager instanceof GridLayoutManager) {
                        topPos = ((GridLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
                        bottomPos = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
                        topView = ((GridLayoutManager) layoutManager).findViewByPosition(topPos);
                        bottomView = ((GridLayoutManager) layoutManager).findViewByPosition(bottomPos);
                    }
                    // Notifies only when the position changes, so repeated scroll frames over the
                    // same top item stay silent.
                    if (topView != null && focusPagePosition != topPos) {
                        focusPagePosition = topPos;
                        if (listener != null) {
                            listener.onFocusPageChanged(recyclerView, focusPagePosition);
                        }
                    }
                    //底部可視範圍小於一定高度時, 表示已拉到最底部, 設置為最底部項位置
                    if (bottomView != null && offset != 0 && focusPagePosition != bottomPos) {
                        // Example: in a list 1000 px tall with offset 200, once the last visible
                        // item's top rises to 800 or less, it becomes the focus page. This runs
                        // after the top check, so one pass can report twice, first the top item
                        // and then the bottom one.
                        if (bottomView.getTop() <= recyclerView.getHeight() - offset) {
                            focusPagePosition = bottomPos;
                            if (listener != null) {
                                listener.onFocusPageChanged(recyclerView, focusPagePosition);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while measuring is printed and swallowed, so scrolling
                    // continues.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 設置分頁監聽
     *
     * @param listener {@link FocusPageRecyclerView.PageListener} 可視頁面監聽。
     */
    public void setPageListener(PageListener listener) {
        this.listener = listener;
    }

    /**
     * 取得focusPage的position
     *
     * @return focusPage的<code>position</code>。{@link FocusPageRecyclerView#focusPagePosition}
     */
    public int getFocusPagePosition() {
        return focusPagePosition;
    }

    /**
     * 底端開放高度，不一定是實際底端。
     */
    public void setOffset(int offset) {
        // Takes effect on the next scroll event.
        this.offset = offset;
    }

    /**
     * 設置Recyclerview翻頁物件
     */
    @Override
    public void setPagerHelper(Boolean enable) {
        // Delegates unchanged to BaseRecyclerView.
        super.setPagerHelper(enable);
    }

    public interface PageListener {

        /**
         * 可視頁位置改變時，回傳當前可視頁位置。
         * <p>
         * 回傳recyclerview本身與第一個完整可見項的<code>position</code>；
         * 拉到最底部時則為最後一個可見項的<code>position</code>。
         * </p>
         *
         * @param recyclerView     可視頁面所在的recyclerview本身。{@link RecyclerView}
         * @param focusPagePostion 可視頁的position。
         */
        void onFocusPageChanged(RecyclerView recyclerView, int focusPagePostion);

        /**
         * Default no-op, so implementers need only onFocusPageChanged.
         */
        default void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        default void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }
    }
}

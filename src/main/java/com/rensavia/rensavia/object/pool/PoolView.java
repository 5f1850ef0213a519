package com.rensavia.rensavia.object.pool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.rensavia.rensavia.domain.ItemStockPool;
import com.rensavia.rensavia.object.filter.HistoryView;

import java.util.List;

/**
 * ScrollView that forwards all pool state and filtering to a PoolController. The controller is
 * created and given this view in the constructor, so every accessor can assume it is non-null.
 */
public class PoolView extends ScrollView {

    private PoolController controller;
    protected HistoryView historyView;
    private Boolean scrollable = true;

    public PoolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initController(context);
    }

    public boolean matchesPool(ItemStockPool pool) {
        return controller.matchesFilter(pool);
    }

    public void initController(Context context) {
        controller = new PoolController();
        controller.initialize(context, this);
    }

    public void startLoading() {
        controller.onDetachedHook();
    }

    public void stopLoading() {
        controller.unsubscribeAll();
    }

    public void resetPools() {
        controller.subscribeAll();
    }

    public void setMultiMode(Boolean multi) {
        controller.setDaySession(multi);
    }

    public int getFilterType() {
        return controller.getFilterFlags();
    }

    public boolean getMultiMode() {
        return controller.isDaySession();
    }

    public List<ItemStockPool> getPoolList() {
        return controller.getPoolList();
    }

    public PoolController.PriceRange getPriceFilter() {
        return controller.getPriceFilter();
    }

    /**
     * When scrolling is turned off, touch events are reported as unhandled, so dragging never
     * scrolls this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        return scrollable == false ? false : super.onTouchEvent(evt);
    }

    public void setFilterType(int filterType) {
        controller.setFilterFlags(filterType);
    }

    public void setHistoryView(HistoryView view) {
        historyView = view;
    }

    /**
     * The symbol is passed through as is; which pool selector opens is decided by the controller.
     */
    public void setOKeyDialog(int stockSymbol) {
        controller.showPoolSelector(stockSymbol);
    }

    public void setPriceFilter(PoolController.PriceRange priceRange) {
        controller.setPriceFilter(priceRange);
    }

    public void setScrollable(Boolean scroll) {
        scrollable = scroll;
    }

    public void setViewType(int type) {
        controller.setViewMode(type);
    }
}

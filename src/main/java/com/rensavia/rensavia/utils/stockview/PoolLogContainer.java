/*
 * Lays out a full-size panel with a tab-style filter bar above a scrolling log list, and a
 * centered progress view drawn on top. It also creates the PoolLogDialog whose inner adapter class
 * subclasses use to fill the list. Subclasses add the tabs, the data and the refresh logic.
 */
package com.rensavia.rensavia.utils.stockview;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.rensavia.rensavia.domain.StockItem;
import com.rensavia.rensavia.object.PoolLogDialog;
import com.rensavia.rensavia.utils.base.BaseLinearLayout;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.base.BaseRecyclerView;
import com.rensavia.rensavia.utils.base.BaseRelativeLayout;
import com.rensavia.rensavia.object.progress.ProgressView;

class PoolLogContainer extends BaseRelativeLayout {
    BaseLinearLayout contentLayout;
    RecordFilterBar filterBar;
    ProgressView loadingView;
    BaseRecyclerView logList;
    /**
     * Holds the adapter currently set on the list; subclasses set it to null when there is nothing
     * to show.
     */
    PoolLogDialog.PoolLogAdapter listData;
    /**
     * Serves as the enclosing instance needed to construct PoolLogDialog.PoolLogAdapter objects.
     */
    PoolLogDialog poolLogAdapter;


    public PoolLogContainer(Context context) {
        super(context);

        setupLayout();
    }

    private void setupLayout() {
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT in every layout params call of this class.
        setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

        {
            contentLayout = new BaseLinearLayout(context);
            this.addView(contentLayout, new LayoutParams(-1, -1));

            filterBar = getRecordFilterBar();
            ViewGroup.LayoutParams filterBarLayoutParams = new ViewGroup.LayoutParams(-1, -2);
            contentLayout.addView(filterBar, filterBarLayoutParams);

            logList = getPoolLogRecyclerView();
            LayoutParams logListLayoutParams = new LayoutParams(-1, -1);
            contentLayout.addView(logList, logListLayoutParams);
        }

        {
            loadingView = new ProgressView(context);
            LayoutParams loadingViewLayoutParams = new LayoutParams(-1, -1);
            addView(loadingView, loadingViewLayoutParams);
            ((LayoutParams) loadingView.getLayoutParams()).addRule(CENTER_IN_PARENT);
        }

        ((LinearLayout.LayoutParams) filterBar.getLayoutParams()).setMargins(0, 0,
                0, screenUtil.heightToPx(5));
    }

    BaseRecyclerView getPoolLogRecyclerView() {
        BaseRecyclerView rv = new BaseRecyclerView(context);
        LayoutParams layoutParams = new LayoutParams(-1, -1);
        rv.setLayoutManager(new BaseLinearLayoutManager(context));
        rv.showEmptyMessage = true;
        rv.setLayoutParams(layoutParams);
        StockItem stockItem = new StockItem();
        stockItem.stockName = "";
        stockItem.stockNo = "";
        // Builds the dialog with a blank stock name and number. It is kept only so adapters can be
        // created from it, not shown.
        poolLogAdapter = new PoolLogDialog(context, true, stockItem);
        return rv;
    }

    RecordFilterBar getRecordFilterBar() {
        RecordFilterBar v = new RecordFilterBar(context);
        v.setShowType(2);
        v.focusEnabled = false;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2
        );
        v.setLayoutParams(layoutParams);
        return v;
    }
}

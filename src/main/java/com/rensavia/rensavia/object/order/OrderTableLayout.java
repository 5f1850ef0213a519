/*
 * Base layout for the order tables. setupLayout, run from the constructor, puts a five-title
 * header above a divided list in root, and the list is set to show its empty message.
 * applyColumnWidth gives the header tabs and a subclass's rows the same column widths, while
 * subclasses supply contentList's adapter.
 */
package com.rensavia.rensavia.object.order;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.utils.base.BaseLinearLayout;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.base.BaseRecyclerView;
import com.rensavia.rensavia.utils.base.ListDividerDecoration;

import java.util.ArrayList;
import java.util.Arrays;

class OrderTableLayout extends BaseLinearLayout {
    FocusTabRecyclerView headerTable;
    BaseRecyclerView contentList;

    public OrderTableLayout(Context context) {
        super(context);
        // Runs before a subclass's field initializers and constructor body, so headerTable and
        // contentList already exist when EntrustView.initViews runs.
        setupLayout();
    }

    public void setupLayout() {
        headerTable = new ProfitTagHeader(context, false) {
            @Override
            public void bindTab(FocusTabRecyclerView.TabAdapter.TabViewHolder viewHolder, int index, Object object) {
                super.bindTab(viewHolder, index, object);
                // Each header tab gets its width from the header's own measured width, through the
                // rule shared with the content rows.
                applyColumnWidth(index, getMeasuredWidth(), (RecyclerView.LayoutParams) viewHolder.label.getLayoutParams());
            }
        };
        LinearLayout.LayoutParams overlapParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerTable.setItems(new ArrayList<>(Arrays.asList("操作", "股票", "委價/成均", "數量", "")), null, 0);
        headerTable.setLayoutParams(overlapParam);

        contentList = new BaseRecyclerView(context);
        overlapParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        contentList.setLayoutManager(new BaseLinearLayoutManager(context));
        contentList.setLayoutParams(overlapParam);
        contentList.addItemDecoration(new ListDividerDecoration(context, 1, R.drawable.line_divider_blue));
        contentList.showEmptyMessage = true;
        root.setPadding(0, helper.dpToPx(10), 0, 0);
        root.addViews(headerTable, contentList);
    }

    /**
     * Columns 0 (48dp) and 4 (30dp) together take 78dp, the 30 * 2 + 18 subtracted below, and
     * columns 1 to 3 split the rest equally. If measuredWidth is 1080 and dpToPx(78) returns 234,
     * each gets (1080 - 234) / 3 = 282, and integer division drops any remainder. Any other column
     * number leaves params.width as it was.
     */
    protected void applyColumnWidth(int col, int measuredWidth, RecyclerView.LayoutParams params) {
        switch (col) {
            case 0:
                params.width = helper.dpToPx(48);
                break;
            case 1:
            case 2:
            case 3:
                params.width = (measuredWidth - helper.dpToPx(30 * 2 + 18)) / 3;
                break;
            case 4:
                params.width = helper.dpToPx(30);
                break;
        }
    }

}

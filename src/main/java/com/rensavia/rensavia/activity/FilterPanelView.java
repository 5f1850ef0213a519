/*
 * Builds the panel as a full-screen black linear layout holding four tab rows and a list.
 * setupViews creates each view, gives it layout params and attaches all five to pagerLayout at the
 * end. The four rows are FocusTabRecyclerView subclasses that each style their own tabs. context
 * and screenUtils come from BaseActivity2, and each call to setupViews replaces the fields with
 * new views.
 */
package com.rensavia.rensavia.activity;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.utils.base.BaseActivity2;
import com.rensavia.rensavia.utils.base.BaseLinearLayout;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.base.BaseRecyclerView;

class FilterPanelView extends BaseActivity2 {
    BaseLinearLayout pagerLayout;
    BaseRecyclerView recyclerView;

    FocusTabRecyclerView summaryView;
    FocusTabRecyclerView tagRow;
    FocusTabRecyclerView sideView;
    FocusTabRecyclerView headerView;


    public void setupViews() {
        LinearLayout.LayoutParams params_a = null;
        LinearLayout.LayoutParams params_b = null;
        LinearLayout.LayoutParams params_c = null;
        ViewGroup.LayoutParams layoutParams;
        LinearLayout.LayoutParams params_e = null;
        LinearLayout.LayoutParams params_f = null;

        pagerLayout = new BaseLinearLayout(context);
        // -1 and -2 are the Android MATCH_PARENT and WRAP_CONTENT values, so pagerLayout fills
        // both dimensions of its parent.
        layoutParams = new ViewGroup.LayoutParams(-1, -1);
        pagerLayout.setLayoutParams(layoutParams);
        pagerLayout.setBackgroundColor(Color.BLACK);

        summaryView = new HeaderAdapter(context, false);
        params_a = new LinearLayout.LayoutParams(-1, -2);
        summaryView.setLayoutParams(params_a);
        // All four tab rows get show type 2, so they share one display mode.
        summaryView.setShowType(2);

        tagRow = new TagItemView(context, false);
        params_b = new LinearLayout.LayoutParams(-1, -2);
        tagRow.setLayoutParams(params_b);
        tagRow.setShowType(2);
            // This changes the params object already attached to tagRow, which adds a 1dp gap
            // above that row.
            params_b.setMargins(0, screenUtils.dpToPx(1.0F), 0, 0);

        sideView = new TimeSlotAdapter(context, false);
        params_e = new LinearLayout.LayoutParams(-1, -2);
        sideView.setLayoutParams(params_e);
        sideView.setShowType(2);

        headerView = new SectionHeaderItem(context, false);
        params_f = new LinearLayout.LayoutParams(-1, -2);
        headerView.setLayoutParams(params_f);
        headerView.setShowType(2);
            // Gives headerView a 10dp inset on the left, top and right sides and a 5dp inset at
            // the bottom.
            params_f.setMargins(screenUtils.dpToPx(10.0F), screenUtils.dpToPx(10.0F),
                    screenUtils.dpToPx(10.0F), screenUtils.dpToPx(5.0F));

        recyclerView = new BaseRecyclerView(context);
        params_c = new LinearLayout.LayoutParams(-1, -1);
        recyclerView.setLayoutParams(params_c);
        recyclerView.setLayoutManager(new BaseLinearLayoutManager(context));
            // Asks the list to show its empty message when it has no items.
            recyclerView.showEmptyMessage = true;

        pagerLayout.addViews(summaryView, tagRow, sideView, headerView, recyclerView);
    }
}

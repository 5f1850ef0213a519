/*
 * Lays out a records screen as a vertical stack. At the top is a styled tab strip, then a header
 * row of seven column titles, then a RelativeLayout that fills the remaining height with a list
 * and a search icon pinned over its bottom-right corner. The header row sizes each title cell
 * through setColumnWidth when the cell is bound. setupViews runs from the constructor and adds the
 * views to root in display order.
 */
package com.rensavia.rensavia.object.order;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.utils.base.BaseLinearLayout;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.base.BaseRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class AccountRecordView extends BaseLinearLayout {
    FocusTabRecyclerView tabView;
    ProfitTagHeader tabList;
    BaseRecyclerView recyclerView;
    ImageView searchIcon;
    /**
     * Seven column titles. The last one is empty and is the narrow fixed-width column, index 6 in
     * setColumnWidth.
     */
    List<String> headers = new ArrayList(Arrays.asList(new String[]{"股票", "種類", "成交價", "股數", "損益", "報酬率", ""}));
    List<String> tradeSummaryHeaders = new ArrayList(Arrays.asList(new String[]{"已實現損益", "現股當沖"}));

    public AccountRecordView(Context context) {
        super(context);
        setupViews();
    }

    /**
     * The list gets weight 1 so it takes all height left under the header, a blue line divider
     * between rows, and an empty-state message. The 40dp icon is padded 10dp on its right and
     * bottom so the image sits inset from the corner.
     */
    private RelativeLayout getRecyclerViewLayout() {
        this.recyclerView = new BaseRecyclerView(this.context);
        LinearLayout.LayoutParams recyclerLayoutParams = new LinearLayout.LayoutParams(-1, -1);
        recyclerLayoutParams.weight = 1.0f;
        this.recyclerView.setLayoutManager(new BaseLinearLayoutManager(this.context));
        this.recyclerView.setLayoutParams(recyclerLayoutParams);
        this.recyclerView.addColorDivider(R.drawable.line_divider_blue, 1);
        this.recyclerView.showEmptyMessage = true;
        this.searchIcon = new ImageView(this.context);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(this.helper.dpToPx(40.0f), this.helper.dpToPx(40.0f));
        // Rules 11 and 12 are RelativeLayout.ALIGN_PARENT_RIGHT and ALIGN_PARENT_BOTTOM, which
        // place the icon in the bottom-right corner.
        iconParams.addRule(11);
        iconParams.addRule(12);
        this.searchIcon.setPadding(0, 0, this.helper.dpToPx(10.0f), this.helper.dpToPx(10.0f));
        this.searchIcon.setImageResource(R.mipmap.ico_btn_search);
        RelativeLayout reLayout = new RelativeLayout(this.context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1);
        layoutParams.weight = 1.0f;
        // The list is added first, so the icon added after it draws on top of the list.
        reLayout.addView(this.recyclerView, recyclerLayoutParams);
        reLayout.addView(this.searchIcon, iconParams);
        return reLayout;
    }

    private void setupViews() {
        // Tab strip styling: unfocused labels are a muted blue-grey, the focused label is white,
        // and every label is 18sp.
        this.tabView = new FocusTabRecyclerView(this.context, false) {
            @Override
            public void styleUnfocusedTab(TextView textView) {
                textView.setTextColor(Color.parseColor("#FF6B89A6"));
            }

            @Override
            public void bindTab(FocusTabRecyclerView.TabAdapter.TabViewHolder tabViewHolder, int i, Object obj) {
                tabViewHolder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
            }

            @Override
            public void styleFocusedTab(TextView textView) {
                textView.setTextColor(Color.WHITE);
            }
        };
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(-1, -2);
        this.tabView.setPadding(0, this.helper.dpToPx(5.0f), 0, this.helper.dpToPx(5.0f));
        this.tabView.setBackgroundColor(Color.parseColor("#FF3B4E61"));
        this.tabView.addColorDivider(R.drawable.line_divider_blue, 0);
        this.tabView.setShowType(2);
        this.root.addView(this.tabView, tabParams);
        // Each header cell runs the ProfitTagHeader binding first and then has its width replaced
        // by setColumnWidth. That call uses the header's measured width at bind time.
        this.tabList = new ProfitTagHeader(this.context, false) {
            @Override
            public void bindTab(FocusTabRecyclerView.TabAdapter.TabViewHolder tabViewHolder, int i, Object obj) {
                super.bindTab(tabViewHolder, i, obj);
                AccountRecordView.this.setColumnWidth(i, getMeasuredWidth(), (RecyclerView.LayoutParams) tabViewHolder.label.getLayoutParams());
            }
        };
        // No event listener is passed, so the header only displays titles.
        this.tabList.setItems(this.headers, (FocusTabRecyclerView.OnTabEventListener) null, 0);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(-1, -2);
        this.tabList.setLayoutParams(listParams);
        this.root.setPadding(0, this.helper.dpToPx(10.0f), 0, 0);
        // Header first, then the list container, giving the titles directly above the rows.
        this.root.addViews(this.tabList, getRecyclerViewLayout());
    }

    // The last column has a fixed width, the other six share the rest
    protected void setColumnWidth(int index, int totalWidth, RecyclerView.LayoutParams layoutParams) {
        if (index != 6) {
            layoutParams.width = (totalWidth - this.helper.dpToPx(30.0f)) / 6;
        } else {
            layoutParams.width = this.helper.dpToPx(30.0f);
        }
    }
}

/*
 * Builds a tab bar above a pull-to-refresh list. initContent loads the tab labels from a
 * string-array resource, adds the tag bar, then adds a SwipeRefreshLayout with weight 1 so it
 * takes the remaining height, with a RecyclerView inside that shows an empty message. The inner
 * PushTagBar styles focused and unfocused labels and sizes each tab from its label length, hiding
 * the tab tagged 預編 from non-admins.
 */
package com.rensavia.rensavia.object.page;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemPush;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.base.BaseLinearLayout;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.base.BaseRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PushItemView extends BaseLinearLayout {
    ApiResponseParser configReader;

    String token = "";

    SwipeRefreshLayout refreshLayout;
    BaseRecyclerView recyclerView;

    /**
     * Tab labels in resource order; bindTab indexes this by tab position, so the bar's positions
     * must line up with this list.
     */
    List<String> tags;

    List<ItemPush.ItemData> items = new ArrayList<>();


    PushTagBar tagBar;

    public PushItemView(Context context) {
        super(context);
        this.initContent();
    }

    private void initTagBar(){
        tagBar = new PushTagBar(context);
        tagBar.setPadding(0, dimenUtils.toPx(10), 0, dimenUtils.toPx(10));
        LinearLayout.LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.addView(tagBar, param);
    }

    public void initContent() {
        this.tags = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.push_item)));
        this.initTagBar();

        this.refreshLayout = new SwipeRefreshLayout(context);
        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        param.weight = 1f;
        this.addView(refreshLayout, param);

        this.recyclerView = new BaseRecyclerView(context);

        ViewGroup.LayoutParams rvParam = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutManager(new BaseLinearLayoutManager(context));
        recyclerView.showEmptyMessage = true;
        refreshLayout.addView(recyclerView, rvParam);
    }

    class PushTagBar extends FocusTabRecyclerView{

        public PushTagBar(Context context) {
            super(context, false);
            this.setBackgroundResource(R.color.bg_tag_FF);
            this.setShowType(2);
        }

        @Override
        public void styleUnfocusedTab(TextView label) {
            label.setTextColor(ContextCompat.getColor(context, R.color.text_hint));
            label.setTypeface(Typeface.DEFAULT);
        }

        @Override
        public void styleFocusedTab(TextView label) {
            label.setTextColor(ContextCompat.getColor(context, R.color.text_tag));
            label.setTypeface(Typeface.DEFAULT_BOLD);
        }

        @Override
        public void bindTab(TabAdapter.TabViewHolder viewHolder, int position, Object item) {
            // Admin status is queried again on every bind; only an exact match with the fixed
            // marker string counts as admin.
            boolean isAdmin = "_KeKeKe".equals(configReader.getAdminFlag(token, context.getString(R.string.api_query_admin)));

            // The value is a divisor: width = width unit × label length ÷ it. With a unit of 120
            // and a 2-character label, a non-admin gets 120 × 2 / 12 = 20 px and an admin 240 / 14
            // ≈ 17.1, cast down to 17 px.
            float tabHorizontalPadding = (isAdmin) ? 14f : 12f;
            float singleTabWidth = helper.getWidthUnit() * String.valueOf(item).length() / tabHorizontalPadding;

            //非管理員且為預編選單
            if("預編".equals(tags.get(position)) && !isAdmin ){
                // Zero width collapses the tab, so it stays in the bar but takes no space.
                singleTabWidth = 0;
            }

            viewHolder.label.getLayoutParams().width = (int)singleTabWidth;
            viewHolder.label.setGravity(Gravity.CENTER);
            viewHolder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        }

        /**
         * Display indices are 1-based over the 0-based focus index: focus 0 reads as 1, and
         * setDisplayIndex(3) focuses position 2.
         */
        public int getDisplayIndex(){
            return super.getFocusIndex() + 1;
        }

        public void setDisplayIndex(int index){
            super.setFocusIndex(index - 1);
        }

    }
}

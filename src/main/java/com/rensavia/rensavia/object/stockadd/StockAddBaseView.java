/*
 * Builds the fixed layout of the add-stock screen: an autocomplete stock input at the top, then a
 * vertical container with a title bar and a ListView of groups. The constructor calls initViews,
 * which adds the input and then calls buildListLayout, so the input sits above the list. The
 * fields are package-visible so that a subclass can fill groups, checked and stockInfo and attach
 * an adapter to groupList.
 */
package com.rensavia.rensavia.object.stockadd;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemGroupPool;
import com.rensavia.rensavia.object.StockAutoCompleteView;
import com.rensavia.rensavia.utils.base.BaseLinearLayout;

import java.util.List;

class StockAddBaseView extends BaseLinearLayout {

    StockAutoCompleteView stockInput;
    List<ItemGroupPool> groups;
    LinearLayout groupContainer;

    ListView groupList;

    /**
     * Per-group selection flags, "T" or "F", kept in the same order as the group list. Nothing in
     * this class sets them, so they stay null until a subclass creates the array.
     */
    String[] checked;
    /**
     * Starts as an empty string rather than null, so comparisons with "" behave until a preset
     * value is stored.
     */
    String stockInfo = "";

    public StockAddBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    /**
     * Adds a full-size vertical container to this view and nests groupContainer inside it, holding
     * both the title bar and the list. Changing groupContainer's visibility therefore shows or
     * hides the title and the list together.
     */
    private void buildListLayout() {
        LinearLayout listContainer = new LinearLayout(context);
        RelativeLayout.LayoutParams lListContainer = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        listContainer.setOrientation(LinearLayout.VERTICAL);
        listContainer.setGravity(Gravity.CENTER_HORIZONTAL);

        addView(listContainer, lListContainer);

        groupContainer = new LinearLayout(context);
        groupContainer.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lGroupListContainer = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        listContainer.addView(groupContainer, lGroupListContainer);

        TextView groupListTitle = new TextView(context);
        groupListTitle.setPadding(screenUtil.dpToPx(18), screenUtil.dpToPx(8), screenUtil.dpToPx(18), screenUtil.dpToPx(8));
        groupListTitle.setBackgroundColor(Color.parseColor("#FF151B21"));
        groupListTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        groupListTitle.setTextColor(Color.WHITE);
        groupListTitle.setText("請選擇要加入的組合");
        groupContainer.addView(groupListTitle);

        groupList = new ListView(context);
        RelativeLayout.LayoutParams lGroupList = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        lGroupList.addRule(RelativeLayout.CENTER_HORIZONTAL);

        groupList.setDivider(new ColorDrawable(Color.parseColor("#FF151B21")));
        groupList.setDividerHeight(screenUtil.dpToPx(1));

        groupContainer.addView(groupList, lGroupList);
    }

    /**
     * Each call adds a new input and a new list, so this runs once, from the constructor, before
     * any subclass code touches stockInput or groupList.
     */
    public void initViews() {
        // Lets this layout itself hold focus in touch mode.
        setFocusable(true);
        setFocusableInTouchMode(true);

        stockInput = new StockAutoCompleteView(context);
        LinearLayout.LayoutParams lStockInput = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        lStockInput.setMargins(screenUtil.dpToPx(15), screenUtil.dpToPx(15), screenUtil.dpToPx(15), screenUtil.dpToPx(15));
        lStockInput.gravity = Gravity.CENTER_HORIZONTAL;
        stockInput.setPadding(screenUtil.dpToPx(10), screenUtil.dpToPx(8), screenUtil.dpToPx(10), screenUtil.dpToPx(8));
        stockInput.setBackgroundResource(R.drawable.bg_button_white2);
        stockInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        stockInput.setHintTextColor(Color.parseColor("#FF959595"));
        stockInput.setTextColor(Color.BLACK);
        stockInput.setHint("輸入股票名稱或代碼");
        addView(stockInput, lStockInput);

        buildListLayout();
    }
}

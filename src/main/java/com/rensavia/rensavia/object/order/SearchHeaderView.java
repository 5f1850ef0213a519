/*
 * Lays out a black screen header with three stacked parts: a title area where a tab strip overlays
 * a TitleView, a search bar with a picker box and a text box side by side, and a horizontal paged
 * list inside a SwipeRefreshLayout. The parts are exposed as protected fields so subclasses can
 * fill in titles, picker choices, suggestions and pages. Each inner section's constructor reads
 * the outer context and helper, so the sections are built in initViews after the super constructor
 * returns.
 */
package com.rensavia.rensavia.object.order;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.utils.base.BaseLinearLayout;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.base.FocusPageRecyclerView;

class SearchHeaderView extends BaseLinearLayout {

  protected TitleSection titleSection;
  protected SearchBar searchSection;
  protected FocusPageRecyclerView pagedList;
  SwipeRefreshLayout refreshLayout;

  /**
   * Taking an AttributeSet lets this view be inflated from layout XML.
   */
  public SearchHeaderView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.initViews();
  }

  /**
   * In this title area, detailList is added after titleView, so within the RelativeLayout it draws
   * on top of the title, with 35-unit side margins and a 45-unit height.
   */
  protected class TitleSection {
    RelativeLayout container;
    TitleView titleView;
    FocusTabRecyclerView detailList;

    public TitleSection() {
      this.container = new RelativeLayout(context);
      LinearLayout.LayoutParams cparams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      this.container.setLayoutParams(cparams);

      this.titleView = new TitleView(context);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);

      // Focused tabs turn white and unfocused tabs turn yellow. bindTab here only stretches the
      // label to the strip's height and sets 18 sp, without calling the base binding.
      this.detailList = new FocusTabRecyclerView(context, false){
        @Override
        public void styleFocusedTab(TextView view) {
          view.setTextColor(Color.WHITE);
        }

        @Override
        public void bindTab(FocusTabRecyclerView.TabAdapter.TabViewHolder holder, int position, Object text) {
          holder.label.getLayoutParams().height = MATCH_PARENT;
          holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }

        @Override
        public void styleUnfocusedTab(TextView view) {
          view.setTextColor(Color.YELLOW);
        }
      };
      RelativeLayout.LayoutParams detailParams = new RelativeLayout.LayoutParams(MATCH_PARENT, helper.scaleByDensity(45));
      detailParams.setMargins(helper.scaleByDensity(35), 0, helper.scaleByDensity(35), 0);
      this.detailList.setShowType(2);
      this.detailList.focusEnabled = false;

      this.container.addView(this.titleView, params);
      this.container.addView(this.detailList, detailParams);
    }
  }

  /**
   * A row of two equal-weight rounded boxes, each holding an input with an icon pinned to its
   * right edge and centred vertically.
   */
  protected class SearchBar {
    LinearLayout container;
    AutoCompleteTextView stockPicker;
    AutoCompleteTextView searchInput;

    public SearchBar() {
      this.container = new LinearLayout(context);
      // The height is the 35 dp field plus the 10-unit top padding set below, so the padding does
      // not squeeze the fields.
      LinearLayout.LayoutParams cparams = new LinearLayout.LayoutParams(MATCH_PARENT, helper
          .dpToPx(35) + helper.scaleByDensity(10));
      this.container.setLayoutParams(cparams);
      this.container.setOrientation(LinearLayout.HORIZONTAL);
      this.container.setPadding(helper.scaleByDensity(5),helper.scaleByDensity(10), helper.scaleByDensity(5), 0);

      RelativeLayout pickerContainer = new RelativeLayout(context);
      LinearLayout.LayoutParams pickerParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      // This 3-unit right margin and the search box's 3-unit left margin leave a 6-unit gap
      // between the two boxes.
      pickerParams.setMargins(0,0, helper.scaleByDensity(3), 0);
      pickerParams.weight = 1;
      pickerContainer.setBackgroundResource(R.drawable.bg_frame_round_white);

      this.stockPicker = new AutoCompleteTextView(context);
      RelativeLayout.LayoutParams paramsInput = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      // Clearing the background lets the container's rounded frame show instead of the default
      // field styling.
      this.stockPicker.setBackgroundResource(0);
      this.stockPicker.setPadding(helper.dpToPx(10), helper.dpToPx(8), helper.dpToPx(10), helper.dpToPx(8));
      this.stockPicker.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
      // TYPE_NULL brings up no soft keyboard for typing, so this field acts as a picker, and the
      // down-arrow icon beside it marks that.
      this.stockPicker.setInputType(InputType.TYPE_NULL);
      this.stockPicker.setMaxLines(1);

      ImageView pickerArrow = new ImageView(context);
      RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
      iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
      pickerArrow.setPadding(helper.dpToPx(16), helper.dpToPx(10), helper.scaleByDensity(8), helper.dpToPx(10));
      pickerArrow.setImageResource(R.mipmap.ico_arrow_down_w);

      pickerContainer.addView(this.stockPicker, paramsInput);
      pickerContainer.addView(pickerArrow, iconParams);

      RelativeLayout searchContainer = new RelativeLayout(context);
      LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      inputParams.setMargins(helper.scaleByDensity(3), 0, 0, 0);
      inputParams.weight = 1;
      searchContainer.setBackgroundResource(R.drawable.bg_frame_round_white);

      this.searchInput = new AutoCompleteTextView(context);
      paramsInput = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      this.searchInput.setBackgroundResource(0);
      this.searchInput.setPadding(helper.dpToPx(10), helper.dpToPx(8), helper.dpToPx(10), helper.dpToPx(8));
      this.searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
      // Suggestions appear after a single typed character.
      this.searchInput.setThreshold(1);
      this.searchInput.setMaxLines(1);

      ImageView searchIcon = new ImageView(context);
      iconParams = new RelativeLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
      iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
      searchIcon.setPadding(0,helper.dpToPx(8), helper.scaleByDensity(0), helper.dpToPx(8));
      searchIcon.setImageResource(R.mipmap.btn_search);

      searchContainer.addView(this.searchInput, paramsInput);
      searchContainer.addView(searchIcon, iconParams);

      this.container.addView(pickerContainer, pickerParams);
      this.container.addView(searchContainer, inputParams);
    }
  }

  private void initViews() {
    this.titleSection = new TitleSection();
    this.searchSection = new SearchBar();

    this.pagedList = new FocusPageRecyclerView(context);
    this.pagedList.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    BaseLinearLayoutManager manager = new BaseLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
    // The pages run horizontally, with scrolling switched off on the manager, and the list fills
    // its parent.
    manager.scrollEnabled = false;
    this.pagedList.setLayoutManager(manager);
    this.pagedList.setPagerHelper(true);

    this.refreshLayout = new SwipeRefreshLayout(context);
    this.refreshLayout.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
    // Disabling the layout turns off its pull-to-refresh gesture, while it still wraps the list.
    this.refreshLayout.setEnabled(false);
    this.refreshLayout.addView(this.pagedList);

    root.setBackgroundColor(Color.BLACK);
    // The order of the children sets the vertical stacking: title, search bar, then the paged
    // list.
    root.addViews(
        titleSection.container
        , searchSection.container
        , refreshLayout
    );
  }


}

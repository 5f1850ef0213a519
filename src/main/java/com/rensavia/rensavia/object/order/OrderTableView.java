/*
 * Stacks a five-column header above a weighted list with dividers, and supplies the column-width
 * rule shared by the header and by subclass rows. Subclasses fill listView, while the header calls
 * adjustColumnWidth on each bind using its own measured width.
 */
package com.rensavia.rensavia.object.order;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.utils.base.BaseLinearLayout;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.base.BaseRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

class OrderTableView extends BaseLinearLayout {

  ProfitTagHeader headerView;

  BaseRecyclerView listView;

  public OrderTableView(Context context) {
    super(context);
    this.initViews();
  }

  private void initViews() {

    this.headerView = new ProfitTagHeader(context, false) {
      @Override
      public void bindTab(FocusTabRecyclerView.TabAdapter.TabViewHolder holder, int position, Object text) {
        super.bindTab(holder, position, text);
        adjustColumnWidth(position, getMeasuredWidth(), (RecyclerView.LayoutParams) holder.label
            .getLayoutParams());
      }
    };

    this.headerView.setItems(new ArrayList(
        Arrays.asList("股名", "交易", "均價", "股數", "")
    ), null, 0);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    this.headerView.setLayoutParams(params);

    this.listView = new BaseRecyclerView(context);
    params = new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
    params.weight = 1;
    this.listView.setLayoutManager(new BaseLinearLayoutManager(context));
    this.listView.setLayoutParams(params);
    this.listView.addColorDivider(R.drawable.line_divider_blue, 1);
    this.listView.showEmptyMessage = true;

    this.root.setPadding(0, helper.dpToPx(10), 0, 0);
    this.root.addViews(this.headerView, this.listView);
  }

  /**
   * The last column is a fixed 30 dp, and the first four split what remains equally using integer
   * division. If dpToPx(30) returned 90, a width of 1080 would give (1080 − 90) / 4 = 247 px each.
   * Positions beyond 4 keep their params unchanged.
   */
  protected void adjustColumnWidth(int position, int width, RecyclerView.LayoutParams params) {
    if(position == 0 || position == 1 || position == 2 || position == 3){
      params.width = (width - this.helper.dpToPx(30)) / 4;
    }else if(position == 4){
      params.width = this.helper.dpToPx(30);
    }
  }
}

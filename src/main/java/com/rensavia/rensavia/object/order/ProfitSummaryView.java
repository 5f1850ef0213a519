/*
 * Builds a profit summary layout from top to bottom: a market-value section with a ring chart
 * beside a two-column label grid, a title line, a four-column header and a weighted list.
 * Subclasses such as CapitalSummaryView fill it by calling marketSection.updateValues, setting
 * titleView, swapping listView's adapter and passing strings through colorProfit. The inner
 * section reads the outer context and helper, so it is created in initViews after the super
 * constructor has run.
 */
package com.rensavia.rensavia.object.order;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.utils.HtmlUtils;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.base.BaseGridLayoutManager;
import com.rensavia.rensavia.utils.base.BaseLinearLayout;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.base.BaseRecyclerView;
import com.rensavia.rensavia.utils.base.ChainableTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ProfitSummaryView extends BaseLinearLayout {

  ProfitTagHeader headerView;
  ChainableTextView titleView;
  MarketValueSection marketSection;
  BaseRecyclerView listView;

  /**
   * Holds the ring chart and a grid of label/value pairs; the text of the grid lives in labels,
   * which updateValues edits in place.
   */
  protected class MarketValueSection {

    /**
     * Indices 1 and 3 are value slots placed after their labels, and the last entry is a currency
     * note.
     */
    private List<String> labels = new ArrayList<>(
        Arrays.asList("股票市值 :", "", "　總成本 :", "", "(幣別 : 新台幣)"));
    /**
     * The pattern has no fraction digits, so values are grouped by thousands and rounded; for
     * example, 1234567.6 becomes "1,234,568".
     */
    private DecimalFormat numberFormat = new DecimalFormat("###,###,###,###,###,###,###,###");
    LinearLayout container;
    ProfitRingView pieChart;

    FocusTabRecyclerView listView;

    public MarketValueSection() {
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
      params.weight = 2;

      container = new LinearLayout(context);
      container.setOrientation(LinearLayout.HORIZONTAL);
      container.setPadding(helper.dpToPx(5), 0, helper.dpToPx(5), 0);
      container.setLayoutParams(params);

      this.pieChart = new ProfitRingView(context);
      params = new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
      params.weight = 2;
      this.pieChart.setOffsetAngle(-90);

      container.addView(this.pieChart, params);

      this.listView = new FocusTabRecyclerView(context) {
        @Override
        public void bindTab(FocusTabRecyclerView.TabAdapter.TabViewHolder holder, int position, Object text) {
          RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.label
              .getLayoutParams();
          params.width = MATCH_PARENT;
          params.height = screenHelper.dpToPx(30);
          holder.label.setTextColor(Color.WHITE);
          // Even positions other than the last are centred labels, while odd positions and the
          // final note are right-aligned.
          holder.label.setGravity(position % 2 == 0 && MarketValueSection.this.labels.size() - 1 != position ?
              Gravity.CENTER : (Gravity.RIGHT | Gravity.CENTER_VERTICAL));
          // The note at the last index is 12 sp, and every other entry is 16 sp.
          holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, MarketValueSection.this.labels.size() - 1 == position ? 12 :
              16);
        }

        // The empty focus overrides keep focus changes from restyling these labels.
        @Override
        public void styleFocusedTab(TextView view) {
        }

        @Override
        public void styleUnfocusedTab(TextView view) {
        }
      };

      params = new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
      params.weight = 1;

      GridLayoutManager manager = new BaseGridLayoutManager(context, 2);
      manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
          // The note spans both columns, so it sits on its own line under the two pairs.
          return (labels.size() - 1 == position) ? 2 : 1;
        }
      });
      this.listView.setLayoutManager(manager);
      this.listView.setPadding(0, helper.dpToPx(10), 0, 0);
      container.addView(this.listView, params);
      this.listView.setItems(this.labels, null, 0);
    }

    public void updateValues(String value, String cost) {
      // Values that LearnerUtils.isDouble rejects are shown as blank instead of as raw text.
      labels.set(1, LearnerUtils.isDouble(value) ? numberFormat.format(Double.valueOf(value)) : "");
      labels.set(3, LearnerUtils.isDouble(cost) ? numberFormat.format(Double.valueOf(cost)) : "");
      // The same list is pushed again so that the grid rebinds with the new values.
      this.listView.setItems(this.labels, null, 0);
    }
  }

  public ProfitSummaryView(Context context) {
    super(context);
    this.initViews();
  }

  private void initViews() {
    this.marketSection = new MarketValueSection();

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    // The initial text is only the prefix; subclasses such as CapitalSummaryView replace it with
    // the coloured amount.
    this.titleView = (ChainableTextView) new ChainableTextView(context)
        .withPadding(helper.dpToPx(5), helper.dpToPx(5), 0, helper.dpToPx(10))
        .withTextSize(14)
        .withTextColor(Color.WHITE)
        .withText("損益額  ")
        .withLayoutParams(params);

    this.headerView = new ProfitTagHeader(context, false) {
      @Override
      public void bindTab(FocusTabRecyclerView.TabAdapter.TabViewHolder holder, int position, Object text) {
        super.bindTab(holder, position, text);
      }
    };
    this.headerView.setItems(new ArrayList(
        Arrays.asList("名稱", "市/均", "股數/可下單數", "損益")
    ), null, 0);
    params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    this.headerView.setLayoutParams(params);

    this.listView = new BaseRecyclerView(context);
    params = new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
    params.weight = 1;
    this.listView.setLayoutManager(new BaseLinearLayoutManager(context));
    this.listView.setLayoutParams(params);
    this.listView.addColorDivider(R.drawable.line_divider_blue, 1);
    this.listView.showEmptyMessage = true;

    this.root.setPadding(0, helper.dpToPx(10), 0, 0);
    // The order of the children sets the vertical stacking: summary section, title, header, then
    // list.
    this.root.addViews(
        this.marketSection.container
        , this.titleView
        , this.headerView
        , this.listView
    );
  }

  /**
   * Strips "%", the title prefix and commas, then picks red for a positive value, green for a
   * negative one, and white for zero or anything that fails to parse. Example: "-1,200" parses to
   * -1200 and is wrapped in #00FF00. The unmodified input string is what gets wrapped, not the
   * stripped one.
   */
  public String colorProfit(String value) {
    String color = "#FFFFFF";
    try {
      float num = Float
          .valueOf(value.replaceAll("%", "").replaceAll("損益額  ", "").replaceAll(",", ""));
      if (num > 0) {
        color = "#FF0000";
      } else if (num < 0) {
        color = "#00FF00";
      }
    } catch (Exception ex) {

    }
    return HtmlUtils.wrapColor(color, value);
  }
}

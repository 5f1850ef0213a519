/*
 * Builds an order-entry panel entirely in code as a vertical stack. From top to bottom it holds a
 * price header, an empty 40dp container, a trade section, a chart section and a five-column stock
 * info table. Each section is an inner class that creates its own root layout when constructed. It
 * draws on the context and helper the outer panel has by then. The field initializers run after
 * super(context), so they can use those values. They also look up an OrderView in the hosting
 * Activity, which must already contain it.
 */
package com.rensavia.rensavia.object.order;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.CapitalOrderPlugin;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.utils.base.BaseGridLayoutManager;
import com.rensavia.rensavia.utils.base.BaseLinearLayout;
import com.rensavia.rensavia.utils.base.ChainableTextView;
import com.talrevex.graphview.chart3.PercentBarGraph;
import com.talrevex.graphview.metrics.ViewMetrics;
import com.talrevex.graphview.trend.TradeVolumeGraph;
import com.project.object.textview.AutoResizeTextView;

import java.util.ArrayList;
import java.util.Arrays;

class OrderPanel2 extends BaseLinearLayout {

    /**
     * Casting context throws ClassCastException unless the panel is created with an Activity. If
     * the id is not in its layout, the result is null and the next line throws
     * NullPointerException.
     */
    OrderView orderView = ((Activity) context).findViewById(R.id.order_view_test);
    CapitalOrderPlugin profitRing = orderView.tradeManager;
    HeaderSection header = new HeaderSection();
    TradeSection trade = new TradeSection();
    OrderPanel2.ChartSection chart = new OrderPanel2.ChartSection();
    StockInfoTable stockInfo = new StockInfoTable();
    LinearLayout container = new LinearLayout(context);
    public OrderPanel2(android.content.Context context) {
        super(context);
        // The container gets a fixed 40dp height whatever it later holds.
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, helper.dpToPx(40));
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(containerParams);
        // The argument order sets the top-to-bottom order of the sections on screen.
        addViews(header.root, container, trade.root, chart.layout, stockInfo.root);
    }
    public class ChartSection{
        LinearLayout layout = new LinearLayout(context);
        TradeVolumeGraph barChart;
        PercentBarGraph candleChart;
        public ChartSection() {
            // The chart area is capped at a scaled height of 110 with a 10dp gap below. The bar
            // chart fills whatever height the candle bar leaves.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, helper.scaleHeight(110));
            layoutParams.setMargins(0, 0, 0, helper.dpToPx(10));
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(layoutParams);
            // The candle bar is added first so it sits above the bar chart. It is hidden right
            // after, so only the bar chart shows until its visibility changes.
            layout.addView(createCandleView());
            layout.addView(createBarView());
            // GONE rather than INVISIBLE, so the hidden bar takes no height and the bar chart gets
            // the whole area.
            candleChart.setVisibility(View.GONE);
        }
        private PercentBarGraph createCandleView(){
            // The bar is one tenth of a scaled 170. For example, if scaleHeight(170) returns 340,
            // the bar is 34px tall and its text is 0.8 × 34 = 27.2px, converted to dp before being
            // set.
            int candle_height = helper.scaleHeight(170) / 10;
            this.candleChart = new PercentBarGraph(context);
            LinearLayout.LayoutParams percentBarGraphLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, candle_height);
            percentBarGraphLayoutParams.setMargins(0, helper.scaleHeight(0), 0, helper.scaleHeight(6));
            candleChart.setTextSize(ViewMetrics.pxToDp(context, (float) (candle_height * 0.8f)));
            candleChart.setOpenPrice(123, 123, 123, false);
            candleChart.setShowText(true);
            candleChart.setLayoutParams(percentBarGraphLayoutParams);
            return candleChart;
        }
        private TradeVolumeGraph createBarView(){
            barChart = new TradeVolumeGraph(context);
            // Plain ViewGroup params are converted by LinearLayout when added. MATCH_PARENT height
            // lets the chart fill the remaining chart area.
            ViewGroup.LayoutParams barChartParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            barChart.setTextSize(14);
            barChart.setSpacePx(helper.dpToPx(4));
            barChart.setHeaderAndFooter(false, false);
            barChart.setLayoutParams(barChartParams);
            return barChart;
        }
    }
    /**
     * Vertical layout: a row with the order-type selector on the left and a column of price and
     * quantity steppers on the right, then a unit hint, then a row of buy and sell buttons.
     */
    public class TradeSection {
        LinearLayout root = new LinearLayout(context);
        OptionSelectorView typeSelector;
        PriceStepperView priceInput;
        PriceStepperView quantityInput;
        ChainableTextView unitHint,buyButton,sellButton;
        public TradeSection() {
            LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setLayoutParams(layoutParams);
            LinearLayout orderRow = new LinearLayout(context);
            LayoutParams orderRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            orderRow.setOrientation(LinearLayout.HORIZONTAL);
            root.addView(orderRow, orderRowParams);
            typeSelector = new OptionSelectorView(context);
            LayoutParams modeToggleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
             orderRow.addView(typeSelector, modeToggleParams);

            LinearLayout inputColumn = new LinearLayout(context);
            // The column is MATCH_PARENT wide, so it takes all the width the WRAP_CONTENT selector
            // leaves.
            LayoutParams inputColumnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            inputColumn.setPadding(helper.dpToPx(10), 0, helper.dpToPx(5), 0);
            inputColumn.setOrientation(LinearLayout.VERTICAL);
            orderRow.addView(inputColumn, inputColumnParams);

            priceInput = new PriceStepperView(context);
            LayoutParams priceInputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            priceInputParams.setMargins(0, helper.dpToPx(5), 0, helper.dpToPx(5));
            // Both steppers use weight 1, so they split the column height equally.
            priceInputParams.weight = 1;
            // The price field accepts at most 9 characters and allows a decimal point, for example
            // "12345.678". The quantity field below takes at most 6 digits and no decimal.
            priceInput.priceEdit.setFilters(new InputFilter[]{new InputFilter. LengthFilter(9)});
            priceInput.priceEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // Only the price stepper binds its step listeners here.
            priceInput.bindPriceStepListeners();
            inputColumn.addView(priceInput, priceInputParams);


            quantityInput = new PriceStepperView(context);
            LayoutParams quantityInputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            quantityInputParams.setMargins(0, helper.dpToPx(5), 0, helper.dpToPx(5));
            quantityInputParams.weight = 1;
            quantityInput.priceEdit.setFilters(new InputFilter[]{new InputFilter. LengthFilter(6)});
            quantityInput.priceEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            inputColumn.addView(quantityInput, quantityInputParams);


            // The hint reads "unit 1,000 shares" and sits right-aligned under the inputs.
            unitHint = new ChainableTextView(context).withTextSize(12).withTextColor(Color.WHITE).withGravity(Gravity.RIGHT).withText("單位 1,000 股");
            LayoutParams unitHintParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            unitHintParams.setMargins(0, 0, helper.dpToPx(5), 0);
            root.addView(unitHint, unitHintParams);


            LinearLayout buttonRow = new LinearLayout(context);
            LayoutParams buttonRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonRow.setOrientation(LinearLayout.HORIZONTAL);
            buttonRow.setPadding(helper.dpToPx(5), helper.dpToPx(10), helper.dpToPx(5), helper.dpToPx(10));
            root.addView(buttonRow, buttonRowParams);

            buyButton = new ChainableTextView(context)
                    .withTextSize(20)
                    .withTextColor(Color.WHITE)
                    .withGravity(Gravity.CENTER)
                    .withText("買進")
                    .withPadding(0,helper.dpToPx(5),0,helper.dpToPx(5))
                    .withBackgroundResource(R.drawable.bg_gradient_line_red);
            LayoutParams buyButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buyButtonParams.setMargins(0,0,helper.dpToPx(10),0);
            // Both buttons use weight 1, so they share the row width equally. Their 10dp inner
            // margins leave a 20dp gap between them.
            buyButtonParams.weight = 1;
            buttonRow.addView(buyButton, buyButtonParams);

            sellButton = new ChainableTextView(context)
                    .withTextSize(20)
                    .withTextColor(Color.WHITE)
                    .withGravity(Gravity.CENTER)
                    .withText("賣出")
                    .withPadding(0,helper.dpToPx(5),0,helper.dpToPx(5))
                    .withBackgroundResource(R.drawable.bg_gradient_line_green);
            LayoutParams sellButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            sellButtonParams.setMargins(helper.dpToPx(10),0,0,0);
            sellButtonParams.weight = 1;
            buttonRow.addView(sellButton, sellButtonParams);
        }

        /**
         * Enables or disables only the selector and the two steppers. The buy and sell buttons
         * keep their own state.
         */
        public void setInputsEnabled(boolean enabled) {
            priceInput.setEnable(enabled);
            quantityInput.setEnable(enabled);
            typeSelector.setEnabled(enabled);
        }
    }
    /**
     * Two large single-line prices side by side, with a smaller change label below them.
     */
    public class HeaderSection extends Object{
        LinearLayout root = new LinearLayout(context);
        AutoResizeTextView priceLeft, priceRight;
        TextView changeLabel;
        HeaderSection() {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1;
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(helper.dpToPx(5), 0, helper.dpToPx(5), 0);
            root.setLayoutParams(layoutParams);
            LinearLayout priceRow = new LinearLayout(context);
            LinearLayout.LayoutParams priceRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            priceRowParams.weight = 1;
            priceRow.setOrientation(LinearLayout.HORIZONTAL);
            priceRow.setPadding(0, 0, 0, helper.dpToPx(0));
            root.addView(priceRow, priceRowParams);
            priceLeft = new AutoResizeTextView(context);
            LinearLayout.LayoutParams priceLeftParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            priceLeft.setTextColor(Color.WHITE);
            priceLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            priceLeft.setGravity(Gravity.BOTTOM);
            priceLeft.setLines(1);
            priceRow.addView(priceLeft, priceLeftParams);
            priceRight = new AutoResizeTextView(context);
            LinearLayout.LayoutParams priceRightParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Weight 1 lets the right price take all the width the left one leaves. With right
            // gravity, its text sits against the right edge while the left price stays at the
            // left.
            priceRightParams.weight = 1;
            priceRight.setTextColor(Color.WHITE);
            priceRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            priceRight.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
            priceRight.setLines(1);
            priceRow.addView(priceRight, priceRightParams);
            changeLabel = new TextView(context);
            LinearLayout.LayoutParams changeLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Gives the change label the same weight as the price row, so the two share any extra
            // height in the header.
            changeLabelParams.weight = 1;
            changeLabel.setPadding(helper.dpToPx(0), 0, 0, 0);
            changeLabel.setTextColor(Color.WHITE);
            changeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            root.addView(changeLabel, changeLabelParams);
        }
    }

    /**
     * A two-row, five-column table. The top row holds labels for inventory, market value,
     * profit/loss, shares available to order and average cost. The bottom row holds their values,
     * which start as "-".
     */
    public class StockInfoTable {
        LinearLayout root = new LinearLayout(context);
        FocusTabRecyclerView labelRow, valueRow;

        public StockInfoTable() {
            LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, helper.dpToPx(60));
            rootParams.setMargins(0, 0, 0, helper.dpToPx(5));
            root.setLayoutParams(rootParams);
            root.setOrientation(LinearLayout.VERTICAL);

            labelRow = createStockRow();
            valueRow = createStockRow();
            root.addView(labelRow);
            root.addView(valueRow);
            // Both rows get exactly five items to match the five grid columns. The label and value
            // for a column therefore line up.
            labelRow.setItems(new ArrayList<>(Arrays.asList("庫存", "市值", "盈虧", "可下單股數", "成均")), null, 0);
            valueRow.setItems(new ArrayList<>(Arrays.asList("-", "-", "-", "-", "-")), null, 0);
            // The cast holds because createStockRow gives each row LinearLayout params. The value
            // row (40dp) and label row (20dp) add up to the root's 60dp. This runs during
            // construction, before the first layout pass.
            LinearLayout.LayoutParams valueRowParams = (LinearLayout.LayoutParams) valueRow.getLayoutParams();
            valueRowParams.height = helper.dpToPx(40);
            LinearLayout.LayoutParams labelRowParams = (LinearLayout.LayoutParams) labelRow.getLayoutParams();
            labelRowParams.height = helper.dpToPx(20);
        }

        private FocusTabRecyclerView createStockRow() {
            // The focus styling hooks are empty, so focused and unfocused cells look the same.
            FocusTabRecyclerView row = new FocusTabRecyclerView(context, true) {
                @Override
                public void styleUnfocusedTab(TextView tab) {
                }

                @Override
                public void styleFocusedTab(TextView tab) {
                }

                @Override
                public void bindTab(TabAdapter.TabViewHolder holder, int position, Object item) {
                    // Each cell fills its grid column and is fixed at 20dp tall.
                    holder.label.getLayoutParams().width = LayoutParams.MATCH_PARENT;
                    holder.label.getLayoutParams().height = densityHelper.dpToPx(20f);
                    holder.label.setTextColor(Color.WHITE);
                    holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    // Items go through Html.fromHtml, so they may carry markup. A null item is
                    // shown as the text "null" because of String.valueOf.
                    holder.label.setText(Html.fromHtml(String.valueOf(item)));
                }
            };
            // Five spans put the five items of a row side by side on one line.
            row.setLayoutManager(new BaseGridLayoutManager(context, 5));
            row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return row;
        }
    }
}

/*
 * Fetches unrealized holdings through the hosting screen's OrderView plugin and fills the summary
 * layout inherited from ProfitSummaryView. An item whose tradeKind is "9999" and whose currency is
 * "臺幣" supplies the market value, cost, profit and ring ratio. Every other item becomes a
 * four-cell row, and each cell holds two values joined by "<BR>". The context must be an Activity
 * containing order_view_test, because the constructor resolves the plugin there and loadCapital
 * calls it.
 */
package com.rensavia.rensavia.object.order;

import android.app.Activity;
import android.content.Context;
import android.text.Html;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemCapitalData;
import com.rensavia.rensavia.object.CapitalOrderPlugin;
import com.rensavia.rensavia.utils.LearnerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CapitalSummaryView extends ProfitSummaryView {

  OrderView orderView;
  CapitalOrderPlugin dataSource;
  List<List<String>> rows;

  public CapitalSummaryView(Context context) {
    super(context);
    initViews();
  }

  private void initViews() {
    this.orderView = ((Activity) context).findViewById(R.id.order_view_test);
    this.dataSource = orderView.tradeManager;
  }

  public void loadCapital() {
    List<String> headeList = new ArrayList<>(
        Arrays.asList("元大特股高息N<BR>現股", "###,###<BR>###,###", "###,###<BR>###,###", "###,###<BR>###,###")
    );
    this.dataSource.fetchUnRealized((Activity) this.context, new CapitalOrderPlugin
          .UnRealizedCallback() {
      @Override
      public void onResult(ItemCapitalData itemCapitalData, List<ItemCapitalData
          .UnRealizedData> list) {
        // A fresh list is built per callback; it replaces the rows field only when the adapter is
        // swapped below.
        List<List<String>> rows = new ArrayList<>();

        String value = "";
        String cost = "";
        String profit = "";
        float ratio = 0;

        if (!LearnerUtils.isEmptyValue(list)) {
          for (ItemCapitalData.UnRealizedData item : list) {
            // If several items match, the last one's values win; with no match, the empty strings
            // and a ratio of 0 are passed on.
            if ("9999".equals(item.tradeKind)) {
              if ("臺幣".equals(item.currency)) {
                cost = item.cost;
                value = item.marketValue;
                profit = item.profit;
                try {
                  // Only a parse failure, or a non-finite result such as a zero cost, leaves ratio
                  // at 0.
                  float r = (float) (Double.valueOf(profit) / Double.valueOf(item.cost));
                  ratio = (Float.isNaN(r) || Float.isInfinite(r)) ? 0 : r;
                } catch (Exception ex) {
                }
              }
            } else {
              // Net quantity is stockNos minus unknowNos, so "1000" and "200" give "800"; any
              // non-integer input keeps "-".
              String netQty = "-";
              try {
                netQty = String.valueOf
                    (Integer.valueOf(item.stockNos) - Integer.valueOf(item.unknowNos));
              } catch (Exception ex) {
              }
              List<String> row = new ArrayList<>();
              row.add(item.stockName + "<BR>" + item.tradeKind);
              row.add(dataSource.formatPrice(item.marketPrice)
                  + "<BR>" + dataSource.formatPrice(item.avgPrice));
              row.add(dataSource.formatAmount(item.stockNos)
                  + "<BR>" + dataSource.formatAmount(netQty));
              row.add(colorProfit(dataSource.formatAmount(item.profit))
                  + "<BR>" + colorProfit(dataSource.formatPrice(item.ratio) + "%"));
              rows.add(row);
            }
          }
        }

        marketSection.updateValues(value, cost);
        showProfit(profit);
        marketSection.pieChart.setWeights(360 * ratio);

        // The rows field is assigned inside the call, so the field holds the same list the new
        // adapter shows.
        listView.swapAdapter(
            new OrderRowAdapter(context, helper, (CapitalSummaryView.this.rows = rows), null),
            true);
      }
    });
  }

  public void showProfit(String profit) {
    // colorProfit strips the "損益額  " prefix and commas before parsing, so the whole title is
    // coloured by the sign of the profit.
    this.titleView.setText(Html.fromHtml(colorProfit("損益額  " + this.dataSource.formatAmount(profit)
    )));
  }
}

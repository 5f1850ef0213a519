/*
 * Lists trade replies as expandable rows. loadOrders calls fetchReplies with "O" and, only if that
 * list is non-null, calls it again with "D". Each non-null item of the second list yields a
 * five-cell summary row and a seven-cell detail row at the same index, and showRows installs a
 * fresh adapter over both lists. Tapping a row's left or right cell flips its status cell between
 * the two arrow labels, and rebinding shows the row's right-hand table only while that cell equals
 * arrowUpIcon. The context must be an Activity containing order_view_test.
 */
package com.rensavia.rensavia.object.order;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemCapitalData;
import com.rensavia.rensavia.object.CapitalOrderPlugin;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.utils.HtmlUtils;
import com.rensavia.rensavia.utils.base.BaseGridLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrderListView extends OrderTableView implements OrderLabels {

  OrderView orderView;
  CapitalOrderPlugin dataSource;
  List<List<String>> rows;
  List<List<String>> detailRows;
  /**
   * This is the index of the summary-row cell that holds the arrow state; summary rows carry five
   * cells, so index 4 is the last one.
   */
  int statusColumn = 4;
  OrderRowAdapter adapter;

  public OrderListView(Context context) {
    super(context);
    this.initDataSource();
  }

  private void showRows(List<List<String>> rows, List<List<String>> detailRows) {
    // Assigning adapter, rows and detailRows in this call keeps the fields in step with the
    // adapter that the click listener notifies.
    this.listView.swapAdapter(adapter = new OrderRowAdapter(context, helper, this.rows = rows, this.detailRows = detailRows){
      // The cell grid has three columns, and the first fixedCount cells span the full row.
      int columnCount = 3;
      int fixedCount = 1;

      private boolean isFixed(int pos) {
        return pos < fixedCount;
      }

      @Override
      protected FocusTabRecyclerView createCellTable() {
        FocusTabRecyclerView table = super.createCellTable();
        GridLayoutManager manager = new BaseGridLayoutManager(OrderListView.this.context, columnCount);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
          @Override
          public int getSpanSize(int position) {
            // Position 0 takes all three columns and later cells take one each, so positions 1–3
            // fill the next line and positions 4–6 fill the one after.
            return isFixed(position) ? 3 : 1;
          }
        });
        table.setLayoutManager(manager);
        table.setBackgroundColor(Color.parseColor("#FF45494E"));
        return table;
      }

      @Override
      protected void onRowMeasured(int position, int width, RecyclerView.LayoutParams params) {
        OrderListView.this.adjustColumnWidth(position, width,params);
      }

      @Override
      protected void onCellBound(FocusTabRecyclerView.TabAdapter.TabViewHolder holder, int position, Object data) {
        super.onCellBound(holder, position, data);
        // Only positions 1–3, the line right after the full-width cell, get the darker background,
        // and 0 clears it for every other cell. Position 0 is left-aligned and all other cells are
        // centred.
        holder.label.setBackgroundColor(!isFixed(position) && position < columnCount + fixedCount ?  Color.parseColor("#FF303438") : 0);
        holder.label.setGravity(position == 0 ? (Gravity.LEFT) : Gravity.CENTER );
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        RowViewHolder rowHolder = ((RowViewHolder) holder);
        // The right table is shown only when the status cell holds arrowUpIcon, and any other
        // value hides it.
        rowHolder.rightTable.setVisibility(arrowUpIcon.equals(OrderListView.this.rows.get(position).get(statusColumn)) ? View.VISIBLE : View.GONE);
      }

    }, true);

    FocusTabRecyclerView.OnTabEventListener listener = new FocusTabRecyclerView.OnTabEventListener() {
      @Override
      public void onItemEvent(TextView view, int eventType, MotionEvent motionEvent, int offset) {
        // Events without a tagged view are ignored.
        if(view == null || view.getTag() == null){
          return;
        }
        // The keyed tag holds the row index as text and is used to index rows, so it must fall
        // within the current list.
        int index = Integer.valueOf(view.getTag(R.id.tabbar_tag).toString());
        // arrowDownIcon turns into arrowUpIcon, and any other value becomes arrowDownIcon,
        // including the initial image tag if it matches neither label.
        rows.get(index).set(statusColumn, arrowDownIcon.equals( rows.get(index).get(statusColumn)) ? arrowUpIcon : arrowDownIcon);
        if(adapter != null){
          adapter.notifyItemChanged(index);
        }
      }
    };
    // One listener serves both sides, so a tap on either half toggles the same row.
    this.adapter.setLeftClickListener(listener);
    this.adapter.setRightClickListener(listener);
  }

  private void initDataSource() {
    this.orderView = ((Activity) this.context).findViewById(R.id.order_view_test);
    this.dataSource = orderView.tradeManager;
  }

  public void loadOrders() {
    this.orderView.tradeManager.fetchReplies((Activity) context, "TS", "O", "1", null, null, null, new CapitalOrderPlugin.ReplyCallback() {
      @Override
      public void onResult(ItemCapitalData itemCapitalData, List<ItemCapitalData.ReplyData> list) {
        final List<List<String>> summaryRows = new ArrayList<>();
        final List<List<String>> detailRows = new ArrayList<>();
        // A null first result still installs an empty adapter, so the list is cleared rather than
        // left showing old rows.
        if (list == null) {
          showRows(summaryRows, detailRows);
          return;
        }
        orderView.tradeManager.fetchReplies((Activity) context, "TS", "D", "1", null, null, null, new CapitalOrderPlugin.ReplyCallback() {
          @Override
          public void onResult(ItemCapitalData itemCapitalData, List<ItemCapitalData.ReplyData> list) {
            // A null second result also shows empty lists. Null items are skipped for both lists
            // at once, so summary and detail rows stay index-aligned.
            if(list != null){
              for(ItemCapitalData.ReplyData item : list){
                if(item == null){
                  continue;
                }
                summaryRows.add(new ArrayList(
                    Arrays.asList(item.productCode + "<BR>" + item.productName
                        , dataSource.formatReply(item)
                        , dataSource.formatPrice(item.price)
                        , dataSource.formatAmount(item.txQty)
                        , HtmlUtils.imageTag(R.mipmap.ico_btn_arrow_down)
                    )
                ));
                // The seven cells are a date line, the three labels, and then the session name,
                // fee and tax in the same order as their labels.
                detailRows.add(new ArrayList(
                    Arrays.asList("　成交日期 " +  dataSource.formatMonthDay(item.closeDate)
                        , "盤別"
                        , "手續費", "交易稅"
                        , dataSource.getSessionName(item.orderCate)
                        , item.fee
                        , item.tax
                        )
                ));
              }
            }
            showRows(summaryRows, detailRows);
          }
        });
      }
    });
  }
}

/*
 * Shows the current entrust orders as a table under the header that OrderTableLayout builds.
 * loadEntrustOrders makes two chained fetchReplies calls: the first gives the orders, and the
 * second gives replies that are grouped by order number. Each kept order becomes a five-cell
 * summary row and a detail cell list. showRows then wraps both row lists in a fresh
 * OrderRowAdapter, whose click listeners either open OrderDialog for a row or flip that row's
 * status cell. The summaryRows, detailRows and replies fields share one row index, because a row
 * number read from a tapped cell is used to reach them, and any result from the dialog triggers a
 * full reload.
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

import com.google.gson.Gson;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemCapitalData;
import com.rensavia.rensavia.object.CapitalOrderPlugin;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.utils.HtmlUtils;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.ScreenHelper;
import com.rensavia.rensavia.utils.base.BaseGridLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntrustView extends OrderTableLayout {

    /**
     * Taken from the activity's OrderView in initViews, so that view must already hold its
     * CapitalOrderPlugin when this view is built.
     */
    CapitalOrderPlugin tradeManager;
    OrderRowAdapter gridAdapter;
    OrderDialog detailDialog;
    /**
     * summaryRows, detailRows and replies get their entries in the same loop step of
     * loadEntrustOrders, so index i in each belongs to the same order.
     */
    List<List<String>> summaryRows;
    List<List<String>> detailRows;
    List<ItemCapitalData.ReplyData> replies;
    OrderView orderView;
    /**
     * Index of the arrow cell in each summary row; it lines up with the fifth, untitled header
     * column, which applyColumnWidth sets to 30dp.
     */
    int statusColumn = 4;

    public EntrustView(Context context) {
        super(context);
        initViews();
    }

    /**
     * A new adapter is built on every call, so the listeners and cell rules below are recreated
     * with each load and always read the lists just passed in.
     */
    private void showRows(List<List<String>> summaryRows, List<List<String>> detailRows) {
        final Context context = this.context;
        final ScreenHelper helper = this.helper;
        this.summaryRows = summaryRows;
        this.detailRows = detailRows;

        gridAdapter = new OrderRowAdapter(context, helper, summaryRows, detailRows) {
            int columnCount = 4;
            int pinLeft = 2;

            private boolean isFixedColumn(int position) {
                return position < pinLeft;
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // The row's rightTable is shown only while its status cell holds arrowUpIcon; any
                // other value hides it, so a toggle plus notifyItemChanged opens or closes it.
                super.onBindViewHolder(holder, position);
                ((RowViewHolder) holder).rightTable.setVisibility((OrderLabels.arrowUpIcon.equals(EntrustView.this.summaryRows.get(position).get(statusColumn))) ? View.VISIBLE : View.GONE);
            }

            @Override
            protected void onCellBound(FocusTabRecyclerView.TabAdapter.TabViewHolder viewHolder, int column, Object value) {
                super.onCellBound(viewHolder, column, value);
                // Cells 0 and 1 (pinned) and any cell from columnCount + pinLeft = 6 on get color
                // 0, which is transparent; cells 2 to 5 get the dark fill.
                viewHolder.label.setBackgroundColor(isFixedColumn(column) || column >= columnCount + pinLeft ? 0 : Color.parseColor("#FF303438"));
                // Index 0 is aligned left, index 1 right, and every later cell is centered.
                viewHolder.label.setGravity(column == 0 ? Gravity.LEFT :
                        column == 1 ? Gravity.RIGHT : Gravity.CENTER);
            }

            @Override
            protected void onRowMeasured(int position, int rowWidth, RecyclerView.LayoutParams params) {
                // Uses the same width rule that the header's bindTab applies in OrderTableLayout,
                // so both tables share one column layout.
                EntrustView.this.applyColumnWidth(position, rowWidth, params);
            }

            @Override
            protected FocusTabRecyclerView createCellTable() {
                FocusTabRecyclerView cellTable = super.createCellTable();
                // Four spans per grid row. getSpanSize gives 2 to positions 0 and 1 and 1 to the
                // rest, so positions 0 and 1 fill the first grid row and each later group of four
                // fills one row. This matches the ten opening cells plus four cells per fill built
                // in loadEntrustOrders.
                GridLayoutManager layoutManager = new BaseGridLayoutManager(EntrustView.this.context, columnCount);
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return isFixedColumn(position) ? 2 : 1;
                    }
                });
                cellTable.setLayoutManager(layoutManager);
                cellTable.setBackgroundColor(Color.parseColor("#FF45494E"));
                return cellTable;
            }

        };
        gridAdapter.setLeftClickListener(new FocusTabRecyclerView.OnTabEventListener() {
            @Override
            public void onItemEvent(TextView temp, int col, MotionEvent event, int mode) {
                if (temp != null && temp.getTag() != null) {
                    // The row number is stored as text under the R.id.tabbar_tag tag and parsed
                    // back here.
                    int row = Integer.valueOf(temp.getTag(R.id.tabbar_tag).toString());
                    // Column 0 opens the dialog for the matching reply; every other column toggles
                    // the row, as the right-hand listener does.
                    if (col == 0) {
                        // Skipped while the dialog is already open, when replies is empty, or when
                        // the row index is at or beyond the size of replies.
                        if (!EntrustView.this.detailDialog.isShowing() && !LearnerUtils.isEmptyValue(replies) && EntrustView.this.replies.size() > row)
                            EntrustView.this.detailDialog.showOrder(replies.get(row));
                    } else {
                        // The toggle turns arrowDownIcon into arrowUpIcon and any other value into
                        // arrowDownIcon. notifyItemChanged then rebinds the row so
                        // onBindViewHolder updates rightTable.
                        EntrustView.this.summaryRows.get(row).set(statusColumn, OrderLabels.arrowDownIcon.equals(EntrustView.this.summaryRows.get(row).get(statusColumn)) ? OrderLabels.arrowUpIcon : OrderLabels.arrowDownIcon);
                        if (gridAdapter != null)
                            gridAdapter.notifyItemChanged(row);
                    }
                }
            }
        });
        gridAdapter.setRightClickListener(new FocusTabRecyclerView.OnTabEventListener() {
            @Override
            public void onItemEvent(TextView temp, int col, MotionEvent event, int mode) {
                if (temp != null && temp.getTag() != null) {
                    int row = Integer.valueOf(temp.getTag(R.id.tabbar_tag).toString());
                    // Same toggle as the left table's non-zero columns, applied to a tap on any
                    // cell of the right table.
                    EntrustView.this.summaryRows.get(row).set(statusColumn, OrderLabels.arrowDownIcon.equals(EntrustView.this.summaryRows.get(row).get(statusColumn)) ? OrderLabels.arrowUpIcon : OrderLabels.arrowDownIcon);
                    if (gridAdapter != null)
                        gridAdapter.notifyItemChanged(row);
                }
            }
        });
        contentList.setAdapterKeepingPosition(gridAdapter, true, true);
    }

    private void initViews() {
        // Casts context to Activity and looks up the OrderView by id. This works only inside that
        // activity, after OrderView.setupView has set tradeManager.
        orderView = ((Activity) context).findViewById(R.id.order_view_test);
        tradeManager = orderView.tradeManager;
        detailDialog = new OrderDialog(context, tradeManager);
        // Whatever result the dialog reports, both fetches run again and the table is rebuilt.
        detailDialog.setOnOrderResultListener(new OrderDialog.OnOrderResultListener() {
            @Override
            public void onResult(ItemCapitalData data) {
                loadEntrustOrders();
            }
        });
    }

    public void loadEntrustOrders() {
        // When the first fetch gives a null list, empty tables are shown and the second fetch
        // never starts. Otherwise the second fetch is made from inside this callback, so both
        // lists are at hand in the inner callback.
        tradeManager.fetchReplies((Activity) context, "TS", "O", "1", null, null, null, new CapitalOrderPlugin.ReplyCallback() {

            @Override
            public void onResult(ItemCapitalData data, List<ItemCapitalData.ReplyData> datas) {
                // list2 collects summary rows, list collects detail rows, and replyList collects
                // the replies kept for those rows.
                List<List<String>> list2 = new ArrayList<>();
                List<List<String>> list = new ArrayList<>();
                List<ItemCapitalData.ReplyData> replyList = new ArrayList<>();
                if (datas == null) {
                    showRows(list2, list);
                    return;
                }

                EntrustView.this.tradeManager.fetchReplies((Activity) EntrustView.this.context, "TS", "D", "1", null, null, null, new CapitalOrderPlugin.ReplyCallback() {

                    @Override
                    public void onResult(ItemCapitalData data, List<ItemCapitalData.ReplyData> data2) {
                        // fills grouped by order number
                        Map<String, List<ItemCapitalData.ReplyData>> temps = new HashMap<>();
                        // datas is never null here, because the outer callback already returned on
                        // null.
                        if (datas != null) {
                            List<ItemCapitalData.ReplyData> replies;
                            if (data2 != null) {
                                for (ItemCapitalData.ReplyData reply : data2) {
                                    if (reply != null) {
                                        // Replies with the same orderNo share one list: two
                                        // replies for order A and one for order B give {A: [r1,
                                        // r2], B: [r3]}.
                                        if (temps.containsKey(reply.orderNo))
                                            replies = temps.get(reply.orderNo);
                                        else
                                            replies = new ArrayList<>();

                                        replies.add(reply);
                                        temps.put(reply.orderNo, replies);
                                    }
                                }
                            }

                            LearnerUtils.emptyAction("KF", "callback: " + new Gson().toJson(temps));
                            for (ItemCapitalData.ReplyData d : datas) {
                                if (d != null) {
                                    // Orders with status "6" are left out of all three lists, so
                                    // row numbers count only the orders that were kept.
                                    switch (d.orderStatus) {
                                        case "6":
                                            continue;
                                        default:
                                            replyList.add(d);
                                            String price = EntrustView.this.tradeManager.formatPrice(d.price);
                                            String timeDirect = EntrustView.this.tradeManager.formatTime(d.orderTime);
                                            // One cell per header column. "<BR>" splits a cell
                                            // into lines, and the last cell is the arrow cell that
                                            // statusColumn points to.
                                            list2.add(new ArrayList<>(Arrays.asList(
                                                    OrderLabels.editIcon
                                                    , d.productCode + "<BR>" + d.productName + "<BR>" + EntrustView.this.tradeManager.formatReply(d)
                                                    , price + "<BR>" + EntrustView.this.tradeManager.formatPrice(d.averagePrice)
                                                    , "餘" + EntrustView.this.tradeManager.formatQty(d.remainingQty) + "<BR>成" + EntrustView.this.tradeManager.formatQty(d.txQty)
                                                    , HtmlUtils.imageTag(R.mipmap.ico_btn_arrow_down)
                                            )));
                                            // Null when no reply from the second fetch has this
                                            // orderNo; the detail row then keeps only its ten
                                            // opening cells.
                                            List<ItemCapitalData.ReplyData> fills = temps.get(d.orderNo);
                                            // There are two wide opening cells and four headings,
                                            // then the order's own time, label, price and original
                                            // quantity. Each fill then appends its time,
                                            // sellLabel, price and quantity in heading order, so
                                            // an order with two fills has 10 + 8 = 18 cells.
                                            List<String> actions = new ArrayList<>(Arrays.asList("　委託日期" + EntrustView.this.tradeManager.formatMonthDay(d.orderDate) + " " + timeDirect,
                                                    HtmlUtils.wrapColor("#00B7EE", "部分成交　"), "時間", "狀態", "價位", "數量", timeDirect, "委託成功", price, EntrustView.this.tradeManager.formatQty(d.originalQty)
                                            ));

                                            if (fills != null) {
                                                for (ItemCapitalData.ReplyData reply : fills) {
                                                    actions.add(EntrustView.this.tradeManager.formatTime(reply.closeTime));
                                                    actions.add(OrderLabels.sellLabel);
                                                    actions.add(EntrustView.this.tradeManager.formatPrice(reply.price));
                                                    actions.add(EntrustView.this.tradeManager.formatQty(reply.txQty));
                                                }
                                            }
                                            list.add(actions);
                                    }
                                }
                            }
                        }

                        // This sets the field, since the local replies above is out of scope here.
                        // It is set after the loop and just before showRows, so the click checks
                        // see a replies list that matches the new rows.
                        replies = replyList;
                        showRows(list2, list);
                    }
                });
            }
        });
    }
}

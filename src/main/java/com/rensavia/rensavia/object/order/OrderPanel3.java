/*
 * Shows a two-level table with two tabs. Tab 0 lists realized trades for a date range, and the
 * other tab lists day trades; an optional company filter applies to both. refreshData asks
 * dataService for the list, and the callback builds one summary row per record. It then requests
 * each record's details through a KeyedItemCallRegistry, and once every record has a result or a
 * null placeholder it builds the detail grids and calls showTable. loadGeneration lets the
 * realized path ignore detail replies that arrive after a newer load has started. Tapping a row
 * flips its arrow cell, which shows or hides that row's detail grid.
 */
package com.rensavia.rensavia.object.order;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemCapitalData;
import com.rensavia.rensavia.object.CapitalOrderPlugin;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.utils.HtmlUtils;
import com.rensavia.rensavia.utils.KeyedItemCallRegistry;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.base.BaseGridLayoutManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderPanel3 extends AccountRecordView implements OrderLabels {
    CapitalOrderPlugin dataService;
    OrderView orderView;
    List<List<String>> realizedRows, dayTradingRows;
    OrderRowAdapter rowAdapter;
    BaseDateFilterDialog dateRangeDialog;
    /**
     * An empty companyFilter means no filter. startDate and endDate are sent only with the
     * realized query.
     */
    String startDate = "", endDate = "", companyFilter = "";
    /**
     * Index 6 is the seventh cell of each summary row, which is the arrow image cell built below.
     * The expand state is read from it and stored in it.
     */
    int companyColumn = 6;
    /**
     * Counts loads, so that detail responses of an earlier load do not replace the current table.
     */
    volatile int loadGeneration;

    public OrderPanel3(Context context) {
        super(context);
        setupViews2();
    }

    public void refreshData() {
        // Bumped before every request, so realized detail callbacks captured under an earlier
        // value find a mismatch and drop their data.
        loadGeneration++;
        // The focused tab picks the query: tab 0 sends the date range, and any other tab fetches
        // the day-trading list with no dates.
        if (tabView.getFocusIndex() == 0) {
            dataService.fetchRealized((Activity) context, startDate, endDate, this::showRealizedData);
        } else {
            dataService.fetchDayTradingList((Activity) context, this::showDayTradingData);
        }
    }

    private boolean matchesCompany(String companyNo) {
        // An empty filter accepts every record; otherwise the company number must equal the filter
        // exactly.
        return LearnerUtils.isEmptyValue(companyFilter) || companyFilter.equals(companyNo);
    }

    private void setupViews2() {
        orderView = ((Activity) context).findViewById(R.id.order_view_test);
        dataService = orderView.tradeManager;
        // Both bounds start as today's date in eight-digit yyyyMMdd form, so the first realized
        // query covers a single day.
        startDate = endDate = new SimpleDateFormat("yyyyMMdd").format(new Date());

        // search dialog
        dateRangeDialog = new BaseDateFilterDialog(context) {
            @Override
            void search(String stockId, String dateFrom, String dateTo) {
                // The stock id typed into the search dialog becomes the company filter. It is then
                // matched against companyNo on realized records and stockId on day-trading
                // records.
                companyFilter = stockId;
                startDate = dateFrom;
                endDate = dateTo;
                refreshData();
            }
        };

        // init tabs
        tabView.setItems(tradeSummaryHeaders, new FocusTabRecyclerView.OnTabEventListener() {
            @Override
            public void onItemEvent(TextView label, int type, MotionEvent event, int position) {
                // The search icon is visible only when the tab event's type is 0. Each tab event
                // then reloads the list for the focused tab.
                searchIcon.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
                refreshData();
            }
        }, 0);

        // search icon
        searchIcon.setOnClickListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View view) {
                dateRangeDialog.show();
            }
        });
    }

    private void showRealizedData(ItemCapitalData response, List<ItemCapitalData.RealizedData> data) {
        // Captured once per response; the detail callbacks created below compare it with the
        // current loadGeneration.
        final int generation = loadGeneration;
        List<List<String>> leftData = new ArrayList<>();
        List<List<String>> rightData = new ArrayList<>();

        // load detail
        if (!LearnerUtils.isEmptyValue(data)) {
            // Keys are the Gson JSON of each RealizedData record, so each record's details are
            // found again by serializing the same record.
            KeyedItemCallRegistry<String, List<ItemCapitalData.RealizedDetail>> loader = new KeyedItemCallRegistry<String, List<ItemCapitalData.RealizedDetail>>(context) {
                @Override
                public void onEvent(int itemId, String itemData) {
                    ItemCapitalData.RealizedData model = new Gson().fromJson(itemData, ItemCapitalData.RealizedData.class);
                    // A key that does not parse back into a record still gets a null value, so the
                    // count of stored values can reach data.size().
                    if (model == null) {
                        putValue(itemData, null);
                        return;
                    }
                    dataService.fetchRealizedDetail((Activity) context, model.ymd, model.companyNo,
                            model.seqnoS, model.stockNos, model.seqnorS, (r2, data2) -> {
                                // Drops this detail reply if refreshData has run since this list
                                // arrived.
                                if (generation != loadGeneration) return;
                                onRealizedDetail(itemData, data, rightData, leftData, r2, data2);
                            });
                }

                private void onRealizedDetail(String itemData, List<ItemCapitalData.RealizedData> data, List<List<String>> rightData, List<List<String>> leftData,
                                              ItemCapitalData response, List<ItemCapitalData.RealizedDetail> detailList) {
                    putValue(itemData, detailList);
                    // The grids are built only when every record in data has a value. Example:
                    // with 3 records of which 1 has dFlag "Y", the loop below stores 2 nulls, and
                    // the single detail reply brings the count to 3.
                    if (getValues().size() == data.size()) {
                        for (ItemCapitalData.RealizedData d : data) {
                            // Skips the same records the summary loop skips, so the n-th detail
                            // grid lines up with the n-th summary row.
                            if (!matchesCompany(d.companyNo)) continue;

                            List<ItemCapitalData.RealizedDetail> dl = getValues().get(new Gson().toJson(d));
                            List<String> cells = new ArrayList<>();
                            if (!LearnerUtils.isEmptyValue(dl)) {
                                for (ItemCapitalData.RealizedDetail rd : dl) {
                                    // Detail entries whose tradeKind is "9999" are left out of the
                                    // grid.
                                    if ("9999".equals(rd.tradeKind)) continue;
                                    // Cells are label and value pairs laid out in a 2-column grid.
                                    // Each detail entry adds 20 cells, that is 10 grid rows, and
                                    // ends with an empty pair as a spacer.
                                    cells.add("成交日期 " + dataService.formatMonthDay(rd.ymd));
                                    // Only "B" maps to the buy label; any other bs value shows the
                                    // sell label.
                                    cells.add("B".equals(rd.bs) ? buyLabel : sellLabel);
                                    cells.add("單價");
                                    cells.add(dataService.formatPrice(rd.price));
                                    cells.add("股數");
                                    cells.add(dataService.formatNumber(rd.stockNos));
                                    cells.add("手續費");
                                    cells.add(dataService.formatNumber(rd.hCharge));
                                    cells.add("交易稅");
                                    cells.add(dataService.formatNumber(rd.hTax));
                                    cells.add("融資自備款/融券保證金");
                                    cells.add(dataService.formatNumber(rd.selfSecu));
                                    cells.add("融資金額/融券擔保品");
                                    cells.add(dataService.formatNumber(rd.loanMort));
                                    cells.add("利息");
                                    cells.add(dataService.formatNumber(rd.loanInterest));
                                    cells.add("收付金額");
                                    cells.add(dataService.formatNumber(rd.payamt));
                                    cells.add("");
                                    cells.add("");
                                }
                            }
                            rightData.add(cells);
                        }
                        showTable(leftData, rightData);
                    }
                }
            };

            // load realized detail data
            boolean detailQueued = false;
            // Every record gets a registry entry. Records with dFlag "Y" that pass the filter are
            // queued for a detail fetch, and all others store a null right away so the completion
            // count still covers them.
            for (ItemCapitalData.RealizedData m : data) {
                String cacheKey = new Gson().toJson(m);
                if ("Y".equals(m.dFlag) && matchesCompany(m.companyNo)) {
                    loader.enqueue(null, 0, cacheKey);
                    detailQueued = true;
                } else {
                    loader.putValue(cacheKey, null);
                }

                // Filtered-out records still counted above, but they get no summary row.
                if (!matchesCompany(m.companyNo)) continue;

                List<String> cells = new ArrayList<>();
                // The summary row has 7 cells: company number and name split by an HTML line
                // break, kind, price, shares, profit, colored ratio, and the down arrow. The arrow
                // at index 6 marks the row as collapsed.
                cells.add(m.companyNo + "<BR>" + m.bCompanyNames);
                cells.add(m.kind);
                cells.add(dataService.formatPrice(m.price));
                cells.add(dataService.formatNumber(m.stockNos));
                cells.add(dataService.formatNumber(m.profit));
                cells.add(colorizeRatio(m.ratio, dataService.formatPrice(m.ratio)));
                cells.add(HtmlUtils.imageTag(R.mipmap.ico_btn_arrow_down));
                leftData.add(cells);
            }
            // No detail is loaded: every detail grid stays empty, so the table is shown here.
            if (!detailQueued) {
                // One empty grid per summary row keeps the two lists the same length.
                for (int i = 0; i < leftData.size(); i++) rightData.add(new ArrayList<>());
                showTable(leftData, rightData);
            }
        } else {
            // An empty or missing list still calls showTable with two empty lists, so rows from
            // the previous load are cleared.
            showTable(leftData, rightData);
        }
    }

    private void showDayTradingData(ItemCapitalData response, List<ItemCapitalData.DayTradingData> data) {
        List<List<String>> leftData = new ArrayList<>();
        List<List<String>> rightData = new ArrayList<>();

        // load detail
        if (!LearnerUtils.isEmptyValue(data)) {
            // Keyed by stockId, because onEvent receives that id and passes it to the detail
            // fetch. Unlike the realized path, these replies are not checked against
            // loadGeneration.
            KeyedItemCallRegistry<String, List<ItemCapitalData.DayTradingDetail>> loader = new KeyedItemCallRegistry<String, List<ItemCapitalData.DayTradingDetail>>(context) {
                @Override
                public void onEvent(int itemId, String companyNo) {
                    dataService.fetchDayTradingDetail((Activity) context, companyNo, (r, data2) -> {
                        onDayTradingDetail(companyNo, data, rightData, leftData, r, data2);
                    });
                }

                private void onDayTradingDetail(String companyNo, List<ItemCapitalData.DayTradingData> data, List<List<String>> rightData, List<List<String>> leftData,
                                                ItemCapitalData response, List<ItemCapitalData.DayTradingDetail> detailList) {
                    putValue(companyNo, detailList);
                    // As in the realized path, the grids are built once the number of stored keys
                    // equals the number of records.
                    if (getValues().size() == data.size()) {
                        for (ItemCapitalData.DayTradingData d : data) {
                            // Records with seqno "2" are skipped here and in the summary loop, so
                            // grid and row indices stay aligned.
                            if ("2".equals(d.seqno)) continue;
                            if (!matchesCompany(d.stockId)) continue;

                            List<ItemCapitalData.DayTradingDetail> dl = getValues().get(d.stockId);
                            List<String> cells = new ArrayList<>();
                            if (!LearnerUtils.isEmptyValue(dl)) {
                                // The detail values are added as received, without the formatting
                                // used on the summary rows. Each entry adds 20 cells with an empty
                                // spacer pair at the end.
                                for (ItemCapitalData.DayTradingDetail rd : dl) {
                                    cells.add("買賣股數");
                                    cells.add(rd.nos);
                                    cells.add("已沖股數");
                                    cells.add(rd.offNos);
                                    cells.add("單價");
                                    cells.add(rd.price);
                                    cells.add("成交價金");
                                    cells.add(rd.cost);
                                    cells.add("手續費");
                                    cells.add(rd.charge);
                                    cells.add("預估手續費");
                                    cells.add(rd.preCharge);
                                    cells.add("交易稅");
                                    cells.add(rd.tax);
                                    cells.add("預估交易稅");
                                    cells.add(rd.preTax);
                                    cells.add("收付金額");
                                    cells.add(rd.payamt);
                                    cells.add("");
                                    cells.add("");
                                }
                            }
                            rightData.add(cells);
                        }
                        showTable(leftData, rightData);
                    }
                }
            };

            // load day trading detail data
            for (ItemCapitalData.DayTradingData m : data) {
                // Records with seqno "2", an empty stockId, or a detail flag other than "Y" get a
                // null stored under m.toString(); the rest are queued by stockId.
                if ("2".equals(m.seqno) || LearnerUtils.isEmptyValue(m.stockId) || !"Y".equals(m.detail)) {
                    loader.putValue(m.toString(), null);
                } else {
                    loader.enqueue(null, 0, m.stockId);
                }

                if ("2".equals(m.seqno)) continue;
                if (!matchesCompany(m.stockId)) continue;

                List<String> cells = new ArrayList<>();
                // Only the first space in the stock name becomes an HTML line break, so the name
                // shows on two lines.
                cells.add(m.stockName.replaceFirst(" ", "<BR>"));
                cells.add("現沖");
                cells.add(dataService.formatPrice(m.price));
                cells.add(dataService.formatNumber(m.offNos));
                cells.add(dataService.formatNumber(m.realProfit));
                // The percent sign is removed only for the sign test; the displayed text is
                // formatPrice applied to the raw ratio.
                cells.add(colorizeRatio(m.ratio.replaceAll("%", ""), dataService.formatPrice(m.ratio)));
                cells.add(HtmlUtils.imageTag(R.mipmap.ico_btn_arrow_down));
                leftData.add(cells);
            }
        } else {
            showTable(leftData, rightData);
        }
    }

    private String colorizeRatio(String ratio, String raw) {
        // Text that is not a float counts as 0. Example: "-1.5" gives green, "2" gives red, and
        // "abc" or "0" gives white.
        float d = LearnerUtils.isFloat(ratio) ? Float.valueOf(ratio) : 0;
        String colorCode;
        if(d > 0) {
            colorCode = "#FF0000";
        }else if(d < 0) {
            colorCode = "#00FF00";
        }else {
            colorCode = "#FFFFFF";
        }
        return HtmlUtils.wrapColor(colorCode, raw);
    }

    public void showTable(List<List<String>> realizedData, List<List<String>> dayTradingData) {
        // Posting defers the adapter swap to the RecyclerView's message queue, so it runs on the
        // UI thread even when called from a network callback.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // The first argument becomes realizedRows, which holds the summary rows, and the
                // second becomes dayTradingRows, which holds the detail grids. The value true
                // makes swapAdapter remove and recycle the old adapter's views.
                recyclerView.swapAdapter(rowAdapter = new OrderRowAdapter(context, helper, realizedRows = realizedData, dayTradingRows = dayTradingData) {
                    int spanCount = 2;

                    @Override
                    protected void onCellBound(FocusTabRecyclerView.TabAdapter.TabViewHolder holder, int position, Object title) {
                        super.onCellBound(holder, position, title);

                        // In the 2-column detail grid, even positions are labels aligned left and
                        // odd positions are values aligned right.
                        if (position % 2 == 0) {
                            holder.label.setPadding(helper.dpToPx(10), helper.dpToPx(2), 0, helper.dpToPx(2));
                            holder.label.setGravity(Gravity.LEFT);
                        } else {
                            holder.label.setPadding(0, helper.dpToPx(2), helper.dpToPx(10), helper.dpToPx(2));
                            holder.label.setGravity(Gravity.RIGHT);
                        }
                    }

                    @Override
                    protected FocusTabRecyclerView createCellTable() {
                        FocusTabRecyclerView rightTable = super.createCellTable();
                        // Two spans pair each label with its value on one grid line.
                        rightTable.setLayoutManager(new BaseGridLayoutManager(context, spanCount));
                        rightTable.setBackgroundColor(Color.parseColor("#FF45494E"));
                        return rightTable;
                    }

                    @Override
                    protected void onRowMeasured(int position, int width, RecyclerView.LayoutParams params) {
                        setColumnWidth(position, width, params);
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                        super.onBindViewHolder(holder, position);

                        OrderRowAdapter.RowViewHolder holde = (OrderRowAdapter.RowViewHolder) holder;
                        // A detail grid is visible only while its row's arrow cell equals
                        // arrowUpIcon. Rows are built with the down arrow, so every grid starts
                        // hidden.
                        holde.rightTable.setVisibility(arrowUpIcon.equals(realizedRows.get(position).get(companyColumn)) ? View.VISIBLE : View.GONE);
                    }
                }, true)
                ;

                FocusTabRecyclerView.OnTabEventListener tabEventListener = new FocusTabRecyclerView.OnTabEventListener() {
                    @Override
                    public void onItemEvent(TextView label, int type, MotionEvent event, int position) {
                        // Taps on a label with no plain tag are ignored.
                        if (label == null || label.getTag() == null) return;

                        // The value stored under R.id.tabbar_tag is used as the row index into
                        // realizedRows.
                        int tagNo = Integer.valueOf(label.getTag(R.id.tabbar_tag).toString());
                        // Swaps the row's arrow cell between the up and down icons.
                        // notifyItemChanged then rebinds the row, so onBindViewHolder applies the
                        // new visibility.
                        realizedRows.get(tagNo).set(companyColumn, arrowDownIcon.equals(realizedRows.get(tagNo).get(companyColumn)) ? arrowUpIcon : arrowDownIcon);

                        if (rowAdapter != null) {
                            rowAdapter.notifyItemChanged(tagNo);
                        }
                    }
                };

                // The same listener handles both tables, so tapping a summary cell or a detail
                // cell toggles the row.
                rowAdapter.setLeftClickListener(tabEventListener);
                rowAdapter.setRightClickListener(tabEventListener);
            }
        });
    }
}

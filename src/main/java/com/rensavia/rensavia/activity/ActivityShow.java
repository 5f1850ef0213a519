/*
 * Shows a live list of stocks pushed over a websocket, narrowed by three tab rows: a long/short
 * tag (tagRow), a strategy 1–3 (sideView) and a price range (headerView). PushListener feeds each
 * socket message into mergeItems, which sorts it and stores it in manyItems or emptyItems under
 * its strategy number. mergeItems then redraws only when that list is the one the tabs select.
 * updateAdapter either applies a DiffUtil result or builds a new ShowAdapter from the selected
 * list, filtered by live socket prices. The socket is closed on pause and opened again on resume
 * and on each tag or strategy change.
 */
package com.rensavia.rensavia.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemPoolLog;
import com.rensavia.rensavia.domain.ItemSocket;
import com.rensavia.rensavia.object.Favourite.KBarView;
import com.rensavia.rensavia.object.IndustryView;
import com.rensavia.rensavia.object.ShowTabBar;
import com.rensavia.rensavia.object.Socket.MarketDataHub;
import com.rensavia.rensavia.object.common.BatteryView;
import com.rensavia.rensavia.object.common.StopWatchView;
import com.rensavia.rensavia.object.hashtag.HashTag;
import com.rensavia.rensavia.object.pool.PoolController;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.utils.FuturesView;
import com.rensavia.rensavia.utils.HtmlUtils;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.pool.StockPoolService;
import com.rensavia.rensavia.utils.base.CollapsibleViewHolder;
import com.rensavia.rensavia.utils.base.SocketConnection;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.chart.trend.TrendView;
import com.project.object.textview.AutoResizeTextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityShow extends FilterPanelView {
    private SocketConnection webSocket;
    /**
     * Set by ConnectTask once a socket opens and null before that, so every use in this class
     * checks it first.
     */
    MarketDataHub socketManager;
    ShowAdapter adapter;
    /**
     * Caches of received lists keyed by strategy number, which is sideView's focus index plus one;
     * manyItems serves tag 0 and emptyItems tag 1, and mergeItems tells them apart by reference.
     */
    SparseArray<List<ItemPoolLog.ItemData>> manyItems = new SparseArray<>();
    SparseArray<List<ItemPoolLog.ItemData>> emptyItems = new SparseArray<>();
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Stock numbers marked with a red or green dot in each row; the setters replace these lists
     * whole with what StockPoolService emits.
     */
    private List<String> redPointNos = new CopyOnWriteArrayList<>();
    private List<String> greenPointNos = new CopyOnWriteArrayList<>();
    /**
     * Applied locally through filterByPrice, so changing it redraws from cache and never
     * reconnects the socket.
     */
    private PoolController.PriceRange priceFilter = PoolController.PriceRange.All;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An unset preference counts as true, so ActivityDuty is shown; finish() does not end the
        // method, so the rest of onCreate still runs.
        if (prefs.getBoolean("duty_ai_lock", true)) {
            Intent intent = new Intent(context, ActivityDuty.class);
            intent.putExtra("Title_String", context.getString(R.string.duty_title_ai));
            intent.putExtra("Header_String", "");
            intent.putExtra("Content_String", context.getString(R.string.duty_ai_info));
            context.startActivity(intent);
            finish();
        }
        setupViews();
        this.setContentView(pagerLayout);
        List<String> strategies = new ArrayList<>(Arrays.asList("策略1", "策略2", "策略3"));
        // summaryView is hidden below, yet its taps, like those on tagRow and sideView, go to
        // onFilterChanged, which reopens the socket because PushListener picks its topic from the
        // current tag and strategy focus.
        summaryView.setItems(strategies, new FocusTabRecyclerView.OnTabEventListener() {
            @Override
            public void onItemEvent(TextView view, int i, MotionEvent motionEvent, int filterValue) {
                onFilterChanged();
            }
        }, 0);

        List<String> tags = new ArrayList<>(Arrays.asList("多", "空"));
        tagRow.setItems(tags, new FocusTabRecyclerView.OnTabEventListener() {
            @Override
            public void onItemEvent(TextView view, int i, MotionEvent motionEvent, int filterValue) {
                onFilterChanged();
            }
        }, 0);

        List<String> buyStrategies = new ArrayList<>(Arrays.asList("1", "2", "3"));
        sideView.setItems(buyStrategies, new FocusTabRecyclerView.OnTabEventListener() {
            @Override
            public void onItemEvent(TextView view, int i, MotionEvent motionEvent, int filterValue) {
                onFilterChanged();
            }
        }, 0);

        List<String> priceLabels = new ArrayList<>();
        for (PoolController.PriceRange r : PoolController.PriceRange.values()) priceLabels.add(r.getLabel());
        headerView.setItems(priceLabels, new FocusTabRecyclerView.OnTabEventListener() {
            @Override
            public void onItemEvent(TextView view, int i, MotionEvent motionEvent, int filterValue) {
                // Labels were built in enum order, so tab i maps straight back to values()[i]; a
                // redraw is enough because the filter works on cached data.
                priceFilter = PoolController.PriceRange.values()[i];
                refreshList();
            }
        }, 0);
        // Keeps the focused tab in line with priceFilter's initial value.
        headerView.setFocusIndex(priceLabels.indexOf(priceFilter.getLabel()));
        summaryView.setVisibility(View.GONE);
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        String curtime = dateFormat.format(c.getTime());
        String hr = curtime.split(":")[0];
        String min = curtime.split(":")[1];
        // Joining hour and minute gives an HHmm number in GMT+8: 09:45 gives 945 and strategy tab
        // 0, 11:30 gives 1130 and tab 1, and 12:15 or later gives tab 2.
        int nTime = Integer.valueOf(hr.concat(min));
        int defaultSide = (nTime < 1000 ) ? 0 : ((nTime >= 1000 && nTime < 1215) ? 1 : 2);
        // An integer page id or category passed to the screen overrides the time-based strategy
        // and the default tag.
        if (LearnerUtils.isInteger(pageId)) defaultSide = Integer.valueOf(pageId);
        if (LearnerUtils.isInteger(pageCategory)) tagRow.setFocusIndex(Integer.valueOf(pageCategory));
        sideView.setFocusIndex(defaultSide);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing here and clearing the point subscriptions pairs with onResume, which always
        // builds a new connection and subscribes again.
        if (webSocket != null) webSocket.close();
        disposables.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initSocket();
        AppApplication.batteryStockLoader.refresh();
        // Both pool streams deliver on the main thread, the same thread where onBindViewHolder
        // reads the point lists.
        disposables.addAll(
                StockPoolService.getInstance().getPoolStockNos().observeOn(AndroidSchedulers.mainThread()).subscribe(list -> setRedPointNos(list)),
                StockPoolService.getInstance().getShortPoolStockNos().observeOn(AndroidSchedulers.mainThread()).subscribe(list -> setGreenPointNos(list))
        );
    }

    private void initSocket(){
        // Only starts the connection; the hub is built later by ConnectTask once
        // ShowSocketListener hears that the socket opened.
        webSocket = new SocketConnection(context, context.getString(R.string.web_socket_domain), null, new ShowSocketListener(this));
    }

    /**
     * Returns null when no hub exists yet or the lookup throws, which filterByPrice treats as a
     * stock with no live price.
     */
    private ItemSocket findSocket(String stockNo) {
        ItemSocket item = null;
        try {
            if (socketManager != null) item = socketManager.getSocket(stockNo);
        } catch (Exception e) {e.printStackTrace();}
        return item;
    }

    /**
     * Binds one received list; rows read live quotes from the hub at bind time and register with
     * it by position.
     */
    class ShowAdapter extends RecyclerView.Adapter<ShowAdapter.ItemHolder>{
        private List<ItemPoolLog.ItemData> items;
        /**
         * Held by reference: when updateAdapter passes a cached list unfiltered, mergeItems later
         * rewrites that same list in place and resetItems copies the new contents into items.
         */
        private List<ItemPoolLog.ItemData> sourceItems;
        /**
         * Snapshot of the list taken at construction, sent along with a row's index so
         * ActivityStockInfo receives the same list of stocks.
         */
        private String itemsJson;

        class ItemHolder extends CollapsibleViewHolder {
            RelativeLayout row;
            BatteryView battery;
            StopWatchView stopWatch;
            AutoResizeTextView stockNameView, stockNoView, priceView, diffView, amountView;
            TextView timeView;
            IndustryView industryView;
            TrendView trendView;
            ShowTabBar maTable;
            ImageView addButton;
            KBarView kBarView;
            HashTag hashTag;
            FuturesView futuresView;

            /**
             * Sizes are converted through helper.toPx, and the trend chart gets its colours and
             * modes once per holder, so binding only has to supply data.
             */
            public ItemHolder(View v){
                super(v);
                this.row = (RelativeLayout) v;
                this.battery = row.findViewById(R.id.adapter_show_battery);
                this.stopWatch = row.findViewById(R.id.adapter_show_stopwatch);
                this.stockNameView = row.findViewById(R.id.adpater_show_stock_name);
                this.stockNoView = row.findViewById(R.id.adpater_show_stock_no);
                this.priceView = row.findViewById(R.id.adapter_show_price);
                this.diffView = row.findViewById(R.id.adapter_show_diff);
                this.timeView = row.findViewById(R.id.adapter_show_time);
                this.amountView = row.findViewById(R.id.adapter_show_amount);
                this.industryView = row.findViewById(R.id.adapter_show_industry);
                this.trendView = row.findViewById(R.id.adapter_show_trend_chart);
                this.maTable = row.findViewById(R.id.adapter_show_ma_table);
                this.addButton = row.findViewById(R.id.adapter_show_add);
                this.kBarView = row.findViewById(R.id.adapter_show_kbar);
                this.hashTag = row.findViewById(R.id.adapter_show_hash_tag);
                hashTag.futuresView.setText("");
                this.futuresView = row.findViewById(R.id.adapter_show_futures_view);

                LinearLayout.LayoutParams mParam= new LinearLayout.LayoutParams(helper.toPx(28), helper.toPx(46));
                battery.setLayoutParams(mParam);

                LinearLayout.LayoutParams carParam= new LinearLayout.LayoutParams(helper.toPx(46), helper.toPx(46));
                stopWatch.setLayoutParams(carParam);

                ViewGroup imageLayout = (ViewGroup) stockNameView.getParent();
                ViewGroup.MarginLayoutParams imageParams = (ViewGroup.MarginLayoutParams) imageLayout.getLayoutParams();
                imageParams.setMargins(helper.toPx(5), helper.toPx(5), helper.toPx(5), helper.toPx(5));

                ViewGroup.MarginLayoutParams industryParams = (ViewGroup.MarginLayoutParams) this.industryView.getLayoutParams();
                industryParams.setMargins(helper.toPx(5), 0, 0, 0);

                stockNameView.getLayoutParams().height = helper.toPx(21);
                stockNoView.getLayoutParams().height = helper.toPx(15);

                ViewGroup.MarginLayoutParams trendParam= (ViewGroup.MarginLayoutParams) this.trendView.getLayoutParams();
                trendParam.setMargins(0, 0, helper.toPx(5), 0);

                trendView.getLayoutParams().width = helper.toPx(110);
                trendView.getLayoutParams().height = helper.toPx(45);
                priceView.getLayoutParams().width = helper.toPx(75);
                priceView.getLayoutParams().height = helper.toPx(25);
                diffView.getLayoutParams().width = helper.toPx(75);
                diffView.getLayoutParams().height = helper.toPx(20);
                maTable.getLayoutParams().width = helper.toPx(190) + helper.toPxF(15) - helper.toPxF(25);
                // Shifts the table left by a twenty-fifth of its width using integer division; a
                // width of 450 px moves it 18 px.
                maTable.setTranslationX(-maTable.getLayoutParams().width / 5 / 5);
                this.trendView.setBackgroundColor(Color.TRANSPARENT);
                this.trendView.setRiseLineColor(Color.parseColor("#FFFF0000"));
                this.trendView.setFallenLineColor(Color.parseColor("#FF00FF00"));
                this.trendView.setRiseGradientColors(Color.parseColor("#50FF0000"), Color.parseColor("#50FF0000"));
                this.trendView.setFallGradientColors(Color.parseColor("#5000FF00"), Color.parseColor("#5000FF00"));
                this.trendView.setMode(1);
                this.trendView.setAnimated(false);
                this.trendView.setTimeAxisVisible(false);
                this.trendView.setTextSize(8);
                this.trendView.setThreeLine(true);
                this.trendView.showGuide = true;
                this.trendView.setAmountMode(1);
                this.trendView.setTrendBGLine(Color.GRAY);
                this.trendView.setHaveScroll(false);
                this.trendView.setShowMaxMin(false);
                this.trendView.setHightLowOffset(false);
                this.trendView.setTrendMode(0);
                this.trendView.setPriceMode(0);
                this.trendView.setShowDividerValue(true);
                // One listener instance serves all rows; the bound item travels in the view tag
                // set in onBindViewHolder.
                this.row.setOnClickListener(infoClickListener);
                this.addButton.setOnClickListener(addClickListener);
            }

            /**
             * Holders are recycled, so text and charts that a bind may leave unset, for example
             * when the hub has no socket for the stock, are blanked before each bind.
             */
            public void clearViews() {
                stockNameView.setText("");
                stockNoView.setText("");
                industryView.setText("");
                priceView.setText("");
                amountView.setText("");
                battery.reset();
                stopWatch.reset();
                trendView.clearData();
                maTable.resetData();
                timeView.setText("");
            }
        }

        /**
         * Clicks closer together than 1500 ms are dropped by the throttle; items lacking a name or
         * number do nothing, and any exception is swallowed.
         */
        ThrottledClickListener infoClickListener = new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View v) {
                if (v.getTag() != null) {
                    try{
                        ItemPoolLog.ItemData item = (ItemPoolLog.ItemData) v.getTag();
                        if (LearnerUtils.isEmptyValue(item.stockName)) return;
                        if (LearnerUtils.isEmptyValue(item.stockNo)) return;
                        Intent intent = new Intent(context, ActivityStockInfo.class);
                        // The info screen gets name then number, while the add screen below gets
                        // number then name.
                        String stockNo = item.stockName + " " + item.stockNo;
                        intent.putExtra("Stock_Info", stockNo);
                        // Position in the adapter's current items, or -1 when the item is no
                        // longer among them.
                        intent.putExtra("page_id", String.valueOf(items.indexOf(item)));
                        intent.putExtra("page_category", itemsJson);
                        context.startActivity(intent);
                    } catch (Exception e) {}
                }
            }
        };

        ThrottledClickListener addClickListener= new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View v) {
                if (v.getTag() != null) {
                    try{
                        ItemPoolLog.ItemData item = (ItemPoolLog.ItemData) v.getTag();
                        if (LearnerUtils.isEmptyValue(item.stockName)) return;
                        if (LearnerUtils.isEmptyValue(item.stockNo)) return;
                        Intent intent = new Intent(context, ActivityStockAdd.class);
                        String info = item.stockNo + " " + item.stockName;
                        intent.putExtra("Stock_Info", info);
                        context.startActivity(intent);
                    } catch (Exception e) {}
                }
            }
        };

        /**
         * items starts as a copy of sourceItems, which the adapter itself only reads.
         */
        public ShowAdapter(List<ItemPoolLog.ItemData> itemList) {
            this.sourceItems = itemList;
            this.items = new ArrayList<>(sourceItems);
            itemsJson = new Gson().toJson(items);
        }

        private Html.ImageGetter imageGetter = HtmlUtils.imageGetter(context, helper.toPxF(5), 0, helper.toPxF(10), helper.toPxF(15));

        /**
         * Picks up in-place changes that mergeItems made to the shared source list and redraws
         * every row.
         */
        public void resetItems() {
            this.items = new ArrayList<>(sourceItems);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(final ItemHolder gHolder, int position) {
            ItemPoolLog.ItemData item = items.get(position);
            gHolder.clearViews();
            if (item != null) {
                String suffixIcon = "";
                // A stock in the long pool gets a red dot; the short pool is checked for a green
                // one only when it is not.
                if (redPointNos.contains(item.stockNo)) suffixIcon = HtmlUtils.imageTag(R.mipmap.red_point);
                else if (greenPointNos.contains(item.stockNo)) suffixIcon = HtmlUtils.imageTag(R.mipmap.green_point);

                if (socketManager != null) {
                    // Registers this adapter and position under the stock number on every bind;
                    // updateAdapter clears the hub before the list is rebuilt.
                    socketManager.registerAdapter(item.stockNo, ShowAdapter.this, position);
                    ItemSocket socket = socketManager.getSocket(item.stockNo);
                    ItemOwlData owlData = socketManager.getOwlData(item.stockNo);
                    if (socket != null){
                        String amount = "";
                        // With total amount 1200 and single volume 35 this builds "1200張 (35) ";
                        // either part is left out when empty.
                        if (!LearnerUtils.isEmptyValue(socket.totalAmount)) amount += socket.totalAmount + "張";
                        if (!LearnerUtils.isEmptyValue(socket.singleVolume)) amount += " (" + socket.singleVolume + ") ";
                        gHolder.amountView.setText(amount);
                        gHolder.battery.setBatteryValue(socket.battery);
                        gHolder.stopWatch.setStopWatchValue(socket.codeTable);
                        LearnerUtils.updateSocketTrend(socket, gHolder.trendView, false);
                        if (owlData != null) gHolder.trendView.setItemOwlData(owlData);
                        gHolder.maTable.setItemSocket(socket);
                    }
                    // Called even when the hub has no socket for the stock, in which case null is
                    // passed.
                    gHolder.kBarView.setItemStockData(socket);
                }
                gHolder.futuresView.setStockNo(item.stockNo);
                gHolder.hashTag.setStockNo(item.stockNo);
                gHolder.addButton.setTag(item);
                gHolder.row.setTag(item);
                gHolder.stockNameView.setText(item.stockName);
                gHolder.stockNoView.setText(Html.fromHtml(item.stockNo + suffixIcon, imageGetter, null));
                gHolder.timeView.setText("  " + item.time + "觸及");
                gHolder.industryView.setStockNo(item.stockNo);

                // A missing or non-numeric spread shows as 0.00.
                Float value = LearnerUtils.isFloat(item.pxSpread) ? Float.valueOf(item.pxSpread) : 0f;
                String color;
                String arrow;
                String sign;
                // spreadType "1" gives red, an up arrow and a plus sign, "0" gives green, a down
                // arrow and a minus sign, and any other value gives white with no sign.
                if ("1".equals(item.spreadType)) { color = "#FF0000"; arrow = "▲"; sign = "+"; }
                else if ("0".equals(item.spreadType)) { color = "#00FF00"; arrow = "▼"; sign = "-"; }
                else { color = "#FFFFFF"; arrow = " - "; sign = ""; }

                // With spread 1.5, rate "2.3%" and type "1" this gives "+1.50 (+2.3%) " followed
                // by a small up arrow; the rate string is shown as received.
                String diffText = String.format("%s%.2f (%s) %s", sign, value, sign + item.pxSpreadRate, HtmlUtils.wrapSmall(arrow, 2));
                // Numeric prices show two decimals, so "25.5" becomes 25.50; anything else is
                // shown unchanged.
                gHolder.priceView.setText(LearnerUtils.isFloat(item.price) ? String.format("%.2f", Float.valueOf(item.price)) : item.price);
                gHolder.diffView.setText(Html.fromHtml(diffText));
                gHolder.priceView.setTextColor(Color.parseColor(color));
                gHolder.diffView.setTextColor(Color.parseColor(color));
            }
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int i) {
            View view = LayoutInflater.from(context).inflate(R.layout.adapter_show_item, null);
            return new ItemHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * The emitted list replaces the field directly, so the CopyOnWriteArrayList defaults last only
     * until the first emission.
     */
    private void setRedPointNos(List points) {
        this.redPointNos = points;
    }

    private void setGreenPointNos(List points) {
        this.greenPointNos = points;
    }

    /**
     * Called by PushListener for each topic message; parsing and sorting run on the caller's
     * thread, storing and diffing on the UI thread. strategy is the topic's strategy number and
     * items is the cache for that topic's tag.
     */
    final synchronized void mergeItems(String jsonObject, SparseArray<List<ItemPoolLog.ItemData>> items, int strategy) {
        ItemPoolLog response = new Gson().fromJson(jsonObject, ItemPoolLog.class);
        if (response != null && response.stocks != null) {
            // Newest time first and entries without a time last; equal or missing times fall back
            // to ascending stock number
            Collections.sort(response.stocks, new Comparator<ItemPoolLog.ItemData>() {
                @Override
                public int compare(ItemPoolLog.ItemData o1, ItemPoolLog.ItemData o2) {
                    try {
                        boolean e1 = LearnerUtils.isEmptyValue(o1.time), e2 = LearnerUtils.isEmptyValue(o2.time);
                        // Exactly one time is empty: the empty one sorts after the other.
                        if (e1 != e2) return e1 ? 1 : -1;
                        // Both times empty or equal: order by numeric stock number, with
                        // non-numeric numbers treated as Integer.MAX_VALUE so they go last, e.g.
                        // 2330 before 2454 before a non-numeric code.
                        if (e1 || o1.time.equals(o2.time)) {
                            Integer v1 = (LearnerUtils.isInteger(o1.stockNo)) ? Integer.valueOf(o1.stockNo) : Integer.MAX_VALUE;
                            Integer v2 = (LearnerUtils.isInteger(o2.stockNo)) ? Integer.valueOf(o2.stockNo) : Integer.MAX_VALUE;
                            return v1.compareTo(v2);
                        }
                    } catch (Exception e) {}
                    // Different times compare as strings in reverse, e.g. "13:05" before "09:30";
                    // if both blocks throw, the pair counts as equal.
                    try {
                        return o2.time.compareTo(o1.time);
                    } catch (Exception e) {}
                    return 0;
                }
            });
            ((Activity) context).runOnUiThread(() -> {
            // Stays null on the first message for a strategy, which makes updateAdapter build a
            // fresh adapter instead of applying a diff.
            DiffUtil.DiffResult diffResult = null;
            // The first list for a strategy is stored as received and becomes the instance that
            // later messages update in place.
            if (items.get(strategy) == null) {
                items.put(strategy, response.stocks);
            } else {
                final List<ItemPoolLog.ItemData> orig = items.get(strategy);
                // The diff needs the stored list as it was, which is why the clear and addAll come
                // after it.
                diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                    @Override
                    public int getOldListSize() {
                        return orig.size();
                    }

                    @Override
                    public int getNewListSize() {
                        return response.stocks.size();
                    }

                    @Override
                    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                        ItemPoolLog.ItemData o = orig.get(oldItemPosition);
                        ItemPoolLog.ItemData n = response.stocks.get(newItemPosition);
                        // Items match only when stock number, time and price are all equal, so a
                        // changed time or price shows as a removal plus an insertion and
                        // areContentsTheSame has nothing left to report.
                        return o.stockNo.equals(n.stockNo) && TextUtils.equals(o.time, n.time) && TextUtils.equals(o.price, n.price);
                    }

                    @Override
                    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                        return true;
                    }
                });
                // Mutating in place keeps the instance that an adapter may hold as sourceItems.
                orig.clear();
                orig.addAll(response.stocks);
            }
            // Redraws only when the message's strategy and cache match the tabs in focus; lists
            // for other strategies and tags are just cached for later.
            if (sideView.getFocusIndex() + 1 == strategy) {
                if ((manyItems == items && tagRow.getFocusIndex() == 0) || (emptyItems == items && tagRow.getFocusIndex() == 1))
                    updateAdapter(diffResult);
            }
            });
        }
    }

    /**
     * Rebuilds from cache with no diff, as after a price or tab change.
     */
    private synchronized void refreshList() {
        updateAdapter(null);
    }

    /**
     * Synchronized like mergeItems, though the work itself runs later on the UI thread.
     */
    private synchronized void updateAdapter(final DiffUtil.DiffResult diffResult) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cleared before the list changes; rows register again with their new positions as
                // they are bound.
                if (ActivityShow.this.socketManager != null) {
                    ActivityShow.this.socketManager.clearCalls();
                }
                // The diff is applied only with no price filter, since only then does the
                // adapter's sourceItems share the cached list that mergeItems rewrote; resetItems
                // then copies its new contents.
                if (diffResult != null && priceFilter == PoolController.PriceRange.All) {
                    diffResult.dispatchUpdatesTo(adapter);
                    adapter.resetItems();
                } else {
                    // Looks up the cache for the tag and strategy in focus; a strategy with no
                    // message yet shows an empty list.
                    SparseArray<List<ItemPoolLog.ItemData>> arr = (tagRow.getFocusIndex() == 0) ? manyItems : emptyItems;
                    List<ItemPoolLog.ItemData> items = arr.get(sideView.getFocusIndex() + 1);
                    if (items == null) items = new ArrayList<>();
                    List<ItemPoolLog.ItemData> filtered = filterByPrice(items);
                    adapter = null;
                    adapter = new ShowAdapter(filtered);
                    // Passing true also removes and recycles the views of the old adapter.
                    recyclerView.swapAdapter(adapter, true);
                    recyclerView.postInvalidate();
                }
            }
        });
    }

    /**
     * Tag and strategy pick the topic in PushListener.onOpened, so the socket is replaced, and the
     * cached list for the new tabs shows at once.
     */
    private void onFilterChanged() {
        if (webSocket != null) webSocket.close();
        initSocket();
        refreshList();
    }

    /**
     * Uses each stock's live hub price, not the price in the message. Ranges exclude the lower
     * bound and include the upper, so 50.0 falls in Low and 50.01 in Mid. While a range is set,
     * stocks without a numeric live price are dropped.
     */
    public List<ItemPoolLog.ItemData> filterByPrice(List<ItemPoolLog.ItemData> items) {
        int[] range = null;
        switch (priceFilter) {
            case Low: range = new int[]{0, 50}; break;
            case Mid: range = new int[]{50, 100}; break;
            case High: range = new int[]{100, 250}; break;
            case Super: range = new int[]{250, Integer.MAX_VALUE}; break;
        }
        if (range != null) {
            List<ItemPoolLog.ItemData> filtered = new ArrayList<>();
            for (ItemPoolLog.ItemData itemData : items) {
                ItemSocket socket = findSocket(itemData.stockNo);
                if (socket != null && !LearnerUtils.isEmptyValue(socket.price) && LearnerUtils.isFloat(socket.price)) {
                    float price = Float.valueOf(socket.price);
                    if (range[0] < price && price <= range[1]) filtered.add(itemData);
                }
            }
            return filtered;
        }
        // With no range the same list instance is returned, so the adapter shares the cached list.
        return items;
    }
}

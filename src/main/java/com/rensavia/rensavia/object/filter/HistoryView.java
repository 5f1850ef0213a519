/*
 * Shows a stock pool list for whichever filter is selected, swapping its data source and row
 * layout at run time. selectFilter reads the filter's name and topic from FilterData, then loads
 * data from one of several sources: an Owl API request, a ten-second push-list poll, a
 * StockPoolService Rx stream, or a STOMP websocket topic. Every source replaces poolList and ends
 * in refreshView or a direct setAdapter on the RecyclerView, which also toggles between the list
 * and the empty-state view. refreshView rebuilds a PoolAdapter on the UI thread, keeps the scroll
 * position, and picks a linear or two-column grid layout from viewType. resume and pause start and
 * stop the handler-driven sort timer, the AI polling and the PoolManager listener, and release
 * closes the socket and disposes the subscriptions. Live prices, colours and timer-driven sorting
 * come from the MarketDataHub passed to setSocket.
 */
package com.rensavia.rensavia.object.filter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityStockInfo;
import com.rensavia.rensavia.domain.FilterData;
import com.rensavia.rensavia.domain.ItemPush;
import com.rensavia.rensavia.domain.ItemSocket;
import com.rensavia.rensavia.domain.ItemStockPool;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.object.OwlStockPoolLoader;
import com.rensavia.rensavia.object.Favourite.KBarView;
import com.rensavia.rensavia.object.Favourite.MultiRecyclerView;
import com.rensavia.rensavia.object.IndustryView;
import com.rensavia.rensavia.object.SignView;
import com.rensavia.rensavia.object.Socket.MarketDataHub;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.object.common.BatteryView;
import com.rensavia.rensavia.object.common.StopWatchView;
import com.rensavia.rensavia.object.popup.EmptyStateBuilder;
import com.rensavia.rensavia.object.hashtag.HashTag;
import com.rensavia.rensavia.object.pool.PoolManager;
import com.rensavia.rensavia.utils.AnalyticsReporter;
import com.rensavia.rensavia.utils.FormatUtils;
import com.rensavia.rensavia.utils.FuturesView;
import com.rensavia.rensavia.utils.HtmlUtils;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.ServerRequests;
import com.rensavia.rensavia.utils.pool.StockPoolService;
import com.rensavia.rensavia.utils.TradingSession;
import com.rensavia.rensavia.utils.TradingSessions;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.OwlApiClient;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.rensavia.rensavia.utils.base.BaseGridLayoutManager;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.base.BaseRecyclerView;
import com.rensavia.rensavia.utils.base.BaseRelativeLayout;
import com.rensavia.rensavia.utils.base.CollapsibleViewHolder;
import com.rensavia.rensavia.utils.base.SocketConnection;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketMessage;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.starwave_meta.params.RFStockPrice;
import com.project.object.textview.AutoResizeTextView;

import app.ui.DeviceUtils;

import app.ui.core.json.JsonArrayReader;
import app.ui.prefs.PreferenceKeys;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own TradingSession by handing each callback to a TradingSessions helper together
 * with this view. In LikeViewHolder binding, isSettled and isOutdated then decide whether a row's
 * live price is replaced by dashes.
 */
public class HistoryView extends BaseRelativeLayout implements TradingSession {

    /**
     * Live quote source, which stays null until setSocket is called. Every binding path checks it
     * for null first, so rows still render without live data, only with no rates, colours or
     * redraw registration.
     */
    private MarketDataHub socketHandler;
    /**
     * The current rows. Each data source replaces this reference instead of changing the list, and
     * some sources assign a plain ArrayList. The sort timer and parseSocketMessage sort whichever
     * list is current in place.
     */
    private List<ItemStockPool> poolList = new CopyOnWriteArrayList<>();
    /**
     * The adapter currently attached. It may be a PoolAdapter, a ConvertibleBondAdapter or
     * MultiRecyclerView's PoolAdapter. onPoolChanged, sortTask and setSocket notify it, and it is
     * the object registered with and unregistered from socketHandler.
     */
    private RecyclerView.Adapter adapter;
    private BaseRecyclerView recyclerView;
    private NestedScrollView emptyScrollView;
    private BaseLinearLayoutManager linearLayoutManager;
    private BaseGridLayoutManager gridLayoutManager;
    private SocketConnection webSocketClient;
    /**
     * Row style. -1 gives history rows and 1 gives like rows, both in a linear layout. Any other
     * value gives pool cards in the two-column grid. onCreateViewHolder and refreshView both read
     * it.
     */
    private int viewType = -1;
    private ThrottledClickListener stockClickListener;
    /**
     * -1 until selectFilter runs. When both this and viewType are -1, click analytics send a fixed
     * event instead of looking up a FilterData entry.
     */
    private int filterIndex = -1;
    /**
     * Looked up by filter index and a text key. It supplies the pool name, the subscription topic
     * and comma-separated analytics triples of category, action and label.
     */
    private FilterData filterData = new FilterData();
    /**
     * Subscription string taken from the selected filter. selectFilter uses it to choose the data
     * source, getNoticeMode uses it to choose the warning pool type, and the row holders use it to
     * choose which warn listener to attach.
     */
    private String topic;
    private MultiRecyclerView multiRecyclerView;
    /**
     * Drives the sort order, signal mode, special-filter layout, the sort timer and AI polling.
     * Several methods use it in a String switch, and a switch on a null String throws
     * NullPointerException, so they must run only after selectFilter has set it.
     */
    private String poolName;

    public HistoryView(Context context) {
        super(context);
        init(context);
    }

    public HistoryView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    private void initClickListener() {
        // One throttled listener is shared by the history, like and pool-card rows, with 1500
        // passed as its throttle interval.
        stockClickListener = new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View v) {
                // Analytics go first and all their failures are caught, so navigation still
                // happens. The filter's entry for "前往個股" must split into at least three
                // comma-separated parts, or the array access throws and the event is skipped.
                try {
                    if (viewType == -1 && filterIndex == -1) {
                        new AnalyticsReporter(context).sendEvent("click", "poolRecordStock", "觸及紀錄個股", v.getTag().toString());
                    } else {
                        String[] tagDescription = filterData.getValue(filterIndex, "前往個股").split(",");
                        new AnalyticsReporter(context).sendEvent(tagDescription[0], tagDescription[1], tagDescription[2], v.getTag().toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Both tags are set in PoolAdapter.onBindViewHolder: "name number" and the row
                // position. String.valueOf turns a missing tag into the text "null" instead of
                // failing.
                String stockInfo = String.valueOf(v.getTag(R.id.pool_stock_info));
                String stockPosition = String.valueOf(v.getTag(R.id.pool_stock_position));

                Intent intent = new Intent(context, ActivityStockInfo.class);
                intent.putExtra("Stock_Info", stockInfo);
                intent.putExtra("page_id", String.valueOf(stockPosition));

                // The whole current list is serialized, so the detail screen receives every row
                // alongside the tapped position in page_id.
                String poolListJson = new Gson().toJson(poolList);
                intent.putExtra("page_category", poolListJson);
                context.startActivity(intent);
            }
        };
    }

    private PoolManager poolNotifier;

    /**
     * Kept in a field so that resume and pause pass the same listener object to addListener and
     * removeListener.
     */
    private PoolManager.PoolListener poolCallback = this::onPoolChanged;

    /**
     * Both flags are ignored. Any pool change just redraws the rows, so the warning icons from
     * poolNotifier.getWarningIcon are fetched again.
     */
    private void onPoolChanged(boolean a, boolean b) {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Runs on the main thread because of observeOn in selectFilter. The raw list from the stream
     * becomes poolList as it is, without sorting.
     */
    private void onPoolHistory(List list) {
        poolList = list;
        refreshView();
    }

    private void onShortPoolHistory(List list) {
        poolList = list;
        refreshView();
    }

    /**
     * newPath is the value returned by owlAuthManager.getToken in requestConvertibleBonds, and it
     * is used as the request path.
     */
    private void loadConvertibleBonds(String newPath) {
        OwlApiClient requestManager2 = new OwlApiClient(context);
        requestManager2.sendGet(newPath, context.getString(R.string.owl_app_convertible_bond_list), new RequestDispatcher.ResultListener() {
            @Override
            public void onSuccess(String jsonResult, RequestManager request) {
                Log.d("KF", "可轉債 = " + jsonResult);

                // Empty cells are shown as a dash.
                jsonResult = jsonResult.replace("\"\"", "\"　-　\"");
                // The replacement runs on the raw JSON text, so it applies to every empty string
                // value in the response before Gson parses it into ItemOwlData.
                ItemOwlData itemPosition = new Gson().fromJson(jsonResult, ItemOwlData.class);

                // A null result or no rows shows the empty-state scroll view. Its child is made
                // visible too, because initViews adds that child hidden.
                if (LearnerUtils.isEmptyValue(itemPosition) || LearnerUtils.isEmptyValue(itemPosition.getData())) {
                    emptyScrollView.setVisibility(VISIBLE);
                    emptyScrollView.getChildAt(0).setVisibility(VISIBLE);
                    recyclerView.setVisibility(GONE);
                } else {
                    try {
                        // The maturity column is found by its header name. If the lookup or the
                        // sort throws, the error is only printed and the rows are shown in server
                        // order.
                        final int deadLineIndex = itemPosition.getIndex("到期日");

                        // Earliest maturity date first; unparsable dates go last.
                        Collections.sort(itemPosition.getData(), new Comparator<ArrayList<String>>() {
                            @Override
                            public int compare(ArrayList<String> lhs, ArrayList<String> rhs) {

                                Long l1 = Long.MAX_VALUE;
                                Long l2 = Long.MAX_VALUE;

                                try {
                                    l1 = FormatUtils.parseDate(lhs.get(deadLineIndex)).getTime();
                                } catch (Exception e) {
                                }
                                try {
                                    l2 = FormatUtils.parseDate(rhs.get(deadLineIndex)).getTime();
                                } catch (Exception e) {
                                }

                                return l1.compareTo(l2);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    emptyScrollView.setVisibility(GONE);
                    recyclerView.setVisibility(VISIBLE);

                    // This table always uses the linear layout with its own adapter, whatever
                    // viewType is. refreshView is not called here, so any earlier adapter is not
                    // unregistered from socketHandler.
                    adapter = new ConvertibleBondAdapter(itemPosition);
                    recyclerView.setLayoutManager(linearLayoutManager);
                    recyclerView.setAdapter(adapter);
                }
            }
        });
    }

    /**
     * Turns notice-stock rows into ItemStockPool items that carry only a stock number and name,
     * and shows them as grid cards. In binding, the null time makes split throw, so the catch
     * hides the time field.
     */
    private void loadNoticeStocks(String newPath) {
        OwlApiClient requestClient = new OwlApiClient(context);
        requestClient.sendGet(newPath, context.getString(R.string.owl_app_notice_stock), new RequestDispatcher.ResultListener() {
            @Override
            public void onSuccess(String arg, RequestManager request) {
                ItemOwlData item = new Gson().fromJson(arg, ItemOwlData.class);
                if (LearnerUtils.isEmptyValue(item) || LearnerUtils.isEmptyValue(item.getData())) {
                    emptyScrollView.setVisibility(VISIBLE);
                    emptyScrollView.getChildAt(0).setVisibility(VISIBLE);
                    recyclerView.setVisibility(GONE);
                } else {
                    // Replaces poolList, so a later sortTask or refreshView works on these items.
                    // Rows keep the server's order here.
                    poolList = new ArrayList<>();
                    for (int i = 0; i < item.getCount(); i++) {
                        ItemStockPool stockItem = new ItemStockPool();
                        stockItem.stockNo = item.getSymbol(i);
                        stockItem.stockName = item.getName(i);
                        poolList.add(stockItem);
                    }
                    emptyScrollView.setVisibility(GONE);
                    recyclerView.setVisibility(VISIBLE);
                    adapter = new PoolAdapter(poolList);
                    recyclerView.setLayoutManager(gridLayoutManager);
                    recyclerView.setAdapter(adapter);
                }
            }
        });
    }

    /**
     * Each bond row is one FocusTabRecyclerView of five cells: name with code, time to maturity,
     * close price, underlying close, and conversion price. All but the first are coloured HTML.
     */
    private class ConvertibleBondAdapter extends RecyclerView.Adapter {
        private ItemOwlData itemPosition;
        private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy\nMM-dd");
        /**
         * Parses the maturity cell. A cell in another format throws ParseException, which is
         * caught, so the raw cell text stays as the displayed maturity.
         */
        private SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyyMMdd");
        private DecimalFormat decimalFormat2 = new DecimalFormat("###,###");

        public ConvertibleBondAdapter(ItemOwlData itemPosition) {
            this.itemPosition = itemPosition;
        }

        @Override
        public int getItemCount() {
            return itemPosition.getCount();
        }

        /**
         * Expects the tag set in onBindViewHolder, "underlying name code,bond name code". The
         * first part goes to Stock_Info and the second to Convertible_Info. A tag without a comma
         * leaves Convertible_Info empty.
         */
        private void onItemClick(View view) {
            try {
                if (viewType == -1 && filterIndex == -1) {
                    new AnalyticsReporter(context).sendEvent("click", "poolRecordStock", "觸及紀錄個股", view.getTag().toString());
                } else {
                    String[] tagDescription = filterData.getValue(filterIndex, "前往個股").split(",");
                    new AnalyticsReporter(context).sendEvent(tagDescription[0], tagDescription[1], tagDescription[2], view.getTag().toString());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            String key = "";
            String value = "";
            try {
                String[] tag = view.getTag().toString().split(",");
                key = tag[0];
                value = tag[1];
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(context, ActivityStockInfo.class);
            intent.putExtra("Stock_Info", key);
            intent.putExtra("Convertible_Info", value);
            intent.putExtra("AUTO_JUMP_CONVERT_PAGE", true);
            context.startActivity(intent);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // A bare LinearLayout. BondViewHolder sets its size, padding, background and inner tab
            // row.
            LinearLayout itemLayout = new LinearLayout(context);
            return new BondViewHolder(itemLayout);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            BondViewHolder holder = (BondViewHolder) viewHolder;
            // Visibility is reset on every bind because holders are recycled. A row hidden for an
            // expired bond would otherwise stay hidden at a new position.
            holder.setItemVisible(true);
            List<String> item = itemPosition.getPosition(position);


            // Starts as the raw cell, so if parsing fails later the unformatted date text is
            // shown.
            String deadLine = null;
            try {
                String dateString = item.get(itemPosition.getIndex("到期日"));
                deadLine = dateString;

                Date dateOfString = simpleDateFormat2.parse(dateString);
                Date dateOfToday = new Date();
                // Adding one day means the maturity date itself still counts as remaining, so diff
                // stays positive until the end of that day.
                Date dateAdd = new Date(dateOfString.getTime() + 24 * 60 * 60 * 1000);

                long diff = dateAdd.getTime() - dateOfToday.getTime();

                // GG is whole days modulo 365 and kk is whole 365-day years. For example, 400 days
                // left gives kk 1 and GG 35, shown as "1 年". 100 days left gives kk 0 and GG 100,
                // shown as "100 天" in red.
                long GG = diff / (1000 * 60 * 60 * 24) % 365;
                long kk = diff / (1000L * 60 * 60 * 24 * 365);


                // The row is still bound after being hidden, so the cells keep valid content if
                // the holder is reused.
                if (diff <= 0) {
                    holder.setItemVisible(false);
                }

                String color = "#FFFFFF";
                // Red only when less than a year and fewer than 180 days remain. Otherwise the
                // text is white.
                if (kk == 0 && GG < 180) {
                    color = "#FF0000";
                }

                String up;

                if (kk > 0) {
                    up = kk + " 年";
                } else {
                    up = GG + " 天";
                }

                deadLine = HtmlUtils.wrapColor(color, up + "");
            } catch (Exception e) {
                e.printStackTrace();
            }

            String price = null;
            try {
                // The price is read before the change is parsed, so a non-numeric change throws
                // and leaves the price as plain text without a colour wrapper. When parsing works,
                // positive is red, negative green and zero white.
                price = item.get(itemPosition.getIndex("收盤價"));
                float change = Float.valueOf(item.get(itemPosition.getIndex("漲幅(%)")));
                String color = "#00FF00";
                if (change > 0) {
                    color = "#FF0000";
                }
                if (change == 0 || "0".equals(item.get(itemPosition.getIndex("漲幅(%)")))) {
                    color = "#FFFFFF";
                }
                if ("".equals(item.get(itemPosition.getIndex("漲幅(%)")).trim())) {
                    color = "#FFFFFF";
                }

                price = HtmlUtils.wrapColor(color, price + "");
            } catch (Exception e) {
                e.printStackTrace();
            }

            String targetPrice = "";
            try {
                // The underlying close is red above its reference price, green below it and white
                // when equal. A non-numeric value leaves the raw text uncoloured.
                targetPrice = item.get(itemPosition.getIndex("標的收盤價"));
                float target = Float.valueOf(item.get(itemPosition.getIndex("標的收盤價")));
                float targetCompare = Float.valueOf(item.get(itemPosition.getIndex("標的參考價")));
                String color = "#00FF00";
                if (target > targetCompare) {
                    color = "#FF0000";
                }
                if (target == targetCompare) {
                    color = "#FFFFFF";
                }
                targetPrice = HtmlUtils.wrapColor(color, targetPrice + "");
            } catch (Exception e) {
                e.printStackTrace();
            }

            String selloutPrice = "";
            try {
                // The conversion price is red when the underlying close is above it, green when
                // below and white when equal.
                selloutPrice = item.get(itemPosition.getIndex("轉換價格(元)"));
                float target = Float.valueOf(item.get(itemPosition.getIndex("標的收盤價")));
                float targetCompare = Float.valueOf(item.get(itemPosition.getIndex("轉換價格(元)")));
                String color = "#00FF00";
                if (target > targetCompare) {
                    color = "#FF0000";
                }
                if (target == targetCompare) {
                    color = "#FFFFFF";
                }

                selloutPrice = HtmlUtils.wrapColor(color, selloutPrice + "");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String convertCode = item.get(itemPosition.getIndex("轉換標的名稱")) + " " + item.get(itemPosition.getIndex("轉換標的代碼"));
                String code = item.get(itemPosition.getIndex("名稱")) + " " + item.get(itemPosition.getIndex("代號"));
                // This tag is what onItemClick splits on the comma to build the detail intent.
                holder.contentView.setTag(convertCode + "," + code);
                // The first cell is a plain String with a line break. The others are Spanned
                // values parsed from the colour HTML, and bindTab handles both types.
                List<Object> tags = new ArrayList<>(Arrays.asList(item.get(itemPosition.getIndex("名稱")) + "\n" + item.get(itemPosition.getIndex("代號")), Html.fromHtml(deadLine), Html.fromHtml(price), Html.fromHtml(targetPrice), Html.fromHtml(selloutPrice)));
                holder.contentView.setItems(tags, new FocusTabRecyclerView.OnTabEventListener() {
                    @Override
                    public void onItemEvent(TextView textView, int index, MotionEvent motionEventType, int position) {
                        // A tap on any cell resets the focus to the first cell and opens the
                        // stock, so the cell index and the motion event are ignored.
                        holder.contentView.setFocusIndex(0);

                        onItemClick(holder.contentView);
                    }
                }, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The horizontal container's bottom padding over the list_wire2 background shows as a
         * one-unit divider under the fixed 60-unit-high tab row.
         */
        private class BondViewHolder extends CollapsibleViewHolder {
            LinearLayout layout;
            FocusTabRecyclerView contentView;

            public BondViewHolder(View itemView) {
                super(itemView);
                layout = (LinearLayout) itemView;
                layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                layout.setPadding(0, 0, 0, helper.toPx(1));
                layout.setBackgroundResource(R.color.list_wire2);
                layout.setOrientation(LinearLayout.HORIZONTAL);

                // The anonymous subclass sets every cell to 14sp and shows String or Spanned tags.
                // Only the focused cell is styled (blue4), and unfocused cells keep their default
                // text colour.
                contentView = (FocusTabRecyclerView) new FocusTabRecyclerView(context) {
                    @Override
                    public void bindTab(TabAdapter.TabViewHolder holder, int position, Object tag) {
                        holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                        if (tag instanceof String) {
                            holder.label.setText(String.valueOf(tag));
                        } else if (tag instanceof Spanned) {
                            holder.label.setText((Spanned) tag);
                        }
                    }

                    @Override
                    public void styleFocusedTab(TextView tab) {
                        tab.setTextColor(ContextCompat.getColor(context, R.color.blue4));
                    }

                    @Override
                    public void styleUnfocusedTab(TextView tab) {
                    }
                };

                contentView.setShowType(2);
                contentView.setNestedScrollingEnabled(false);
                LinearLayout.LayoutParams contentViewLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, helper.toPx(60));
                contentView.setBackgroundResource(R.color.bg_page);
                layout.addView(contentView, contentViewLayoutParam);
                contentView.setFocusIndex(0);
            }
        }
    }

    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");


    private List<ItemStockPool> pools = new ArrayList<>();

    /**
     * Orders rows by live rate from socketHandler. With descending false the highest rate comes
     * first, and with true the lowest comes first. For example, 2.0 and -1.0 with false gives 2.0
     * first. Non-finite rates are replaced by an extreme value that puts them at the front in both
     * orders.
     */
    private int comparePoolByRate(boolean descending, ItemStockPool pool1, ItemStockPool pool2) {
        try {
            Float pool1Rate = socketHandler.getRate(pool1.stockNo);
            Float pool2Rate = socketHandler.getRate(pool2.stockNo);

            if (pool1Rate.isInfinite() || pool1Rate.isNaN()) {
                pool1Rate = Float.valueOf(descending ? -Float.MAX_VALUE : Float.MAX_VALUE);
            }
            if (pool2Rate.isInfinite() || pool2Rate.isNaN()) {
                pool2Rate = Float.valueOf(!descending ? Float.MAX_VALUE : -Float.MAX_VALUE);
            }

            int compare = pool2Rate.compareTo(pool1Rate);

            compare = compare * (descending ? -1 : 1);

            // Equal rates fall back to the numeric stock number in ascending order. A non-numeric
            // number or a missing rate throws, and the catch returns 0 so the pair is treated as
            // equal.
            if (compare == 0) {
                Integer pool1StockNo = Integer.valueOf(pool1.stockNo);
                Integer pool2StockNo = Integer.valueOf(pool2.stockNo);
                compare = pool1StockNo.compareTo(pool2StockNo);
            }
            return compare;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Builds the views before the click listener, and creates the Pool321 and Pool4 warn listeners
     * here. This happens before any holder is created, and holders attach these listeners.
     */
    private void init(Context context) {
        initViews();
        initClickListener();

        poolNotifier = StockPoolService.getInstance().getPoolStore();
        warnListener = poolNotifier.createClickListener(PoolManager.PoolType.Pool321);
        warnListener4 = poolNotifier.createClickListener(PoolManager.PoolType.Pool4);
    }

    /**
     * In these pools, pool-card binding registers each row with socketHandler and replaces the
     * stored rate with the live one.
     */
    private boolean isSignalMode() {
        switch (poolName) {
            case "會長AI":
            case "檢測極多":
            case "檢測極空":
            case "注意股票":
            case "MACD同步向上":
            case "MACD同步向下":
                return true;
        }
        return false;
    }

    /**
     * Synchronized on the same monitor as sortPoolList, so parsing and sorting a websocket message
     * cannot interleave with the sort timer. The first array found under "stocks", "battery",
     * "macdUp" or "macdDown" becomes the new list. A message with none of these keys leaves
     * poolList unchanged.
     */
    private synchronized void parseSocketMessage(String message, List<ItemStockPool> poolList) {
        try {
            JsonArrayReader jsonReader = new JsonArrayReader();
            JSONObject jsonObject = new JSONObject(message);
            JSONArray jsonArray = jsonReader.getArray(jsonObject, "stocks");
            if (jsonArray == null) {
                jsonArray = jsonReader.getArray(jsonObject, "battery");
            }
            if (jsonArray == null) {
                jsonArray = jsonReader.getArray(jsonObject, "macdUp");
            }
            if (jsonArray == null) {
                jsonArray = jsonReader.getArray(jsonObject, "macdDown");
            }
            if (jsonArray != null) {
                this.poolList = new CopyOnWriteArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject itemObject = jsonArray.getJSONObject(i);
                    Gson json = new Gson();
                    ItemStockPool item = json.fromJson(itemObject.toString(), ItemStockPool.class);
                    this.poolList.add(item);
                }
                sortPoolList(this.poolList);
                refreshView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * History topics map to Pool321 and ".4" topics to Pool4. Null means no warning icons are
     * shown and resume adds no PoolManager listener.
     */
    private PoolManager.PoolType getNoticeMode() {
        switch (topic) {
            case "/topic/poolHistory":
            case "/topic/shortPoolHistory":
                return PoolManager.PoolType.Pool321;
            case "/topic/pool.4":
            case "/topic/shortPool.4":
                return PoolManager.PoolType.Pool4;
        }
        return null;
    }

    /**
     * Posted to the RecyclerView so the rebuild runs on the UI thread even when called from a
     * socket or Rx callback.
     */
    private void refreshView() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {

                LinearLayoutManager layoutManager;
                if (viewType == -1 || viewType == 1) {
                    recyclerView.setLayoutManager(linearLayoutManager);
                    layoutManager = linearLayoutManager;
                } else {
                    recyclerView.setLayoutManager(gridLayoutManager);
                    layoutManager = gridLayoutManager;
                }
                // The first visible position and its top offset are taken before the adapter is
                // swapped, so scrollToPositionWithOffset can restore them afterwards. Any failure
                // there is ignored.
                int index = layoutManager.findFirstVisibleItemPosition();
                int top = LearnerUtils.getFirstVisibleItemTop(recyclerView);

                // The old adapter is unregistered first, so socket updates stop reaching rows that
                // are no longer shown.
                if (socketHandler != null)
                    socketHandler.unregisterAdapter(adapter);


                if ((adapter == null && filterIndex == 4) || filterIndex == 5) {
                    adapter = new PoolAdapter(poolList);
                } else {
                    adapter = new PoolAdapter(poolList);
                }


                // Clearing the adapter first drops the old holders. This matters because
                // PoolAdapter picks its holder class from viewType, not from getItemViewType, so
                // holders must be created again after viewType changes.
                recyclerView.setAdapter(null);
                recyclerView.attachAdapter(adapter, true);
                try {
                    LinearLayoutManager synchronizedLayoutManager = null;
                    if (recyclerView.getLayoutManager() instanceof BaseLinearLayoutManager) {
                        synchronizedLayoutManager = (BaseLinearLayoutManager) recyclerView.getLayoutManager();
                    } else {
                        synchronizedLayoutManager = (BaseGridLayoutManager) recyclerView.getLayoutManager();
                    }
                    synchronizedLayoutManager.scrollToPositionWithOffset(index, top);
                } catch (Exception e) {


                }
                // An empty list shows the empty-state view and its child, and hides the list.
                if (poolList.size() == 0) {
                    emptyScrollView.setVisibility(VISIBLE);
                    emptyScrollView.getChildAt(0).setVisibility(VISIBLE);
                    recyclerView.setVisibility(GONE);

                } else {
                    emptyScrollView.setVisibility(GONE);
                    recyclerView.setVisibility(VISIBLE);
                }
            }
        });


    }

    /**
     * The list starts hidden and the empty scroll view visible, but its empty layout child starts
     * hidden too, so the area is blank until a load reports its result. Both layout managers are
     * created once and reused on every switch.
     */
    private void initViews() {
        linearLayoutManager = new BaseLinearLayoutManager(context);
        gridLayoutManager = new BaseGridLayoutManager(context, 2);
        recyclerView = new BaseRecyclerView(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerView.setVisibility(GONE);

        recyclerView.setNestedScrollingEnabled(true);

        addView(recyclerView, layoutParams);


        emptyScrollView = new NestedScrollView(context);
        RelativeLayout.LayoutParams emptyScrollViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        emptyScrollView.setFillViewport(true);
        emptyScrollView.setVisibility(VISIBLE);
        addView(emptyScrollView, emptyScrollViewLayoutParams);

        EmptyStateBuilder emptyStateBuilder = new EmptyStateBuilder();
        RelativeLayout emptyLayout = emptyStateBuilder.createEmptyView(context, preferences);
        ViewGroup.LayoutParams emptyLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        emptyLayout.setVisibility(GONE);
        emptyScrollView.addView(emptyLayout, emptyLayoutParams);
    }

    /**
     * Created on the constructing thread's looper, and it runs sortTask and aiRefreshTask.
     */
    private Handler handler = new Handler();

    /**
     * Replaced in selectFilter after each dispose, because a disposed CompositeDisposable disposes
     * anything added to it afterwards.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private ThrottledClickListener warnListener;
    private ThrottledClickListener warnListener4;
    private Runnable aiRefreshTask;

    /**
     * Holds its own list reference, so reassigning the outer poolList does not affect it until
     * refreshView builds a new adapter. Sorting the outer list in place does reorder these rows,
     * because the object is shared.
     */
    private class PoolAdapter extends RecyclerView.Adapter {
        private List<ItemStockPool> poolList;

        public PoolAdapter(List<ItemStockPool> poolList) {
            this.poolList = poolList;
        }

        @Override
        public int getItemCount() {
            return poolList.size();
        }

        /**
         * History row holding the touch time, touch count, name and price. It has no warn icon.
         */
        private class HistoryItemViewHolder extends RecyclerView.ViewHolder {
            View rootView;
            TextView timeText;
            TextView countText;
            TextView nameText;
            TextView priceText;

            public HistoryItemViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;

                timeText = itemView.findViewById(R.id.adapter_history_view_item_time);
                countText = rootView.findViewById(R.id.adapter_history_view_item_count);
                nameText = rootView.findViewById(R.id.adapter_history_view_item_name);
                priceText = rootView.findViewById(R.id.adapter_history_view_item_price);

                rootView.setOnClickListener(stockClickListener);
            }
        }

        /**
         * Full quote row: name, price and change, battery, stopwatch, K-bar, hashtag, industry,
         * futures and warn icon. All live fields come from socketHandler.
         */
        public class LikeViewHolder extends RecyclerView.ViewHolder {
            KBarView kbarView;
            ImageView warnIcon;
            View rootView;
            TextView nameText;
            AutoResizeTextView amountView;
            TextView priceText;
            TextView diffText;
            StopWatchView stopWatchView;
            BatteryView batteryView;
            HashTag hashTag;
            IndustryView industryView;
            FuturesView futuresView;

            private LikeViewHolder(View itemView) {
                super(itemView);

                rootView = itemView;
                nameText = itemView.findViewById(R.id.adapter_like_list_view_stockname);
                priceText = itemView.findViewById(R.id.adapter_like_list_view_price);
                diffText = itemView.findViewById(R.id.adapter_like_list_view_diffprice);
                batteryView = itemView.findViewById(R.id.adapter_like_list_view_battery);
                stopWatchView = itemView.findViewById(R.id.adapter_like_list_view_stopwatch);
                ImageView delete = itemView.findViewById(R.id.adapter_like_view_delete);
                SignView signView = itemView.findViewById(R.id.adapter_like_list_view_sign_view);
                warnIcon = itemView.findViewById(R.id.adapter_like_list_view_warn);
                industryView = itemView.findViewById(R.id.adapter_like_list_view_industry_view);
                amountView = itemView.findViewById(R.id.adapter_like_list_view_amount_view);
                hashTag = itemView.findViewById(R.id.adapter_like_list_view_hash_tag);
                hashTag.futuresView.setText("");
                kbarView = itemView.findViewById(R.id.adapter_like_list_view_kbar);
                futuresView = itemView.findViewById(R.id.adapter_like_view_futures_view);


                // The battery and stopwatch are given fixed sizes, 34 by 68 and 68 by 68, through
                // helper.scaledPx.
                LinearLayout.LayoutParams batteryLayoutParams = new LinearLayout.LayoutParams(helper.scaledPx(34), helper.scaledPx(68));
                batteryView.setLayoutParams(batteryLayoutParams);

                LinearLayout.LayoutParams stopwatchLayoutParams = new LinearLayout.LayoutParams(helper.scaledPx(68), helper.scaledPx(68));
                stopWatchView.setLayoutParams(stopwatchLayoutParams);

                nameText.setTextColor(Color.WHITE);
                nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
                priceText.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
                diffText.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                diffText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                rootView.setBackgroundColor(Color.parseColor("#FF12161A"));
                rootView.setOnClickListener(stockClickListener);
                // The warn listener is chosen from the topic when the holder is created. This
                // holds because refreshView builds a new adapter, and so new holders, after the
                // topic changes.
                warnIcon.setOnClickListener(("/topic/pool.4".equals(topic) || "/topic/shortPool.4".equals(topic)) ? warnListener4 : warnListener);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // These guards return early when a bind arrives for a position the list no longer has.
            if (poolList == null || poolList.size() == 0)
                return;

            if (poolList.size() <= position) {
                return;
            }

            if (viewHolder instanceof PoolItemViewHolder) {
                PoolItemViewHolder holder = (PoolItemViewHolder) viewHolder;
                ItemStockPool item = poolList.get(position);

                // These tags are read by stockClickListener to build the detail intent.
                holder.rootView.setTag(R.id.pool_stock_info, item.stockName + " " + item.stockNo);
                holder.rootView.setTag(R.id.pool_stock_position, position);

                PoolManager.PoolType noticeMode = getNoticeMode();
                holder.warnIcon.setTag(item.stockNo);
                // Resource 0 clears the icon when the topic has no notice mode.
                holder.warnIcon.setImageResource(noticeMode == null ? 0 : poolNotifier.getWarningIcon(noticeMode, item.stockNo));

                try {
                    // Only the text after the first space is shown. A null time or one without a
                    // space throws, and the fallback shows the raw value but hides the field.
                    holder.timeText.setText("觸及:" + item.time.split(" ")[1]);
                } catch (Exception e) {
                    holder.timeText.setText("觸及:" + item.time);
                    holder.timeText.setVisibility(View.GONE);
                }
                String out = "";

                if (item != null) {

                    // In signal mode the live rate is written into the item itself. The list then
                    // keeps the newest rate for later binds and for the sorting done by
                    // sortPoolList.
                    if (isSignalMode() && socketHandler != null) {
                        try {
                            socketHandler.registerAdapter(item.stockNo, adapter, position);
                        } catch (Exception e) {
                            Log.d("KF", "掛掉 = " + e.toString());
                        }
                        ItemSocket itemSocket = socketHandler.getSocket(item.stockNo);
                        if (itemSocket != null) {
                            item.pxSpreadRate = itemSocket.rate;

                        }
                    }


                    // With no spreadType, the direction comes from the rate's sign after any "%"
                    // is removed. In the two 5% pools, the rate is formatted to two decimals with
                    // a fixed arrow and colour, so 5.126 becomes "5.13%▲" in red.
                    if (item.spreadType == null || "".equals(item.spreadType)) {
                        if (item.pxSpreadRate != null && LearnerUtils.isFloat(item.pxSpreadRate.trim().replaceAll("%", ""))) {
                            Float rate = Float.valueOf(item.pxSpreadRate.trim().replaceAll("%", ""));
                            if ("漲幅5%以上標的".equals(poolName)) {
                                out = String.format("%.2f", rate) + "%▲";
                                holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.red));
                                holder.diffText.setTextColor(ContextCompat.getColor(context, R.color.red));
                            } else if ("跌幅5%以上標的".equals(poolName)) {
                                out = String.format("%.2f", rate) + "%▼";
                                holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                                holder.diffText.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                            } else {
                                if (rate > 0) {
                                    out = item.pxSpreadRate + "%▲";
                                    holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.red));
                                    holder.diffText.setTextColor(ContextCompat.getColor(context, R.color.red));
                                } else if (rate < 0) {
                                    out = item.pxSpreadRate + "%▼";
                                    holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                                    holder.diffText.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                                } else {
                                    holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.white));
                                    holder.diffText.setTextColor(ContextCompat.getColor(context, R.color.white));
                                    out = " 0.00 % - ";
                                }
                            }
                        }
                    } else {
                        // spreadType "1" is shown as up in red and "0" as down in green. Any other
                        // value shows the zero text in white without parsing the rate.
                        if ("1".equals(item.spreadType)) {
                            out = item.pxSpreadRate + "▲";
                            holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.red));
                            holder.diffText.setTextColor(ContextCompat.getColor(context, R.color.red));
                        } else if ("0".equals(item.spreadType)) {
                            out = item.pxSpreadRate + "▼";
                            holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                            holder.diffText.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                        } else {
                            holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.white));
                            holder.diffText.setTextColor(ContextCompat.getColor(context, R.color.white));
                            out = " 0.00 % - ";
                        }
                    }

                    // Non-special pools show name and number stacked in one HTML field with the
                    // rate in the price field. Special filters use separate fields for number,
                    // name, price and rate.
                    if (!isSpecialFilter()) {
                        holder.stockIdText.setText(Html.fromHtml(item.stockName + "<small>" + item.stockNo + "</small>"));
                        holder.priceText.setText(out);
                    } else {
                        holder.stockIdText.setText(item.stockNo);
                        holder.stockNameText.setText(item.stockName);
                        if (holder.priceText != null) {
                            String price = item.price;
                            // A numeric price is shown with two decimals, and any other text is
                            // shown as it is.
                            if (LearnerUtils.isFloat(item.price)) {
                                price = String.format("%.2f", Float.valueOf(item.price));
                            }
                            holder.priceText.setText(price);
                        }
                        if (holder.diffText != null) {
                            holder.diffText.setText(out);
                        }
                    }

                    // The background is set on every bind. The catch covers layouts where the
                    // holder's layout view is missing.
                    try {
                        holder.layout.setBackgroundResource(R.drawable.bg_round_cell_black);
                    } catch (Exception e) {
                    }
                }
            } else if (viewHolder instanceof HistoryItemViewHolder) {
                // History row: touch time, name over a small number, touch count from item.tag,
                // and the price with its rate.
                HistoryItemViewHolder holder = (HistoryItemViewHolder) viewHolder;
                ItemStockPool item = poolList.get(position);

                holder.rootView.setTag(R.id.pool_stock_info, item.stockName + " " + item.stockNo);
                holder.rootView.setTag(R.id.pool_stock_position, position);

                try {
                    holder.timeText.setText(item.time.split(" ")[1]);
                } catch (Exception e) {
                    holder.timeText.setText(item.time);
                }
                holder.nameText.setText(Html.fromHtml(item.stockName + "<br>" + "<small>" + item.stockNo + "</small>"));
                holder.countText.setText("觸及 " + item.tag + " 次");


                String out = "";
                if (item.spreadType == null || "".equals(item.spreadType)) {
                    holder.priceText.setText("");
                    holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.text_white));
                } else {


                    if ("1".equals(item.spreadType)) {
                        out = item.pxSpreadRate + "▲";
                        holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.red));
                    } else if ("0".equals(item.spreadType)) {
                        out = item.pxSpreadRate + "▼";
                        holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                    } else {
                        holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.white));
                        out = " 0.00 % - ";
                    }

                    // The price is formatted to two decimals, and the rate text is shown
                    // double-small after a full-width space.
                    String price = String.format("%.2f", Float.valueOf(item.price));
                    if (holder.priceText != null) {
                        holder.priceText.setText(Html.fromHtml(price + "　" + "<small><small>" + out + "</small></small>"));
                    }
                }


            } else if (viewHolder instanceof LikeViewHolder) {
                // Like row: only the name, number and tags come from the item. Everything else
                // comes from the live socket data.
                LikeViewHolder holder = (LikeViewHolder) viewHolder;
                ItemStockPool item = poolList.get(position);
                holder.rootView.setTag(R.id.pool_stock_info, item.stockName + " " + item.stockNo);
                holder.rootView.setTag(R.id.pool_stock_position, position);

                holder.warnIcon.setTag(item.stockNo);

                holder.hashTag.setStockNo(item.stockNo);
                holder.futuresView.setStockNo(item.stockNo);

                String name = item.stockName;
                holder.nameText.setText(Html.fromHtml(name + "<small><small>" + item.stockNo + "</small></small>"));
                if (holder.industryView != null)
                    holder.industryView.setStockNo(item.stockNo);


                PoolManager.PoolType noticeMode = getNoticeMode();
                // The icon is hidden, not just emptied, when there is no warning for this stock.
                int warning = noticeMode == null ? 0 : poolNotifier.getWarningIcon(noticeMode, item.stockNo);
                holder.warnIcon.setImageResource(warning);
                holder.warnIcon.setVisibility(warning == 0 ? View.GONE : View.VISIBLE);

                if (socketHandler != null) {
                    try {
                        // Registering lets socketHandler redraw this position when its quote
                        // changes. Registration failures are ignored.
                        socketHandler.registerAdapter(item.stockNo, adapter, position);
                    } catch (Exception e) {
                    }
                    ItemSocket itemSocket = socketHandler.getSocket(item.stockNo);
                    if (itemSocket != null) {
                        if (holder.amountView != null) {
                            // Shows the total followed by "張" and the single volume in
                            // parentheses. Each part is left out when its value is empty.
                            String totalAmount = LearnerUtils.isEmptyValue(itemSocket.totalAmount) ? "" : itemSocket.totalAmount + "張";
                            String singleVolume = LearnerUtils.isEmptyValue(itemSocket.singleVolume) ? "" : " (" + itemSocket.singleVolume + ") ";

                            holder.amountView.setText(totalAmount + singleVolume);
                        }
                        holder.stopWatchView.setStopWatchValue(itemSocket.codeTable);
                        if (holder.priceText != null)
                            holder.priceText.setText(itemSocket.stockPrice);
                        if (holder.diffText != null)
                            holder.diffText.setText(itemSocket.diffPrice);

                        // resBG 1 colours the row red, 2 green, and anything else white.
                        if (itemSocket.resBG == 1) {
                            holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.red));
                            holder.diffText.setTextColor(ContextCompat.getColor(context, R.color.red));
                        } else if (itemSocket.resBG == 2) {
                            holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                            holder.diffText.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));

                        } else {
                            holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.white));
                            holder.diffText.setTextColor(ContextCompat.getColor(context, R.color.white));

                        }


                        // The background is reset to transparent on each bind before any
                        // highlight. When both limits are nonzero and the price exactly equals the
                        // sell or buy limit, the cell turns red or green with white text. A parse
                        // failure leaves the background transparent.
                        try {
                            View itemView = ((View) holder.priceText.getParent());
                            itemView.setBackgroundResource(R.color.transparent);
                            if (itemSocket.bullBearBuy != 0 && itemSocket.bullBearSell != 0) {
                                if (Float.valueOf(itemSocket.price) == itemSocket.bullBearSell) {
                                    itemView.setBackgroundResource(R.drawable.bg_round_cell_red2);
                                    holder.priceText.setTextColor(Color.WHITE);
                                    holder.diffText.setTextColor(Color.WHITE);
                                } else if (Float.valueOf(itemSocket.price) == itemSocket.bullBearBuy) {
                                    itemView.setBackgroundResource(R.drawable.bg_round_cell_green2);
                                    holder.priceText.setTextColor(Color.WHITE);
                                    holder.diffText.setTextColor(Color.WHITE);
                                }
                            }

                        } catch (Exception e) {
                        }

                        holder.batteryView.setBatteryValue(itemSocket.battery);
                        // When the quote counts as settled or outdated, the background and colours
                        // are reset, the price shows "  --", the change is cleared, and the amount
                        // comes from itemPC.
                        if (isSettled(itemSocket.itemPC) || isOutdated(itemSocket.itemPC)) {
                            View itemView = ((View) holder.priceText.getParent());
                            itemView.setBackgroundResource(R.color.transparent);
                            holder.priceText.setTextColor(Color.WHITE);
                            holder.diffText.setTextColor(Color.WHITE);
                            holder.priceText.setText("  --");
                            holder.diffText.setText("");
                            holder.amountView.setText(itemSocket.itemPC.totalAmount + "張" + " (" + itemSocket.itemPC.singleVolume + ")");
                        }
                    }
                    // Receives the socket item even when it is null.
                    holder.kbarView.setItemStockData(itemSocket);
                }
            }
        }

        /**
         * The viewType parameter is ignored, and the outer field decides the row layout. Changing
         * that field therefore needs a new adapter, which refreshView provides.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (HistoryView.this.viewType == -1) {
                View itemView = LayoutInflater.from(context).inflate(R.layout.adapter_history_view_item, null);
                return new HistoryItemViewHolder(itemView);
            } else if (HistoryView.this.viewType == 1) {
                View likeView = View.inflate(context, R.layout.adapter_like_list_view, null);
                return new LikeViewHolder(likeView);
            } else {
                View poolView = View.inflate(context, R.layout.adapter_pool_item, null);
                return new PoolItemViewHolder(poolView);
            }
        }

        /**
         * Pool card used for any viewType other than -1 and 1, shown in the two-column grid.
         */
        private class PoolItemViewHolder extends RecyclerView.ViewHolder {
            View rootView;
            AutoResizeTextView stockIdText;
            TextView stockNameText;
            TextView priceText;
            TextView diffText;
            TextView timeText;
            ImageView warnIcon;
            RelativeLayout layout;

            private PoolItemViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                stockIdText = (AutoResizeTextView) itemView.findViewById(R.id.adapter_pool_item_stockid);
                stockNameText = (TextView) itemView.findViewById(R.id.adapter_pool_item_stockname);
                priceText = (TextView) itemView.findViewById(R.id.adapter_pool_item_price);
                diffText = (TextView) itemView.findViewById(R.id.adapter_pool_item_diffprice);
                timeText = (TextView) itemView.findViewById(R.id.adapter_pool_item_time);
                warnIcon = (ImageView) itemView.findViewById(R.id.adapter_pool_item_warn);
                layout = itemView.findViewById(R.id.adapter_pool_item_layout);
                // The height is 67 times the ITEM_HEIGHT_RATIO preference, cast to int. A ratio of
                // 1.5 gives 100, and a missing preference gives 0 height.
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (67 * preferences.getFloat(PreferenceKeys.ITEM_HEIGHT_RATIO, 0)));
                itemView.setLayoutParams(layoutParams);


                rootView.setOnClickListener(stockClickListener);
                warnIcon.setOnClickListener(("/topic/pool.4".equals(topic) || "/topic/shortPool.4".equals(topic)) ? warnListener4 : warnListener);

                // Non-special pools show a larger centred number at 30sp in a 24dp-high field,
                // with the rate below it at 16sp. Special filters keep the layout's own sizes.
                if (!isSpecialFilter()) {

                    ViewGroup.LayoutParams stockIdTextLayoutParam = stockIdText.getLayoutParams();
                    stockIdTextLayoutParam.height = DeviceUtils.dpToPx(24, context);
                    stockIdText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                    priceText.setPadding(0, DeviceUtils.dpToPx(5, context), 0, 0);
                    priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    stockIdText.setGravity(Gravity.CENTER);
                    priceText.setGravity(Gravity.CENTER);

                }
            }
        }
    }

    /**
     * Paired with pause. It restarts the sort timer and AI polling, each of which checks poolName
     * itself, and adds the pool listener only for topics that have a notice mode.
     */
    public void resume() {
        startSortTimer();

        startAiPolling();
        if (getNoticeMode() != null)
            poolNotifier.addListener(poolCallback);
    }

    /**
     * An empty or null list only switches to the empty view. The old adapter stays attached but
     * hidden, because refreshView runs only for a non-empty list.
     */
    public void setPoolList(List<ItemStockPool> poolList) {
        this.poolList = poolList;
        if (poolList == null || poolList.size() == 0) {
            emptyScrollView.setVisibility(VISIBLE);
            emptyScrollView.getChildAt(0).setVisibility(VISIBLE);
            recyclerView.setVisibility(GONE);
        } else {
            emptyScrollView.setVisibility(GONE);
            recyclerView.setVisibility(VISIBLE);
            refreshView();
        }
    }

    /**
     * The sort timer uses fastDelay for the first maxFastRounds rounds and slowDelay afterwards.
     */
    private int fastDelay = 1000;
    private int sortRound = 0;
    private int maxFastRounds = 3;
    private int slowDelay = 6000;


    /**
     * Picks the order from poolName. Types 0 and 1 sort by stored pxSpreadRate, types 2 and 3 by
     * the live rate, and every other pool by time. Any exception aborts the sort and leaves the
     * order as it was.
     */
    private synchronized void sortPoolList(List<ItemStockPool> poolList) {
        try {
            int type = -1;
            switch (poolName) {
                case "漲幅5%以上標的":
                    type = 0;
                    break;
                case "跌幅5%以上標的":
                    type = 1;
                    break;
                case "檢測極空":
                    type = 2;
                    break;
                case "檢測極多":
                    type = 3;
                    break;
            }
            Comparator<ItemStockPool> comparator = null;
            if (type == 0 || type == 1) {
                boolean finalType = "跌幅5%以上標的".equals(poolName);
                comparator = new Comparator<ItemStockPool>() {
                    @Override
                    public int compare(ItemStockPool item1, ItemStockPool item2) {

                        // An empty or equal rate falls back to the numeric stock number.
                        // Non-numeric numbers count as Integer.MAX_VALUE, so they go last.
                        try {
                            if (LearnerUtils.isEmptyValue(item1.pxSpreadRate) || LearnerUtils.isEmptyValue(item2.pxSpreadRate) || item1.pxSpreadRate.equals(item2.pxSpreadRate)) {
                                Integer stockNo1 = Integer.MAX_VALUE;
                                Integer stockNo2 = Integer.MAX_VALUE;

                                stockNo1 = LearnerUtils.isInteger(item1.stockNo) ? Integer.valueOf(item1.stockNo) : stockNo1;
                                stockNo2 = LearnerUtils.isInteger(item2.stockNo) ? Integer.valueOf(item2.stockNo) : stockNo2;

                                return stockNo1.compareTo(stockNo2);
                            }
                        } catch (Exception e) {
                        }
                        int compare = 0;

                        // item2 is compared to item1, so the rise pool puts the highest rate
                        // first, such as 6.1 before 5.2. The fall pool's -1 factor puts the most
                        // negative first, such as -7.0 before -5.5.
                        int desc = finalType ? -1 : 1;

                        Float type1 = Float.valueOf(item2.pxSpreadRate);
                        Float type2 = Float.valueOf(item1.pxSpreadRate);
                        compare = type1.compareTo(type2) * desc;
                        return compare;
                    }
                };
            } else if (type == 2 || type == 3) {
                boolean descending = "檢測極空".equals(poolName);
                comparator = (item1, item2) -> comparePoolByRate(descending, item1, item2);
            } else {
                // Default order compares time strings as text, with the larger one first. A
                // missing or equal time falls back to the numeric stock number.
                comparator = (item1, item2) -> {
                    try {
                        if (item1.time == null || item2.time == null || item1.time.equals("") || item2.time.equals("") || item1.time.equals(item2.time)) {
                            Integer stockNo1 = Integer.MAX_VALUE;
                            Integer stockNo2 = Integer.MAX_VALUE;
                            stockNo1 = LearnerUtils.isInteger(item1.stockNo) ? Integer.valueOf(item1.stockNo) : stockNo1;
                            stockNo2 = LearnerUtils.isInteger(item2.stockNo) ? Integer.valueOf(item2.stockNo) : stockNo2;
                            return stockNo1.compareTo(stockNo2);
                        }
                    } catch (Exception e) {
                    }
                    return item2.time.compareTo(item1.time);
                };
            }

            Collections.sort(poolList, comparator);
        } catch (Exception e) {
        }
    }

    /**
     * Sorts the current list on the handler thread, posts a redraw to the UI thread, and schedules
     * itself again. It stops only through removeCallbacks in pause, release or startSortTimer, or
     * when poolList is null.
     */
    private Runnable sortTask = new Runnable() {
        @Override
        public void run() {
            Log.d("KF", "sort......" + sortRound);
            if (poolList == null) return;

            sortPoolList(poolList);


            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            });


            handler.postDelayed(sortTask, getDelayTime());
        }
    };

    public void setScrollView(NestedScrollView mMainScrollView) {

    }

    /**
     * Stops both handler tasks. The PoolManager listener is removed only under the same condition
     * resume used to add it.
     */
    public void pause() {
        handler.removeCallbacks(sortTask);
        handler.removeCallbacks(aiRefreshTask);
        if (getNoticeMode() != null)
            poolNotifier.removeListener(poolCallback);
    }

    // The first few rounds use the fast delay, later rounds the slow one.
    private int getDelayTime() {
        // The counter is clamped at maxFastRounds + 1, so it never grows without limit. Calls 1 to
        // 3 return 1000, and call 4 and later return 6000.
        sortRound += 1;
        if (sortRound > maxFastRounds)
            sortRound = maxFastRounds + 1;
        return sortRound > maxFastRounds ? slowDelay : fastDelay;
    }

    /**
     * Resetting sortRound restarts the fast phase. Only these two pools are re-sorted on a timer,
     * because their order depends on live rates that change between messages.
     */
    private void startSortTimer() {
        handler.removeCallbacks(sortTask);
        sortRound = 0;
        switch (poolName) {
            case "檢測極多":
            case "檢測極空":
                handler.post(sortTask);
                break;
        }
    }

    /**
     * Only for the "會長AI" pool. Every 10 seconds it requests the push list and keeps entries whose
     * release date matches today's yyyy/MM/dd. It skips stocks missing from stockDataMap and
     * repeated stocks.
     */
    private void startAiPolling() {
        handler.removeCallbacks(aiRefreshTask);
        if (!"會長AI".equals(poolName)) return;
        final Context context = this.context;

        handler.post(aiRefreshTask = new Runnable() {
            @Override
            public void run() {
                ServerRequests.requestPushList(context, "1", false, new RequestDispatcher.ResultListener() {
                    @Override
                    public void onSuccess(String contentUrl, RequestManager request) {

                        ItemPush itemPush = new ApiResponseParser(context, request).parseTxidResponse(contentUrl, ItemPush.class);

                        List<ItemStockPool> pools = new ArrayList<ItemStockPool>();

                        // With daily data, the list is built only after stockListLoader finishes,
                        // so stockDataMap can supply names. The early return stops the empty list
                        // below from being shown before then.
                        if (itemPush != null && itemPush.daily != null) {

                            List<ItemPush.ItemData> list = itemPush.daily;
                            AppApplication.stockListLoader.load(context, AppApplication.stockListLoader.new StockListLoadListener() {
                                @Override
                                public void runAfterLoad() {
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
                                    String today = dateFormat.format(new Date());
                                    String stocks = "";
                                    for (ItemPush.ItemData data : list) {
                                        if (today.equals(data.releaseTime.split(" ")[0])) {

                                            // Duplicates are detected with a ",number," marker
                                            // string. After 1234 is added, stocks contains
                                            // ",1234,", so a second 1234 entry is skipped.
                                            if (!LearnerUtils.isEmptyValue(data.stock) && AppApplication.stockDataMap.containsKey(data.stock) && !stocks.contains("," + data.stock + ",")) {
                                                stocks = stocks + "," + data.stock + ",";
                                                ItemStockPool item = new ItemStockPool();
                                                item.time = data.releaseTime;
                                                item.stockNo = data.stock;
                                                item.stockName = AppApplication.stockDataMap.get(item.stockNo).stockName;
                                                pools.add(item);
                                            }
                                        }
                                    }
                                    poolList = pools;
                                    refreshView();
                                }
                            });
                            return;
                        }

                        poolList = pools;
                        refreshView();
                    }
                });

                // The next run is scheduled as soon as this request is sent, not when the response
                // arrives.
                handler.postDelayed(this, 10 * 1000);
            }
        });
    }

    /**
     * Stops the handler tasks and disposes the Rx subscriptions. The websocket is closed only if
     * one was opened.
     */
    public void release() {
        if (webSocketClient != null)
            webSocketClient.close();
        handler.removeCallbacks(sortTask);
        handler.removeCallbacks(aiRefreshTask);
        disposables.dispose();
    }

    /**
     * For these pools, pool cards use the separate number, name, price and change fields instead
     * of the stacked HTML layout.
     */
    public boolean isSpecialFilter() {
        switch (poolName) {
            case "空方跌破下軌1":
            case "空方跌破下軌2":
            case "多方站上上軌1":
            case "多方站上上軌2":
            case "強勢標的":
            case "弱勢標的":
            case "大學堂股池一覽 - 多方":
            case "大學堂股池一覽 - 空方":
            case "會長AI":
            case "會長空方精選股":
            case "跳空開低":
            case "跳空開高":
            case "會長多方精選股":

                return true;
        }
        return false;
    }

    /**
     * Disposes the earlier filter's Rx subscriptions and creates a new container. It then stores
     * the filter's index, type, name and topic, and restarts the sort timer for the new pool.
     */
    public void selectFilter(int selectedFilterIndex, int type) {
        disposables.dispose();
        disposables = new CompositeDisposable();

        try {
            this.filterIndex = selectedFilterIndex;
            this.viewType = type;
            this.poolName = filterData.getValue(filterIndex, "漏斗名稱");
            this.topic = filterData.getValue(filterIndex, "訂閱");

            startSortTimer();

            // Some topic values are source names rather than subscription topics. They pick an API
            // load or the AI polling instead of a stream or socket.
            if ("交易所警示股".equals(topic)) {
                loadTradeWarnings();
            } else if ("注意股票".equals(topic)) {
                requestNoticeStocks();
            } else if ("可轉債清單".equals(topic)) {
                requestConvertibleBonds();
            } else if ("會長AI".equals(topic)) {
                startAiPolling();
            } else if ("/topic/poolHistory".equals(topic)) {
                disposables.add(StockPoolService.getInstance().subscribePool("/topic/poolHistory").observeOn(AndroidSchedulers.mainThread()).subscribe(ob -> onPoolHistory(ob)));
            } else if ("/topic/shortPoolHistory".equals(topic)) {
                disposables.add(StockPoolService.getInstance().subscribePool("/topic/shortPoolHistory").observeOn(AndroidSchedulers.mainThread()).subscribe(ob -> onShortPoolHistory(ob)));
            } else {
                // Any other topic opens a STOMP connection and subscribes when it opens. Each
                // message is parsed into a new sorted list.
                webSocketClient = new SocketConnection(context, context.getString(R.string.web_claud_domain), null, new SocketConnection.SocketListener() {
                    @Override
                    public void onOpened(SocketClient client, String sessionId) {
                        try {
                            // The topic field is read when the connection opens, not when this
                            // method runs. Subscribe failures are ignored.
                            webSocketClient.getClient().topic(topic).subscribe(ob -> handleMessage(ob));
                        } catch (Exception e) {
                        }
                    }

                    private void handleMessage(SocketMessage socketMessage) {
                        parseSocketMessage(socketMessage.d(), poolList);
                    }

                    @Override
                    public void onClosed(SocketConnection connection, String reason) {
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rendering is handed to MultiRecyclerView's PoolAdapter. adapter points to it so setSocket's redraw
     * reaches it.
     */
    private void loadTradeWarnings() {
        new OwlStockPoolLoader(context, new OwlStockPoolLoader.PoolsCallback() {
            @Override
            public void onPoolsLoaded(Object model, RequestManager request) {
                List items = (List) model;

                // An empty result shows the empty state. Otherwise multiRecyclerView is kept in a
                // field so that setSocket can later pass it a new socket.
                if (LearnerUtils.isEmptyValue(items)) {
                    emptyScrollView.setVisibility(VISIBLE);
                    emptyScrollView.getChildAt(0).setVisibility(VISIBLE);
                    recyclerView.setVisibility(GONE);
                } else {
                    emptyScrollView.setVisibility(GONE);
                    recyclerView.setVisibility(VISIBLE);
                    multiRecyclerView = new MultiRecyclerView(context, true, false);
                    multiRecyclerView.setSocket(socketHandler);
                    multiRecyclerView.adapter = multiRecyclerView.new PoolAdapter(items);
                    multiRecyclerView.adapter.reload();
                    adapter = multiRecyclerView.adapter;
                    recyclerView.setLayoutManager(linearLayoutManager);
                    recyclerView.setAdapter(adapter);
                }
            }
        });
    }

    private void requestConvertibleBonds() {
        // The token is fetched first, and the load runs in the callback with the returned path.
        AppApplication.owlAuthManager.getToken(context, newPath -> {
            loadConvertibleBonds(newPath);
        });
    }

    private void requestNoticeStocks() {
        AppApplication.owlAuthManager.getToken(context, newPath -> {
            loadNoticeStocks(newPath);
        });
    }

    @Override
    public String getNowDate() {
        return TradingSessions.getTodayDate(this);
    }

    @Override
    public int getNowTime() {
        return TradingSessions.getCurrentHhmm(this);
    }

    @Override
    public int getTradingTime(RFStockPrice record) {
        return TradingSessions.parseUpdateTime(this, record);
    }

    @Override
    public boolean isTradable(RFStockPrice record) {
        return TradingSessions.isUpdatedToday(this, record);
    }

    /**
     * isExpired is answered by TradingSessions.isCallAuction.
     */
    @Override
    public boolean isExpired(RFStockPrice record) {
        return TradingSessions.isCallAuction(this, record);
    }

    /**
     * isOutdated is answered by TradingSessions.isContinuousTrading. LikeViewHolder binding uses
     * it to blank the live price.
     */
    @Override
    public boolean isOutdated(RFStockPrice record) {
        return TradingSessions.isContinuousTrading(this, record);
    }

    /**
     * isSettled is answered by TradingSessions.isHalted. It is the other condition in
     * LikeViewHolder binding that blanks the live price.
     */
    @Override
    public boolean isSettled(RFStockPrice record) {
        return TradingSessions.isHalted(this, record);
    }

    /**
     * Forwards the socket to multiRecyclerView when trade warnings are shown, then redraws so rows
     * register with the new hub.
     */
    public void setSocket(MarketDataHub socketHandler) {
        this.socketHandler = socketHandler;

        if (multiRecyclerView != null) multiRecyclerView.setSocket(socketHandler);

        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Sends the analytics triple stored under "單排" for viewType 1, under "雙排" for other values, or
     * nothing for -1. It then calls refreshView to switch the layout manager and build new
     * holders.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;

        try {
            String[] tagDescription = viewType == -1 ? null : (viewType == 1 ? filterData.getValue(filterIndex, "單排").split(",") : filterData.getValue(filterIndex, "雙排").split(","));
            if (tagDescription != null)
                new AnalyticsReporter(context).sendEvent(tagDescription[0], tagDescription[1], tagDescription[2], "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        refreshView();
    }
}

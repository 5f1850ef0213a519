/*
 * Shows one stock's detail screen and keeps its live price depth fed over a STOMP web socket. The
 * stock comes from a "name number" argument. An optional JSON list of stocks plus a start index
 * lets the title arrows step through neighbours with wraparound. Loading a stock closes the old
 * socket, pauses the detail view and asks for socket auth; once auth arrives, a socket opens and
 * subscribes to that stock's depth topic, whose messages are pushed into the depth panel and price
 * chart on the UI thread. Pool history arrives through two Rx subscriptions made in onResume and
 * cleared in onPause, and the chart is redrawn only once both histories are present.
 */
package com.rensavia.rensavia.activity;

import com.rensavia.rensavia.utils.ScreenHelper;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemMarketIndex;
import com.rensavia.rensavia.domain.ItemOwlAuth;
import com.rensavia.rensavia.domain.ItemPoolLog;
import com.rensavia.rensavia.domain.ItemPriceDepth;
import com.rensavia.rensavia.domain.MarketIndexCate;
import com.rensavia.rensavia.domain.StockItem;
import com.rensavia.rensavia.object.PoolMarker;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.object.hashtag.HashTag;
import com.rensavia.rensavia.object.stock.StockInfoView;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.pool.StockPoolService;
import com.rensavia.rensavia.utils.base.BaseActivity2;
import com.rensavia.rensavia.utils.base.MessageHandler;
import com.rensavia.rensavia.utils.base.SocketConnection;
import com.rensavia.rensavia.utils.base.SocketHelper;
import com.rensavia.rensavia.utils.websocket.client.core.AuthHeader;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;
import com.talrevex.graphview.ItemOwlData;

import io.reactivex.disposables.CompositeDisposable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityStockInfo extends BaseActivity2 implements SocketConnection.SocketListener, MessageHandler {

    private TitleView titleView;
    private StockInfoView stockInfoView;
    private String stockName;
    private String stockNo;
    private SocketConnection socketClient;
    /**
     * Parsed from the inherited pageCategory JSON in onCreate; while null or empty, no arrow
     * navigation is wired.
     */
    private List<StockItem> stockItems;
    private String stockInfoArg = "";
    /**
     * A non-empty value makes canSwitchStock refuse a switch to a different stock.
     */
    public String convertibleInfo = "";
    /**
     * -1 means the position is unknown, so findStockIndex searches stockItems by number; the
     * arrows overwrite it with the wrapped index.
     */
    public int stockIndex = -1;
    /**
     * Holds the two pool-history subscriptions; onPause clears rather than disposes it, so
     * onResume can add to it again.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both keys are cleared on entry so a value left by an earlier visit cannot make onResume
        // switch stock or force a page type.
        prefs.edit().remove("focus_stock_info").commit();
        prefs.edit().remove("stockinfo_page_type").commit();

        // A fresh start reads the intent extras; a recreated activity reads what
        // onSaveInstanceState stored.
        if (savedInstanceState == null) {
            stockInfoArg = getIntent().getStringExtra("Stock_Info");
            convertibleInfo = getIntent().getStringExtra("Convertible_Info");
        } else {
            stockInfoArg = savedInstanceState.getString("Stock_Info");
            convertibleInfo = savedInstanceState.getString("Convertible_Info");
        }

        // pageCategory and pageId come from the base class; if either fails to parse, the
        // exception is printed and whatever was assigned before it stays, so stockItems may be
        // null while stockIndex is still -1.
        try {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<StockItem>>() {
            }.getType();
            stockItems = gson.fromJson(pageCategory, type);
            stockIndex = Integer.parseInt(pageId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any change in the pool markers rebuilds the title so its trailing marker stays current.
        stockTagHelper = new PoolMarker(context);
        stockTagHelper.setListener(new PoolMarker.ChangeListener() {
            @Override
            public void onChanged() {
                updateTitle();
            }
        });

        // The argument is "name number", e.g. "Alpha 1234" gives name Alpha and number 1234; a
        // null argument or one without a space leaves the missing fields null.
        try {
            String stockInfo[] = stockInfoArg.split(" ");
            stockName = stockInfo[0];
            stockNo = stockInfo[1];
        } catch (Exception ignored) {
        }

        boolean isOpenCapitalOrder = prefs.getBoolean("capital_order_enable", false);

        setContentView(R.layout.activity_stock_info);

        titleView = findViewById(R.id.stock_info_title_view);
        LinearLayout stockInfoLayout = findViewById(R.id.stock_info_layout);
        stockInfoView = findViewById(R.id.stock_info_stock_info_view);
        stockInfoView.loadStock(stockNo, stockName);

        updateTitle();
        // With capital ordering on, the add button is aligned left with a 35 dp margin; otherwise
        // it sits at the right with no margin.
        titleView.addImageButtonWithMargin(
                R.mipmap.icon_add,
                isOpenCapitalOrder ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT,
                isOpenCapitalOrder ? ScreenHelper.dp(35) : 0,
                null,
                addClickListener
        ).setPadding(0, ScreenHelper.dp(12), ScreenHelper.dp(12), ScreenHelper.dp(12));

        hashTag = titleView.getHashTag();
        hashTag.setDisplayType(1);
        hashTag.setStockNo(stockNo);

        if (isOpenCapitalOrder) {
            // The order screen is given the number and name read at click time, so it follows any
            // stock reached later with the arrows.
            titleView.setRightButtonListener("下單", new ThrottledClickListener(1500) {
                @Override
                public void onDebouncedClick(View v) {
                    Intent intent = new Intent(context, ActivityOrder.class);
                    intent.putExtra("page_id", stockNo);
                    intent.putExtra("page_name", stockName);
                    context.startActivity(intent);
                }
            });
        }

        // The two action images are tagged so the one shared listener can tell which direction was
        // pressed.
        if (!LearnerUtils.isEmptyValue(stockItems)) {
            updateArrowVisibility(findStockIndex());
            ImageView im[] = titleView.getActionImages();
            im[0].setTag("Left");
            im[1].setTag("Right");
            im[0].setOnClickListener(arrowClickListener);
            im[1].setOnClickListener(arrowClickListener);
        }
    }

    /**
     * Removing any pending refreshTask before posting it with no delay makes rapid switches
     * collapse into a single load that runs after the current UI work. The old socket is closed
     * and the view paused first, so depth messages for the previous stock stop before the fields
     * change.
     */
    private synchronized void switchStock(String stockNo, String stockName) {
        releaseStockView();

        if (stockInfoView != null && stockInfoView.views != null && stockInfoView.views.depthPanel != null) {
            if (stockInfoView.views.depthPanel.pagerView != null) {
                stockInfoView.views.depthPanel.pagerView.setVisibility(View.INVISIBLE);
            }
        }

        this.stockNo = stockNo;
        this.stockName = stockName;

        pageData = stockName + " " + stockNo;

        updateTitle();
        stockInfoView.clearStateAsync(false);
        stockInfoView.refreshViewsAsync(false);
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 0);
    }

    /**
     * Returns the cached stockIndex when set; otherwise the first list position whose number
     * equals stockNo, or -1 if none matches. stockItems must be non-null.
     */
    private int findStockIndex() {
        if (stockIndex != -1) {
            return stockIndex;
        }

        for (int i = 0; i < stockItems.size(); i++) {
            if (stockItems.get(i).stockNo.equals(stockNo)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Keeps only entries for the current stock and turns each into a chart row sized to the
     * history titles: column 0 gets the time as HHmm and column 5 the price, and the other columns
     * stay null. A time of "<date> 09:30:15" yields "0930". Returns null for a null or empty log;
     * a time without a space or colon throws.
     */
    private ItemOwlData buildChartData(ItemPoolLog itemPoolLog) {
        ItemOwlData poolChartData = null;

        if (itemPoolLog != null && !LearnerUtils.isEmptyValue(itemPoolLog.stocks)) {
            poolChartData = LearnerUtils.createHistoryTitles();

            for (ItemPoolLog.ItemData itemData : itemPoolLog.stocks) {
                if (!stockNo.equals(itemData.stockNo)) {
                    continue;
                }

                String[] oo = new String[poolChartData.getTitle().size()];
                String[] times = itemData.time.split(" ")[1].split(":");
                oo[0] = times[0] + times[1];
                oo[5] = itemData.price;
                poolChartData.addItem(new ArrayList<String>(Arrays.asList(oo)));
            }
        }

        return poolChartData;
    }

    /**
     * The raw list is wrapped as {"stocks": [...]} and re-parsed into an ItemPoolLog, then a chart
     * refresh is posted to the price view.
     */
    private void showPoolHistory(final List codeTable) {
        String json = "{\"stocks\":" + new Gson().toJson(codeTable) + "}";
        stockInfoView.setPoolData(true, new Gson().fromJson(json, ItemPoolLog.class));
        postChartUpdate();
    }

    /**
     * Same path as showPoolHistory, but passes false to setPoolData.
     */
    private void showShortPoolHistory(final List codeTable) {
        String json = "{\"stocks\":" + new Gson().toJson(codeTable) + "}";
        stockInfoView.setPoolData(false, new Gson().fromJson(json, ItemPoolLog.class));
        postChartUpdate();
    }

    /**
     * Both logs must be present; until the second history arrives, the trend data is left
     * unchanged.
     */
    private void updateChartData() {
        if (stockInfoView.poolMultiLogPublic != null
                && stockInfoView.poolEmptyLogPublic != null) {
            ItemOwlData poolChartData = buildChartData(stockInfoView.poolMultiLogPublic);
            ItemOwlData emptyPoolChartData = buildChartData(stockInfoView.poolEmptyLogPublic);
            stockInfoView.views.priceView.setTrendDataPair(poolChartData, emptyPoolChartData);
        }
    }

    /**
     * A null auth is ignored. Any current socket is closed and dropped. A new one is opened only
     * while an ActivityStockInfo is the top activity, so auth arriving after another screen came
     * to the front opens nothing. reconnectEnabled is set false on the new socket.
     */
    private void connectWebSocket(ItemOwlAuth itemOwlAuth) {
        if (itemOwlAuth != null) {
            if (socketClient != null) {
                socketClient.close();
                socketClient = null;
            }

            if (AppApplication.getTopActivity() == null) {
                return;
            }

            if (AppApplication.getTopActivity() instanceof ActivityStockInfo) {
                if (socketClient == null) {
                    socketClient = new SocketConnection(
                            context,
                            itemOwlAuth.websocketServiceUrl,
                            SocketConnection.toHeaderList(new AuthHeader("Bearer", itemOwlAuth.token)),
                            this
                    );
                }

                socketClient.reconnectEnabled = false;
            }
        }
    }

    /**
     * Public entry for auth supplied from outside; it connects the same way as the loadStockList
     * callback.
     */
    public void onAuthReceived(ItemOwlAuth itemOwlAuth) {
        connectWebSocket(itemOwlAuth);
    }

    /**
     * Wraps off-list positions: with 5 stocks, 5 becomes 0 and -1 becomes 4. From an unknown
     * position (-1), Left computes -2 and lands on the last stock, while Right computes 0.
     */
    private int wrapStockIndex(int index) {
        if (index >= stockItems.size()) {
            return 0;
        } else if (index < 0) {
            return stockItems.size() - 1;
        }
        return index;
    }

    /**
     * Makes both arrows visible; any failure getting the action images is swallowed.
     */
    private void updateArrowVisibility(int position) {
        try {
            ImageView im[] = titleView.getActionImages();
            im[0].setVisibility(View.VISIBLE);
            im[1].setVisibility(View.VISIBLE);
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on the UI thread. stockIndex is assigned the wrapped index before the item is read,
     * then switchStock reloads. Errors such as a null list are printed instead of thrown.
     */
    private ThrottledClickListener arrowClickListener = new ThrottledClickListener(0) {
        @Override
        public void onDebouncedClick(final View v) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StockItem item;

                        switch (v.getTag().toString()) {
                            case "Left":
                                item = stockItems.get(stockIndex = wrapStockIndex(findStockIndex() - 1));
                                switchStock(item.stockNo, item.stockName);
                                break;
                            case "Right":
                                item = stockItems.get(stockIndex = wrapStockIndex(findStockIndex() + 1));
                                switchStock(item.stockNo, item.stockName);
                                break;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    updateArrowVisibility(findStockIndex());
                }
            });
        }
    };

    /**
     * The title is parsed as HTML so the text from bulletFor can carry markup after the name and
     * number.
     */
    private void updateTitle() {
        titleView.getTitle().setText(Html.fromHtml(stockName + " " + stockNo + stockTagHelper.bulletFor(stockNo)));
    }

    private PoolMarker stockTagHelper;

    /**
     * Passes the current stock as number, a space, then name.
     */
    private ThrottledClickListener addClickListener = new ThrottledClickListener(1500) {
        @Override
        public void onDebouncedClick(View v) {
            Intent intent = new Intent(context, ActivityStockAdd.class);
            intent.putExtra("Stock_Info", stockNo + " " + stockName);
            context.startActivity(intent);
        }
    };

    /**
     * Posting to the price view makes updateChartData run on the UI thread after messages already
     * queued.
     */
    private void postChartUpdate() {
        stockInfoView.views.priceView.post(new Runnable() {
            @Override
            public void run() {
                updateChartData();
            }
        });
    }

    private Handler handler = new Handler();
    /**
     * Skipped once the activity is finishing, so a load posted by switchStock cannot run after
     * finish.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }

            loadStock(stockNo, stockName);
        }
    };
    private HashTag hashTag;

    /**
     * The old socket and view are released before the fields change. loadStockData then requests
     * socket auth, whose callback subscribes using the new stockNo.
     */
    private void loadStock(String stockNo, String stockName) {
        releaseStockView();

        this.stockNo = stockNo;
        this.stockName = stockName;

        pageData = stockName + " " + stockNo;

        updateTitle();

        stockInfoView.loadStock(stockNo, stockName);
        hashTag.setStockNo(stockNo);

        loadStockData();
        postChartUpdate();
    }

    /**
     * Auth loads asynchronously, and the callback opens the socket for whatever stock is current
     * when it arrives.
     */
    private void loadStockList() {
        AppApplication.wsAuthLoader.loadWsAuth(context, itemOwlAuth -> connectWebSocket(itemOwlAuth));
    }

    /**
     * Closes the socket but keeps the reference; connectWebSocket closes and clears it again
     * before opening a new one.
     */
    private void releaseStockView() {
        if (socketClient != null) {
            socketClient.close();
        }

        stockInfoView.onPause();
    }

    private void loadStockData() {
        loadStockList();
        stockInfoView.onResume();
    }

    /**
     * Returns true when the number is empty, the context is empty or the activity is finishing;
     * otherwise a switch is allowed only for a different number while convertibleInfo is empty.
     */
    public boolean canSwitchStock(String stockNo, String stockName) {
        if (!LearnerUtils.isEmptyValue(stockNo)
                && !LearnerUtils.isEmptyValue(context)
                && !isFinishing()) {
            return !stockNo.equals(this.stockNo)
                    && LearnerUtils.isEmptyValue(convertibleInfo);
        }
        return true;
    }

    @Override
    public void onClosed(SocketConnection socketClient, String cause) {
    }

    /**
     * Subscribes to the depth topic of the stock current when the socket opens; onMessage matches
     * the same prefix.
     */
    @Override
    public void onOpened(SocketClient stompClient, String protocolVersion) {
        subscribeAll(stompClient, "/topic/stock1." + stockNo);
    }

    /**
     * This and the parsing, sending and subscribing callbacks below each pass this activity to the
     * matching SocketHelper method.
     */
    @Override
    public ItemOwlData parseKbar(String jsonString) {
        return SocketHelper.toKbarChart(this, jsonString);
    }

    @Override
    public int parseBattery(String input) {
        return SocketHelper.parseSmallInt(this, input);
    }

    @Override
    public ItemMarketIndex parseMarketIndex(MarketIndexCate categoryType, String jsonString) {
        return SocketHelper.toMarketIndex(this, categoryType, jsonString);
    }

    @Override
    public void onMessage(SocketClient stompClient, String topic, Object data, String prevTopic, Object prevData) {
        // Data on this topic is cast to ItemPriceDepth, and other topics are ignored here. Views
        // are touched only on the UI thread and null-checked, since the view set may be absent.
        if (topic.contains("/topic/stock1.")) {
            final ItemPriceDepth depth = (ItemPriceDepth) data;

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    StockInfoView.StockInfoViews stockInfoViews
                            = stockInfoView.getClassVariable();

                    if (stockInfoViews != null
                            && stockInfoViews.depthPanel != null) {
                        stockInfoViews.depthPanel.updatePriceDepth(
                                stockInfoViews.stockPrice,
                                depth
                        );
                    }

                    if (stockInfoViews != null
                            && stockInfoViews.priceView != null) {
                        stockInfoViews.priceView.setFifthViewData(depth);
                    }
                }
            });
        }
    }

    @Override
    public MessageHandler subscribe(SocketClient stompClient, String topic, Object handler) {
        return SocketHelper.subscribeOnce(this, stompClient, topic, handler);
    }

    @Override
    public SparseArray parseOhlc(String jsonString) {
        return SocketHelper.toMovingAverages(this, jsonString);
    }

    @Override
    public void sendChatSellBuy(Context context, String message, SocketClient webSocket) {
        SocketHelper.sendChatSellBuy(this, context, message, webSocket);
    }

    @Override
    public void sendChatMatch(Context context, String message, SocketClient webSocket) {
        SocketHelper.sendChatMatch(this, context, message, webSocket);
    }

    @Override
    public boolean dispatchIfKnown(SocketClient stompClient, String topic, Object data) {
        return SocketHelper.dispatchMessage(this, stompClient, topic, data);
    }

    @Override
    public ItemOwlData createKbarTitles() {
        return SocketHelper.createKbarTitles(this);
    }

    @Override
    public CopyOnWriteArrayList parsePoolStocks(String jsonString) {
        return SocketHelper.parseStockPool(this, jsonString);
    }

    @Override
    public String unzip(String content) {
        return SocketHelper.unzip(this, content);
    }

    @Override
    public List parsePoolHistory(String jsonString) {
        return SocketHelper.parseCodeTable(this, jsonString);
    }

    @Override
    public MessageHandler subscribeAll(SocketClient stompClient, String... topics) {
        return SocketHelper.subscribeAll(this, stompClient, topics);
    }

    @Override
    public int parseCodeTable(String input) {
        return SocketHelper.parseSignedSmallInt(this, input);
    }

    /**
     * Pending refreshes are removed so refreshTask cannot load a stock after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stockInfoView.onDestroy();
        handler.removeCallbacks(refreshTask);
    }

    /**
     * Finishes and restarts with the new intent so onCreate reads its extras afresh.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        finish();
        startActivity(intent);
    }

    /**
     * Releases the socket and view, stops the ribbon and the marker updates, and clears the pool
     * subscriptions; onResume restarts each of these.
     */
    @Override
    protected void onPause() {
        super.onPause();
        releaseStockView();
        stockInfoView.views.priceView.disableRibbon();
        stockTagHelper.dispose();
        subscriptions.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read once and removed, so the switch happens only on the first resume after it was
        // stored.
        String focusStockInfo = prefs.getString("focus_stock_info", null);
        if (focusStockInfo != null) {
            prefs.edit().remove("focus_stock_info").commit();
        }

        // A stored "name no" pair switches this screen to that stock instead of reloading the current one
        boolean switched = false;
        try {
            if (!LearnerUtils.isEmptyValue(focusStockInfo)) {
                if (focusStockInfo.contains(" ")) {
                    String[] stockInfo = focusStockInfo.split(" ");
                    // The stored order is "name no", hence index 1 is the number. switchStock
                    // reloads the stock; the page type, ribbon and pool subscriptions below follow.
                    switchStock(stockInfo[1], stockInfo[0]);
                    switched = true;
                }
            }
        } catch (Exception ignored) {
        }

        // With no switch, the current stock's socket and view are restarted, since onPause
        // released them.
        if (!switched)
            loadStockData();

        // A stored page type overrides the view's own, which serves as the default.
        stockInfoView.setPageType(prefs.getString("stockinfo_page_type", stockInfoView.views.pageType));
        stockInfoView.views.priceView.enableRibbon();
        stockTagHelper.subscribe();

        // Both pool histories are delivered on the main thread, and each triggers a chart update
        // after its data is stored.
        subscriptions.addAll(
                StockPoolService
                        .getInstance()
                        .subscribePool("/topic/poolHistory")
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::showPoolHistory),
                StockPoolService
                        .getInstance()
                        .subscribePool("/topic/shortPoolHistory")
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::showShortPoolHistory)
        );
    }

    /**
     * Stores the original arguments, so a recreated screen reloads the stock named in Stock_Info,
     * not one reached later with the arrows or a focus switch.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("Stock_Info", stockInfoArg);
        outState.putString("Convertible_Info", convertibleInfo);
    }
}

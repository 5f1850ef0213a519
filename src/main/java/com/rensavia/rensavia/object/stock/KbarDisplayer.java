/*
 * Drives a quote screen for a stock or market index: a price header, a period tab bar switching
 * between a live trend view, a trade-detail panel, minute bars and day, week and month K-bar
 * charts. One socket delivers quotes, trade matches, index data and per-interval minute bars; a
 * second delivers battery, code-table and OHLC moving-average topics, and both end in onMessage or
 * topic listeners. Trades and index details feed a KBarAggregator (tickData), whose running daily
 * bar is merged as the last row into the period series that KbarLoadTask and KbarApplyTask fetch
 * over HTTP. Each chart update is serialized with Gson and loaded into the shared TechIndexView.
 * onResume starts both sockets and a 5-second refresh loop; onPause stops them.
 */
package com.rensavia.rensavia.object.stock;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityKLine;
import com.rensavia.rensavia.domain.ItemKBar;
import com.rensavia.rensavia.domain.ItemMarketIndex;
import com.rensavia.rensavia.domain.ItemSocket;
import com.rensavia.rensavia.domain.ItemStockPrice;
import com.rensavia.rensavia.domain.MarketIndexCate;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.object.ShowTabBar;
import com.rensavia.rensavia.object.common.BatteryView;
import com.rensavia.rensavia.object.common.StopWatchView;
import com.rensavia.rensavia.utils.HtmlUtils;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.TechIndexView;
import com.rensavia.rensavia.utils.TradingSession;
import com.rensavia.rensavia.utils.api.OwlApiClient;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.rensavia.rensavia.utils.base.BaseLinearLayout;
import com.rensavia.rensavia.utils.base.ListDividerDecoration;
import com.rensavia.rensavia.utils.base.MessageHandler;
import com.rensavia.rensavia.utils.base.SocketConnection;
import com.rensavia.rensavia.utils.base.TimingLogHelper;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketMessage;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.ItemPriceMatch;
import com.talrevex.pritalio.PritalioView;
import com.talrevex.starwave_meta.params.RFStockPrice;
import com.project.object.textview.AutoResizeTextView;

import app.log.Logger;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

/**
 * The view is its own listener for periodTabBar taps through onItemEvent and receives decoded
 * socket messages through onMessage, with the subscribing aggregator passed as the tag.
 */
public class KbarDisplayer extends BaseLinearLayout implements FocusTabRecyclerView.OnTabEventListener, MessageHandler, TradingSession {
    /**
     * These labels double as pageType values and as the text of the period tabs, so refreshChart
     * and showPage switch on the same strings the user taps.
     */
    private static final String TAG_DAY_FK = "日";
    private static final String TAG_PERIOD_PRICE = "即時";
    private static final String TAG_DETAIL = "明細";
    private static final String PERIOD_TICK = "分";
    /**
     * Key in tickData.getKBars() whose bar buildLastKbarRow turns into the live row merged into
     * the day, week and month series.
     */
    private static final int TICK_MERGE_MINUTE = 1440;
    private static final int DISPLAY_ON = View.VISIBLE;
    private static final int DISPLAY_OFF = View.GONE;
    /**
     * debugCompareKbar reads key PRICE_MATCH_INDEX + 1, that is 1, which is also the one-minute
     * entry of tickIntervals used as a kbarSeriesByKey key.
     */
    private static final int PRICE_MATCH_INDEX = 0;
    private static final String PREF_MA_SHORT = "marboview_ma_short";
    /**
     * Live daily row built by buildLastKbarRow and consumed by mergeKbarData; null until the
     * aggregator has a bar under TICK_MERGE_MINUTE, and cleared again by resetState.
     */
    private ArrayList<String> lastKbarRow;
    /**
     * Quotes that arrive while tickLoading is true wait here; handleStockPrice drains them in
     * arrival order once the initial match or index snapshot has been processed.
     */
    private CopyOnWriteArrayList<RFStockPrice> pendingPrices = new CopyOnWriteArrayList<>();
    /**
     * Mutable copy of the page labels, because setSymbol inserts the detail page at position 1 for
     * market indexes.
     */
    private List<String> pageTypes;
    /**
     * When true, handleTopicTick also gathers the distinct bar dates of each message.
     */
    boolean collectDates = false;

    /**
     * Runs on the handler: selectTrendData must run first because mergeTrendTick appends the
     * aggregator's latest bar to whatever trendOwlData it picked.
     */
    public void resetPriceAndTrend() {
        handler.post(new Runnable() {
            public void run() {
                selectTrendData();
                mergeTrendTick();
                // An empty trend series hands null to the price view, which clears the trend
                // instead of drawing stale data.
                if(LearnerUtils.isEmptyValue(trendOwlData)) {
                    stockPriceView.setTrendViewData(null);
                } else if(stockPriceView != null) {
                    stockPriceView.refreshTrendMode();
                    stockPriceView.setTrendViewData(trendOwlData);
                }
            }
        });
    }

    /**
     * Stores the symbol and, for market indexes, reshapes the screen: the detail page is added
     * once, the stock panel is forced to its trade-detail tab with tabs and header hidden, and the
     * price row and chart of the price view are hidden. A non-empty symbol then triggers a token
     * request whose callback shows the current page, which fetches chart data if needed.
     */
    public void setSymbol(String symbol, String title) {
        this.symbol = symbol;
        if(LearnerUtils.isMarketIndex(symbol)) {
            // The contains check keeps repeated calls from inserting the detail tab twice.
            if(!pageTypes.contains(TAG_DETAIL)) pageTypes.add(1, TAG_DETAIL);
            stockPanelView.typeTabs.selectTab(stockPanelView.typeLabels.indexOf("交易明細"));
            stockPanelView.typeTabs.setVisibility(View.GONE);
            stockPanelView.headerRow.setVisibility(View.GONE);
            // The tab bar must be rebound because pageTypes just gained an entry, which shifts the
            // index of every later page.
            periodTabBar.setItems(pageTypes, this, 0);
            periodTabBar.setFocusIndex(pageTypes.indexOf(pageType));
            stockPriceView.priceRow.setVisibility(View.GONE);
            stockPriceView.chartContainer.setVisibility(View.GONE);
        }
        if(!LearnerUtils.isEmptyValue(this.symbol)) AppApplication.owlAuthManager.getToken(context, token -> refreshPageType(token));
    }

    /**
     * All label and key arrays are filled before initChart because createLayout builds the chart,
     * line, cost and interval bars from them.
     */
    public KbarDisplayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        new DecimalFormat("###,###,###");
        chartTypeLabels = new String[]{"成交量", "KD", "MACD", "RSI", "DMI", "外資", "投信", "主力", "自營"};
        // Parallel to chartTypeLabels: tab i stores pritalioTypeCodes[i] as the chart-type
        // preference, and bindTab highlights the tab whose code equals the saved value.
        pritalioTypeCodes = new int[]{0x1010, 0x40, 0x20, 0x80, 0x8000, 0x100, 0x200, 0x300, 0x2400};
        subLineNames = new String[]{"外資", "投信", "主力", "融資", "布林(1)", "布林(2)", "短均", "長均", "成本"};
        // Parallel to subLineNames; the first four keys equal costBarKeys, so those tabs are
        // hidden outside the day page, and the last key toggles costBar instead of a chart line.
        lineBarKeys = new String[]{"marboview_cost_foreign", "marboview_cost_domestic", "marboview_cost_major", "marboview_cost_dealer", "marboview_boll_x1", "marboview_boll_x2", PREF_MA_SHORT, "marboview_ma_long", "成本"};
        costBarNames = new String[]{"外資", "投信", "主力", "融資"};
        // Parallel to costBarNames; a tap flips the boolean preference at the same position.
        costBarKeys = new String[]{"marboview_cost_foreign", "marboview_cost_domestic", "marboview_cost_major", "marboview_cost_dealer"};
        // Minute interval of each tab in tickTabBar; the same values key kbarSeriesByKey and form
        // the minute-bar topic paths, e.g. "5" subscribes to an mk5 topic.
        tickIntervals = new String[]{"1", "5", "15", "30", "60"};
        initChart();
    }

    /**
     * pageTypes must exist before createLayout because getTabLayout binds it, and createLayout
     * must run before the listener is attached because it creates tickTabBar.
     */
    private void initChart() {
        kLineChart.ClearChartData();
        String[] keys = new String[]{TAG_PERIOD_PRICE, PERIOD_TICK, "日", "週", "月"};
        pageTypes = new ArrayList<>(Arrays.asList(keys));
        // A saved page type is honoured only if it still appears in pageTypes; otherwise the
        // default live page stays.
        String prefType = preferences.getString("stockinfo_page_type", pageType);
        if(pageTypes.contains(prefType)) pageType = prefType;
        createLayout();
        tickTabBar.setItems(new ArrayList<>(Arrays.asList(tickIntervals)), new FocusTabRecyclerView.OnTabEventListener() {
            @Override
            public void onItemEvent(TextView label, int position, MotionEvent event, int state) {
                // Tapping the interval already in focus changes nothing.
                if(position == tickTabBar.getFocusIndex()) return;
                kLineChart.ClearChartData();
                // Focus is moved before subscribing because setTopicTickKBar reads the focused
                // interval to build its topic path.
                tickTabBar.setFocusIndex(position);
                if(socketClient != null) setTopicTickKBar(socketClient.getClient());
                refreshChart();
            }
        }, 0);
    }

    /**
     * Builds the view tree: the test banner, the price row, the period tab bar and a
     * RelativeLayout that stacks the chart column, the live price view and the detail panel on top
     * of each other. showPage then picks the visible layer by toggling visibility.
     */
    private void createLayout() {
        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        BaseLinearLayout owlRow = new BaseLinearLayout(context);
        RelativeLayout.LayoutParams ruleParams = new RelativeLayout.LayoutParams(-1, -1);
        owlRow.setGravity(Gravity.RIGHT);
        // Children are added top to bottom: interval tabs, chart, line toggles, cost toggles and
        // chart-type tabs.
        owlRow.addViews(getTickKbar(), getKLineView(), getLineBar(), getCostBar(), getChartBar());
        layout.addView(owlRow, ruleParams);
        // stockPriceView is assigned here, and the page check at the end of this method relies on
        // it.
        layout.addView(stockPriceView = new StockPriceView(context));
        layout.addView(getTickPriceLayout());
        testModeText = new AutoResizeTextView(context);
        // The banner is 20dp high and hidden until updatePriceDisplay finds an expired or outdated
        // quote.
        LinearLayout.LayoutParams testModeParams = new LinearLayout.LayoutParams(-1, screen.dp(20.0F));
        testModeText.setBackgroundColor(Color.parseColor("#e0b000"));
        testModeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        testModeText.setTextColor(Color.BLACK);
        testModeText.setGravity(Gravity.CENTER);
        testModeText.setText("試　　撮");
        testModeText.setTypeface(Typeface.DEFAULT_BOLD);
        testModeText.setVisibility(DISPLAY_OFF);
        testModeText.setLayoutParams(testModeParams);
        LearnerUtils.isMarketIndex(symbol);
        LinearLayout priceRow = new LinearLayout(context);
        LinearLayout.LayoutParams priceRowParams = new LinearLayout.LayoutParams(-1, -2);
        // priceRow is the grandparent of priceText, so updatePriceDisplay colours this whole row
        // when it highlights the price.
        priceRowParams.setMargins(screen.scaled(1), screen.scaled(5), screen.scaled(1), screen.scaled(5));
        priceRow.setOrientation(LinearLayout.HORIZONTAL);
        priceRow.setLayoutParams(priceRowParams);
        priceRow.setGravity(Gravity.CENTER_VERTICAL);
        priceRow.addView(getPriceLayout());
        priceRow.addView(getPowerLayout());
        addViews(testModeText, priceRow, getTabLayout(), layout);
        // Only the live page starts with the price view visible; other pages reveal their own
        // layer in showPage.
        if(!TAG_PERIOD_PRICE.equals(pageType)) stockPriceView.setVisibility(View.GONE);
    }

    /**
     * refreshTask reschedules itself, so removing its callbacks is what stops the 5-second loop
     * while paused.
     */
    public void onPause() {
        disconnectSocket();
        disconnectWebClientNow();
        handler.removeCallbacks(refreshTask);
        PritalioView.OnActivityPause();
    }

    /**
     * Mirrors onPause: posting refreshTask restarts the loop and both sockets are opened anew.
     */
    public void onResume() {
        handler.post(refreshTask);
        connectSocket();
        connectWebClient();
        PritalioView.OnActivityResume();
    }

    /**
     * Opens the second connection and, once open, subscribes to the battery, code-table and OHLC
     * topics of the market. An index symbol is mapped to its category's exchange, so an index and
     * its member stocks share one topic; any other symbol is used as is.
     */
    public void connectWebClient() {
        cloudClient = new SocketConnection(context, context.getString(R.string.web_claud_domain), null, new SocketConnection.SocketListener() {
            @Override
            public void onOpened(final SocketClient client, String message) {
                // A finishing activity subscribes to nothing; otherwise subscription is done on
                // the UI thread.
                if(((Activity)context).isFinishing()) return;
                ((Activity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        MarketIndexCate marketCate = LearnerUtils.findMarketIndexCate(symbol);
                        String market = (marketCate != null) ? marketCate.exchange : symbol;
                        subscribeAll(client, "/topic/battery." + market, "/topic/codeTable." + market, "/topic/OHLC." + market);
                    }
                });
            }
            @Override
            public void onClosed(SocketConnection socket, String id) {}
        });
    }

    /**
     * Nulling the field lets repeated calls do nothing and lets connectWebClient create a fresh
     * connection later.
     */
    public void disconnectWebClientNow() {
        if(cloudClient != null) {
            cloudClient.close();
            cloudClient = null;
        }
    }

    /**
     * Opens the quote connection. On open, a new aggregator replaces tickData and the minute
     * series are cleared, so bars from a previous connection or symbol never mix with the new
     * stream. tickLoading is set so quotes queue until the first snapshot arrives. Index symbols
     * subscribe to the index topic; stocks subscribe to quote, K-bar and match topics and then
     * call sendChatMatch.
     */
    public void connectSocket() {
        socketClient = new SocketConnection(context, context.getString(R.string.web_socket_domain), null, new SocketConnection.SocketListener() {
            @Override
            public void onOpened(final SocketClient client, String message) {
                if(((Activity)context).isFinishing()) return;
                ((Activity)context).runOnUiThread(new Runnable() {
                    // Collects the index's one-minute bars into a separate cache for debugCompareKbar.
                    private void applyIndexTickMessage(SocketMessage message) {
                        try {
                            // The cache is created anew on every message, so pendingKbarSeries
                            // ends up holding only the bars of the latest message.
                            SparseArray<TechIndexView.TechData> kbarCache = new SparseArray<>();
                            ItemStockPrice resp = new Gson().fromJson(message.getPayload(), ItemStockPrice.class);
                            if(resp == null) return;
                            synchronized (kbarCache) {
                                TechIndexView.TechData d = kbarCache.get(TICK_CHART_KEY);
                                if(d == null) {
                                    d = kLineChart.new TechData();
                                    kbarCache.put(TICK_CHART_KEY, d);
                                }
                                JSONArray arr = new JSONArray(resp.content);
                                int max = arr.length();
                                for(int i = 0; i < max; i++) {
                                    ItemKBar kbar = new Gson().fromJson(arr.optString(i), ItemKBar.class);
                                    // Bars whose price is "0" are skipped rather than drawn as
                                    // zero-height bars.
                                    if("0".equals(kbar.price)) continue;
                                    ArrayList<String> row = buildKbarRow(kbar.date + kbar.hhmm, kbar.open, kbar.high, kbar.low, kbar.close, kbar.price);
                                    boolean append = true;
                                    // A one-bar message updates the bar with the same date plus
                                    // hhmm, searched from the newest backwards; otherwise, and for
                                    // every bar of a longer message, the row is appended.
                                    if((max == 1) && d.getCount() != 0) for(int ii = d.getCount() - 1; ii >= 0; ii--) {
                                        if((kbar.date + kbar.hhmm).equals(d.getDate(ii))) {
                                            d.setItemWithIndicators(ii, row);
                                            append = false;
                                            break;
                                        }
                                    }
                                    if(append) {
                                        d.addItem(row);
                                    }
                                }
                            }
                            pendingKbarSeries = kbarCache;
                        } catch(Exception errorMessage) {
                            errorMessage.printStackTrace();
                        }
                    }

                    public void run() {
                        // socketClient is null when disconnectSocket ran between the open event
                        // and this runnable, so nothing is subscribed on a closed connection.
                        if(socketClient == null) return;
                        tickData = new KBarAggregator();
                        kbarSeriesByKey.clear();
                        tickLoading = true;
                        setTopicTickKBar(client);
                        if(LearnerUtils.isMarketIndex(symbol)) {
                            // The OTC index uses the .101 topic; any other index uses .001.
                            String stockId = MarketIndexCate.OTC.id.equals(symbol) ? "/topic/securitiesIndex.101" : "/topic/securitiesIndex.001";
                            // tickData is passed as the tag so handleMarketIndex can ignore
                            // messages meant for an aggregator that has since been replaced.
                            subscribe(client, stockId, tickData);
                            try {
                                // topicEnabled starts false, so this extra one-minute subscription
                                // only happens when that flag is set.
                                if(topicEnabled) client.subscribeTopic("/topic/securitiesIndex.mk1.001").setMessageListener(message -> applyIndexTickMessage(message));
                            } catch(Exception errorMessage) {
                                errorMessage.printStackTrace();
                            }
                        } else {
                            subscribeAll(client, "/topic/stock0." + symbol, "/topic/kbarSymbol." + symbol);
                            // Match results are tagged with the current aggregator; onMessage
                            // stops processing them as soon as tickData no longer equals that tag.
                            subscribe(client, "/user/queue/match", tickData);
                            sendChatMatch(context, symbol, client);
                        }
                    }
                });
            }
            @Override
            public void onClosed(SocketConnection socket, String id) {}
        });
    }

    public void disconnectSocket() {
        if(socketClient != null) {
            socketClient.close();
            socketClient = null;
        }
    }
    /**
     * Subscribes to the minute-bar topic of the focused interval, but only while the interval bar
     * is visible, i.e. on the minute page. An index uses its category's starwaveId and a stock its
     * symbol, so interval "5" for symbol S gives "/topic/mk5.S". Existing subscriptions are
     * skipped, so switching tabs back and forth never adds a second listener. Any error is
     * swallowed.
     */
    private void setTopicTickKBar(SocketClient client) {
        try {
            if(tickTabBar.getVisibility() != DISPLAY_ON) return;
            // tickKey is captured when subscribing, so each listener reports the interval it was
            // subscribed for even after the focus moves on.
            final String tickKey = tickIntervals[tickTabBar.getFocusIndex()];
            String path;
            MarketIndexCate marketCate = LearnerUtils.findMarketIndexCate(symbol);
            if(marketCate != null) path = "/topic/securitiesIndex.mk" + tickKey + "." + marketCate.starwaveId;
            else path = "/topic/mk" + tickKey + "." + symbol;
            if(client.isSubscribed(path)) return;
            client.subscribeTopic(path).setMessageListener(message -> onTickMessage(tickKey, message));
        } catch(Exception error) {}
    }

    /**
     * Converts the captured interval text, e.g. "15", to the integer key used by kbarSeriesByKey.
     */
    private void onTickMessage(String tickKey, SocketMessage message) {
        handleTopicTick(Integer.valueOf(tickKey), message.getPayload());
    }

    /**
     * Parses a minute-bar message into the series for its interval, creating that series on first
     * use. The whole update runs while holding kbarSeriesByKey, the same lock refreshChart takes
     * while reading, so the chart never reads a half-updated series. Bars with volume "0" are
     * skipped, and index bars carry price in the volume column. Only a message for the focused
     * interval redraws: with the 15-minute tab focused, a 5-minute message is stored but not
     * shown.
     */
    private void handleTopicTick(int interval, String payload) {
        try {
            TimingLogHelper timingLog = new TimingLogHelper(getClass().getSimpleName(), "parseTickData");
            List newDates = collectDates ? new ArrayList<>() : null;
            ItemStockPrice resp = new Gson().fromJson(payload, ItemStockPrice.class);
            if(resp == null) return;
            synchronized (kbarSeriesByKey) {
                TechIndexView.TechData d = kbarSeriesByKey.get(interval);
                if(d == null) {
                    d = kLineChart.new TechData();
                    kbarSeriesByKey.put(interval, d);
                }
                JSONArray arr = new JSONArray(resp.content);
                boolean isMarket = LearnerUtils.isMarketIndex(symbol);
                int max = arr.length();
                for(int i = 0; i < max; i++) {
                    ItemKBar kbar = new Gson().fromJson(arr.optString(i), ItemKBar.class);
                    if("0".equals(kbar.volume)) continue;
                    ArrayList<String> row = buildKbarRow(kbar.date + kbar.hhmm, kbar.open, kbar.high, kbar.low, kbar.close, isMarket ? kbar.price : kbar.volume);
                    boolean append = true;
                    // A one-bar message is a live update: it replaces the bar with the same date
                    // plus hhmm, searched from the newest, and is appended only when no bar
                    // matches; longer messages are appended bar by bar.
                    if((max == 1) && d.getCount() != 0) for(int ii = d.getCount() - 1; ii >= 0; ii--) {
                        if((kbar.date + kbar.hhmm).equals(d.getDate(ii))) {
                            d.setItemWithIndicators(ii, row);
                            append = false;
                            break;
                        }
                    }
                    if(append) {
                        d.addItem(row);
                    }
                    if(collectDates && !newDates.contains(kbar.date)) {
                        newDates.add(kbar.date);
                    }
                }
                if(interval == Integer.valueOf(tickIntervals[tickTabBar.getFocusIndex()])) ((Activity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        refreshChartOnUi();
                    }
                });
                if(collectDates) LearnerUtils.isEmptyValue(dayKbarSeries);
            }
            // Writes the timings collected since the helper was created at the start of this
            // method.
            timingLog.dumpTimings();
        } catch(Exception error) {
            error.printStackTrace();
        }
    }

    public void resetStateAsync(final boolean displayDataOnly) {
        handler.post(new Runnable() {
            public void run() {
                resetState(displayDataOnly);
            }
        });
    }

    /**
     * With displayOnly, clears what is drawn and empties the current aggregator while keeping it,
     * so messages tagged with it are still accepted. A full reset also swaps in a new aggregator,
     * so later messages tagged with the old one are ignored, and drops the quote, the minute and
     * period series and the moving-average values.
     */
    private void resetState(boolean displayOnly) {
        trendOwlData = null;
        symbolKbarData = null;
        lastKbarRow = null;
        tickData.reset();
        pendingPrices.clear();
        if(displayOnly) return;
        tickData = new KBarAggregator();
        stockPrice = null;
        kbarSeriesByKey.clear();
        dayKbarSeries = null;
        weekKbarSeries = null;
        monthKbarSeries = null;
        maValues = null;
    }

    /**
     * kLineChart is the shared instance taken from AppApplication, so releasing it affects every
     * holder of that instance.
     */
    public void resetChart() {
        kLineChart.release();
    }

    /**
     * refreshChart already posts itself to the UI thread, so this wrapper only delegates.
     */
    private void refreshChartOnUi() {
        refreshChart();
    }

    /**
     * Draws the series of the current page on the UI thread; the live and detail pages have no
     * case and draw nothing here. The minute page first folds the aggregator's running bars into
     * the minute series under the series lock. The week page, when ActivityKLine has owlEnabled
     * set, first writes summed daily position values into the last week bar.
     */
    private void refreshChart() {
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                switch(pageType) {
                    case PERIOD_TICK: {
                        synchronized (kbarSeriesByKey) {
                            // Merging and reading happen under one lock, so a socket thread cannot
                            // append between the merge and the serialization.
                            mergeTickKbars();
                            kLineChart.SetDisplayDateFormat(1, 1);
                            ItemOwlData series = kbarSeriesByKey.get(Integer.valueOf(tickIntervals[tickTabBar.getFocusIndex()]));
                            sendChartData(series);
                        }
                        break;
                    }
                    case TAG_DAY_FK: {
                        kLineChart.SetDisplayDateFormat(2, 0);
                        ItemOwlData series = dayKbarSeries;
                        sendChartData(series);
                        break;
                    }
                    case "週": {
                        kLineChart.SetDisplayDateFormat(2, 0);
                        ItemOwlData series = weekKbarSeries;
                        if(context instanceof ActivityKLine) {
                            if(((ActivityKLine)context).owlEnabled) {
                                SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
                                ItemOwlData itemOwlData = series;
                                // Each day's array from owlPositionsByDate is added element by
                                // element into these sums.
                                Integer[] owlPositions = new Integer[]{0, 0, 0, 0, 0};
                                try {
                                    String date = itemOwlData.getDate(itemOwlData.getCount() - 1);
                                    Date start = f.parse(date);
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(start);
                                    final int postDayIndex = 1;
                                    // The loop runs getWeekdayIndex(date) times, starting at the
                                    // last bar's date and stepping back one calendar day each
                                    // time; an index of 3 sums that date and the two days before
                                    // it. Days with no entry add nothing.
                                    for(int i = postDayIndex; i <= LearnerUtils.getWeekdayIndex(date); ++i) {
                                        String key = f.format(cal.getTime());
                                        Integer[] dayPositions = ((ActivityKLine)context).owlPositionsByDate.get(key);
                                        if(dayPositions != null) {
                                            for(int ii = 0; ii < dayPositions.length; ii++) {
                                                owlPositions[ii] += dayPositions[ii];
                                            }
                                        }
                                        cal.add(Calendar.DAY_OF_MONTH, -1);
                                    }
                                } catch(Exception errorMessage) {
                                    errorMessage.printStackTrace();
                                }
                                try {
                                    // The first four sums go into the last week bar's row in the
                                    // columns named by getIndex; a missing column throws and the
                                    // remaining writes are skipped.
                                    ArrayList<String> cpy = itemOwlData.getPosition(itemOwlData.getCount() - 1);
                                    cpy.set(itemOwlData.getIndex("外資買賣超"), String.valueOf(owlPositions[0]));
                                    cpy.set(itemOwlData.getIndex("投信買賣超"), String.valueOf(owlPositions[1]));
                                    cpy.set(itemOwlData.getIndex("主力買賣超"), String.valueOf(owlPositions[2]));
                                    cpy.set(itemOwlData.getIndex("自營商買賣超"), String.valueOf(owlPositions[3]));
                                } catch(Exception error) {}
                            }
                        }
                        sendChartData(series);
                        break;
                    }
                    case "月": {
                        kLineChart.SetDisplayDateFormat(2, 0);
                        if(context instanceof ActivityKLine) if(((ActivityKLine)context).owlEnabled) {
                        }
                        ItemOwlData series = monthKbarSeries;
                        sendChartData(series);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Gson serializes the series, and a null series becomes the text "null"; the result is loaded
     * into the chart on the UI thread, and serialization errors are swallowed.
     */
    private void sendChartData(ItemOwlData series) {
        try {
            final String jsonStr = new Gson().toJson(series);
            ((Activity)context).runOnUiThread(new Runnable() {
                public void run() {
                    loadChartJson(jsonStr);
                }
            });
        } catch(Exception error) {}
    }

    /**
     * Loads the JSON without the second option, wakes the chart and logs the elapsed milliseconds
     * under the tag KF.
     */
    private void loadChartJson(String json) {
        Date start = new Date();
        kLineChart.LoadChartData(json, false);
        kLineChart.onResume();
        Log.e("KF", "refreshPritalioView: " + (new Date().getTime() - start.getTime()));
    }

    /**
     * Turns the aggregator's bar under TICK_MERGE_MINUTE into a row laid out by
     * kLineChart.headers. The name column is set to "KF", which lets mergeKbarData tell a row it
     * built from a row loaded from the server. Returns false with no aggregator or no bar, or when
     * a header is missing: indexOf then gives -1 and set throws, which is caught.
     */
    private Boolean buildLastKbarRow() {
        Boolean ok = false;
        try {
            if(tickData != null) {
                ItemKBar kbar = tickData.getKBars().get(TICK_MERGE_MINUTE);
                if(kbar == null) return ok;
                ArrayList<String> cpy = new ArrayList<>(Arrays.asList(new String[kLineChart.headers.size()]));
                // The date column keeps the first 8 characters of the bar's date, the same length
                // refreshChart parses with yyyyMMdd.
                cpy.set(kLineChart.headers.indexOf("日期"), kbar.date.substring(0, 8));
                cpy.set(kLineChart.headers.indexOf("開盤價"), kbar.open);
                cpy.set(kLineChart.headers.indexOf("最高價"), kbar.high);
                cpy.set(kLineChart.headers.indexOf("最低價"), kbar.low);
                cpy.set(kLineChart.headers.indexOf("收盤價"), kbar.close);
                cpy.set(kLineChart.headers.indexOf("成交量"), kbar.volume);
                // The year-month column takes the first 6 characters of column 0, which holds the
                // date only when the date header comes first.
                cpy.set(kLineChart.headers.indexOf("年月"), cpy.get(0).substring(0, 6));
                cpy.set(kLineChart.headers.indexOf("股票名稱"), "KF");
                lastKbarRow = cpy;
                ok = true;
            }
        } catch(Exception errorMessage) {
            errorMessage.printStackTrace();
        }
        return ok;
    }

    /**
     * Merges lastKbarRow into each loaded period series and redraws on the day, week or month
     * page. A null series is skipped, so a period that was never fetched stays unloaded until
     * showPage requests it. Each series gets its own copy of the row, so changes in one series
     * don't reach the others.
     */
    final void mergeKbarData() {
        if(lastKbarRow != null) {
            String lastDate = lastKbarRow.get(kLineChart.headers.indexOf("日期"));
            String lastOwlMonth = lastKbarRow.get(kLineChart.headers.indexOf("年月"));
            if(dayKbarSeries != null) {
                ArrayList<String> row = new ArrayList<>(lastKbarRow);
                // Day rule: an empty series or a new date appends; the same date merges only when
                // the last row is a live "KF" row, so a server row for the same day is left as
                // loaded.
                if(dayKbarSeries.getCount() == 0) {
                    dayKbarSeries.addItem(row);
                } else if(dayKbarSeries.getDate(dayKbarSeries.getCount() - 1).equals(lastDate)) {
                    if("KF".equals(dayKbarSeries.getName(dayKbarSeries.getCount() - 1))) dayKbarSeries.mergeLastkData(row, true);
                } else {
                    dayKbarSeries.addItem(row);
                }
            }
            if(weekKbarSeries != null) {
                ArrayList<String> row = new ArrayList<>(lastKbarRow);
                if(weekKbarSeries.getCount() == 0) {
                    weekKbarSeries.addItem(row);
                } else {
                    // Week rule, compared against the last week bar: when the first element of
                    // getDateDifference is under 7, a smaller weekday index than the last bar's
                    // appends a new bar, e.g. 5 then 1; a larger one, e.g. 3 then 4, or a live
                    // last bar merges into it; an equal index on a server bar changes nothing. At
                    // 7 or more the row starts a new bar.
                    if(LearnerUtils.getDateDifference(weekKbarSeries.getDate(weekKbarSeries.getCount() - 1), lastDate)[0] < 7) {
                        long endDD = LearnerUtils.getWeekdayIndex(weekKbarSeries.getDate(weekKbarSeries.getCount() - 1));
                        long kbarDD = LearnerUtils.getWeekdayIndex(lastDate);
                        if(kbarDD < endDD) {
                            weekKbarSeries.addItem(row);
                        } else if(kbarDD > endDD || "KF".equals(weekKbarSeries.getName(weekKbarSeries.getCount() - 1))) {
                            // On the week page the chart is cleared before the merge when the date
                            // moves on, so the redraw starts from an empty chart.
                            if(!weekKbarSeries.getDate(weekKbarSeries.getCount() - 1).equals(lastDate) && "週".equals(pageType)) kLineChart.ClearChartData();
                            weekKbarSeries.mergeLastkData(row, false);
                        }
                    } else {
                        weekKbarSeries.addItem(row);
                    }
                }
            }
            if(monthKbarSeries != null) {
                ArrayList<String> row = new ArrayList<>(lastKbarRow);
                if(monthKbarSeries.getCount() == 0) {
                    monthKbarSeries.addItem(row);
                } else if(monthKbarSeries.getYear(monthKbarSeries.getCount() - 1).equals(lastOwlMonth)) {
                    // On the month page the chart is cleared before a merge that moves the last
                    // date forward, so the redraw starts from an empty chart.
                    if(!monthKbarSeries.getDate(monthKbarSeries.getCount() - 1).equals(lastDate) && "月".equals(pageType)) kLineChart.ClearChartData();
                    if(monthKbarSeries.getDate(monthKbarSeries.getCount() - 1).equals(lastDate)) {
                        if("KF".equals(monthKbarSeries.getName(monthKbarSeries.getCount() - 1))) {
                            monthKbarSeries.mergeLastkData(row, false);
                        }
                    } else {
                        monthKbarSeries.mergeLastkData(row, false);
                    }
                } else {
                    monthKbarSeries.addItem(row);
                }
            }
        }
        // Only the period pages redraw here; the minute page is redrawn by refreshAllViews and the
        // topic listener.
        switch(pageType) {
            case TAG_DAY_FK:
            case "週":
            case "月": refreshChart();
        }
    }
    /**
     * Builds a row as long as the chart headers with only date, open, high, low, close and volume
     * set; every other column stays null.
     */
    private ArrayList<String> buildKbarRow(String date, String open, String high, String low, String close, String volume) {
        ArrayList<String> cpy = new ArrayList<>(Arrays.asList(new String[kLineChart.headers.size()]));
        cpy.set(kLineChart.headers.indexOf("日期"), date);
        cpy.set(kLineChart.headers.indexOf("開盤價"), open);
        cpy.set(kLineChart.headers.indexOf("最高價"), high);
        cpy.set(kLineChart.headers.indexOf("最低價"), low);
        cpy.set(kLineChart.headers.indexOf("收盤價"), close);
        cpy.set(kLineChart.headers.indexOf("成交量"), volume);
        return cpy;
    }

    /**
     * Copies each running bar of the aggregator into the minute series with the same key, but only
     * after the initial snapshot (tickLoading false). The bar's hhmm goes through
     * KBarAggregator.toMinutes, the key is added, and toHhmm converts it back; a result under
     * 1000, such as 910, gets a leading zero so the time stays four digits. Aggregator keys
     * without a matching series are skipped.
     */
    private void mergeTickKbars() {
        if(!tickLoading) {
            SparseArray<ItemKBar> kbars = tickData.getKBars();
            if(kbars == null || kbarSeriesByKey == null) {
                return;
            }
            for(int i = 0; i < kbars.size(); i++) {
                int chartId = kbars.keyAt(i);
                ItemKBar kbar = kbars.valueAt(i);
                TechIndexView.TechData series = kbarSeriesByKey.get(chartId);
                if(kbar == null || series == null) continue;
                int minute = KBarAggregator.toMinutes(Integer.valueOf(kbar.hhmm));
                // the closing bar keeps its own time instead of being shifted by the interval
                if("1330".equals(kbar.hhmm)) chartId = 0;
                int minute2 = KBarAggregator.toHhmm(minute + chartId);
                String date = kbar.date + (minute2 < 1000 ? "0" : "") + minute2;
                ArrayList<String> row = buildKbarRow(date, kbar.open, kbar.high, kbar.low, kbar.close, kbar.volume);
                boolean append = true;
                if(series.getCount() != 0) {
                    // Both times get "00" seconds appended before parsing; a later bar appends,
                    // the same time replaces the last bar, and an earlier bar is dropped.
                    Date last = tickData.parseDate(series.getDate(series.getCount() - 1) + "00");
                    Date item = tickData.parseDate(date + "00");
                    if(item.compareTo(last) == 1) {
                    } else if(item.compareTo(last) == 0) {
                        append = false;
                        series.setItemWithIndicators(series.getCount() - 1, row);
                    } else {
                        continue;
                    }
                }
                if(append) series.addItem(row);
            }
        }
    }
    /**
     * With isSettled the price view keeps its layout but loses its data and the price shows "--";
     * otherwise the trend, chart, tab bar, battery and stopwatch are reset, the banner is hidden
     * and both texts are cleared. In both cases the detail panel is emptied and the highlight and
     * colours go back to transparent and white.
     */
    private void applyTrendLoading(boolean isSettled) {
        StockPriceView pw = stockPriceView;
        if(isSettled) pw.clearData();
        else {
            pw.resetAll();
            testModeText.setVisibility(View.GONE);
            kLineChart.ClearChartData();
            tabBar.setDataOrClear(true);
            batteryView.reset();
            stopWatchView.reset();
        }
        stockPanelView.clearData();
        ((View)priceText.getParent().getParent()).setBackgroundResource(R.color.transparent);
        priceText.setTextColor(Color.WHITE);
        powerText.setTextColor(Color.WHITE);
        priceText.setText(isSettled ? "--" : null);
        powerText.setText(isSettled ? "" : null);
    }

    public void setTrendLoading(final boolean isSettled) {
        handler.post(new Runnable() {
            public void run() {
                applyTrendLoading(isSettled);
            }
        });
    }

    /**
     * Both a quote and OHLC moving-average values call this, and pushSocketItem shows nothing
     * until both have arrived, so the second of the two triggers the display.
     */
    private void postSocketItem() {
        tabBar.post(new Runnable() {
            public void run() {
                pushSocketItem();
            }
        });
    }

    private void pushSocketItem() {
        if(stockPrice != null && maValues != null) {
            ItemSocket socket = new ItemSocket();
            socket.price = stockPrice.price;
            socket.ma = maValues;
            tabBar.setItemSocket(socket);
        }
    }

    /**
     * Prefers the aggregator's trend series under TICK_CHART_KEY, falls back to the K-bar series
     * from the kbarSymbol topic, and leaves trendOwlData unchanged when both are empty.
     */
    private void selectTrendData() {
        ItemOwlData tick = tickData.getOwlData().get(TICK_CHART_KEY);
        ItemOwlData kbar = symbolKbarData;
        if(tick != null && tick.getCount() > 0) trendOwlData = tick;
        else if(kbar != null && kbar.getCount() > 0) trendOwlData = kbar;
    }
    /**
     * Applies only the aggregator bar at index 0, which in a SparseArray is the one with the
     * smallest key, to the trend series. Its row is hhmm, an empty column, then open, high, low,
     * close and volume. Times compare as integers: 931 after 930 appends, an equal time updates
     * the last row, and an earlier one is ignored. Nothing happens while tickLoading is true.
     */
    private void mergeTrendTick() {
        if(!tickLoading) {
            SparseArray<ItemKBar> kbars = tickData.getKBars();
            if(kbars == null) {
                return;
            }
            for(int i = 0; i < 1; i++) {
                kbars.keyAt(i);
                ItemKBar kbar = kbars.valueAt(i);
                ItemOwlData series = trendOwlData;
                if(kbar == null || series == null) {
                    continue;
                }
                int newTick = Integer.valueOf(kbar.hhmm);
                ArrayList<String> position = new ArrayList<>(Arrays.asList(new String[]{kbar.hhmm, "", kbar.open, kbar.high, kbar.low, kbar.close, kbar.volume}));
                boolean append = true;
                if(series.getCount() != 0) {
                    int lastTick = Integer.valueOf(series.getDate(series.getCount() - 1));
                    if(newTick > lastTick) {
                    } else if(newTick == lastTick) {
                        append = false;
                        series.updateItem(series.getCount() - 1, position);
                    } else {
                        continue;
                    }
                }
                if(append) series.addItem(position);
            }
        }
    }
    /**
     * Applies the newest row of an incremental kbarSymbol message: it overwrites the row with the
     * same date in the aggregator's trend series, and overwrites or, when no date matches, appends
     * in symbolKbarData. onMessage calls this only when symbolKbarData already exists.
     */
    private void updateSymbolKbar(ItemOwlData ksbd) {
        SparseArray<ItemOwlData> ticks = tickData.getOwlData();
        ItemOwlData tick = ticks.get(TICK_CHART_KEY);
        ArrayList<String> position = ksbd.getPosition(ksbd.getCount() - 1);
        boolean append = true;
        for(int j = tick.getCount() - 1; j >= 0; j--) {
            if(ksbd.getDate(ksbd.getCount() - 1).equals(tick.getDate(j))) {
                tick.updateItem(j, position);
                break;
            }
        }
        for(int k = symbolKbarData.getCount() - 1; k >= 0; k--) {
            if(ksbd.getDate(ksbd.getCount() - 1).equals(symbolKbarData.getDate(k))) {
                append = false;
                symbolKbarData.updateItem(k, position);
                break;
            }
        }
        if(append) {
            symbolKbarData.addItem(position);
        }
    }

    /**
     * Switches the visible layer to the given page, but a saved page type found in pageTypes
     * overrides the argument; onItemEvent saves the tapped label before calling, so the two agree.
     * Period pages with a loaded series just redraw; otherwise the series is fetched and
     * KbarApplyTask redraws once it is stored. The minute page shows the interval bar, subscribes
     * and redraws from the socket cache.
     */
    private void showPage(String type) {
        // lineBar's tabs read pageType while binding, so they are rebound whenever the page may
        // change.
        lineBar.notifyDataChanged();
        String savedType = preferences.getString("stockinfo_page_type", type);
        if(pageTypes.contains(savedType)) {
            pageType = savedType;
            type = savedType;
        }
        stockPriceView.setVisibility(DISPLAY_OFF);
        stockPanelView.setVisibility(DISPLAY_OFF);
        kLineChart.setVisibility(DISPLAY_OFF);
        tickTabBar.setVisibility(DISPLAY_OFF);
        pageType = type;
        // periodTabBar has focusEnabled off, so the focus has to be set here.
        periodTabBar.setFocusIndex(pageTypes.indexOf(type));
        if(TAG_PERIOD_PRICE.equals(type)) {
            stockPriceView.setVisibility(DISPLAY_ON);
            return;
        }
        if(TAG_DETAIL.equals(type)) {
            stockPanelView.setVisibility(DISPLAY_ON);
            stockPanelView.refreshContent();
            return;
        }
        kLineChart.setVisibility(DISPLAY_ON);
        String kbarCode;
        switch(type) {
            case "日": {
                kbarCode = context.getString(R.string.owl_app_day_code);
                if(dayKbarSeries != null) {
                    refreshChart();
                    return;
                }
                break;
            }
            case "週": {
                kbarCode = context.getString(R.string.owl_app_week_code);
                if(weekKbarSeries != null) {
                    refreshChart();
                    return;
                }
                break;
            }
            case "月": {
                kbarCode = context.getString(R.string.owl_app_month_code);
                if(monthKbarSeries != null) {
                    refreshChart();
                    return;
                }
                break;
            }
            case PERIOD_TICK: {
                tickTabBar.setVisibility(DISPLAY_ON);
                if(socketClient != null) setTopicTickKBar(socketClient.getClient());
                refreshChart();
                return;
            }
            default:
                kbarCode = "";
                break;
        }
        // An empty code, from a label matching no page, fetches nothing.
        if(!LearnerUtils.isEmptyValue(kbarCode)) fetchKbarWithCode(kbarCode, symbol);
    }

    private void postStockPrice(final RFStockPrice stockData) {
        handler.post(new Runnable() {
            public void run() {
                handleStockPrice(stockData);
            }
        });
    }
    /**
     * Queues a quote only when it belongs to the current symbol; a null argument, posted after the
     * match snapshot, just drains the queue. While tickLoading the queue keeps growing; afterwards
     * every queued quote is fed to the aggregator in order. Views refresh when any quote changed
     * the data, and always for market indexes.
     */
    private void handleStockPrice(RFStockPrice price) {
        if(price != null && symbol.equals(price.symbol)) pendingPrices.add(price);
        if(tickLoading) return;
        boolean dataChanged = false;
        while(!pendingPrices.isEmpty()) {
            dataChanged |= tickData.processPrice(pendingPrices.get(0));
            pendingPrices.remove(0);
        }
        // Marks the price-match data as written after every drain, even when the queue was empty.
        tickData.getPriceMatch().hasWriteData = true;
        if(dataChanged || LearnerUtils.isMarketIndex(symbol)) refreshAllViews();
    }
    /**
     * Order matters: the trend is refreshed, the live daily row is rebuilt and merged into the
     * period series (which redraws those pages), then the minute chart is redrawn and the buy,
     * sell and total volume and the VWAP chart are pushed to the price view.
     */
    private void refreshAllViews() {
        resetPriceAndTrend();
        if(buildLastKbarRow()) {
            mergeKbarData();
        }
        if(PERIOD_TICK.equals(pageType)) refreshChart();
        stockPriceView.updatePercentDraw(tickData.getVolumeStats().buyVolume, tickData.getVolumeStats().sellVolume, tickData.getVolumeStats().totalVolume);
        stockPriceView.setExpectedValueData(tickData.getVwap().priceChart);
    }
    /**
     * The symbol is checked again when the posted runnable runs, because setSymbol may have
     * switched symbols since the message arrived.
     */
    private void setStock0Data(final RFStockPrice stock) {
        handler.postDelayed(new Runnable() {
            public void run() {
                if(!symbol.equals(stock.symbol)) return;
                stockPanelView.setRFStockPrice(stock);
                stockPriceView.setRFStockPrice(stock);
                KbarDisplayer.this.postStockPrice(stock);
                updatePriceDisplay();
                KbarDisplayer.this.postSocketItem();
            }
        }, 0);
    }

    /**
     * Derives expired, outdated and settled flags from the current quote through the
     * TradingSession methods. A settled quote clears the display state and shows "--". Otherwise
     * the spread sets the colour: positive is red with a "+" prefix, negative green, zero or
     * unparsable white. A price equal to a non-zero bull or bear level highlights the row. Expired
     * and outdated quotes show the banner with different texts.
     */
    private void updatePriceDisplay() {
        boolean isExpired = isExpired(stockPrice);
        boolean isOutdated = isOutdated(stockPrice);
        boolean isSettled = isSettled(stockPrice);
        stockPriceView.updatePriceViews(isExpired, isSettled);
        if(isSettled) {
            resetStateAsync(true);
            setTrendLoading(true);
        } else if(stockPrice != null) {
            float v = 0;
            String differ = "";
            if(LearnerUtils.isFloat(stockPrice.spread)) v = Float.valueOf(stockPrice.spread);
            // A spread that is not a float counts as zero and keeps the text white.
            if(v == 0) {
                powerText.setTextColor(Color.WHITE);
            } else if(v > 0) {
                differ = "+";
                powerText.setTextColor(ContextCompat.getColor(context, R.color.red));
            } else if(v < 0) {
                powerText.setTextColor(ContextCompat.getColor(context, R.color.line_green));
            }
            View stockLayout = (View)priceText.getParent().getParent();
            try {
                stockLayout.setBackgroundResource(R.color.transparent);
                // The highlight applies only when both levels are non-zero; a price equal to the
                // sell level gets the red background, one equal to the buy level the green.
                if(!(stockPrice.bullBearBuy == 0 || stockPrice.bullBearSell == 0)) {
                    if(Float.valueOf(stockPrice.price) == stockPrice.bullBearSell) {
                        stockLayout.setBackgroundResource(R.drawable.bg_round_cell_red2);
                        powerText.setTextColor(Color.WHITE);
                    } else if(Float.valueOf(stockPrice.price) == stockPrice.bullBearBuy) {
                        stockLayout.setBackgroundResource(R.drawable.bg_round_cell_green2);
                        powerText.setTextColor(Color.WHITE);
                    }
                }
            } catch(Exception ignored) {
            }
            try {
                // With spread "1.5" and rate "2.3" this gives "+1.5 (+2.3%)"; a rate of "--"
                // leaves the text empty.
                String differ_rate = stockPrice.rate.equals("--") ? "" : String.format(differ + "%s (" + differ + "%s", stockPrice.spread, stockPrice.rate + "%)");
                powerText.setText(differ_rate);
            } catch(Exception ignored) {
            }
            priceText.setTextColor(powerText.getCurrentTextColor());
            priceText.setText(Html.fromHtml(stockPrice.name + "<small><small>" + stockPrice.symbol + "</small></small>"));
            priceText.setText(stockPrice.price);
            // A zero total amount in a session that is neither expired nor outdated is shown as
            // "--".
            if("0".equals(stockPrice.totalAmount) && !isExpired && !isOutdated) {
                priceText.setTextColor(Color.WHITE);
                powerText.setTextColor(Color.WHITE);
                priceText.setText("--");
                powerText.setText("");
            }
        }
        if(isExpired) setTestDataMode("試　　撮");
        else if(isOutdated) setTestDataMode("集合競價");
        else testModeText.setVisibility(View.GONE);
    }
    private void setTestDataMode(String mode) {
        testModeText.setText(mode);
        testModeText.setVisibility(DISPLAY_ON);
    }

    /**
     * Fills a quote object from index data so index symbols go through the same display path as
     * stocks. Match is built by the aggregator from the index detail. Any exception is swallowed
     * and the partly filled object is returned, so the caller validates it with parseStockPrice.
     */
    private RFStockPrice toStockPrice(ItemMarketIndex index) {
        RFStockPrice price = new RFStockPrice();
        try {
            MarketIndexCate market = index.market;
            price.symbol = market.id;
            price.name = market.name;
            price.match = tickData.diffIndexDetail(index.itemData, false);
            price.dayHighLow = index.high + "," + index.low;
            // The reference-price field is a comma list with the previous index value in third
            // place and zeros before it.
            price.bullBearRefPx = "0,0," + index.itemData.preIndex;
            price.updateTime = index.itemData.date;
            price.tradingSession = index.tradingSession;
            price.seq = index.seq;
        } catch(Exception error) {}
        return price;
    }

    /**
     * Applies index data only when it belongs to the current symbol and is tagged with the current
     * aggregator. A total-mode message feeds every detail and ends the loading phase; any other
     * message feeds one detail. The detail panel gets the price-match object only when that object
     * differs from the one seen last. The index is then turned into a quote and displayed.
     */
    private synchronized void handleMarketIndex(ItemMarketIndex index, Object tag) {
        KBarAggregator aggregator = (KBarAggregator) tag;
        if(index.market.id.equals(symbol) && aggregator == tickData) {
            if(index.isTotalMode()) {
                for(ItemMarketIndex.IndexDetail detail : index.detailData) {
                    aggregator.processIndexDetail(detail);
                }
                // The symbol and aggregator are checked again after the loop, so a swap that
                // happened during processing doesn't end loading for the new aggregator.
                if(!index.market.id.equals(symbol) || aggregator != tickData) return;
                tickLoading = false;
            } else {
                aggregator.processIndexDetail(index.itemData);
            }
            aggregator.getPriceMatch().hasWriteData = true;
            trendOwlData = aggregator.getOwlData().get(TICK_CHART_KEY);
            if(marketIndexCache != aggregator.getPriceMatch()) {
                marketIndexCache = aggregator.getPriceMatch();
                resetPriceAndTrend();
                stockPanelView.setMarketIndex(aggregator.getPriceMatch());
            }
            RFStockPrice price = toStockPrice(index);
            if(!LearnerUtils.parseStockPrice(price)) return;
            price.openingPrice = index.open;
            stockPrice = price;
            setStock0Data(price);
        }
    }

    /**
     * The response comes back with param, the symbol, as its code, which startDataTask and
     * KbarLoadTask check against the current stock.
     */
    private void requestKbarData(final String kbarCode, final String param, String authToken) {
        new OwlApiClient(context).sendGetWithPath(authToken, kbarCode, param, String.valueOf(Integer.MAX_VALUE),
                (responseBody, request) -> KbarDisplayer.this.startDataTask(param, responseBody, request));
    }
    /**
     * A token must be obtained before every fetch; the request itself is made inside the token
     * callback.
     */
    private void fetchKbarWithCode(final String kbarCode, final String param) {
        AppApplication.owlAuthManager.getToken(context, authToken -> requestKbarData(kbarCode, param, authToken));
    }

    /**
     * A response for a stock the activity has since left is dropped before parsing; otherwise JSON
     * parsing runs on a new thread, keeping it off the UI thread.
     */
    private void startDataTask(String code, String json, RequestManager request) {
        if(context instanceof ActivityKLine) {
            if(((ActivityKLine)context).isStockChanged(code, request.getCurrentUrl())) return;
        }
        new Thread(new KbarLoadTask(this, request, json, code)).start();
    }

    /**
     * Reached from setSymbol once a token is available; it shows the current page, which fetches
     * its series if not loaded.
     */
    private void refreshPageType(String token) {
        showPage(this.pageType);
    }
    private View getPriceLayout() {
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        p.setMargins(0, screen.dp(0.0F), screen.dp(0.0F), screen.dp(0.0F));
        layout.setPadding(screen.dp(10.0F), 0, screen.dp(10.0F), 0);
        p.weight = 1;
        layout.setLayoutParams(p);
        // priceText autoresizes within a 50-unit scaled height, and its grandparent is the row
        // that updatePriceDisplay highlights.
        priceText = new AutoResizeTextView(context);
        LinearLayout.LayoutParams p0 = new LinearLayout.LayoutParams(-2, screen.scaled(50));
        p0.weight = 1;
        priceText.setLayoutParams(p0);
        priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
        priceText.setGravity(Gravity.CENTER_VERTICAL);
        priceText.setUseCache(false);
        layout.addView(priceText);
        return layout;
    }
    /**
     * Builds the right side of the header: a 100dp column with the change text over the
     * moving-average tab bar, followed by the battery and stopwatch views that the second socket
     * updates.
     */
    private View getPowerLayout() {
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.setMargins(0, 0, screen.scaled(3), 0);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(p);
        layout.setBackgroundColor(Color.parseColor("#A0000000"));
        powerText = new AutoResizeTextView(context);
        LinearLayout.LayoutParams p0 = new LinearLayout.LayoutParams(-1, -1);
        p0.weight = 1;
        powerText.setLayoutParams(p0);
        powerText.setPadding(screen.dp(2.0F), 0, screen.dp(2.0F), 0);
        powerText.setSingleLine();
        powerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
        powerText.setGravity(Gravity.BOTTOM);
        powerText.setY(-screen.dp(2.0F));
        tabBar = new ShowTabBar(context);
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(-1, -1);
        p1.weight = 1;
        tabBar.setLayoutParams(p1);
        tabBar.setY(-screen.dp(2.0F));
        tabBar.setDataOrClear(true);
        LinearLayout powerLayout = new LinearLayout(context);
        powerLayout.setOrientation(LinearLayout.VERTICAL);
        powerLayout.setLayoutParams(new LinearLayout.LayoutParams(screen.dp(100.0F), -1));
        powerLayout.setPadding(0, screen.dp(0.0F), screen.dp(5.0F), screen.dp(0.0F));
        powerLayout.addView(powerText);
        powerLayout.addView(tabBar);
        layout.addView(powerLayout);
        layout.addView(batteryView = new BatteryView(context));
        layout.addView(stopWatchView = new StopWatchView(context));
        return layout;
    }

    /**
     * The battery and code-table payloads must be Integer objects; any other type throws a
     * ClassCastException here.
     */
    private void applyBatteryValue(Object Object) {
        batteryView.setBatteryValue(((Integer)Object));
    }
    private void applyStopWatchValue(Object Object) {
        stopWatchView.setStopWatchValue(((Integer)Object).intValue());
    }
    /**
     * Chart-type tabs: binding highlights the tab whose code matches the saved chart type, using
     * the tab's tag position to pick the left-rounded, middle or right-rounded background. A tap
     * stores that tab's code and reapplies the chart types.
     */
    private FocusTabRecyclerView getChartBar() {
        chartBar = new FocusTabRecyclerView(context) {
            @Override
            public void styleUnfocusedTab(TextView label) {}
            @Override
            public void bindTab(FocusTabRecyclerView.TabAdapter.TabViewHolder holder, int position, Object Object) {
                holder.label.setPadding(0, 0, 0, 0);
                holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                if(preferences2.getInt("marboview_chart_type", 0x1010) == KbarDisplayer.this.pritalioTypeCodes[position]) {
                    int checkId = -1;
                    try {
                        checkId = Integer.valueOf(holder.label.getTag().toString());
                    } catch(Exception error) {
                    }
                    if(checkId == 0) {
                        holder.label.setBackgroundResource(R.drawable.bg_tag_bar_white_l);
                    } else if(checkId != KbarDisplayer.this.chartTypeLabels.length - 1) {
                        holder.label.setBackgroundColor(Color.WHITE);
                    } else {
                        holder.label.setBackgroundResource(R.drawable.bg_tag_bar_white_r);
                    }
                    holder.label.setTextColor(Color.BLACK);
                } else {
                    holder.label.setBackgroundColor(Color.TRANSPARENT);
                    holder.label.setTextColor(Color.WHITE);
                }
            }
            @Override
            public void styleFocusedTab(TextView label) {}
        };
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams((int)screen.screenWidth() - screen.dp(20.0F), screen.dp(30.0F));
        p.setMargins(screen.dp(10.0F), 0, screen.dp(10.0F), screen.dp(10.0F));
        chartBar.setBackgroundResource(R.drawable.bg_tag_bar_white);
        chartBar.setLayoutParams(p);
        chartBar.setShowType(2);
        chartBar.setItems(new ArrayList<>(Arrays.asList(chartTypeLabels)), new FocusTabRecyclerView.OnTabEventListener() {
            @Override
            public void onItemEvent(TextView label, int position, MotionEvent event, int state) {
                // commit writes synchronously, so applyChartTypes reads the value just stored.
                preferences.edit().putInt("marboview_chart_type", pritalioTypeCodes[position]).commit();
                applyChartTypes();
            }
        }, 0);
        return chartBar;
    }

    /**
     * Combines preferences into the two masks the chart takes. The chart mask is the saved chart
     * type, 0x1010 by default, with bit 1 for the short average (on by default) and bit 2 for the
     * long one, so type 0x40 with only the short average becomes 0x41. The cost mask starts at 14
     * when boll_x1 is set and ORs in the other flags, e.g. boll_x1 plus foreign gives 0x2E.
     */
    private void applyChartTypes() {
        int chartType = preferences.getInt("marboview_chart_type", 0x1010);
        if(preferences.getBoolean(PREF_MA_SHORT, true)) chartType |= 1;
        if(preferences.getBoolean("marboview_ma_long", false)) chartType |= 2;
        int lineType;
        if(preferences.getBoolean("marboview_boll_x1", false)) lineType = 14;
        else lineType = 0;
        if(preferences.getBoolean("marboview_boll_x2", false)) lineType |= 0x15;
        if(preferences.getBoolean("marboview_cost_foreign", false)) lineType |= 0x20;
        if(preferences.getBoolean("marboview_cost_domestic", false)) lineType |= 0x40;
        if(preferences.getBoolean("marboview_cost_major", false)) lineType |= 0x80;
        if(preferences.getBoolean("marboview_cost_dealer", false)) lineType |= 0x100;
        kLineChart.SetChartTypes(chartType);
        kLineChart.SetCostTypes(lineType);
        // The chart is reloaded only when it reports a pending reload; onResume wakes it either
        // way.
        if(kLineChart.isPendingReload()) refreshChart();
        kLineChart.onResume();
    }
    /**
     * Cost-line toggles, hidden until the cost entry in lineBar opens them on the day page.
     * Binding shows each key as a checkbox icon and colour; a tap flips the boolean preference and
     * reapplies the chart types.
     */
    private FocusTabRecyclerView getCostBar() {
        costBar = new FocusTabRecyclerView(context, false) {
            @Override
            public void styleUnfocusedTab(TextView label) {}
            @Override
            public void bindTab(FocusTabRecyclerView.TabAdapter.TabViewHolder holder, int position, Object Object) {
                holder.label.setPadding(0, 0, 0, 0);
                holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                holder.label.setGravity(Gravity.RIGHT);
                String key = costBarKeys[position];
                // The default is true only for the short-average key, which is never among
                // costBarKeys, so every cost line starts off.
                boolean switchOn = preferences2.getBoolean(key, PREF_MA_SHORT.equals(key));
                holder.label.setTextColor(switchOn ? Color.parseColor("#00B7EE") : Color.WHITE);
                holder.label.setText(Html.fromHtml(
                        HtmlUtils.spaces(2) + HtmlUtils.imageTag(switchOn ? R.mipmap.btn_line_check_on : R.mipmap.btn_line_check_off) + HtmlUtils.space() + Object.toString(), HtmlUtils.imageGetter(context2, 0, 0, screen2.dp(16.0F), screen2.dp(16.0F)), null));
            }
            @Override
            public void styleFocusedTab(TextView label) {}
        };
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, screen.dp(25.0F));
        p.setMargins(0, 0, screen.dp(10.0F), 0);
        costBar.setLayoutParams(p);
        costBar.setVisibility(DISPLAY_OFF);
        costBar.setItems(new ArrayList<>(Arrays.asList(costBarNames)), new FocusTabRecyclerView.OnTabEventListener() {
            @Override
            public void onItemEvent(TextView label, int position, MotionEvent event, int state) {
                String key = costBarKeys[position];
                boolean lineOn = preferences.getBoolean(key, false);
                preferences.edit().putBoolean(key, !lineOn).commit();
                applyChartTypes();
            }
        }, 0);
        return costBar;
    }

    /**
     * Line toggles under the chart. Outside the day page the four cost keys are hidden and the
     * cost entry shows a fixed icon. On the day page the cost entry shows an expand or collapse
     * icon and sets costBar's visibility from its saved state; every other entry is a checkbox
     * bound to its preference.
     */
    private FocusTabRecyclerView getLineBar() {
        lineBar = new FocusTabRecyclerView(context, true) {
            @Override
            public void styleUnfocusedTab(TextView label) {}
            @Override
            public void bindTab(FocusTabRecyclerView.TabAdapter.TabViewHolder holder, int position, Object Object) {
                holder.label.setPadding(0, 0, 0, 0);
                holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                holder.label.setGravity(Gravity.RIGHT);
                holder.label.setSingleLine(true);
                String key = lineBarKeys[position];
                boolean switchOn = preferences2.getBoolean(key, PREF_MA_SHORT.equals(key));
                holder.label.setVisibility(!"日".equals(pageType) && new ArrayList<>(Arrays.asList(costBarKeys)).contains(key) ? DISPLAY_OFF : DISPLAY_ON);
                if("成本".equals(key)) {
                    costBar.setVisibility("日".equals(pageType) && switchOn ? DISPLAY_ON : DISPLAY_OFF);
                    int imgID = !"日".equals(pageType) ? R.mipmap.icon_check_fk : (switchOn ? R.mipmap.ico_btn_reduce : R.mipmap.ico_btn_increase);
                    holder.label.setTextColor(Color.WHITE);
                    holder.label.setText(Html.fromHtml(HtmlUtils.spaces(2) + HtmlUtils.imageTag(imgID) + HtmlUtils.space() + Object.toString(), HtmlUtils.imageGetter(context2, 0, 0, screen2.dp(12.0F), screen2.dp(12.0F)), null));
                } else {
                    holder.label.setTextColor(switchOn ? Color.parseColor("#00B7EE") : Color.WHITE);
                    holder.label.setText(Html.fromHtml(HtmlUtils.spaces(2) + HtmlUtils.imageTag(switchOn ? R.mipmap.btn_line_check_on : R.mipmap.btn_line_check_off) + HtmlUtils.space() + Object.toString(), HtmlUtils.imageGetter(context2, 0, 0, screen2.dp(12.0F), screen2.dp(12.0F)), null));
                }
            }
            @Override
            public void styleFocusedTab(TextView label) {}
        };
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, screen.dp(25.0F));
        p.setMargins(0, 0, screen.dp(10.0F), 0);
        lineBar.setLayoutParams(p);
        lineBar.setShowType(2);
        lineBar.setItems(new ArrayList<>(Arrays.asList(subLineNames)), new FocusTabRecyclerView.OnTabEventListener() {
            @Override
            public void onItemEvent(TextView label, int position, MotionEvent event, int state) {
                String key = lineBarKeys[position];
                // The cost entry reacts only on the day page and just toggles costBar, without
                // reapplying chart types, since it is no chart line itself.
                if("成本".equals(key)) {
                    if("日".equals(pageType)) {
                        boolean lineOn = preferences.getBoolean(key, PREF_MA_SHORT.equals(key));
                        preferences.edit().putBoolean(key, !lineOn).commit();
                        costBar.setVisibility(costBar.getVisibility() == DISPLAY_ON ? DISPLAY_OFF : DISPLAY_ON);
                    }
                } else {
                    // The short average defaults to on, so the first tap turns it off; any other
                    // line starts off.
                    boolean lineOn = preferences.getBoolean(key, PREF_MA_SHORT.equals(key));
                    preferences.edit().putBoolean(key, !lineOn).commit();
                    applyChartTypes();
                }
            }
        }, 0);
        return lineBar;
    }

    /**
     * The detail panel gets a black background so it fully covers the chart layer beneath it in
     * the RelativeLayout.
     */
    private StockPanelView getTickPriceLayout() {
        stockPanelView = new StockPanelView(context);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(-1, -1);
        p.setMargins(screen.dp(5.0F), 0, screen.dp(5.0F), 0);
        stockPanelView.setBackgroundColor(Color.BLACK);
        stockPanelView.setLayoutParams(p);
        stockPanelView.setVisibility(DISPLAY_OFF);
        return stockPanelView;
    }

    /**
     * The chart comes from AppApplication and may hold earlier state, so it is released before
     * use; applyChartTypes then sets the masks before any data is loaded.
     */
    private TechIndexView getKLineView() {
        kLineChart.release();
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.setMargins(screen.dp(10.0F), 0, screen.dp(10.0F), 0);
        p.weight = 1;
        kLineChart.SetAutoCrossLineType(1);
        kLineChart.setLayoutParams(p);
        applyChartTypes();
        return kLineChart;
    }

    /**
     * Period tabs: the focused tab gets a left-rounded, middle or right-rounded white background
     * depending on whether its tag position is first, inside or last.
     */
    private View getTabLayout() {
        periodTabBar = new FocusTabRecyclerView(context) {
            @Override
            public void bindTab(FocusTabRecyclerView.TabAdapter.TabViewHolder holder, int position, Object Object) {
                holder.label.setPadding(0, 0, 0, 0);
                holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }
            @Override
            public void styleUnfocusedTab(TextView label) {
                label.setBackgroundColor(Color.TRANSPARENT);
                label.setTextColor(Color.WHITE);
            }
            @Override
            public void styleFocusedTab(TextView label) {
                int checkId = -1;
                try {
                    checkId = Integer.valueOf(label.getTag().toString());
                } catch(Exception error) {
                }
                if(checkId == 0) {
                    label.setBackgroundResource(R.drawable.bg_tag_bar_white_l);
                } else if(checkId != items.size() - 1) {
                    label.setBackgroundColor(Color.WHITE);
                } else {
                    label.setBackgroundResource(R.drawable.bg_tag_bar_white_r);
                }
                label.setTextColor(Color.BLACK);
            }
        };
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, screen.dp(30.0F));
        p.setMargins(screen.dp(10.0F), screen.dp(0.0F), screen.dp(10.0F), screen.dp(5.0F));
        periodTabBar.setLayoutParams(p);
        periodTabBar.setBackgroundResource(R.drawable.bg_tag_bar_white);
        periodTabBar.addItemDecoration(new ListDividerDecoration(context, 0, R.drawable.line_divider));
        periodTabBar.setShowType(2);
        periodTabBar.setItems(pageTypes, this, 0);
        periodTabBar.setFocusIndex(pageTypes.indexOf(pageType));
        // Focus changes are made by onItemEvent, not by the bar itself.
        periodTabBar.focusEnabled = false;
        return periodTabBar;
    }
    /**
     * Interval tabs, labelled interval plus the minute suffix, e.g. "5" plus PERIOD_TICK. They
     * stay hidden until the minute page, and the listener set in initChart moves the focus.
     */
    private FocusTabRecyclerView getTickKbar() {
        tickTabBar = new FocusTabRecyclerView(context) {
            @Override
            public void styleUnfocusedTab(TextView label) {
                label.setPadding(0, 0, 0, 0);
                label.setBackgroundColor(Color.TRANSPARENT);
                label.setTextColor(Color.WHITE);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }
            @Override
            public void bindTab(FocusTabRecyclerView.TabAdapter.TabViewHolder holder, int position, Object Object) {
                holder.label.setPadding(0, 0, 0, 0);
                holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                holder.label.setText(tickIntervals[position] + PERIOD_TICK);
            }
            @Override
            public void styleFocusedTab(TextView label) {
                int checkId = -1;
                try {
                    checkId = Integer.valueOf(label.getTag().toString());
                } catch(Exception error) {
                }
                if(checkId == 0) {
                    label.setBackgroundResource(R.drawable.bg_tag_bar_white_l);
                } else if(checkId != tickIntervals.length - 1) {
                    label.setBackgroundColor(Color.WHITE);
                } else {
                    label.setBackgroundResource(R.drawable.bg_tag_bar_white_r);
                }
                label.setTextColor(Color.BLACK);
                label.setPadding(0, 0, 0, 0);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }
        };
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams((int)screen.screenWidth() - screen.dp(20.0F), screen.dp(30.0F));
        p.setMargins(screen.dp(10.0F), 0, screen.dp(10.0F), 0);
        tickTabBar.setBackgroundResource(R.drawable.bg_tag_bar_white);
        tickTabBar.setLayoutParams(p);
        tickTabBar.setShowType(2);
        tickTabBar.focusEnabled = false;
        tickTabBar.setVisibility(DISPLAY_OFF);
        return tickTabBar;
    }
    /**
     * Both stay null while disconnected; connectSocket's open handler checks socketClient before
     * subscribing.
     */
    private SocketConnection socketClient;
    private SocketConnection cloudClient;

    // Logs where the one-minute bars from the index topic differ from the locally kept ones.
    public void debugCompareKbar() {
        if(!topicEnabled) return;
        Log.e("KF_指數分K", "start ...");
        ItemOwlData pendingKbars = kbarSeriesByKey.get(PRICE_MATCH_INDEX + 1);
        ItemOwlData pendingKbars0 = pendingKbarSeries.get(PRICE_MATCH_INDEX + 1);
        // The caches are aligned at their ends: with 100 cached bars and 90 local ones, start is
        // 10 and local bar 0 is compared with cached bar 10.
        int start = pendingKbars0.getCount() - pendingKbars.getCount();
        for(int i = 0; i < pendingKbars.getCount(); i++) {
            String log = "[" + i + "] " + pendingKbars0.getDate(i + start) + " , " + pendingKbars.getDate(i) + " = ";
            if(pendingKbars0.getOpen(i + start) != pendingKbars.getOpen(i)) log += "開盤價 ";
            if(pendingKbars0.getHeight(i + start) != pendingKbars.getHeight(i)) log += "最高價 ";
            if(pendingKbars0.getLow(i + start) != pendingKbars.getLow(i)) log += "最低價 ";
            if(pendingKbars0.getClose(i + start) != pendingKbars.getClose(i)) log += "收盤價 ";
            if(pendingKbars0.getAmount(i + start) != pendingKbars.getAmount(i)) log += "成交量 ";
            if(pendingKbars0.getAmount(i + start) != pendingKbars.getClose(i)) log += "亂測 ";
            Log.e("KF_指數分K", log);
        }
    }

    @Override
    public void onItemEvent(TextView label, int position, MotionEvent event, int state) {
        if(position == periodTabBar.getFocusIndex()) return;
        kLineChart.ClearChartData();
        preferences.edit().putString("stockinfo_page_type", label.getText().toString()).commit();
        showPage(label.getText().toString());
        periodTabBar.setFocusIndex(position);
    }

    @Override
    public void onMessage(SocketClient client, String topic, Object data, String raw, Object tag) {
        if(data == null) return;
        if(topic.contains("/topic/stock0.")) {
            RFStockPrice price = (RFStockPrice) data;
            if(symbol.equals(price.symbol)) {
                stockPrice = price;
                setStock0Data(price);
            }
        } else if(topic.contains("/user/queue/match")) {
            try {
                long startTime = System.currentTimeMillis();
                ItemPriceMatch match = (ItemPriceMatch) data;
                KBarAggregator aggregator = (KBarAggregator) tag;
                for(String item : match.match) {
                    // The check inside the loop stops a long match list as soon as a reconnect has
                    // replaced the aggregator, so old matches never reach the new one.
                    if(tickData != aggregator) return;
                    aggregator.processMatchLine(item);
                }
                if(tickData != aggregator) return;
                tickLoading = false;
                Logger.logInfo("筆數: " + aggregator.getMatchCount() + " , duration: " + String.valueOf(System.currentTimeMillis() - startTime));
                postStockPrice(null);
                refreshAllViews();
            } catch(Exception error) {}
        } else if(data instanceof ItemMarketIndex) {
            handleMarketIndex((ItemMarketIndex) data, tag);
        } else if(topic.contains("/topic/kbarSymbol.")) {
            ItemOwlData kbarData = (ItemOwlData) data;
            // && binds tighter than ||: a raw payload containing both brackets, an empty message,
            // or no earlier data replaces the series; anything else updates its newest row.
            if(raw.contains("[") && raw.contains("]") || kbarData.getCount() == 0 || symbolKbarData == null) {
                symbolKbarData = kbarData;
            } else {
                updateSymbolKbar(kbarData);
            }
            resetPriceAndTrend();
        } else {
            RelativeLayout target;
            Runnable runnable;
            if(topic.contains("/topic/battery.")) {
                target = batteryView;
                runnable = () -> applyBatteryValue(data);
            } else {
                // Topics other than battery, code-table and OHLC fall through and are ignored.
                if(!topic.contains("/topic/codeTable.")) {
                    if(topic.contains("/topic/OHLC.")) {
                        maValues = (SparseArray<Float[]>) data;
                        postSocketItem();
                    }
                    return;
                }
                target = stopWatchView;
                runnable = () -> applyStopWatchValue(data);
            }
            target.post(runnable);
        }
    }

    /**
     * Series shown in the live trend view, chosen by selectTrendData and extended by
     * mergeTrendTick.
     */
    private ItemOwlData trendOwlData;
    private ItemOwlData symbolKbarData;
    /**
     * Moving-average values from the OHLC topic, paired with the quote by pushSocketItem.
     */
    private SparseArray<Float[]> maValues;
    public StockPriceView stockPriceView;
    StockPanelView stockPanelView;
    private FocusTabRecyclerView tickTabBar;
    public FocusTabRecyclerView periodTabBar;
    private FocusTabRecyclerView lineBar;
    private FocusTabRecyclerView costBar;
    private FocusTabRecyclerView chartBar;
    /**
     * Created with no Looper argument, so it is bound to the thread that constructs the view and
     * posted work runs there.
     */
    private Handler handler = new Handler();
    private AutoResizeTextView priceText;
    private TextView powerText;
    private ShowTabBar tabBar;
    private TextView testModeText;
    private StopWatchView stopWatchView;
    private BatteryView batteryView;
    /**
     * Replaced rather than reset on each new connection, because its identity is the tag that
     * marks which messages belong to the current stream.
     */
    private KBarAggregator tickData = new KBarAggregator();
    /**
     * Last price-match object passed to the detail panel, compared by identity in
     * handleMarketIndex.
     */
    private Object marketIndexCache;
    /**
     * Minute series keyed by interval; every access that changes or draws them holds this object's
     * lock.
     */
    private SparseArray<TechIndexView.TechData> kbarSeriesByKey = new SparseArray<>();
    /**
     * Key of the one-minute trend series in the aggregator's getOwlData and in the index cache.
     */
    private static final int TICK_CHART_KEY = 1;
    /**
     * Set by KbarApplyTask; null means not yet loaded, so showPage fetches it.
     */
    TechIndexView.TechData dayKbarSeries;
    TechIndexView.TechData weekKbarSeries;
    TechIndexView.TechData monthKbarSeries;
    /**
     * Shared chart taken from AppApplication, so release and clear calls affect any other holder
     * of it.
     */
    final TechIndexView kLineChart = AppApplication.permissionHelper;
    String symbol = "";
    public RFStockPrice stockPrice;
    private String pageType = TAG_PERIOD_PRICE;
    private String[] chartTypeLabels;
    private int[] pritalioTypeCodes;
    private String[] subLineNames;
    private String[] lineBarKeys;
    private String[] costBarNames;
    private String[] costBarKeys;
    private String[] tickIntervals;
    /**
     * True from construction and from every connection until a match list or total-mode index
     * snapshot has been processed; meanwhile quotes queue and the minute and trend merges are
     * skipped.
     */
    protected boolean tickLoading = true;

    /**
     * Runs every 5 seconds on the handler: redraws the price header, enables the ribbon from 900
     * to 1330 inclusive unless a non-index quote is in session "3", and reconnects the quote
     * socket in a window after 08:00:00. The kk pattern yields hours 1 to 24.
     */
    private Runnable refreshTask = new Runnable() {
        public void run() {
            updatePriceDisplay();
            Date now = new Date();
            int nowTime = Integer.valueOf(new SimpleDateFormat("kkmm").format(now));
            boolean expired = stockPrice != null && "3".equals(stockPrice.tradingSession) && !LearnerUtils.isMarketIndex(symbol);
            stockPriceView.ribbonView.setEnabled((900 <= nowTime && nowTime <= 1330) && !expired);
            // Rescheduling comes before the time checks, so a later exception doesn't end the
            // loop.
            handler.postDelayed(refreshTask, 5000);
            int hhmmss = Integer.valueOf(new SimpleDateFormat("kkmmss").format(Calendar.getInstance().getTime()));
            // reconnect once right after 08:00:00
            if(80000 <= hhmmss && hhmmss <= 80010) {
                disconnectSocket();
                connectSocket();
            }
        }
    };
    /**
     * Filled by the optional one-minute index subscription and read only by debugCompareKbar.
     */
    SparseArray<TechIndexView.TechData> pendingKbarSeries = new SparseArray<>();
    /**
     * Gates the extra one-minute index subscription and debugCompareKbar; it starts false.
     */
    private boolean topicEnabled = false;
}

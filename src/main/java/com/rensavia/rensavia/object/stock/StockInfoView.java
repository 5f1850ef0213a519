/*
 * Stock detail screen that combines live quotes, trade matches and K-bar history into price text,
 * trend charts, a depth panel, power data and tabbed pages. The data comes from socket topics and
 * an HTTP API. onResume starts a 5-second quote refresh and the socket chain (SocketListener,
 * SocketConnectTask, SocketCallback, SubscribeTask), and onMessage then routes each topic to its
 * handler. Until the first /user/queue/match reply has been folded into dataSet, initialLoading
 * holds back price processing and quotes wait in pendingPrices. Most view work goes through
 * handler, post or runOnUiThread, and shared state such as dataSet, kLineData and the period
 * caches is read inside those posted runnables.
 */
package com.rensavia.rensavia.object.stock;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityStockInfo;
import com.rensavia.rensavia.domain.ItemKBar;
import com.rensavia.rensavia.domain.ItemMarketIndex;
import com.rensavia.rensavia.domain.ItemPoolLog;
import com.rensavia.rensavia.domain.ItemPriceKbar;
import com.rensavia.rensavia.domain.ItemSocket;
import com.rensavia.rensavia.domain.MarketIndexCate;
import com.rensavia.rensavia.object.IndustryView;
import com.rensavia.rensavia.object.SignView;
import com.rensavia.rensavia.object.Socket.MarketDataHub;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.object.common.BatteryView;
import com.rensavia.rensavia.object.common.StopWatchView;
import com.rensavia.rensavia.object.stock.panel.StockDepthPanel;
import com.rensavia.rensavia.object.FocusTabRecyclerView.OnTabEventListener;
import com.rensavia.rensavia.utils.TechIndexView;
import com.rensavia.rensavia.utils.HtmlUtils;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.TradingSession;
import com.rensavia.rensavia.utils.TradingSessions;
import com.rensavia.rensavia.utils.api.OwlApiClient;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.rensavia.rensavia.utils.base.MessageHandler;
import com.rensavia.rensavia.utils.base.SocketConnection;
import com.rensavia.rensavia.utils.base.SocketHelper;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketMessage;
import com.rensavia.rensavia.utils.stockview.PoolLogView;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.ItemPowerData;
import com.talrevex.graphview.ItemPriceMatch;
import com.talrevex.graphview.trend2.PriceMacdView;
import com.talrevex.pritalio.PritalioView;
import com.talrevex.starwave_meta.params.RFStockPrice;
import com.talrevex.starwave_meta.params.table.DataTable;
import com.project.object.textview.AutoResizeTextView;

import app.log.Logger;
import starwave.meta.data.api.client.MetaDataClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

public class StockInfoView extends StockDetailView implements TradingSession, MessageHandler {

    /**
     * Today's power data, one slot per 5 minutes counted from 09:00, built by
     * parseBatteryCodeTable; a slot with no data holds null.
     */
    private List<ItemPowerData> powerDataList;
    /**
     * Connection opened by initSocket on every resume and closed in disconnectSockets; its
     * SocketListener starts the hub setup chain.
     */
    private SocketConnection webSocket;
    public StockInfoViews views;
    /**
     * Series drawn on the intraday pages. chooseKData points it at dataSet's key-1 owl data when
     * that has rows, and otherwise at symbolKBars.
     */
    private ItemOwlData kLineData;
    /**
     * K-bar series from /topic/kbarSymbol or setUpdateKB. A full reply replaces it, and a
     * single-row reply is merged by date in mergeKBarIntoDay.
     */
    private ItemOwlData symbolKBars;
    /**
     * Per-period caches filled by onOwlDataReceived and extended with today's row by
     * mergeKBarData. loadChartPeriod draws from them and queries the server only when the chosen
     * cache is null or empty.
     */
    private ItemOwlData dayKBars;
    private ItemOwlData weekKBars;
    private ItemOwlData monthKBars;
    /**
     * Created in the constructor, so it posts onto the looper of the thread that builds the view.
     * refreshTask, price updates, resets and chart updates are serialized through it.
     */
    private Handler handler = new Handler();
    /**
     * Aggregates matches and quotes into bars. Its identity matters: onMessage drops a match reply
     * whose target aggregator is no longer this instance.
     */
    KBarAggregator dataSet = resetKData(null);
    /**
     * Set from construction and again by each SubscribeTask until the match reply has been
     * processed. While it is set, quotes are only queued, and mergeIntradayBar and the match-map
     * refreshes are skipped.
     */
    boolean initialLoading = true;
    /**
     * Quotes for this stock waiting to be folded into dataSet; applyPriceUpdate drains them in
     * arrival order.
     */
    private CopyOnWriteArrayList<RFStockPrice> pendingPrices = new CopyOnWriteArrayList<>();
    /**
     * Hub created by SocketConnectTask. It is null before the first connection and after
     * disconnectSockets, and the adapter and power-data code check for that.
     */
    MarketDataHub socketClient;
    private ItemPoolLog poolLog = null;
    private ItemPoolLog poolEmptyLog = null;
    /**
     * Pool logs supplied through setPoolData, kept apart from the private logs parsed from socket
     * topics.
     */
    public ItemPoolLog poolMultiLogPublic = null;
    public ItemPoolLog poolEmptyLogPublic = null;

    /**
     * Holds the running finance query. setPageType disposes it before starting another, so a late
     * result for an earlier request is not delivered.
     */
    private io.reactivex.disposables.CompositeDisposable financeSubscription = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Today's bar as a chart row (date, "KF", "KF", open, high, low, close, volume), built by
     * buildTodayBar and merged into the period caches.
     */
    private ArrayList<String> cachedBarValues;
    /**
     * Price-to-volume maps from the three stockMatch topics, handed together to
     * panelView.setMatchData.
     */
    private Map<Float, Long> volumeByPrice;
    private Map<Float, Long> volumeByPrice5;
    private Map<Float, Long> volumeByPrice10;
    /**
     * Repeats every 5000 ms while the screen is resumed: onResume posts it once, each run
     * reschedules itself, and onPause removes the pending callback.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            updateQuote();

            // Pattern kkmm uses hours 1–24, so 09:00 gives 900, 13:30 gives 1330 (both inside the
            // inclusive bounds below), and midnight reads as 24xx, outside them.
            SimpleDateFormat hhmmFormat = new SimpleDateFormat("kkmm");
            int currentHhmm = Integer.valueOf(hhmmFormat.format(new Date()));
            RFStockPrice stockPrice = views.stockPrice;
            boolean isHalted = (stockPrice != null) && ("3".equals(stockPrice.tradingSession));
            // 僅在 09:00~13:30 且未暫停交易時啟用
            views.priceView.ribbonView.setEnabled((900 <= currentHhmm && currentHhmm <= 1330) && ! isHalted);
            handler.postDelayed(refreshTask, 5000);
        }
    };

    /**
     * initViews runs during construction, so views and its listeners exist before any load or
     * resume call.
     */
    public StockInfoView(Context context, AttributeSet attr) {
        super(context, attr);
        initViews();
    }

    /**
     * Handles an HTTP K-bar reply started by loadChartPeriod. It stores the series in the cache
     * that matches the request URL, merges today's cached bar into it, and draws it only if that
     * period is still the page on screen.
     */
    private void onOwlDataReceived(String myStockNo, String result, RequestManager request) {
        // When ActivityStockInfo.canSwitchStock returns true for this stock number and URL, the
        // reply is dropped without touching any cache.
        if (context instanceof ActivityStockInfo && ((ActivityStockInfo) context).canSwitchStock(myStockNo, request.getCurrentUrl())) {
            return;
        }

        ItemOwlData temp = new Gson().fromJson(result, ItemOwlData.class);
        if (temp == null) return;

        // The parsed series is reversed before it is used; mergeKBarData compares today's bar with
        // the last row of the reversed series.
        temp.reverse();

        // Fewer than 65 bars shrinks the chart's slot count to fit: 40 rows give 40 slots instead
        // of the default 65 that loadChartPeriod sets.
        if (temp.getCount() < 65) {
            views.trendView.setKCount(temp.getCount());
        }

        // The period is recognized by its path code in the request URL; a reply that matches none
        // of the three codes is ignored.
        if (request.getCurrentUrl().contains(context.getString(R.string.owl_app_day_code))) { // 日
            dayKBars = temp;
            // Merged without a redraw so the cache is complete even while another page is showing;
            // the draw below happens only for the visible period.
            mergeKBarData(false);
            if (! "日".equals(views.pageType)) return;
        } else if (request.getCurrentUrl().contains(context.getString(R.string.owl_app_week_code))) { // 週
            weekKBars = temp;
            mergeKBarData(false);
            if (! "週".equals(views.pageType)) return;
        } else if (request.getCurrentUrl().contains(context.getString(R.string.owl_app_month_code))) { // 月
            monthKBars = temp;
            mergeKBarData(false);
            if (! "月".equals(views.pageType)) return;
        } else {
            return;
        }

        drawKData(temp);
    }

    /**
     * Restores the tab saved by tabListener, falling back to the current page type when nothing is
     * stored.
     */
    private void refreshPageType() {
        String pageType = preferences.getString("stockinfo_page_type", views.pageType);
        setPageType(pageType);
    }

    // 更新 View 顯示
    private void updateViews(boolean shouldReloadKBar) {
        // true keeps the quote text: only the price view data is cleared, plus the intraday chart
        // and depth k-line unless a day, week or month page is up. false blanks every quote field,
        // the background and the list row as well. The panel is cleared in both cases.
        if (shouldReloadKBar) {
            // Day, week and month pages keep their drawing because those series come from the
            // period caches, which a reload reset leaves intact.
            if (!"日".equals(views.pageType) && !"週".equals(views.pageType) && !"月".equals(views.pageType)) {
                views.trendView.clearDraw();
                views.depthPanel.updateKLine(null, null);
            }
            views.priceView.clearData();
        } else {
            views.openPriceText.setText("");
            views.maxPriceText.setText("");
            views.minPriceText.setText("");
            views.volumeText.setText("");
            views.amountText.setText("");
            views.referenceText.setText("");
            views.updateTimeText.setText("");
            views.testModeText.setVisibility(View.GONE);

            views.priceText.setText("");
            views.changeText.setText("");
            views.priceCells.openLabel.setText("");
            views.priceCells.lowLabel.setText("");
            views.priceCells.closeLabel.setText("");
            views.priceCells.highLabel.setText("");
            views.priceCells.volumeLabel.setText("");
            views.priceCells.amountLabel.setText("");

            views.priceText.setText("");
            views.changeText.setText("");
            ((ViewGroup)views.priceText.getParent()).setBackgroundResource(0);
            views.industryView.setStockNo(null);

            refreshPoolView();
            if (views.listAdapter != null) views.listAdapter.notifyDataSetChanged();

            views.priceView.resetAll();
            views.trendView.clearDraw();
            views.depthPanel.updateKLine(null, null);
        }

        views.panelView.clearData();
    }

    /**
     * Always drops the per-session derived data. With shouldReloadKBar, the aggregator is reset in
     * place and the period caches, quote and pool logs survive. Otherwise all of them are cleared
     * and dataSet becomes a new instance.
     */
    private void resetData(boolean shouldReloadKBar) {
        kLineData = null;
        symbolKBars = null;
        powerDataList = null;
        cachedBarValues = null;
        volumeByPrice = null;
        volumeByPrice5 = null;
        volumeByPrice10 = null;
        // Resetting in place keeps the instance that a pending match subscription was given, so
        // onMessage still accepts its reply.
        dataSet = resetKData(dataSet);
        pendingPrices.clear();
        if (shouldReloadKBar) return;
        // A new instance makes onMessage discard any match reply still addressed to the previous
        // aggregator.
        dataSet = resetKData(null);
        views.stockPrice = null;
        dayKBars = null;
        weekKBars = null;
        monthKBars = null;
        poolLog = null;
        poolEmptyLog = null;
        views.poolLogView.setPoolMultiLogData(null);
        views.poolLogView.setPoolEmptyLogData(poolEmptyLog);
    }

    /**
     * Moves refreshPageType onto the UI thread, because it is reached from the token callback that
     * loadStock starts.
     */
    private void refreshPageTypeOnUi(String myStockNo) {
        ((Activity) context).runOnUiThread(() -> refreshPageType());
    }

    /**
     * Rebuilds powerDataList from a batteryCodeTable message, keeping only today's entries and
     * placing each in its 5-minute slot. Any failure outside the per-field checks leaves the
     * previous list in place.
     */
    private void parseBatteryCodeTable(SocketMessage msg) {
        JSONArray array;
        try {
            array = new JSONArray(msg.getBody());
            List<ItemPowerData> tempList = new ArrayList<>();
            // Slot 0 (09:00) starts as a null placeholder so that later entries land on their own
            // index even when no 09:00 entry arrives.
            tempList.add(null);

            for (int i = 0; i < array.length(); i++) {
                ItemPowerData itemPowerData = new Gson().fromJson(array.getJSONObject(i).toString(), ItemPowerData.class);

                try {
                    int battery = Integer.valueOf(itemPowerData.battery);
                    // A battery value outside 0–8 is forced to "0"; a non-numeric value throws, is
                    // logged and is kept as received.
                    if (battery < 0 || battery > 8) itemPowerData.battery = "0";
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    int codeTable = Integer.valueOf(itemPowerData.codeTable);
                    // A code table value outside -3 to 3 becomes "0"; a non-numeric value is
                    // logged and kept.
                    if (-3 > codeTable || codeTable > 3) itemPowerData.codeTable = "0";
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Today's date is the first 8 characters of the current quote's updateTime, so a
                // quote must already be stored; if not, the exception ends the whole parse as soon
                // as the array has an entry.
                if (array.getJSONObject(i).toString().contains(views.stockPrice.updateTime.substring(0, 8))) {
                    try {
                        // Removing today's date from time leaves hhmm, e.g. 0915 becomes 915.
                        int time = Integer.valueOf(itemPowerData.time.replace(views.stockPrice.updateTime.substring(0, 8), ""));
                        int position = ((time / 100 * 60) + time % 100 - 540) % 5;
                        // 自 09:00 起每 5 分鐘一格
                        int minutes = ((time / 100 * 60) + time % 100 - 540) / 5;
                        // An existing slot is overwritten, the next slot is appended, and a gap is
                        // padded with nulls first. For example, with list size 2 and slot 4, two
                        // nulls are added and then the entry.
                        if (tempList.size() > minutes) {
                            tempList.set(minutes, itemPowerData);
                        } else if (tempList.size() == minutes) {
                            tempList.add(itemPowerData);
                        } else if (tempList.size() < minutes) {
                            for (int m = tempList.size() ; m < minutes ; m++) {
                                tempList.add(null);
                            }
                            tempList.add(itemPowerData);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // If no 09:00 entry arrived, the placeholder is removed and every later entry moves
            // down one index.
            if (! LearnerUtils.isEmptyValue(tempList) && tempList.get(0) == null) {
                tempList.remove(0);
            }

            powerDataList = tempList;

            pushPowerDataToView();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each of the three stockMatch handlers replaces its whole map. The panel refresh waits until
     * the initial match load is done; before that, refreshViews passes the stored maps to the
     * panel.
     */
    private void onStockMatch(SocketMessage msg) {
        volumeByPrice = parseVolumeMap(msg);
        if (!initialLoading) refreshChartOnUi();
    }

    private void onStockMatch5(SocketMessage msg) {
        volumeByPrice5 = parseVolumeMap(msg);
        if (!initialLoading) refreshChartOnUi();
    }

    private void onStockMatch10(SocketMessage msg) {
        volumeByPrice10 = parseVolumeMap(msg);
        if (!initialLoading) refreshChartOnUi();
    }

    /**
     * Expects the revenue, quarterly and dividend JSON strings in the order that setPageType's zip
     * builds them; fewer than three are ignored.
     */
    private void loadFinanceReport(String[] fundamental) {
        if (fundamental == null || fundamental.length < 3) return;
        views.financeView.LoadReportData(fundamental[0], fundamental[1], fundamental[2]);
        PritalioView.OnActivityResume();
    }

    /**
     * The pool history handlers receive the JSON in the message key. Each one parses it, gives it
     * to the pool log view and reshows the focused tab.
     */
    private void setPoolMultiLog(String result) {
        poolLog = new Gson().fromJson(result, ItemPoolLog.class);
        views.poolLogView.setPoolMultiLogData(poolLog);
        refreshPoolView();
    }

    private void setPoolEmptyLog(String result) {
        poolEmptyLog = new Gson().fromJson(result, ItemPoolLog.class);
        views.poolLogView.setPoolEmptyLogData(poolEmptyLog);
        refreshPoolView();
    }

    /**
     * Turns the bar stored under key 1440 of dataSet into cachedBarValues. It returns false and
     * keeps the previous cache when that bar is missing or a field access fails.
     */
    private Boolean buildTodayBar() {
        try {
            if (dataSet == null) return false;
            ItemKBar kBar = dataSet.getKBars().get(1440);
            if (kBar == null) return false;
            // The date is cut to its first 8 characters, and both name columns get "KF", the
            // marker mergeKBarData checks before overwriting a row that has today's date.
            cachedBarValues = new ArrayList<>(Arrays.asList(kBar.date.substring(0, 8), "KF", "KF",
                    kBar.open, kBar.high, kBar.low, kBar.close, kBar.volume));
            return true;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Strips every square bracket and reads the rest as one JSON object, so [{"52.3":1200}]
     * becomes {52.3=1200}. Gson reads the numbers as Double, hence the longValue conversion. On
     * error, the entries parsed so far are returned, never null.
     */
    private Map<Float, Long> parseVolumeMap(SocketMessage msg) {
        Map<Float, Long> result = new HashMap<>();
        try{
            String s = msg.getBody();
            s = s.replace("[", "");
            s = s.replace("]", "");
            Map temp = new Gson().fromJson(s, Map.class);
            for (Object oKey : temp.keySet()){
                String key = (String) oKey;
                result.put(Float.valueOf(key), ((Double)temp.get(key)).longValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // 更新價格數據
    private void refreshViews() {
        // Posted to the view's queue so callers on any thread can request it. It publishes the
        // latest quote and aggregator to the five-day chart streams, updates the intraday and
        // period charts, then the buy/sell ratio, the expected-value line and the match panel.
        post(new Runnable() {
            @Override
            public void run() {
                priceList.onNext(views.stockPrice);
                itemList.onNext(dataSet);
                // kLineData is pointed at the key-1 owl data before postChartUpdate, whose
                // chooseKData may still switch it to symbolKBars.
                kLineData = dataSet.getOwlData().get(1);
                postChartUpdate();
                // The period caches are extended and the visible period redrawn only when today's
                // bar could be built.
                if (buildTodayBar()) {
                    mergeKBarData(true);
                }
                if (views.priceView != null) {
                    views.priceView.updatePercentDraw(dataSet.getVolumeStats().buyVolume, dataSet.getVolumeStats().sellVolume, dataSet.getVolumeStats().totalVolume);
                }
                if (views.priceView != null) {
                    views.priceView.setExpectedValueData(dataSet.getVwap().priceChart);
                }
                if (views.panelView != null) {
                    views.panelView.setMatchData(dataSet, volumeByPrice, volumeByPrice5, volumeByPrice10);
                }
            }
        });
    }

    /**
     * Reshows the pool log view's focused tab after any log change.
     */
    private void refreshPoolView() {
        views.poolLogView.showFocusedTab();
    }

    // 更新股價顯示
    private void updateQuote() {

        // The three flags come from the TradingSession overrides below, which call
        // isContinuousTrading, isCallAuction and isHalted. They decide whether the quote is shown
        // at all and which banner appears at the end.
        boolean isOutdated = isOutdated(views.stockPrice);
        boolean isExpired = isExpired(views.stockPrice);
        boolean isSettled = isSettled(views.stockPrice);
        views.priceView.updatePriceViews(isExpired, isSettled);

        // When isSettled, the quote shows placeholders, and a reset plus a view refresh that keep
        // the period caches are queued on handler.
        if (isSettled) {
            clearStateAsync(true);
            refreshViewsAsync(true);
            clearQuoteView();
        } else {
            if (views.stockPrice != null) {
                // A spread that is not a valid float counts as 0, which gives white text and no
                // sign.
                float priceSpread = LearnerUtils.isFloat(views.stockPrice.spread) ? Float.valueOf(views.stockPrice.spread) : 0.0f;
                String styleColorCode = "#FFFFFF"; // default color: white
                String deltaValuePrefix = "";
                String deltaRatioPrefix = "";
                String deltaRatioSuffix = "";
                // A positive spread gives red text, a "+" on both numbers and ▲; a negative one
                // gives green text and ▼, with no sign added.
                if (priceSpread == 0) {
                    views.priceText.setTextColor(Color.WHITE);
                    views.changeText.setTextColor(Color.WHITE);
                } else if (priceSpread > 0) {
                    deltaValuePrefix = "+";
                    deltaRatioPrefix = "+";
                    deltaRatioSuffix = "▲";
                    views.priceText.setTextColor(ContextCompat.getColor(context, R.color.red));
                    views.changeText.setTextColor(ContextCompat.getColor(context, R.color.red));
                } else if (priceSpread < 0) {
                    deltaRatioSuffix = "▼";
                    views.priceText.setTextColor(ContextCompat.getColor(context, R.color.line_green));
                    views.changeText.setTextColor(ContextCompat.getColor(context, R.color.line_green));
                }
                try {
                    // 漲跌停 變色
                    int view_text_color = Color.WHITE;
                    ((View) views.priceText.getParent()).setBackgroundResource(R.color.transparent);
                    // The limit highlight applies only when both limits are non-zero. A price
                    // exactly equal to bullBearSell gets the red background and one equal to
                    // bullBearBuy the green one, each with white text.
                    if (views.stockPrice.bullBearBuy != 0 && views.stockPrice.bullBearSell != 0) {
                        if (Float.valueOf(views.stockPrice.price) == views.stockPrice.bullBearSell) {
                            ((View) views.priceText.getParent()).setBackgroundResource(R.drawable.bg_round_cell_red2);
                            views.priceText.setTextColor(view_text_color);
                            views.changeText.setTextColor(view_text_color);
                        } else if (Float.valueOf(views.stockPrice.price) == views.stockPrice.bullBearBuy) {
                            ((View) views.priceText.getParent()).setBackgroundResource(R.drawable.bg_round_cell_green2);
                            views.priceText.setTextColor(view_text_color);
                            views.changeText.setTextColor(view_text_color);
                        }

                    }
                } catch (Exception e){
                }

                // One exception here, for example a null rate, skips the remaining fields of this
                // block, which keep their previous text.
                try {
                    views.priceText.setText(views.stockPrice.price);

                    if (views.stockPrice.rate.equals("--")) {
                        views.changeText.setText("");
                    } else {
                        // The % sign goes inside an argument rather than the pattern, so
                        // String.format does not read it as a specifier. Spread 1.5 and rate 2.3
                        // give "+1.5 (+2.3%)▲".
                        views.changeText.setText(String.format(deltaRatioPrefix + "%s (" + deltaValuePrefix + "%s",
                                views.stockPrice.spread,
                                views.stockPrice.rate + "%)" + deltaRatioSuffix));
                    }

                    views.maxPriceText.setText(Html.fromHtml(formatPriceHtml(views.stockPrice.maxPrice)));
                    views.minPriceText.setText(Html.fromHtml(formatPriceHtml(views.stockPrice.minPrice)));
                    views.openPriceText.setText(Html.fromHtml(formatPriceHtml(views.stockPrice.openingPrice)));
                    views.referenceText.setText(views.stockPrice.reference);
                } catch (Exception e) {
                }

                try {
                    // 依成交價較接近買價或賣價變色
                    float stockPrice = Float.valueOf(views.stockPrice.price);
                    float bestBuy = Float.valueOf(views.stockPrice.bestBuy);
                    float bestSell = Float.valueOf(views.stockPrice.bestSell);
                    // Example: price 50.5, bestSell 50.5, bestBuy 50.4 compares 0 against 0.1,
                    // which gives -1, so the volume is red. Equal distances keep it white.
                    switch (Float.valueOf(Math.abs(stockPrice - bestSell)).compareTo(Math.abs(stockPrice - bestBuy))) {
                        case -1:
                            styleColorCode = "#FF0000";
                            break;
                        case 0:
                            break;
                        case 1:
                            styleColorCode = "#00FF00";
                            break;
                    }
                } catch (Exception e) {
                }

                views.volumeText.setText(Html.fromHtml(HtmlUtils.wrapColor(styleColorCode, views.stockPrice.singleVolume)));
                views.amountText.setText(views.stockPrice.totalAmount);
                try {
                    // updateTime is parsed as yyyyMMddHHmmss; if it does not parse, the raw string
                    // is shown.
                    views.updateTimeText.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new SimpleDateFormat("yyyyMMddHHmmss").parse(views.stockPrice.updateTime)));
                } catch (Exception e) {
                    views.updateTimeText.setText(views.stockPrice.updateTime);
                }

                // With a total amount of "0", high, low and open show "--". When neither isExpired
                // nor isOutdated holds, clearQuoteViews also blanks the quote.
                if ("0".equals(views.stockPrice.totalAmount)) {
                    views.maxPriceText.setTextColor(Color.WHITE);
                    views.minPriceText.setTextColor(Color.WHITE);
                    views.openPriceText.setTextColor(Color.WHITE);
                    views.maxPriceText.setText("--");
                    views.minPriceText.setText("--");
                    views.openPriceText.setText("--");
                    if (!isExpired && !isOutdated) {
                        clearQuoteViews();
                    }
                }
            }
        }

        // 非交易狀態提示
        if (isExpired) {
            // isExpired takes precedence over isOutdated when both hold.
            setTestDataMode(true);
        } else if (isOutdated) {
            setTestDataMode(false);
        } else {
            views.testModeText.setVisibility(View.GONE);
        }

    }

    /**
     * The argument is false only on the 電池 page with power mode on. In that case the depth panel's
     * page is hidden and the trend chart gets the extra height.
     */
    private void updateChartLayout() {
        boolean enablePowerMode = ! "電池".equals(views.pageType) || ! views.powerMode;
        updateChartHeight(enablePowerMode);
    }

    /**
     * Merges today's bar (cachedBarValues) into each loaded period cache, giving each its own copy
     * of the row, then optionally redraws the visible period. Nothing is merged until
     * buildTodayBar has succeeded once.
     */
    private void mergeKBarData(Boolean refreshView) {

        if (cachedBarValues != null) {

            // 合并日线
            if (dayKBars != null) {
                ArrayList<String> values = new ArrayList<>(cachedBarValues);
                if (dayKBars.getCount() != 0) {
                    // If the last row has today's date, it is overwritten only when it carries the
                    // "KF" marker, so a server row for today stays. A different date appends a new
                    // row.
                    if (dayKBars.getDate(dayKBars.getCount() - 1).equals(values.get(0))) {
                        if ("KF".equals(dayKBars.getName(dayKBars.getCount() - 1))) {
                            dayKBars.updateItem(dayKBars.getCount() - 1, values);
                        }
                    } else {
                        dayKBars.addItem(values);
                    }
                } else {
                    dayKBars.addItem(values);
                }
            }

            // 合并周线
            if (weekKBars != null) {
                ArrayList<String> values = new ArrayList<>(cachedBarValues);
                if (weekKBars.getCount() != 0) {
                    // Within 7 days of the last row, a weekday index not below the last row's
                    // counts as the same week and is merged into it (an equal index only into a
                    // "KF" row). A lower index, or a gap of 7 days or more, starts a new weekly
                    // row.
                    if (LearnerUtils.getDateDifference(weekKBars.getDate(weekKBars.getCount() - 1), values.get(0))[0] < 7) {
                        long lastLineWeekDate = LearnerUtils.getWeekdayIndex(weekKBars.getDate(weekKBars.getCount() - 1));
                        long nowLineWeekDate = LearnerUtils.getWeekdayIndex(values.get(0));
                        if (nowLineWeekDate >= lastLineWeekDate) {
                            if (nowLineWeekDate <= lastLineWeekDate) {
                                if ("KF".equals(weekKBars.getName(weekKBars.getCount() - 1))) {
                                    weekKBars.mergeLastkData(values, false);
                                }
                            } else {
                                weekKBars.mergeLastkData(values, false);
                            }
                        } else {
                            weekKBars.addItem(values);
                        }
                    } else {
                        weekKBars.addItem(values);
                    }
                } else {
                    weekKBars.addItem(values);
                }
            }

            // 合并月线
            if (monthKBars != null) {
                ArrayList<String> values = new ArrayList<>(cachedBarValues);
                // Prefixing yyyyMM, the first 6 characters of yyyyMMdd, gives the row a leading
                // year-month column ahead of the date and the bar fields.
                values.add(0, values.get(0).substring(0, 6)); // 年月
                // In the same month as the last row, the bar is merged into that row, except that
                // a last row already holding today's date is touched only if it is marked "KF".
                // Another month appends.
                if (monthKBars.getCount() != 0 && monthKBars.getYear(monthKBars.getCount() - 1).equals(values.get(0))) {
                    if (monthKBars.getDate(monthKBars.getCount() - 1).equals(values.get(1))) {
                        if ("KF".equals(monthKBars.getName(monthKBars.getCount() - 1))) {
                            monthKBars.mergeLastkData(values, false);
                        }
                    } else {
                        monthKBars.mergeLastkData(values, false);
                    }
                } else {
                    monthKBars.addItem(values);
                }
            }
        }

        // Drawing errors are swallowed here, so a failed redraw does not propagate to the reply or
        // refresh handler that triggered the merge.
        try {
            if (refreshView) {
                if ("日".equals(views.pageType)) {
                    drawKData(dayKBars);
                }
                if ("週".equals(views.pageType)) {
                    drawKData(weekKBars);
                }
                if ("月".equals(views.pageType)) {
                    drawKData(monthKBars);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Applies the last row of a single-bar kbarSymbol update. It overwrites a same-date row in
     * dataSet's key-1 owl data but never appends there; in symbolKBars it updates a same-date row
     * or appends. symbolKBars must be non-null, which onMessage checks.
     */
    private void mergeKBarIntoDay(ItemOwlData owlData) {
        boolean addItem = true;
        ItemOwlData dayData = dataSet.getOwlData().get(1);
        ArrayList<String> priceCells = owlData.getPosition(owlData.getCount() - 1);
        for (int i = dayData.getCount() - 1; i >= 0; i--) {    // 从后往前查找
            if (owlData.getDate(owlData.getCount() - 1).equals(dayData.getDate(i))) {
                dayData.updateItem(i, priceCells);
                break;
            }
        }
        for (int i = symbolKBars.getCount() - 1; i >= 0; i--) {    // 从后往前查找
            if (owlData.getDate(owlData.getCount() - 1).equals(symbolKBars.getDate(i))) {
                addItem = false;
                symbolKBars.updateItem(i, priceCells);
                break;
            }
        }
        if (addItem) {
            symbolKBars.addItem(priceCells);
        }
    }

    /**
     * Folds the newest live bar into kLineData by hhmm: a later time appends, the same time
     * replaces the last row, and an earlier time is ignored. For example, a last row of 0931 and a
     * bar at 0932 appends.
     */
    private void mergeIntradayBar() {
        if (initialLoading) return;

        SparseArray<ItemKBar> kBars = dataSet.getKBars();
        if (kBars == null) return;

        int minutesCount = 1;
        // SparseArray keeps its keys ascending, so with the keys that resetKData seeds, index 0 is
        // the key-1 bar and only that bar is read.
        for (int i = 0 ; i < minutesCount ; i++) {
            kBars.keyAt(i);
            ItemKBar kBar = kBars.valueAt(i);
            ItemOwlData kData = kLineData;
            // A missing bar or a missing chart series skips the merge.
            if (kBar == null || kData == null) continue;
            int newBar = Integer.parseInt(kBar.hhmm);
            ArrayList<String> values = new ArrayList<>(Arrays.asList(kBar.hhmm, "", kBar.open, kBar.high, kBar.low, kBar.close, kBar.volume));
            // values: "Date", "Name", "Open", "High", "Low", "Close", "Volume"
            if (kData.getCount() != 0) {
                int lastBar = Integer.parseInt(kData.getDate(kData.getCount() - 1));
                if (newBar > lastBar) {
                    kData.addItem(values);
                } else if (newBar == lastBar) {
                    kData.updateItem(kData.getCount() - 1, values);
                }
            } else {
                kData.addItem(values);
            }
        }
    }

    /**
     * Prefers dataSet's key-1 series when it has rows, then symbolKBars; if neither has rows,
     * kLineData keeps its previous value.
     */
    private void chooseKData() {
        ItemOwlData intradayData = dataSet.getOwlData().get(1);
        ItemOwlData dailyData = symbolKBars;

        if (intradayData != null && intradayData.getCount() > 0) {
            kLineData = intradayData;
        } else if (dailyData != null && dailyData.getCount() > 0) {
            kLineData = dailyData;
        }
    }

    /**
     * Full placeholder state used when isSettled: every quote color turns white and every value
     * shows "--", keeping the reference price when a quote exists. clearQuoteViews resets a
     * smaller set.
     */
    private void clearQuoteView() {

        ((View) views.priceText.getParent()).setBackgroundResource(R.color.transparent);
        views.priceText.setTextColor(Color.WHITE);
        views.changeText.setTextColor(Color.WHITE);
        views.openPriceText.setTextColor(Color.WHITE);
        views.maxPriceText.setTextColor(Color.WHITE);
        views.minPriceText.setTextColor(Color.WHITE);
        views.volumeText.setTextColor(Color.WHITE);
        views.amountText.setTextColor(Color.WHITE);
        views.updateTimeText.setTextColor(Color.WHITE);

        views.priceText.setText("--");
        views.changeText.setText("");
        views.openPriceText.setText("--");
        views.maxPriceText.setText("--");
        views.minPriceText.setText("--");
        views.volumeText.setText("--");
        views.amountText.setText("--");
        views.updateTimeText.setText("--");

        if (views.stockPrice != null) {
            views.referenceText.setText(views.stockPrice.reference);
        }
    }

    /**
     * Defers applyPriceUpdate to handler so it runs after the current posted task, for example
     * after setStock0Data's runnable has finished.
     */
    private void postPriceUpdate(RFStockPrice stockPrice) {
        handler.post(() -> applyPriceUpdate(stockPrice));
    }

    /**
     * Colors a price by its difference from the reference price: 52 against 50 gives red, 48 gives
     * green, and an equal or unparsable value gives white.
     */
    private String formatPriceHtml(String price) {
        float reference = 0f;
        try {
            reference = Float.valueOf(price) - Float.valueOf(views.stockPrice.reference);
        } catch (Exception e) {
        }
        String styleColorCode = "#FFFFFF";
        if (reference > 0) {
            styleColorCode = "#FF0000";
        } else if (reference < 0) {
            styleColorCode = "#00FF00";
        }
        return HtmlUtils.wrapColor(styleColorCode, price);
    }

    /**
     * Reuses the given aggregator after reset(), or creates one when null, then seeds the bar
     * slots 1, 5 and 1440 with null; buildTodayBar reads key 1440 and mergeIntradayBar reads index
     * 0. Also called from the field initializer and by SubscribeTask.
     */
    final KBarAggregator resetKData(KBarAggregator dataSet) {
        if (dataSet == null) {
            dataSet = new KBarAggregator();
        } else {
            dataSet.reset();
        }
        dataSet.getKBars().clear();
        dataSet.getKBars().put(1, null);
        dataSet.getKBars().put(5, null);
        dataSet.getKBars().put(1440, null);
        return dataSet;
    }

    /**
     * With power off, the list is shown and the depth panel's k-line uses mode 1 with kLineData.
     * With power on, the trend chart gets style 2, the list is hidden and the chart redraws
     * through loadChartPeriod. Both end by recomputing the chart heights.
     */
    private void setPowerMode(boolean isPowerOn) {
        views.priceCells.rowLayout.setVisibility(View.VISIBLE);
        views.priceCells.rowContainer.setVisibility(View.INVISIBLE);
        if (! isPowerOn) {
            views.listView.setVisibility(View.VISIBLE);
            views.trendView.setVisibility(View.GONE);
            views.depthPanel.setKLineMode(1);
            try {
                views.depthPanel.updateKLine(views.stockPrice, kLineData);
            } catch (Exception e) {
            }
        } else if (isPowerOn) {
            try {
                // 計算開盤價
                float openPrice = (Float.valueOf(views.stockPrice.maxPrice) + Float.valueOf(views.stockPrice.minPrice)) / 2;
                // Example: max 55 and min 45 give an open price of 50; unparsable prices skip this
                // step.
                views.trendView.setOpenPrice(openPrice, Float.valueOf(views.stockPrice.maxPrice), Float.valueOf(views.stockPrice.minPrice), false);
            } catch (Exception e) {
            }
            setTrendMode(2);
            views.depthPanel.setKLineMode(1);
            views.listView.setVisibility(View.GONE);
            loadChartPeriod("電池");
        }
        updateChartLayout();
    }

    /**
     * Applies a stock0 quote on handler. The symbol check drops a quote that arrives after the
     * stock was switched. It updates the panels and the trend and depth open prices, queues the
     * quote for dataSet, then refreshes the quote text.
     */
    private void setStock0Data(final RFStockPrice stockPrice) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Publishes views.stockPrice before the symbol check, so the five-day chart stream
                // gets the latest stored quote even when this one is dropped.
                priceList.onNext(views.stockPrice);
                if (! views.stockNo.equals(stockPrice.symbol)) return;
                views.panelView.setRFStockPrice(stockPrice);
                views.priceView.setRFStockPrice(stockPrice);
                try {
                    // 计算开盘价
                    float openPrice = (Float.valueOf(stockPrice.maxPrice) + Float.valueOf(stockPrice.minPrice)) / 2;
                    views.trendView.setOpenPrice(openPrice, Float.valueOf(stockPrice.maxPrice), Float.valueOf(stockPrice.minPrice), false);
                } catch (Exception e) {
                }
                try {
                    views.depthPanel.setOpenPrice(stockPrice);
                } catch (Exception e) {
                }

                postPriceUpdate(stockPrice);
                updateQuote();
            }
        });
    }

    /**
     * true shows the 試撮 label used for isExpired, false the 集合競價 label used for isOutdated.
     */
    private void setTestDataMode(boolean isTest){
        views.testModeText.setVisibility(View.VISIBLE);
        views.testModeText.setText(isTest ? "試　　撮" : "集合競價");
    }

    /**
     * Subscribes the four per-stock topics on the hub connection, each in its own try so one
     * failure does not stop the others. onMessage calls it when it finds batteryCodeTable not yet
     * subscribed.
     */
    private void setTopicPloy(SocketClient socketClient) {
        try {
            socketClient.topic("/topic/batteryCodeTable." + views.stockNo).subscribe(message -> parseBatteryCodeTable(message));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            socketClient.topic("/topic/stockMatch." + views.stockNo).subscribe(message -> onStockMatch(message));
        } catch (Exception e) {
        }
        try {
            socketClient.topic("/topic/stockMatch5." + views.stockNo).subscribe(message -> onStockMatch5(message));
        } catch (Exception e) {
        }
        try {
            socketClient.topic("/topic/stockMatch10." + views.stockNo).subscribe(message -> onStockMatch10(message));
        } catch (Exception e) {
        }
    }

    /**
     * Sets the trend chart's scrolling, cross handling, axes and colors. Mode 0 is used by the
     * period pages in setPageType and mode 2 by power mode.
     */
    private void setTrendMode(int trendMode) {
        views.trendView.showCross = false;
        switch (trendMode) {
            case 0:
                views.trendView.setShowPower(false);
                views.trendView.setHaveScroll(true);
                views.trendView.setCrossDoubleClickListener(true);
                views.trendView.setShowTimeAxis(true);
                views.trendView.setPriceMode(1);
                views.trendView.setTrendMode(1);
                views.trendView.setTrendBGLine(Color.GRAY);
                views.trendView.setRiseLineColor(ContextCompat.getColor(context, R.color.price_rise));
                views.trendView.setFallenLineColor(ContextCompat.getColor(context, R.color.price_rise));
                views.trendView.setRiseGradientColors(ContextCompat.getColor(context, R.color.price_rise), Color.parseColor("#2000B0FF"));
                views.trendView.setFallenGradientColors(ContextCompat.getColor(context, android.R.color.transparent), ContextCompat.getColor(context, android.R.color.transparent));
                break;
            case 1:
                views.trendView.setShowPower(false);
                views.trendView.setHaveScroll(true);
                views.trendView.setCrossDoubleClickListener(false);
                views.trendView.setShowTimeAxis(true);
                views.trendView.setTrendMode(0);
                views.trendView.setTrendBGLine(Color.GRAY);
                views.trendView.setRiseLineColor(Color.parseColor("#FFA51B21"));
                views.trendView.setFallenLineColor(Color.parseColor("#FF378146"));
                views.trendView.setRiseGradientColors(Color.parseColor("#FFF51228"), ContextCompat.getColor(context, R.color.price_shader_rise_end));
                views.trendView.setFallenGradientColors(ContextCompat.getColor(context, R.color.price_shader_rise_end), Color.parseColor("#FF268527"));
                break;
            case 2:
                views.trendView.setShowTimeAxis(true);
                views.trendView.setShowPower(true);
                views.trendView.setHaveScroll(false);
                views.trendView.setCrossDoubleClickListener(false);
                views.trendView.setPriceMode(0);
                views.trendView.setTrendMode(1);
                views.trendView.setTrendBGLine(Color.TRANSPARENT);
                views.trendView.setRiseLineColor(ContextCompat.getColor(context, R.color.white));
                views.trendView.setFallenLineColor(ContextCompat.getColor(context, R.color.white));
                views.trendView.setRiseGradientColors(Color.TRANSPARENT, Color.TRANSPARENT);
                views.trendView.setFallenGradientColors(Color.TRANSPARENT, Color.TRANSPARENT);
                break;
        }

    }

    /**
     * Gets a token first; the query itself runs in loadStock0 with the token as its key.
     */
    private void requestKBarQuery(String url, String stockNo) {
        AppApplication.owlAuthManager.getToken(context, key -> loadStock0(url, stockNo, key));
    }

    /**
     * Returns at once whether data has rows, while the drawing itself is posted to the trend view;
     * loadChartPeriod uses the result to decide whether a server query is needed. The depth
     * panel's k-line gets the same data, null included.
     */
    private boolean drawKData(ItemOwlData data) {
        if (views.trendView != null) {
            views.trendView.post(new Runnable() {
                @Override
                public void run() {
                    if (data != null && data.getCount() > 0) {
                        views.trendView.setItemOwlData(data);
                    } else {
                        views.trendView.clearDraw();
                    }
                    views.depthPanel.updateKLine(views.stockPrice, data);
                }
            });
        }
        return (data != null && data.getCount() > 0);
    }

    // 依週期顯示 K 線，無本地資料時向伺服器查詢
    private void loadChartPeriod(String period) {
        String path = "";
        if (views.trendView != null) {
            views.trendView.setVisibility(View.VISIBLE);
            views.trendView.setSoftwareLayer(false);
            views.trendView.clearDraw();
        }
        if (views.depthPanel.getKLineView() != null) {
            views.depthPanel.getKLineView().clearDraw();
        }
        // Every call starts from 65 slots, reduced below to the size of a smaller cache, e.g. 30
        // weekly bars give 30.
        views.trendView.setKCount(65f);

        // 分 and 電池 redraw from live data only. An unrecognized period leaves path empty, so
        // nothing is queried.
        switch (period) {
            case "日":
                path = context.getString(R.string.owl_app_day_code);
                if (dayKBars != null && dayKBars.getCount() < 65)
                    views.trendView.setKCount(dayKBars.getCount());
                if (drawKData(dayKBars)) return;
                break;
            case "週":
                path = context.getString(R.string.owl_app_week_code);
                if (weekKBars != null && weekKBars.getCount() < 65)
                    views.trendView.setKCount(weekKBars.getCount());
                if (drawKData(weekKBars)) return;
                break;
            case "月":
                path = context.getString(R.string.owl_app_month_code);
                if (monthKBars != null && monthKBars.getCount() < 65)
                    views.trendView.setKCount(monthKBars.getCount());
                if (drawKData(monthKBars)) return;
                break;
            case "分":
            case "電池":
                postChartUpdate(); // 刷新當前數據
                return;
            default:
                break;
        }
        // Reached only when the cache for the period is null or empty.
        if (! LearnerUtils.isEmptyValue(path)) requestKBarQuery(path, views.stockNo);
    }

    /**
     * The depth panel is always 170 scaled px plus 30 dp high with weight 1. When isPowerOff is
     * false, its page is hidden and the trend chart's parent takes the extra 30 dp instead.
     */
    private void updateChartHeight(boolean isPowerOff) {
        views.depthPanel.getLayoutParams().height = screenUtil.getScaledPx(170) + screenUtil.dpToPx(30.0f);
        ((LinearLayout.LayoutParams) views.depthPanel.getLayoutParams()).weight = 1f;

        if (isPowerOff) {
            ((RelativeLayout)views.trendView.getParent()).getLayoutParams().height = screenUtil.getScaledPx(170);
            views.depthPanel.setPageVisibility(View.VISIBLE);
        } else {
            views.depthPanel.setPageVisibility(View.GONE);
            ((RelativeLayout)views.trendView.getParent()).getLayoutParams().height = screenUtil.getScaledPx(170) + screenUtil.dpToPx(30.0f);
        }
    }

    private void bindListeners() {
        views.powerToggle.setOnClickListener(new ThrottledClickListener(0) {
            @Override
            public void onDebouncedClick(View v) {
                // Flips power mode, swaps the icon to match, and applies the mode at once.
                views.powerMode = ! views.powerMode;
                views.powerToggle.setImageResource(views.powerMode ? R.mipmap.ico_stock_2 : R.mipmap.ico_stock_1);
                setPowerMode(views.powerMode);
            }
        });
        views.panelView.setNeedPreviousMatchListener(new StockPanelView.PreviousMatchListener() {
            @Override
            public void onRequestPrevious() {
            }
        });
    }

    /**
     * With exactly 54 entries and a connected hub, the last entry is overwritten with the hub's
     * live battery and code table and its time is set to "KF_LAST"; a codeTable of 2.7f is stored
     * as "2". Whenever the list is non-empty, it is then handed to the trend chart on the UI
     * thread.
     */
    private void pushPowerDataToView() {

        if (! LearnerUtils.isEmptyValue(powerDataList) && powerDataList.size() == 54 && ! LearnerUtils.isEmptyValue(socketClient)) {
            try {
                ItemSocket mItemSocket = socketClient.getSocket(views.stockNo);
                // A battery of -1 or a NaN code table skips the overwrite, and the list stays as
                // parsed.
                if (mItemSocket != null && mItemSocket.battery != -1 && !Float.isNaN(mItemSocket.codeTable)) {
                    ItemPowerData lastData = powerDataList.get(powerDataList.size() - 1);
                    if (LearnerUtils.isEmptyValue(lastData)) lastData = new ItemPowerData();
                    lastData.time = "KF_LAST";
                    lastData.battery = String.valueOf(mItemSocket.battery);
                    lastData.codeTable = String.valueOf((int) mItemSocket.codeTable);
                }
            } catch (Exception e) {
            }

            Log.d("KF", "batteryCodeTable(Today): Count = " + powerDataList.size() + "\n" + new Gson().toJson(powerDataList));
        }

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!LearnerUtils.isEmptyValue(views.trendView) && ! LearnerUtils.isEmptyValue(powerDataList))
                    views.trendView.setPowerData(powerDataList);
            }
        });
    }

    /**
     * Queues a quote for this stock; null only triggers a drain. Once initialLoading is false,
     * every queued quote is fed into dataSet in arrival order. The non-short-circuit | makes
     * processPrice run for each quote even after an earlier one has reported a change.
     */
    private void applyPriceUpdate(RFStockPrice stockPrice) {
        if (stockPrice != null && views.stockNo.equals(stockPrice.symbol)) {
            pendingPrices.add(stockPrice);
        }
        if (initialLoading) return;
        boolean dataChanged = false;
        while (!pendingPrices.isEmpty()) {
            dataChanged = dataChanged | dataSet.processPrice(pendingPrices.get(0));
            pendingPrices.remove(0);
        }
        dataSet.getPriceMatch().hasWriteData = true;

        if (dataChanged) {
            refreshViews();
        }
    }

    /**
     * Requests the series with String.valueOf(Integer.MAX_VALUE) as the last query value and
     * routes the reply, together with its request, to onOwlDataReceived.
     */
    private void loadStock0(String url, String stockNo, String key) {
        new OwlApiClient(context).sendGetWithPath(key, url, stockNo, String.valueOf(Integer.MAX_VALUE),
                (result, request) -> onOwlDataReceived(stockNo, result, request));
    }

    /**
     * The TradingSession and MessageHandler overrides delegate to TradingSessions and
     * SocketHelper, passing this view; updateQuote reads isOutdated, isExpired and isSettled.
     */
    @Override
    public boolean isOutdated(RFStockPrice aStockPrice) {
        return TradingSessions.isContinuousTrading(this, aStockPrice);
    }

    @Override
    public boolean isTradable(RFStockPrice stockPrice) {
        return TradingSessions.isUpdatedToday(this, stockPrice);
    }

    @Override
    public int parseCodeTable(String body) {
        return SocketHelper.parseSignedSmallInt(this, body);
    }

    @Override
    public String unzip(String base64Text) {
        return SocketHelper.unzip(this, base64Text);
    }

    @Override
    public String getNowDate() {
        return TradingSessions.getTodayDate(this);
    }

    @Override
    public int parseBattery(String body) {
        return SocketHelper.parseSmallInt(this, body);
    }

    @Override
    public ItemOwlData parseKbar(String body) {
        return SocketHelper.toKbarChart(this, body);
    }

    @Override
    public ItemMarketIndex parseMarketIndex(MarketIndexCate indexCate, String body) {
        return SocketHelper.toMarketIndex(this, indexCate, body);
    }

    @Override
    public ItemOwlData createKbarTitles() {
        return SocketHelper.createKbarTitles(this);
    }

    @Override
    public SparseArray parseOhlc(String body) {
        return SocketHelper.toMovingAverages(this, body);
    }

    @Override
    public List parsePoolHistory(String body) {
        return SocketHelper.parseCodeTable(this, body);
    }

    @Override
    public CopyOnWriteArrayList parsePoolStocks(String body) {
        return SocketHelper.parseStockPool(this, body);
    }

    @Override
    public int getTradingTime(RFStockPrice stockPrice) {
        return TradingSessions.parseUpdateTime(this, stockPrice);
    }

    @Override
    public int getNowTime() {
        return TradingSessions.getCurrentHhmm(this);
    }

    @Override
    public MessageHandler subscribeAll(SocketClient socketClient, String... matchScopes) {
        return SocketHelper.subscribeAll(this, socketClient, matchScopes);
    }

    @Override
    public void sendChatSellBuy(Context context, String symbol, SocketClient chatClient) {
        SocketHelper.sendChatSellBuy(this, context, symbol, chatClient);
    }

    @Override
    public void sendChatMatch(Context context, String symbol, SocketClient socketClient) {
        SocketHelper.sendChatMatch(this, context, symbol, socketClient);
    }

    @Override
    public boolean isExpired(RFStockPrice stockPrice) {
        return TradingSessions.isCallAuction(this, stockPrice);
    }

    @Override
    public boolean isSettled(RFStockPrice stockPrice) {
        return TradingSessions.isHalted(this, stockPrice);
    }

    @Override
    public MessageHandler subscribe(SocketClient socketClient, String dest, Object extra) {
        return SocketHelper.subscribeOnce(this, socketClient, dest, extra);
    }


    // 初始化View
    public void initViews() {

        // Each call creates new holders. bindListeners reads views.powerToggle and
        // views.panelView, so it comes after setView(views).
        views = new StockInfoViews();
        views.priceCells = new PriceCellViews();
        setView(views);

        bindListeners();

    }

    public void onDestroy() {
    }

    /**
     * Both async helpers post to handler, so they run in posting order; updateQuote queues the
     * reset before the view refresh.
     */
    public void refreshViewsAsync(boolean shouldReloadKBar) {
        handler.post(() -> updateViews(shouldReloadKBar));
    }

    public void clearStateAsync(boolean shouldReloadKBar) {
        handler.post(() -> resetData(shouldReloadKBar));
    }

    public StockInfoViews getClassVariable() {
        return views;
    }

    /**
     * On handler: picks the chart series, folds in the live intraday bar and feeds the panel. On 分
     * and 電池, the chart is drawn only when there are rows and a quote, and cleared otherwise. 即時
     * refreshes the price view, and other pages are left alone.
     */
    public void postChartUpdate() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                chooseKData();
                mergeIntradayBar();
                if (views.panelView != null) {
                    views.panelView.setItemOwlData(kLineData);
                }
                switch (views.pageType) {
                    case "分":
                    case "電池":
                        if (kLineData != null && kLineData.getCount() > 0 && views.stockPrice != null) {
                            views.trendView.setKCount(kLineData.getCount());
                            views.trendView.setPowerData(powerDataList);
                            try {
                                views.trendView.setOpenPrice((Float.valueOf(views.stockPrice.maxPrice)
                                        + Float.valueOf(views.stockPrice.minPrice)) / 2.0F,
                                        Float.valueOf(views.stockPrice.maxPrice),
                                        Float.valueOf(views.stockPrice.minPrice), false);
                            } catch (Exception e) {
                            }
                            drawKData(kLineData);
                            break;
                        }
                        views.trendView.clearDraw();
                        break;
                    case "即時":
                        views.priceView.refreshTrendMode();
                        views.priceView.setTrendViewData(kLineData);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public void initSocket() {
        Calendar.getInstance();
        // Creates a new connection on each resume; disconnectSockets closes it on pause.
        webSocket = new SocketConnection(context, context.getString(R.string.web_socket_domain), null,
                new SocketListener(this));
    }

    /**
     * Recreates the depth panel and keeps its selected tab, defaulting to "法人". createTrendView
     * is expected to store the new panel in views.depthPanel.
     */
    public void replaceKLineView() {
        // Removing the old panel and nulling views.depthPanel first means that any non-null value
        // afterwards was set by createTrendView.
        StockDepthPanel oldPanel = views.depthPanel;
        String tabName;
        if (oldPanel != null) {
            tabName = oldPanel.klineTitle;
            removeView(oldPanel);
            views.depthPanel = null;
        } else {
            tabName = "法人";
        }
        addView(createTrendView(views));
        StockDepthPanel newPanel = views.depthPanel;
        // When this is null, the panel load and the layout update are skipped.
        if (newPanel != null) {
            newPanel.loadStock(views.stockNo, views.stockName, tabName);
            updateChartLayout();
        }
    }

    /**
     * Stops both the connection and the hub. socketClient is nulled so the adapter and power-data
     * code treat the view as disconnected, while webSocket keeps its closed instance until
     * initSocket replaces it.
     */
    public void disconnectSockets() {
        if (webSocket != null) {
            webSocket.close();
        }
        if (socketClient != null) {
            socketClient.stop();
            socketClient = null;
        }
    }

    /**
     * A lighter reset than clearQuoteView: amount, time and reference are untouched, and the
     * change text is only blanked.
     */
    public void clearQuoteViews() {
        views.priceText.setTextColor(Color.WHITE);
        views.maxPriceText.setTextColor(Color.WHITE);
        views.minPriceText.setTextColor(Color.WHITE);
        views.openPriceText.setTextColor(Color.WHITE);
        views.volumeText.setTextColor(Color.WHITE);
        views.maxPriceText.setText("--");
        views.minPriceText.setText("--");
        views.openPriceText.setText("--");
        views.volumeText.setText("--");
        views.priceText.setText("--");
        views.changeText.setText("");
    }

    /**
     * Stores pool data supplied from outside in the public fields and the log view, separate from
     * the logs fed by socket topics.
     */
    public void setPoolData(boolean isMulti, ItemPoolLog poolData) {
        if (isMulti) {
            poolMultiLogPublic = poolData;
            views.poolLogView.setPoolMultiData(poolData);
        } else {
            poolEmptyLogPublic = poolData;
            views.poolLogView.setPoolEmptyData(poolData);
        }
        refreshPoolView();
    }

    public void loadStock(String stockNo, String stockName) {

        // New subjects, so the previous stock's last quote and aggregator are not replayed to the
        // five-day chart.
        priceList = io.reactivex.subjects.BehaviorSubject.create();
        itemList = io.reactivex.subjects.BehaviorSubject.create();
        // stockNo is set before replaceKLineView because the new panel is loaded with
        // views.stockNo.
        views.stockNo = stockNo;
        views.stockName = stockName;
        views.poolLogView.setStockNo(stockNo);

        replaceKLineView();

        // The saved page is restored only after a token arrives, on the UI thread.
        AppApplication.owlAuthManager.getToken(this.context, myStockNo -> refreshPageTypeOnUi(myStockNo));

        views.industryView.setStockNo(stockNo);
    }

    /**
     * An unknown label leaves views.pageType unchanged, but the switch still runs on the argument
     * and falls to the default branch, where loadChartPeriod requests nothing for it. All page
     * sections are hidden first, then the chosen one is shown.
     */
    public void setPageType(String pageType) {
        if (tabLabels.contains(pageType)) {
            views.pageType = pageType;
        }
        trendView.setFocusIndex(tabLabels.indexOf(views.pageType));
        updateChartLayout();
        views.priceCells.rowLayout.setVisibility(View.GONE);
        views.priceView.setVisibility(View.GONE);
        views.panelView.setVisibility(View.GONE);
        views.chartLayout.setVisibility(View.GONE);
        views.depthPanel.setVisibility(View.GONE);
        views.poolLogView.setVisibility(View.GONE);
        views.financeView.setVisibility(View.GONE);
        volumeChart.setVisibility(View.GONE);
        switch (pageType) {
            case "五日":
                volumeChart.setVisibility(View.VISIBLE);
                // With LATEST backpressure, the five-day chart sees only the newest quote and
                // aggregator when it falls behind.
                volumeChart.loadStockData(views.stockNo, priceList.toFlowable(io.reactivex.BackpressureStrategy.LATEST), itemList.toFlowable(io.reactivex.BackpressureStrategy.LATEST));
                break;
            case "價量":
                views.chartLayout.setVisibility(View.GONE);
                views.depthPanel.setVisibility(View.GONE);
                views.panelView.setVisibility(View.VISIBLE);
                views.panelView.refreshContent();
                break;
            case "即時":
                views.priceView.setVisibility(View.VISIBLE);
                views.priceView.refreshTrendMode();
                views.priceView.setTrendViewData(kLineData);
                break;
            case "紀錄":
                views.chartLayout.setVisibility(View.GONE);
                views.depthPanel.setVisibility(View.GONE);
                views.poolLogView.setVisibility(View.VISIBLE);
                break;
            case "財務": {
                // The finance view is added to the layout only once; its pritalio_view child marks it
                // as already attached.
                if (findViewById(R.id.pritalio_view) == null) {
                    views.financeView.release();
                    addView(views.financeView, new LinearLayout.LayoutParams(-1, -1));
                    ((LinearLayout.LayoutParams) views.financeView.getLayoutParams())
                            .setMargins(screenUtil.dpToPx(5.0f), screenUtil.dpToPx(5.0f), screenUtil.dpToPx(5.0f), 0);
                }
                views.financeView.setVisibility(View.VISIBLE);
                views.financeView.ClearChartData();
                io.reactivex.Single revenueQuery = MetaDataClient.getInstance().getApi()
                        .query(DataTable.個股營收資訊_飆股基因.tableName, views.stockNo, Integer.MAX_VALUE);
                io.reactivex.Single quarterlyQuery = MetaDataClient.getInstance().getApi()
                        .query(DataTable.個股季財報資訊.tableName, views.stockNo, Integer.MAX_VALUE);
                io.reactivex.Single dividendQuery = MetaDataClient.getInstance().getApi()
                        .query(DataTable.個股股利資訊.tableName, views.stockNo, Integer.MAX_VALUE);
                // Disposing first cancels an unfinished earlier finance query, so repeated visits
                // to this tab keep at most one in flight.
                financeSubscription.dispose();
                // The three tables are queried on the io scheduler and zipped into JSON strings in
                // revenue, quarterly, dividend order. The result is posted to handler for
                // loadFinanceReport, and errors are only printed.
                financeSubscription = new io.reactivex.disposables.CompositeDisposable(io.reactivex.Single.zip(revenueQuery, quarterlyQuery, dividendQuery,
                        (revenue, quarterly, dividend) -> new String[]{new Gson().toJson(revenue),
                                new Gson().toJson(quarterly), new Gson().toJson(dividend)})
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(report -> handler.post(() -> loadFinanceReport((String[]) report)),
                                error -> ((Throwable) error).printStackTrace()));
                break;
            }
            case "電池":
                views.chartLayout.setVisibility(View.VISIBLE);
                views.depthPanel.setVisibility(View.VISIBLE);
                // On this page, power mode decides between the list view and the power chart.
                setPowerMode(views.powerMode);
                break;
            default:
                views.chartLayout.setVisibility(View.VISIBLE);
                views.depthPanel.setVisibility(View.VISIBLE);
                views.listView.setVisibility(View.GONE);
                // Day, week, month and any other label share the styled period chart.
                setTrendMode(0);
                views.depthPanel.setKLineMode(0);
                loadChartPeriod(pageType);
                break;
        }
    }

    /**
     * Builds symbolKBars from ^-separated bars: field 0 is the date, fields 1–4 are prices divided
     * by 100, and field 5 is the volume. For example, "<date>^5230^5300^5200^5280^1200" gives
     * 52.3, 53.0, 52.0, 52.8 and 1200. One malformed entry aborts the whole list, and symbolKBars
     * keeps its old value.
     */
    public void setUpdateKB(List<ItemPriceKbar> list) {

        try {
            // This local dataSet shadows the KBarAggregator field; only symbolKBars changes here.
            ItemOwlData dataSet = new ItemOwlData();
            dataSet.addTitle("日期");
            dataSet.addTitle("股票代號");
            dataSet.addTitle("開盤價");
            dataSet.addTitle("最高價");
            dataSet.addTitle("最低價");
            dataSet.addTitle("收盤價");
            dataSet.addTitle("成交量");

            ArrayList<ArrayList<String>> items = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                String[] data = list.get(i).kbar.split("\\^");
                ArrayList<String> item = new ArrayList<>();
                item.add(data[0]);
                item.add(list.get(i).symbol);
                item.add(String.valueOf(Float.valueOf(data[1]) / 100));
                item.add(String.valueOf(Float.valueOf(data[2]) / 100));
                item.add(String.valueOf(Float.valueOf(data[3]) / 100));
                item.add(String.valueOf(Float.valueOf(data[4]) / 100));
                item.add(data[5]);
                items.add(item);
            }

            dataSet.setData(items);
            symbolKBars = dataSet;
            postChartUpdate(); // 刷新當前數據
        } catch (Exception e) {
        }

    }

    @Override
    public boolean dispatchIfKnown(SocketClient client, String dest, Object payload) {
        return SocketHelper.dispatchMessage(this, client, dest, payload);
    }

    @Override
    public void onMessage(SocketClient client, String dest, Object payload, String key, Object extra) {
        // Routes by destination: stock0 quotes, the match replay, symbol K-bars and the two pool
        // history topics. Anything else is ignored.
        if (dest.contains("/topic/stock0.")) {
            RFStockPrice result = (RFStockPrice) payload;
            // Quotes for another symbol are not stored, but the subscription check below still
            // runs.
            if (result != null && views.stockNo.equals(result.symbol)) {
                views.stockPrice = result;
                setStock0Data(result);
            }

            SocketClient socket = null;
            try {
                socket = socketClient.getConnection();
                // The four extra topics are subscribed on the first quote after each connection,
                // detected by batteryCodeTable not yet being subscribed. A null hub throws here,
                // and the exception is ignored.
                if (!LearnerUtils.isEmptyValue(socket) && !socket.isSubscribed("/topic/batteryCodeTable." + views.stockNo)) {
                    setTopicPloy(socket);
                }
            } catch (Exception ignored) {
            }

        } else if (dest.contains("/user/queue/match")) {
            try {
                long part1 = System.currentTimeMillis();
                ItemPriceMatch result = (ItemPriceMatch) payload;
                // extra is the aggregator passed when the match subscription was made. If dataSet
                // has been replaced since, the reply is abandoned, even partway through its lines.
                KBarAggregator targetSet = (KBarAggregator) extra;
                for (String line : result.match) {
                    if (dataSet != targetSet) return;
                    targetSet.processMatchLine(line);
                }
                if (dataSet != targetSet) return;
                // Ends initial loading, then drains the quotes queued in the meantime (the null
                // update only triggers the drain) and refreshes the views.
                initialLoading = false;
                Logger.logError("筆數: " + targetSet.getMatchCount() + " , duration: " + String.valueOf(System.currentTimeMillis() - part1));
                postPriceUpdate(null);
                refreshViews();
            } catch (Exception e) {
            }
        } else if (dest.contains("/topic/kbarSymbol.")) {
            ItemOwlData result = (ItemOwlData) payload;
            // A key with brackets, an empty result or no cache replaces symbolKBars; otherwise the
            // single new bar is merged by date.
            if ((key.contains("[") && key.contains("]")) || result.getCount() == 0 || symbolKBars == null) { // 返回全部 or null
                symbolKBars = result;
            } else { // 處理新的kbar數據
                mergeKBarIntoDay(result);
            }
            postChartUpdate(); // 刷新當前數據
        } else if (dest.contains("/topic/poolHistoryDaily.")) {
            // The JSON arrives in key and is parsed on handler.
            handler.post(() -> setPoolMultiLog(key));
        } else if (dest.contains("/topic/poolEmptyHistoryDaily.")) {
            handler.post(() -> setPoolEmptyLog(key));
        }
    }

    public void onPause() {
        // Releases the pool log view, stops the refresh loop and shuts down both sockets; onResume
        // restarts all three.
        if (views.poolLogView != null)
            views.poolLogView.release();
        handler.removeCallbacks(refreshTask);
        disconnectSockets();
    }

    public void onResume() {
        if (views.poolLogView != null)
            views.poolLogView.refresh();
        handler.post(refreshTask);

        initSocket();
    }

    /**
     * Single-row adapter showing the hub's battery and stopwatch values for the current stock.
     * Each bind registers the adapter with the hub at that position.
     */
    public class StockListAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ListItemHolder mItemHolder = (ListItemHolder) holder;
            // Resetting first keeps old values off the row when there is no hub or no socket item.
            mItemHolder.batteryView.reset();
            mItemHolder.stopWatchView.reset();
            if (socketClient != null) {
                try {
                    socketClient.registerAdapter(views.stockNo, views.listAdapter, position);
                } catch (Exception e) {
                    Log.d("KF", "gg.. = " + e.toString());
                }

                ItemSocket mItemSocket = socketClient.getSocket(views.stockNo);
                if (mItemSocket != null) {
                    mItemHolder.batteryView.setBatteryValue(mItemSocket.battery);
                    mItemHolder.stopWatchView.setStopWatchValue(mItemSocket.codeTable);
                    pushPowerDataToView();
                }
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with a null parent, so the layout parameters of the layout's root are not
            // applied.
            return new ListItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_like_list_view, null));
        }

        @Override
        public int getItemCount() {
            return 1;
        }

        private class ListItemHolder extends RecyclerView.ViewHolder {

            TextView stockNameText;
            TextView priceText;
            TextView diffText;
            BatteryView batteryView;
            StopWatchView stopWatchView;

            /**
             * Looks up the row's views and sets fixed scaled sizes (battery 42×85, stopwatch
             * 85×85) plus text colors and sizes; the top divider is hidden.
             */
            public ListItemHolder(View itemView) {
                super(itemView);
                stockNameText = (TextView) itemView.findViewById(R.id.adapter_like_list_view_stockname);
                priceText = (TextView) itemView.findViewById(R.id.adapter_like_list_view_price);
                diffText = (TextView) itemView.findViewById(R.id.adapter_like_list_view_diffprice);
                batteryView = (BatteryView) itemView.findViewById(R.id.adapter_like_list_view_battery);
                stopWatchView = (StopWatchView) itemView.findViewById(R.id.adapter_like_list_view_stopwatch);
                ImageView deleteImage = (ImageView) itemView.findViewById(R.id.adapter_like_view_delete);
                SignView buyImage = (SignView) itemView.findViewById(R.id.adapter_like_list_view_sign_view);

                LinearLayout.LayoutParams mLayoutParams1 = new LinearLayout.LayoutParams(screenUtil.getScaledPx(42), screenUtil.getScaledPx(85));
                LinearLayout.LayoutParams mLayoutParams2 = new LinearLayout.LayoutParams(screenUtil.getScaledPx(85), screenUtil.getScaledPx(85));
                batteryView.setLayoutParams(mLayoutParams1);
                stopWatchView.setLayoutParams(mLayoutParams2);

                stockNameText.setTextColor(Color.WHITE);
                stockNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

                priceText.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);

                diffText.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                diffText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                View topLineView = (View) itemView.findViewById(R.id.adapter_like_view_line);
                topLineView.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Refreshes the match maps on the UI thread; a failure in the panel is logged and dropped.
     */
    public void refreshChartOnUi() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (views.panelView != null) {
                        views.panelView.setMatchData(dataSet, volumeByPrice, volumeByPrice5, volumeByPrice10);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Holder for the price cell row, which setPowerMode shows and setPageType hides.
     */
    class PriceCellViews {
        LinearLayout rowLayout;
        RelativeLayout rowContainer;

        AutoResizeTextView openLabel;
        AutoResizeTextView closeLabel;
        AutoResizeTextView highLabel;
        AutoResizeTextView lowLabel;
        AutoResizeTextView volumeLabel;
        AutoResizeTextView amountLabel;
    }

    /**
     * Holder for the screen's views and per-stock state (number, name, quote, page type, power
     * mode). It is created in initViews, passed to setView, and read throughout the outer class.
     */
    public class StockInfoViews {
        TextView priceText;
        TextView changeText;
        AutoResizeTextView updateTimeText;
        AutoResizeTextView maxPriceText;   // 最高
        AutoResizeTextView minPriceText;   // 最低
        AutoResizeTextView openPriceText;  // 開盤
        AutoResizeTextView volumeText;
        AutoResizeTextView amountText;
        AutoResizeTextView referenceText; // 參考價
        AutoResizeTextView testModeText;

        public StockPriceView priceView;
        StockPanelView panelView;
        RelativeLayout chartLayout;
        PriceMacdView trendView;
        public StockDepthPanel depthPanel;
        PriceCellViews priceCells;
        IndustryView industryView;
        PoolLogView poolLogView;

        RecyclerView listView;
        StockListAdapter listAdapter;
        ImageView powerToggle;

        public RFStockPrice stockPrice;
        /**
         * Taken from AppApplication rather than created here. setPageType adds it to the layout
         * only when pritalio_view is not yet found.
         */
        TechIndexView financeView = AppApplication.permissionHelper;
        String stockNo = "";
        String stockName = "";
        boolean powerMode = false;
        /**
         * Starts on 即時 until refreshPageType restores the saved tab.
         */
        public String pageType = "即時";

        /**
         * Saves the chosen tab with commit, so refreshPageType finds it on the next load, then
         * switches to it.
         */
        OnTabEventListener tabListener = new OnTabEventListener() {
            @Override
            public void onItemEvent(TextView newFocusView, int focusIndex, MotionEvent e, int eventTrigger) {
                preferences.edit().putString("stockinfo_page_type", tabLabels.get(focusIndex)).commit();
                setPageType(tabLabels.get(focusIndex));
            }
        };
        /**
         * Forwards each touch to both the trend chart and the depth panel's k-line view so they
         * respond together, and consumes the event.
         */
        public View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                views.trendView.onTouchEvent(event);
                if (views.depthPanel.getKLineView() != null) {
                    views.depthPanel.getKLineView().onTouchEvent(event);
                }
                return true;
            }
        };
    }

}

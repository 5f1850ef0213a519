/*
 * Shows one stock in a dialog: once the symbol is confirmed, it loads a daily K-line series over
 * HTTP and opens a socket that streams prices, a one-off match history and intraday K bars. Socket
 * messages reach onMessage and are routed by destination. Price ticks go onto a Handler and wait
 * in pendingPrices until the match snapshot has been fed to the shared KBarAggregator and ready is
 * cleared. The aggregator, the socket bar series and latestPrice feed refreshViews for the
 * intraday trend view, while the daily series plus a bar built from the latest tick feeds
 * updateChart. Cancelling the dialog closes the socket.
 */
package com.rensavia.rensavia.object.page;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemKBar;
import com.rensavia.rensavia.domain.ItemMarketIndex;
import com.rensavia.rensavia.domain.MarketIndexCate;
import com.rensavia.rensavia.domain.MatchInfo;
import com.rensavia.rensavia.object.stock.KBarAggregator;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.OwlApiClient;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.rensavia.rensavia.utils.api.StockListLoader;
import com.rensavia.rensavia.utils.base.MessageHandler;
import com.rensavia.rensavia.utils.base.SocketConnection;
import com.rensavia.rensavia.utils.base.SocketHelper;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.ItemPriceMatch;
import com.talrevex.starwave_meta.params.RFStockPrice;

import app.log.Logger;
import app.ui.DialogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves as the MessageHandler for its own socket: every subscription and helper call below hands
 * this object to SocketHelper.
 */
public class StockTrendDialog extends StockAnalysisDialog implements MessageHandler {

    /**
     * Assigned only in init, so the identity checks in onMessage always compare against this one
     * instance.
     */
    private KBarAggregator stockData;
    private String symbol;
    /**
     * dailyKlineData is the HTTP daily series with today's bar merged in; todayKlineData is
     * whichever intraday series selectDailyData last picked for the trend view.
     */
    private ItemOwlData dailyKlineData, todayKlineData;
    /**
     * Intraday bar series built from kbarSymbol socket messages, replaced or merged in onMessage.
     */
    private ItemOwlData kbarData;
    private SocketConnection socketClient;
    private RFStockPrice latestPrice;
    private ArrayList<String> todayBar;
    /**
     * Ticks held back until the match snapshot is processed; touched only inside handlePrice.
     */
    private List<RFStockPrice> pendingPrices = new ArrayList<>();
    /**
     * Bound to the Looper of the thread that builds the dialog; every handlePrice and
     * onPriceReceived body runs there one at a time.
     */
    private Handler handler = new Handler();
    /**
     * Starts true and is cleared only after the match snapshot is fed in; while true, ticks are
     * only queued and applyKbars does nothing.
     */
    private boolean ready = true;

    public StockTrendDialog(Context context) {
        super(context, R.style.dialogBgAnimStyle);

        init();
    }

    private void init(){
        stockData = new KBarAggregator();
    }

    //region 長連線
    public void connectSocket(){
        // Closes any earlier connection first, so calling this again does not leave two sockets
        // feeding onMessage.
        disconnectSocket();

        socketClient = new SocketConnection(context, context.getString(R.string.web_socket_domain), null, new SocketConnection.SocketListener() {
            @Override
            public void onOpened(final SocketClient m, String msg) {
                // The cast requires context to be an Activity; callbacks after the activity starts
                // finishing are dropped.
                if(!((Activity) context).isFinishing()) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Topic names are built from symbol at open time, so symbol must be
                            // set before connectSocket (showStock does this).
                            subscribeAll(m, "/topic/stock0." + symbol, "/topic/kbarSymbol." + symbol);
                            // stockData rides along as params and comes back as params in
                            // onMessage for the match reply.
                            subscribe(m, "/user/queue/match", stockData);

                            // The match request is sent only after both subscriptions exist on the
                            // same connection.
                            sendChatMatch(context, symbol, m);
                        }
                    });
                }
            }

            @Override
            public void onClosed(SocketConnection m, String msg) {
            }
        });
    }

    public void disconnectSocket(){
        if (socketClient != null) {
            socketClient.close();
        }
    }

    @Override
    public void onMessage(final SocketClient m, String destination, Object payload, final String rawData, Object params) {
        if(payload == null)
            return;

        if(destination.contains("/topic/stock0.")){
            final RFStockPrice priceResult = (RFStockPrice) payload;
            // Ticks for any symbol other than the current one are ignored.
            if(payload != null) {
                if (!symbol.equals(priceResult.symbol))
                    return;

                // Stored before posting; onPriceReceived, buildTodayBar, updateChart and
                // refreshViews all read this field rather than the tick passed along.
                latestPrice = priceResult;

                onPriceReceived(priceResult);
            }
        } else if(destination.contains("/user/queue/match")) {
            try{
                long startTime = System.currentTimeMillis();
                ItemPriceMatch itemPriceMatch = (ItemPriceMatch) payload;
                // This is the aggregator passed to subscribe; if it is no longer stockData, the
                // lines are not applied and nothing is refreshed.
                KBarAggregator handler = (KBarAggregator) params;
                for (String str : itemPriceMatch.match){
                    if(stockData == handler) {
                        handler.processMatchLine(str);
                    } else{
                        return;
                    }
                }
                if(stockData != handler)
                    return;

                // Clearing ready releases the queued ticks and lets applyKbars write into the
                // trend series.
                ready = false;

                Logger.logError("筆數: " + handler.getMatchCount() + " , duration: " + String.valueOf(System.currentTimeMillis() - startTime));
                // A null tick adds nothing but makes handlePrice drain the queue on the handler
                // thread.
                postPriceUpdate(null);
                refreshOnUiThread();
            } catch (Exception ex){

            }
        } else if(destination.contains("/topic/kbarSymbol.")){
            ItemOwlData kbars = (ItemOwlData) payload;
            // Raw text containing both brackets, an empty update or no existing series replaces
            // kbarData whole; otherwise the update is merged bar by bar.
            if((rawData.contains("[") && rawData.contains("]")) || kbars.getCount() == 0 || kbarData == null)
                kbarData = kbars;
            else
                mergeKbarData(kbars);

            refreshOnUiThread();
        }
    }

    public void refreshOnUiThread(){
        ((Activity) context).runOnUiThread(() -> {
            refreshViews();
        });
    }

    private void postPriceUpdate(RFStockPrice priceResult){
        // Posting keeps every handlePrice call on the handler's thread, so pendingPrices is never
        // modified from two threads.
        handler.post(() -> {
            handlePrice(priceResult);
        });
    }

    private void handlePrice(RFStockPrice priceResult){
        boolean updated = false;

        if(priceResult != null && symbol.equals(priceResult.symbol)){
            pendingPrices.add(priceResult);
        }

        // Before the snapshot, the tick stays queued and nothing is refreshed.
        if(ready)
            return;

        // Drains in arrival order: with ticks A then B queued, A is processed and removed before
        // B.
        while (!pendingPrices.isEmpty()) {
            // With |=, one true result from any tick is enough to trigger a refresh.
            updated |= stockData.processPrice(pendingPrices.get(0));
            pendingPrices.remove(0);
        }

        // Set after every drain, including one that changed nothing.
        stockData.getPriceMatch().hasWriteData = true;
        if(updated)
            refreshOnUiThread();
    }

    private void refreshViews(){
        // Runs first because applyKbars writes into the series selectDailyData picks.
        selectDailyData();
        applyKbars();

        if(LearnerUtils.isEmptyValue(todayKlineData)) {
            stockInfoPanel.setTrendViewData(null);
        } else if(stockInfoPanel != null) {
            // Expected-value line comes from the aggregator's VWAP chart.
            stockInfoPanel.setExpectedValueData(stockData.getVwap().priceChart);
            stockInfoPanel.setTrendViewData(todayKlineData);
            stockInfoPanel.setRFStockPrice(latestPrice);

            LearnerUtils.updatePriceTrend(latestPrice, stockInfoPanel.trendView, false);
        }
    }

    private void onPriceReceived(final RFStockPrice priceResult){
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Re-checked because showStock may have switched symbol between posting and
                // running.
                if (!symbol.equals(priceResult.symbol)) {
                    return;
                }

                // Checks the match time of latestPrice, which may already be newer than
                // priceResult when this runs.
                if (stockData.verifyMatchTime2(new MatchInfo(latestPrice.match)))
                    if (buildTodayBar())
                        appendTodayBar();

                // Posting again queues handlePrice behind anything already waiting on the handler.
                postPriceUpdate(priceResult);
            }
        });
    }

    private void applyKbars(){
        if(!ready) {
            SparseArray<ItemKBar> kBars = stockData.getKBars();
            if(kBars == null)
                return;

            // Only index 0 is read, the first entry of the aggregator's bars.
            for (int i = 0; i < 1; i++) {
                kBars.keyAt(i);
                ItemKBar barData = kBars.valueAt(i);

                if(barData == null)
                    continue;

                ItemOwlData barSource = todayKlineData;

                if(barSource == null)
                    continue;

                // hhmm keys compare as integers: a bar at 0931 (931) after a last row at 0930
                // (930) is appended; equal keys replace the last row; older bars are ignored.
                int barTime = Integer.valueOf(barData.hhmm);
                // Row layout is time, an empty second column, open, high, low, close, volume.
                ArrayList<String> datas = new ArrayList<>(Arrays.asList(barData.hhmm, "", barData.open, barData.high, barData.low, barData.close, barData.volume));
                if(barSource.getCount() != 0){
                    int lastTime = Integer.valueOf(barSource.getDate(barSource.getCount()-1));
                    if (barTime > lastTime){
                        barSource.addItem(datas);
                    } else if (barTime == lastTime){
                        barSource.updateItem(barSource.getCount()-1, datas);
                    }
                } else {
                    barSource.addItem(datas);
                }
            }
        }
    }

    private void mergeKbarData(ItemOwlData newKbar){
        SparseArray<ItemOwlData> owlData = stockData.getOwlData();
        // Key 1 is the same aggregator series that selectDailyData prefers for the trend view.
        ItemOwlData result = owlData.get(1);
        // Only the newest bar of the incoming update is merged.
        ArrayList<String> data = newKbar.getPosition(newKbar.getCount()-1);
        boolean firstAdded = true;

        // The aggregator has no series for today until its first match snapshot, so result can
        // still be null here.
        for (int i = result == null ? -1 : result.getCount()-1; i >= 0; i--) {
            if (newKbar.getDate(newKbar.getCount()-1).equals(result.getDate(i))){
                result.updateItem(i, data);
                break;
            }
        }

        // kbarData is non-null here because onMessage merges only when a series already exists.
        for (int i = kbarData.getCount()-1; i >= 0; i--) {
            if (newKbar.getDate(newKbar.getCount()-1).equals(kbarData.getDate(i))){
                firstAdded = false;
                kbarData.updateItem(i, data);
                break;
            }
        }

        // A bar whose time matches no existing row is appended to the end.
        if (firstAdded)
            kbarData.addItem(data);
    }

    private void appendTodayBar(){
        if(todayBar != null && dailyKlineData != null){
            if(dailyKlineData.getCount() != 0){
                // If the last daily row already carries today's key, it is overwritten; otherwise
                // the new bar becomes the last row.
                if(dailyKlineData.getDate(dailyKlineData.getCount()-1).equals(todayBar.get(0))) {
                    dailyKlineData.updateItem(dailyKlineData.getCount() - 1, todayBar);
                } else {
                    dailyKlineData.addItem(todayBar);
                }
            } else {
                dailyKlineData.addItem(todayBar);
            }
        }

        // The chart is redrawn even when no bar was built.
        updateChart();
    }

    private Boolean buildTodayBar(){
        boolean r = false;
        try {
            // Skips ticks with a zero price, tradingSession "1" or totalAmount "0"; a null or
            // non-numeric price throws and is caught, leaving the result false.
            if(Float.valueOf(latestPrice.price) != 0 && !"1".equals(latestPrice.tradingSession) && !"0".equals(latestPrice.totalAmount)){
                todayBar = new ArrayList<>();
                // The first eight characters of updateTime become the day key that appendTodayBar
                // compares against.
                todayBar.add(latestPrice.updateTime.substring(0, 8));
                todayBar.add(latestPrice.symbol);
                todayBar.add("KF");
                todayBar.add(latestPrice.openingPrice);
                todayBar.add(latestPrice.maxPrice);
                todayBar.add(latestPrice.minPrice);
                todayBar.add(latestPrice.price);
                todayBar.add(latestPrice.totalAmount);
                r = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return r;
    }

    //endregion

    @Override
    public ItemOwlData parseKbar(String result) {
        // Like every MessageHandler method from here through createKbarTitles, this only forwards
        // to a SocketHelper static method, passing this dialog first.
        return SocketHelper.toKbarChart(this, result);
    }

    @Override
    public MessageHandler subscribeAll(SocketClient m, String... topics) {
        return SocketHelper.subscribeAll(this, m, topics);
    }

    @Override
    public MessageHandler subscribe(SocketClient m, String topic, Object params) {
        // Uses subscribeOnce, unlike subscribeAll above.
        return SocketHelper.subscribeOnce(this, m, topic, params);
    }

    @Override
    public String unzip(String result) {
        return SocketHelper.unzip(this, result);
    }

    @Override
    public void sendChatMatch(Context context, String result, SocketClient m) {
        SocketHelper.sendChatMatch(this, context, result, m);
    }

    @Override
    public void sendChatSellBuy(Context context, String result, SocketClient m) {
        SocketHelper.sendChatSellBuy(this, context, result, m);
    }

    @Override
    public ItemMarketIndex parseMarketIndex(MarketIndexCate cate, String result) {
        return SocketHelper.toMarketIndex(this, cate, result);
    }

    @Override
    public int parseCodeTable(String result) {
        // Forwards to parseSignedSmallInt; parsePoolHistory below likewise calls
        // SocketHelper.parseCodeTable.
        return SocketHelper.parseSignedSmallInt(this, result);
    }

    @Override
    public List parsePoolHistory(String result) {
        return SocketHelper.parseCodeTable(this, result);
    }

    @Override
    public CopyOnWriteArrayList parsePoolStocks(String result) {
        return SocketHelper.parseStockPool(this, result);
    }

    @Override
    public int parseBattery(String result) {
        return SocketHelper.parseSmallInt(this, result);
    }

    @Override
    public SparseArray parseOhlc(String result) {
        return SocketHelper.toMovingAverages(this, result);
    }

    @Override
    public boolean dispatchIfKnown(SocketClient m, String destination, Object params) {
        return SocketHelper.dispatchMessage(this, m, destination, params);
    }

    @Override
    public ItemOwlData createKbarTitles(){
        return SocketHelper.createKbarTitles(this);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void cancel() {
        // The socket is closed after the dialog is cancelled, so no further topics reach
        // onMessage.
        super.cancel();
        disconnectSocket();
    }

    private void requestDailyKline(String code, String symbol){
        // A token lookup runs first; its path argument is what the request is sent to.
        AppApplication.owlAuthManager.getToken(context, path -> fetchKlineData(code, symbol, path));
    }

    private void fetchKlineData(String code, String symbol, String path) {
        OwlApiClient request = new OwlApiClient(context);
        // Integer.MAX_VALUE is passed as a string for the fourth argument.
        request.sendGetWithPath(path, code, symbol, String.valueOf(Integer.MAX_VALUE), (result, rm) -> {
            onKlineResponse(result, rm);
        });
    }

    private void onKlineResponse(String result, RequestManager rm){
        // Gson yields null for an empty body, and then nothing changes.
        ItemOwlData responseParsed = new Gson().fromJson(result ,ItemOwlData.class);
        if(responseParsed == null)
            return;

        // Reversed in place before appendTodayBar compares the last row with today's key.
        responseParsed.reverse();
        dailyKlineData = responseParsed;

        // appendTodayBar also redraws, so the chart is updated twice here.
        appendTodayBar();
        updateChart();
    }

    public void showStock(String symbol){
        AppApplication.stockListLoader.checkStock(context, symbol, new StockListLoader.StockListCheckListener(){
            @Override
            public void onChecked(String symbol, boolean result) {
                if (result) {
                    // Set before connectSocket, which builds its topic names from it.
                    StockTrendDialog.this.symbol = symbol;
                    hintView.setText(symbol + " " + AppApplication.stockDataMap.get(symbol).stockName);

                    requestDailyKline(context.getString(R.string.owl_app_day_code), symbol);
                    connectSocket();
                    show();
                } else {
                    new DialogHelper().showConfirm(context, context.getString(R.string.alert_button_ok), (dialog)->{ dialog.cancel(); }, null, null, "查無相關個股");
                }
            }
        });
    }

    private void updateChart(){
        if (kLineChart != null) {
            try {
                // Fails quietly when no tick has arrived yet or a field is not numeric, so the
                // bars still draw.
                kLineChart.setOpenPrice(Float.valueOf(latestPrice.reference), Float.valueOf(latestPrice.bullBearSell), Float.valueOf(latestPrice.bullBearBuy), false);
            } catch (Exception e) {
            }

            if (dailyKlineData != null && dailyKlineData.getCount() > 0) {
                // Keys longer than four characters get at most 60 bars, shorter ones such as 0930
                // at most 270; 45 day rows show 45, and 300 minute rows show 270.
                if(dailyKlineData.getDate(0).length() > 4) {
                    if(dailyKlineData.getCount() >= 60)
                        kLineChart.setKCount(60);
                    else
                        kLineChart.setKCount(dailyKlineData.getCount());
                } else {
                    if(dailyKlineData.getCount() >= 270)
                        kLineChart.setKCount(270);
                    else
                        kLineChart.setKCount(dailyKlineData.getCount());
                }

                maLegend.setVisibility(View.VISIBLE);
                kLineChart.setItemOwlData(dailyKlineData);
            } else {
                // With no daily rows, the legend is hidden and the chart cleared.
                maLegend.setVisibility(View.GONE);
                kLineChart.clearDraw();
            }
        }
    }

    private void selectDailyData(){
        ItemOwlData kbarData2 = stockData.getOwlData().get(1);

        // Prefers the aggregator's series, falls back to the socket series, and keeps the previous
        // choice when both are empty.
        if(kbarData2 != null && kbarData2.getCount() > 0){
            todayKlineData = kbarData2;
        } else if(kbarData != null && kbarData.getCount() > 0) {
            todayKlineData = kbarData;
        }
    }

    public Bitmap getBitmap(){
        // Returns the superclass's capturedBitmap field as is.
        return capturedBitmap;
    }
}

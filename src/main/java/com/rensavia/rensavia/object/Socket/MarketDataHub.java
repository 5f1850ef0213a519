/*
 * Keeps live quote state per stock number and pushes each update to the RecyclerView adapters
 * registered for that stock. Registering an adapter for a stock the hub has not seen queues it,
 * and a worker thread drains that queue by subscribing the quote topic on the client given at
 * construction. When the hub owns its own connection, the worker also subscribes the OHLC, battery
 * and code-table topics that the flags allow. Average-price subscriptions are chained one stock at
 * a time, and each incoming average-price message advances the chain. Handlers update the
 * ItemSocket or ItemOwlData objects held in application-wide maps, then move to the main thread
 * through an AsyncTask or the Handler and call dispatchToAdapters.
 */
package com.rensavia.rensavia.object.Socket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemCall;
import com.rensavia.rensavia.domain.ItemKBar;
import com.rensavia.rensavia.domain.ItemMA;
import com.rensavia.rensavia.domain.ItemPriceDepth;
import com.rensavia.rensavia.domain.ItemSocket;
import com.rensavia.rensavia.domain.ItemStockPrice;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.NullSafeConcurrentMap;
import com.rensavia.rensavia.utils.base.SocketConnection;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketMessage;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.ItemPriceMatch;
import com.talrevex.starwave_meta.params.RFStockPrice;

import app.ui.core.json.JsonArrayReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 行情資料中心（MarketDataHub）
 * 
 * 管理 WebSocket 連線與行情資料訂閱，
 * 並將收到的資料推送給已註冊的 RecyclerView Adapter。
 */
public class MarketDataHub {

    /**
     * Used to read string resources and to build the hub's own SocketConnection.
     */
    private Context context;

    /**
     * Client passed in by the caller; quote and average-price topics are always subscribed here,
     * whether or not the hub has its own connection.
     */
    private SocketClient stockClient;

    /**
     * Only created when a listener is supplied; OHLC, battery and code-table subscriptions go only
     * through this connection, so they never start without it.
     */
    private SocketConnection connection;

    /**
     * Points at the application-wide map assigned in initialize, so quote objects are shared with
     * every other hub and survive this one.
     */
    private Map<String, ItemSocket> socketsByStock;

    /**
     * Also the application-wide map, so an average-price series built here is visible to any hub
     * that reads it by stock number.
     */
    private Map<String, ItemOwlData> owlDataByStock;

    // key: stock_num, value: CopyOnWriteArrayList<ItemCall>
    private Map<String, CopyOnWriteArrayList<ItemCall>> callsByStock = new NullSafeConcurrentMap<String, CopyOnWriteArrayList<ItemCall>>();

    /**
     * Returned by getSocket for a null or unknown stock so callers never get null; it is one
     * shared object, so writing to it affects every later lookup.
     */
    private ItemSocket emptySocket = new ItemSocket();

    /**
     * The single info worker, or null when none is running; it is read and cleared only under the
     * hub's monitor so that at most one worker drains the queue.
     */
    private Thread subscribeThread;

    /**
     * FIFO of stocks awaiting subscribeInfo, consumed from the head by the worker thread.
     */
    private CopyOnWriteArrayList<String> pendingInfoStocks = new CopyOnWriteArrayList<>();

    /**
     * Deduplicated queue of stocks awaiting an average-price subscription; changes are made while
     * holding this list's own lock.
     */
    private CopyOnWriteArrayList<String> pendingAvgStocks = new CopyOnWriteArrayList<>();

    private Map<String, ItemPriceMatch> priceMatchByStock = new HashMap<>();
    private Map<String, ItemPriceDepth> priceDepthByStock = new HashMap<>();

    /**
     * Carries ItemSocket updates from socket callbacks to the thread the hub was constructed on.
     */
    private Handler uiHandler;

    /**
     * Read when a stock is first registered and at every drain step; turning it off stops the
     * average-price chain from subscribing more stocks.
     */
    private Boolean avgPriceEnabled = false;

    private List<String> warrantStocks = new ArrayList<>();

    /**
     * Read only in subscribeKline, so it affects only stocks subscribed after it is set.
     */
    private Boolean batteryEnabled = false;

    private Boolean ohlcEnabled = false; // 5MA

    /**
     * Checked by the info worker on each pass; once true, the worker exits at its next check.
     */
    private Boolean stopped = false;
    /**
     * Non-null while an average-price chain is in progress; onAvgPrice uses it to decide whether
     * an arriving message should advance the queue.
     */
    private Thread avgPriceThread = null;

    private boolean debugLog = false;

    /**
     * The no-argument Handler binds to the calling thread's Looper, so the hub must be built on a
     * thread that has one, normally the main thread; every message sent to it must carry an
     * ItemSocket.
     */
    public MarketDataHub(Context context, SocketClient inputClient) {
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                ItemSocket item = (ItemSocket) message.obj;
                dispatchToAdapters(item.stockNum, item);
            }
        };
        initialize(context, inputClient, null);
    }

    /**
     * Same as the two-argument constructor, but the non-null listener also makes initialize create
     * the hub's own SocketConnection.
     */
    public MarketDataHub(Context context, SocketClient inputClient, SocketConnection.SocketListener listener) {
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                ItemSocket item = (ItemSocket) message.obj;
                dispatchToAdapters(item.stockNum, item);
            }
        };
        initialize(context, inputClient, listener);
    }

    /**
     * 取得五檔買賣資料
     */
    public ItemPriceDepth getPriceDepth(String stockNum) {
        // Returns null for a null key as well as for a stock with no depth entry.
        if (stockNum != null) {
            if (!priceDepthByStock.containsKey(stockNum)) {
                return null;
            } else {
                return priceDepthByStock.get(stockNum);
            }
        }
        return null;
    }

    /**
     * 取得價量圖資料
     */
    public ItemPriceMatch getPriceMatch(String stockNum) {
        if (stockNum != null) {
            if (!priceMatchByStock.containsKey(stockNum)) {
                return null;
            } else {
                return priceMatchByStock.get(stockNum);
            }
        }
        return null;
    }

    /**
     * Fragment 註冊接收資料的 RecyclerView Adapter
     * 
     * @param stockNum stock_num
     * @param adapter  e.g., MyAdapter
     * @param position index of the view item in the adapter
     */
    public synchronized void registerAdapter(String stockNum, RecyclerView.Adapter adapter, int position) {
        // A null stock is ignored entirely, so nothing is queued and no entry is created.
        if (stockNum == null)
            return;

        // A stock with no key yet is queued for subscription before its list exists; once any list
        // is stored, even an empty one, the stock counts as known and is never queued again here.
        if (!callsByStock.containsKey(stockNum)) {
            enqueueInfo(stockNum);

            if (avgPriceEnabled)
                enqueueAvgPrice(stockNum);
        }

        CopyOnWriteArrayList<ItemCall> calls;
        if (callsByStock.get(stockNum) == null) {
            calls = new CopyOnWriteArrayList<>();
            callsByStock.put(stockNum, calls);
        } else {
            calls = callsByStock.get(stockNum);

            // Duplicates are matched by adapter identity plus position; registering adapter A at
            // position 3 twice leaves one entry, while A at position 4 adds a second.
            boolean exist = false;
            for (ItemCall itemCall : calls) {
                if ((itemCall.adapter == adapter) && (itemCall.position == position)) {
                    exist = true;
                    break;
                }
            }

            if (exist) {
                return;
            }
        }

        // A null adapter still creates the empty list above, which marks the stock as subscribed
        // without adding anyone to notify.
        if (adapter != null) {
            ItemCall call = new ItemCall();
            call.adapter = adapter;
            call.position = position;
            calls = callsByStock.get(stockNum);
            calls.add(call);
            callsByStock.put(stockNum, calls);
        }
    }

    /**
     * Fragment 移除 RecyclerView Adapter
     * 
     * @param adapter MyAdapter
     */
    public void unregisterAdapter(RecyclerView.Adapter adapter) {
        // Removes every entry for this adapter under every stock but keeps the keys, so
        // registering again later does not subscribe the stocks a second time.
        if (adapter == null)
            return;

        try {
            for (String key : callsByStock.keySet()) {
                CopyOnWriteArrayList<ItemCall> calls = callsByStock.get(key);
                // Walks backwards so that removing an entry does not shift the index of entries
                // not yet visited.
                for (int i = calls.size() - 1; i >= 0; i--) {
                    ItemCall call = calls.get(i);
                    if (adapter == call.adapter) {
                        calls.remove(call);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Empties each stock's list but keeps its key, so stocks stay marked as subscribed and later
     * registrations do not queue them again.
     */
    public void clearCalls() {
        if (callsByStock == null)
            return;

        for (String key : callsByStock.keySet()) {
            CopyOnWriteArrayList<ItemCall> calls = callsByStock.get(key);
            calls.clear();
        }
    }

    /**
     * Null when the hub was built without a listener.
     */
    public SocketClient getClient() {
        return connection == null ? null : connection.getClient();
    }

    /**
     * The hub's own connection's client, the same as getClient; a hub built without a listener has
     * no connection of its own and gives the client it was built with.
     */
    public SocketClient getConnection() {
        return connection == null ? stockClient : getClient();
    }

    /**
     * Returns null for a null key or for a stock whose average-price series has not been built
     * yet.
     */
    public ItemOwlData getOwlData(String stockNum) {
        if (stockNum != null) {
            if (!owlDataByStock.containsKey(stockNum)) {
                return null;
            } else {
                return owlDataByStock.get(stockNum);
            }
        }
        return null;
    }


    /**
     * 加入等候確認佇列
     */
    private synchronized void enqueueInfo(String stockNum) {
        // Blank stock numbers are skipped; duplicates are not checked here, because
        // registerAdapter only calls this for stocks without a key.
        if (LearnerUtils.isEmptyValue(stockNum))
            return;

        if (pendingInfoStocks != null) {
            pendingInfoStocks.add(stockNum);
        }

        // Starts a worker only when none is running; a running worker picks up the stock just
        // added.
        if (subscribeThread == null) {
            subscribeThread = new Thread() {
                @Override
                public void run() {
                    while (!stopped) {
                        if (pendingInfoStocks != null && pendingInfoStocks.size() > 0) {
                            try {
                                // The head is removed only after subscribeInfo returns, so if
                                // anything throws first, the entry stays at the head and is tried
                                // again on the next pass.
                                String stock = pendingInfoStocks.get(0);
                                subscribeInfo(stock);
                                pendingInfoStocks.remove(0);

                                Thread.sleep(0);
                            } catch (Exception e) {

                            }
                        } else {
                            // Re-checks under the hub's lock, which enqueueInfo also holds, so a
                            // stock added between the empty check and clearing the field is
                            // handled by this worker instead of being left with no worker at all.
                            synchronized (MarketDataHub.this) {
                                if (pendingInfoStocks != null && pendingInfoStocks.size() > 0)
                                    continue;
                                subscribeThread = null;
                            }
                            break;
                        }
                    }
                }
            };
            subscribeThread.start();
        }
    }

    /**
     * 等候均價執行緒將多個股票排列執行
     */
    private synchronized void enqueueAvgPrice(String stockNum) {
        // Blank stock numbers are skipped, and the contains check keeps each stock in the queue at
        // most once.
        if (LearnerUtils.isEmptyValue(stockNum))
            return;

        synchronized (pendingAvgStocks) {
            if (!pendingAvgStocks.contains(stockNum)) {
                pendingAvgStocks.add(stockNum);
                if (debugLog)
                    Log.e("kbar_log", "queue add -> " + stockNum);
            }
        }

        // The new thread makes only the first drain step; each later step is triggered from
        // onAvgPrice when a subscribed stock's first message arrives.
        if (avgPriceThread == null) {
            if (debugLog)
                Log.e("kbar_log", "new thread ...");
            avgPriceThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(0);
                    } catch (Exception e) {
                    }
                    drainAvgPriceQueue();
                }
            });
            avgPriceThread.start();
        }
    }

    /**
     * 訂閱單個股票並更新UI
     */

    private synchronized void subscribeInfo(String stockNum) {

        context.getString(R.string.ws_api_topic_info);

        try {

            // Creates a blank ItemSocket the first time a stock is seen; the same object is
            // captured by the callback below, so every later quote update mutates it in place.
            if (!socketsByStock.containsKey(stockNum)) {
                ItemSocket socket = new ItemSocket();
                socket.stockName = "";
                socket.stockNum = stockNum;
                socket.diffPrice = "";
                socket.stockPrice = "";
                socketsByStock.put(stockNum, socket);
            }
            final ItemSocket socket = socketsByStock.get(stockNum);

            // 傳入fragment更新即時行情
            stockClient.topic("/topic/stock0." + stockNum).subscribe(response -> onStockInfo(socket, response));

        } catch (Exception ex) {

        }

        // Extra topics are only subscribed through the hub's own connection, and only when that
        // connection has a client.
        if (connection != null && connection.getClient() != null) {
            subscribeKline(stockNum);
        }

    }

    private Map<String, Float> avgPriceMap = new HashMap<>();

    /**
     * 取出佇列中的下一檔股票並訂閱其均價；佇列清空時結束執行緒
     */
    @SuppressLint("CheckResult")
    private synchronized void drainAvgPriceQueue() {
        // When averages are disabled, this returns before the queue is touched, so queued stocks
        // wait.
        if (!avgPriceEnabled)
            return;

        synchronized (pendingAvgStocks) {
            // Takes one stock per call; removing it by value is enough because the queue holds no
            // duplicates. With queue [A, B], the thread subscribes A, A's first message subscribes
            // B, and B's first message finds the queue empty and clears the thread field.
            if (pendingAvgStocks.size() > 0) {
                final String stockNum = pendingAvgStocks.get(0);
                pendingAvgStocks.remove(stockNum);
                if (debugLog)
                    Log.e("kbar_log", "queue remove -> " + stockNum);

                try {
                    stockClient.topic("/topic/mkAvgPrice." + stockNum).subscribe(response -> onAvgPrice(stockNum, response));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning leaves avgPriceThread set, which is what lets the next average-price
                // message continue the chain.
                return;
            }
            // Clearing the field under the queue lock lets the next enqueueAvgPrice start a fresh
            // chain, and it stops onAvgPrice from calling back in here.
            avgPriceThread = null;
            if (debugLog)
                Log.e("kbar_log", "thread finish ...\n");
        }
    }

    /**
     * Flags are read at this moment, so a stock subscribed while a flag was off never gets that
     * topic, even if the flag is turned on later.
     */
    private void subscribeKline(final String stockNum) {

        if (LearnerUtils.isEmptyValue(stockNum))
            return;

        // The ItemSocket created by subscribeInfo is captured by the callbacks below, so they
        // mutate the same object the quote topic updates.
        final ItemSocket socket = socketsByStock.get(stockNum);

        try {
            if (ohlcEnabled) {

                // 訂閱均線資料（5MA 等）
                connection.getClient().topic("/topic/OHLC." + stockNum).subscribe(response -> onMovingAverage(socket, response));

            }

            // 訂閱電量與籌碼表資料
            if (batteryEnabled) {
                // The empty error handlers discard stream errors on these two topics.
                connection.getClient().topic("/topic/battery." + stockNum)
                        .subscribe(response -> onBattery(socket, stockNum, response),
                                err -> {
                                });

                connection.getClient().topic("/topic/codeTable." + stockNum)
                        .subscribe(response -> onCodeTable(socket, response),
                                err -> {
                                });
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * 資料分發給 Adapter（notifyItemChanged 部分更新）
     */
    private void dispatchToAdapters(String stockNum, Object payload) {
        // A stock with no list, meaning it was never registered, is ignored.
        List<ItemCall> calls = callsByStock.get(stockNum);
        if (calls == null)
            return;

        synchronized (calls) {
            for (int i = 0; i < calls.size(); i++) {
                ItemCall call = calls.get(i);
                // The loop stops at the first null entry, null adapter, or adapter with zero
                // items, so entries after that one are not notified for this update.
                if (call == null)
                    break;
                if (call.adapter != null && call.adapter.getItemCount() != 0) {
                    // The payload reaches onBindViewHolder through the payload list, which lets
                    // the adapter rebind only the changed fields at that position.
                    call.adapter.notifyItemChanged(calls.get(i).position, payload);
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Passes the ItemSocket through the background step unchanged, so that dispatch happens in
     * onPostExecute on the main thread; the constructor argument is not used.
     */
    private class SocketInfoTask extends AsyncTask<ItemSocket, Integer, ItemSocket> {

        public SocketInfoTask(String stockNum) {
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected ItemSocket doInBackground(ItemSocket... payload) {
            return payload[0];
        }

        @Override
        protected void onPostExecute(ItemSocket payload) {
            dispatchToAdapters(payload.stockNum, payload);
        }
    }

    /**
     * Same main-thread hop as SocketInfoTask, but it keeps the stock number itself because its
     * payload is an ItemOwlData rather than an ItemSocket.
     */
    private class OwlDataTask extends AsyncTask<Object, Integer, Object> {

        private String stockNum;

        public OwlDataTask(String stockNum) {
            this.stockNum = stockNum;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected Object doInBackground(Object... objects) {
            return objects[0];
        }

        @Override
        protected void onPostExecute(Object object) {
            dispatchToAdapters(this.stockNum, object);
        }
    }

    /**
     * Must run before any subscription, because the maps and the client it assigns are used by
     * every handler.
     */
    private void initialize(Context context, SocketClient inputClient, SocketConnection.SocketListener listener) {

        this.context = context;
        stockClient = inputClient;

        emptySocket.stockName = "";
        emptySocket.stockNum = "";
        emptySocket.diffPrice = "";
        emptySocket.stockPrice = "";

        socketsByStock = AppApplication.socketMap;
        owlDataByStock = AppApplication.owlDataMap;

        // Without a listener the hub has no connection of its own, and getClient returns null.
        if (listener != null) {
            createConnection(listener);
        }
    }

    /**
     * 解析即時行情並更新 ItemSocket
     */

    private void onStockInfo(ItemSocket myItemSocket, SocketMessage message) {

        // The payload is a JSON object whose "content" string holds the RFStockPrice JSON; the
        // parsed price is applied onto the existing ItemSocket, which is stored again under the
        // price's symbol.
        try {

            JsonArrayReader arrayReader = new JsonArrayReader();

            JSONObject object = new JSONObject(message.getPayload());

            String socketMessage = arrayReader.getString(object, "content");
            socketMessage = socketMessage.replaceAll("\"", "\"");


            RFStockPrice item = new Gson().fromJson(socketMessage, RFStockPrice.class);

            LearnerUtils.parseStockPrice(item);

            LearnerUtils.applyStockPrice(item, myItemSocket);

            // 更新ItemSocket
            socketsByStock.put(item.symbol, myItemSocket);

            // Any parse failure is printed and that update is dropped, so adapters keep the
            // previous values.
            new SocketInfoTask(myItemSocket.stockNum).execute(myItemSocket);

        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * 處理均價
     *
     * @param stockNum stock num
     * @param message  socket message
     */
    private void onAvgPrice(String stockNum, SocketMessage message) {
        // Advances the average-price chain before parsing, so the next stock is subscribed even if
        // this message cannot be parsed.
        if (avgPriceThread != null)
            drainAvgPriceQueue();

        try {
            ItemStockPrice item = new Gson().fromJson(message.getPayload(), ItemStockPrice.class);
            if (item == null)
                return;

            // content is a JSON array of k-bar objects.
            JSONArray array = new JSONArray(item.content);
            ItemOwlData owlData = owlDataByStock.get(stockNum);

            // A missing series, an empty array, or a batch of two or more bars starts a new
            // series, so a batch replaces the whole history; an empty array therefore dispatches a
            // series holding only titles.
            if (owlData == null || array.length() == 0 || array.length() > 1) {// 無資料或收到整批資料時，重新初始化OwlData
                owlData = new ItemOwlData();
                ArrayList<String> titles = new ArrayList<>(Arrays.asList("日期", "股票代號", "開盤價", "最高價", "最低價", "收盤價",
                        "成交量", "平均價"));
                owlData.setTitle(titles);
                owlDataByStock.put(stockNum, owlData);
            }
            int len = array.length();
            for (int i = 0; i < len; i++) {
                ItemKBar kBar = new Gson().fromJson(array.optString(i), ItemKBar.class);
                // Column order matches the titles above: time, stock, open, high, low, close,
                // volume, average.
                ArrayList<String> list = new ArrayList<>(
                        Arrays.asList(kBar.hhmm, stockNum, kBar.open, kBar.high, kBar.low, kBar.close, kBar.volume,
                                kBar.avgPrice));

                // A single bar is treated as an incremental update and compared with the last row
                // by hhmm as an integer. If the last row is "0915", a bar "0915" overwrites it,
                // "0916" is appended, and "0910" replaces the matching row or is dropped when
                // there is none. A non-numeric hhmm throws, and the whole message is discarded.
                if (len == 1 && owlData.getCount() != 0) {
                    Integer oldTime = Integer.valueOf(owlData.getDate(owlData.getCount() - 1));
                    Integer newTime = Integer.valueOf(kBar.hhmm);

                    if (newTime <= oldTime) {
                        for (int j = owlData.getCount() - 1; j >= 0; j--) {
                            if (kBar.hhmm.equals(owlData.getDate(j))) {
                                owlData.updateItem(j, list);
                            }
                        }
                        continue;
                    }
                }
                owlData.addItem(list);
            }
            new OwlDataTask(stockNum).execute(owlData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Parses the moving-average payload and stores it on the stock's ItemSocket, then posts that
     * object to uiHandler for dispatch on the main thread.
     */
    private void onMovingAverage(ItemSocket myItemSocket, SocketMessage message) {
        try {

            ItemMA itemMA = new Gson().fromJson(message.getPayload(), ItemMA.class);

            if (myItemSocket != null) {
                if (myItemSocket.ma == null)
                    myItemSocket.ma = new SparseArray<>();

                // Each entry is a pair of [average, count], keyed 5, 15, 30, 60 and 999 after the
                // mv field it came from; any missing or non-numeric field throws and the whole
                // update is silently dropped.
                Float[] fiveMinUnit = new Float[] { Float.valueOf(itemMA.mv5), Float.valueOf(itemMA.mv5Count) };
                myItemSocket.ma.put(5, fiveMinUnit);

                Float[] fifteenMinUnit = new Float[] { Float.valueOf(itemMA.mv15), Float.valueOf(itemMA.mv15Count) };
                myItemSocket.ma.put(15, fifteenMinUnit);

                Float[] thirtyMinUnit = new Float[] { Float.valueOf(itemMA.mv30), Float.valueOf(itemMA.mv30Count) };
                myItemSocket.ma.put(30, thirtyMinUnit);

                Float[] sixtyMinUnit = new Float[] { Float.valueOf(itemMA.mv60), Float.valueOf(itemMA.mv60Count) };
                myItemSocket.ma.put(60, sixtyMinUnit);

                Float[] dailyUnit = new Float[] { Float.valueOf(itemMA.mvDay), Float.valueOf(itemMA.mvDayCount) };
                myItemSocket.ma.put(999, dailyUnit);


                Message msg = new Message();
                msg.obj = myItemSocket;
                uiHandler.sendMessage(msg);
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Parses a battery level from the payload and stores it on the ItemSocket, then dispatches it
     * through a SocketInfoTask.
     */
    private void onBattery(ItemSocket myItemSocket, String stockNum, SocketMessage message) {
        if (myItemSocket == null)
            return;

        try {
            String battery = message.getPayload();
            battery = battery.trim();
            // Only the first comma-separated field is used: "5,12" gives 5, "9" is out of range
            // and becomes -1, and "abc" throws so no update is sent.
            if (battery.contains(",")) {
                battery = battery.split(",")[0];
            }

            myItemSocket.battery = Integer.valueOf(battery);
            if (!(0 <= myItemSocket.battery && myItemSocket.battery <= 8)) {
                myItemSocket.battery = -1;
            }

            new SocketInfoTask(stockNum).execute(myItemSocket);

        } catch (Exception e) {
        }
    }

    /**
     * Converts the code-table value to an angle of 45 degrees per unit and posts the ItemSocket to
     * uiHandler.
     */
    private void onCodeTable(ItemSocket myItemSocket, SocketMessage msg) {
        try {
            float codeTable = Float.valueOf(msg.getPayload());
            // Values outside [-3, 3] become NaN, which also makes the angle NaN, because NaN never
            // compares below zero.
            if (!(-3.0f <= codeTable && codeTable <= 3.0f)) {
                codeTable = Float.NaN;
            }

            // Negative angles wrap into [0, 360): -1 gives -45 and then 315, 2 gives 90, and 3
            // gives 135.
            float angle = 45.0f * codeTable;
            if (angle < 0) {
                angle += 360.0f;
            }

            if (myItemSocket != null) {

                myItemSocket.codeTable = codeTable;
                myItemSocket.angle = angle;

                Message messageObject = new Message();
                messageObject.obj = myItemSocket;
                uiHandler.sendMessage(messageObject);
            }

        } catch (Exception e) {
        }
    }

    public ItemSocket getSocket(String stockNum) {
        return ((stockNum != null) && socketsByStock.containsKey(stockNum)) ? socketsByStock.get(stockNum)
                : emptySocket;
    }

    /**
     * Returns NaN when the stock is unknown, since that throws a NullPointerException, or when its
     * rate does not parse as a float.
     */
    public Float getRate(String stockNum) {
        try {
            return Float.valueOf(socketsByStock.get(stockNum).rate);
        } catch (Exception ex) {
        }
        return Float.NaN;
    }

    public void stop() {
        // Ends the info worker at its next loop check and closes the hub's own connection; the
        // client passed in is left open and its subscriptions are not touched here.
        stopped = true;
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * 
     * Push 設定
     * 
     * @param battery  true: enable ; false: disabled
     * @param avgPrice true: enable ; false: disabled
     */
    public void configureFlags(boolean battery, boolean avgPrice) {
        // The moving-average flag is turned off in this two-argument form.
        configureFlags(battery, avgPrice, false);
    }

    /**
     * Same as configureFlags(battery, avgPrice, mav).
     */
    public void applyFlags(boolean battery, boolean avgPrice, boolean mav) {
        configureFlags(battery, avgPrice, mav);
    }

    /**
     * 控制 Push 設定
     */
    public void configureFlags(boolean battery, boolean avgPrice, boolean mav) {
        // The battery and OHLC flags affect only subscriptions made after this call; the
        // average-price flag is also checked at each drain step.
        batteryEnabled = battery;
        avgPriceEnabled = avgPrice;
        ohlcEnabled = mav;
    }

    private void createConnection(SocketConnection.SocketListener listener) {
        // The domain comes from string resources, and the reconnect flag is turned off on the new
        // connection.
        connection = new SocketConnection(context, context.getString(R.string.web_claud_domain), null, listener);
        connection.reconnectEnabled = false;
    }
}

/*
 * Shows a "multi" pool and a "short" pool of stocks, each keyed by stock number, and lets the user
 * switch sides, search by prefix and filter by bit flags. Entries come from cached preferences, a
 * one-shot API fetch and a StockPoolService history topic, and all of them go through mergeStocks.
 * Warning topics replace a per-side warning map through parseWarnings. Each change calls
 * refreshList or postRefresh, which sorts the current side on the UI thread using live quotes from
 * stockSocket and swaps in a new PoolLogAdapter. onResume starts a one-second refreshTask, the
 * subscriptions and the socket, and onPause tears them all down.
 */
package com.rensavia.rensavia.activity;

import com.rensavia.rensavia.utils.ScreenHelper;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemSocket;
import com.rensavia.rensavia.domain.PoolLogData;
import com.rensavia.rensavia.domain.StockItem;
import com.rensavia.rensavia.object.IndustryView;
import com.rensavia.rensavia.object.Socket.MarketDataHub;
import com.rensavia.rensavia.object.StockAutoCompleteView;
import com.rensavia.rensavia.object.common.BatteryView;
import com.rensavia.rensavia.object.common.StopWatchView;
import com.rensavia.rensavia.object.hashtag.HashTag;
import com.rensavia.rensavia.object.PoolLogDialog;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.utils.AnalyticsReporter;
import com.rensavia.rensavia.utils.FuturesView;
import com.rensavia.rensavia.utils.HtmlUtils;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.pool.StockPoolService;
import com.rensavia.rensavia.utils.TradingSession;
import com.rensavia.rensavia.utils.TradingSessions;
import com.rensavia.rensavia.utils.api.OwlApiFactory;
import com.rensavia.rensavia.utils.base.BaseActivity2;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.base.BaseRecyclerView;
import com.rensavia.rensavia.utils.base.CollapsibleViewHolder;
import com.rensavia.rensavia.utils.base.SocketConnection;
import com.talrevex.starwave_meta.params.RFStockPrice;

import app.rx.SchedulerTransformers;
import app.cache.ApiObserver;
import app.ui.DialogHelper;
import app.ui.core.json.JsonArrayReader;
import app.core.network.socket.client.model.Request;

import rx.core.disposables.DisposableGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityPoolLog extends BaseActivity2 implements TradingSession {

    private StockAutoCompleteView searchView;
    private TextView shortButton;
    private TextView multiButton;
    private BaseRecyclerView recyclerView;
    private ImageView searchIcon;
    private TextView cancelButton;
    /**
     * Replaced on every rebuild: postRefresh nulls it and then assigns the new adapter inside
     * swapAdapter, and onBindViewHolder passes it to stockSocket.registerAdapter.
     */
    private PoolLogAdapter poolAdapter;

    /**
     * Built with no Looper argument, so it posts to the thread that constructs the activity;
     * refreshTask runs there.
     */
    private Handler handler = new Handler();
    /**
     * Selects which stock map and warning map are used, the sort direction in postRefresh and the
     * thresholds in matchesFilter; true shows the multi pool.
     */
    private boolean multiMode = true;
    /**
     * Set by matchesFilter when a stock has no usable rate yet, so refreshTask rebuilds after 2
     * ticks instead of 5.
     */
    private Boolean autoRefresh = true;
    private int refreshTicks = 0;
    /**
     * Bit mask from the filter dialog, where row i sets bit 2^i; matchesFilter interprets bits 1,
     * 2, 4, 8 and 16, and 0 means no filter.
     */
    private int filterType = 0;

    private DisposableGroup warningSubscriptions = new DisposableGroup();
    /**
     * Holds only the history topic of the side being shown; subscribeLiveData disposes it and
     * creates a new group each time.
     */
    private DisposableGroup historySubscriptions = new DisposableGroup();

    private Map<String, StockItem> multiStocks = new HashMap<>(); //多方股池
    private Map<String, StockItem> shortStocks = new HashMap<>(); //空方股池

    /**
     * Stock number to the list of warning entries from the last payload; matchesFilter only checks
     * whether a key is present.
     */
    private Map<String, List<String>> multiWarnings = new HashMap<>();
    private Map<String, List<String>> shortWarnings = new HashMap<>();

    /**
     * Once set, the API fetch for that side is not repeated on later subscribeLiveData calls,
     * while the history topic is subscribed again every time; these flags are not reset in this
     * class.
     */
    private boolean multiSubscribed = false;
    private boolean shortSubscribed = false;

    private SocketConnection socketClient;
    /**
     * Package-visible because ReconnectTask assigns it when the socket opens; it is null until
     * then and lookups on it are guarded.
     */
    MarketDataHub stockSocket;

    //region 事件

    private View.OnClickListener tabClickListener = v -> { //多空切換
        // A tap on the tab that is already active returns here, so the socket is not restarted and
        // the list is not rebuilt.
        if ((multiButton == v && multiMode == true) || (shortButton == v && multiMode == false))
            return;

        // The active tab gets the page background, the tag colour and bold text, and the other tab
        // becomes transparent, white and regular.
        if (multiButton == v) {
            multiButton.setBackgroundResource(R.color.bg_page);
            multiButton.setTextColor(ContextCompat.getColor(context, R.color.text_tag));
            multiButton.setTypeface(Typeface.DEFAULT_BOLD);

            shortButton.setBackgroundResource(R.color.transparent);
            shortButton.setTextColor(Color.WHITE);
            shortButton.setTypeface(Typeface.DEFAULT);

            multiMode = true;
        }
        else if (shortButton == v) {
            multiButton.setBackgroundResource(R.color.transparent);
            multiButton.setTextColor(Color.WHITE);
            multiButton.setTypeface(Typeface.DEFAULT);

            shortButton.setBackgroundResource(R.color.bg_page);
            shortButton.setTextColor(ContextCompat.getColor(context, R.color.text_tag));
            shortButton.setTypeface(Typeface.DEFAULT_BOLD);

            multiMode = false;
        }

        // The socket and the subscriptions are rebuilt for the new side, then the list is redrawn
        // at once with animation from whatever the map for that side already holds.
        restartSocket();
        postRefresh(true);
    };

    private ThrottledClickListener filterClickListener = new ThrottledClickListener(0) {
        @Override
        public void onDebouncedClick(View anchor) {
            // The list dialog opens with the current filterType preselected, and its title and
            // rows depend on the side being shown.
            new DialogHelper().showList(
                    context,
                    context.getString(R.string.alert_button_ok),
                    new DialogHelper.ButtonCallback() {
                        @Override
                        public void onPressed(Dialog dialog) {
                            dialog.dismiss();

                            LinearLayout ll = (LinearLayout)dialog.findViewById(R.id.vote_alert_vote_layout);

                            int flag = 0;

                            // Reads every child except the last; each child's tag holds its
                            // checked Boolean, and a checked row i adds 2^i. For example, rows 0
                            // and 2 checked give flag 1 | 4 = 5.
                            for (int i = 0; i < ll.getChildCount() - 1; i++) {
                                boolean checked = (boolean)ll.getChildAt(i).getTag();

                                if (checked)
                                {
                                    flag |= (int)Math.pow(2d, (double)i);
                                }
                            }

                            // The anchor icon shows whether any filter is active; analytics are
                            // sent for "unlimited" when flag is 0, and when bit 2 is set.
                            if (flag == 0) {
                                ((ImageView)anchor).setImageResource(R.mipmap.icon_filter_off);

                                new AnalyticsReporter(context).sendEvent("click","poolFunnelUnlimited","股池漏斗不限漲幅","");
                            }
                            else {
                                ((ImageView)anchor).setImageResource(R.mipmap.icon_filter_on);
                                if (2 == (flag & 2)) {
                                    new AnalyticsReporter(context).sendEvent("click","poolFunnelUp","股池漏斗漲幅","");
                                }
                            }
                            anchor.setTag(flag);

                            Log.d("KF", "onClick: FilterType = " + Integer.toHexString(flag));

                            // matchesFilter reads filterType only while an adapter is constructed,
                            // so the new value takes effect through the refreshList that follows.
                            filterType = flag;
                            refreshList();
                        }
                    },
                    context.getString(R.string.alert_button_cancel),
                    null,
                    (multiMode ? "多方" : "空方") + "股池過篩",
                    (multiMode ? context.getString(R.string.multi_filter_item) :
                                 context.getString(R.string.short_filter_item)),
                    filterType);
        }
    };

    private ThrottledClickListener searchClickListener = new ThrottledClickListener(0) {
        @Override
        public void onDebouncedClick(View view) {
            // A tap on searchIcon stores true, which shows the input, and a tap on cancelButton
            // stores false; commit writes synchronously, so updateSearchMode reads the new value.
            prefs.edit()
                    .putBoolean("pool_log_search_enable", view == searchIcon)
                    .commit();

            updateSearchMode();

        }
    };

    /**
     * Ticks once a second and reposts itself until onPause removes it.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshTicks += 1;
            // Every postRefresh resets refreshTicks, so this forced rebuild fires only after 2
            // quiet ticks while autoRefresh is set, or after 5 quiet ticks otherwise. For example,
            // if no data arrives for 5 seconds, the list is rebuilt at tick 5.
            if ((autoRefresh == true && refreshTicks >= 2) || refreshTicks >= 5) {
                autoRefresh = false;
                refreshList();
            }

            handler.postDelayed(this, 1000L);
        }
    };

    //endregion 事件

    //region 資料註冊

    private void subscribeLiveData() {
        // A new connection is made on each call, with PoolSocketCallback receiving its open and
        // close events; restartSocket and onPause close the previous one.
        socketClient = new SocketConnection(
                context,
                context.getString(R.string.web_socket_domain),
                null,
                new PoolSocketCallback(this));

        // 從 preference 中讀出快取的股池資料
        if (multiStocks.size() == 0 && shortStocks.size() == 0) {
            loadCachedPools();
        }

        // 重設股池歷史訂閱
        historySubscriptions.dispose();
        historySubscriptions = new DisposableGroup();

        try {
            if (multiMode) {
                // 多方
                if (multiSubscribed == false) {
                    // 合併當前可用的股池資料
                    OwlApiFactory.getInstance().getApi()
                            .fetchPoolFilter()
                            .compose(SchedulerTransformers.ioToMain())
                            .doOnSuccess(data -> onMultiData(data))
                            .subscribe(new ApiObserver<PoolLogData>() {
                                @Override
                                public void reportError(String msg){
                                    new DialogHelper().showConfirm(
                                            context,
                                            context.getString(R.string.alert_button_ok),
                                            null,
                                            null,
                                            null,
                                            msg);
                                }

                                @Override
                                protected void handleResult(PoolLogData data) {
                                }
                            });
                }

                // Resubscribed on every call, even when the API fetch is skipped.
                historySubscriptions.addAll(StockPoolService.getInstance().subscribePool("/topic/poolHistory").subscribe(data -> onMultiHistory(data)));
                multiSubscribed = true;
            }
            else {
                // 空方
                if (shortSubscribed == false) {
                    // 合併當前可用的股池資料
                    OwlApiFactory.getInstance().getApi()
                            .fetchPoolEmptyFilter()
                            .compose(SchedulerTransformers.ioToMain())
                            .subscribe(new ApiObserver<PoolLogData>() {
                                @Override
                                public void reportError(String msg){
                                    new DialogHelper().showConfirm(
                                            context,
                                            context.getString(R.string.alert_button_ok),
                                            null,
                                            null,
                                            null,
                                            msg);
                                }

                                @Override
                                protected void handleResult(PoolLogData data) {
                                    if (data == null)
                                        return;

                                    // Cached under "pool_log_empty", which loadCachedPools merges
                                    // into the short pool because the key has no "multi" in it.
                                    prefs.edit()
                                            .putString("pool_log_empty", new Gson().toJson(data.stocks))
                                            .commit();

                                    mergeStocks(data.stocks, false);
                                }
                            });
                }

                historySubscriptions.addAll(StockPoolService.getInstance().subscribePool("/topic/shortPoolHistory").subscribe(data -> onShortHistory(data)));
                shortSubscribed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null only when searchView itself is not visible. updateSearchMode hides the parent
     * and clears the text to "", and every stock number starts with "", so a hidden search keeps
     * all items.
     */
    private String getSearchText()
    {
        if (searchView != null && searchView.getVisibility() == View.VISIBLE) {
            return searchView.getText().toString();
        }

        return null;
    }

    /**
     * Caches the fetched stock list before merging, so loadCachedPools can restore it on the next
     * screen start.
     */
    private void onMultiData(PoolLogData data)
    {
        if (data == null)
            return;

        prefs.edit()
                .putString("pool_log_multi", new Gson().toJson(data.stocks))
                .commit();

        mergeStocks(data.stocks, true);
    }

    /**
     * History lists arrive untyped and are cached as JSON under their own key before they are
     * merged into the pool.
     */
    private void onMultiHistory(List data)
    {
        prefs.edit()
                .putString("pool_live_multi", new Gson().toJson(data))
                .commit();

        mergeStocks(data, true);
    }

    private void onShortHistory(List data)
    {
        prefs.edit()
                .putString("pool_empty_empty", new Gson().toJson(data))
                .commit();

        mergeStocks(data, false);
    }

    private void onMultiWarning(Request rawData)
    {
        // The payload is a JSON string, and its pool1 to pool3 arrays become the multi warning
        // map.
        parseWarnings(rawData.getPayload(), true, false);
    }

    private void onShortWarning(Request rawData)
    {
        parseWarnings(rawData.getPayload(), false, false);
    }

    private void loadCachedPools() {
        // A key containing "multi" merges into the multi pool and any other key into the short
        // pool; within each side the fetch key comes before the history key. The local array
        // shadows the preferences field, hence this.prefs below.
        final String prefs[] = {
                "pool_log_multi",
                "pool_live_multi",
                "pool_log_empty",
                "pool_empty_empty"
        };

        for (String key : prefs) {
            try {
                // Gson returns null for a missing key, and mergeStocks then returns at once;
                // malformed JSON is caught per key, so the other keys still load.
                List<StockItem> items = new Gson().fromJson(
                        this.prefs.getString(key, null),
                        new TypeToken<List<StockItem>>() {
                        }.getType());

                mergeStocks(items, key.contains("multi"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds entries to the chosen side, and the first entry seen for a stock number wins. It
     * redraws only when that side is on screen.
     */
    private synchronized void mergeStocks(List<? extends StockItem> newData, boolean isMulti)
    {
        if (newData == null)
            return;

        Map<String, StockItem> Docs = isMulti == true ? multiStocks : shortStocks;

        for (StockItem item : newData)
        {
            // For example, if "2330" was loaded from the cache, a later fetch or history item for
            // "2330" does not replace it.
            if (Docs.containsKey(item.stockNo) == false)
                Docs.put(item.stockNo, item);
        }

        if (multiMode == isMulti)
            refreshList();
    }

    /**
     * Builds a new map from the pool1, pool2 and pool3 arrays of the payload, then swaps it in for
     * the given side, so stocks that are absent from the payload lose their warnings.
     */
    private synchronized void parseWarnings(String rawData, boolean isMulti, boolean forCurrentMode)
    {
        try {
            Map<String, List<String>> Warnings = new HashMap<>();
            JsonArrayReader Reader = new JsonArrayReader();
            JSONObject PoolObj = new JSONObject(rawData);

            for (int i = 1; i <= 3; i++) {
                JSONArray Pool = Reader.optArray(PoolObj, "pool" + i);

                if (Pool == null)
                    continue;

                for (int j = 0; j < Pool.length(); j++) {
                    try {
                        JSONObject Item = Pool.getJSONObject(j);
                        JSONArray Data = Reader.optArray(Item, "data");

                        String stockNo = Reader.optString(Item, "stockNo");

                        if (Data == null || stockNo == null || "".equals(stockNo))
                            continue;

                        // A non-empty data array adds or overwrites the entry; an empty one
                        // removes any entry that an earlier element or pool added for the same
                        // stock number.
                        if (Data.length() > 0)
                            Warnings.put(stockNo, new Gson().fromJson(Data.toString(), ArrayList.class));
                        else
                            Warnings.remove(stockNo);
                    } catch (Exception e) {
                        // A malformed element is skipped on its own, so the rest of the payload
                        // still loads.
                        e.printStackTrace();
                    }
                }
            }

            // The map is assigned only after it is fully built, so refreshList never reads a
            // half-filled map.
            if (isMulti) {
                multiWarnings = Warnings;
            } else {
                shortWarnings = Warnings;
            }

            refreshList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void refreshList()
    {
        postRefresh(false);
    }

    /**
     * Resets the refresh counter and then, on the UI thread, copies the current side's values,
     * sorts them and swaps in a fresh adapter.
     */
    private synchronized void postRefresh(final boolean animate)
    {
        refreshTicks = 0;

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                poolAdapter = null;

                if (stockSocket != null) {
                    // Runs clearCalls on the hub before the new adapter binds rows and calls
                    // registerAdapter again.
                    stockSocket.clearCalls();
                }

                // Copying the map values means sorting never touches the stored map.
                final List<StockItem> cacheData = new ArrayList<>((multiMode == true ? multiStocks : shortStocks).values());

                try {
                    // Sorts by rate, then codeTable, then battery, descending on the multi side
                    // and ascending on the short side, with stock number ascending as the
                    // tie-break. Missing values count as negative infinity, so they sink in multi
                    // mode and rise in short mode. Example: rates 3.2 and 1.5 put 3.2 first in
                    // multi mode and 1.5 first in short mode.
                    Collections.sort(cacheData, new Comparator<StockItem>() {
                        @Override
                        public int compare(StockItem o1, StockItem o2) {
                            final int multiplier = multiMode == true ? 1 : -1;
                            ItemSocket s1 = null, s2 = null;

                            if (stockSocket != null) {
                                try {
                                    s1 = stockSocket.getSocket(o1.stockNo);
                                } catch (Exception e) {

                                }

                                try {
                                    s2 = stockSocket.getSocket(o2.stockNo);
                                } catch (Exception e) {

                                }
                            }

                            Float rate1 = s1 != null && LearnerUtils.isFloat(s1.rate) ? Float.valueOf(s1.rate) : Float.NEGATIVE_INFINITY;
                            Float rate2 = s2 != null && LearnerUtils.isFloat(s2.rate) ? Float.valueOf(s2.rate) : Float.NEGATIVE_INFINITY;

                            Float codeTableRate1 = s1 != null && !Float.isNaN(s1.codeTable) ? s1.codeTable : Float.NEGATIVE_INFINITY;
                            Float codeTableRate2 = s2 != null && !Float.isNaN(s2.codeTable) ? s2.codeTable : Float.NEGATIVE_INFINITY;

                            Float codeTablePercentage1 = s1 != null && s1.battery != -1 ? (float) s1.battery : Float.NEGATIVE_INFINITY;
                            Float codeTablePercentage2 = s2 != null && s2.battery != -1 ? (float) s2.battery : Float.NEGATIVE_INFINITY;

                            if (!rate1.equals(rate2))
                                return rate2.compareTo(rate1) * multiplier;
                            else if (!codeTableRate1.equals(codeTableRate2))
                                return codeTableRate2.compareTo(codeTableRate1) * multiplier;
                            else if (!codeTablePercentage1.equals(codeTablePercentage2))
                                return codeTablePercentage2.compareTo(codeTablePercentage1) * multiplier;
                            else
                                return o1.stockNo.compareTo(o2.stockNo);
                        }
                    });
                }
                catch (Exception e) {
                    // If the sort throws, the list is shown in the map's iteration order.
                    e.printStackTrace();
                }

                recyclerView.swapAdapter(
                        poolAdapter = new PoolLogAdapter(cacheData),
                        animate);
            }
        });
    }

    private synchronized void updateSearchMode()
    {
        // Defaults to true, so the search input is shown until the user taps cancelButton.
        boolean showInput = prefs.getBoolean("pool_log_search_enable", true);

        searchIcon.setVisibility(showInput ? View.GONE : View.VISIBLE);
        ((ViewGroup)searchView.getParent()).setVisibility(showInput ? View.VISIBLE : View.GONE);

        if (showInput == false) {
            // Clearing the text also fires the TextWatcher's refresh; the explicit refreshList
            // rebuilds once more, and the keyboard is then hidden.
            searchView.setText("");
            refreshList();

            LearnerUtils.toggleSoftKeyboard(context, searchView, false);
        }
    }

    private void restartSocket()
    {
        // Closing the connection ends the old hub through PoolSocketCallback.onClosed before
        // subscribeLiveData opens a new connection.
        if (socketClient != null)
            socketClient.close();

        subscribeLiveData();
    }

    //endregion 資料註冊

    //region Adapter

    private class PoolLogAdapter extends RecyclerView.Adapter {
        private List<StockItem> allItems, visibleItems;
        private int itemCount = 0;
        private String pageCategory;

        /**
         * Opens ActivityStockInfo with "name number", the item's index in the visible list and the
         * whole visible list as JSON; repeat taps within 1500 ms are throttled.
         */
        private ThrottledClickListener itemTapListener = new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View view) {
                if (view.getTag() != null) {
                    try {
                        StockItem item = (StockItem) view.getTag();

                        if (!LearnerUtils.isEmptyValue(item.stockName) && !LearnerUtils.isEmptyValue(item.stockNo)) {
                            Intent intent = new Intent(context, ActivityStockInfo.class);
                            intent.putExtra("Stock_Info", item.stockName + " " + item.stockNo);
                            intent.putExtra("page_id", String.valueOf(visibleItems.indexOf(item)));
                            intent.putExtra("page_category", pageCategory);
                            context.startActivity(intent);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        };

        private ThrottledClickListener itemLongPressListener = new ThrottledClickListener(1500) {//點日誌按鈕彈出日誌視窗
            @Override
            public void onDebouncedClick(View view) {
                if (view.getTag() != null) {
                    try {
                        StockItem item = (StockItem) view.getTag();

                        if (!LearnerUtils.isEmptyValue(item.stockName) && !LearnerUtils.isEmptyValue(item.stockNo)) {
                            // Opens the log dialog for the tapped stock, passing the current side.
                            new PoolLogDialog(context, multiMode, item).show();
                        }
                    } catch (Exception e) {

                    }
                }
            }
        };

        public PoolLogAdapter(List<StockItem> allItems) {
            super();

            this.allItems = allItems;
            this.visibleItems = new ArrayList<StockItem>();

            for (StockItem item : this.allItems) {
                if (!LearnerUtils.isEmptyValue(item) && matchesFilter(item))
                    visibleItems.add(item);
            }

            itemCount = visibleItems.size();
            // Serialized once per adapter, so each tap sends the list as it was filtered when the
            // adapter was built.
            pageCategory = new Gson().toJson(visibleItems);
        }

        /**
         * Keeps an item only if its number or name starts with the search text and every selected
         * bit passes, because flag must equal filterType. Example: filterType 6 on the multi side,
         * rate 6% and battery 5 give flag 2, so the item is hidden. A criterion whose block throws
         * leaves its bit clear and fails the item.
         */
        public boolean matchesFilter(StockItem item)
        {
            if (getSearchText() != null &&
                    !item.stockNo.startsWith(getSearchText()) &&
                    !item.stockName.startsWith(getSearchText())) {
                return false;
            }

            if (filterType == 0)
                return true;

            ItemSocket socket = getSocket(item.stockNo);
            int flag = 0;

            // 無警示紀錄
            try {
                if ((filterType & 1) > 0) {
                    // Bit 1 passes when the current side's warning map has no entry for the stock.
                    if (multiMode && !multiWarnings.containsKey(item.stockNo))
                        flag |= 1;
                    if (!multiMode && !shortWarnings.containsKey(item.stockNo))
                        flag |= 1;
                }
            }
            catch (Exception e) {
            }

            //漲幅5%
            try {
                if ((filterType & 2) > 0) {
                    // A missing or unparsable rate sets autoRefresh so refreshTask rebuilds within
                    // 2 ticks; the parse below then throws, is caught, and bit 2 stays clear.
                    if (socket == null || LearnerUtils.isEmptyValue(socket.rate) || !LearnerUtils.isFloat(socket.rate.replaceAll("%","")))
                    {
                        autoRefresh = true;
                    }

                    // The "%" is stripped before parsing; for example, "5.3%" passes on the multi
                    // side, while exactly 5 or -5 fails on both sides.
                    if (multiMode && Float.valueOf(socket.rate.replaceAll("%","")) > 5f)
                        flag |= 2;
                    if (!multiMode && Float.valueOf(socket.rate.replaceAll("%","")) < -5f)
                        flag |= 2;
                }
            }
            catch (Exception e) {
            }

            // 電池值 >= 7 / <= 2
            try {
                if ((filterType & 4) > 0) {
                    if (multiMode && Integer.valueOf(socket.battery) >= 7)
                        flag |= 4;
                    if (!multiMode && Integer.valueOf(socket.battery) <= 2)
                        flag |= 4;
                }
            }
            catch (Exception e) {
            }

            // 電池值 >= 5 / <= 5
            try {
                if ((filterType & 8) > 0) {
                    // Bit 8 uses 5 as the threshold on both sides, inclusive, so battery 5 passes
                    // for multi and for short.
                    if (multiMode && socket.battery >= 5)
                        flag |= 8;
                    if (!multiMode && socket.battery <= 5)
                        flag |= 8;
                }
            }
            catch (Exception e) {
            }

            // 碼表 ±3 且電池值達標
            try {
                if ((filterType & 16) > 0) {
                    // The cast truncates, so a codeTable of 3.7 counts as 3 and passes, while 2.9
                    // fails.
                    if (multiMode && (int)socket.codeTable == 3 && socket.battery >= 7)
                        flag |= 16;
                    if (!multiMode && (int)socket.codeTable == -3 && socket.battery <= 2)
                        flag |= 16;
                }
            }
            catch (Exception e) {
            }

            return flag == filterType;
        }

        /**
         * Returns null when there is no hub or the lookup throws; callers treat null as no quote.
         */
        private ItemSocket getSocket(String stockNo) {
            ItemSocket socket = null;

            try {
                if (stockSocket != null) {
                    socket = stockSocket.getSocket(stockNo);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return socket;
        }

        @Override
        public int getItemCount() {
            // Fixed at construction to the number of filtered items.
            return itemCount;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
            StockItem item = null;

            // A position past the snapshot leaves the row unbound instead of throwing.
            if (visibleItems.size() > position)
                item = visibleItems.get(position);

            if (item == null)
                return;

            final PoolLogViewHolder h2 = (PoolLogViewHolder) h;

            // Both click listeners read the StockItem back from these tags.
            h2.rowLayout.setTag(item);
            h2.bullshitView.setTag(item);
            h2.hashTagView.setStockNo(item.stockNo);
            h2.futuresView.setStockNo(item.stockNo);

            // 個股名稱
            h2.stockNameView.setText(Html.fromHtml(item.stockName + "<small><small>" + item.stockNo + "</small></small>"));
            h2.industryView.setStockNo(item.stockNo);
            h2.industryView.setVisibility(View.VISIBLE);

            if (stockSocket != null) {
                // Registration and the quote read share a lock on the hub, so both use the same
                // hub state.
                synchronized (stockSocket) {

                    try {
                        stockSocket.registerAdapter(item.stockNo, poolAdapter, position);
                    } catch (Exception e) {

                    }

                    // 取得個股即時資料
                    ItemSocket socket = stockSocket.getSocket(item.stockNo);
                    if (socket != null) {
                        h2.priceView.setText(Html.fromHtml(socket.stockPrice + HtmlUtils.space() + HtmlUtils.wrapSmall(socket.diffPrice,2)));
                        h2.stockSumView.setText(LearnerUtils.isEmptyValue(socket.totalAmount) ? "" : socket.totalAmount+"張");


                        // resBG 1 colours the price red and 2 green; any other value leaves it
                        // white.
                        if(socket.resBG == 1){
                            h2.priceView.setTextColor(ContextCompat.getColor(context, R.color.red));
                        }else if(socket.resBG == 2){
                            h2.priceView.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                        }else{
                            h2.priceView.setTextColor(ContextCompat.getColor(context, R.color.white));
                        }

                        try {
                            h2.priceView.setBackgroundResource(R.color.transparent);

                            // Only when both levels are non-zero, a price exactly equal to
                            // bullBearSell gets a red pill and one equal to bullBearBuy gets a
                            // green one; a price that does not parse leaves the background
                            // transparent.
                            if (socket.bullBearBuy != 0 && socket.bullBearSell != 0) {
                                if (Float.valueOf(socket.price) == socket.bullBearSell) {
                                    h2.priceView.setBackgroundResource(R.drawable.bg_round_cell_red2);
                                    h2.priceView.setTextColor(Color.WHITE);
                                } else if (Float.valueOf(socket.price) == socket.bullBearBuy) {
                                    h2.priceView.setBackgroundResource(R.drawable.bg_round_cell_green2);
                                    h2.priceView.setTextColor(Color.WHITE);
                                }
                            }
                        }
                        catch (Exception e) {

                        }

                        h2.batteryView.setBatteryValue(socket.battery);
                        h2.stopWatchView.setStopWatchValue(socket.codeTable);

                        // When the activity's isSettled or isOutdated returns true for itemPC, the
                        // live price is blanked to "--" and the volume is taken from itemPC.
                        if (isSettled(socket.itemPC) || isOutdated(socket.itemPC)) {
                            h2.priceView.setBackgroundResource(R.color.transparent);
                            h2.priceView.setTextColor(Color.WHITE);
                            h2.priceView.setText("  --");
                            h2.stockSumView.setText(socket.itemPC.totalAmount + "張");
                        }
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemType) {
            // Inflated with no parent, so the row layout's own size parameters do not take effect.
            return new PoolLogViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_poollog_view, null));
        }

        public class PoolLogViewHolder extends CollapsibleViewHolder {
            // tag - 標籤視圖
            HashTag hashTagView;
            RelativeLayout rowLayout;
            FuturesView futuresView;
            BatteryView batteryView;
            StopWatchView stopWatchView;
            TextView stockNameView;
            TextView stockSumView;
            TextView priceView;
            IndustryView industryView;
            //日誌按鈕
            TextView bullshitView;

            public PoolLogViewHolder(View itemView) {
                super(itemView);

                // The row's root view must be a RelativeLayout, because the cast fails otherwise.
                rowLayout = (RelativeLayout)itemView;
                batteryView = rowLayout.findViewById(R.id.adapter_poollog_battery);
                stopWatchView = rowLayout.findViewById(R.id.adapter_poollog_stopwatch);
                stockNameView = rowLayout.findViewById(R.id.adapter_poollog_stock_name);
                stockSumView = rowLayout.findViewById(R.id.adapter_poollog_stock_sum);
                priceView = rowLayout.findViewById(R.id.adapter_poollog_price);
                industryView = rowLayout.findViewById(R.id.adapter_poollog_industry_view);
                bullshitView = rowLayout.findViewById(R.id.adapter_poollog_txt_bullshit);
                hashTagView = rowLayout.findViewById(R.id.adapter_poollog_hash_tag);
                // Clears the text of the hash tag's own futures view; the row shows futures
                // through its separate futuresView.
                hashTagView.futuresView.setText("");
                futuresView = rowLayout.findViewById(R.id.adapter_poollog_futures_view);

                batteryView.setPadding(0,0,0,0);
                stopWatchView.setPadding(0,0,0,0);

                stockNameView.setTextColor(Color.WHITE);
                stockNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
                priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);

                //開啟個股資訊
                rowLayout.setOnClickListener(itemTapListener);
               //日誌按鈕彈出日誌視窗
                bullshitView.setOnClickListener(itemLongPressListener);
            }
        }
    }

    //endregion Adapter

    //region 生命周期

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views and listeners are set up here; data, socket and ticker start in onResume.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pool_log);

        TitleView titleView = findViewById(R.id.poollog_title_view);
        multiButton = findViewById(R.id.poollog_btn_multi);
        shortButton = findViewById(R.id.poollog_btn_short);
        searchView = findViewById(R.id.poollog_stock_edt_view);
        cancelButton = findViewById(R.id.poollog_btn_cancel);
        recyclerView = findViewById(R.id.poollog_recycler_view);

        recyclerView.setLayoutManager(new BaseLinearLayoutManager(context));
        recyclerView.addColorDivider(R.drawable.bg_divider_write, 1);
        recyclerView.showEmptyMessage = true;

        // 多空切換按鈕
        multiButton.setOnClickListener(tabClickListener);
        shortButton.setOnClickListener(tabClickListener);

        searchView.setBackgroundResource(R.drawable.bg_round_white);
        searchView.setTextColor(Color.WHITE);
        searchView.setHint("搜尋個股");
        searchView.setAutoCompleteEnable(false);
        // Each keystroke calls refreshList, which builds a new filtered adapter.
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshList();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cancelButton.setOnClickListener(searchClickListener);

        //搜尋按鈕
        searchIcon = titleView.addImageButtonWithMargin(
                R.mipmap.btn_search,
                RelativeLayout.ALIGN_PARENT_RIGHT,
                ScreenHelper.dp(35),
                null,
                searchClickListener);

        //標題與過篩按鈕
        titleView.setTitle("機器人日誌");
        titleView.addImageButton(
                R.mipmap.icon_filter_off,
                RelativeLayout.ALIGN_PARENT_RIGHT, 0, filterClickListener);

        // Applies the stored search visibility before the first list is drawn.
        updateSearchMode();

        AppApplication.stockPriceLoader.registerRefresh();

        // onResume, which follows every onCreate, disposes this group and subscribes again, so
        // these subscriptions are short-lived.
        warningSubscriptions.addAll(
                StockPoolService.getInstance().subscribeRaw("/topic/warning").subscribe(this::onMultiWarning),
                StockPoolService.getInstance().subscribeRaw("/topic/shortWarning").subscribe(this::onShortWarning));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removing the ticker first stops it from rebuilding while the socket and the
        // subscriptions are being torn down.
        handler.removeCallbacks(refreshTask);

        if (socketClient != null)
            socketClient.close();

        if (warningSubscriptions != null)
            warningSubscriptions.dispose();

        if (historySubscriptions != null)
            historySubscriptions.dispose();

        AppApplication.batteryStockLoader.dispose();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A delay of 0 makes the first tick run on the next loop pass.
        handler.postDelayed(refreshTask, 0);

        // Reopens the socket and the current side's topics; on the first resume it also loads the
        // cached pools.
        subscribeLiveData();

        warningSubscriptions.dispose();
        warningSubscriptions = new DisposableGroup();
        warningSubscriptions.addAll(
                StockPoolService.getInstance().subscribeRaw("/topic/warning").subscribe(this::onMultiWarning),
                StockPoolService.getInstance().subscribeRaw("/topic/shortWarning").subscribe(this::onShortWarning));

        AppApplication.batteryStockLoader.refresh();
    }

    //endregion 生命周期

    @Override
    public boolean isOutdated(final RFStockPrice price) {
        // Each TradingSession method delegates to a TradingSessions helper with this activity as
        // context; isOutdated returns isContinuousTrading and isSettled returns isHalted, and both
        // blank the price in onBindViewHolder.
        return TradingSessions.isContinuousTrading(this, price);
    }

    @Override
    public boolean isSettled(RFStockPrice price) {
        return TradingSessions.isHalted(this, price);
    }

    @Override
    public boolean isExpired(RFStockPrice price) {
        return TradingSessions.isCallAuction(this, price);
    }

    @Override
    public boolean isTradable(final RFStockPrice price) {
        return TradingSessions.isUpdatedToday(this, price);
    }

    @Override
    public int getTradingTime(RFStockPrice price) {
        return TradingSessions.parseUpdateTime(this, price);
    }

    @Override
    public String getNowDate() {
        return TradingSessions.getTodayDate(this);
    }

    @Override
    public int getNowTime() {
        return TradingSessions.getCurrentHhmm(this);
    }
}

/*
 * Drives a three-slot stock pool screen plus a history list, switching between a day and a night
 * session. Pool lists arrive through topic subscriptions, are stored per session in PoolState by
 * storePoolList, and the lists of the session on screen are rebound into RecyclerViews through
 * filtered PoolAdapter instances. A socket connection supplies live quotes through a MarketDataHub
 * that filtering and binding read, and a one-second clock task highlights the current time slot
 * and retries filtering when quote data was missing. initialize must run first, since nearly every
 * member reads the PoolState it creates.
 */
package com.rensavia.rensavia.object.pool;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityShow;
import com.rensavia.rensavia.activity.ActivityStockInfo;
import com.rensavia.rensavia.domain.ItemSocket;
import com.rensavia.rensavia.domain.ItemStockPool;
import com.rensavia.rensavia.object.Favourite.KBarView;
import com.rensavia.rensavia.object.IndustryView;
import com.rensavia.rensavia.object.SignView;
import com.rensavia.rensavia.object.Socket.MarketDataHub;
import com.rensavia.rensavia.object.StockTagAlertDialog;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.object.common.BatteryView;
import com.rensavia.rensavia.object.common.StopWatchView;
import com.rensavia.rensavia.object.hashtag.HashTag;
import com.rensavia.rensavia.utils.AnalyticsReporter;
import com.rensavia.rensavia.utils.FuturesView;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.StaticTables;
import com.rensavia.rensavia.utils.TradingSession;
import com.rensavia.rensavia.utils.TradingSessions;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.rensavia.rensavia.utils.base.BaseGridLayoutManager;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.base.BaseRecyclerView;
import com.rensavia.rensavia.utils.base.CollapsibleViewHolder;
import com.rensavia.rensavia.utils.base.SocketConnection;
import com.rensavia.rensavia.utils.pool.StockPoolService;
import app.ui.DeviceUtils;
import app.ui.DialogHelper;
import app.ui.prefs.PreferenceKeys;
import com.talrevex.starwave_meta.params.RFStockPrice;
import com.project.object.textview.AutoResizeTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class PoolController implements TradingSession {

    /**
     * Each TradingSession method forwards to the TradingSessions helper called in its body,
     * passing this controller; isSettled and isOutdated decide in LikeHolder binding whether a
     * quote is blanked to "--".
     */
    @Override
    public boolean isSettled(RFStockPrice rfStockPrice) {
        return TradingSessions.isHalted(this, rfStockPrice);
    }

    @Override
    public boolean isOutdated(RFStockPrice rfStockPrice) {
        return TradingSessions.isContinuousTrading(this, rfStockPrice);
    }

    @Override
    public boolean isTradable(RFStockPrice rfStockPrice) {
        return TradingSessions.isUpdatedToday(this, rfStockPrice);
    }

    @Override
    public int getTradingTime(RFStockPrice rfStockPrice) {
        return TradingSessions.parseUpdateTime(this, rfStockPrice);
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
    public boolean isExpired(RFStockPrice rfStockPrice) {
        return TradingSessions.isCallAuction(this, rfStockPrice);
    }

    /**
     * Price bands used by matchesFilter; each label is display text, the numeric bounds live in
     * matchesFilter, and All turns the price check off.
     */
    public enum PriceRange {
        Low("低價"), Mid("中價"), High("高價"), Super("超高"), All("全部");
        private String label;

        private PriceRange(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Created by initialize; the clock task, adapters and click listeners read it, so methods that
     * touch it must wait for initialize.
     */
    PoolState state;
    /**
     * Live quote hub assigned by ConnectSocketTask once the socket opens; it stays null until
     * then, which is why each use here checks for null.
     */
    MarketDataHub socketManager;
    /**
     * Row builder handed the fresh PoolState in initialize, before any of its view lists are read.
     */
    PoolRowBuilder poolHelper;
    /**
     * Repeating one-second UI tick built in the constructor; it reposts itself, so it keeps
     * running until handler.removeCallbacks removes it.
     */
    private Runnable clockTask;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs the controller; the clock task touches views and needs that to be the main
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Clock ticks since the last rebindList; the missing-data retry in the clock task waits until
     * it reaches 2.
     */
    private int tickCount;
    /**
     * Set after the first tick so the auto-scroll to the current slot plays only once per
     * controller.
     */
    private Boolean animated = false;
    /**
     * true for the day session, false for night; it chooses topics, stored lists, filter
     * directions and which half of a description the dialogs show.
     */
    private Boolean daySession = true;
    /**
     * Raised by matchesFilter when a filter needs quote data the hub does not have yet; the clock
     * task then rebinds all three slots.
     */
    private Boolean pendingRefresh = false;
    private int viewMode; // 1: like list; others: pool list;
    /**
     * Current socket connection, closed and replaced in setDaySession and closed in
     * unsubscribeAll.
     */
    private SocketConnection socketClient;
    /**
     * Holds the topic subscriptions made in subscribeTopics. The previous instance gets dispose() before
     * it is replaced.
     */
    private io.reactivex.disposables.CompositeDisposable subscriptions = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Kept in a field so removeListener in unsubscribeAll receives the same instance addListener
     * got.
     */
    private PoolManager.PoolListener socketListener = (session, changed) -> onSessionChanged(session, changed);

    /**
     * Bit mask of extra filters (1, 2, 4, 8, 16) checked in matchesFilter; 0 means none.
     */
    private int filterFlags;
    private PriceRange priceFilter;
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");

    /**
     * Defaults are all prices, no filter bits and the grid (non-like) view mode; views and data
     * come later from initialize.
     */
    public PoolController() {
        priceFilter = PriceRange.All;
        filterFlags = 0;
        viewMode = 2;
        clockTask = new Runnable() {
            @Override
            public void run() {
                // Reads the wall clock in GMT+8 with the 1–24 hour pattern kk, so midnight formats
                // as 24 rather than 00.
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("kk:mm");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                String time = sdf.format(cal.getTime());

                // Joining the parts builds an HHMM integer: 09:30 gives "0930", which parses to
                // 930.
                String h = time.split(":")[0];
                String m = time.split(":")[1];
                Integer nowTime = Integer.valueOf(h + m);
                // Resets every row first: blank time text, plain time icon, dark background and
                // the not-started empty text. Row views are read by position (1 icon, 2 time, 4
                // background, 5 count), which the row layout must keep.
                for (int i = 0; i < state.rowViews.size(); i++) {
                    ((TextView) state.rowViews.get(i).get(2)).setText("");
                    state.rowViews.get(i).get(1).setBackgroundResource(R.mipmap.ico_time_point);
                    state.rowViews.get(i).get(4).setBackgroundResource(R.drawable.bg_black_80);
                    ((TextView) state.emptyLayouts.get(i).getChildAt(1)).setText("機器人尚未啟動");
                }
                // Picks the active slot from the HHMM value and gives that slot and the earlier
                // ones the no-match empty text.
                int index = 0;

                // Before 10:00 slot 0 is active; its empty text switches to the no-match message
                // only from 09:01 (901) on.
                if (nowTime < 1000) {
                    index = 0;
                    if (nowTime > 900) {
                        ((TextView) state.emptyLayouts.get(0).getChildAt(1)).setText("沒有符合的個股");
                    } else {
                        ((TextView) state.emptyLayouts.get(0).getChildAt(1)).setText("機器人尚未啟動");
                    }
                } else if (nowTime >= 1000 && nowTime < 1215) {
                    // 10:00 through 12:14 activates slot 1, e.g. 11:05 gives 1105.
                    index = 1;
                    ((TextView) state.emptyLayouts.get(0).getChildAt(1)).setText("沒有符合的個股");
                    ((TextView) state.emptyLayouts.get(1).getChildAt(1)).setText("沒有符合的個股");
                } else {
                    // 12:15 onward, including the 24xx values kk gives just after midnight,
                    // activates slot 2.
                    index = 2;
                    ((TextView) state.emptyLayouts.get(0).getChildAt(1)).setText("沒有符合的個股");
                    ((TextView) state.emptyLayouts.get(1).getChildAt(1)).setText("沒有符合的個股");
                    ((TextView) state.emptyLayouts.get(2).getChildAt(1)).setText("沒有符合的個股");
                }

                // Highlights only the chosen slot with the active icon, the current time and the
                // focus background.
                state.rowViews.get(index).get(1).setBackgroundResource(R.mipmap.ico_time_point_on);
                ((TextView) state.rowViews.get(index).get(2)).setText(h.toString() + ":" + m.toString());
                state.rowViews.get(index).get(4).setBackgroundResource(R.drawable.bg_focus_yellow);
                if (!animated) {
                    // Scrolls the pool view one 330-scaled-pixel row per slot index: with
                    // SCREEN_SCALE 1.5 and index 2 the target is (int)(495.0) * 2 = 990. An unset
                    // SCREEN_SCALE defaults to 0 and gives a target of 0.
                    ValueAnimator va = ValueAnimator.ofFloat(0, (int) (330 * state.preferences.getFloat(PreferenceKeys.SCREEN_SCALE, 0f)) * index);
                    va.setTarget(state.poolView);
                    va.setInterpolator(new AnticipateInterpolator());
                    va.setDuration(1000).start();
                    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            float ani = (Float) valueAnimator.getAnimatedValue();
                            state.poolView.setScrollY((int) ani);
                        }
                    });
                }
                animated = true;
                // Counts ticks since the last rebind; rebindList sets it back to 0.
                tickCount++;

                // Rebind once more when filtering ran into missing socket data.
                if (pendingRefresh && tickCount >= 2) {
                    // Cleared before rebinding because the new adapters call matchesFilter again
                    // and may raise it once more; rebindList resets tickCount, so any further
                    // retry waits at least two more ticks.
                    pendingRefresh = false;
                    refreshPool(0);
                    refreshPool(1);
                    refreshPool(2);
                }

                // Reposts itself for the next second; only removeCallbacks stops the chain.
                handler.postDelayed(clockTask, 1000);
            }
        };
    }

    /**
     * Empty hook invoked as the last step of initialize.
     */
    void onAttachedHook() {
    }

    void onDetachedHook() {
    }

    /**
     * Starts live updates: opens the socket (which also subscribes the topics of the current
     * session), starts the shared loaders, listens for session changes from the pool store and
     * restarts the clock.
     */
    void subscribeAll() {
        // 股票監控
        connectSocket();
        AppApplication.stockPriceLoader.registerRefresh();
        AppApplication.batteryStockLoader.refresh();

        state.dataService.addListener(socketListener);

        // Removing before posting keeps a single clock chain, since initialize has already posted
        // one.
        handler.removeCallbacks(clockTask);
        handler.postDelayed(clockTask, 1000);
    }

    /**
     * Undoes subscribeAll: closes the socket, drops topic subscriptions, detaches the session
     * listener, stops the clock and disposes the battery loader.
     */
    void unsubscribeAll() {
        if (socketClient != null) {
            socketClient.close();
        }

        if (subscriptions != null) {
            // A disposed CompositeDisposable also disposes anything added later, so
            // subscribeTopics creates a fresh one before subscribing again.
            subscriptions.dispose();
        }

        state.dataService.removeListener(socketListener);

        handler.removeCallbacks(clockTask);

        AppApplication.batteryStockLoader.dispose();
    }

    /**
     * Night history goes to slot 3; the date labels are updated on the container's queue, after
     * storePoolList may have set currentPools.
     */
    private void onShortHistory(List<ItemStockPool> historyList) {
        storePoolList(null, historyList, 3, false);
        if (state.listContainer != null)
            state.listContainer.post(() -> {
                updateHistoryDate();
            });
    }

    /**
     * Day-topic slot handlers pass daySession true to storePoolList; the onShortSlot handlers pass
     * false for night.
     */
    private void onPoolSlot0(List<ItemStockPool> poolList) {
        storePoolList(null, poolList, 0, true);
    }

    private void onPoolSlot1(List<ItemStockPool> poolList) {
        storePoolList(null, poolList, 1, true);
    }

    private void onPoolSlot2(List<ItemStockPool> poolList) {
        storePoolList(null, poolList, 2, true);
    }

    /**
     * Day history feeds slot 3 and then refreshes the date labels; updateHistoryDateLabels has the
     * same body as updateHistoryDate.
     */
    private void onPoolHistory(List<ItemStockPool> historyList) {
        storePoolList(null, historyList, 3, true);
        if (state.listContainer != null)
            state.listContainer.post(() -> {
                updateHistoryDateLabels();
            });
    }
    private void onShortSlot0(List<ItemStockPool> poolList) {
        storePoolList(null, poolList, 0, false);
    }

    private void onShortSlot1(List<ItemStockPool> poolList) {
        storePoolList(null, poolList, 1, false);
    }

    private void onShortSlot2(List<ItemStockPool> poolList) {
        storePoolList(null, poolList, 2, false);
    }

    /**
     * Parses the favourite group pools into the shared AppApplication field and sets
     * favouritesLoaded, which is what lets addPoolClickListener open the selector.
     */
    private void loadFavourites(String memberToken, RequestManager api) {
        AppApplication.groupPoolList = new ApiResponseParser(state.context, api).parseGroupPools(memberToken, state.context.getString(R.string.api_favourite_list));

        state.favouritesLoaded = true;
    }

    /**
     * Called by the pool store; rebinds all three slots only when the reported session is the one
     * on screen, and does not use changed.
     */
    private void onSessionChanged(boolean daySession, boolean changed) {
        if (daySession == this.daySession) {
            refreshPool(0);
            refreshPool(1);
            refreshPool(2);
        }
    }

    /**
     * Puts the date part of the first current entry's time on every count label, e.g. a time "D T"
     * shows "D"; nothing changes when the list is empty or the time has no space.
     */
    private void updateHistoryDate() {
        if (state.countLabels != null && state.currentPools != null && state.currentPools.size() > 0) {
            for (TextView v : state.countLabels) {
                if (state.currentPools.get(0).time.contains(" "))
                    v.setText(state.currentPools.get(0).time.split(" ")[0]);
            }
        }
    }
    private void updateHistoryDateLabels() {
        if (state.countLabels != null && state.currentPools != null && state.currentPools.size() > 0) {
            for (TextView v : state.countLabels) {
                if (state.currentPools.get(0).time.contains(" "))
                    v.setText(state.currentPools.get(0).time.split(" ")[0]);
            }
        }
    }

    /**
     * Stores a topic list for one slot and session. Slots 0–2 go to a per-session field, which
     * setDaySession reads back, and also to the visible daySlotN field when the session is the one
     * shown, after which that slot is rebound. Slot 3 is history. It is synchronized so concurrent
     * callbacks cannot interleave their writes; any exception is printed and dropped.
     */
    private synchronized void storePoolList(String title, List<ItemStockPool> refreshList, int slot, Boolean daySession) {
        try {
            switch (slot) {
                case 0:
                    // The day and night field pairs are used as their names stand; setDaySession
                    // maps the same pairs back into daySlot0Pools–daySlot2Pools, so changing one
                    // side means changing the other.
                    if (true == daySession)
                        state.dayHistoryPools = refreshList;
                    else if (!daySession)
                        state.nightSlot0Pools = refreshList;
                    if (this.daySession == daySession)
                        state.daySlot0Pools = refreshList;
                    break;
                case 1:
                    if (true == daySession)
                        state.dayFilteredPools = refreshList;
                    else if (!daySession)
                        state.nightSlot1Pools = refreshList;
                    if (this.daySession == daySession)
                        state.daySlot1Pools = refreshList;
                    break;
                case 2:
                    if (true == daySession)
                        state.nightFilteredPools = refreshList;
                    else if (!daySession)
                        state.nightSlot2Pools = refreshList;
                    if (this.daySession == daySession)
                        state.daySlot2Pools = refreshList;
                    break;
                case 3:
                    // Tag each entry with how often its stock appears from the end of the list.
                    List<String> stockNoList = new ArrayList<>();
                    // Walks from the end so each tag counts how often its stock appears at or
                    // after that entry: for A, B, A the last A gets 1, B gets 1, the first A gets
                    // 2. Collections.frequency rescans the list each time, so the cost grows with
                    // the square of the length.
                    for (int i = refreshList.size() - 1; i >= 0; i--) {
                        ItemStockPool pool = refreshList.get(i);
                        stockNoList.add(pool.stockNo);
                        pool.tag = Collections.frequency(stockNoList, pool.stockNo);
                    }
                    if (true == daySession)
                        state.cachedPools = refreshList;
                    else if (!daySession)
                        state.sessionPools2 = refreshList;
                    // History of the session on screen becomes currentPools and goes straight into
                    // the history view when there is one.
                    if (this.daySession == daySession) {
                        state.currentPools = refreshList;
                        if (state.poolView.historyView != null)
                            state.poolView.historyView.setPoolList(refreshList);
                    }
                    // History bypasses the slot rebind below.
                    return;
            }

            // Only the session on screen triggers a rebind; the other session's list waits in its
            // field until setDaySession.
            if (this.daySession == daySession) {
                refreshPool(slot);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebinds a slot while keeping the existing view holders.
     */
    private void refreshPool(int slot) {
        rebindList(slot, false);
    }

    /**
     * Replaces a slot's adapter with a freshly filtered PoolAdapter built from the visible
     * daySlotN list. The work is posted to the list's queue so it runs on the UI thread after the
     * current layout pass.
     */
    private void rebindList(int slot, boolean reset) {
        // Restarts the tick count so the missing-data retry in the clock task waits two ticks
        // after this rebind.
        tickCount = 0;
        BaseRecyclerView list = state.recyclerViews.get(slot);
        list.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout empty = state.emptyLayouts.get(slot);

                // Layout manager per slot: linear for view mode 1, grid otherwise, matching the
                // holder type onCreateViewHolder will make.
                list.setLayoutManager(
                        (RecyclerView.LayoutManager) (1 == viewMode ? state.linearLayoutManagers : state.gridLayoutManagers).get(slot)
                );
                // On reset the old adapter is detached first so no holder built for the other
                // layout is reused.
                if (reset)
                    list.setAdapter(null);
                // Each case unregisters the outgoing adapter from the hub before replacing it;
                // onBindViewHolder registers the new one row by row.
                switch (slot) {
                    case 2:
                        if (socketManager != null)
                            socketManager.unregisterAdapter(state.thirdAdapter);
                        state.thirdAdapter = new PoolAdapter(state.daySlot2Pools);
                        // swapAdapter with reset true removes and recycles the current views; with
                        // false they are kept for reuse.
                        list.swapAdapter(state.thirdAdapter, reset);
                        break;
                    case 1:
                        if (socketManager != null)
                            socketManager.unregisterAdapter(state.secondAdapter);
                        state.secondAdapter = new PoolAdapter(state.daySlot1Pools);
                        list.swapAdapter(state.secondAdapter, reset);
                        break;
                    case 0:
                        if (socketManager != null)
                            socketManager.unregisterAdapter(state.daySessionAdapter);
                        state.daySessionAdapter = new PoolAdapter(state.daySlot0Pools);
                        list.swapAdapter(state.daySessionAdapter, reset);
                        break;
                }

                // getItemCount also writes this label and the visibility itself; the same label is
                // written here again.
                int count = list.getAdapter().getItemCount();
                ((TextView) state.rowViews.get(slot).get(5)).setText(Html.fromHtml("共<font color='#CDCD00'>" + count + "</font>檔"));

                // With no items only the empty layout is shown here; getItemCount hides the list
                // itself in that case.
                if (count > 0) {
                    list.setVisibility(View.VISIBLE);
                    empty.setVisibility(View.GONE);
                } else {
                    empty.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Saves the view mode and filters and rebinds all three slots, which rebuilds the adapters so
     * their filtered snapshots follow the new settings.
     */
    private void applyFilters(int viewMode, int filterFlags, PriceRange priceFilter) {
        boolean reset = false;

        // A view-mode change forces a reset because onCreateViewHolder makes a different holder
        // type per mode and existing holders must not be rebound.
        if (this.viewMode != viewMode) {
            reset = true;
        }

        this.viewMode = viewMode;
        this.filterFlags = filterFlags;
        this.priceFilter = priceFilter;

        rebindList(0, reset);
        rebindList(1, reset);
        rebindList(2, reset);
    }

    /**
     * Returns the hub's quote for a stock, or null when there is no hub yet or the lookup throws.
     */
    private ItemSocket findSocket(String stockNo) {
        ItemSocket socket = null;
        try {
            if (socketManager != null)
                socket = socketManager.getSocket(stockNo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return socket;
    }

    /**
     * Adapter for one slot. It filters its source once at construction, so filter or data changes
     * take effect only through a new adapter from rebindList; the holder type follows viewMode
     * when holders are created.
     */
    private class PoolAdapter extends RecyclerView.Adapter {
        private List<ItemStockPool> sourcePools;
        private List<ItemStockPool> visiblePools;
        private String groupJson;
        private int visibleCount = 0;

        /**
         * A null source is treated as empty. Entries LearnerUtils reports empty or that fail
         * matchesFilter are dropped, and matchesFilter may raise pendingRefresh while quotes are
         * missing.
         */
        public PoolAdapter(List<ItemStockPool> source_list) {
            sourcePools = source_list;
            if (sourcePools == null) {
                sourcePools = new ArrayList<>();
            }
            visiblePools = new ArrayList<>();
            for (ItemStockPool item : sourcePools) {
                if (!LearnerUtils.isEmptyValue(item) && matchesFilter(item)) {
                    visiblePools.add(item);
                }
            }
            visibleCount = visiblePools.size();
            // The visible list as JSON; each row carries it as a tag so itemClickListener can pass
            // it to ActivityStockInfo.
            groupJson = new Gson().toJson(visiblePools);
        }

        /**
         * Besides returning the count, writes the slot's count label and toggles the list against
         * the empty layout, so each RecyclerView call refreshes them.
         */
        @Override
        public int getItemCount() {
            // Finds its slot by identity against the adapters stored in PoolState; an adapter no
            // longer stored gets -1 and leaves the views alone.
            int slot = -1;
            if (state.daySessionAdapter == PoolAdapter.this)
                slot = 0;
            else if (state.secondAdapter == PoolAdapter.this)
                slot = 1;
            else if (state.thirdAdapter == PoolAdapter.this)
                slot = 2;

            if (slot != -1) {
                ((TextView) state.rowViews.get(slot).get(5)).setText(Html.fromHtml("共<font color='#CDCD00'>" + visibleCount + "</font>檔"));
                if (visibleCount > 0) {
                    state.recyclerViews.get(slot).setVisibility(View.VISIBLE);
                    state.emptyLayouts.get(slot).setVisibility(View.GONE);
                } else {
                    state.recyclerViews.get(slot).setVisibility(View.GONE);
                    state.emptyLayouts.get(slot).setVisibility(View.VISIBLE);
                }

            }
            return visibleCount;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int elementPosition) {
            // Positions beyond the visible list bind nothing.
            ItemStockPool pool = visiblePools.size() > elementPosition ? visiblePools.get(elementPosition) : null;

            if (pool != null) {
                try {
                    // Registers this adapter and position for the stock with the hub; a failure is
                    // printed and binding continues.
                    if (socketManager != null)
                        socketManager.registerAdapter(pool.stockNo, PoolAdapter.this, elementPosition);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Pool mode binds fields of the pool entry only; the hub is used just for the
                // registration above.
                if (viewHolder instanceof PoolItemHolder) {
                    PoolItemHolder holder = (PoolItemHolder) viewHolder;
                    holder.stockIdView.setText(pool.stockNo);
                    holder.stockNameView.setText(pool.stockName);
                    holder.root.setTag(R.id.pool_stock_info, pool.stockName + " " + pool.stockNo);
                    holder.root.setTag(R.id.pool_stock_position, elementPosition);
                    holder.root.setTag(R.id.pool_group_info, groupJson);
                    holder.warnIcon.setTag(pool.stockNo);
                    holder.warnIcon.setImageResource(state.dataService.getWarningIcon(PoolManager.PoolType.Pool321, pool.stockNo));
                    try {
                        // Shows the part after the first space, e.g. "D T" gives "T"; a time
                        // without a space throws on index 1 and the whole value is shown instead.
                        holder.timeView.setText("觸及:" + pool.time.split(" ")[1]);
                    } catch (Exception ex) {
                        holder.timeView.setText("觸及:" + pool.time);
                    }

                    if (pool != null) {
                        // Price shown with two decimals, e.g. 12.3 gives 12.30.
                        if (holder.priceView != null)
                            holder.priceView.setText(String.format("%.2f", Float.valueOf(pool.price)));

                        // No spread type clears the price texts; "1" shows the rate with an up
                        // arrow in red, "0" with a down arrow in green, and any other value keeps
                        // the default text in white.
                        if (pool.spreadType == null || "".equals(pool.spreadType)) {
                            holder.itemLayout.setBackgroundResource(R.drawable.bg_round_cell_black);
                            holder.priceView.setText("");
                            holder.diffPriceView.setText("");
                        } else {
                            String text = " 0.00 % - ";
                            if ("1".equals(pool.spreadType)) {
                                text = pool.pxSpreadRate + "▲";
                                holder.priceView.setTextColor(ContextCompat.getColor(state.context, R.color.red));
                                holder.diffPriceView.setTextColor(ContextCompat.getColor(state.context, R.color.red));
                            } else if ("0".equals(pool.spreadType)) {
                                text = pool.pxSpreadRate + "▼";
                                holder.priceView.setTextColor(ContextCompat.getColor(state.context, R.color.nagetive_green));
                                holder.diffPriceView.setTextColor(ContextCompat.getColor(state.context, R.color.nagetive_green));
                            } else {
                                holder.priceView.setTextColor(ContextCompat.getColor(state.context, R.color.white));
                                holder.diffPriceView.setTextColor(ContextCompat.getColor(state.context, R.color.white));
                            }

                            if (holder.diffPriceView != null)
                                holder.diffPriceView.setText(text);
                        }

                        try {
                            // The final background is decided here by isNew, replacing the one set
                            // in the spread branch.
                            holder.itemLayout.setBackgroundResource(pool.isNew ? R.drawable.bg_frame_round_white : R.drawable.bg_round_cell_black);
                        } catch (Exception e) {
                        }
                    }
                } else if (viewHolder instanceof LikeHolder) {
                    // Like mode: price, change, amount and gauges come from the hub's quote rather
                    // than from the pool entry.
                    LikeHolder holder = (LikeHolder) viewHolder;
                    holder.root.setTag(R.id.pool_stock_info, pool.stockName + " " + pool.stockNo);
                    holder.root.setTag(R.id.pool_stock_position, elementPosition);
                    holder.root.setTag(R.id.pool_group_info, groupJson);
                    holder.hashTag.setStockNo(pool.stockNo);
                    holder.warnIcon.setTag(pool.stockNo);
                    // An icon id of 0 hides the warning view.
                    int icon = state.dataService.getWarningIcon(PoolManager.PoolType.Pool321, pool.stockNo);
                    holder.warnIcon.setImageResource(icon);
                    if (icon == 0) {
                        holder.warnIcon.setVisibility(View.GONE);
                    } else {
                        holder.warnIcon.setVisibility(View.VISIBLE);
                    }

                    holder.futuresView.setStockNo(pool.stockNo);

                    // The stock number follows the name in a twice-reduced font.
                    holder.stockNameView.setText(Html.fromHtml(pool.stockName + "<small><small>" + pool.stockNo + "</small></small>"));

                    if (holder.industryView != null)
                        holder.industryView.setStockNo(pool.stockNo);

                    // Without a quote only the name, tags and views keyed by stock number are
                    // bound; the K-bar still receives the null quote.
                    if (socketManager != null) {
                        ItemSocket socket = socketManager.getSocket(pool.stockNo);
                        if (socket != null) {
                            // Amount reads as the total with its unit plus " (V) " for the single
                            // volume, each part left out when empty.
                            if (holder.amountView != null)
                                holder.amountView.setText((LearnerUtils.isEmptyValue(socket.totalAmount) ? "" : socket.totalAmount + "張") + (LearnerUtils.isEmptyValue(socket.singleVolume) ? "" : (" (" + socket.singleVolume + ") ")));

                            holder.stopWatchView.setStopWatchValue(socket.codeTable);

                            if (holder.priceView != null)
                                holder.priceView.setText(socket.stockPrice);

                            if (holder.diffPriceView != null)
                                holder.diffPriceView.setText(socket.diffPrice);

                            // resBG 1 colours price and change red, 2 green, anything else white.
                            if (socket.resBG == 1) {
                                holder.priceView.setTextColor(ContextCompat.getColor(state.context, R.color.red));
                                holder.diffPriceView.setTextColor(ContextCompat.getColor(state.context, R.color.red));
                            } else {
                                if (socket.resBG == 2) {
                                    holder.priceView.setTextColor(ContextCompat.getColor(state.context, R.color.nagetive_green));
                                    holder.diffPriceView.setTextColor(ContextCompat.getColor(state.context, R.color.nagetive_green));
                                } else {
                                    holder.priceView.setTextColor(ContextCompat.getColor(state.context, R.color.white));
                                    holder.diffPriceView.setTextColor(ContextCompat.getColor(state.context, R.color.white));
                                }
                            }

                            // The price cell is reset, then turns red when the price equals
                            // bullBearSell or green when it equals bullBearBuy, only when both
                            // levels are non-zero; equality is exact float comparison, and a
                            // non-numeric price throws and is ignored.
                            try {
                                ((View) holder.priceView.getParent()).setBackgroundResource(R.color.transparent);
                                if (socket.bullBearBuy != 0 && socket.bullBearSell != 0) {
                                    if (Float.valueOf(socket.price).floatValue() == socket.bullBearSell) {
                                        ((View) holder.priceView.getParent()).setBackgroundResource(R.drawable.bg_round_cell_red2);
                                        holder.priceView.setTextColor(0xFFFFFFFF);
                                        holder.diffPriceView.setTextColor(0xFFFFFFFF);
                                    } else {
                                        if (Float.valueOf(socket.price).floatValue() == socket.bullBearBuy) {
                                            ((View) holder.priceView.getParent()).setBackgroundResource(R.drawable.bg_round_cell_green2);
                                            holder.priceView.setTextColor(0xFFFFFFFF);
                                            holder.diffPriceView.setTextColor(0xFFFFFFFF);
                                        }
                                    }
                                }
                            } catch (Exception ee) {
                            }

                            holder.batteryView.setBatteryValue(socket.battery);

                            // When isSettled or isOutdated holds for itemPC, colours and
                            // background are reset, the price shows "--", the change is cleared
                            // and the amount comes from itemPC instead of the live fields.
                            if (isSettled(socket.itemPC) || isOutdated(socket.itemPC)) {
                                ((View) holder.priceView.getParent()).setBackgroundResource(R.color.transparent);
                                holder.priceView.setTextColor(0xFFFFFFFF);
                                holder.diffPriceView.setTextColor(0xFFFFFFFF);
                                holder.priceView.setText("  --");
                                holder.diffPriceView.setText("");
                                holder.amountView.setText(socket.itemPC.totalAmount + "張" + " (" + socket.itemPC.singleVolume + ")");
                            }
                        }

                        holder.kbarView.setItemStockData(socket);
                    }
                }
            }
        }

        /**
         * Holder type follows the current viewMode, which is why applyFilters resets adapters when
         * the mode changes.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if (1 == viewMode) {
                return new LikeHolder(View.inflate(state.context, R.layout.adapter_like_list_view, null));
            } else {
                return new PoolItemHolder(View.inflate(state.context, R.layout.adapter_pool_item, null));
            }
        }

        /**
         * Pool-mode holder; clicks on the row and the warning icon go to shared PoolState
         * listeners, which read the tags set in onBindViewHolder.
         */
        private class PoolItemHolder extends CollapsibleViewHolder {
            AutoResizeTextView stockIdView;
            TextView stockNameView;
            TextView priceView;
            TextView diffPriceView;
            TextView timeView;
            ImageView warnIcon;
            RelativeLayout itemLayout;
            View root;

            private PoolItemHolder(View itemView) {
                super(itemView);
                stockIdView = (AutoResizeTextView) itemView.findViewById(R.id.adapter_pool_item_stockid);
                stockNameView = (TextView) itemView.findViewById(R.id.adapter_pool_item_stockname);
                priceView = (TextView) itemView.findViewById(R.id.adapter_pool_item_price);
                diffPriceView = (TextView) itemView.findViewById(R.id.adapter_pool_item_diffprice);
                timeView = (TextView) itemView.findViewById(R.id.adapter_pool_item_time);
                warnIcon = (ImageView) itemView.findViewById(R.id.adapter_pool_item_warn);
                itemLayout = (RelativeLayout) itemView.findViewById(R.id.adapter_pool_item_layout);
                // Row height is 67 scaled pixels, so an unset SCREEN_SCALE (default 0) gives a
                // zero-height row.
                itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (67 * state.preferences.getFloat(PreferenceKeys.SCREEN_SCALE, 0f))));
                root = itemView;
                itemView.setOnClickListener(state.itemClickListener);
                warnIcon.setOnClickListener(state.warnClickListener);
            }
        }

        /**
         * Like-mode holder; sizes, colours and text sizes are set in code, scaled by SCREEN_SCALE,
         * over whatever the layout defines.
         */
        public class LikeHolder extends CollapsibleViewHolder {
            View root;
            IndustryView industryView;
            TextView stockNameView;
            TextView priceView;
            TextView diffPriceView;
            BatteryView batteryView;
            StopWatchView stopWatchView;
            ImageView warnIcon;
            AutoResizeTextView amountView;
            KBarView kbarView;
            HashTag hashTag;
            FuturesView futuresView;

            private LikeHolder(View itemView) {
                super(itemView);
                root = itemView;
                industryView = (IndustryView) itemView.findViewById(R.id.adapter_like_list_view_industry_view);
                stockNameView = (TextView) itemView.findViewById(R.id.adapter_like_list_view_stockname);
                priceView = (TextView) itemView.findViewById(R.id.adapter_like_list_view_price);
                diffPriceView = (TextView) itemView.findViewById(R.id.adapter_like_list_view_diffprice);
                batteryView = (BatteryView) itemView.findViewById(R.id.adapter_like_list_view_battery);
                stopWatchView = (StopWatchView) itemView.findViewById(R.id.adapter_like_list_view_stopwatch);
                ImageView deleteView = (ImageView) itemView.findViewById(R.id.adapter_like_view_delete);
                SignView signView = (SignView) itemView.findViewById(R.id.adapter_like_list_view_sign_view);
                warnIcon = (ImageView) itemView.findViewById(R.id.adapter_like_list_view_warn);
                amountView = (AutoResizeTextView) itemView.findViewById(R.id.adapter_like_list_view_amount_view);
                kbarView = (KBarView) itemView.findViewById(R.id.adapter_like_list_view_kbar);
                hashTag = (HashTag) itemView.findViewById(R.id.adapter_like_list_view_hash_tag);
                // Clears the futures text inside the hash tag view; the separate futuresView field
                // is bound per row instead.
                hashTag.futuresView.setText("");
                futuresView = (FuturesView) itemView.findViewById(R.id.adapter_like_view_futures_view);

                // Battery view is 20×40 and stopwatch 40×40 scaled pixels, e.g. 30×60 and 60×60 at
                // scale 1.5; the stopwatch also gets a 5 dp right margin.
                batteryView.setLayoutParams(new LinearLayout.LayoutParams((int) (state.preferences.getFloat(PreferenceKeys.SCREEN_SCALE, 0f) * 20), (int) (state.preferences.getFloat(PreferenceKeys.SCREEN_SCALE, 0f) * 40)));
                stopWatchView.setLayoutParams(new LinearLayout.LayoutParams((int) (state.preferences.getFloat(PreferenceKeys.SCREEN_SCALE, 0f) * 40), (int) (state.preferences.getFloat(PreferenceKeys.SCREEN_SCALE, 0f) * 40)));
                batteryView.setPadding(0, 0, 0, 0);
                stopWatchView.setPadding(0, 0, 0, 0);
                ((LinearLayout.LayoutParams) stopWatchView.getLayoutParams()).setMargins(0, 0, DeviceUtils.dpToPx(5, state.context), 0);

                stockNameView.setTextColor(Color.WHITE);
                stockNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                priceView.setTextColor(ContextCompat.getColor(state.context, R.color.nagetive_green));
                priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                diffPriceView.setTextColor(ContextCompat.getColor(state.context, R.color.nagetive_green));
                diffPriceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                industryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                amountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);

                // Opaque dark row background for the like list.
                root.setBackgroundColor(Color.parseColor("#FF12161A"));
                root.setOnClickListener(state.itemClickListener);
                warnIcon.setOnClickListener(state.warnClickListener);
            }
        }
    }

    /**
     * Shared state for one controller: context, views, adapters, per-slot view lists and the
     * stored pool lists of both sessions. The view lists are indexed by slot 0–2 and need at least
     * three entries, since the clock task and rebindList read them by index.
     */
    class PoolState {
        Context context;
        SharedPreferences preferences;
        PoolView poolView;
        LinearLayout listContainer;
        StockTagAlertDialog alertDialog;
        PoolManager dataService;
        PoolAdapter daySessionAdapter;
        PoolAdapter secondAdapter;
        PoolAdapter thirdAdapter;
        List<ItemStockPool> sessionPools2;
        List<BaseLinearLayoutManager> linearLayoutManagers = new ArrayList<>();
        List<BaseGridLayoutManager> gridLayoutManagers = new ArrayList<>();
        List<BaseRecyclerView> recyclerViews = new ArrayList<>();
        List<RelativeLayout> emptyLayouts = new ArrayList<>();
        List<TextView> countLabels = new ArrayList<>();
        List<ImageView> iconViews = new ArrayList<>();
        List<List<View>> rowViews = new ArrayList<>();
        /**
         * daySlot0–2Pools and currentPools are what is shown; the rest keep each session's latest
         * lists so setDaySession can switch without waiting for new messages. Each stays null
         * until its topic delivers.
         */
        List<ItemStockPool> daySlot0Pools = null,
                daySlot1Pools = null,
                daySlot2Pools = null,
                dayHistoryPools = null,
                nightSlot0Pools = null,
                nightSlot1Pools = null,
                nightSlot2Pools = null,
                dayFilteredPools = null,
                nightFilteredPools = null,
                currentPools,
                cachedPools;
        String[] sessionLabels = new String[]{"早盤 - 快手傑克", "盤中 - 衝浪高手", "尾盤 - 九尾妖狐"};
        String[] sessionDescriptions = new String[]{
                "動能開始成長\n價格逐漸攀升\n技術指標強勢^^^空方動能漸增\n股價短線轉空\n技術指標走弱",
                "動能明顯放大\n價格持續推升\n技術指標強勢^^^空方動能加溫\n股價空方攻擊\n技術指標續弱",
                "技術指標強勢\n成交動能放大\n股價持續推升\n尾盤強度漸增^^^空方動能強大\n技術指標強空\n停損賣壓出籠\n股價弱到不行"};
        boolean favouritesLoaded = false;
        /**
         * Shows the description for the tag's name: its index among StaticTables.peoNameById
         * values picks a sessionDescriptions entry, so only indexes 0–2 are usable; untagged views
         * and unknown names do nothing.
         */
        View.OnClickListener tagClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() == null) return;

                String peo = v.getTag().toString();
                int option = StaticTables.peoNameById.indexOfValue(peo);
                if (option > -1) {
                    DialogHelper d = new DialogHelper();
                    // Descriptions hold the day text before "^^^" and the night text after it.
                    d.showConfirm(
                            state.context,
                            state.context.getString(R.string.alert_button_ok),
                            null,
                            null,
                            null,
                            "\n" + sessionDescriptions[option].split("\\^\\^\\^")[!daySession ? 1 : 0] + "\n"
                    );
                }
            }
        };
        /**
         * Opens ActivityShow with the view's tag as page id and the session as category, "0" by
         * day and "1" at night.
         */
        View.OnClickListener pageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() == null) return;

                Intent intent = new Intent(context, ActivityShow.class);
                intent.putExtra("page_id", String.valueOf(v.getTag()));
                intent.putExtra("page_category", daySession ? "0" : "1");
                context.startActivity(intent);
            }
        };
        /**
         * Built by the pool store in initialize for Pool321.
         */
        ThrottledClickListener warnClickListener;
        /**
         * Clicks within 1500 ms are throttled. The clicked view's index in iconViews is the slot
         * passed to showPoolSelector, and nothing happens until favourites are loaded.
         */
        ThrottledClickListener addPoolClickListener = new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View v) {
                new AnalyticsReporter(state.context).sendEvent("click", "poolAddpool", "加入股池標的", "");

                if (state.favouritesLoaded) {
                    int position = state.iconViews.indexOf(v);
                    if (position > -1) showPoolSelector(position);
                }
            }
        };

        /**
         * Opens stock info with the three tags set on the row in onBindViewHolder: name and
         * number, position, and the adapter's JSON list.
         */
        ThrottledClickListener itemClickListener = new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View v) {
                Intent intent = new Intent(state.context, ActivityStockInfo.class);
                intent.putExtra("Stock_Info", String.valueOf(v.getTag(R.id.pool_stock_info)));
                intent.putExtra("page_id", String.valueOf(v.getTag(R.id.pool_stock_position)));
                intent.putExtra("page_category", String.valueOf(v.getTag(R.id.pool_group_info)));
                state.context.startActivity(intent);
            }
        };
    }

    /**
     * Switches session: the visible lists are taken from the stored lists of the new session, the
     * socket is reconnected, which also resubscribes that session's topics, and all three slots
     * are rebound. Setting the session already shown does nothing.
     */
    public void setDaySession(Boolean isDaySession) {
        if (this.daySession == isDaySession) return;

        this.daySession = isDaySession;
        state.daySlot0Pools = this.daySession ? state.dayHistoryPools : state.nightSlot0Pools;
        state.daySlot1Pools = this.daySession ? state.dayFilteredPools : state.nightSlot1Pools;
        state.daySlot2Pools = this.daySession ? state.nightFilteredPools : state.nightSlot2Pools;
        state.currentPools = this.daySession ? state.cachedPools : state.sessionPools2;
        if (socketClient != null) {
            socketClient.close();
        }
        connectSocket();
        refreshPool(0);
        refreshPool(1);
        refreshPool(2);
    }

    /**
     * Each setter keeps the other two settings and goes through applyFilters, which rebinds every
     * slot.
     */
    public void setFilterFlags(int filterFlags) {
        this.applyFilters(this.viewMode, filterFlags, this.priceFilter);
    }

    public void setPriceFilter(PriceRange priceFilter) {
        this.applyFilters(this.viewMode, this.filterFlags, priceFilter);
    }

    public void setViewMode(int viewMode) {
        this.applyFilters(viewMode, this.filterFlags, this.priceFilter);
    }

    /**
     * Opens the tag dialog with the distinct "number name" entries of a list that pass
     * matchesFilter, in first-seen order. Positions 0–2 choose a slot, any other position uses
     * currentPools, and an empty or missing result shows a no-match message instead.
     */
    public void showPoolSelector(int position) {
        List<ItemStockPool> pools = state.currentPools;
        switch (position) {
            case 0:
                pools = state.daySlot0Pools;
                break;
            case 1:
                pools = state.daySlot1Pools;
                break;
            case 2:
                pools = state.daySlot2Pools;
                break;
        }

        if (pools != null) {
            List<String> stockNoList = new ArrayList<>();
            for (ItemStockPool pool : pools) {
                if (matchesFilter(pool)) {
                    String stockNo = pool.stockNo + " " + pool.stockName;
                    if (!stockNoList.contains(stockNo))
                        stockNoList.add(stockNo);
                }
            }
            if (stockNoList.size() > 0) {
                state.alertDialog.setTags(stockNoList);
                state.alertDialog.show();
                return;
            }
        }

        DialogHelper d = new DialogHelper();
        d.showConfirm(
                state.context,
                state.context.getString(R.string.alert_button_ok),
                null,
                null,
                null,
                "沒有符合的標的"
        );
    }

    public boolean isDaySession() {
        return this.daySession;
    }

    public int getFilterFlags() {
        return this.filterFlags;
    }

    public PriceRange getPriceFilter() {
        return this.priceFilter;
    }

    /**
     * Call once before anything else: creates PoolState, builds the row views through
     * PoolRowBuilder, gets the pool store and its warning listener, starts the clock and fetches
     * favourites when a member token exists.
     */
    public void initialize(Context context, PoolView poolView) {
        state = new PoolState();
        state.context = context;
        state.preferences = AppApplication.preferences;
        state.poolView = poolView;
        state.alertDialog = new StockTagAlertDialog(state.context, R.style.dialogStyle);
        state.alertDialog.initViews();

        poolHelper = new PoolRowBuilder();
        poolHelper.buildPoolList(state);
        state.dataService = StockPoolService.getInstance().getPoolStore();
        state.warnClickListener = state.dataService.createClickListener(PoolManager.PoolType.Pool321);

        // Draw date & time information
        handler.postDelayed(clockTask, 1000);


        // An empty token skips the favourites fetch, so favouritesLoaded stays false and the
        // add-to-pool icon does nothing.
        String ucode = LearnerUtils.getMemberTokenOrLogin(state.context);
        if (!"".equals(ucode)) {
            LearnerUtils.fetchFavouritePools(state.context, ucode, (memberToken, api) -> loadFavourites(memberToken, api));
        }

        onAttachedHook();
    }

    /**
     * Returns the history list of the session on screen, which can be null.
     */
    public List<ItemStockPool> getPoolList() {
        return state.currentPools;
    }

    /**
     * Replaces all topic subscriptions with the four topics of the current session, three slot
     * lists and one history list; the previous set is disposed first so the other session's
     * callbacks stop.
     */
    public void subscribeTopics() {
        if (subscriptions != null) {
            subscriptions.dispose();
        }
        subscriptions = new io.reactivex.disposables.CompositeDisposable();

        try {
            // Day topics feed the day fields through the onPool handlers; night uses the shortPool
            // topics and onShort handlers.
            if (daySession) {
                subscriptions.addAll(
                        StockPoolService.getInstance().subscribePool("/topic/pool.1").subscribe(m -> {
                            onPoolSlot0(m);
                        }),
                        StockPoolService.getInstance().subscribePool("/topic/pool.2").subscribe(m -> {
                            onPoolSlot1(m);
                        }),
                        StockPoolService.getInstance().subscribePool("/topic/pool.3").subscribe(m -> {
                            onPoolSlot2(m);
                        }),
                        StockPoolService.getInstance().subscribePool("/topic/poolHistory").subscribe(m -> {
                            onPoolHistory(m);
                        })
                );
            } else {
                subscriptions.addAll(
                        StockPoolService.getInstance().subscribePool("/topic/shortPool.1").subscribe(m -> {
                            onShortSlot0(m);
                        }),
                        StockPoolService.getInstance().subscribePool("/topic/shortPool.2").subscribe(m -> {
                            onShortSlot1(m);
                        }),
                        StockPoolService.getInstance().subscribePool("/topic/shortPool.3").subscribe(m -> {
                            onShortSlot2(m);
                        }),
                        StockPoolService.getInstance().subscribePool("/topic/shortPoolHistory").subscribe(m -> {
                            onShortHistory(m);
                        })
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a new connection whose listener builds the market data hub on open, then subscribes
     * topics; a failing connection is printed and topics are still subscribed. The old connection
     * is not closed here, so reconnecting callers close it first, as setDaySession does.
     */
    public void connectSocket() {
        // Connect to the real-time data source.
        try {
            socketClient = new SocketConnection(
                    state.context,
                    state.context.getString(R.string.web_socket_domain),
                    null,
                    new PoolSocketListener(this)
            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Subscribe to pre-defined topics.
        subscribeTopics();
    }

    /**
     * Decides whether a pool entry is shown: the price band is checked first, then every bit set
     * in filterFlags must match. Missing quote data makes the entry fail and raises pendingRefresh
     * so the clock task rebinds later.
     */
    public boolean matchesFilter(ItemStockPool pool) {
        ItemSocket socket = findSocket(pool.stockNo);
        int[] rangeBoundaries = null;

        // Bands are half-open (low, high]: 50.0 falls in Low, 50.01 in Mid, and a price of 0 in no
        // band.
        switch (priceFilter) {
            case Low:
                rangeBoundaries = new int[]{0, 50};
                break;
            case Mid:
                rangeBoundaries = new int[]{50, 100};
                break;
            case High:
                rangeBoundaries = new int[]{100, 250};
                break;
            case Super:
                rangeBoundaries = new int[]{250, Integer.MAX_VALUE};
                break;
            case All:
            default:
                rangeBoundaries = null;
        }

        // Without a numeric price a band cannot be checked, so the entry is hidden until the
        // retry.
        if (rangeBoundaries != null) {
            if (socket == null || LearnerUtils.isEmptyValue(socket.price) || !LearnerUtils.isFloat(socket.price)) {
                pendingRefresh = true;
                return false;
            } else {
                float price = Float.valueOf(socket.price);
                if (!(rangeBoundaries[0] < price && price <= rangeBoundaries[1])) {
                    return false;
                }
            }
        }

        // With no filter bits any entry inside the band passes.
        if (this.filterFlags == 0) return true;

        // Collects the bits this entry satisfies; only bits set in filterFlags can be added.
        int matchFilter = 0;

        try {
            // Bit 1: the pool store's entry for the stock has a non-zero kind; a failing lookup
            // leaves the bit unset.
            if ((1 & this.filterFlags) > 0) {
                int status = state.dataService.queryPool(false, pool.stockNo).kind;
                if (status != 0) {
                    matchFilter |= 1;
                }
            }
        } catch (Exception ee) {
        }

        try {
            // Bit 2: the rate without % is above 5 by day or below -5 at night, e.g. "6.2%" passes
            // by day. A missing rate raises pendingRefresh, and the parse that follows throws and
            // is ignored, so the bit stays unset.
            if ((2 & this.filterFlags) > 0) {
                if (socket == null || LearnerUtils.isEmptyValue(socket.rate) || !LearnerUtils.isFloat(socket.rate.replaceAll("%", ""))) {
                    pendingRefresh = true;
                }
                if (daySession && Float.valueOf(socket.rate.replaceAll("%", "")) > 5) {
                    matchFilter |= 2;
                }
                if (!daySession && Float.valueOf(socket.rate.replaceAll("%", "")) < -5) {
                    matchFilter |= 2;
                }
            }
        } catch (Exception ee) {
        }

        try {
            // Bit 4: battery at least 7 by day, or at most 2 but not -1 at night; -1 marks a
            // missing battery value.
            if ((4 & this.filterFlags) > 0) {
                if (socket == null || socket.battery == -1) {
                    pendingRefresh = true;
                }

                if (daySession && socket.battery >= 7) {
                    matchFilter |= 4;
                }
                if (!daySession && socket.battery != -1 && socket.battery <= 2) {
                    matchFilter |= 4;
                }
            }
        } catch (Exception ee) {
        }

        try {
            // Bit 8: battery at least 5 by day, or at most 5 but not -1 at night.
            if ((8 & this.filterFlags) > 0) {
                if (socket == null || socket.battery == -1) {
                    pendingRefresh = true;
                }
                if (daySession && socket.battery >= 5) {
                    matchFilter |= 8;
                }
                if (!daySession && socket.battery != -1 && socket.battery <= 5) {
                    matchFilter |= 8;
                }
            }
        } catch (Exception ee) {
        }

        try {
            // Bit 16: codeTable truncated to 3 with battery at least 7 by day, or to -3 with
            // battery at most 2 (not -1) at night; a NaN codeTable also raises pendingRefresh.
            if ((16 & this.filterFlags) > 0) {
                if (socket == null || socket.battery == -1 || Float.isNaN(socket.codeTable)) {
                    pendingRefresh = true;
                }
                if (daySession && (int) socket.codeTable == 3 && socket.battery >= 7) {
                    matchFilter |= 16;
                }
                if (!daySession && (int) socket.codeTable == -3 && socket.battery != -1 && socket.battery <= 2) {
                    matchFilter |= 16;
                }
            }

        } catch (Exception ee) {
        }
        // All requested bits must match: with filterFlags 6 by day, rate 6% and battery 8 give 6
        // and pass, while battery 6 gives only 2 and fails.
        if (matchFilter != this.filterFlags) return false;
        else return true;
    }
}

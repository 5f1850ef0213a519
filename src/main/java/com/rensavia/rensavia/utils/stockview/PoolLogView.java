/*
 * Shows a stock's activity logs under two tabs: pool and rebot. The pool tab combines four
 * datasets handed in through setters, keeping only entries for the current stockNo. The rebot tab
 * polls two API logs every 10 seconds while it is focused and the view is visible. Both tabs turn
 * their data into a newest-first list of day headers and entries through parseLogs. The single
 * polling subscription stops on a stock change, when the view is hidden, when the pool tab is
 * shown, and on release.
 */
package com.rensavia.rensavia.utils.stockview;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.gson.Gson;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemPoolLog;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.OwlApiFactory;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;


public class PoolLogView extends PoolLogContainer {
    private String stockNo = null;
    /**
     * multiLog, emptyLog, multiData and emptyData are all required before the pool tab shows
     * anything.
     */
    private ItemPoolLog multiLog = null;
    private ItemPoolLog emptyLog = null;
    private ItemPoolLog multiData = null;
    private ItemPoolLog emptyData = null;
    private ItemPoolLog rebotLog = null;
    /**
     * A null value means no polling is running, and showFocusedTab relies on that to start at most
     * one poll.
     */
    private io.reactivex.disposables.Disposable subscription = null;

    public PoolLogView(Context context) {
        super(context);

        // Runs after the container's own private setupLayout, which already created filterBar and
        // contentLayout.
        setupLayout();
    }

    private void setupLayout() {
        contentLayout.setBackgroundResource(R.color.bg_page);

        ArrayList<LogTab> tabs = new ArrayList<LogTab>(Arrays.asList(LogTab.values()));
        // The tabs follow LogTab declaration order, so a focus index equals the tab's ordinal.
        // Index 0, the pool tab, is focused at start.
        this.filterBar.setItems(tabs, (v, position, event, firstPosition) -> this.onTabFocusChanged(v, position, event, firstPosition), 0);
    }

    private void disposeSubscription() {
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
    }

    /**
     * zipArray waits for both fetches and joins their stocks, auto log first and then empty log.
     * After each success, repeatWhen subscribes again 10 seconds later. A failure ends the
     * polling.
     */
    private Flowable<ItemPoolLog> loadCombinedLog() {
        // merge both log sources and poll again every 10 seconds
        return Single
                .zipArray(logs -> {
                            ItemPoolLog result = new ItemPoolLog();
                            result.stocks = new ArrayList<>();
                            for (Object log : logs) {
                                result.stocks.addAll(((ItemPoolLog) log).stocks);
                            }
                            return result;
                        },
                        OwlApiFactory.getInstance().getApi().fetchAutoRebotLog(stockNo),
                        OwlApiFactory.getInstance().getApi().fetchEmptyRebotLog(stockNo)
                )
                .subscribeOn(Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .repeatWhen(s -> s.delay(10, TimeUnit.SECONDS, Schedulers.io()));
    }



    /**
     * Returns the entries newest first, each day preceded by a date header string. Malformed input
     * or an empty stock list gives an empty list.
     */
    public static List<Object> parseLogs(String check) {
        List<Object> logs = new ArrayList<>();
        try {
            SimpleDateFormat sfdsfdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ItemPoolLog stocklogs = new Gson().fromJson(check, ItemPoolLog.class);
            if (stocklogs != null && !LearnerUtils.isEmptyValue(stocklogs.stocks)) {
                // Sorts oldest first by the "yyyy-MM-dd HH:mm:ss" time. A pair that fails to parse
                // compares as equal.
                Collections.sort(stocklogs.stocks, new Comparator<ItemPoolLog.ItemData>() {
                    @Override
                    public int compare(ItemPoolLog.ItemData o1, ItemPoolLog.ItemData o2) {
                        try {
                            return (sfdsfdf.parse(o1.time).compareTo(sfdsfdf.parse(o2.time)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                });
                // Counts per day how many entries of each spread type have appeared: index 1 for
                // spreadType "1", index 0 for everything else.
                int[] times = new int[2];
                String date = null;
                for (ItemPoolLog.ItemData itemData : stocklogs.stocks) {
                    try {
                        String[] parts = itemData.time.split(" ");
                        itemData.yyyyMMdd = parts[0];
                        itemData.hhmmss = parts[1];
                    } catch (Exception e) {
                    }
                    if (date == null) {
                        date = itemData.yyyyMMdd;
                    }
                    // a date header is added when the day changes and the touch counters restart
                    if (!date.equals(itemData.yyyyMMdd)) {
                        times[0] = 0;
                        times[1] = 0;
                        logs.add(date);
                        date = itemData.yyyyMMdd;
                    }
                    int spreadType = "1".equals(itemData.spreadType) ? 1 : 0;
                    ++times[spreadType];
                    // Example: day1 has A (type 1) then B (type 0), and day2 has C (type 1). The
                    // list is built as A(1), B(1), "day1", C(1), "day2" and then reversed to
                    // "day2", C, "day1", B, A.
                    itemData.touchNum = times[spreadType];
                    logs.add(itemData);
                }
                // Closes the last day, which the day-change check never reaches.
                logs.add(stocklogs.stocks.get(stocklogs.stocks.size() - 1).yyyyMMdd);
                Collections.reverse(logs);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return logs;
    }

    private void onTabFocusChanged(TextView v, int position, MotionEvent event, int firstPosition) {
        if (filterBar.getFocusIndex() == position) {
            return;
        }

        filterBar.setFocusIndex(position);
        showFocusedTab();
    }

    private void onRebotLogLoaded(ItemPoolLog logData) {
        this.setRebotLogData(logData);
        this.refreshRebotIfFocused();
    }

    private void refreshPoolList() {
        // Any missing dataset clears the list rather than showing a partial pool.
        if (emptyLog == null || multiLog == null || multiData == null || emptyData == null) {
            listData = null;
        } else {
            ItemPoolLog fullLog = new ItemPoolLog();
            fullLog.stocks = new ArrayList<>();
            fullLog.stocks.addAll(multiLog.stocks);
            fullLog.stocks.addAll(emptyLog.stocks);

            // The JSON round trip hands parseLogs fresh objects, so its sorting and touchNum
            // writes do not alter the stored logs.
            List<Object> logs = parseLogs(new Gson().toJson(fullLog));

            ItemPoolLog spreadData = new ItemPoolLog();
            spreadData.stocks = new ArrayList<>();
            // Keeps only the spread items for the current stockNo; the full logs above are not
            // filtered this way.
            for (ItemPoolLog.ItemData stockItem : multiData.stocks) {
                if (stockItem.stockNo.equals(stockNo)) {
                    spreadData.stocks.add(stockItem);
                }
            }
            for (ItemPoolLog.ItemData stockItem : emptyData.stocks) {
                if (stockItem.stockNo.equals(stockNo)) {
                    spreadData.stocks.add(stockItem);
                }
            }
            List<Object> spreadLogs = parseLogs(new Gson().toJson(spreadData));
            if (!LearnerUtils.isEmptyValue(spreadLogs)) {
                String lastDate = LearnerUtils.isEmptyValue(logs).booleanValue() ? "" : String.valueOf(logs.get(0));
                // Prepends the spread entries only when their newest day header differs from the
                // log list's newest header. When both start with the same day, the spread entries
                // are left out.
                if (!String.valueOf(spreadLogs.get(0)).equals(lastDate)) {
                    logs.addAll(0, spreadLogs);
                }
            }
            listData = poolLogAdapter.new PoolLogAdapter(logs);
        }
        this.logList.setAdapterKeepingPosition(this.listData, true, false);
        this.logList.postInvalidate();
    }

    private void refreshRebotList() {
        if (rebotLog == null) {
            listData = null;
        } else {
            List<Object> logs = parseLogs(new Gson().toJson(rebotLog));
            listData = poolLogAdapter.new PoolLogAdapter(logs);
        }
        this.logList.setAdapterKeepingPosition(this.listData, true, false);
        this.logList.postInvalidate();
    }

    private void refreshPoolIfFocused() {
        if (filterBar.getFocusIndex() != LogTab.pool.ordinal()) {
            return;
        }

        // Posting defers the rebuild to the list's message queue on the UI thread.
        this.logList.post(() -> refreshPoolList());
    }

    private void refreshRebotIfFocused() {
        if (filterBar.getFocusIndex() != LogTab.rebot.ordinal()) {
            return;
        }

        this.logList.post(() -> refreshRebotList());
    }

    public void release() {
        this.disposeSubscription();
    }

    public void refresh() {
        this.showFocusedTab();
    }

    public void setPoolEmptyData(ItemPoolLog data) {
        this.emptyData = data;
    }

    public void setPoolEmptyLogData(ItemPoolLog data) {
        this.emptyLog = data;
    }

    public void setPoolMultiData(ItemPoolLog data) {
        this.multiData = data;
    }

    public void setPoolMultiLogData(ItemPoolLog data) {
        this.multiLog = data;
    }

    public void setRebotLogData(ItemPoolLog data) {
        this.rebotLog = data;
    }

    /**
     * Drops the cached rebot log and stops polling. Pool data is kept, and nothing reloads until
     * refresh or a tab change.
     */
    public void setStockNo(String stockNo) {
        this.stockNo = stockNo;

        this.rebotLog = null;
        disposeSubscription();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Any state other than VISIBLE stops polling. Becoming visible again does not restart it.
        if (visibility != VISIBLE) {
            disposeSubscription();
        }
    }

    public void showFocusedTab() {
        LogTab target = LogTab.values()[filterBar.getFocusIndex()];
        switch (target) {
            case pool:
                // Leaving the rebot tab stops the network polling.
                disposeSubscription();
                this.refreshPoolIfFocused();
                break;
            case rebot:
                // While hidden, the rebot tab neither redraws nor starts polling.
                if (this.getVisibility() != VISIBLE) {
                    return;
                }
                // Shows the cached rebot log right away, before the first poll result arrives.
                this.refreshRebotIfFocused();

                if (this.subscription == null) {
                    this.subscription = this
                            .loadCombinedLog()
                            .subscribe(this::onRebotLogLoaded);
                }
                break;
        }
    }

    /**
     * Declaration order fixes tab positions, and the labels are the texts RecordFilterBar puts on
     * each tab.
     */
    enum LogTab {
        pool("股池"),
        rebot("實境秀");

        public String label;

        LogTab(String label) {
            this.label = label;
        }
    }
}

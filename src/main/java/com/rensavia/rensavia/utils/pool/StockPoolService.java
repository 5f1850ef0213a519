/*
 * Singleton client for stock-pool topics. Each update on a pool topic is parsed into a list of
 * pool items, which is compared with the previous list cached for that topic to flag new entries,
 * tagged with repeat counts, and sorted newest first. The merge methods combine several pool
 * streams into one deduplicated list of stock numbers. getInstance creates the service lazily and
 * schedules forced reconnects at two times of day.
 */
package com.rensavia.rensavia.utils.pool;

import android.content.Context;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemStockPool;
import com.rensavia.rensavia.domain.RFPoolStocks;
import com.rensavia.rensavia.domain.StockItem;
import com.rensavia.rensavia.object.pool.PoolManager;
import com.rensavia.rensavia.utils.DelayedTaskScheduler;
import com.rensavia.rensavia.utils.LearnerUtils;

import app.core.network.socket.client.model.Request;
import app.socket.ConnectionManager;

import io.reactivex.Flowable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StockPoolService extends ConnectionManager {
    private static StockPoolService instance;
    /**
     * Holds the last item list per topic; fetchStocks reads the previous list before storing the
     * new one.
     */
    private final Map<String, List<ItemStockPool>> poolCache;
    SimpleDateFormat dateFormat;

    private StockPoolService(Context context) {
        super(context, context.getString(R.string.web_claud_domain));
        DelayedTaskScheduler delayedTaskScheduler = new DelayedTaskScheduler();
        this.poolCache = new ConcurrentHashMap();
        // The pattern uses kk, the 1–24 hour field, and parseTime relies on it.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
    }

    /**
     * Returns 0 when the timestamp cannot be parsed, null included, so such items compare as the
     * oldest.
     */
    private long parseTime(String timestamp) {
        try {
            return this.dateFormat.parse(timestamp).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Turns one pool message into a sorted list of pool items, setting isNew and tag on each item;
     * on any exception it returns the list as built so far, empty if parsing failed.
     */
    private List fetchStocks(String topic, Request message) {
        List<ItemStockPool> pools = new ArrayList();
        try {
            RFPoolStocks rfPoolStocks = (RFPoolStocks) new Gson().fromJson(message.getBody(), RFPoolStocks.class);
            List<ItemStockPool> oldPools = (List) poolCache.get(topic);
            if (rfPoolStocks != null) {
                pools = rfPoolStocks.stocks;
            }
            // The cached object is the same list that is sorted below, so the next call sees it
            // newest first, and oldPools.get(0) is the latest earlier time.
            poolCache.put(topic, pools);
            // No earlier list gives Long.MAX_VALUE, so nothing on a first snapshot is new; an
            // empty earlier list gives 0, so every parseable time counts as new.
            long latestTime = oldPools == null ? Long.MAX_VALUE : oldPools.size() == 0 ? 0 : parseTime(oldPools.get(0).time);
            for (ItemStockPool pool : rfPoolStocks.stocks) {
                long poolTime = parseTime(pool.time);
                if (poolTime > latestTime) {
                    pool.isNew = true;
                } else if (poolTime == latestTime) {
                    for (ItemStockPool old : oldPools) {
                        if (pool.stockNo.equals(old.stockNo) && pool.time.equals(old.time)) {
                            pool.isNew = old.isNew;
                        }
                    }
                }
                // Walking from the end, tag counts how often a stock number occurs at or after its
                // index, so for [A, B, A] the tags are 2, 1, 1.
                List<String> stockNos = new ArrayList();
                for (int i = pools.size() - 1; i >= 0; i--) {
                    ItemStockPool item = pools.get(i);
                    stockNos.add(item.stockNo);
                    item.tag = Collections.frequency(stockNos, item.stockNo);
                }
            }
            sortPools(pools);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pools;
    }

    /**
     * Orders by time string, newest first; equal or missing times fall back to ascending numeric
     * stock number.
     */
    private synchronized void sortPools(List<ItemStockPool> pools) {
        Collections.sort(pools, new Comparator<ItemStockPool>() {
            @Override
            public int compare(ItemStockPool pool1, ItemStockPool pool2) {
                try {
                    // Missing or equal times fall back to ordering by numeric stock number
                    if (pool1.time == null || pool2.time == null || pool1.time.equals("") || pool2.time.equals("")
                            || pool1.time.equals(pool2.time)) {
                        // Non-numeric stock numbers get Integer.MAX_VALUE, so they sort after
                        // numeric ones; "7" comes before "12".
                        Integer stockNo1 = LearnerUtils.isInteger(pool1.stockNo) ? Integer.valueOf(pool1.stockNo) : Integer.MAX_VALUE;
                        Integer stockNo2 = LearnerUtils.isInteger(pool2.stockNo) ? Integer.valueOf(pool2.stockNo) : Integer.MAX_VALUE;
                        return stockNo1.compareTo(stockNo2);
                    }
                } catch (Exception e) {
                }
                try {
                    // Reversed operands give descending order; the comparison works on the strings
                    // only because the fixed-width pattern makes them sort like times.
                    return pool2.time.compareTo(pool1.time);
                } catch (Exception e2) {
                    return 0;
                }
            }
        });
    }

    public PoolManager getPoolStore() {
        return PoolManager.getInstance(this.context);
    }

    @SuppressWarnings("unchecked")
    public Flowable<List<String>> mergeStockNos(Flowable<List<ItemStockPool>>... pools) {
        // combineLatest emits only after every source has emitted once, then again on each update,
        // using each source's latest list.
        return Flowable.combineLatest(new io.reactivex.functions.Function<Object[], List<String>>() {
            @Override
            public List<String> apply(Object[] pool) {
                List<String> stockNos = new CopyOnWriteArrayList();
                for (Object itemPool : pool) {
                    for (Object poolItem : (List) itemPool) {
                        StockItem item = (ItemStockPool) poolItem;
                        // Keeps the first occurrence in source order, so [1, 2] and [2, 3] merge
                        // to [1, 2, 3].
                        if (!stockNos.contains(item.stockNo)) {
                            stockNos.add(item.stockNo);
                        }
                    }
                }
                return stockNos;
            }
        }, pools);
    }

    /**
     * Each Request on the topic is mapped through fetchStocks into a sorted item list.
     */
    public Flowable<List<ItemStockPool>> subscribePool(final String topic) {
        return request(topic, new io.reactivex.functions.Function() {
            @Override
            public Object apply(Object v) {
                return fetchStocks(topic, (Request) v);
            }
        });
    }

    /**
     * Emits the topic's Request objects unchanged through PassThroughFunction.
     */
    public Flowable<Request> subscribeRaw(String topic) {
        PassThroughFunction passThroughFunction = PassThroughFunction.INSTANCE;
        return request(topic, passThroughFunction);
    }

    @Override
    protected void onConnected() {
        super.sendMessages(null);
    }

    @Override
    protected int getHeartbeatTimeout() {
        return 10000;
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public <T> Flowable<T> request(String topic, io.reactivex.functions.Function<Request, T> mapper) {
        return super.request(topic, mapper);
    }

    @SuppressWarnings("unchecked")
    public Flowable<List<String>> getShortPoolStockNos() {
        return mergeStockNos(subscribePool("/topic/shortPool.1"), subscribePool("/topic/shortPool.2"), subscribePool("/topic/shortPool.3"));
    }

    @SuppressWarnings("unchecked")
    public Flowable<List<String>> getPoolStockNos() {
        return mergeStockNos(subscribePool("/topic/pool.1"), subscribePool("/topic/pool.2"), subscribePool("/topic/pool.3"));
    }

    /**
     * The first call builds the service with the application context and schedules the two daily
     * reconnect tasks; later calls return the same instance.
     */
    public static synchronized StockPoolService getInstance() {
        StockPoolService stockPoolService;
        synchronized (StockPoolService.class) {
            if (instance == null) {
                instance = new StockPoolService(AppApplication.instance);
                final DelayedTaskScheduler scheduler = new DelayedTaskScheduler();
                // Each task calls reconnect and then posts itself again with the same time-of-day
                // arguments, so it repeats every day.
                scheduler.postAtTimeOfDay(new Runnable() {
                    @Override
                    public void run() {
                        instance.client.reconnect();
                        scheduler.postAtTimeOfDay(this, 8, 31, 0);
                    }
                }, 8, 31, 0);
                scheduler.postAtTimeOfDay(new Runnable() {
                    @Override
                    public void run() {
                        instance.client.reconnect();
                        scheduler.postAtTimeOfDay(this, 8, 55, 0);
                    }
                }, 8, 55, 0);
            }
            stockPoolService = instance;
        }
        return stockPoolService;
    }
}

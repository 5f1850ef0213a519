/*
 * Keeps, per stock number, the lists of warning texts pushed on four socket topics and answers
 * lookups from views. Each message is parsed by loadPool into a fresh PoolData for its
 * [kind][open] slot: "pool1" to "pool3" are merged into one map in pools, and "pool4" is kept
 * apart in pool4Pools. Listeners are then told on the main thread. Lookups go from getWarnings or
 * getWarningIcon through getPoolResult to queryPool, which reads the four slots of one array and
 * picks whichever of the star or shut list is longer. The single instance subscribes in its
 * constructor, so a slot stays null until the first message for its topic arrives.
 */
package com.rensavia.rensavia.object.pool;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.pool.StockPoolService;

import app.core.network.socket.client.model.Request;
import app.ui.DialogHelper;

import app.ui.core.json.JsonArrayReader;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PoolManager {
    /**
     * Selects which arrays getPoolResult reads: Pool4 reads only pool4Pools, Pool321 reads only
     * pools, and Pool3214 reads pools with pool4Pools as a fallback.
     */
    public enum PoolType{
        Pool4,
        Pool321,
        Pool3214
    }
    private static PoolManager instance = null;
    // Indexed by [kind][open]; merged from "pool1".."pool3"
    private PoolData[][] pools = new PoolData[2][2];
    // Indexed by [kind][open]; taken from "pool4"
    private PoolData[][] pool4Pools = new PoolData[2][2];
    /**
     * Used to move listener notification from the subscription callback onto the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * addListener rejects duplicates, and notifyListeners walks this list on the main thread.
     */
    private List<PoolListener> listeners = new ArrayList<>();

    /**
     * Lazily creates the one instance. The context is only handed to the subscribe methods, which
     * do not use it, and a later caller's context is ignored.
     */
    public static synchronized PoolManager getInstance(Context context) {
        if (instance == null) {
            instance = new PoolManager(context);
        }
        return instance;
    }

    private PoolManager(Context context) {
        subscribeWarnings(context);
        subscribeShortWarnings(context);
    }

    public void addListener(PoolListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Turns the 0/1 slot indexes into booleans, so kind 1 arrives as star=true and open 1 arrives
     * as kd=true.
     */
    private void notifyListeners(int kind, int open) {
        for (PoolListener listener : listeners) {
            listener.onPoolChanged(kind == 1, open == 1);
        }
    }

    public void removeListener(PoolListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Each topic handler fills one slot: shortWarning fills [0][0], turnShortWarning [0][1],
     * warning [1][0] and turnWarning [1][1].
     */
    private void onShortWarning(Request warning) {
        loadPool(warning, 0, 0);
    }

    private void onTurnShortWarning(Request warning) {
        loadPool(warning, 0, 1);
    }

    private void onWarning(Request warning) {
        loadPool(warning, 1, 0);
    }

    private void onTurnWarning(Request warning) {
        loadPool(warning, 1, 1);
    }

    /**
     * A kind of 1 means the items are the star list and 0 means the shut list. A kind of -1,
     * paired with an empty list, means neither list was longer.
     */
    public class PoolResult {
        public int kind = -1;
        public List<String> items;

        public PoolResult(int kind, List<String> items) {
            this.kind = kind;
            this.items = items;
        }
    }

    /**
     * Maps a warning count of 1 to 5 to the shut icon with the same number. Any other count,
     * including 0 or more than 5, gives 0.
     */
    public static int getShutIcon(int which) {
        switch (which) {
            case 1:
                return R.mipmap.ico_info_shut_1;
            case 2:
                return R.mipmap.ico_info_shut_2;
            case 3:
                return R.mipmap.ico_info_shut_3;
            case 4:
                return R.mipmap.ico_info_shut_4;
            case 5:
                return R.mipmap.ico_info_shut_5;
        }
        return 0;
    }

    /**
     * Maps counts 1 to 5 to star icons 4, 3, 5, 2 and 1 in that order, so 3 warnings show
     * ico_info_star_5. Other counts give 0.
     */
    public static int getStarIcon(int which) {
        switch (which) {
            case 1:
                return R.mipmap.ico_info_star_4;
            case 2:
                return R.mipmap.ico_info_star_3;
            case 3:
                return R.mipmap.ico_info_star_5;
            case 4:
                return R.mipmap.ico_info_star_2;
            case 5:
                return R.mipmap.ico_info_star_1;
        }
        return 0;
    }

    /**
     * Adds one JSON array of stockNo/data objects into pool, creating the pool when it is null,
     * and returns it so several arrays can be chained into one map. A non-empty data list replaces
     * any entry for that stock, and an empty one removes it, so a later array can clear what an
     * earlier one set. Entries with an empty stockNo are skipped. A malformed entry is logged and
     * skipped without stopping the rest.
     */
    private PoolData parsePool(PoolData pool, JSONArray list) {
        if (pool == null) {
            pool = new PoolData();
        }
        if (list != null) {
            JsonArrayReader reader = new JsonArrayReader();
            for (int i = 0; i < list.length(); i++) {
                try {
                    JSONObject data = list.getJSONObject(i);
                    String json = reader.getValue(data, "data").toString();
                    // The data value is turned back into JSON text and read by Gson as a raw
                    // ArrayList.
                    List<String> pooldata = new Gson().fromJson(json, ArrayList.class);
                    String stockNo = reader.getString(data, "stockNo");
                    if (!LearnerUtils.isEmptyValue(stockNo)) {
                        if (!LearnerUtils.isEmptyValue(pooldata)) {
                            pool.stocks.put(stockNo, pooldata);
                        } else {
                            pool.stocks.remove(stockNo);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return pool;
    }

    /**
     * Builds fresh maps for the slot instead of updating the old ones, so each message fully
     * replaces that slot's earlier contents. Example: if pool1 sets stock A and pool2 gives A an
     * empty list, A ends up absent from pools[kind][open].
     */
    private void loadPool(Request warning, int kind, int open) {
        try {
            PoolData pool = new PoolData();
            JsonArrayReader reader = new JsonArrayReader();
            // If the payload is not valid JSON, the exception is caught below and neither the
            // slots nor the listeners are touched.
            JSONObject data = new JSONObject(warning.d());
            for (int i = 1; i <= 4; i++) {
                // pool4 is stored in its own array as soon as it is parsed. Pools 1 to 3 share one
                // PoolData, which is stored after the loop.
                if (i == 4) {
                    PoolData pool4 = new PoolData();
                    JSONArray list = reader.getValue(data, "pool" + i);
                    pool4 = parsePool(pool4, list);
                    pool4Pools[kind][open] = pool4;
                } else if (i < 4) {
                    JSONArray list = reader.getValue(data, "pool" + i);
                    pool = parsePool(pool, list);
                }
            }

            pools[kind][open] = pool;

            //通知listener
            mainHandler.post(() -> {
                notifyListeners(kind, open);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps a stock number to its list of warning texts.
     */
    class PoolData {
        public Map<String, List<String>> stocks = new HashMap<>();
    }

    /**
     * Builds a click handler, throttled with 500 through ThrottledClickListener, that reads the
     * stock number from the clicked view's tag. It shows that stock's warnings for the given pool
     * type in a confirm dialog on the top activity, and shows nothing when there are none.
     */
    public ThrottledClickListener createClickListener(final PoolType type) {
        return new ThrottledClickListener(500) {
            @Override
            public void onDebouncedClick(View view) {
                try {
                    // A view without a tag yields the string "null", which is then looked up like
                    // any other stock number.
                    String stockNo = String.valueOf(view.getTag());
                    List<String> items = getWarnings(type, stockNo);
                    if (!LearnerUtils.isEmptyValue(items)) {
                        // The message starts with a newline and puts each item on its own line, so
                        // items A and B give newline, A, newline, B, newline.
                        String msg = "\n";
                        for (String item : items) {
                            msg = msg + item + "\n";
                        }
                        DialogHelper dialog = new DialogHelper();
                        dialog.showConfirm(
                                AppApplication.getTopActivity(),
                                AppApplication.getTopActivity().getString(R.string.alert_button_ok),
                                null,
                                null,
                                null,
                                msg
                        );
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    /**
     * Returns the list of whichever side is longer, or an empty list when neither side is longer.
     */
    public List<String> getWarnings(PoolType poolType, String stockNo) {
        PoolResult result = getPoolResult(poolType, stockNo);
        return result.items;
    }

    /**
     * Picks the icon set by result kind and the icon by list size, and returns 0 for kind -1.
     * Example: 2 shut warnings against 1 star warning give getShutIcon(2).
     */
    public int getWarningIcon(PoolType poolType, String stockNo) {
        int resId = 0;
        PoolResult result = getPoolResult(poolType, stockNo);
        switch (result.kind) {
            case 0:
                resId = PoolManager.getShutIcon(result.items.size());
                break;
            case 1:
                resId = PoolManager.getStarIcon(result.items.size());
                break;
        }
        return resId;
    }

    /**
     * For Pool3214, pool4 data is consulted only when the merged pools give kind -1, and that
     * includes a tie between equal non-empty lists.
     */
    public PoolResult getPoolResult(PoolType poolType, String stockNo) {
        PoolResult result;
        switch (poolType) {
            case Pool4:
                result = queryPool(true, stockNo);
                break;
            case Pool3214:
                result = queryPool(false, stockNo);
                if (result.kind == -1) {
                    result = queryPool(true, stockNo);
                }
                break;
            default:
                result = queryPool(false, stockNo);
                break;
        }
        return result;
    }

    /**
     * When flag is true the lookup uses pool4Pools, otherwise pools.
     */
    public PoolResult queryPool(boolean flag, String stockNo) {
        List<String> star = new ArrayList<>();
        List<String> shut = new ArrayList<>();
        PoolData skd = flag ? pool4Pools[1][1] : pools[1][1];
        PoolData kkd = flag ? pool4Pools[0][1] : pools[0][1];
        PoolData skk = flag ? pool4Pools[1][0] : pools[1][0];
        PoolData kkk = flag ? pool4Pools[0][0] : pools[0][0];

        // Star comes from the [*][1] slots and shut from the [*][0] slots. Within each pair the
        // kind-1 slot is checked second, so its list wins when both slots hold the stock.
        if (kkd != null) {
            if (kkd.stocks.containsKey(stockNo)) {
                star = kkd.stocks.get(stockNo);
            }
        }

        if (skd != null) {
            if (skd.stocks.containsKey(stockNo)) {
                star = skd.stocks.get(stockNo);
            }
        }

        if (kkk != null) {
            if (kkk.stocks.containsKey(stockNo)) {
                shut = kkk.stocks.get(stockNo);
            }
        }

        if (skk != null) {
            if (skk.stocks.containsKey(stockNo)) {
                shut = skk.stocks.get(stockNo);
            }
        }

        // Integer.compareTo yields 1, 0 or -1 here. Example: a star list of 3 against a shut list
        // of 1 gives 1 and a star result, while 2 against 2 gives 0 and the empty -1 result.
        int f = Integer.valueOf(star.size()).compareTo(shut.size());

        switch (f) {
            case 1:
                return new PoolResult(1, star);
            case -1:
                return new PoolResult(0, shut);
        }
        return new PoolResult(-1, new ArrayList<>());
    }

    /**
     * Subscribes the two kind-1 topics. The constructor does not keep the returned group, and
     * nothing here disposes these subscriptions.
     */
    private CompositeDisposable subscribeWarnings(Context context) {
        CompositeDisposable group = new CompositeDisposable();
        group.addAll(
                StockPoolService.getInstance().subscribeRaw("/topic/warning").subscribe(this::onWarning),
                StockPoolService.getInstance().subscribeRaw("/topic/turnWarning").subscribe(this::onTurnWarning)
        );
        return group;
    }

    /**
     * Does the same as subscribeWarnings for the two kind-0 topics.
     */
    private CompositeDisposable subscribeShortWarnings(Context context) {
        CompositeDisposable group = new CompositeDisposable();
        group.addAll(
                StockPoolService.getInstance().subscribeRaw("/topic/shortWarning").subscribe(this::onShortWarning),
                StockPoolService.getInstance().subscribeRaw("/topic/turnShortWarning").subscribe(this::onTurnShortWarning)
        );
        return group;
    }

    /**
     * star is true for kind-1 slots and kd is true for open-1 slots, as set by notifyListeners.
     */
    public interface PoolListener {
        void onPoolChanged(boolean star, boolean kd);
    }
}

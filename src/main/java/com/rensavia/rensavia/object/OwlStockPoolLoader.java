package com.rensavia.rensavia.object;

import android.content.Context;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemGroupPool;
import com.rensavia.rensavia.domain.ItemStockData;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.OwlApiClient;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.talrevex.graphview.ItemOwlData;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the stocks whose trading the exchange has suspended (the OWL stop-buy table) as a pool
 * list for MultiRecyclerView. The request starts when the loader is made.
 * <p>
 * The model handed to the callback is a List of ItemGroupPool: one group whose stocks are
 * ItemStockData, each carrying the whole table as its information and its own row as its
 * infoPosition, which is what the list's suspended-stock rows read. No rows give an empty list.
 * </p>
 */
public class OwlStockPoolLoader {

    public interface PoolsCallback {
        void onPoolsLoaded(Object model, RequestManager request);
    }

    private Context context;
    private PoolsCallback callback;

    public OwlStockPoolLoader(Context context, PoolsCallback callback) {
        this.context = context;
        this.callback = callback;
        AppApplication.owlAuthManager.getToken(context, token -> fetchPools(token));
    }

    private void fetchPools(String token) {
        OwlApiClient client = new OwlApiClient(context);
        client.sendGet(token, context.getString(R.string.owl_app_stop_buy),
                (result, manager) -> callback.onPoolsLoaded(parsePools(result), manager));
    }

    private List<ItemGroupPool> parsePools(String result) {
        List<ItemGroupPool> pools = new ArrayList<>();
        ItemOwlData data = null;
        try {
            data = new Gson().fromJson(result, ItemOwlData.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (LearnerUtils.isEmptyValue(data) || data.getCount() == 0) {
            return pools;
        }

        ItemGroupPool group = new ItemGroupPool();
        group.groupName = "暫停交易";
        for (int i = 0; i < data.getCount(); i++) {
            ItemStockData stock = new ItemStockData();
            stock.stockNo = data.getSymbol(i);
            stock.stockName = data.getName(i);
            stock.information = result;
            stock.infoPosition = i;
            group.stocks.add(stock);
        }
        pools.add(group);
        return pools;
    }
}

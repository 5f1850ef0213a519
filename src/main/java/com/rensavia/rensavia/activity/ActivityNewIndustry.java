/*
 * Shows the stocks of one industry, chosen by the page id, as a single list sorted by values read
 * from socketManager. onCreate builds the views and, when a member token is found, sends an
 * encrypted request; the response callback stores the parsed stocks in industryStocks and calls
 * updateList. Each onResume opens a socket connection whose opened callback builds a MarketDataHub
 * into socketManager, and starts a background thread that calls updateList again on a timer so the
 * order follows newer socket data. onPause closes the socket, interrupts that thread and disposes
 * the shared battery loader, so pause and resume must stay paired.
 */
package com.rensavia.rensavia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemGroupPool;
import com.rensavia.rensavia.domain.ItemIndustryStock;
import com.rensavia.rensavia.domain.ItemSocket;
import com.rensavia.rensavia.domain.StockItem;
import com.rensavia.rensavia.domain.result.ItemResultIndustry;
import com.rensavia.rensavia.object.Favourite.MultiRecyclerView;
import com.rensavia.rensavia.object.Socket.MarketDataHub;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.object.popup.EmptyStateBuilder;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.rensavia.rensavia.utils.base.BaseActivity2;
import com.rensavia.rensavia.utils.base.SocketConnection;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;

import app.ui.DeviceUtils;
import app.network.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActivityNewIndustry extends BaseActivity2 {
    private MultiRecyclerView recyclerView;
    private RelativeLayout emptyView;
    /**
     * code and title are copied from the base class's pageId and pageName in onCreate; code
     * selects the industry in the request, and title is shown in the title bar and stamped on each
     * StockItem.
     */
    private String code;
    private String title;
    /**
     * Set to null in onPause so the next onResume builds a fresh thread instead of reusing one
     * that was interrupted.
     */
    private Thread refreshThread;

    /**
     * Null until the first response arrives, and the refresh loop checks it before calling
     * updateList; updateList sorts this list in place.
     */
    private List<ItemIndustryStock> industryStocks;

    /**
     * Assigned when a hub is built in onResume's socket listener and null before the first socket
     * opens, so updateList and the comparator test it before use.
     */
    private MarketDataHub socketManager;
    private SocketConnection socketClient;

    /**
     * With these values the first three refreshes wait 2000 ms and every later one waits 6000 ms.
     */
    private int normalDelay = 2000;
    private int refreshCount = 0;
    private int maxNormalRefreshes = 3;
    private int slowDelay = 6000;

    /**
     * Counts each call: calls 1 to 3 return normalDelay and call 4 onward returns slowDelay.
     * Nothing here resets refreshCount, so after a pause and resume the loop keeps the slow delay.
     */
    private int nextRefreshDelay() {
        refreshCount++;
        if (refreshCount > maxNormalRefreshes)
            return slowDelay;

        return normalDelay;
    }

    /**
     * Runs when the industry request succeeds: it parses with the same txid used to build the
     * request, replaces industryStocks, redraws, then hides the dispatcher's progress.
     */
    private RequestDispatcher.ResultListener responseCallback = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String data, RequestManager manager) {
            ApiResponseParser parser = new ApiResponseParser(context, manager);
            industryStocks = parser.parseIndustryStocks(data, context.getString(R.string.api_industry_list3));
            updateList();
            manager.hideProgress();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_industry);

        code = this.pageId;
        title = this.pageName;

        TitleView titleView = findViewById(R.id.industry_new_title_view);
        titleView.setTitle(title);

        // 載入空畫面
        emptyView = findViewById(R.id.industry_new_empty_view);
        // emptyView holds the view from EmptyStateBuilder and stays hidden until updateList finds
        // no stocks.
        emptyView.addView(
            new EmptyStateBuilder().createEmptyView(context, prefs)
        );
        emptyView.setVisibility(View.GONE);

        // 建立產業股長項表
        recyclerView = findViewById(R.id.industry_new_recycler_view);
        recyclerView.setSingleStock(false);
        // socketManager is still null here on a first create; the hub's own opened callback sets
        // the socket again once one exists.
        recyclerView.setSocket(socketManager);

        // 執行異步呼叫
        String memberToken = LearnerUtils.getMemberTokenOrLogin(context);
        // An empty token skips the request, leaving industryStocks null so the refresh loop only
        // sleeps.
        if (!"".equals(memberToken)) {
            this.requestIndustryList(memberToken, code, true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Finishes this page and starts the incoming intent as a new activity, so each new intent
        // gets a fresh onCreate with its own page id and name rather than updating this one in
        // place.
        super.finish();
        super.context.startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (socketClient != null) {
            socketClient.close();
        }

        // Interrupting ends the running thread's loop, so a resume starts a new one.
        if (refreshThread != null) {
            refreshThread.interrupt();
        }
        refreshThread = null;
        // Paired with the refresh call at the end of onResume.
        AppApplication.batteryStockLoader.dispose();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 建立並開啟 socket 連線
        socketClient = new SocketConnection(context, context.getString(R.string.web_socket_domain), null, new SocketConnection.SocketListener() {
            // Hub owned by this listener; openHub replaces it and onClosed stops it.
            private MarketDataHub marketHub;

            private void openHub(SocketClient client) {
                // Stops any hub left from an earlier open before building a new one, so this
                // listener keeps at most one hub running.
                onClosed(null, null);
                if (recyclerView != null) {
                    // The inner listener attaches socketManager to the list on the UI thread once
                    // the hub opens, and disconnects the client when the hub reports closed.
                    marketHub = new MarketDataHub(context, client, new SocketConnection.SocketListener() {
                        @Override
                        public void onOpened(SocketClient client, String caller) {
                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerView.setSocket(socketManager);
                                }
                            });
                        }

                        @Override
                        public void onClosed(SocketConnection connection, String caller) {
                            if (client != null) {
                                client.disconnect();
                            }
                        }
                    });
                    // Published to the activity so updateList's comparator and the list read from
                    // this hub.
                    socketManager = marketHub;
                    marketHub.configureFlags(true, false);
                }
            }

            @Override
            public void onOpened(SocketClient client, String caller) {
                ((Activity) context).runOnUiThread(() -> {
                    openHub(client);
                });
            }

            @Override
            public void onClosed(SocketConnection socketConnection, String caller) {
                if (marketHub != null) {
                    marketHub.stop();
                    marketHub = null;
                }
            }
        });

        // Null on the first resume and after every onPause; otherwise the existing thread object
        // is kept.
        if (refreshThread == null)
            refreshThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Keeps looping while an ActivityNewIndustry is on top and this thread is not
                    // interrupted. Before the first response, it only waits.
                    while (AppApplication.getTopActivity() instanceof ActivityNewIndustry
                            && !Thread.currentThread().isInterrupted()) {
                        // Re-sorting on each tick lets the order follow newer socket values even
                        // without a new response.
                        if (industryStocks != null) {
                            updateList();
                        }

                        try {
                            Thread.sleep(nextRefreshDelay());
                        } catch (InterruptedException e) {
                            // Thread.sleep clears the interrupt flag when it throws, so the loop
                            // condition alone would not see the interrupt from onPause; returning
                            // here is what ends the thread.
                            return;
                        } catch (Exception ignored){ }
                    }
                }
            });

        // Starts the thread only if it isn't already running, so a resume without an earlier pause
        // doesn't start the same loop twice.
        if (!refreshThread.isAlive()) {
            refreshThread.start();
        }

        AppApplication.batteryStockLoader.refresh();
    }

    /**
     * 呼叫WebAPI：取得產業股清單
     * @param memberToken String
     * @param secondId String
     * @param isHomePage Boolean
     */
    private void requestIndustryList(String memberToken, String secondId, Boolean isHomePage) {
        RequestDispatcher dispatcher = new RequestDispatcher(context);
        dispatcher.getManager().setTimeout(1073741823);

        String txid = context.getString(R.string.api_industry_list3);
        LearnerUtils utils = new LearnerUtils();
        ItemResultIndustry item = new ItemResultIndustry();
        // Keep these calls in this order: the checksum is computed afterwards on the same utils
        // instance, and the literal "A" goes through it without being stored in any field.
        item.deviceToken = utils.appendToBuffer(LearnerUtils.getFirebaseToken());
        item.deviceUUID = utils.appendToBuffer(DeviceUtils.getDeviceId(context));
        utils.appendToBuffer("A");
        item.memberToken = utils.appendToBuffer(memberToken);
        item.second_id = utils.appendToBuffer(secondId);
        item.checksum = utils.computeChecksum(txid);

        RequestParams params = new RequestParams();
        // The item is serialized to JSON with Gson and encrypted with txid passed alongside; txid
        // is also sent as its own plain parameter.
        params.add("data", LearnerUtils.encryptAes(new Gson().toJson(item), txid));
        params.add("txid", txid);
        dispatcher.setListener(this.responseCallback);
        // The response reaches responseCallback; isHomePage comes from the caller and is true from
        // onCreate.
        dispatcher.executeRequestAndDismiss(context.getString(R.string.server_domain), params, isHomePage, false, false);
    }

    /**
     * 刷新顯示清單
     */
    private synchronized void updateList() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!LearnerUtils.isEmptyValue(industryStocks)) {
                    if (socketManager != null) {
                        socketManager.clearCalls();
                    }
                    // 對shares做排序
                    try {
                        // Sort order is higher codeTable first, then higher battery, then ids in
                        // natural order. A missing socket, a NaN codeTable or a battery of -1
                        // counts as negative infinity, so such stocks sink below ones with data.
                        // Example: A has codeTable 12.5 and B has NaN, so A goes first; if both
                        // have 12.5, battery 300 comes before battery 100.
                        Collections.sort(industryStocks, new Comparator<ItemIndustryStock>() {
                            @Override
                            public int compare(ItemIndustryStock item1, ItemIndustryStock item2) {
                                ItemSocket socket1 = null;
                                ItemSocket socket2 = null;

                                if (null != socketManager) {
                                    try {
                                        // A failing lookup leaves the socket null, which counts as
                                        // no data rather than stopping the sort.
                                        socket1 = socketManager.getSocket(item1.id);
                                    } catch (Exception ignored) { }
                                    try {
                                        socket2 = socketManager.getSocket(item2.id);
                                    } catch (Exception ignored) { }
                                }

                                Float averagePrice1 = Float.NEGATIVE_INFINITY;
                                if (null != socket1 && !Float.isNaN(socket1.codeTable))
                                    averagePrice1 = socket1.codeTable;

                                Float averagePrice2 = Float.NEGATIVE_INFINITY;
                                if (null != socket2 && !Float.isNaN(socket2.codeTable))
                                    averagePrice2 = socket2.codeTable;

                                Float volume1 = Float.NEGATIVE_INFINITY;
                                if (null != socket1 && (float) socket1.battery != -1)
                                    volume1 = (float) socket1.battery;

                                Float volume2 = Float.NEGATIVE_INFINITY;
                                if (null != socket2 && (float) socket2.battery != -1)
                                    volume2 = (float) socket2.battery;

                                // Float.equals treats two negative infinities as equal, so two
                                // stocks that both lack data fall through to the next key.
                                if(!averagePrice1.equals(averagePrice2)){
                                    return averagePrice2.compareTo(averagePrice1);
                                }

                                if(!volume1.equals(volume2)){
                                    return volume2.compareTo(volume1);
                                }

                                // 最後再用id排序
                                return item1.id.compareTo(item2.id);
                            }
                        });
                    } catch (Exception ignored) { }
                    // 轉換顯示結構
                    List<ItemGroupPool> allShares = new ArrayList<>();
                    // Every stock goes into one group, so the list shows a single section;
                    // setIndustry gets null and the page title.
                    ItemGroupPool allGroup = new ItemGroupPool();
                    for (ItemIndustryStock item : industryStocks) {
                        StockItem share = new StockItem().set(item.id, item.title).setIndustry(null, title);
                        allGroup.stocks.add(share);
                    }
                    allShares.add(allGroup);
                    // 更新list
                    recyclerView.setListData(allShares);
                } else {
                    // Reached when the response held no stocks: the list is hidden and emptyView
                    // is shown.
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}

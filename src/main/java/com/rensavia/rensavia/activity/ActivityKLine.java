/*
 * Shows a K-line chart for one stock and lets the user step through a list of stocks received at
 * launch. onCreate reads the stock number and name, a JSON list of StockItem and a start index,
 * then wires the title, hashtag and KbarDisplayer. onResume calls startUpdates and onPause calls
 * stopUpdates. For symbols that are not market indices, startUpdates chains requestOwlAuth,
 * onLoginTokenReady, the websocket auth loader and connectSocket, and onOpened then sends each
 * price-depth message to the chart's price view on the UI thread. The arrow buttons stop updates,
 * switch stockNo and stockName, and post refreshTask, which calls loadStock to restart everything
 * for the new symbol.
 */
package com.rensavia.rensavia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemOwlAuth;
import com.rensavia.rensavia.domain.ItemPriceDepth;
import com.rensavia.rensavia.domain.ItemStockPrice;
import com.rensavia.rensavia.domain.StockItem;
import com.rensavia.rensavia.object.PoolMarker;
import com.rensavia.rensavia.object.hashtag.HashTag;
import com.rensavia.rensavia.object.stock.KbarDisplayer;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.NullSafeConcurrentMap;
import com.rensavia.rensavia.utils.api.OwlApiClient;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.rensavia.rensavia.utils.base.BaseActivity2;
import com.rensavia.rensavia.utils.base.SocketConnection;
import com.rensavia.rensavia.utils.websocket.client.core.AuthHeader;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketMessage;
import com.talrevex.graphview.ItemOwlData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActivityKLine extends BaseActivity2 implements SocketConnection.SocketListener {
    private String stockNo;
    private String stockName;
    private TitleView titleView;
    private KbarDisplayer kbarDisplayer;
    private List<StockItem> stockItems;
    /**
     * A value of -1 means no index is known yet, so getCurrentIndex searches stockItems by
     * stockNo. The field is set from the launch extra and again by each arrow press.
     */
    private int currentIndex = -1;
    /**
     * Its onChanged callback redraws the title with the bullet for stockNo. It is subscribed in
     * onResume and disposed in onPause.
     */
    private PoolMarker titleRefresher;
    private HashTag hashTag;
    private SocketConnection socketClient;
    private android.os.Handler handler = new android.os.Handler();
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // A post can run after the user has left the screen, so a finishing activity does not
            // reload.
            if (isFinishing()) return;
            loadStock(stockNo, stockName);
        }
    };

    /** Switch views when the user presses prev / next button. */
    private synchronized void showStock(String newStockNo, String newStockName) {
        // Updates stop before the fields change, so the old socket and chart do not keep feeding
        // the new title.
        stopUpdates();
        stockNo = newStockNo;
        stockName = newStockName;
        pageData = stockName + " " + stockNo;
        updateTitle();

        kbarDisplayer.resetStateAsync(false);
        kbarDisplayer.setTrendLoading(false);

        // Removing the pending task first means rapid presses leave only one reload queued, and it
        // is for the latest stock.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 0);
    }

    private int getCurrentIndex() {
        // The cached index is used when set. Otherwise the list is searched without storing the
        // result, and 0 is returned when nothing matches. Example: with stockNo 2317 and items
        // [2330, 2317], the result is 1.
        if (currentIndex != -1) return currentIndex;

        for (int i = 0; i < stockItems.size(); i++) {
            if (stockItems.get(i).stockNo.equals(stockNo)) {
                return i;
            }
        }
        return 0;
    }

    private ThrottledClickListener addStockClick = new ThrottledClickListener(1500) {
        @Override
        public void onDebouncedClick(View v) {
            Intent intent = new Intent(context, ActivityStockAdd.class);
            // The current stock goes to the add screen as "number name" in the Stock_Info extra.
            intent.putExtra("Stock_Info", stockNo + " " + stockName);
            context.startActivity(intent);
        }
    };

    private ThrottledClickListener switchStockClick = new ThrottledClickListener(0) {
        @Override
        public void onDebouncedClick(View v) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The tags "Left" and "Right" are set in onCreate. Each press moves the
                        // index one step, stores it in currentIndex and shows that stock. Example:
                        // with 3 items, index 0 and Left, wrapIndex(-1) gives 2. An empty list or
                        // a null tag ends in the catch.
                        switch (v.getTag().toString()) {
                            case "Left":
                                StockItem item = stockItems.get(currentIndex = wrapIndex(getCurrentIndex() - 1));
                                showStock(item.stockNo, item.stockName);
                                break;
                            case "Right":
                                item = stockItems.get(currentIndex = wrapIndex(getCurrentIndex() + 1));
                                showStock(item.stockNo, item.stockName);
                                break;
                        }
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                    // This runs even after a failed switch, so the arrows stay visible.
                    showNavArrows(getCurrentIndex());
                }
            });
        }
    };

    /**
     * Filled by handleOwlData with a five-slot array for each date. Each load replaces the whole
     * map.
     */
    public Map<String, Integer[]> owlPositionsByDate = null;
    /**
     * Controls two things: hiding the period tab bar in onCreate and loading owl data once the
     * login token arrives.
     */
    public boolean owlEnabled = false;

    private void loadOwlData(String learnerLoginToken){
        // Asks for 31 days for the current stockNo, the same count handleOwlData loops over. The
        // reply goes to handleOwlData.
        new OwlApiClient(context).sendGetWithPath(
                learnerLoginToken,
                context.getString(R.string.owl_app_day_code),
                stockNo,
                String.valueOf(31),
                (data, manager) -> handleOwlData(data, manager)
        );
    }


    private void handlePriceDepth(SocketMessage message) {
        try {
            // The payload is double-encoded: the outer ItemStockPrice carries a content string
            // that is itself ItemPriceDepth JSON. Any parse failure drops the message silently.
            ItemStockPrice wsPrice = new Gson().fromJson(message.getPayload(), ItemStockPrice.class);
            ItemPriceDepth priceDepth = new Gson().fromJson(wsPrice.content, ItemPriceDepth.class);
            LearnerUtils.parsePriceDepth(priceDepth);

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        kbarDisplayer.stockPriceView.setFifthViewData(priceDepth);
                    }catch(Exception e){

                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    private void handleOwlData(String jsonStr, RequestManager manager) {
        ItemOwlData data = new Gson().fromJson(jsonStr, ItemOwlData.class);

        Map<String, Integer[]> ownerShip = new NullSafeConcurrentMap<>();

        if (null != data) {
            try {
                // Each label is turned into a column index once, then the same indices are used
                // for every day's position row.
                int outerTradeIndex = data.getIndex("外資買賣超");
                int privateIndex = data.getIndex("投信買賣超");
                int lordIndex = data.getIndex("主力買賣超");
                int houseIndex = data.getIndex("自營商買賣超");
                int safeIndex = data.getIndex("自營商買賣超(避險)");

                int dayIdx = 0;
                for (; dayIdx < 31; dayIdx++) {
                    // gathering the owl data
                    String date = data.getDate(dayIdx);
                    ArrayList<String> positions = data.getPosition(dayIdx);

                    // If a date repeats, its existing array is reused, so the later day overwrites
                    // that array's slots.
                    Integer[] position = ownerShip.get(date);

                    if (position == null) {
                        position = new Integer[]{0, 0, 0, 0, 0}; // one slot per trader category
                    }

                    // Slots 0 to 4 take the columns of the five labels in the order they were
                    // looked up. The third label, lordIndex, fills slot 2 and the fourth,
                    // houseIndex, fills slot 3, even though they are assigned out of order.
                    position[0] = Integer.valueOf(positions.get(outerTradeIndex));
                    position[1] = Integer.valueOf(positions.get(privateIndex));
                    position[3] = Integer.valueOf(positions.get(houseIndex));
                    position[2] = Integer.valueOf(positions.get(lordIndex));
                    position[4] = Integer.valueOf(positions.get(safeIndex));

                    ownerShip.put(date, position);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The map is published even when data is null or parsing stopped early. Readers then see
        // an empty or partial map rather than the previous stock's data.
        owlPositionsByDate = ownerShip;

        // post queues the change on the view's UI thread. It reveals the tab bar that onCreate hid
        // when owlEnabled is set.
        kbarDisplayer.post(new Runnable() {
            @Override
            public void run() {
                kbarDisplayer.periodTabBar.setVisibility(View.VISIBLE);
            }
        });
    }

    private void connectSocket(ItemOwlAuth owlAuth) {
        // A null auth leaves the current connection untouched. Otherwise any existing socket is
        // closed first, so the activity holds at most one.
        if (null != owlAuth) {
            // 重複連接
            if (null != socketClient) {
                socketClient.close();
                socketClient = null;
            }

            // A new socket opens only while an ActivityKLine is the top activity, so an auth reply
            // that arrives after leaving opens nothing. Automatic reconnect is turned off.
            if (AppApplication.getTopActivity() instanceof ActivityKLine) {
                if (null == socketClient) {
                    socketClient = new SocketConnection(context, owlAuth.websocketServiceUrl, SocketConnection.toHeaderList(new AuthHeader("Bearer", owlAuth.token)), this);
                }
                socketClient.reconnectEnabled = false;
            }
        }
    }

    private void onLoginTokenReady(String learnerLoginToken) {
        // Owl data loads only when enabled, but websocket auth is always requested. That request
        // leads on to connectSocket.
        if(owlEnabled) {
            loadOwlData(learnerLoginToken);
        }

        AppApplication.wsAuthLoader.loadWsAuth(context, auth -> onOwlAuthReceived(auth));
    }

    private int wrapIndex(int idx) {
        // Wraps by a single step only. Example: with size 4, 4 becomes 0, -1 becomes 3 and 2 stays
        // 2.
        if (idx >= stockItems.size())
            return 0;
        else if (idx < 0)
            return stockItems.size() - 1;
        return idx;
    }

    private void showNavArrows(int position) {
        try {
            // Makes both title action images visible. Any exception, such as the images being
            // missing, is swallowed.
            ImageView[] images = titleView.getActionImages();
            images[0].setVisibility(View.VISIBLE);
            images[1].setVisibility(View.VISIBLE);
        } catch (Exception ignored) {
        }
    }

    private void updateTitle() {
        // The title is rendered as HTML from the name, the number and the bullet markup that
        // titleRefresher gives for stockNo.
        titleView.getTitle().setText(Html.fromHtml(stockName + " " + stockNo + titleRefresher.bulletFor(stockNo)));
    }

    private void requestOwlAuth(){
        AppApplication.owlAuthManager.getToken(context, token -> onLoginTokenReady(token));
    }

    public void onOwlAuthReceived(ItemOwlAuth itemAuth) {
        connectSocket(itemAuth);
    }

    public boolean isStockChanged(String newStockNo, String newStockName) {
        // Returns true when the new number is empty, the context is empty, the activity is
        // finishing, or the number differs from the current stockNo.
        return LearnerUtils.isEmptyValue(newStockNo)
                || LearnerUtils.isEmptyValue(context)
                || isFinishing()
                || !newStockNo.equals(stockNo);
    }

    public void stopUpdates() {
        // The socket is closed but its reference is kept, so connectSocket later closes it again
        // and replaces it. The null checks allow calls before onCreate has assigned the chart.
        if (null != socketClient) {
            this.socketClient.close();
        }
        if (null != kbarDisplayer) {
            this.kbarDisplayer.onPause();
        }
    }

    public void loadStock(String newStockNo, String newStockName) {
        // The order matters: updates stop, the fields change, then the title, chart and hashtag
        // move to the new symbol, and only then do updates start. This way onOpened subscribes
        // with the new stockNo.
        stopUpdates();
        stockNo = newStockNo;
        stockName = newStockName;
        pageData = stockName + " " + newStockNo;
        updateTitle();

        kbarDisplayer.setSymbol(stockNo, stockName);
        hashTag.setStockNo(stockNo);
        startUpdates();
    }

    public void startUpdates() {
        if (null != kbarDisplayer)
            kbarDisplayer.onResume();
        // Market-index symbols skip auth, so they never open a socket or load owl data.
        if (!LearnerUtils.isMarketIndex(stockNo))
            requestOwlAuth();
    }

    @Override
    public void onOpened(SocketClient socketClient, String handSharkMessage) {
        try {
            // The topic is built from ws_api_topic_info and the stockNo current when the socket
            // opens. Every message on it goes to handlePriceDepth.
            socketClient
                    .subscribeTopic(
                            String.format(
                                context.getString(R.string.ws_api_topic_info),
                                stockNo
                            )
                    )
                    .onMessage(message -> handlePriceDepth(message));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onClosed(SocketConnection socketConnection, String reason) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kline);
        // stockNo and stockName start from the pageId and pageName of BaseActivity2.
        stockNo = pageId;
        stockName = pageName;

        // If the JSON parses but the index does not, stockItems is set and currentIndex stays -1,
        // so getCurrentIndex falls back to searching. If the JSON fails, stockItems stays null and
        // no arrows are wired.
        try {
            stockItems = new Gson().fromJson(pageCategory, new TypeToken<ArrayList<StockItem>>() {
            }.getType());
            currentIndex = Integer.parseInt(pageUrl);
        } catch (Exception ignored) {
        }

        titleRefresher = new PoolMarker(context);
        titleRefresher.setListener(new PoolMarker.ChangeListener() {
            @Override
            public void onChanged() {
                updateTitle();
            }
        });

        titleView = (TitleView) findViewById(R.id.kline_title_view);
        hashTag = titleView.getHashTag();
        hashTag.setDisplayType(1);
        hashTag.setStockNo(stockNo);
        updateTitle();
        // The add button appears only for symbols that are not market indices.
        if (!LearnerUtils.isMarketIndex(stockNo))
            titleView.addImageButtonWithMargin(R.mipmap.icon_add, 11, 0, null, addStockClick).setPadding(0, helper.toPx(12), helper.toPx(12), helper.toPx(12));

        kbarDisplayer = (KbarDisplayer) findViewById(R.id.kline_displayer);

        // The period tab bar stays hidden until handleOwlData makes it visible.
        if(owlEnabled){
            kbarDisplayer.periodTabBar.setVisibility(View.INVISIBLE);
        }

        kbarDisplayer.setSymbol(stockNo, stockName);

        if (!LearnerUtils.isEmptyValue(stockItems)) {
            showNavArrows(getCurrentIndex());
            ImageView[] images = titleView.getActionImages();
            // These tags are the values that switchStockClick switches on.
            images[0].setTag("Left");
            images[1].setTag("Right");
            images[0].setOnClickListener(switchStockClick);
            images[1].setOnClickListener(switchStockClick);
        }

        // Tapping the title runs the chart's kbar comparison.
        titleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                kbarDisplayer.debugCompareKbar();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(null != kbarDisplayer){
            kbarDisplayer.resetChart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopUpdates();
        // Saves "name number" under focus_stock_info with commit, which writes synchronously
        // before the screen is left.
        prefs.edit().putString("focus_stock_info", stockName + " " + stockNo).commit();
        kbarDisplayer.stockPriceView.disableRibbon();
        titleRefresher.dispose();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startUpdates();
        kbarDisplayer.stockPriceView.enableRibbon();
        titleRefresher.subscribe();
    }

}

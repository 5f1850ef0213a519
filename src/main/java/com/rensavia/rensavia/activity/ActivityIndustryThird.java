/*
 * Shows one industry group: its market value and change in the header, a K-line of its value
 * history, and a three-column grid of member stocks with live quotes. onCreate reads id, title and
 * a comma-joined price string from the Intent or the saved state, paints the header, requests the
 * history for showKLine and opens the quote socket. onResume starts refreshTask, which requests
 * the stock list every five minutes; listCallback installs a new StockAdapter and starts sortTask,
 * which re-sorts by rate and redraws on a delay that grows from 2 s to 10 s. onPause stops all
 * handler work and the socket, and coming back from a pause relaunches the screen with the same
 * extras.
 */
package com.rensavia.rensavia.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemIndustry;
import com.rensavia.rensavia.domain.ItemIndustryStock;
import com.rensavia.rensavia.domain.ItemMarketValueKbar;
import com.rensavia.rensavia.domain.ItemSocket;
import com.rensavia.rensavia.domain.result.ItemResultIndustry;
import com.rensavia.rensavia.domain.result.ItemResultPerformance;
import com.rensavia.rensavia.object.Socket.MarketDataHub;
import com.rensavia.rensavia.object.Socket.TextLiveView;
import com.rensavia.rensavia.object.popup.LoadingStateView;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.rensavia.rensavia.utils.base.BaseGridLayoutManager;
import com.rensavia.rensavia.utils.websocket.client.core.SocketClientFactory;
import com.rensavia.rensavia.utils.websocket.client.core.SocketEvent;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.k_line.KLineView;
import com.project.object.textview.AutoResizeTextView;
import app.ui.DeviceUtils;
import app.network.RequestParams;
import app.ui.prefs.PreferenceKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityIndustryThird extends Activity {

    private Context context;
    private SharedPreferences preferences;
    private LoadingStateView stateView;

    private TitleView titleView;
    private RecyclerView recyclerView;
    private TextLiveView priceView;
    private TextLiveView diffPriceView;
    private StockAdapter adapter;
    private KLineView kLineView;

    /**
     * STOMP client, replaced on each connectSocket call and set to null by disconnectSocket.
     */
    private SocketClient socket;
    /**
     * Quote hub built over socket in connectSocket; onBindViewHolder reads cached quotes from it
     * and registers each row position with it.
     */
    private MarketDataHub quoteSocket;
    /**
     * Every task here (refresh, sort, reconnect) is posted to this one handler, so onPause can
     * cancel them all at once.
     */
    private Handler handler = new Handler();
    private ItemIndustry industry;
    /**
     * Replaced by each list response; sortTask sorts it in place and StockAdapter reads it by
     * position, so both see the same order.
     */
    private List<ItemIndustryStock> stocks;
    /**
     * Null until the first list response, then "True" or "False"; onWindowFocusChanged shows the
     * empty state only once it is non-null, so the placeholder never appears before the first
     * answer.
     */
    private String emptyFlag;
    private Dialog loadingDialog;

    /**
     * True only for the first refreshTask run, which is the only list request that asks the
     * dispatcher to show its progress.
     */
    private boolean firstLoad = true;
    /**
     * Delay schedule for sortTask: tickCount counts runs since the last list response; runs 1 to
     * maxShortTicks wait shortDelay (2000 ms), later runs wait longDelay (10000 ms).
     */
    private int shortDelay = 2000;
    private int tickCount = 0;
    private int maxShortTicks = 3;
    private int longDelay = 10000;

    /**
     * Set in onPause and cleared in onResume; it stops handleSocketState from reconnecting while
     * paused and tells onResume the screen returns from the background.
     */
    private boolean paused = false;

    /**
     * Each grid cell carries a "title id" tag from onBindViewHolder, passed on unchanged as the
     * Stock_Info extra; untagged views do nothing.
     */
    private View.OnClickListener stockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() == null) {
                return;
            }

            Intent intent = new Intent(context, ActivityStockInfo.class);
            intent.putExtra("Stock_Info", String.valueOf(v.getTag()));
            context.startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_industry_third);
        context = this;
        preferences = AppApplication.preferences;

        titleView = (TitleView) findViewById(R.id.industry_third_title_view);
        recyclerView = (RecyclerView) findViewById(R.id.industry_third_recycler_view);
        // Three stock cells per row.
        recyclerView.setLayoutManager(new BaseGridLayoutManager(context, 3));

        priceView = (TextLiveView) findViewById(R.id.industry_third_txt_price);
        diffPriceView = (TextLiveView) findViewById(R.id.industry_third_txt_diffprice);

        kLineView = (KLineView) findViewById(R.id.industry_third_k_line_view);
        kLineView.setHaveScroll(true);
        kLineView.setVolumeVisible(false);
        kLineView.setClickClose(true);
        kLineView.setCrossDoubleClickListener(true);
        kLineView.setStateType(0);
        kLineView.setPriceMode(1);
        kLineView.setHightLowOffset(true);
        kLineView.setShowMaxMin(true);

        // This dialog is dismissed by nextRefreshDelay on the second sortTask run after a list
        // response.
        loadingDialog = LearnerUtils.showLoadingDialog(context, 10000);

        // The socket is opened before any list arrives so quoteSocket already exists when the
        // first rows bind; binding skips quotes while it is null.
        connectSocket();

        // 初始化資料
        if (savedInstanceState == null) {
            if (industry == null) {
                industry = new ItemIndustry();
            }
            // A fresh start reads the three extras. Sort_Price must be "real_time,history,diff",
            // e.g. "120.5,118.0,2.5" gives real_time "120.5", history "118.0" and diff 2.5; a
            // missing extra or fewer than three parts throws here.
            industry.second_id = getIntent().getStringExtra("Sort_Id");
            industry.title = getIntent().getStringExtra("Sort_Title");

            String s = getIntent().getStringExtra("Sort_Price");
            String[] array = s.split(",");
            industry.real_time = array[0];
            industry.history = array[1];
            industry.diff = Float.valueOf(array[2]);
        } else {
            if (industry == null) {
                industry = new ItemIndustry();
            }
            // After recreation the same keys come from the bundle written by onSaveInstanceState,
            // in the same comma format.
            industry.second_id = savedInstanceState.getString("Sort_Id");
            industry.title = savedInstanceState.getString("Sort_Title");

            String s = savedInstanceState.getString("Sort_Price");
            String[] array = s.split(",");
            industry.real_time = array[0];
            industry.history = array[1];
            industry.diff = Float.valueOf(array[2]);
        }

        String diffText = "";
        // Only a positive diff gets an explicit "+"; a negative one carries its own minus from %f,
        // and zero gets no sign.
        if (industry.diff > 0) {
            diffText = "+";
        }
        // diffText appears both before the amount and inside the brackets; diff 2.5 with history
        // 118.0 gives "+2.50億 (+2.12%)", since 2.5 * 100 / 118.0 = 2.118.
        String diffFormat = "%.2f億 (" + diffText + "%.2f%%" + ")";

        priceView.setText(industry.real_time + "億");
        diffPriceView.setPriceText(diffText + String.format(diffFormat, industry.diff, industry.diff * 100 / Float.valueOf(industry.history)), industry.diff);
        // The price copies whatever colour setPriceText gave the diff text, so both always share
        // one colour.
        priceView.setTextColor(diffPriceView.getCurrentTextColor());
        titleView.setTitle(industry.title);

        // The history is requested only when a non-empty member token comes back.
        String mt = LearnerUtils.getMemberTokenOrLogin(context);
        if (!"".equals(mt)) {
            requestPriceHistory(mt, industry.second_id);
        }

        initData();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Set before disconnectSocket so a CLOSED event raised by this disconnect does not
        // schedule a reconnect.
        paused = true;
        super.onPause();
        handler.removeCallbacks(refreshTask);
        handler.removeCallbacks(sortTask);
        // Clears everything left on the handler, including a pending reconnectTask and
        // dismissDialogTask.
        handler.removeCallbacksAndMessages(null);
        disconnectSocket();
    }

    @Override
    protected void onResume() {
        // Read before clearing, as it is the only sign that this resume follows a pause.
        boolean isBackground = paused;
        paused = false;
        super.onResume();
        // Posted on every resume, so on the first resume this is the first list request.
        handler.post(refreshTask);

        // After a pause the screen is rebuilt: a new instance gets the same three extras in the
        // format onCreate parses, and this one finishes; the new one opens its own socket and
        // requests fresh data.
        if (isBackground) {
            Intent it = new Intent(context, ActivityIndustryThird.class);
            it.putExtra("Sort_Id", industry.second_id);
            it.putExtra("Sort_Title", industry.title);
            it.putExtra("Sort_Price", industry.real_time + "," + industry.history + "," + industry.diff);
            context.startActivity(it);
            ((Activity) context).finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the keys and comma format that onCreate reads back; diff goes through
        // float-to-string, e.g. 2.5 becomes "2.5".
        outState.putString("Sort_Id", industry.second_id);
        outState.putString("Sort_Title", industry.title);
        outState.putString("Sort_Price", industry.real_time + "," + industry.history + "," + industry.diff);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Created on first focus, placed against titleView with the offset stored in
            // preferences (0 if never stored).
            if (stateView == null) {
                stateView = new LoadingStateView(context, titleView, (int) preferences.getFloat(PreferenceKeys.STATE_VIEW_OFFSET, 0));
            }

            // Covers an empty list response that arrived before stateView existed, when
            // listCallback could not show the empty state itself.
            if ((stocks == null || stocks.size() == 0) && emptyFlag != null) {
                stateView.showEmpty();
            }
        }
    }

    private void initData() {
    }

    /**
     * 刷新資料Task
     */
    private Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            String mt = LearnerUtils.getMemberTokenOrLogin(context);
            if (!"".equals(mt)) {
                requestIndustryList(mt, industry.second_id, firstLoad);
            }

            // Cleared after the first run so later five-minute refreshes are silent.
            firstLoad = false;
            // Reschedules itself every 300000 ms (five minutes) until onPause removes it.
            handler.postDelayed(refreshTask, 300000);
        }
    };

    /**
     * dismiss dialog Task
     */
    private Runnable dismissDialogTask = new Runnable() {
        @Override
        public void run() {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    };

    /**
     * recyclerview資料更新Task
     */
    private Runnable sortTask = new Runnable() {

        @Override
        public void run() {
            // Nothing to sort before the first list response.
            if (stocks == null) {
                return;
            }

            // 排序
            Collections.sort(stocks, (left, right) -> {
                // The comparator takes right's rate as l and left's as r, so higher rates come
                // first. Infinite and NaN rates become -Float.MAX_VALUE and sink to the end; rates
                // 3.1, NaN, 5.0 sort to 5.0, 3.1, NaN.
                float l = right.rate;
                float r = left.rate;
                if (l == Float.POSITIVE_INFINITY || l == Float.NEGATIVE_INFINITY) {
                    l = -Float.MAX_VALUE;
                }
                if (Float.isNaN(l)) {
                    l = -Float.MAX_VALUE;
                }

                if (r == Float.POSITIVE_INFINITY || r == Float.NEGATIVE_INFINITY) {
                    r = -Float.MAX_VALUE;
                }
                if (Float.isNaN(r)) {
                    r = -Float.MAX_VALUE;
                }

                return Float.valueOf(l).compareTo(r);
            });
            // Rates are copied into stocks during binding, so each sort uses the quotes from the
            // latest bind and the redraw then rebinds rows in the new order.
            recyclerView.post(new Runnable() {

                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });

            // The next run's delay comes from the tick schedule in nextRefreshDelay.
            handler.postDelayed(sortTask, nextRefreshDelay());
        }
    };

    /**
     * After a list response resets tickCount: ticks 1 and 3 return 2000, tick 2 also reveals the
     * grid and dismisses the loading dialog before returning 2000, and tick 4 onward returns
     * 10000.
     */
    private int nextRefreshDelay() {
        tickCount++;
        if (tickCount > maxShortTicks)
            return longDelay;
        if (tickCount == 2) {
            recyclerView.setVisibility(View.VISIBLE);
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
        return shortDelay;
    }

    private void requestIndustryList(String memberToken, String secondId, Boolean showLoading) {
        RequestDispatcher dispatcher = new RequestDispatcher(context);
        // Timeout value is 1073741823, which is 2^30 − 1.
        dispatcher.getManager().setTimeout(1073741823);
        String txId = context.getString(R.string.api_industry_list3);

        // Each value goes through this one LearnerUtils instance in the order device token, device
        // id, "A", member token, second id, and computeChecksum runs last on the same instance;
        // keep that order and the single instance together.
        LearnerUtils learnerUtils = new LearnerUtils();
        ItemResultIndustry itemResultIndustry = new ItemResultIndustry();
        itemResultIndustry.deviceToken = learnerUtils.appendToBuffer(LearnerUtils.getFirebaseToken());
        itemResultIndustry.deviceUUID = learnerUtils.appendToBuffer(DeviceUtils.getDeviceId(context));
        // result unused; only the call's effect on learnerUtils matters
        learnerUtils.appendToBuffer("A");
        itemResultIndustry.memberToken = learnerUtils.appendToBuffer(memberToken);
        itemResultIndustry.second_id = learnerUtils.appendToBuffer(secondId);
        itemResultIndustry.checksum = learnerUtils.computeChecksum(txId);

        // 指定加密
        RequestParams param = new RequestParams();
        // The JSON of the request object is encrypted with txId as "data", and txId is also sent
        // plainly as "txid".
        param.add("data", LearnerUtils.encryptAes(new Gson().toJson(itemResultIndustry), txId));
        param.add("txid", txId);

        dispatcher.setListener(listCallback);
        // listCallback handles the reply; showLoading is true only for the first request, through
        // firstLoad.
        dispatcher.executeRequestAndDismiss(context.getString(R.string.server_domain), param, showLoading, false, false);
    }

    /**
     * Same request scheme as requestIndustryList, but with the price transaction id and the
     * secondId field; the reply goes to priceCallback.
     */
    private void requestPriceHistory(String memberToken, String secondId) {
        RequestDispatcher dispatcher = new RequestDispatcher(context);
        dispatcher.getManager().setTimeout(1073741823);
        String txId = context.getString(R.string.api_industry_price2);

        LearnerUtils learnerUtils = new LearnerUtils();
        ItemResultPerformance itemResultPerformance = new ItemResultPerformance();
        itemResultPerformance.deviceToken = learnerUtils.appendToBuffer(LearnerUtils.getFirebaseToken());
        itemResultPerformance.deviceUUID = learnerUtils.appendToBuffer(DeviceUtils.getDeviceId(context));
        // result unused; only the call's effect on learnerUtils matters
        learnerUtils.appendToBuffer("A");
        itemResultPerformance.memberToken = learnerUtils.appendToBuffer(memberToken);
        itemResultPerformance.secondId = learnerUtils.appendToBuffer(secondId);
        itemResultPerformance.checksum = learnerUtils.computeChecksum(txId);

        // 指定加密
        RequestParams param = new RequestParams();
        param.add("data", LearnerUtils.encryptAes(new Gson().toJson(itemResultPerformance), txId));
        param.add("txid", txId);

        dispatcher.setListener(priceCallback);
        // Unlike the list request, this one never asks for a progress display.
        dispatcher.executeRequest(context.getString(R.string.server_domain), param, false, false);
    }

    /**
     * Builds a table for the chart: six column titles, then one row per bar in the same column
     * order, with the industry title in the stock-code column.
     */
    public void showKLine(List<ItemMarketValueKbar> itemMarketValueKbarList) {
        try {
            ItemOwlData itemOwlData = new ItemOwlData();
            // 於初始化指定標題名稱
            itemOwlData.addTitle("日期");
            itemOwlData.addTitle("股票代號");
            itemOwlData.addTitle("開盤價");
            itemOwlData.addTitle("最高價");
            itemOwlData.addTitle("最低價");
            itemOwlData.addTitle("收盤價");

            ArrayList<ArrayList<String>> datas = new ArrayList<>();

            float totalVolume = 0;
            float maxPrice = 0;
            float minPrice = Float.MAX_VALUE;
            for (int i = 0; i < itemMarketValueKbarList.size(); i++) {
                ItemMarketValueKbar itemMarketValueKbar = itemMarketValueKbarList.get(i);
                ArrayList<String> itemData1 = new ArrayList<>();
                // 於itemData給予與各標題對應的value
                itemData1.add(itemMarketValueKbar.tradingDate);
                itemData1.add(industry.title);
                itemData1.add(itemMarketValueKbar.openPrice);
                itemData1.add(itemMarketValueKbar.highPrice);
                itemData1.add(itemMarketValueKbar.lowPrice);
                itemData1.add(itemMarketValueKbar.closePrice);
                datas.add(itemData1);

                // High and low are parsed as floats; a non-numeric value throws and the outer
                // catch leaves the chart unchanged.
                float h = Float.valueOf(itemMarketValueKbar.highPrice);
                float l = Float.valueOf(itemMarketValueKbar.lowPrice);
                if (h > maxPrice) {
                    maxPrice = h;
                }
                if (l < minPrice) {
                    minPrice = l;
                }
                // Adds the bar's midpoint to the running total used for openPrice below.
                totalVolume += (h + l) / 2;
            }
            // openPrice is the mean of each bar's (high + low) / 2. Bars (12, 10) and (10, 8) give
            // (11 + 9) / 2 = 10. maxPrice starts at 0 and minPrice at Float.MAX_VALUE, so for these
            // bars max is 12 and min is 8.
            float openPrice = totalVolume / itemMarketValueKbarList.size();

            itemOwlData.setData(datas);
            // With an empty list openPrice is 0f / 0, which is NaN, so nothing is handed to the
            // view.
            if (itemMarketValueKbarList.size() != 0) {
                try {
                    // The inner catch lets the bar data still be set if setOpenPrice throws.
                    kLineView.setOpenPrice(openPrice, maxPrice, minPrice, false);
                } catch (Exception e) {

                }
                kLineView.setItemOwlData(itemOwlData);
            }
        } catch (Exception e) {

        }
    }

    private RequestDispatcher.ResultListener listCallback = new RequestDispatcher.ResultListener() {

        @Override
        public void onSuccess(String result, RequestManager requestManager) {
            ApiResponseParser parser = new ApiResponseParser(context, requestManager);
            // A null or empty parse result takes the empty branch.
            stocks = parser.parseIndustryStocks(result, context.getString(R.string.api_industry_list3));
            if (stocks == null || stocks.size() == 0) {
                // Recorded so onWindowFocusChanged can show the empty state later if stateView
                // does not exist yet.
                emptyFlag = "True";
                if (stateView != null) {
                    stateView.showEmpty();
                }
            } else {
                emptyFlag = "False";
                if (stateView != null) {
                    stateView.showContent();
                }
                // A new adapter per response, bound to the stocks list just parsed.
                adapter = new StockAdapter();
                recyclerView.setAdapter(adapter);

                // Resetting tickCount restarts the fast 2-second phase, and removing before
                // posting keeps only one sortTask chain running.
                tickCount = 0;
                handler.removeCallbacks(sortTask);
                handler.post(sortTask);
            }
            requestManager.hideProgress();
        }
    };

    private RequestDispatcher.ResultListener priceCallback = new RequestDispatcher.ResultListener() {

        @Override
        public void onSuccess(String result, RequestManager requestManager) {
            ApiResponseParser parser = new ApiResponseParser(context, requestManager);
            List<ItemMarketValueKbar> itemMarketValueKbarList = parser.parseMarketValues(result, context.getString(R.string.api_industry_price2));
            // A null or empty history leaves the chart as it was.
            if (itemMarketValueKbarList == null) {
                // do Nothing
            } else if (itemMarketValueKbarList.size() == 0) {
                // do Nothing
            } else {
                showKLine(itemMarketValueKbarList);
            }
        }
    };

    /**
     * Binds each stock to a cell, taking price, change, colours and rate from the quote hub's
     * cache.
     */
    class StockAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            StockAdapter.StockViewHolder holder = null;
            View view = View.inflate(context, R.layout.adapter_industry_third_item, null);
            holder = new StockAdapter.StockViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            StockAdapter.StockViewHolder viewHolder = (StockAdapter.StockViewHolder) holder;

            ItemIndustryStock stock = stocks.get(position);

            // The stock id is rendered two size steps smaller after the title.
            viewHolder.nameView.setText(Html.fromHtml(stock.title +
                    "<small><small>" + stock.id + "</small></small>"));

            viewHolder.itemLayout.setTag(stock.title + " " + stock.id);
            viewHolder.itemLayout.setOnClickListener(stockClickListener);
            // Without a quote hub only the name and click target are set.
            if (quoteSocket != null) {
                // Registers this position so the hub can refresh the row when quotes change.
                quoteSocket.registerAdapter(stock.id, adapter, position);
                ItemSocket itemSocket = quoteSocket.getSocket(stocks.get(position).id);
                if (itemSocket != null) {
                    if (viewHolder.priceView != null) {
                        ((AutoResizeTextView) viewHolder.priceView).setText(itemSocket.stockPrice);
                    }
                    if (viewHolder.diffPriceView != null) {
                        ((AutoResizeTextView) viewHolder.diffPriceView).setText(itemSocket.diffPrice);
                    }

                    // resBG 1 paints both texts red, 2 green, and any other value white.
                    switch (itemSocket.resBG) {
                        case 1:
                            ((AutoResizeTextView) viewHolder.priceView).setTextColor(ContextCompat.getColor(context, R.color.red));
                            ((AutoResizeTextView) viewHolder.diffPriceView).setTextColor(ContextCompat.getColor(context, R.color.red));
                            break;
                        case 2:
                            ((AutoResizeTextView) viewHolder.priceView).setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                            ((AutoResizeTextView) viewHolder.diffPriceView).setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));

                            break;
                        default:
                            ((AutoResizeTextView) viewHolder.priceView).setTextColor(ContextCompat.getColor(context, R.color.white));
                            ((AutoResizeTextView) viewHolder.diffPriceView).setTextColor(ContextCompat.getColor(context, R.color.white));
                            break;
                    }

                    try {
                        // The background is reset to black on every bind because holders are
                        // reused for other stocks.
                        viewHolder.itemLayout.setBackgroundResource(R.drawable.bg_round_cell_black);
                        // When both levels are non-zero, a price equal to the sell level gets a
                        // red cell and one equal to the buy level a green cell, each with white
                        // text.
                        if (itemSocket.bullBearBuy != 0 && itemSocket.bullBearSell != 0) {
                            if (Float.valueOf(itemSocket.price).floatValue() == itemSocket.bullBearSell) {
                                viewHolder.itemLayout.setBackgroundResource(R.drawable.bg_round_cell_red2);
                                ((AutoResizeTextView) viewHolder.priceView).setTextColor(Color.WHITE);
                                ((AutoResizeTextView) viewHolder.diffPriceView).setTextColor(Color.WHITE);
                            } else if (Float.valueOf(itemSocket.price).floatValue() == itemSocket.bullBearBuy) {
                                viewHolder.itemLayout.setBackgroundResource(R.drawable.bg_round_cell_green2);
                                ((AutoResizeTextView) viewHolder.priceView).setTextColor(Color.WHITE);
                                ((AutoResizeTextView) viewHolder.diffPriceView).setTextColor(Color.WHITE);
                            }
                        }
                    } catch (Exception e) {

                    }
                    try {
                        // Copies the quote's rate into the stock so sortTask orders by it; an
                        // unparsable or null rate keeps the previous value.
                        stock.rate = Float.valueOf(itemSocket.rate);
                    } catch (Exception e) {

                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // Only called once an adapter exists, which listCallback creates only for a non-empty
            // list.
            return stocks.size();
        }

        class StockViewHolder extends RecyclerView.ViewHolder {
            private AutoResizeTextView nameView;
            private AutoResizeTextView priceView;
            private AutoResizeTextView diffPriceView;
            private LinearLayout itemLayout;

            private StockViewHolder(View itemView) {
                super(itemView);

                nameView = itemView.findViewById(R.id.adapter_industry_third_rtxt_stock_name);
                priceView = itemView.findViewById(R.id.adapter_industry_third_txt_price);
                diffPriceView = itemView.findViewById(R.id.adapter_industry_third_txt_diffprice);
                itemLayout = itemView.findViewById(R.id.adapter_industry_third_layout);
            }
        }
    }

    public void connectSocket() {
        try {
            // Creates an OkHttp-backed client for the web socket domain and subscribes to its
            // lifecycle before connecting, so no state change is missed.
            socket = SocketClientFactory.create(SocketClientFactory.SocketType.OKHTTP, context.getString(R.string.web_socket_domain));
            socket.lifecycle().subscribe(event -> handleSocketState(event));
            socket.connect();

            // A new hub is built for each new client, replacing the previous one.
            quoteSocket = new MarketDataHub(context, socket);
            quoteSocket.configureFlags(false, false);
        } catch (Exception exception)
        {
            // On failure the error is printed and socket or quoteSocket may be left from the
            // previous connection.
            exception.printStackTrace();
        }
    }

    private void handleSocketState(SocketEvent event)
    {
        switch (event.getType())
        {
            // Only CLOSED is handled: while not paused, the client is dropped and reconnectTask
            // runs after 3000 ms; every other event is ignored.
            case CLOSED:
                if (!paused) {
                    disconnectSocket();
                    handler.postDelayed(reconnectTask, 3_000);
                }
                break;
        }
    }

    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            connectSocket();
        }
    };

    public void disconnectSocket() {
        // The null check makes repeated calls harmless, e.g. onPause followed by a CLOSED event;
        // quoteSocket is left in place.
        if (socket != null) {
            socket.disconnect();
            socket = null;
        }
    }
}

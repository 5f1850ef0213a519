/*
 * Builds and drives a horizontally paged stock detail panel whose pages follow the titles in the
 * stock_item string array. Chart pages (K線, 五檔, 分價) are fed by push-style update methods, while
 * list pages fetch their data lazily. loadStock resets the per-stock lists, creates a new API
 * client and installs the page adapter; each focus change then calls selectPage, which fetches an
 * auth token and runs loadPageData for the focused page. Callback objects share the panel's row
 * lists and adapters, filling a list and notifying its adapter. The performance and indicator
 * pages chain several requests, each sent from the previous response, and BaseCallback can drop a
 * response depending on the hosting activity.
 */
package com.rensavia.rensavia.object.stock.panel;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityStockInfo;
import com.rensavia.rensavia.domain.ItemPriceDepth;
import com.rensavia.rensavia.domain.ItemSocket;
import com.rensavia.rensavia.object.Socket.TextLiveView;
import com.rensavia.rensavia.object.stock.StockInfoView.StockInfoViews;
import com.rensavia.rensavia.object.stock.detail.StockDetailView;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.OwlApiClient;
import com.rensavia.rensavia.utils.api.RequestDispatcher.ResultListener;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.rensavia.rensavia.utils.api.StopInfoLoader.StopInfoCallback;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.base.CollapsibleViewHolder;
import com.rensavia.rensavia.utils.base.FocusPageRecyclerView;
import com.rensavia.rensavia.utils.base.PageListeners;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.OnTouchEventListener;
import com.talrevex.graphview.k_line.KLineView;
import com.talrevex.graphview.trend2.PriceMacdView;
import com.talrevex.starwave_meta.params.RFStockPrice;

import app.ui.DeviceUtils;
import app.ui.DialogHelper;
import app.ui.core.json.JsonArrayReader;
import app.ui.prefs.PreferenceKeys;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockDepthPanel extends StockDetailView {

    /**
     * Replaced on each loadStock; every sendGetWithPath call in this panel and its callbacks goes
     * through it, so page data can only be requested after loadStock.
     */
    OwlApiClient quoteFetcher;

    PageAdapter pageAdapter;
    /**
     * Table and list adapters are created when PageAdapter first binds their page, so each stays
     * null until its page has been bound once.
     */
    JsonRowAdapter legalPersonAdapter;
    JsonRowAdapter mainForceAdapter;
    JsonRowAdapter voucherAdapter;
    InfoListAdapter performanceAdapter;
    InfoListAdapter indexAdapter;
    /**
     * Latest K-line series from updateKLine; resetData clears it, and loadPageData copies it into
     * klineView when the K線 page gains focus.
     */
    ItemOwlData klineData;

    /**
     * Last values passed to the update methods, kept so loadPageData and setOpenPrice can redraw
     * the 五檔 page with the newest data.
     */
    ItemPriceDepth priceDepth;
    ItemSocket tickData;
    RFStockPrice stockPrice;
    /**
     * True until the first focus change, which must not overwrite the klineTitle that loadStock
     * supplied.
     */
    boolean firstSelect = true;
    // 紀錄預先塞在 RecyclerView 中的畫面
    private SparseArray<View> pageViews = new SparseArray<>();

    /**
     * Row lists shared with the callbacks and adapters. An empty list is what makes loadPageData
     * send a request, and both adapters choose their formatting by comparing their list's identity
     * with these fields.
     */
    List<JSONArray> legalPersonRows = new ArrayList<>();
    List<JSONArray> mainForceRows = new ArrayList<>();
    List<JSONArray> voucherRows = new ArrayList<>();
    List<String> performanceRows = new ArrayList<>();
    List<String> indexRows = new ArrayList<>();

    /**
     * StockStringCallback is handed to the stop-info loader in initPageList.
     */
    private StopInfoCallback dataListener = new StockStringCallback(this);

    /**
     * Each callback is one long-lived instance reused for every request of its kind; the
     * non-private ones are referenced from other callbacks in the request chains.
     */
    private BaseCallback legalPersonCallback = new LegalPersonCallback(this);

    private BaseCallback mainForceCallback = new MainForceCallback(this);

    private BaseCallback voucherCallback = new VoucherCallback(this);

    BaseCallback indexDetailCallback = new IndexDetailCallback(this);

    BaseCallback index1Callback = new IndexOneCallback(this);

    private BaseCallback index2Callback = new IndexTwoCallback(this);

    BaseCallback trendCallback = new TrendCallback(this);

    private BaseCallback basicCallback =  new BasicInfoCallback(this);

    /**
     * Base of the response handlers: subclasses implement onResponse, and onSuccess decides
     * whether a response reaches it.
     */
    abstract class BaseCallback implements ResultListener {

        @Override
        public void onSuccess(String result, RequestManager requestManager) {
            // A response is discarded when the host is an ActivityStockInfo whose canSwitchStock
            // returns true for the request's API path and URL; with any other context it is always
            // delivered.
            if (!((context instanceof ActivityStockInfo) &&
                    ((ActivityStockInfo) context).canSwitchStock(
                            quoteFetcher.extractApiPath(requestManager.getCurrentUrl()), requestManager.getCurrentUrl()))) {
                onResponse(result, requestManager);
            }
        }

        abstract void onResponse(String result, RequestManager requestManager);
    }

    /***
     * init
     */
    public StockDepthPanel(Context context, StockInfoViews l) {
        super(context);
        this.stockInfoListener = l;
        initialize();
    }

    /**
     * Each row list is replaced with a new instance rather than cleared, so an adapter created
     * earlier keeps its previous list object.
     */
    private void resetData() {
        // 股票變了則重置股票資料
        klineData = null;
        legalPersonRows = new ArrayList<>();
        mainForceRows = new ArrayList<>();
        voucherRows = new ArrayList<>();
        performanceRows = new ArrayList<>();
        indexRows = new ArrayList<>();
    }

    /**
     * Linear search by exact title; returns the first matching index, or -1 when tabTitles is null
     * or no title matches.
     */
    final int indexOfPage(String pageTitle) {
        if (tabTitles != null) {
            for (int i = 0; i < tabTitles.length; i++) {
                if (tabTitles[i].equals(pageTitle)) {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * (左畫面)發出績效1連線
     */
    private void fetchPerformance1(String url) {
        // Each performance step fetches a token first, and the request itself is sent from the
        // token callback.
        AppApplication.owlAuthManager.getToken(context, headerValue ->
                sendPerformance1Request(url, headerValue));
    }

    /**
     * 發出績效2連線
     */
    private void fetchPerformance2(String path) {
        AppApplication.owlAuthManager.getToken(context, headerValue ->
                sendPerformance2Request(path, headerValue));
    }

    /**
     * Third step of the performance chain, called from onPerformance2Response.
     */
    private void fetchPerformance3(String path) {
        AppApplication.owlAuthManager.getToken(context, headerValue ->
                sendPerformance3Request(path, headerValue));
    }

    /**
     * Prebuilds only the 分價, 五檔 and K線 pages; PageAdapter.onBindViewHolder builds the rest on
     * demand and skips positions already filled here.
     */
    private void createPageViews() {
        for (int i = 0; i < tabTitles.length; i++) {
            switch (tabTitles[i]) {
                case "分價":
                    pageViews.put(i, getTickPriceView());
                    break;
                case "五檔":
                    pageViews.put(i, getFifthView());
                    break;
                case "K線": {
                    pageViews.put(i, createKLineLayout());
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Runs once a token arrives for the focused page. List pages send their request only while
     * their row list is empty, and 基本 only while contentLayout has no children, so revisiting a
     * page reuses loaded rows. Chart pages redraw from cached data instead of requesting.
     */
    private void loadPageData(int index, String headerValue) {
        switch (tabTitles[index]) {
            case "K線":
                // Pager scrolling stays locked while the K線 page is shown; selectPage unlocks it
                // on the next focus change.
                BaseLinearLayoutManager lm = (BaseLinearLayoutManager) pagerView.getLayoutManager();
                lm.scrollEnabled = false;

                // Unless the power view is showing, klineView takes over volumeChart's cross,
                // minute spacing, offset, focus line and range.
                if(!klineView.showPower){
                    klineView.itemData = klineData;
                    klineView.showCross = volumeChart.showCross;
                    klineView.lastMinuteSpace = volumeChart.minuteSpace;
                    klineView.translateX = volumeChart.translateX;
                    klineView.focusLineX = volumeChart.focusLineX;
                    klineView.maxX = volumeChart.maxX;
                }
                maLabel.setVisibility(View.GONE);
                klineView.setItemOwlData(klineData);
                maLabel.setVisibility(View.VISIBLE);
                break;
            case "主力":
                if (mainForceRows == null || mainForceRows.size() == 0) {
                    quoteFetcher.sendGetWithPath(headerValue, context.getString(R.string.owl_app_themain_code), pageId, String.valueOf(Integer.MAX_VALUE), mainForceCallback);
                }
                break;
            case "五檔":
                updateTick(stockPrice, tickData);
                updatePriceDepth(stockPrice, priceDepth);
                break;
            case "分價":
                break;
            case "基本":
                if (contentLayout != null && contentLayout.getChildCount() == 0) {
                    // 發出基本資料連線
                    quoteFetcher.sendGetWithPath(headerValue, context.getString(R.string.owl_app_basic_code), pageId, String.valueOf(Integer.MAX_VALUE), basicCallback);
                }
                break;
            case "法人":
                if (legalPersonRows == null || legalPersonRows.size() == 0) {
                    quoteFetcher.sendGetWithPath(headerValue, context.getString(R.string.owl_app_legalperson_code), pageId, String.valueOf(Integer.MAX_VALUE), legalPersonCallback);
                }
                break;
            case "資券":
                if (voucherRows == null || voucherRows.size() == 0) {
                    quoteFetcher.sendGetWithPath(headerValue, context.getString(R.string.owl_app_vouchers_code), pageId, String.valueOf(Integer.MAX_VALUE), voucherCallback);
                }
                break;
            case "績效":
                if (performanceRows == null || performanceRows.size() == 0) {
                    // Starts the three-step performance chain; performanceRows is filled only by
                    // its responses.
                    fetchPerformance1(context.getString(R.string.owl_app_performance1));
                }
                break;
            case "指標":
                if (indexRows == null || indexRows.size() == 0) {
                    // Starts the indicator chain with index2Callback (IndexTwoCallback), which
                    // continues to IndexOneCallback and then IndexDetailCallback.
                    quoteFetcher.sendGetWithPath(headerValue, context.getString(R.string.owl_app_index3_code), pageId, "1", index2Callback);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends a count string of "120" and routes the result to onPerformance1Response.
     */
    private void sendPerformance1Request(String url, String headerValue) {
        quoteFetcher.sendGetWithPath(headerValue, url, pageId, "120",
                (result, requestManager) -> {
                    onPerformance1Response(result, requestManager);
                });
    }

    /**
     * Called on every focus change. It updates and scrolls the tab strip and re-enables pager
     * scrolling that the K線 page may have locked, then loads the page once a token arrives.
     */
    private void selectPage(int index) {
        tabStrip.setFocusIndex(index); // 更新頁籤
        tabStrip.smoothScrollToPosition(index);

        // 解鎖 scrollView
        BaseLinearLayoutManager lm = (BaseLinearLayoutManager) pagerView.getLayoutManager();
        lm.scrollEnabled = true;

        AppApplication.owlAuthManager.getToken(context, headerValue -> loadPageData(index, headerValue));
    }

    private void sendPerformance2Request(String url, String headerValue) {
        quoteFetcher.sendGetWithPath(headerValue, url, pageId, "120",
                (result, requestManager) -> onPerformance2Response(result, requestManager));
    }

    private void sendPerformance3Request(String url, String headerValue) {
        quoteFetcher.sendGetWithPath(headerValue, url, pageId, "120",
                (result, requestManager) -> onPerformance3Response(result, requestManager));
    }

    /**
     * Shows a dialog when the suspended-trading data lists the current stock. No dialog appears
     * when the host's canSwitchStock accepts pageId with the fixed reason text, when pageId has no
     * entry, or when the resume time has already passed.
     */
    private void showSuspendedNotice(String result) {
        if (context instanceof ActivityStockInfo && ((ActivityStockInfo) context).canSwitchStock(pageId, "暫停交易")) {
            return;
        }
        Log.d("KF", "暫停交易 = " + result);
        // Gson maps the raw JSON into the data object, whose rows are matched by symbol against
        // pageId.
        ItemOwlData data = new Gson().fromJson(result, ItemOwlData.class);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if (!LearnerUtils.isEmptyValue(data)) {
            for (int i = 0; i < data.getCount(); i++) {
                // 比對哪一筆暫停交易
                if (pageId.equals(data.getSymbol(i))) {
                    String startTime = "";
                    String endTime = "";
                    // 格式化暫停交易時間
                    try {
                        // The date and time fields are joined with ":00" seconds and reformatted
                        // to yyyy-MM-dd HH:mm:ss. If parsing fails, the joined raw text is shown
                        // instead.
                        SimpleDateFormat parser = new SimpleDateFormat("yyyyMMdd kk:mm:ss");
                        Date date = parser.parse(
                                data.getValue(i, "暫停交易日期") + " " + data.getValue(i, "暫停交易時間") + ":00");
                        startTime = format.format(date);
                    } catch (Exception e) {
                        e.printStackTrace();
                        startTime = data.getValue(i, "暫停交易日期") + " " + data.getValue(i, "暫停交易時間") + ":00";
                    }
                    // 格式化恢復交易時間
                    try {
                        // endTime holds the joined raw text before any parsing, so a parse failure
                        // below leaves that raw text in the dialog. One literal sentinel value is
                        // shown as 未定 without any time check.
                        endTime = data.getValue(i, "恢復交易日期") + " " + data.getValue(i, "恢復交易時間") + ":00";
                        if ("99991231 00:00:00".equals(endTime)) {
                            endTime = "未定";
                        } else {
                            // 判斷今天是不是已經過了(恢復時間)
                            Calendar cal = Calendar.getInstance();
                            Date parseDate = new SimpleDateFormat("yyyyMMdd kk:mm:ss").parse(endTime);
                            // A resume time at or before the current time ends the method with no
                            // dialog.
                            if (cal.getTimeInMillis() >= parseDate.getTime()) {
                                return;
                            }
                            endTime = format.format(parseDate);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String msg = "此商品暫停交易" + "\n暫停時間：" + startTime + "\n恢復時間：" + endTime;
                    DialogHelper dialogHelper = new DialogHelper();
                    dialogHelper.showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, msg);
                    break;
                }
            }
        }
    }

    /**
     * Adds exactly three entries: columns 4, 5 and 6 of the first Data row, or three empty strings
     * when Data is empty or parsing fails. A failing getJSONArray throws before the first add, so
     * the count stays three and the label positions in InfoListAdapter stay fixed. Then continues
     * with the second request.
     */
    private void onPerformance1Response(String result, RequestManager requestManager) {
        try {
            JSONObject object = new JSONObject(result);
            JsonArrayReader reader = new JsonArrayReader();
            JSONArray data = reader.read(object, "Data");

            if (data != null && data.length() != 0) {
                performanceRows.add(data.getJSONArray(0).optString(4));
                performanceRows.add(data.getJSONArray(0).optString(5));
                performanceRows.add(data.getJSONArray(0).optString(6));
            } else {
                performanceRows.add("");
                performanceRows.add("");
                performanceRows.add("");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // 錯誤的狀況下仍然要填空字串
            performanceRows.add("");
            performanceRows.add("");
            performanceRows.add("");
        }
        fetchPerformance2(context.getString(R.string.owl_app_performance2));
    }

    /**
     * Same three-entry rule as the first step, filling positions 3 to 5 of performanceRows, then
     * starts the third request.
     */
    private void onPerformance2Response(String result, RequestManager requestManager) {
        try {
            JSONObject object = new JSONObject(result);
            JsonArrayReader reader = new JsonArrayReader();
            JSONArray data = reader.read(object, "Data");

            if (data != null && data.length() != 0) {
                performanceRows.add(data.getJSONArray(0).optString(4));
                performanceRows.add(data.getJSONArray(0).optString(5));
                performanceRows.add(data.getJSONArray(0).optString(6));
            } else {
                performanceRows.add("");
                performanceRows.add("");
                performanceRows.add("");
            }
        } catch (JSONException e) {
            // 錯誤的狀況下仍然要填空字串
            performanceRows.add("");
            performanceRows.add("");
            performanceRows.add("");
            e.printStackTrace();
        }
        fetchPerformance3(context.getString(R.string.owl_app_performance3));
    }

    /**
     * Adds two entries (columns 4 and 5), giving eight in all when the chain started from an empty
     * list, and then refreshes the performance page.
     */
    private void onPerformance3Response(String result, RequestManager requestManager) {
        try {
            JSONObject object = new JSONObject(result);
            JsonArrayReader reader = new JsonArrayReader();
            JSONArray data = reader.read(object, "Data");

            if (data != null && data.length() != 0) {
                performanceRows.add(data.getJSONArray(0).optString(4));
                performanceRows.add(data.getJSONArray(0).optString(5));
            } else {
                performanceRows.add("");
                performanceRows.add("");
            }
        } catch (JSONException e) {
            // 錯誤的狀況下仍然要填空字串
            performanceRows.add("");
            performanceRows.add("");
            e.printStackTrace();
        }
        refreshPerformanceView();
    }

    /**
     * Runs after loadStock's token arrives. It starts the stop-info load and installs a new
     * PageAdapter, then defers the initial page choice to ConvertPageJumper via post, so the
     * choice runs after this method returns.
     */
    private void initPageList(String headerValue) {
        AppApplication.stopInfoLoader.load(context, dataListener);

        // 初始化 pageAdapter
        pageAdapter = new PageAdapter();
        pagerView.setAdapterKeepingPosition(pageAdapter, true, false);
        // 視需要跳到基本頁或目前頁籤
        pagerView.post(new ConvertPageJumper(this));
    }

    /**
     * Reads the activity's convertibleInfo as "name code": "ABC 123" gives stockName ABC and
     * stockCode 123. Any exception is logged, such as from a context that is not an
     * ActivityStockInfo. With "ABC " stockName is already set when reading s[1] fails, and
     * stockCode keeps its old value.
     */
    private void getConvertibleInfo() {
        try {
            String convertibleInfo = ((ActivityStockInfo) context).convertibleInfo;
            if (!LearnerUtils.isEmptyValue(convertibleInfo) && convertibleInfo.contains(" ")) {
                String[] s = ((ActivityStockInfo) context).convertibleInfo.split(" ");
                stockName = s[0];
                stockCode = s[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 列績效資料
    private void refreshPerformanceView() {
        if (performanceRows == null) {
            return;
        }
        for (String row : performanceRows) {
            if (row != null && !"".equals(row.trim()) && leftPanel != null) {
                performanceAdapter.notifyDataSetChanged();
                leftPanel.getChildAt(0).setVisibility(View.GONE);
                return;
            } else {
                if (leftPanel.getChildAt(0).getVisibility() == View.INVISIBLE) {
                    leftPanel.getChildAt(0).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    // 列指標資料
    final void refreshIndexView() {
        if (indexRows == null) {
            return;
        }
        if (rightPanel != null) {
            indexAdapter.notifyDataSetChanged();
            rightPanel.getChildAt(0).setVisibility(View.GONE);
        }
        if (rightPanel.getChildAt(0).getVisibility() == View.INVISIBLE) {
            rightPanel.getChildAt(0).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始元件 (RecyclerView, List, Adapter)
     */
    public void initialize() {
        // tabTitles is read first because createPageViews and the page listener index into it, and
        // initView runs before createPageViews builds pages from its views.
        tabTitles = context.getResources().getStringArray(R.array.stock_item);
        getConvertibleInfo();
        // 取出頁面上的 view
        initView();
        // 將上面這些 view 拷進 pageViews
        createPageViews();
        // 監聽頁面選取
        setPageSelectListener();
    }

    /**
     * Scroll events are forwarded to PageListeners; focus changes drive page loading.
     */
    void setPageSelectListener() {
        pagerView.setPageListener(new FocusPageRecyclerView.PageListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                PageListeners.dispatchScrollState(this, recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                PageListeners.dispatchScrolled(this, recyclerView, dx, dy);
            }

            @Override
            public void onFocusPageChanged(RecyclerView recyclerView, int focusIndex) {
                // After the first focus change, klineTitle tracks the focused tab title, which
                // setOpenPrice and updateKLine use to decide what to redraw.
                if (!firstSelect) {
                    klineTitle = tabTitles[focusIndex];
                }
                firstSelect = false;
                selectPage(focusIndex);
            }
        });
    }

    /***
     * 拿到暫停交易的資料
     */
    public void onSuspendedNotice(String result) {
        showSuspendedNotice(result);
    }

    /***
     * K線頁
     */
    public KLineView getKLineView() {
        return klineView;
    }


    /***
     * 五檔
     */
    public void updatePriceDepth(RFStockPrice price, ItemPriceDepth data) {
        // The data is stored even when drawing fails. Each drawing call swallows its own
        // exceptions, for example from non-numeric reference text or a null depth object.
        this.stockPrice = price;
        this.priceDepth = data;

        try {
            timeAxisView.setOpenPrice(Float.valueOf(price.reference), price.bullBearSell, price.bullBearBuy, true);
        } catch (Exception e) {
        }
        try {
            timeAxisView.setData(priceDepth.pricesBuy, priceDepth.amountsBuy, priceDepth.pricesSell, priceDepth.amountsSell);
        } catch (Exception e) {
        }
    }

    /***
     * K線
     */
    public void updateKLine(RFStockPrice price, ItemOwlData data) {
        // Stores price and series, then draws only when the series is non-empty and klineTitle is
        // K線; otherwise the chart is cleared and maLabel hidden.
        this.stockPrice = price;
        this.klineData = data;
        if (klineView != null) {
            try {
                klineView.setOpenPrice(Float.valueOf(price.reference), Float.valueOf(price.bullBearSell), Float.valueOf(price.bullBearBuy), false);
            } catch (Exception e) {
            }

            if (klineData != null && klineData.getCount() > 0 && "K線".equals(klineTitle)) {
                maLabel.setVisibility(View.VISIBLE);
                // The bar cap depends on the first date string: longer than four characters caps
                // at 65, otherwise at 270. For 100 entries, 8-character dates draw 65 bars and
                // 4-character dates draw 100.
                if (klineData.getDate(0).length() > 4) {
                    // 最多 65 根
                    if (klineData.getCount() >= 65)
                        klineView.setKCount(65);
                    else
                        klineView.setKCount(klineData.getCount());
                } else {
                    // 最多 270 根
                    if (klineData.getCount() >= 270)
                        klineView.setKCount(270);
                    else
                        klineView.setKCount(klineData.getCount());
                }
                klineView.setItemOwlData(klineData);
            } else {
                klineView.clearDraw();
                if(maLabel!=null) {
                    maLabel.setVisibility(View.GONE);
                }
            }
        }
    }

    /***
     * 分價
     */
    public void updateTick(RFStockPrice price, ItemSocket data) {
        // Stores price and tick data. Axis updates swallow exceptions from null values or
        // non-numeric text, and the total is truncated to int.
        this.stockPrice = price;
        this.tickData = data;

        try {
            indexAxisView.setOpenPrice(
                    Float.valueOf(price.openingPrice),
                    Float.valueOf(price.maxPrice),
                    Float.valueOf(price.minPrice), false);
        } catch (Exception e) {

        }

        try {
            indexAxisView.setAmounts(tickData.buy, tickData.sell, (int) tickData.total);
        } catch (Exception e) {
        }
    }

    /***
     * 切換股票時
     */
    public void loadStock(String sId, String name,String kTitle) {
        // Entry point for each stock: resets the rows, records id, name and initial tab title, and
        // replaces the API client. The pages are installed once a token arrives.
        resetData();
        pageId = sId;
        pageName = name;
        klineTitle = kTitle;
        quoteFetcher = new OwlApiClient(context);
        AppApplication.owlAuthManager.getToken(context, headerValue -> initPageList(headerValue));

    }

    /***
     * 頁籤的狀態
     */
    public void setPageVisibility(int visibility) {
        tabStrip.setVisibility(visibility);
    }

    /***
     * 呼叫圖形元件時必須設定的參數(狀態)
     */
    public void setKLineMode(int index) {
        // Index 0 gives a chart with scrolling and cross double-click enabled. Index 1 shows the
        // power view without scrolling and selects the K線 tab. Any other value changes nothing.
        if (klineView != null) {
            switch (index) {
                case 0:
                    klineView.setShowPower(false);
                    klineView.showCross = false;
                    klineView.setCrossDoubleClickListener(true);
                    klineView.setHaveScroll(true);
                    klineView.setStateType(0);
                    klineView.setPriceMode(1);
                    break;
                case 1:
                    klineView.setShowPower(true);
                    klineView.showCross = false;
                    klineView.setCrossDoubleClickListener(false);
                    klineView.setHaveScroll(false);
                    klineView.setStateType(1);
                    klineView.setPriceMode(1);
                    tabStrip.selectTab(indexOfPage("K線"));
                    break;
            }
        }
    }

    /***
     * 呼叫圖形元件時必須設定的參數(TouchEvent)
     */
    public void setKLineOnTouchListener(OnTouchEventListener touchListener) {
        this.touchListener = touchListener;
        if (klineView != null) {
            klineView.setOnTouchEventListener(touchListener);
        }
    }

    /***
     * 呼叫圖形元件時必須設定的參數(X)
     */
    public void setKLineTouchX(float x) {
        if (klineView != null) {
            klineView.setTouchX(x);
        }
    }

    /***
     * 開盤價(昨收,最高,最低)
     */
    public void setOpenPrice(RFStockPrice price) {
        // klineTitle must be non-null, because switching on a null String throws; only 五檔 and K線
        // cause a redraw.
        this.stockPrice = price;
        switch (klineTitle) {
            case "分價":
                break;

            case "五檔":
                updateTick(stockPrice, tickData);
                updatePriceDepth(stockPrice, priceDepth);
                break;
            case "K線":
                updateKLine(stockPrice, klineData);
                break;
        }
    }

    /**
     * Builds a new row view on every call, ignoring the recycled view; a null or empty item yields
     * an empty LinearLayout.
     */
    class InfoListAdapter extends BaseAdapter {
        List<String> items;

        public InfoListAdapter(List<String> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LinearLayout ll = new LinearLayout(context);
            if (items.get(i) == null || "".equals(items.get(i))) {
                return ll;
            }
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setLayoutParams(layoutParams);

            LinearLayout row = new LinearLayout(context);
            LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Padding and margins are ten times the FONT_SCALE preference in pixels, which
            // defaults to 0: a scale of 1.2 gives 12.
            row.setPadding((int)(10* preferences.getFloat(PreferenceKeys.FONT_SCALE, 0)),(int)(10* preferences.getFloat(PreferenceKeys.FONT_SCALE, 0)),
                    (int)(10* preferences.getFloat(PreferenceKeys.FONT_SCALE, 0)),(int)(10* preferences.getFloat(PreferenceKeys.FONT_SCALE, 0)));
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            ll.addView(row, rowLayoutParams);

            View point = new View(context);
            LinearLayout.LayoutParams pointLayoutParams = new LinearLayout.LayoutParams(DeviceUtils.dpToPx(5, context), DeviceUtils.dpToPx(5,context));
            point.setBackgroundResource(R.drawable.bg_point_circle_bluegreen);
            pointLayoutParams.setMargins(0,(int)(10* preferences.getFloat(PreferenceKeys.FONT_SCALE, 0)),
                    (int)(10* preferences.getFloat(PreferenceKeys.FONT_SCALE, 0)),
                    (int)(10* preferences.getFloat(PreferenceKeys.FONT_SCALE, 0)));

            TextView title = new TextView(context);
            LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleLayoutParams.weight = 1.0F;
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            title.setTextColor(Color.WHITE);

            TextView content = new TextView(context);
            LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            content.setTextColor(ContextCompat.getColor(context, R.color.blue3));

            View line = new View(context);
            LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(1, context));
            line.setBackgroundResource(R.color.blue2);

            row.addView(point, pointLayoutParams);
            row.addView(title, titleLayoutParams);
            row.addView(content,contentLayoutParams);
            ll.addView(line, lineLayoutParams);

            // Identity check, so only the list object currently held in indexRows takes this path.
            // Items are split on " , ", so "A , 1.5%" shows A as title and 1.5% as content.
            if (indexRows == items) {
                // 從這裡拿到指標的資料
                String item = indexRows.get(i);
                title.setText(item);
                content.setText("");
                if (item.contains(" , ")) {
                    String[] itemString = item.split(" , ");
                    if (itemString.length > 0) {
                        title.setText(itemString[0]);
                    }
                    if (itemString.length > 1) {
                        content.setText(itemString[1]);
                    }
                }
                return ll;
            }

            // Performance path: labels come from revenueLabels by position, so that array needs at
            // least as many entries as items.
            title.setText(revenueLabels[i]);
            content.setText(items.get(i));
            // A dot after the first character triggers two-decimal formatting, e.g. "12.345"
            // becomes 12.35; a parse failure keeps the raw text.
            if((items.get(i).indexOf(".")) > 0){
                try{
                    content.setText(String.format("%.2f", Float.valueOf(items.get(i))));
                }catch (Exception e){}
            }
            // Labels with 千 after their first character get thousands grouping, e.g. "1234567"
            // becomes 1,234,567; decimal text fails Integer parsing and keeps the earlier result.
            if((revenueLabels[i].indexOf("千"))>0){
                try{
                    content.setText(new DecimalFormat("###,###,###").format(Integer.valueOf(items.get(i))));
                }catch (Exception e){}
            }
            // The percent suffix depends on the label text, not on the value.
            if (title.getText().toString().contains("%")) {
                content.setText(content.getText().toString()+"%");
            }

            return ll;
        }
    }

    /**
     * 三個分頁的表格類別
     */
    class JsonRowAdapter extends BaseAdapter {
        /**
         * Shared by the 主力, 法人 and 資券 tables.
         */
        private List<JSONArray> rows;
        private RowHolder holder;
        private int columnCount;     // 每列的欄數

        /**
         * columnCount must be at least 5, because getView fills children 0 to 4 on every call.
         */
        public JsonRowAdapter(List<JSONArray> rows, int columnCount) {
            this.rows = rows;
            this.columnCount = columnCount;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // Cells are built only when no recycled view is passed; otherwise the holder comes
            // from the view's tag.
            if (view == null) {
                holder = new RowHolder();
                // 每row由 內含n個 TextView LinearLayout組成
                holder.rowLayout = new LinearLayout(context);
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                holder.rowLayout.setLayoutParams(layoutParams);
                // 補上textview
                for (int j = 0; j < columnCount; j++) {
                    TextLiveView itemText = new TextLiveView(context);
                    LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    itemLayoutParams.weight = 1.0f;
                    itemText.setPadding(0, DeviceUtils.dpToPx(10, context), 0, DeviceUtils.dpToPx(10,context));
                    itemText.setGravity(Gravity.CENTER);
                    itemText.setTextColor(Color.WHITE);
                    itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    holder.rowLayout.addView(itemText, itemLayoutParams);
                }
                holder.rowLayout.setTag(holder);
            } else {
                holder = (RowHolder) view.getTag();
            }
            // 綁定View實際的資料
            String date = numberFormat.format(Integer.valueOf(rows.get(i).optString(0).substring(4,8))).replaceAll(",","/");

            String col1 = rows.get(i).optString(3);
            String col2 = rows.get(i).optString(4);
            String col3 = rows.get(i).optString(5);
            String col4 = rows.get(i).optString(6);
            // 對應位置做相對應的參數配置
            ((TextLiveView) holder.rowLayout.getChildAt(0)).setText(date);
            ((TextLiveView) holder.rowLayout.getChildAt(1)).setNumText(col1);
            ((TextLiveView) holder.rowLayout.getChildAt(2)).setNumText(col2);
            ((TextLiveView) holder.rowLayout.getChildAt(3)).setNumText(col3);
            ((TextLiveView) holder.rowLayout.getChildAt(4)).setNumText(col4);

            // For main force rows, the last two cells (columns 5 and 6) get a percent sign.
            if(mainForceRows == rows){
                ((TextLiveView) holder.rowLayout.getChildAt(3)).setText(col3 + "%");
                ((TextLiveView) holder.rowLayout.getChildAt(4)).setText(col4 + "%");
            }

            // For margin rows, the third cell shows column 7 instead of column 4. The fifth cell
            // shows column 6 in white through setText instead of setNumText.
            if(voucherRows == rows){

                String value4 = rows.get(i).optString(7);

                ((TextLiveView) holder.rowLayout.getChildAt(2)).setTextColor(Color.WHITE);
                ((TextLiveView) holder.rowLayout.getChildAt(2)).setText(value4);

                ((TextLiveView) holder.rowLayout.getChildAt(4)).setTextColor(Color.WHITE);
                ((TextLiveView) holder.rowLayout.getChildAt(4)).setText(col4);

            }

            return holder.rowLayout;
        }

        class RowHolder {
            LinearLayout rowLayout;
        }
    }

    // 整個viewpager的adapter
    private class PageAdapter extends RecyclerView.Adapter {

        public class PageHolder extends CollapsibleViewHolder {
            RelativeLayout rowContainer;

            public PageHolder(View itemView) {
                super(itemView);
                rowContainer = (RelativeLayout) itemView;
                // -1 for both sizes is MATCH_PARENT, so each page fills the pager.
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, -1);
                rowContainer.setLayoutParams(params);
            }
        }

        @Override
        public int getItemCount() {
            return tabTitles.length;
        }

        @Override
        public int getItemViewType(int position) {
            // 避免重用 return position會最保險
            return position;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
            PageHolder holder = (PageHolder) viewHolder;
            // Pages not prebuilt by createPageViews are created on first bind, and their adapters
            // are stored in the panel fields here.
            if (pageViews.get(position) == null) {
                switch (tabTitles[position]) {
                    case "K線": {
                        pageViews.put(position, createKLineLayout());
                        break;
                    }
                    case "主力": {
                        // The main force table gets one column more than its label array; the
                        // others match their label count.
                        mainForceAdapter = new JsonRowAdapter(mainForceRows, chipConcentrationLabels.length + 1);
                        pageViews.put(position, createTableWithList("", chipConcentrationLabels, mainForceAdapter));
                        break;
                    }
                    case "五檔":
                        pageViews.put(position, getFifthView());
                        break;
                    case "分價":
                        pageViews.put(position, getTickPriceView());
                        break;
                    case "基本":
                        // 基本 reuses an existing scrollView when there is one.
                        View basicView = scrollView == null ? getPage6() : scrollView;
                        pageViews.put(position, basicView);
                        break;
                    case "法人": {
                        legalPersonAdapter = new JsonRowAdapter(legalPersonRows, institutionalLabels.length);
                        pageViews.put(position, createTableWithList("", institutionalLabels, legalPersonAdapter));
                        break;
                    }
                    case "資券": {
                        voucherAdapter = new JsonRowAdapter(voucherRows, marginLabels.length);
                        pageViews.put(position, createTableWithList("", marginLabels, voucherAdapter));
                        break;
                    }
                    case "績效":
                        performanceAdapter = new InfoListAdapter(performanceRows);
                        pageViews.put(position, createLeftPanel(performanceAdapter));

                        break;
                    case "指標":
                        indexAdapter = new InfoListAdapter(indexRows);
                        pageViews.put(position, createRightPanel(indexAdapter));
                        break;
                }
            }
            // A container gets its page view only once; later binds leave it untouched.
            if (holder.rowContainer.getChildCount() == 0) {
                // 將當期要填入的項目加入畫面
                holder.rowContainer.addView(pageViews.get(position));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 初始化子項的所有畫面物件
            RelativeLayout rLayout = new RelativeLayout(context);
            return new PageHolder(rLayout);
        }
    }

    /***
     * 設定 volumeChart
     */
    public void setTrendView(PriceMacdView chart) {
        // volumeChart supplies the cross and scroll state that loadPageData copies into klineView.
        volumeChart = chart;
    }
}

/*
 * Shows a dialog listing the touch records of one stock, fed live by four socket topics. show()
 * opens a SocketConnection and subscribes to two topics keyed by this stock's number and two
 * topics shared by all stocks. Each message reaching onMessage is parsed with Gson into one of
 * four ItemPoolLog fields, and a rebuild of the list is then posted to the UI thread. refreshList
 * waits until all four fields are set and merges them into one list of String header rows and
 * ItemData detail rows. PoolLogAdapter renders that list with a separate view holder for each kind
 * of row. cancel and dismiss close the socket.
 */
package com.rensavia.rensavia.object;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemPoolLog;
import com.rensavia.rensavia.domain.StockItem;
import com.rensavia.rensavia.utils.HtmlUtils;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.base.BaseDialog;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.base.BaseRecyclerView;
import com.rensavia.rensavia.utils.base.ChainableTextView;
import com.rensavia.rensavia.utils.base.CollapsibleViewHolder;
import com.rensavia.rensavia.utils.base.MessageHandler;
import com.rensavia.rensavia.utils.base.SocketConnection;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class PoolLogDialog extends BaseDialog implements MessageHandler {
    private BaseRecyclerView recyclerView;
    private PoolLogAdapter adapter;
    private TextView titleText;

    private StockItem stock;
    private SocketConnection socketClient;
    /**
     * The latest snapshot from each topic, replaced whole by every new message on that topic;
     * refreshList builds no list while any of the four is still null.
     */
    private ItemPoolLog poolHistoryDaily = null;
    private ItemPoolLog poolEmptyHistoryDaily = null;
    private ItemPoolLog poolHistory = null;
    private ItemPoolLog shortPoolHistory = null;

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * The content view is built at once, so titleText and recyclerView exist before any message
     * can trigger refreshList.
     */
    public PoolLogDialog(Context context, boolean isPool, StockItem stock) {
        super(context, R.style.dialogBgStyle);
        this.stock = stock;
        setupDialog();
    }

    private void setupDialog() {
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(createLayout());
    }

    private View createLayout() {
        RelativeLayout rootLayout = (RelativeLayout) LayoutInflater.from(context)
                .inflate(R.layout.view_pool_log_dialog, null);
        titleText = (TextView) rootLayout.findViewById(R.id.view_pool_log_dialog_txt_stock_name);
        recyclerView = (BaseRecyclerView) rootLayout.findViewById(R.id.view_pool_log_dialog_recycler_view);
        recyclerView.setLayoutManager(new BaseLinearLayoutManager(context));
        recyclerView.showEmptyMessage = true;

        // The title is the stock name and number, followed by a colored label; Html.fromHtml is
        // needed because wrapColor returns markup.
        titleText.setText(Html.fromHtml(stock.stockName + stock.stockNo + HtmlUtils.wrapColor("#9EBEDF", "觸及紀錄")));

        // set listener
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the root layout itself cancels the dialog.
                dialog.cancel();
            }
        });
        return rootLayout;
    }

    private void refreshList() {
        final List adapterItems;
        // 1. 有四個table 必須重組
        if (poolHistoryDaily == null || poolEmptyHistoryDaily == null || poolHistory == null || shortPoolHistory == null) {
            adapter = null;
        } else {
            // The two daily books come from topics keyed by this stock number, so their rows are
            // merged without filtering. They are turned back into JSON because parsePoolHistory
            // takes a JSON string.
            ItemPoolLog poolBook1 = new ItemPoolLog();
            poolBook1.stocks = new ArrayList<>();
            poolBook1.stocks.addAll(poolHistoryDaily.stocks);
            poolBook1.stocks.addAll(poolEmptyHistoryDaily.stocks);
            adapterItems = parsePoolHistory(new Gson().toJson(poolBook1));

            // 再判斷 short pool
            ItemPoolLog shortPoolBook1 = new ItemPoolLog();
            shortPoolBook1.stocks = new ArrayList<>();
            // 製作shortPoolBook
            for (ItemPoolLog.ItemData curData : poolHistory.stocks) {
                if (curData.stockNo.equals(stock.stockNo)) {
                    shortPoolBook1.stocks.add(curData);
                }
            }

            for (ItemPoolLog.ItemData curData : shortPoolHistory.stocks) {
                if (curData.stockNo.equals(stock.stockNo)) {
                    shortPoolBook1.stocks.add(curData);
                }
            }
            // 製作adapterList1
            List adapterItems1 = parsePoolHistory(new Gson().toJson(shortPoolBook1));
            // The short-pool rows are prepended only when their first entry, compared as a string,
            // differs from the first entry of the main list; an empty main list is compared as "".
            // Example: if both lists begin with the same header string, the short-pool rows are
            // left out entirely.
            if (!LearnerUtils.isEmptyValue(adapterItems1)) {
                boolean putList = false; // 只用第一組Item 判斷adapter1參數是否要放入
                String codeChartTitle = LearnerUtils.isEmptyValue(adapterItems) ? "" : String.valueOf(adapterItems.get(0));
                putList = !String.valueOf(adapterItems1.get(0)).equals(codeChartTitle);
                if (putList) {
                    adapterItems.addAll(0, adapterItems1);
                }
            }
            adapter = new PoolLogAdapter(adapterItems);
        }
        recyclerView.setAdapterKeepingPosition(adapter, true, false);
        recyclerView.postInvalidate();
    }

    private void scheduleRefresh() {
        // View.post queues the rebuild on the UI thread, so onMessage can call this from whichever
        // thread delivers socket messages. Each message queues its own rebuild.
        recyclerView.post(() -> refreshList());
    }


    @Override
    public void show() {
        super.show();

        // Every show() opens a new connection and stores it in this field, which cancel and
        // dismiss close.
        socketClient = new SocketConnection(context
                , context.getString(R.string.web_claud_domain)
                , null, new SocketConnection.SocketListener() {
            @Override
            public void onOpened(SocketClient socketClient, String handshakeData) {
                // The two daily topics carry this stock's number in their names. The other two are
                // shared by all stocks, and refreshList filters their rows by stockNo.
                subscribeAll(socketClient
                        , "/topic/poolHistoryDaily." + stock.stockNo
                        , "/topic/poolEmptyHistoryDaily." + stock.stockNo
                        , "/topic/poolHistory"
                        , "/topic/shortPoolHistory"
                        );
            }

            @Override
            public void onClosed(SocketConnection socketClient, String message) {

            }
        });
    }

    @Override
    public void cancel() {
        super.cancel();
        // socketClient is still null if the dialog is cancelled before show() has run.
        if (socketClient != null) {
            socketClient.close();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (socketClient != null) {
            socketClient.close();
        }
    }

    @Override
    public void onMessage(SocketClient socketClient, String topic, Object obj, String message, Object errorMessage) {
        // The order of these checks matters. They use contains, and "/topic/poolHistory" is a
        // prefix of "/topic/poolHistoryDaily.", so the daily topic must be tested first. Each
        // branch returns, so a message fills exactly one field.
        if (topic.contains("/topic/poolHistoryDaily.")) {
            poolHistoryDaily = new Gson().fromJson(message, ItemPoolLog.class);
            scheduleRefresh();
            return;
        }
        if (topic.contains("/topic/poolEmptyHistoryDaily.")) {
            poolEmptyHistoryDaily = new Gson().fromJson(message, ItemPoolLog.class);
            scheduleRefresh();
            return;
        }
        // A poolHistoryDaily message never reaches this test, because the first check has already
        // returned for it.
        if (topic.contains("/topic/poolHistory")) {
            poolHistory = new Gson().fromJson(message, ItemPoolLog.class);
            scheduleRefresh();
            return;
        }
        if (topic.contains("/topic/shortPoolHistory")) {
            shortPoolHistory = new Gson().fromJson(message, ItemPoolLog.class);
            scheduleRefresh();
        }
    }

    /**
     * Adapter for the pool log dialog
     */
    public class PoolLogAdapter extends RecyclerView.Adapter {
        /**
         * A mixed list: String entries become header rows and every other entry must be an
         * ItemPoolLog.ItemData, because onBindViewHolder casts it to that type.
         */
        private List<?> items;

        public PoolLogAdapter(List<?> items) {
            this.items = items;
        }

        /**
         * Returns a 1dp white line with weight 1. In the header's horizontal row, the two dividers
         * share the width left beside the label.
         */
        private View createDivider() {
            View childView = new View(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    helper.dpToPx(1));
            params.weight = 1;

            childView.setBackgroundColor(Color.WHITE);
            childView.setLayoutParams(params);
            return childView;
        }

        /**
         * 123 marks String header rows and 321 everything else. onCreateViewHolder must switch on the same two
         * numbers.
         */
        @Override
        public int getItemViewType(int position) {
            int viewTypeHearder = 123;
            int viewTypeDeatail = 321;

            return items.get(position) instanceof String ? viewTypeHearder : viewTypeDeatail;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final int viewTypeHearder = 123;
            final int viewTypeDeatail = 321;
            // Each holder builds its own views into a bare LinearLayout, so no layout resource is
            // inflated. An unknown type falls back to the detail holder.
            switch (viewType) {
                case viewTypeHearder:
                    return new PoolLogHeaderViewHolder(new LinearLayout(context));
                case viewTypeDeatail:
                    return new PoolLogViewHolder(new LinearLayout(context));
                default:
                    return new PoolLogViewHolder(new LinearLayout(context));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            String title;
            // Dispatches on the holder class rather than viewType. This matches because
            // onCreateViewHolder picks the holder class from the same String test.
            if (holder instanceof PoolLogHeaderViewHolder) {
                PoolLogHeaderViewHolder headerHolder = (PoolLogHeaderViewHolder) holder;

                title = (String) items.get(position);
                headerHolder.labelText.setText(title);

            } else if (holder instanceof PoolLogViewHolder) {
                PoolLogViewHolder dataHolder = (PoolLogViewHolder) holder;
                ItemPoolLog.ItemData data = (ItemPoolLog.ItemData) items.get(position);
                String color = "#FFFFFF";
                String arrow = "-"; // 平、跌、漲
                int clickCount = 1;
                dataHolder.timeText.setText(data.hhmmss);
                // A numeric price is shown with two decimals, so "12.5" becomes "12.50"; anything
                // isFloat rejects is shown unchanged.
                dataHolder.priceText.setText(LearnerUtils.isFloat(data.price) ? String.format("%.2f", Float.valueOf(data.price)) : data.price);

                // spreadType "0" gives a green ▼ and "1" a red ▲. Any other value keeps the white
                // "-".
                switch (data.spreadType) {
                    case "0":
                        arrow = "▼";
                        color = "#80FD80";
                        break;
                    case "1":
                        arrow = "▲";
                        color = "#FD8080";
                        break;
                }

                // The spread cell is HTML: the rate, then the arrow in small type, all wrapped in
                // the chosen color.
                title = data.pxSpreadRate;
                title += HtmlUtils.wrapSmall(arrow, 1);
                title = HtmlUtils.wrapColor(color, title);
                dataHolder.spreadText.setText(Html.fromHtml(title));
                final String direction = data.spreadType.equals("1") ? "多方" : "空方";
                // With clickCount at 1 the label always includes the touch number. spreadType "1"
                // with touchNum 3 gives 多方第 3 次, and any other spreadType gives 空方第 3 次.
                title = clickCount > 0 ? direction + "第 " + data.touchNum + " 次" : direction;
                // 紀錄Touch Number
                dataHolder.chart.setText(title);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * A detail row: the direction label across the top, then time, price and spread side by
         * side in one horizontal row.
         */
        public class PoolLogViewHolder extends CollapsibleViewHolder {
            LinearLayout rowLayout;
            TextView timeText;
            TextView priceText;
            TextView spreadText;
            ChainableTextView chart;

            public PoolLogViewHolder(View inflatedView) {
                super(inflatedView);
                rowLayout = (LinearLayout) inflatedView;
                rowLayout.setPadding(helper.dpToPx(10)
                        , helper.dpToPx(5)
                        , helper.dpToPx(10)
                        , helper.dpToPx(10));

                // A list item's root needs RecyclerView.LayoutParams; MATCH_PARENT width makes the
                // row span the list.
                RecyclerView.LayoutParams layoutParams
                        = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                        , ViewGroup.LayoutParams.WRAP_CONTENT);
                // rowLayout params

                rowLayout.setOrientation(LinearLayout.VERTICAL);

                // child views params
                LinearLayout childLayout = new LinearLayout(context);
                LinearLayout.LayoutParams headerLayoutParams
                        = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                        , ViewGroup.LayoutParams.WRAP_CONTENT);
                childLayout.setOrientation(LinearLayout.HORIZONTAL);

                // child view
                timeText = createCellText();
                timeText.setGravity(Gravity.CENTER_VERTICAL);
                priceText = createCellText();
                priceText.setGravity(Gravity.CENTER);
                spreadText = createCellText();
                spreadText.setGravity(Gravity.RIGHT);

                chart = new ChainableTextView(context);
                chart.withLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                chart.withTextSize(14);
                chart.withTextColor(Color.parseColor("#58EFFE"));
                chart.withGravity(Gravity.RIGHT);

                childLayout.addView(timeText);
                childLayout.addView(priceText);
                childLayout.addView(spreadText);

                // The chart label is added before the cell row, so it sits above that row in the
                // vertical layout.
                rowLayout.addView(chart);
                rowLayout.addView(childLayout, headerLayoutParams);

                rowLayout.setLayoutParams(layoutParams);
            }

            /**
             * Each cell gets weight 1 with MATCH_PARENT width, so LinearLayout gives each of the
             * three cells one third of the row.
             */
            private TextView createCellText() {
                TextView textView = new TextView(context);

                LinearLayout.LayoutParams headerLayoutParams
                        = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                        , LinearLayout.LayoutParams.MATCH_PARENT);
                headerLayoutParams.weight = 1;

                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                textView.setTextColor(Color.WHITE);
                textView.setLayoutParams(headerLayoutParams);
                return textView;
            }
        }


        /**
         * A header row: a divider, the title text, then another divider, laid out in the
         * LinearLayout's default horizontal orientation.
         */
        public class PoolLogHeaderViewHolder extends CollapsibleViewHolder {
            LinearLayout rowLayout;
            TextView labelText;

            public PoolLogHeaderViewHolder(View inflatedView) {
                super(inflatedView);

                rowLayout = (LinearLayout) inflatedView;
                rowLayout.setGravity(Gravity.CENTER_VERTICAL);

                rowLayout.setPadding(helper.dpToPx(10)
                        , helper.dpToPx(5), helper.dpToPx(10)
                        , helper.dpToPx(5));

                rowLayout.addView(createDivider());


                labelText = new TextView(context);
                RelativeLayout.LayoutParams textParams
                        = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                        , ViewGroup.LayoutParams.WRAP_CONTENT);
                textParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                labelText.setPadding(helper.dpToPx(25), 0, helper.dpToPx(25), 0);
                labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                labelText.setTextColor(Color.YELLOW);
                rowLayout.addView(labelText, textParams);
                rowLayout.addView(createDivider());
            }
        }
    }
}

/*
 * Drives a stock order panel: it shows the chosen stock's live quote, buy and sell depth and the
 * two latest match rows, checks the price and quantity the user types, and places a signed order
 * once the user confirms in a dialog. setStock disables the trade controls, stores the new code,
 * requests the quote rule, closes both sockets and calls startSubscriptions, which opens the order
 * socket and requests the auth that the depth socket needs. Socket messages reach onMessage and
 * are replayed on the UI thread, where the topic decides which view changes. The last matching
 * stock0 quote is kept in latestPrice and reused for the market price, the price-limit check and
 * the match-row colours. Buy and sell clicks go through submitOrder, which fills the confirmation
 * dialog; its confirm button signs and sends the order.
 */
package com.rensavia.rensavia.object.order;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.ui.DialogHelper;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemCapitalData;
import com.rensavia.rensavia.domain.ItemMarketIndex;
import com.rensavia.rensavia.domain.ItemOwlAuth;
import com.rensavia.rensavia.domain.ItemPriceDepth;
import com.rensavia.rensavia.domain.ItemSocket;
import com.rensavia.rensavia.domain.MarketIndexCate;
import com.rensavia.rensavia.object.CapitalOrderPlugin;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.utils.HtmlUtils;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.StockListLoader;
import com.rensavia.rensavia.utils.base.MessageHandler;
import com.rensavia.rensavia.utils.base.SocketConnection;
import com.rensavia.rensavia.utils.base.SocketHelper;
import com.rensavia.rensavia.utils.websocket.client.core.AuthHeader;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.ItemPriceMatch;
import com.talrevex.graphview.metrics.ViewMetrics;
import com.talrevex.graphview.trend.TradeVolumeGraph;
import com.talrevex.starwave_meta.params.RFStockPrice;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves as its own socket MessageHandler, passing most parse and subscribe hooks to SocketHelper,
 * and as the TextWatcher of both the price and quantity fields, so the estimated total follows
 * typing.
 */
public class OrderPanel extends OrderPanel2 implements MessageHandler, TextWatcher {
    /**
     * The symbol on screen; it stays null until setStock runs, and incoming quotes, position
     * records and quote rules are compared with it so data for any other stock is ignored.
     */
    String stockCode;
    String stockName;
    OrderDialog orderConfirmDialog;
    /**
     * Shares per unit typed in the quantity field, set by updateTradeButtons: 1000 for "整股" and
     * "盤後", 1 for "零股". It scales both the estimated total and the share count that is sent, e.g.
     * 3 units × 1000 = 3000 shares.
     */
    int lotSize = 1000;
    /**
     * orderSocket carries the stock0 quote topic and the two per-user queues, depthSocket the
     * stock1 depth topic; both are closed and set to null by disconnectSockets.
     */
    SocketConnection orderSocket, depthSocket;
    DecimalFormat numberFormat = new DecimalFormat("###,###,###,###,###");
    /**
     * Both dialogs are built once in the constructor and hidden right away, so the socket close
     * handlers only need to show them again.
     */
    DialogHelper socketErrorDialog = new DialogHelper(), authErrorDialog = new DialogHelper();
    /**
     * Can still hold the previous stock's quote just after a switch, so getMarketPrice and the
     * colour code check its symbol or compare against it directly.
     */
    RFStockPrice latestPrice;
    /**
     * The older row shows match entry 1 and the newer row entry 0.
     */
    MatchView olderMatchView, newerMatchView;

    public OrderPanel(final Context context) {
        super(context);

        {
            // The dialog is created once and reused; submitOrder refills its lists and tags the
            // confirm button with the action text before each show.
            orderConfirmDialog = new OrderDialog(this.context, profitRing);
            orderConfirmDialog.confirmButton.setText("確定");
            // Wrapped in ThrottledClickListener(1500) like the buy and sell buttons, so the work
            // happens only in onDebouncedClick.
            orderConfirmDialog.confirmButton.setOnClickListener(new ThrottledClickListener(1500) {
                @Override
                public void onDebouncedClick(View v) {
                    // The dialog is closed and every input is copied into finals at once, so edits
                    // made while signing is still in progress do not change the order that is
                    // sent.
                    orderConfirmDialog.cancel();
                    final String stockCode = OrderPanel.this.stockCode;
                    final boolean isLimitPrice = trade.typeSelector.isLimitPrice();
                    final String optionType = trade.typeSelector.getOptionType();
                    final String investType = trade.typeSelector.getInvestType();
                    // A 14-digit stamp down to the second; it goes into the signed value and,
                    // after the account number, forms client_order_no.
                    final String timeCode = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                    // The field counts units and is turned into shares with lotSize; submitOrder
                    // only shows this dialog after the same field parsed to a non-zero integer.
                    final int stockCount = Integer.valueOf(trade.quantityInput.priceEdit.getText().toString()) * lotSize;
                    // For a market order the price sent is the latest matching quote price from
                    // getMarketPrice, or "0" when there is none.
                    final String orderPrice = isLimitPrice ? trade.priceInput.priceEdit.getText().toString() : getMarketPrice();
                    // Account number, stock code, share count and timeCode are joined with no
                    // separator; for stock "2330" and 3000 shares the middle reads "23303000".
                    final String valueToSign = profitRing.getAccountData().acno + OrderPanel.this.stockCode + stockCount + timeCode;
                    // The sign result is posted back with runOnUiThread, so placeOrder and the
                    // later toast both start from the UI thread.
                    profitRing.signAndSend((Activity) OrderPanel.this.context, valueToSign, new CapitalSignCallback() {
                        @Override
                        public void onDataReceived(final CapitalSignData data) {
                            ((Activity) OrderPanel.this.context).runOnUiThread(() -> submitCapitalOrder(investType, v, stockCount, isLimitPrice, optionType, timeCode, data, stockCode));
                        }

                        // Maps the captured choices to order codes: credit type 借→"4", 券→"3",
                        // 資→"2", anything else "1"; the confirm button's tag, set by submitOrder
                        // to the clicked button's text, gives "B" for "買進" and "S" otherwise;
                        // trade_kind is "1" only for a whole-lot market order; trade_unit is "0"
                        // for whole lot, "2" for odd lot, "3" for any other option.
                        private void submitCapitalOrder(String investType, final View v, final int stockCount, boolean isLimitPrice, String optionType, String timeCode, CapitalSignData data, final String stockCode) {
                            profitRing.placeOrder(
                                    (Activity) OrderPanel.this.context,
                                    stockCode,
                                    "借".equals(investType) ? "4" : "券".equals(investType) ? "3" : "資".equals(investType) ? "2" : "1", //an = 信用別
                                    "買進".equals(v.getTag()) ? "B" : "S", //buy_sale = 買賣別
                                    String.valueOf(stockCount), //qty = 數量
                                    orderPrice, //price = 價格
                                    "整股".equals(optionType) && !isLimitPrice ? "1" : "2", //trade_kind = 交易種類
                                    "''", //order_type = 委託種類
                                    "0", //is_short = 現貨 or 借券
                                    "整股".equals(optionType) ? "0" : "零股".equals(optionType) ? "2" : "3", //trade_unit = 交易單位
                                    profitRing.getAccountData().acno + timeCode, //client_order_no = 他自訂的下單編號
                                    data.account,
                                    data.token,
                                    data.remark,
                                    data.price,
                                    (ItemCapitalData result, ItemCapitalData error) -> {
                                        // Only result "0" leads to a toast; any other result ends
                                        // here with nothing shown.
                                        if ("0".equals(result.result)) {
                                            // The stock list is checked so the toast can show the
                                            // name from stockDataMap, falling back to the bare
                                            // symbol when the stock is unknown or has no entry.
                                            AppApplication.stockListLoader.checkStock(OrderPanel.this.context, stockCode, new StockListLoader.StockListCheckListener() {
                                                @Override
                                                public void onChecked(String symbol, boolean hasStock) {
                                                    // The count shown is shares, not units, e.g. "委託成功
                                                    // 買進 <name> 3000 股" for 3 whole lots.
                                                    final String result = "委託成功 " + ("買進".equals(v.getTag()) ? "買進 " : "賣出 ") + (hasStock && AppApplication.stockDataMap.get(symbol) != null ? AppApplication.stockDataMap.get(symbol).stockName : symbol) + " " + stockCount + " 股";
                                                    // Red for a buy and green for a sell, matching the
                                                    // confirmation dialog's background.
                                                    profitRing.showToast("買進".equals(v.getTag()) ? Color.RED : Color.GREEN, result);
                                                }
                                            });
                                        }
                                    });
                        }
                    });
                }
            });
        }

        // Each button passes its own label as the action, and that text later picks the dialog
        // colours, the confirm tag and the B or S code, so relabelling a button changes the side
        // it trades.
        trade.buyButton.setOnClickListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View v) {
                String action = ((TextView) v).getText().toString();
                submitOrder(action);
            }
        });

        trade.sellButton.setOnClickListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View v) {
                String action = ((TextView) v).getText().toString();
                submitOrder(action);
            }
        });

        // showConfirm followed at once by dismiss builds the dialog ahead of time; its retry
        // button opens a new order socket.
        socketErrorDialog.showConfirm(this.context, "重試", new DialogHelper.ButtonCallback() {
            @Override
            public void onPressed(Dialog dialog) {
                dialog.cancel();
                connectOrderSocket();
            }
        }, null, null, "與伺服器連線失敗，請稍後再試。");
        socketErrorDialog.dismiss();

        // Retry here requests a fresh auth through loadPendingOrders, which rebuilds the depth
        // socket for the stockCode current at the time of the press.
        authErrorDialog.showConfirm(this.context, "重試", new DialogHelper.ButtonCallback() {
            @Override
            public void onPressed(Dialog dialog) {
                dialog.cancel();
                loadPendingOrders(stockCode);
            }
        }, null, null, "與伺服器連線失敗，請稍後再試。");
        authErrorDialog.dismiss();

        // Tapping a depth label copies that price into the field only in limit mode; in market
        // mode the field shows "市價" and stays disabled.
        chart.barChart.setOnClickFifthListener(new TradeVolumeGraph.OnFifthClickListener() {
            @Override
            public void onItemClick(String label) {
                if (trade.typeSelector.isLimitPrice()) {
                    trade.priceInput.setEditText(label);
                    trade.priceInput.moveCursorToEnd();
                }
            }
        });

        // A type change reruns updateTradeButtons, which resets the button states, lotSize and the
        // price field together.
        trade.typeSelector.setOnTypeChangeListener(new OptionSelectorView.OnTypeChangeListener() {
            @Override
            public void onTypeChanged() {
                updateTradeButtons();
            }
        });

        // Both fields report to this panel; onTextChanged recomputes the estimated total on every
        // keystroke.
        trade.priceInput.priceEdit.addTextChangedListener(this);
        trade.quantityInput.priceEdit.addTextChangedListener(this);

        // Each row gets the same 20-unit height that drawRow uses as its row height.
        olderMatchView = new MatchView(this.context);
        newerMatchView = new MatchView(this.context);
        {
            int height = helper.toPx(20);
            container.addView(olderMatchView, new androidx.appcompat.widget.LinearLayoutCompat.LayoutParams(androidx.appcompat.widget.LinearLayoutCompat.LayoutParams.MATCH_PARENT, height));
            container.addView(newerMatchView, new androidx.appcompat.widget.LinearLayoutCompat.LayoutParams(androidx.appcompat.widget.LinearLayoutCompat.LayoutParams.MATCH_PARENT, height));
        }
    }

    /**
     * Builds a two-line summary: whether day trading is allowed ("1" in contra), whether shorting
     * below the flat price is allowed ("1" in specialLimit), then the credit and lend percentages
     * and quotas. It is blank when the rule is empty or belongs to another stock, as happens when
     * the reply arrives after a switch. On result "0" it also refreshes positions, so positions
     * load after the rule.
     */
    private void updateRuleLabel(ItemCapitalData data, ItemCapitalData.StockOrderRule rule) {
        String text =
                (LearnerUtils.isEmptyValue(rule).booleanValue() || !stockCode.equals(rule.companyNo)) ? "" :
                        String.format("%s現股當沖 平盤下%s放空\n資%s 券%s 資餘%s 券餘%s ",
                                "1".equals(rule.contra) ? "可" : "不可",
                                "1".equals(rule.specialLimit) ? "可" : "不可",
                                rule.creditPercent,
                                rule.lendPercent,
                                rule.creditQuota,
                                rule.lendQuota);

        header.changeLabel.setText(text);

        if (data != null && "0".equals(data.result)) refreshPositions();
    }

    /**
     * Does nothing without an auth. Any old depth socket is closed first; a new one is opened only
     * when the code is non-null and either empty or still the current stock, so an auth for a
     * stock the user has left opens nothing, and nothing opens when there is no top activity.
     */
    private void connectDepthSocket(String stockCode, ItemOwlAuth auth) {
        if (auth != null) {
            if (depthSocket != null) {
                depthSocket.close();
                depthSocket = null;
            }

            if (stockCode != null && (LearnerUtils.isEmptyValue(stockCode) || stockCode.equals(this.stockCode))) {
                if (AppApplication.getTopActivity() == null) {
                    return;
                }
                // depthSocket was set to null just above, so a new connection is made on every
                // call that gets this far.
                if (depthSocket == null) {
                    depthSocket = new SocketConnection(context, auth.websocketServiceUrl, SocketConnection.toHeaderList(new AuthHeader("Bearer", auth.token)), new SocketConnection.SocketListener() {
                        @Override
                        public void onOpened(SocketClient client, String sessionId) {
                            // Uses the code passed in, giving "/topic/stock1.<code>", so the
                            // subscription matches the auth it was opened with.
                            subscribeAll(client, "/topic/stock1." + stockCode);
                        }

                        @Override
                        public void onClosed(SocketConnection socketConnection, String message) {
                            // The error dialog appears only when the closing connection is still
                            // the current depthSocket, was not closed by the user, and the dialog
                            // is not already showing; closes from replaced sockets are ignored.
                            if (socketConnection == depthSocket && depthSocket != null && !depthSocket.isClosedByUser() && authErrorDialog.getDialog() != null && !authErrorDialog.getDialog().isShowing()) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        authErrorDialog.getDialog().show();
                                    }
                                });
                            }
                        }
                    });
                }
                // Automatic reconnect is off, so recovery goes only through the retry dialog.
                depthSocket.reconnectEnabled = false;
            }
        }
    }

    /**
     * Label for the confirmation dialog; any type other than 資, 券 or 借, "沖" included, shows 現股.
     */
    private String getInvestTypeName() {
        String type = trade.typeSelector.getInvestType();
        switch (type) {
            case "資":
                return "融資";
            case "券":
                return "融券";
            case "借":
                return "借券";
            default:
                return "現股";
        }
    }

    /**
     * Returns "0" unless the latest quote belongs to the current stock; submitOrder then rejects a
     * market order and updateTotalAmount drops the amount.
     */
    private String getMarketPrice() {
        return latestPrice != null && !LearnerUtils.isEmptyValue(latestPrice.symbol) && latestPrice.symbol.equals(stockCode) ? latestPrice.price : "0";
    }

    /**
     * The stock code goes to the callback along with this panel, and connectDepthSocket compares
     * such a code with the current stock before it connects.
     */
    private void loadPendingOrders(final String stockCode) {
        AppApplication.wsAuthLoader.load(context, new OwlAuthCallback(this, stockCode));
    }

    /**
     * This method does not close an existing orderSocket; setStock calls disconnectSockets before
     * it, and the retry dialog appears only after the current socket has closed.
     */
    private void connectOrderSocket() {
        orderSocket = new SocketConnection(context, context.getString(R.string.web_socket_domain), null, new SocketConnection.SocketListener() {
            @Override
            public void onOpened(SocketClient client, String sessionId) {
                // The quote topic for the current stock plus the two per-user queues; their
                // messages all reach onMessage.
                subscribeAll(client,
                        "/topic/stock0." + stockCode,
                        "/user/queue/sellBuy",
                        "/user/queue/match");
            }

            @Override
            public void onClosed(final SocketConnection socket, String message) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (socket == orderSocket && orderSocket != null && !orderSocket.isClosedByUser() && socketErrorDialog.getDialog() != null && !socketErrorDialog.getDialog().isShowing()) {
                            socketErrorDialog.getDialog().show();
                        }
                    }
                });
            }
        });
        // Automatic reconnect is off; the user retries through socketErrorDialog.
        orderSocket.reconnectEnabled = false;
    }

    /**
     * The parse, send and subscribe hooks below all pass straight to SocketHelper with this panel
     * as the first argument.
     */
    @Override
    public ItemMarketIndex parseMarketIndex(MarketIndexCate group, String json) {
        return SocketHelper.toMarketIndex(this, group, json);
    }

    @Override
    public SparseArray parseOhlc(String json) {
        return SocketHelper.toMovingAverages(this, json);
    }

    @Override
    public int parseCodeTable(String json) {
        return SocketHelper.parseSignedSmallInt(this, json);
    }

    /**
     * Nothing to do here; the total is recomputed in onTextChanged.
     */
    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void sendChatMatch(Context context, String to, SocketClient socketClient) {
        SocketHelper.sendChatMatch(this, context, to, socketClient);
    }

    /**
     * Forwards the auth together with the stock code it was requested for, so connectDepthSocket
     * can drop it if the stock has changed.
     */
    public void onOwlAuthReceived(final String stockCode, final ItemOwlAuth auth) {
        connectDepthSocket(stockCode, auth);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Setting each field to null after closing means a close callback that runs later no longer
     * matches the current field and shows no dialog; the callbacks also check isClosedByUser.
     */
    public void disconnectSockets() {
        if (orderSocket != null) {
            orderSocket.close();
            orderSocket = null;
        }

        if (depthSocket != null) {
            depthSocket.close();
            depthSocket = null;
        }
    }

    /**
     * Does nothing before a stock is set; otherwise it opens the order socket and requests the
     * auth for the depth socket.
     */
    public void startSubscriptions() {
        if (!LearnerUtils.isEmptyValue(stockCode)) {
            connectOrderSocket();
            loadPendingOrders(stockCode);
        }
    }

    /**
     * For each unrealized record of the current stock it adds five cells: trade kind, market
     * price, coloured profit, held quantity and average price, so several records give several
     * groups of five. The quantity is stockNos minus unknowNos, e.g. 5000 - 1000 = "4000", or "-"
     * when either is not an integer. With no match the row shows five "-" placeholders.
     */
    public void refreshPositions() {
        profitRing.fetchUnRealized((Activity) context, new CapitalOrderPlugin.UnRealizedCallback() {
            @Override
            public void onResult(ItemCapitalData result, List<ItemCapitalData.UnRealizedData> list) {
                List<String> positions = new ArrayList<>();
                if (!LearnerUtils.isEmptyValue(list)) {
                    for (ItemCapitalData.UnRealizedData item : list) {
                        if (stockCode.equals(item.stockId)) {
                            String quantity;
                            try {
                                int stockNos = Integer.valueOf(item.stockNos);
                                int unknowNos = Integer.valueOf(item.unknowNos);
                                quantity = String.valueOf(stockNos - unknowNos);
                            } catch (Exception e) {
                                quantity = "-";
                            }
                            positions.add(item.tradeKind);
                            positions.add(profitRing.formatPrice(item.marketPrice));
                            positions.add(profitRing.colorizeChange(profitRing.formatNumber(item.profit)));
                            positions.add(profitRing.formatNumber(quantity));
                            positions.add(profitRing.formatPrice(item.avgPrice));
                        }
                    }
                }
                if (LearnerUtils.isEmptyValue(positions).booleanValue()) {
                    String[] emptyPlaceholders = new String[]{"-", "-", "-", "-", "-"};
                    positions = new ArrayList<>(Arrays.asList(emptyPlaceholders));
                }
                stockInfo.valueRow.setItems(positions, null, 0);
            }
        });
    }

    /**
     * The reply goes to updateRuleLabel, which also refreshes positions when the result is "0".
     */
    public void loadStockRule() {
        profitRing.fetchStockQuota((Activity) context, stockCode, (data, rule) -> OrderPanel.this.updateRuleLabel(data,rule));
    }

    /**
     * Messages may arrive off the UI thread, so the whole dispatch is posted to it. Empty topics
     * or payloads, and anything before a stock is set, are dropped; topics are matched with
     * contains.
     */
    @Override
    public void onMessage(SocketClient client, String topic, Object payload, String destination, Object data) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (LearnerUtils.isEmptyValue(topic)
                        || LearnerUtils.isEmptyValue(payload)
                        || LearnerUtils.isEmptyValue(stockCode)) return;

                RFStockPrice priceStock0 = null;
                if (topic.contains("/topic/stock0.")) {
                    // Every stock0 message makes sendChatMatch and sendChatSellBuy run for the
                    // current stock on the same client, so these two sends follow every quote.
                    if (!LearnerUtils.isEmptyValue(client)) sendChatMatch(context, stockCode, client);
                    if (!LearnerUtils.isEmptyValue(client)) sendChatSellBuy(context, stockCode, client);
                    if (payload instanceof RFStockPrice) priceStock0 = (RFStockPrice) payload;

                    // Quotes whose symbol differs from stockCode are ignored, which matters just
                    // after a stock switch.
                    if (priceStock0 != null && stockCode.equals(priceStock0.symbol)) {
                        {
                            latestPrice = priceStock0;
                            trade.priceInput.setRFStockPrice(priceStock0);

                            // The price field is disabled either by setStock or by market mode.
                            // editTextEmpty is true when the field does not show "市價": then the
                            // field is enabled and prefilled with the quote price. When it shows
                            // "市價" it stays in market mode and only the total is refreshed with
                            // the new quote.
                            if (!trade.priceInput.isEnabled()) {
                                String hintPrice = "市價";
                                boolean editTextEmpty = !hintPrice.equals(trade.priceInput.priceEdit.getText().toString());
                                if (!editTextEmpty) {
                                    updateTotalAmount();
                                } else {
                                    trade.priceInput.setEnable(true);
                                    trade.priceInput.priceEdit.setText(priceStock0.price);
                                }
                            }
                            // Enables the controls disabled by setStock; the buttons go through
                            // updateTradeButtons only when both are disabled, that is after
                            // setStock, so a mode that left one button off is kept.
                            if (!trade.quantityInput.isEnabled()) trade.quantityInput.setEnable(true);
                            if (!trade.typeSelector.isEnabled()) trade.typeSelector.setEnabled(true);
                            if (!trade.buyButton.isEnabled() && !trade.sellButton.isEnabled()) updateTradeButtons();
                            try {
                                // Passes the reference price and both limits to the depth chart; a
                                // non-numeric reference throws and is ignored.
                                chart.barChart.setOpenPrice(Float.valueOf(priceStock0.reference), priceStock0.bullBearSell, priceStock0.bullBearBuy, true);
                            } catch (Exception e) {
                            }
                            // The spread's sign picks the style: zero is white, positive is red
                            // with "+" and ▲, negative is line_green with ▼, its minus sign
                            // already in the spread text; non-numeric spreads count as zero.
                            float priceChange = 0;
                            if (LearnerUtils.isFloat(priceStock0.spread)) priceChange = Float.valueOf(priceStock0.spread);
                            String sign = "";
                            String arrow = "";

                            if (priceChange == 0) {
                                header.priceRight.setTextColor(0xffffffff);
                            } else if (priceChange > 0) {
                                sign = "+";
                                arrow = "▲";
                                header.priceRight.setTextColor(ContextCompat.getColor(context, R.color.red));
                            } else if (priceChange < 0) {
                                sign = "";
                                arrow = "▼";
                                header.priceRight.setTextColor(ContextCompat.getColor(context, R.color.line_green));
                            }

                            View child = header.priceRight;
                            try {
                                child.setBackgroundResource(R.color.transparent);
                                // Applies only when both limits are non-zero: a price exactly
                                // equal to bullBearSell gets a red cell, one equal to bullBearBuy
                                // a green cell, both with white text; a non-numeric price throws
                                // and leaves the cell transparent.
                                if (priceStock0.bullBearBuy != 0 && priceStock0.bullBearSell != 0) {
                                    if (Float.valueOf(priceStock0.price) == priceStock0.bullBearSell) {
                                        child.setBackgroundResource(R.drawable.bg_round_cell_red2);
                                        header.priceRight.setTextColor(0xffffffff);
                                    } else if (Float.valueOf(priceStock0.price) == priceStock0.bullBearBuy) {
                                        child.setBackgroundResource(R.drawable.bg_round_cell_green2);
                                        header.priceRight.setTextColor(0xffffffff);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                // With spread "0.5", rate "1.2" and a rise this gives "+0.5
                                // (+1.2%)▲", set in small type after the price; a rate of "--"
                                // leaves only the price.
                                String text1 = priceStock0.rate.equals("--") ? "" : String.format(sign + "%s (" + sign + "%s", priceStock0.spread, priceStock0.rate + "%)" + arrow);
                                String text2 = priceStock0.price + " " + HtmlUtils.wrapSmall(text1, 2);
                                header.priceRight.setText(Html.fromHtml(text2));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (topic.contains("/topic/stock1.")) {
                    // Depth replies pass their buy and sell price and amount arrays to the bar
                    // chart; failures there are ignored.
                    ItemPriceDepth reply = null;
                    if (payload instanceof ItemPriceDepth) reply = (ItemPriceDepth) payload;
                    if (reply != null) {
                        try {
                            chart.barChart.setData(reply.pricesBuy, reply.amountsBuy, reply.pricesSell, reply.amountsSell);
                        } catch (Exception e) {
                        }
                    }
                } else if (topic.contains("/user/queue/match")) {
                    // Entry 0 is the newer match and entry 1 the older one; with fewer than two
                    // entries both rows keep their old data.
                    ItemPriceMatch match = (ItemPriceMatch) payload;
                    if (match != null && !LearnerUtils.isEmptyValue(match.match) && match.match.size() >= 2) {
                        olderMatchView.setData(match.match.get(1));
                        newerMatchView.setData(match.match.get(0));
                    }
                } else if (topic.contains("/user/queue/sellBuy")) {
                    // Buy, sell and total amounts go to the candle chart, the total cut to an int.
                    ItemSocket reply = null;
                    if (payload instanceof ItemSocket) reply = (ItemSocket) payload;
                    if (reply != null) {
                        try {
                            chart.candleChart.setAmounts(reply.buy, reply.sell, (int) reply.total);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Total = price × units × lotSize, e.g. 12.5 × 3 × 1000 = 37500, giving "單位 1,000 股 , 約 37,500
     * 元". A field that does not parse counts as zero and drops the amount part; Math.ceil rounds
     * fractional totals up.
     */
    public void updateTotalAmount() {
        double buyPrice = 0;
        int s = 0;
        try {
            buyPrice = Float.valueOf(trade.typeSelector.isMarketPrice() ? getMarketPrice() : trade.priceInput.priceEdit.getText().toString());
        } catch (Exception e) {
        }
        try {
            s = Integer.valueOf(trade.quantityInput.priceEdit.getText().toString());
        } catch (Exception e) {
        }

        double total = buyPrice * s * lotSize;
        trade.unitHint.setText("單位 " + numberFormat.format(lotSize) + " 股" + (total != 0 ? " , 約 " + numberFormat.format(Math.ceil(total)) + " 元" : ""));
    }

    /**
     * Both buttons are enabled first, then the credit type may turn one off (alpha 0.2 marks it):
     * "沖" turns off sell, "借" turns off buy, while 資, 券 and any other type keep both on.
     */
    public void updateTradeButtons() {
        trade.buyButton.setEnabled(true);
        trade.buyButton.setAlpha(1f);
        trade.sellButton.setEnabled(true);
        trade.sellButton.setAlpha(1f);

        String type = trade.typeSelector.getInvestType();
        switch (type) {
            case "資":
                break;
            case "券":
                break;
            case "沖":
                trade.buyButton.setEnabled(true);
                trade.buyButton.setAlpha(1f);
                trade.sellButton.setEnabled(false);
                trade.sellButton.setAlpha(0.2f);
                break;
            case "借":
                trade.buyButton.setEnabled(false);
                trade.buyButton.setAlpha(0.2f);
                trade.sellButton.setEnabled(true);
                trade.sellButton.setAlpha(1f);
                break;
            default:
                break;
        }

        // lotSize must be set before updateTotalAmount below; an unknown option type leaves the
        // previous lotSize in place.
        String optionType = trade.typeSelector.getOptionType();
        switch (optionType) {
            case "整股":
                lotSize = 1000;
                break;
            case "盤後":
                lotSize = 1000;
                break;
            case "零股":
                lotSize = 1;
                break;
            default:
                break;
        }

        updateTotalAmount();

        boolean isLimitPrice = trade.typeSelector.isLimitPrice();
        // Limit mode brings back the stock price and enables the field; market mode writes "市價"
        // and disables it, the text onMessage later tests for.
        if (isLimitPrice) {
            trade.priceInput.showStockPrice();
            trade.priceInput.setEnable(true);
        } else {
            trade.priceInput.setEditText("市價");
            trade.priceInput.setEnable(false);
        }
    }

    @Override
    public int parseBattery(String data) {
        return SocketHelper.parseSmallInt(this, data);
    }

    /**
     * Checks the price, then the quantity, showing an alert and returning on the first failure;
     * only then does it fill and show the confirmation dialog.
     */
    public void submitOrder(String action) {
        float price = 0;
        try {
            final String priceString = trade.priceInput.priceEdit.getText().toString();
            // A price with three or more decimals is refused unless the digits after the second
            // are all zero: "12.345" leaves "5", so price becomes 0, while "12.300" leaves "0" and
            // passes.
            final int pointIndex = priceString.indexOf(".");
            price = Float.valueOf(trade.typeSelector.isLimitPrice() ? priceString : getMarketPrice());
            if (pointIndex != -1 && (priceString.length() - pointIndex) > 3 && Integer.valueOf(priceString.substring(pointIndex + 3, priceString.length())) != 0) price = 0;
        } catch (Exception e) {
        }

        // An empty or non-integer quantity stays 0 and is refused below.
        float s = 0;
        try {
            s = Integer.valueOf(trade.quantityInput.priceEdit.getText().toString());
        } catch (Exception e) {
        }

        boolean isPriceFit = false;

        // With no quote yet latestPrice is null, the check throws, isPriceFit stays false and
        // every order is refused until a quote arrives. The price must lie between bullBearBuy and
        // bullBearSell, both ends included.
        try {
            //在漲跌停內
            boolean isWithinPriceLimits = latestPrice.bullBearBuy <= price && latestPrice.bullBearSell >= price;
            // The price is scaled to hundredths and rounded to int, so the tick size from
            // LearnerUtils.getTickSize is compared on that same hundredths scale. For example,
            // 12.35 becomes 1235 and must divide evenly by the tick.
            boolean isPriceValid = Math.round(price * 100) % LearnerUtils.getTickSize(price) == 0;
            if (isPriceValid && isWithinPriceLimits) isPriceFit = true;
        } catch (Exception e) {
        }

        // Shows the invalid-price alert with the app's OK label; the quantity is only checked once
        // the price passes.
        if (price == 0 || !isPriceFit) {
            DialogHelper helper = new DialogHelper();
            helper.showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, "請輸入有效的委託價格");
            return;
        }

        if (s == 0) {
            DialogHelper helper = new DialogHelper();
            helper.showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, "請輸入有效的委託數量");
            return;
        }

        // Dialog values are drawn in "#FFB1B0" for a buy and "#00FF00" otherwise, over a red or
        // green background.
        if (orderConfirmDialog != null) {
            String color = "#FFB1B0";
            if ("買進".equals(action)) color = "#FFB1B0";
            else color = "#00FF00";

            // The confirm listener reads this tag to choose between B and S.
            orderConfirmDialog.confirmButton.setTag(action);
            int backgroundColor = "買進".equals(action) ? Color.RED : Color.GREEN;
            orderConfirmDialog.optionList.setBackgroundColor(backgroundColor);

            List<String> optionList = new ArrayList<>(Arrays.asList("請確認" + action + "下單資料"));
            orderConfirmDialog.optionList.setItems(optionList, null, 0);

            // Label and value pairs in rows: account, stock code and name, credit type with
            // action, price with two decimals, and the typed unit count followed by a line giving
            // lotSize in shares.
            List<String> array = new ArrayList<>(Arrays.asList(
                    "帳號",
                    HtmlUtils.wrapColor(color, profitRing.getAccountData().text),
                    "商品",
                    HtmlUtils.wrapColor(color, stockCode + " " + stockName),
                    "委託",
                    HtmlUtils.wrapColor(color, getInvestTypeName() + " - " + action),
                    "價格",
                    HtmlUtils.wrapColor(color, String.format("%.2f", price)),
                    "股數",
                    HtmlUtils.wrapColor(color, trade.quantityInput.priceEdit.getText().toString() + " 個單位"),
                    "",
                    HtmlUtils.wrapColor(color, "(單位 " + numberFormat.format(lotSize) + " 股)")
            ));
            orderConfirmDialog.infoList.setItems(array, null, 0);
            // The contents are replaced on every call, but show runs only if the dialog is not
            // already visible.
            if (!orderConfirmDialog.isShowing()) orderConfirmDialog.show();
        }
    }

    @Override
    public ItemOwlData parseKbar(String json) {
        return SocketHelper.toKbarChart(this, json);
    }

    @Override
    public MessageHandler subscribeAll(SocketClient client, String... destinations) {
        return SocketHelper.subscribeAll(this, client, destinations);
    }

    @Override
    public ItemOwlData createKbarTitles() {
        return SocketHelper.createKbarTitles(this);
    }

    /**
     * Only a new code does anything; the controls stay disabled until the first quote for the new
     * stock re-enables them in onMessage.
     */
    public void setStock(String code, String name) {
        if (LearnerUtils.isEmptyValue(stockCode) || !stockCode.equals(code)) {
            header.changeLabel.setText("");

            //Reset trading controls
            {
                trade.setInputsEnabled(false);
                trade.buyButton.setEnabled(false);
                trade.buyButton.setAlpha(0.2f);
                trade.sellButton.setEnabled(false);
                trade.sellButton.setAlpha(0.2f);
            }

            // stockCode must be set before loadStockRule and startSubscriptions, since both read
            // it.
            stockCode = code;
            stockName = name;
            // The label width is toPx(30) per character of the name, e.g. a four-character name
            // gets 4 × toPx(30).
            header.priceLeft.getLayoutParams().width = helper.toPx(30) * stockName.length();
            header.priceLeft.setText(stockName);
            loadStockRule();

            //Refresh sockets
            disconnectSockets();
            startSubscriptions();
        }
    }

    @Override
    public MessageHandler subscribe(SocketClient client, String destination, Object obj) {
        return SocketHelper.subscribeOnce(this, client, destination, obj);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateTotalAmount();
    }

    @Override
    public List parsePoolHistory(String json) {
        return SocketHelper.parseCodeTable(this, json);
    }

    @Override
    public void sendChatSellBuy(Context context, String to, SocketClient socketClient) {
        SocketHelper.sendChatSellBuy(this, context, to, socketClient);
    }

    @Override
    public boolean dispatchIfKnown(SocketClient client, String topic, Object payload) {
        return SocketHelper.dispatchMessage(this, client, topic, payload);
    }

    @Override
    public CopyOnWriteArrayList parsePoolStocks(String json) {
        return SocketHelper.parseStockPool(this, json);
    }

    @Override
    public String unzip(String data) {
        return SocketHelper.unzip(this, data);
    }

    /**
     * Draws one match record on its canvas from a comma-separated string that needs at least seven
     * fields: 0 price, 1 volume, 4 timestamp, 5 bid, 6 ask. The columns are time, bid, ask, price
     * and volume.
     */
    private class MatchView extends RelativeLayout {
        public int padding, textSize = 14;
        private String rowData;
        private int measuredWidth, measuredHeight;
        private Paint[] paints = new Paint[2];
        private DecimalFormat dfThreeDecimal = new DecimalFormat("0.00"), dfZeroDecimal = new DecimalFormat("###,###,###");
        /**
         * "kk" is the 1–24 hour field, used both to parse the 14-digit stamp and to print it as a
         * time.
         */
        private SimpleDateFormat sdfIn = new SimpleDateFormat("yyyyMMddkkmmss"), sdfOut = new SimpleDateFormat("kk:mm:ss");

        public MatchView(Context context) {
            super(context);
            {
                setBackgroundColor(0xff000000);
                padding = helper.toPx(20);

                for (int i = 0; i < paints.length; i++) {
                    paints[i] = new Paint();
                }
                initPaints();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Stores the resolved size so drawRow can split the width into columns.
            measuredWidth = ViewMetrics.resolveMeasureSpec(widthMeasureSpec);
            measuredHeight = ViewMetrics.resolveMeasureSize(heightMeasureSpec);
        }

        private void drawRow(Canvas canvas) {
            if (rowData == null) return;
            try {
                int rowHeight = helper.toPx(20);
                float targetContentHeight = helper.toPx(textSize);

                // The time cell is the width of the text "kk:mm:ss" plus 10 units, and the space
                // left after padding is split into four. With width 1000, a time cell of 200 and
                // padding 30 the cell width is 192.5, so the columns sit at 100 (time, centred)
                // and 392.5, 585, 777.5 and 970 as right edges.
                float timeCellWidth = ViewMetrics.measureText(context, "kk:mm:ss", textSize)[0] + helper.toPx(10);
                float padding = helper.toPx(10);
                float cellWidth = (measuredWidth - timeCellWidth - padding) / 4f;
                int referenceX = 0;
                int referenceY = this.padding;
                float[] columnXs = new float[]{
                        referenceX + timeCellWidth / 2,
                        referenceX + cellWidth + timeCellWidth,
                        referenceX + cellWidth * 2 + timeCellWidth,
                        referenceX + cellWidth * 3 + timeCellWidth,
                        referenceX + cellWidth * 4 + timeCellWidth
                };
                // The baseline starts at the view's padding field, the toPx(20) set in the
                // constructor, not at the local padding.
                int testRowY = referenceY + rowHeight * 0;
                String[] columns = rowData.split(",");
                if (columns == null || columns.length < 7) return;

                initPaints();
                // Non-numeric fields become 0 and negative values are clamped to 0; drawBar then
                // prints "--" for those.
                float currentPrice = LearnerUtils.isFloat(columns[0]) ? Float.valueOf(columns[0]) : 0;
                int volume = LearnerUtils.isInteger(columns[1]) ? Integer.valueOf(columns[1]) : 0;
                float bid = LearnerUtils.isFloat(columns[5]) ? Float.valueOf(columns[5]) : 0;
                float ask = LearnerUtils.isFloat(columns[6]) ? Float.valueOf(columns[6]) : 0;

                if (currentPrice <= 0) currentPrice = 0;
                if (bid <= 0) bid = 0;
                if (ask <= 0) ask = 0;

                colorFor(currentPrice);

                // Moves the baseline up by half the spare row height plus 2 units; at a scale of 3
                // a row of 60 and text of 42 give -9 - 6 = -15.
                float textOffset = -(rowHeight - targetContentHeight) / 2 - helper.toPx(2);
                float contentY = testRowY + textOffset;

                paints[0].setColor(Color.parseColor("#223A4D"));
                paints[0].setColor(0xffffffff);
                // An unparsable timestamp throws here and the catch below stops the row, so
                // nothing after the time is drawn.
                Date date = sdfIn.parse(columns[4]);
                String time = sdfOut.format(date);
                canvas.drawText(time, columnXs[0], contentY, paints[0]);

                // From here the value columns are right-aligned at their x positions.
                paints[0].setTextAlign(Paint.Align.RIGHT);

                drawBar(canvas, columnXs[1], contentY, colorFor(bid), bid);
                drawBar(canvas, columnXs[2], contentY, colorFor(ask), ask);
                drawBar(canvas, columnXs[3], contentY, colorFor(currentPrice), currentPrice);

                // Red when the price is nearer the ask, green when nearer the bid
                switch (Float.valueOf(Math.abs(currentPrice - ask)).compareTo(Float.valueOf(Math.abs(currentPrice - bid)))) {
                    case -1:
                        paints[0].setColor(0xffff0000);
                        break;
                    case 0:
                        paints[0].setColor(0xffffffff);
                        break;
                    case 1:
                        paints[0].setColor(0xff00ff00);
                        break;
                }

                // The volume takes the colour picked just above; zero or a non-integer volume
                // prints "-".
                String volumeString = volume == 0 ? "-" : dfZeroDecimal.format(volume);
                canvas.drawText(volumeString, columnXs[4], contentY, paints[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Paints a box behind the value that ends at x, as wide as the text plus 5 units and as
         * tall as the text, in colors[1], then the text in colors[0]; a background of 0 is fully
         * transparent, so no box shows.
         */
        private void drawBar(Canvas canvas, float x, float y, int[] colors, float value) {
            int[] size = ViewMetrics.measureText(context, dfThreeDecimal.format(value), textSize);
            paints[0].setColor(colors[0]);
            paints[1].setColor(colors[1]);
            canvas.drawRect(x - (size[0] + helper.toPx(5)), y - size[1], x, y, paints[1]);
            canvas.drawText(value == 0 ? "--" : dfThreeDecimal.format(value), x, y, paints[0]);
        }

        /**
         * Returns {text colour, background}: zero or the reference price gives white; bullBearBuy
         * gives white on green; bullBearSell white on red; above the reference red text, below it
         * green text. No quote or a bad reference falls back to white.
         */
        private int[] colorFor(float value) {
            try {
                if (value <= 0) return new int[]{0xffffffff, 0};

                float reference = Float.valueOf(latestPrice.reference);
                if (reference == value) return new int[]{0xffffffff, 0};
                else if (latestPrice.bullBearBuy == value) return new int[]{0xffffffff, 0xff00ff00};
                else if (latestPrice.bullBearSell == value) return new int[]{0xffffffff, 0xffff0000};
                else if (value > reference) return new int[]{0xffff0000, 0};
                else return new int[]{0xff00ff00, 0};
            } catch (Exception e) {
                return new int[]{0xffffffff, 0};
            }
        }

        /**
         * Reapplied on every draw, since drawRow and drawBar change the colours and the text
         * alignment.
         */
        private void initPaints() {
            paints[0].setAntiAlias(true);
            paints[0].setStrokeWidth(ViewMetrics.dpToPx(context, 1));
            paints[0].setTextSize(ViewMetrics.dpToPx(context, textSize));
            paints[0].setTextAlign(Paint.Align.CENTER);
            paints[0].setColor(0xffffffff);

            paints[1].setAntiAlias(true);
            paints[1].setStrokeWidth(ViewMetrics.dpToPx(context, 1));
            paints[1].setTextSize(ViewMetrics.dpToPx(context, textSize));
            paints[1].setTextAlign(Paint.Align.CENTER);
            paints[1].setColor(Color.parseColor("#1EA3CB"));
        }

        /**
         * postInvalidate lets this be called from any thread; the string is split again on the
         * next draw.
         */
        public void setData(String data) {
            this.rowData = data;
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawRow(canvas);
        }
    }
}

/*
 * Shows one existing stock order in a dialog and lets the user delete it, reduce its quantity or
 * change its price, then sends the change through the order service. showOrder must be called with
 * the order first: it opens a quote socket for the order's product, builds the three sets of info
 * rows and wires the tabs. Quotes arriving through onMessage fill stockPrice and the current-price
 * row, and the price-change check needs that quote. The confirm button validates the chosen action
 * and asks the service to sign; it then places the change on the UI thread and, on a result of
 * "0", cancels the dialog and notifies the listener.
 */
package com.rensavia.rensavia.object.order;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemCapitalData;
import com.rensavia.rensavia.object.CapitalOrderPlugin;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.base.MessageHandler;
import com.rensavia.rensavia.utils.base.SocketConnection;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;
import app.ui.DialogHelper;
import com.talrevex.starwave_meta.params.RFStockPrice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrderDialog extends OrderDialogBase implements MessageHandler, OrderLabels {

    /**
     * Receives the service's result only when the order change succeeded, that is when
     * result.result is "0".
     */
    public interface OnOrderResultListener {
        void onResult(ItemCapitalData result);
    }

    CapitalOrderPlugin orderService;
    /**
     * Latest quote for the order's product; showOrder resets it to null and only onMessage sets
     * it, so a price change is rejected until a matching quote has arrived.
     */
    RFStockPrice stockPrice;
    /**
     * Quote connection opened by each showOrder and closed and cleared on cancel.
     */
    SocketConnection socketClient;
    private OnOrderResultListener listener;
    /**
     * Tab titles; a tab's position indexes this list, and both the tab handler and the confirm
     * handler switch on the title text.
     */
    private List<String> actionTitles = new ArrayList<>(Arrays.asList("刪單", "減量", "改價"));
    /**
     * Placeholder rows until showOrder replaces them; rows alternate label and value so the
     * two-column info grid pairs them on one line.
     */
    private List<String> cancelRows = new ArrayList<>(Arrays.asList("現買", "2330台積電", "委託價格", "300.00", "委託股數", "10 股", "成交股數", "3 股", "剩餘股數", "7 股"));
    private List<String> reduceRows = new ArrayList<>(Arrays.asList("現買", "2330台積電", "委託數量", "10 單位", "成交數量", "3 單位", "剩餘數量", "7 單位"));
    private List<String> modifyRows = new ArrayList<>(Arrays.asList("現買", "2330台積電", "目前價格", "300.00", "委託價格", "300.00", "成交均價", "300.00"));
    /**
     * Order being edited; the confirm handler writes the new quantity or price into it before
     * sending.
     */
    ItemCapitalData.ReplyData order;

    public OrderDialog(Context context, CapitalOrderPlugin orderService) {
        super(context);
        bindOrderService(orderService);
    }

    /**
     * Opens a new socket to the configured domain; once it is open it subscribes to this product's
     * quote topic and to the user's order reply queue, and messages then arrive through onMessage.
     */
    private void subscribeStock(String productCode) {
        socketClient = new SocketConnection(context, context.getString(R.string.web_socket_domain), null,
                new SocketConnection.SocketListener() {
            @Override
            public void onOpened(SocketClient client, String message) {
                // 連線後訂閱個股報價與委託回報
                OrderDialog.this.subscribe(client, "/topic/stock0." + productCode, "/user/queue/sellBuy");
            }

            @Override
            public void onClosed(SocketConnection connection, String message) {}
        });
    }

    // 股數換算為單位（每單位 1000 股）
    private String formatQuantity(String qty) {
        // Non-integer input becomes "0"; integer division truncates, so "7500" becomes "7" before
        // the service formats it.
        return orderService.formatQty(LearnerUtils.isInteger(qty) ? String.valueOf(Integer.valueOf(qty) / 1000) : "0");
    }

    /**
     * Called once from the constructor; the handlers read order, stockPrice and the focused tab at
     * click time, not at wiring time.
     */
    protected void bindOrderService(CapitalOrderPlugin orderService) {
        this.orderService = orderService;
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Closing the socket on cancel stops quote messages for an order no longer shown;
                // the null check covers a cancel before any showOrder.
                if (socketClient != null) {
                    socketClient.close();
                    socketClient = null;
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent before showOrder has supplied an order.
                if (order == null) {
                    return;
                }
                String orderType;
                // Order type sent with the change: "2" for the 零股 session, "3" for 盤後, otherwise
                // "0".
                if ("零股".equals(orderService.getSessionName(order.orderCate))) {
                    orderType = "2";
                } else {
                    orderType = "盤後".equals(orderService.getSessionName(order.orderCate)) ? "3" : "0";
                }
                String changeCode = "";
                // The focused tab decides the action, so the tab order must match actionTitles.
                String action = actionTitles.get(optionList.getFocusIndex());
                switch (action) {
                    case "減量":
                        // The reduction amount comes from the same input view, in shares for odd
                        // lots and in units of 1000 shares otherwise.
                        String originalQty = priceInputView.priceEdit.getText().toString().trim();
                        if (!LearnerUtils.isInteger(originalQty)) {
                            // showAlert always returns true, so each failed check here ends the
                            // click after showing its alert.
                            if (showAlert("請輸入有效的減少股數")) {
                                return;
                            }
                        }

                        try {
                            // Any parse failure falls to the catch below, which shows a refresh
                            // prompt instead of sending.
                            Integer qty = Integer.valueOf(originalQty);
                            if (qty <= 0) {
                                if (showAlert("「欲減少股數」必須大於 0")) {
                                    return;
                                }
                            }

                            String qtyStr;
                            // Remaining amount is compared in the unit the user typed: raw shares
                            // for odd lots, units from formatQuantity otherwise.
                            if (isOddLot()) {
                                qtyStr = order.remainingQty;
                            } else {
                                qtyStr = formatQuantity(order.remainingQty);
                            }

                            if (qty > Integer.valueOf(qtyStr)) {
                                if (showAlert("「欲減少股數」不可大於「剩餘股數」")) {
                                    return;
                                }
                            }
                            // Converts back to shares: entering 3 for a board-lot order stores
                            // "3000", while for an odd-lot order 3 stays "3".
                            order.originalQty = String.valueOf(qty * (isOddLot() ? 1 : 1000));
                            // Change codes sent to alterOrder: "C" for reduce, "P" for price, "D"
                            // for delete.
                            changeCode = "C";
                        } catch (Exception ex) {
                            new DialogHelper().showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, "請重新整理後，再次操作。");
                            return;
                        }
                        break;

                    case "改價":
                        float price = 0;
                        try {
                            // 處理有小數的問題
                            String priceStr = priceInputView.priceEdit.getText().toString().trim();
                            // For "300.005" the dot is at 3 and the length is 7, so the tail after
                            // two decimals is "5" and price becomes 0; "300.500" passes because
                            // its tail "0" parses to zero.
                            int periodIndex = priceStr.indexOf(".");
                            // 判斷如果輸入的價格超過兩位小數，則多出的尾數不可大於0
                            price = Float.valueOf(priceStr);
                            if (periodIndex != -1 && priceStr.length() - periodIndex > 3 && Integer.valueOf(priceStr.substring(periodIndex + 3, priceStr.length())) != 0) {
                                price = 0;
                            }
                        } catch (Exception e) { }
                        // Valid only if the price in hundredths is a multiple of the tick size for
                        // that price and lies between the quote's bullBearBuy and bullBearSell;
                        // with no quote yet stockPrice is null, the exception is swallowed and
                        // canTick stays false.
                        boolean canTick = false;
                        try {
                            canTick = Math.round(price * 100) % LearnerUtils.getTickSize(price) == 0 &&
                                    stockPrice.bullBearBuy <= price &&
                                    stockPrice.bullBearSell >= price;
                        } catch (Exception ex) { }

                        // A parse failure also leaves price at 0, so malformed text ends in this
                        // alert.
                        if (price == 0 || !canTick) {
                            showAlert("請輸入有效的委託價格");
                            return;
                        }
                        // The trimmed text, not the parsed float, is what is sent as the new
                        // price.
                        order.price = priceInputView.priceEdit.getText().toString().trim();

                        changeCode = "P";
                        break;

                    case "刪單":
                        changeCode = "D";
                        break;
                }
                // msg[1] is what gets signed, and msg[0] goes to alterOrder along with the
                // signature data.
                String[] msg = orderService.buildOrderKeys(order.productCode, order.originalQty);
                // Final copies so the anonymous callback can capture them.
                final String _changeCode = changeCode;
                final String _orderType = orderType;
                orderService.signAndSend((Activity)context, msg[1], new CapitalSignCallback() {
                    @Override
                    public void onDataReceived(CapitalSignCallback.CapitalSignData signData) {
                        ((Activity)context).runOnUiThread(() -> placeOrder(_changeCode, _orderType, msg, signData));
                    }

                    // Runs on the UI thread; an empty priceMark is sent as the literal "''".
                    private void placeOrder(String changeCode, String orderType, String[] msg, CapitalSignCallback.CapitalSignData signData) {
                        orderService.alterOrder((Activity)context, order.productCode, changeCode, order.price, order.originalQty,
                                orderType, msg[0], order.orderMode, "".equals(order.priceMark) ? "''" : order.priceMark,
                                order.originalKeyNo, order.orderNo, order.condition, signData.account, signData.token,
                                signData.remark, signData.price, (result, info) -> handleOrderResult(result, info));
                    }

                    // The result is moved back to the UI thread before it touches the dialog or
                    // the listener.
                    private void handleOrderResult(ItemCapitalData result, ItemCapitalData info) {
                        ((Activity)context).runOnUiThread(() -> onOrderResult(result));
                    }

                    private void onOrderResult(ItemCapitalData result) {
                        // Only a result of "0" closes the dialog and notifies; any other result
                        // leaves it open with no message.
                        if ("0".equals(result.result)) {
                            OrderDialog.this.cancel();
                            if (listener != null) {
                                listener.onResult(result);
                            }
                        }
                    }
                });
            }
        });
    }

    public void setOnOrderResultListener(OnOrderResultListener listener) {
        this.listener = listener;
    }

    /**
     * A null order is stored and the method returns without showing; clearing stockPrice first
     * stops an earlier product's quote from validating this order's price.
     */
    public void showOrder(ItemCapitalData.ReplyData order) {
        stockPrice = null;
        this.order = order;
        if (order == null) {
            return;
        }
        subscribeStock(order.productCode);
        boolean isOdd = isOddLot();
        String orderCate = orderService.formatReply(this.order);
        String product = order.productCode + order.productName;
        String price = orderService.formatPrice(order.price);
        String qty = orderService.formatQty(order.qty);
        String txQty = orderService.formatQty(order.txQty);
        String remainingQty = orderService.formatQty(order.remainingQty);
        String unit = " 股";
        // Board-lot orders display units of 1000 shares, so 10000 shares shows as 10 單位, while
        // odd-lot orders show raw shares.
        if (!isOdd) {
            unit = " 單位";
            qty = formatQuantity(order.qty);
            txQty = formatQuantity(order.txQty);
            remainingQty = formatQuantity(order.remainingQty);
        }

        cancelRows = new ArrayList<>(Arrays.asList(orderCate, product, "委託價格", price,
                "委託股數", qty + unit, "成交股數", txQty + unit, "剩餘股數", remainingQty + unit));
        reduceRows = new ArrayList<>(Arrays.asList(orderCate, product, "委託股數", qty + unit,
                "成交股數", txQty + unit, "剩餘股數", remainingQty + unit));
        // Slot 3 holds the current-price value, left blank until onMessage fills it.
        modifyRows = new ArrayList<>(Arrays.asList(orderCate, product, "目前價格", "", "委託價格",
                price, "成交均價", orderService.formatPrice(order.averagePrice)));

        optionList.setItems(actionTitles, new FocusTabRecyclerView.OnTabEventListener() {
            @Override
            public void onItemEvent(TextView v, int position, MotionEvent event, int eventIndex) {
                // Each tab swaps the info rows, shows or hides the input and relabels the button;
                // the change-price tab preloads the order price with price stepping, while the
                // reduce tab starts at "0" with plain stepping.
                String pos = actionTitles.get(position);
                switch (pos) {
                    case "刪單":
                        infoList.setItems(cancelRows, null, 0);
                        priceInputView.setVisibility(View.GONE);
                        confirmButton.setText("取消委託");
                        break;
                    case "改價":
                        infoList.setItems(modifyRows, null, 0);
                        priceInputView.setVisibility(View.VISIBLE);
                        priceInputView.setEditText(orderService.formatPrice(order.price));
                        priceInputView.bindPriceStepListeners();
                        confirmButton.setText("確認");
                        break;
                    case "減量":
                        infoList.setItems(reduceRows, null, 0);
                        priceInputView.setVisibility(View.VISIBLE);
                        priceInputView.setEditText("0");
                        priceInputView.bindStepListeners();
                        confirmButton.setText("確認");
                        break;
                }
            }
        }, 0);

        optionList.reselectFocus();

        super.show();
    }

    /**
     * Needs order to be set; checks the session name of its category.
     */
    private boolean isOddLot() {
        return "零股".equals(orderService.getSessionName(order.orderCate));
    }

    /**
     * Always returns true, which the callers treat as a signal to stop.
     */
    public boolean showAlert(String message) {
        new DialogHelper().showConfirm(context, context.getString(R.string.alert_button_ok),
                null, null, null, message);
        return true;
    }

    @Override
    public void onMessage(SocketClient client, String key, Object value, String type, Object extra) {
        ((Activity) context).runOnUiThread(() -> {
        // Empty keys or values are dropped, and only quote-topic messages for the current order's
        // symbol are used, so order-queue replies do nothing here.
        if (LearnerUtils.isEmptyValue(key) || LearnerUtils.isEmptyValue(value)) {
            return;
        }
        if (key.contains("/topic/stock0.")) {
            RFStockPrice price = null;
            if (value instanceof RFStockPrice) {
                price = (RFStockPrice)value;
            }

            if (price != null && order != null && order.productCode.equals(price.symbol)) {
                // Keeps the quote for the price check and passes it to the input view.
                stockPrice = price;
                priceInputView.setRFStockPrice(price);
                if (!LearnerUtils.isEmptyValue(modifyRows)) {
                    // Index 3 is the current-price value slot set up in showOrder.
                    modifyRows.set(3, orderService.formatPrice(price.price));
                }
                // Redraws the info rows so the new quote appears when 改價 is the tab in view.
                if ("改價".equals(actionTitles.get(optionList.getFocusIndex()))) {
                    infoList.setItems(modifyRows, null, 0);
                }
            }
        }
        });
    }
}

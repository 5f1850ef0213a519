/*
 * Defines the callback side of the socket layer. Implementations supply only onMessage(client,
 * target, obj, raw, data), and every other method is a default that forwards to a SocketHelper
 * static method, passing this. SocketHelper.dispatchMessage parses frames through these handler
 * methods, so overriding one, such as parseKbar or unzip, changes the object that later reaches
 * onMessage. In onMessage, obj is the parsed value; it is the body string for unmatched
 * destinations and null for the pool history totals. raw is the frame body, and data is whatever
 * the subscriber passed, or null when subscribeAll was used.
 */
package com.rensavia.rensavia.utils.base;

import android.content.Context;
import android.util.SparseArray;

import com.rensavia.rensavia.domain.ItemMarketIndex;
import com.rensavia.rensavia.domain.MarketIndexCate;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;
import com.talrevex.graphview.ItemOwlData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface MessageHandler {
    /**
     * 建立ohlc table
     */
    default ItemOwlData createKbarTitles() {
        return SocketHelper.createKbarTitles(this);
    }

    /**
     * 解析OHLC
     */
    default SparseArray parseOhlc(String message) {
        return SocketHelper.toMovingAverages(this, message);
    }
    /**
     * 訂閱單一
     */
    default MessageHandler subscribe(SocketClient client, String target, Object data) {
        // Tries the known destination patterns first and falls back to a raw body subscription
        // only when none matches. Returns this, so calls can chain.
        return SocketHelper.subscribeOnce(this, client, target, data);
    }

    /**
     * 訂閱延伸
     */
    default boolean dispatchIfKnown(SocketClient client, String target, Object data) {
        // Returns true when the destination matched a known pattern, even if subscribing then
        // threw.
        return SocketHelper.dispatchMessage(this, client, target, data);
    }

    /**
     * 訂閱多個
     */
    default MessageHandler subscribeAll(SocketClient client, String... targets) {
        return SocketHelper.subscribeAll(this, client, targets);
    }

    /**
     * 解析
     */
    void onMessage(SocketClient client, String target, Object obj, String raw, Object data);

    /**
     * 解ohlc
     */
    default ItemOwlData parseKbar(String message) {
        return SocketHelper.toKbarChart(this, message);
    }

    /**
     * 解指數
     */
    default ItemMarketIndex parseMarketIndex(MarketIndexCate market, String message) {
        return SocketHelper.toMarketIndex(this, market, message);
    }

    /**
     * 解股票池的股票
     */
    default CopyOnWriteArrayList parsePoolStocks(String message) {
        return SocketHelper.parseStockPool(this, message);
    }

    /**
     * 解電池
     */
    default int parseBattery(String message) {
        // Yields 0 to 8, or -1 when the text is out of range or cannot be parsed.
        return SocketHelper.parseSmallInt(this, message);
    }

    /**
     * 解件號
     */
    default int parseCodeTable(String message) {
        // Yields -3 to 3, or 4 when the text is out of range or cannot be parsed.
        return SocketHelper.parseSignedSmallInt(this, message);
    }

    /**
     * 解股票池日報
     */
    default List<Object> parsePoolHistory(String message) {
        // Parsing of this payload is done by PoolLogView.parseLogs, reached through
        // SocketHelper.parseCodeTable.
        return SocketHelper.parseCodeTable(this, message);
    }

    /**
     * 解GZip
     */
    default String unzip(String content) {
        return SocketHelper.unzip(this, content);
    }

    /**
     * 送對單訊息
     */
    default void sendChatMatch(Context context, String symbol, SocketClient client) {
        SocketHelper.sendChatMatch(this, context, symbol, client);
    }

    /**
     * 送買賣超訊息
     */
    default void sendChatSellBuy(Context context, String symbol, SocketClient client) {
        SocketHelper.sendChatSellBuy(this, context, symbol, client);
    }
}

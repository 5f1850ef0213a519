package com.rensavia.rensavia.utils.base;

import android.content.Context;
import android.util.SparseArray;

import com.rensavia.rensavia.domain.ItemMarketIndex;
import com.rensavia.rensavia.domain.MarketIndexCate;
import com.rensavia.rensavia.utils.socket.lib.core.stomp.SocketClient;
import com.talrevex.graphview.ItemOwlData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface MessageHandler {
    /**
     * 建立ohlc table
     */
    ItemOwlData createKbarTitles();

    /**
     * 解析OHLC
     */
    SparseArray parseOhlc(String message);
    /**
     * 訂閱單一
     */
    MessageHandler subscribe(SocketClient client, String target, Object data);

    /**
     * 訂閱延伸
     */
    boolean dispatchIfKnown(SocketClient client, String target, Object data);

    /**
     * 訂閱多個
     */
    MessageHandler subscribeAll(SocketClient client, String... targets);

    /**
     * 解析
     */
    void onMessage(SocketClient client, String target, Object obj, String raw, Object data);

    /**
     * 解ohlc
     */
    ItemOwlData parseKbar(String message);

    /**
     * 解指數
     */
    ItemMarketIndex parseMarketIndex(MarketIndexCate market, String message);

    /**
     * 解股票池的股票
     */
    CopyOnWriteArrayList parsePoolStocks(String message);

    /**
     * 解電池
     */
    int parseBattery(String message);

    /**
     * 解件號
     */
    int parseCodeTable(String message);

    /**
     * 解股票池日報
     */
    List<Object> parsePoolHistory(String message);

    /**
     * 解GZip
     */
    String unzip(String content);

    /**
     * 送對單訊息
     */
    void sendChatMatch(Context context, String symbol, SocketClient client);

    /**
     * 送買賣超訊息
     */
    void sendChatSellBuy(Context context, String symbol, SocketClient client);
}

/*
 * Turns STOMP subscriptions into typed callbacks. dispatchMessage picks a parser by a substring of
 * the destination and subscribes on the SocketClient. For each incoming frame it parses the body
 * and hands both the parsed object and the raw body to MessageHandler.onMessage. Parsing goes back
 * through the handler's methods (H.parseKbar, H.unzip and so on), whose defaults call the static
 * parsers here. subscribeOnce and subscribeAll fall back to a plain subscription that delivers the
 * body string when no pattern matches. Parse failures are printed and either drop the frame or
 * yield a fallback value such as -1, 4, null or an empty list.
 */
package com.rensavia.rensavia.utils.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.rensavia.rensavia.domain.ItemMA;
import com.rensavia.rensavia.domain.ItemMarketIndex;
import com.rensavia.rensavia.domain.ItemPriceDepth;
import com.rensavia.rensavia.domain.ItemPriceKbar;
import com.rensavia.rensavia.domain.ItemSocket;
import com.rensavia.rensavia.domain.ItemStockPool;
import com.rensavia.rensavia.domain.ItemStockPrice;
import com.rensavia.rensavia.domain.MarketIndexCate;
import com.rensavia.rensavia.domain.result.ItemResultSendMatch;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.stockview.PoolLogView;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketClient;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.ItemPriceMatch;
import com.talrevex.starwave_meta.params.RFStockPrice;

import app.log.Logger;
import app.ui.core.json.JsonArrayReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主題tool
 */
public final class SocketHelper {
    /**
     * 訂閱通知
     */
    public static boolean dispatchMessage(final MessageHandler H, final SocketClient client, final String destination, final Object dataA) {
        // Branches are tested in order, and the first whose text the destination contains wins.
        // Order matters: "/topic/poolHistoryDaily.X" also contains "/topic/poolHistory" but is
        // caught by the daily branch first. A matched branch returns true even when subscribing
        // threw, and false means no pattern matched. Inside the listeners, exceptions are printed
        // and that frame is dropped.
        if (destination.contains("/topic/stock0.")) {// 交易資訊
            try {
                // The body is a JSON object whose "content" string holds an RFStockPrice.
                // LearnerUtils.parseStockPrice decides whether the frame is delivered, and a false
                // result drops it.
                client.topic(destination).subscribe(message -> {
                    try {
                        JsonArrayReader jr = new JsonArrayReader();
                        JSONObject content = new JSONObject(message.getBody());
                        String info = jr.getString(content, "content").replaceAll("\"", "\"");// 解JSON
                        RFStockPrice stockInfo = new Gson().fromJson(info, RFStockPrice.class);
                        if (!LearnerUtils.parseStockPrice(stockInfo)) {// 不需更新畫面
                            return;
                        }
                        H.onMessage(client, destination, stockInfo, message.getBody(), dataA);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        if (destination.contains("/topic/stock1.")) {// 五檔
            try {
                client.topic(destination).subscribe(message -> {
                    try {
                        // The data comes in two layers: the body is an ItemStockPrice envelope,
                        // and its content string is itself JSON for ItemPriceDepth, which
                        // LearnerUtils.parsePriceDepth processes before delivery.
                        ItemStockPrice depthInfo = new Gson().fromJson(message.getBody(), ItemStockPrice.class);
                        ItemPriceDepth depth = new Gson().fromJson(depthInfo.content, ItemPriceDepth.class);
                        LearnerUtils.parsePriceDepth(depth);
                        H.onMessage(client, destination, depth, message.getBody(), dataA);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        if (destination.contains("/topic/kbarSymbol.")) {// k棒

            try {
                // Parsing goes through H.parseKbar, so an overriding handler changes what arrives.
                // The default catches its own errors and yields at least the title row.
                client.topic(destination).subscribe(message ->
                        H.onMessage(client, destination, H.parseKbar(message.getBody()), message.getBody(), dataA));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        if (destination.contains("/user/queue/match")) {// 成交訊息
            try {
                client.topic(destination).subscribe(message -> {
                    Logger.logError("qz? [SocketHelper] " + message.getBody());
                    try {
                        // The envelope's content is Base64 text of gzip data, and H.unzip turns it
                        // into JSON text. Empty content stays empty, Gson then returns null, and
                        // the frame is skipped below.
                        ItemStockPrice matchInfo = new Gson().fromJson(message.getBody(), ItemStockPrice.class);
                        String contect = H.unzip(matchInfo.content);
                        ItemPriceMatch match = new Gson().fromJson(contect, ItemPriceMatch.class);
                        if (null == match) {// 空通知不需要更新畫面
                            return;
                        }
                        H.onMessage(client, destination, match, message.getBody(), dataA);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        if (destination.contains("/user/queue/sellBuy")) {// 買賣超
            try {
                client.topic(destination).subscribe(message -> {
                    try {
                        JsonArrayReader jr = new JsonArrayReader();
                        // Each pair of backslash characters is removed from the content string
                        // before it is parsed again as JSON. buy, sell and total must be numeric
                        // strings; otherwise Float.valueOf throws and the frame is dropped.
                        String jsonStr = jr.getString(new JSONObject(message.getBody().toString()), "content").replace("\\\\", "");
                        JSONObject content = new JSONObject(jsonStr);
                        ItemSocket item = new ItemSocket();
                        item.buy = Float.valueOf(jr.getString(content, "buy"));// 買
                        item.sell = Float.valueOf(jr.getString(content, "sell"));// 賣
                        item.total = Float.valueOf(jr.getString(content, "total"));// 總
                        H.onMessage(client, destination, item, message.getBody(), dataA);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        // The ".001" suffix maps to MarketIndexCate.TWSE and ".101" below maps to
        // MarketIndexCate.OTC. toMarketIndex can return null on bad input, and that null is
        // delivered as is.
        if (destination.contains("/topic/securitiesIndex.001")) {// 上市
            try {
                client.topic(destination).subscribe(message ->
                        H.onMessage(client, destination, H.parseMarketIndex(MarketIndexCate.TWSE, message.getBody()), message.getBody(), dataA));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        if (destination.contains("/topic/securitiesIndex.101")) {// 上櫃
            try {
                client.topic(destination).subscribe(message ->
                        H.onMessage(client, destination, H.parseMarketIndex(MarketIndexCate.OTC, message.getBody()), message.getBody(), dataA));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        if (destination.contains("/topic/poolHistoryDaily.")) {// 股票池日報
            try {
                client.topic(destination).subscribe(message ->
                        H.onMessage(client, destination, H.parsePoolHistory(message.getBody()), message.getBody(), dataA));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        if (destination.contains("/topic/poolEmptyHistoryDaily.")) {// 空股票池日報
            try {
                client.topic(destination).subscribe(message ->
                        H.onMessage(client, destination, H.parsePoolHistory(message.getBody()), message.getBody(), dataA));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        if (destination.contains("/topic/poolHistory")) {// 股票池總日報
            try {
                // Checked after the two daily branches, which also contain this text. These totals
                // are delivered with a null parsed object, so the handler must read the raw body.
                client.topic(destination).subscribe(message ->
                        H.onMessage(client, destination, null, message.getBody(), dataA));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        if (destination.contains("/topic/shortPoolHistory")) {// 股票池總日報
            try {
                client.topic(destination).subscribe(message ->
                        H.onMessage(client, destination, null, message.getBody(), dataA));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        // Covers both the long and short pools. "/topic/poolHistory" does not contain
        // "/topic/pool." because a letter, not a dot, follows "pool".
        if (destination.contains("/topic/pool.") || destination.contains("/topic/shortPool.")) {// 股票池的股票代碼列舉
            try {
                client.topic(destination).subscribe(message ->
                        H.onMessage(client, destination, H.parsePoolStocks(message.getBody()), message.getBody(), dataA));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        if (destination.contains("/topic/battery.")) {// 電池
            try {
                client.topic(destination).subscribe(message ->
                        H.onMessage(client, destination, H.parseBattery(message.getBody()), message.getBody(), dataA));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        // codeTable frames go through H.parseCodeTable, which yields -3 to 3, or 4 when the value
        // is invalid.
        if (destination.contains("/topic/codeTable.")) {// 飛雷神
            try {
                client.topic(destination).subscribe(message ->
                        H.onMessage(client, destination, H.parseCodeTable(message.getBody()), message.getBody(), dataA));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        if (destination.contains("/topic/OHLC.")) {// OHLC
            try {
                // OHLC frames yield a SparseArray keyed by period, or null when any field is
                // missing or not numeric.
                client.topic(destination).subscribe(message ->
                        H.onMessage(client, destination, H.parseOhlc(message.getBody()), message.getBody(), dataA));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * 解析hit與plan, 不含正負
     */
    public static int parseSmallInt(final MessageHandler H, String int2) {
        // A comma-separated value uses only its first field. Examples: "5,3" gives 5, " 8 " gives
        // 8, "9" gives -1, and "5 ,3" gives -1 because "5 " does not parse. null also gives -1,
        // through the caught NullPointerException.
        int retInt = -1;
        try {
            int hitOrPlan;
            int2 = int2.trim();
            if (int2.contains(",")) {
                hitOrPlan = Integer.valueOf(int2.split(",")[0]);
            } else {
                hitOrPlan = Integer.valueOf(int2);
            }
            if (hitOrPlan < 0 || hitOrPlan > 8) {
                hitOrPlan = retInt;
            }
            retInt = hitOrPlan;
        } catch (Exception e) {
        }
        return retInt;
    }

    /**
     * 解析趨勢, 含正負
     */
    public static int parseSignedSmallInt(final MessageHandler H, String int2) {
        // 4 lies outside the valid -3 to 3 range, so callers can tell a bad value apart. For
        // example, "-2" gives -2, "7" gives 4 and "x" gives 4.
        int retInt = 4;// 預設4
        try {
            int hitOrPlan = Integer.valueOf(int2.trim());
            if (hitOrPlan < -3 || hitOrPlan > 3) {
                hitOrPlan = retInt;
            }
            retInt = hitOrPlan;
        } catch (Exception e) {
        }
        return retInt;
    }

    /**
     * 轉ohlc
     */
    public static ItemOwlData toKbarChart(final MessageHandler H, String message) {
        // The title row comes from H.createKbarTitles, so the result holds the titles even when
        // parsing fails entirely.
        ItemOwlData chartData = H.createKbarTitles();

        try {
            // A '[' and a ']' anywhere in the text select the array form; otherwise the message is
            // read as one envelope.
            if (message.contains("[") && message.contains("]")) {
                JSONArray array = new JSONArray(message);
                // In the array form, a failing element ends the loop through the outer catch. Rows
                // already added are kept and later elements are lost.
                for (int index = 0; index < array.length(); index++) {
                    ItemStockPrice data = new Gson().fromJson(array.optString(index), ItemStockPrice.class);
                    ItemPriceKbar meta = new Gson().fromJson(data.content, ItemPriceKbar.class);
                    // kbar is caret-separated as time^open^high^low^close^volume, with prices in
                    // hundredths. For example, "t^12345^12500^12300^12400^800" gives open "123.45"
                    // and volume "800". Fewer than six fields throws
                    // ArrayIndexOutOfBoundsException.
                    String[] item = meta.kbar.split("\\^");
                    String[] items = new String[7];
                    items[0] = item[0];// kbar時間
                    items[1] = meta.symbol;// 股票代碼
                    items[2] = String.valueOf(Float.valueOf(item[1]) / 100);// open
                    items[3] = String.valueOf(Float.valueOf(item[2]) / 100);// high
                    items[4] = String.valueOf(Float.valueOf(item[3]) / 100);// low
                    items[5] = String.valueOf(Float.valueOf(item[4]) / 100);// close
                    items[6] = item[5];// 成交量

                    chartData.addItem(new ArrayList<>(Arrays.asList(items)));
                }
            } else {// 單筆資料
                ItemStockPrice data = new Gson().fromJson(message, ItemStockPrice.class);
                ItemPriceKbar meta = new Gson().fromJson(data.content, ItemPriceKbar.class);

                // A bad kbar string in the single form is caught here, and the chart is returned
                // with just the titles.
                try {
                    String[] item = meta.kbar.split("\\^");
                    String[] items = new String[7];
                    items[0] = item[0];// kbar時間
                    items[1] = meta.symbol;// 股票代碼
                    items[2] = String.valueOf(Float.valueOf(item[1]) / 100);// open
                    items[3] = String.valueOf(Float.valueOf(item[2]) / 100);// high
                    items[4] = String.valueOf(Float.valueOf(item[3]) / 100);// low
                    items[5] = String.valueOf(Float.valueOf(item[4]) / 100);// close
                    items[6] = item[5];// 成交量

                    chartData.addItem(new ArrayList<>(Arrays.asList(items)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chartData;
    }

    /**
     * 轉指數chart
     */
    public static ItemMarketIndex toMarketIndex(final MessageHandler H, MarketIndexCate market, String message) {
        // meta is assigned before the later steps, so an exception midway returns a partly filled
        // object rather than null. Only a failure before Gson finishes gives null.
        ItemMarketIndex meta = null;
        try {
            JsonArrayReader jr = new JsonArrayReader();
            JSONObject content = new JSONObject(message);
            // Each pair of backslash characters is stripped from the content string before Gson
            // reads it.
            String jsonStr = jr.getString(content, "content").replace("\\\\", "");
            meta = new Gson().fromJson(jsonStr, ItemMarketIndex.class);
            if (meta != null) {
                // data is split on commas into an IndexData, which is serialized and read back as
                // IndexDetail, so the positional fields land in the detail type.
                meta.itemData = new Gson().fromJson(new Gson().toJson(meta.new IndexData(meta.data.split(","))), ItemMarketIndex.IndexDetail.class);
                // When open, high and low are all "0", the session is marked "0".
                if ("0".equals(meta.open) && "0".equals(meta.high) && "0".equals(meta.low)) {
                    if (meta != null) {
                        meta.tradingSession = "0";
                    }
                }
                meta.market = market;
                meta.itemData.seq = meta.seq;
                // details is Base64 gzip text holding a JSON array of string arrays, and each row
                // becomes an IndexDetail. Rows whose money is "0" are skipped, and the first kept
                // row sets open while open is still "0".
                if (null != meta.details) {
                    meta.details = H.unzip(meta.details);
                    List<String[]> detailList = new Gson().fromJson(meta.details, new StringListTypeToken(H).getType());
                    String[] itemData;
                    // 0 doubles as "not yet set" for high and low. For example, kept indices 100,
                    // 98 and 103 give high "103.0" and low "98.0". If every row is skipped, both
                    // become "0.0", replacing the values from the message.
                    float high = 0, low = 0;
                    for (Iterator<String[]> iterator = detailList.iterator(); iterator.hasNext(); ) {
                        itemData = iterator.next();

                        ItemMarketIndex.IndexDetail item = meta.new IndexDetail(itemData);
                        if ("0".equals(item.money)) {
                            continue;
                        }
                        float index = Float.valueOf(item.index);
                        if ("0".equals(meta.open)) {
                            meta.open = item.index;
                        }
                        high = (index > high || high == 0) ? index : high;
                        low = (index < low || low == 0) ? index : low;
                        meta.detailData.add(item);
                    }
                    meta.high = String.valueOf(high);
                    meta.low = String.valueOf(low);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return meta;
    }

    /**
     * 解析ma
     */
    public static SparseArray toMovingAverages(final MessageHandler H, String message) {
        // Keys are the periods 5, 15, 30 and 60, plus 999 for the day values, and each maps to
        // {average, count}. Any missing or non-numeric field makes the whole result null rather
        // than partial.
        SparseArray array = null;
        try {
            ItemMA meta = new Gson().fromJson(message, ItemMA.class);
            array = new SparseArray();
            array.put(5, new Float[]{Float.valueOf(meta.mv5), Float.valueOf(meta.mv5Count)});
            array.put(15, new Float[]{Float.valueOf(meta.mv15), Float.valueOf(meta.mv15Count)});
            array.put(30, new Float[]{Float.valueOf(meta.mv30), Float.valueOf(meta.mv30Count)});
            array.put(60, new Float[]{Float.valueOf(meta.mv60), Float.valueOf(meta.mv60Count)});
            array.put(999, new Float[]{Float.valueOf(meta.mvDay), Float.valueOf(meta.mvDayCount)});
        } catch (Exception e) {
            e.printStackTrace();
            array = null;
        }

        return array;
    }

    /**
     * 解析股票池的股票
     */
    public static CopyOnWriteArrayList parseStockPool(final MessageHandler H, String message) {
        // Collects the stockNo of each element in the "stocks" array. A missing array gives an
        // empty list, and a failure midway keeps the codes read so far.
        CopyOnWriteArrayList stockList = new CopyOnWriteArrayList();

        try {
            JsonArrayReader jr = new JsonArrayReader();
            JSONArray stocks = jr.getArray(new JSONObject(message), "stocks");
            if (null != stocks) {
                JSONObject item;
                ItemStockPool meta;
                for (int index = 0; index < stocks.length(); index++) {
                    item = stocks.getJSONObject(index);
                    meta = new Gson().fromJson(item.toString(), ItemStockPool.class);
                    stockList.add(meta.stockNo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stockList;
    }

    /**
     * 解析飛雷神
     */
    public static List parseCodeTable(final MessageHandler H, String message) {
        return PoolLogView.parseLogs(message);
    }

    /**
     * 創建chart表頭
     */
    public static ItemOwlData createKbarTitles(final MessageHandler H) {
        // 設定表頭
        ItemOwlData kbarChartData = new ItemOwlData();
        // Seven titles, in the same order as the seven cells toKbarChart writes per row: date,
        // symbol, open, high, low, close, volume.
        kbarChartData.addTitle("日期");
        kbarChartData.addTitle("股票代號");
        kbarChartData.addTitle("開盤價");
        kbarChartData.addTitle("最高價");
        kbarChartData.addTitle("最低價");
        kbarChartData.addTitle("收盤價");
        kbarChartData.addTitle("成交量");

        return kbarChartData;
    }

    /**
     * 發訊息給server
     */
    public static void sendChatMatch(final MessageHandler H, Context context, String symbol, SocketClient client) {
        // Sends the symbol with compressedTillNow "1" as JSON to /app/chat/match. Only a failure
        // is acted on, by logging it.
        ItemResultSendMatch sendDto = new ItemResultSendMatch();
        sendDto.symbol = symbol;
        sendDto.compressedTillNow = "1";
        Gson gson = new Gson();
        client.send("/app/chat/match", gson.toJson(sendDto)).then(() -> {
        }, throwable -> {
            Logger.logError("sendChatMatch failed: " + throwable);
        });
    }

    /**
     * 發訊息給server
     */
    public static void sendChatSellBuy(final MessageHandler H, Context context, String symbol, SocketClient client) {
        // Uses the same request shape without compressedTillNow and sends it to /app/chat/sellBuy.
        // Both the success and failure callbacks do nothing.
        ItemResultSendMatch data = new ItemResultSendMatch();
        data.symbol = symbol;
        Gson gson = new Gson();
        client.send("/app/chat/sellBuy", gson.toJson(data)).then(() -> {
        }, throwable -> {
        });
    }

    /**
     * 處理訊息
     */
    public static MessageHandler subscribeOnce(final MessageHandler H, final SocketClient client, final String destination, final Object dataA) {
        // Routing goes through H.dispatchIfKnown, so a handler that overrides it changes the
        // routing. Unmatched destinations deliver the body string as both obj and raw.
        if (H.dispatchIfKnown(client, destination, dataA)) {
            return H;
        }
        try {
            client.topic(destination).subscribe(message ->
                    H.onMessage(client, destination, message.getBody(), message.getBody(), dataA));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return H;
    }

    /**
     * Applies the same fallback as subscribeOnce to each destination in turn, with null as the
     * extra data. A failure on one destination is printed and the loop continues.
     */
    public static MessageHandler subscribeAll(final MessageHandler H, final SocketClient client, final String... destinations) {
        for (String destination : destinations) {
            if (H.dispatchIfKnown(client, destination, null)) {
                continue;
            }
            try {
                client.topic(destination).subscribe(message ->
                        H.onMessage(client, destination, message.getBody(), message.getBody(), null));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return H;
    }

    /**
     * 解GZip
     */
    public static String unzip(final MessageHandler H, String content) {
        // null or empty input is returned unchanged. Base64.decode throws IllegalArgumentException
        // on malformed input, which is not an IOException, so it is not caught here and reaches
        // the caller.
        if (TextUtils.isEmpty(content)) {
            return content;
        }
        byte[] data = Base64.decode(content, Base64.DEFAULT);
        byte[] buffer;
        GZIPInputStream gzipInputStream = null;
        ByteArrayInputStream byteArrayInputStream;
        try {
            long startTime = System.currentTimeMillis();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayInputStream = new ByteArrayInputStream(data);
            gzipInputStream = new GZIPInputStream(byteArrayInputStream);

            buffer = new byte[256];
            int n;
            // read returns -1 at the end of the stream. Output is copied up to 256 bytes at a
            // time.
            while ((n = gzipInputStream.read(buffer, 0, buffer.length)) > 0) {
                byteArrayOutputStream.write(buffer, 0, n);
            }

            gzipInputStream.close();
            byteArrayInputStream.close();
            byteArrayOutputStream.close();

            Logger.logError("unGZip: " + (System.currentTimeMillis() - startTime) + " ms");

            // The bytes become text using the platform default charset.
            return byteArrayOutputStream.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (gzipInputStream != null) {
                try {
                    gzipInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an IOException, for example when the decoded bytes are not gzip. The
        // original Base64 text is returned.
        return content;
    }
}

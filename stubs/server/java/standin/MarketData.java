package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * The market data file (stubs/server/data/market.json): for each stock and index its past daily
 * bars and one day of ticks, plus the OWL clients, the OWL/owl2 tables and the news. Everything the servers answer about prices is worked out here from
 * those ticks: day state up to a time, minute/day/week/month bars, MACD, five-level depth, the
 * signal values (battery, code table) and the pools they put a stock in. Battery is where the price
 * sits in the day's range (0-8), code table the move over the last five ticks in half ticks (-3..3);
 * a rising stock is in long pool 1/2/3 at battery 5+/7+/7+ with code table 2+, a falling one in the
 * short pools the other way round, and pool 4 holds moves of 3% or more.
 */
final class MarketData {

    static final class Bar {
        String date, hhmm;
        double o, h, l, c, v, amount;

        Bar(String date, String hhmm, double price, double v) {
            this.date = date;
            this.hhmm = hhmm;
            o = h = l = c = price;
            this.v = v;
            amount = price * v;
        }

        void add(double price, double vol) {
            h = Math.max(h, price);
            l = Math.min(l, price);
            c = price;
            v += vol;
            amount += price * vol;
        }
    }

    /** One stock or index: past daily bars and today's ticks with their running values. */
    static final class Sym {
        String symbol, name, exchange, marketType, starwaveId;
        boolean index;
        final List<Bar> daily = new ArrayList<>();
        int n;
        int[] time;
        double[] price, vol, total, bid, ask, high, low, amount, buy, sell, money;
        long[] count;
        int[] battery, codeTable, longLevel, shortLevel;

        double ref() {
            return daily.get(daily.size() - 1).c;
        }

        double rate(int i) {
            return (price[i] - ref()) / ref() * 100;
        }
    }

    /** A stock entering a pool level (side 0 long, 1 short) at tick i. */
    static final class Event {
        final Sym sym;
        final int i, side, level;

        Event(Sym sym, int i, int side, int level) {
            this.sym = sym;
            this.i = i;
            this.side = side;
            this.level = level;
        }
    }

    final String date;
    final Map<String, Sym> syms = new LinkedHashMap<>();
    final List<Event> events = new ArrayList<>();
    final int[] timeline;
    /** Where a replay starts: the first timestamp at which every symbol has a tick. */
    final int startStep;
    final JsonObject tables, owl2, news;
    /** appId/appSecret pairs the OWL APIs accept. */
    final JsonArray clients;

    MarketData(Path file) throws Exception {
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
        date = root.get("date").getAsString();
        tables = root.getAsJsonObject("tables");
        owl2 = root.getAsJsonObject("owl2");
        news = root.getAsJsonObject("news");
        clients = root.getAsJsonArray("clients");
        TreeSet<Integer> times = new TreeSet<>();
        for (JsonElement e : root.getAsJsonArray("symbols")) {
            Sym s = load(e.getAsJsonObject());
            syms.put(s.symbol, s);
            for (int t : s.time) times.add(t);
        }
        timeline = times.stream().mapToInt(Integer::intValue).toArray();
        int open = 0;
        for (Sym s : syms.values()) open = Math.max(open, s.time[0]);
        int step = 0;
        while (timeline[step] < open) step++;
        startStep = step;
        for (Sym s : syms.values()) {
            if (s.index) continue;
            for (int i = 0; i < s.n; i++) {
                for (int k = 1; k <= 3; k++) {
                    if (s.longLevel[i] >= k && (i == 0 || s.longLevel[i - 1] < k)) events.add(new Event(s, i, 0, k));
                    if (s.shortLevel[i] >= k && (i == 0 || s.shortLevel[i - 1] < k)) events.add(new Event(s, i, 1, k));
                }
            }
        }
        events.sort((a, b) -> Integer.compare(a.sym.time[a.i], b.sym.time[b.i]));
    }

    private Sym load(JsonObject o) {
        Sym s = new Sym();
        s.symbol = o.get("symbol").getAsString();
        s.name = o.get("name").getAsString();
        s.exchange = o.get("exchange").getAsString();
        s.marketType = o.get("marketType").getAsString();
        s.index = o.has("starwaveId");
        s.starwaveId = s.index ? o.get("starwaveId").getAsString() : null;
        for (JsonElement e : o.getAsJsonArray("daily")) {
            JsonArray r = e.getAsJsonArray();
            Bar b = new Bar(r.get(0).getAsString(), "", r.get(1).getAsDouble(), r.get(5).getAsDouble());
            b.h = r.get(2).getAsDouble();
            b.l = r.get(3).getAsDouble();
            b.c = r.get(4).getAsDouble();
            s.daily.add(b);
        }
        JsonArray ticks = o.getAsJsonArray("ticks");
        int n = s.n = ticks.size();
        s.time = new int[n];
        s.price = new double[n]; s.vol = new double[n]; s.total = new double[n]; s.bid = new double[n]; s.ask = new double[n];
        s.high = new double[n]; s.low = new double[n]; s.amount = new double[n]; s.buy = new double[n]; s.sell = new double[n];
        s.money = new double[n]; s.count = new long[n];
        s.battery = new int[n]; s.codeTable = new int[n]; s.longLevel = new int[n]; s.shortLevel = new int[n];
        for (int i = 0; i < n; i++) {
            JsonArray r = ticks.get(i).getAsJsonArray();
            double p = r.get(1).getAsDouble();
            s.time[i] = Integer.parseInt(r.get(0).getAsString());
            s.price[i] = p;
            if (s.index) {
                // index rows: time, index, cumulative money (億), count
                s.money[i] = r.get(2).getAsDouble();
                s.count[i] = r.get(3).getAsLong();
                s.vol[i] = s.money[i] - (i > 0 ? s.money[i - 1] : 0);
            } else {
                // stock rows: time, price, volume (lots), best bid, best ask
                s.vol[i] = r.get(2).getAsDouble();
                s.bid[i] = r.get(3).getAsDouble();
                s.ask[i] = r.get(4).getAsDouble();
                s.count[i] = i + 1;
            }
            double prevTotal = i > 0 ? s.total[i - 1] : 0;
            s.total[i] = prevTotal + s.vol[i];
            s.amount[i] = (i > 0 ? s.amount[i - 1] : 0) + p * s.vol[i];
            s.high[i] = i > 0 ? Math.max(s.high[i - 1], p) : p;
            s.low[i] = i > 0 ? Math.min(s.low[i - 1], p) : p;
            boolean atAsk = !s.index && p >= s.ask[i];
            s.buy[i] = (i > 0 ? s.buy[i - 1] : 0) + (atAsk ? s.vol[i] : 0);
            s.sell[i] = (i > 0 ? s.sell[i - 1] : 0) + (atAsk ? 0 : s.vol[i]);
            s.battery[i] = s.high[i] == s.low[i] ? 4 : (int) Math.round(8 * (p - s.low[i]) / (s.high[i] - s.low[i]));
            double move = (p - s.price[Math.max(0, i - 5)]) / tickSize(s, p) / 2;
            s.codeTable[i] = (int) Math.max(-3, Math.min(3, Math.round(move)));
            double rate = s.rate(i);
            int b = s.battery[i], c = s.codeTable[i];
            s.longLevel[i] = rate <= 0 ? 0 : b >= 7 && c >= 2 ? 3 : b >= 7 ? 2 : b >= 5 ? 1 : 0;
            s.shortLevel[i] = rate >= 0 ? 0 : b <= 1 && c <= -2 ? 3 : b <= 1 ? 2 : b <= 3 ? 1 : 0;
        }
        return s;
    }

    // ---- lookups ----

    Sym get(String symbol) {
        return symbol == null ? null : syms.get(symbol);
    }

    Sym byStarwaveId(String id) {
        for (Sym s : syms.values()) if (id.equals(s.starwaveId)) return s;
        return null;
    }

    List<Sym> stocks() {
        List<Sym> list = new ArrayList<>();
        for (Sym s : syms.values()) if (!s.index) list.add(s);
        return list;
    }

    int endTime() {
        return timeline[timeline.length - 1];
    }

    /** Index of the last tick at or before time t, or -1. */
    static int at(Sym s, int t) {
        int i = -1;
        while (i + 1 < s.n && s.time[i + 1] <= t) i++;
        return i;
    }

    static double tickSize(Sym s, double p) {
        if (s.index) return 0.01;
        return p < 10 ? 0.01 : p < 50 ? 0.05 : p < 100 ? 0.1 : p < 500 ? 0.5 : p < 1000 ? 1 : 5;
    }

    static String f2(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }

    static String vol(Sym s, double v) {
        return s.index ? f2(v) : String.valueOf(Math.round(v));
    }

    static String hhmmss(int t) {
        return String.format(Locale.ROOT, "%06d", t);
    }

    String stamp(Sym s, int i) {
        return date + hhmmss(s.time[i]);
    }

    String clock(Sym s, int i) {
        String t = hhmmss(s.time[i]);
        return date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6) + " "
                + t.substring(0, 2) + ":" + t.substring(2, 4) + ":" + t.substring(4);
    }

    Sym benchmark(Sym s) {
        return "OTC".equals(s.exchange) ? get("TWC00") : get("TWA00");
    }

    // ---- quotes ----

    /** Price, single volume, total volume, open, time, best bid, best ask, seq: the app's match line. */
    String matchLine(Sym s, int i) {
        return f2(s.price[i]) + "," + Math.round(s.vol[i]) + "," + Math.round(s.total[i]) + "," + f2(s.price[0]) + ","
                + stamp(s, i) + "," + f2(s.bid[i]) + "," + f2(s.ask[i]) + "," + (i + 1);
    }

    /** A quote in the shape of RFStockPrice, as of tick i. */
    JsonObject quote(Sym s, int i) {
        double ref = s.ref(), tick = tickSize(s, ref);
        double up = Math.floor(ref * 1.1 / tick) * tick, down = Math.ceil(ref * 0.9 / tick) * tick;
        JsonObject q = new JsonObject();
        q.addProperty("symbol", s.symbol);
        q.addProperty("name", s.name);
        q.addProperty("exchange", s.exchange);
        q.addProperty("type", s.index ? "index" : "stock");
        q.addProperty("tradingSession", "0");
        q.addProperty("seq", String.valueOf(i + 1));
        String line = matchLine(s, i);
        q.addProperty("match", line.substring(0, line.lastIndexOf(',')));
        // the limits as the app reads them (LearnerUtils.parseStockPrice): limit up, limit down, reference
        q.addProperty("bullBearRefPx", f2(up) + "," + f2(down) + "," + f2(ref));
        q.addProperty("dayHighLow", f2(s.high[i]) + "," + f2(s.low[i]));
        q.addProperty("price", f2(s.price[i]));
        q.addProperty("openingPrice", f2(s.price[0]));
        q.addProperty("reference", f2(ref));
        q.addProperty("maxPrice", f2(s.high[i]));
        q.addProperty("minPrice", f2(s.low[i]));
        q.addProperty("spread", f2(s.price[i] - ref));
        q.addProperty("rate", f2(s.rate(i)));
        q.addProperty("singleVolume", vol(s, s.vol[i]));
        q.addProperty("totalAmount", vol(s, s.total[i]));
        q.addProperty("averagePrice", f2(s.amount[i] / s.total[i]));
        q.addProperty("bestBuy", f2(s.bid[i]));
        q.addProperty("bestSell", f2(s.ask[i]));
        q.addProperty("updateTime", stamp(s, i));
        return q;
    }

    /** Five levels each side from the tick's best bid and ask; the queued lots come from the traded volume. */
    JsonObject depth(Sym s, int i) {
        StringBuilder buy = new StringBuilder(), sell = new StringBuilder();
        long seed = Math.round(s.total[i]);
        for (int k = 0; k < 5; k++) {
            double bp = s.bid[i] - k * tickSize(s, s.bid[i]), sp = s.ask[i] + k * tickSize(s, s.ask[i]);
            buy.append(k == 0 ? "" : ",").append(f2(bp)).append(',').append(5 + (seed * (k + 3) + Math.round(s.vol[i])) % 97);
            sell.append(k == 0 ? "" : ",").append(f2(sp)).append(',').append(5 + (seed * (k + 7) + 2 * Math.round(s.vol[i])) % 89);
        }
        JsonObject d = new JsonObject();
        d.addProperty("symbol", s.symbol);
        d.addProperty("tradingSession", "0");
        d.addProperty("type", "1");
        d.addProperty("depthBuy", buy.toString());
        d.addProperty("depthSell", sell.toString());
        return d;
    }

    /**
     * One index record: index, volume, count, money, time, previous close. The app reads volume and
     * money as whole cumulative numbers (it takes their differences as a tick's volume and total):
     * both are the traded value in millions (the data's money is in 億).
     */
    String indexData(Sym s, int i) {
        return f2(s.price[i]) + "," + Math.round(s.money[i] * 100) + "," + s.count[i] + "," + Math.round(s.money[i] * 100) + ","
                + stamp(s, i) + "," + f2(s.ref());
    }

    // ---- bars ----

    /** n-minute bars of ticks 0..last, labelled by their first minute (09:00 based). */
    List<Bar> minuteBars(Sym s, int minutes, int last) {
        List<Bar> bars = new ArrayList<>();
        Bar bar = null;
        int slot = -1;
        for (int i = 0; i <= last; i++) {
            int t = s.time[i], m = (t / 10000 - 9) * 60 + t / 100 % 100;
            int k = Math.min(m, 269) / minutes;
            if (k != slot) {
                int start = 540 + k * minutes;
                bar = new Bar(date, String.format(Locale.ROOT, "%02d%02d", start / 60, start % 60), s.price[i], s.vol[i]);
                bars.add(bar);
                slot = k;
            } else {
                bar.add(s.price[i], s.vol[i]);
            }
        }
        return bars;
    }

    /** Past daily bars plus today's bar made from ticks 0..last, oldest first. */
    List<Bar> dailyBars(Sym s, int last) {
        List<Bar> bars = new ArrayList<>(s.daily);
        if (last >= 0) {
            Bar today = new Bar(date, "", s.price[0], s.vol[0]);
            for (int i = 1; i <= last; i++) today.add(s.price[i], s.vol[i]);
            bars.add(today);
        }
        return bars;
    }

    /** Daily bars folded into weeks ('W') or months ('M'), each dated by its last day. */
    static List<Bar> fold(List<Bar> daily, char unit) {
        List<Bar> out = new ArrayList<>();
        String key = null;
        Bar cur = null;
        for (Bar d : daily) {
            LocalDate day = LocalDate.parse(d.date, DateTimeFormatter.BASIC_ISO_DATE);
            String k = unit == 'W' ? day.get(IsoFields.WEEK_BASED_YEAR) + "-" + day.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) : d.date.substring(0, 6);
            if (!k.equals(key)) {
                cur = new Bar(d.date, "", d.o, 0);
                cur.h = d.h;
                cur.l = d.l;
                out.add(cur);
                key = k;
            }
            cur.date = d.date;
            cur.h = Math.max(cur.h, d.h);
            cur.l = Math.min(cur.l, d.l);
            cur.c = d.c;
            cur.v += d.v;
        }
        return out;
    }

    /** DIF (EMA12 - EMA26), MACD (EMA9 of DIF) and their difference for each bar. */
    static double[][] macd(List<Bar> bars) {
        int n = bars.size();
        double[][] r = new double[3][n];
        double e12 = 0, e26 = 0, sig = 0;
        for (int i = 0; i < n; i++) {
            double c = bars.get(i).c;
            e12 = i == 0 ? c : e12 + (c - e12) * 2 / 13;
            e26 = i == 0 ? c : e26 + (c - e26) * 2 / 27;
            double dif = e12 - e26;
            sig = i == 0 ? dif : sig + (dif - sig) * 2 / 10;
            r[0][i] = dif;
            r[1][i] = sig;
            r[2][i] = dif - sig;
        }
        return r;
    }

    /** The OWL K-bar table for day ('D'), week ('W') or month ('M'): newest first, at most n rows. */
    JsonObject kbarTable(Sym s, char unit, int n) {
        List<Bar> bars = dailyBars(s, s.n - 1);
        if (unit != 'D') bars = fold(bars, unit);
        double[][] m = macd(bars);
        String p = unit == 'W' ? "週" : unit == 'M' ? "月" : "";
        JsonObject t = new JsonObject();
        t.add("Title", strings("日期", "股票代號", "股票名稱", "開盤價", "最高價", "最低價", "收盤價", "成交量", "漲跌", "漲幅",
                p + "DIF", p + "MACD", p + "DIF-" + p + "MACD"));
        JsonArray data = new JsonArray();
        for (int i = bars.size() - 1; i >= 0 && data.size() < n; i--) {
            Bar b = bars.get(i);
            double prev = i > 0 ? bars.get(i - 1).c : b.o;
            data.add(strings(b.date, s.symbol, s.name, f2(b.o), f2(b.h), f2(b.l), f2(b.c), vol(s, b.v), f2(b.c - prev),
                    f2((b.c - prev) / prev * 100), f2(m[0][i]), f2(m[1][i]), f2(m[2][i])));
        }
        t.add("Data", data);
        return t;
    }

    /** A bar in the shape of ItemKBar / RFKbarField. */
    static JsonObject kbar(Sym s, Bar b) {
        JsonObject k = new JsonObject();
        k.addProperty("date", b.date);
        k.addProperty("hhmm", b.hhmm);
        k.addProperty("open", f2(b.o));
        k.addProperty("high", f2(b.h));
        k.addProperty("low", f2(b.l));
        k.addProperty("close", f2(b.c));
        k.addProperty("volume", vol(s, b.v));
        k.addProperty("price", s.index ? f2(b.v) : f2(b.c));
        k.addProperty("avgPrice", f2(b.amount / b.v));
        return k;
    }

    /** Rows of a data-file table for one symbol (when it has a symbol column), newest first, at most n. */
    static JsonObject filter(JsonObject table, String symbol, int n) {
        JsonArray title = table.getAsJsonArray("Title");
        int col = -1;
        for (int i = 0; i < title.size(); i++) {
            String t = title.get(i).getAsString();
            if (t.equals("股票代號") || t.equals("標的代號")) col = i;
        }
        JsonArray rows = new JsonArray();
        for (JsonElement r : table.getAsJsonArray("Data")) {
            if (rows.size() >= n) break;
            if (col < 0 || symbol == null || "all".equals(symbol) || symbol.equals(r.getAsJsonArray().get(col).getAsString())) rows.add(r);
        }
        JsonObject t = new JsonObject();
        t.add("Title", title);
        t.add("Data", rows);
        return t;
    }

    // ---- signals and pools ----

    /** A stock as the pool topics and pool logs list it (ItemStockPool / ItemPoolLog.ItemData). */
    JsonObject poolStock(Sym s, int i) {
        Sym bench = benchmark(s);
        int bi = at(bench, s.time[i]);
        double spreadRate = s.rate(i) - (bi < 0 ? 0 : bench.rate(bi));
        JsonObject o = new JsonObject();
        o.addProperty("stockNo", s.symbol);
        o.addProperty("stockName", s.name);
        o.addProperty("price", f2(s.price[i]));
        // sizes without sign: spreadType gives the direction, "1" a rise (the app draws it red with ▲ and +), "0" a fall
        o.addProperty("pxSpread", f2(Math.abs(s.price[i] - s.ref())));
        o.addProperty("pxSpreadRate", f2(Math.abs(spreadRate)));
        o.addProperty("spreadType", spreadRate >= 0 ? "1" : "0");
        o.addProperty("battery", String.valueOf(s.battery[i]));
        o.addProperty("codeTable", String.valueOf(s.codeTable[i]));
        o.addProperty("time", clock(s, i));
        return o;
    }

    /** Stocks whose pool level on the side is exactly `level` at time t (level 4: the strong/weak list). */
    List<JsonObject> pool(int side, int level, int t) {
        List<JsonObject> out = new ArrayList<>();
        for (Sym s : stocks()) {
            int i = at(s, t);
            if (i < 0) continue;
            boolean in = level == 4 ? (side == 0 ? s.rate(i) >= 3 : s.rate(i) <= -3)
                    : (side == 0 ? s.longLevel[i] : s.shortLevel[i]) == level;
            if (in) out.add(poolStock(s, i));
        }
        return out;
    }

    /** Pool entries up to time t, oldest first: a stock, a side, a level (0 for any level). */
    List<JsonObject> log(String symbol, int side, int level, int t) {
        List<JsonObject> out = new ArrayList<>();
        for (Event e : events) {
            if (e.sym.time[e.i] > t || e.side != side) continue;
            if (symbol != null && !symbol.equals(e.sym.symbol)) continue;
            if (level == 0 ? e.level != 1 : e.level != level) continue;
            out.add(poolStock(e.sym, e.i));
        }
        return out;
    }

    /** The named stock filters of the app's funnel list, at time t. */
    List<JsonObject> screen(String name, int t) {
        List<JsonObject> out = new ArrayList<>();
        for (Sym s : stocks()) {
            int i = at(s, t);
            if (i < 0) continue;
            List<Bar> days = dailyBars(s, i);
            Bar today = days.get(days.size() - 1), prev = days.get(days.size() - 2);
            double[][] m = macd(days);
            int last = days.size() - 1;
            double mean = 0, sd = 0;
            int from = Math.max(0, days.size() - 20);
            for (int k = from; k < days.size(); k++) mean += days.get(k).c / (days.size() - from);
            for (int k = from; k < days.size(); k++) sd += Math.pow(days.get(k).c - mean, 2) / (days.size() - from);
            sd = Math.sqrt(sd);
            double p = s.price[i];
            boolean hit;
            switch (name) {
                case "raise.1": hit = s.rate(i) >= 5; break;
                case "raise.2": hit = s.rate(i) <= -5; break;
                case "batteryUp": hit = s.battery[i] >= 7; break;
                case "batteryDown": hit = s.battery[i] <= 1; break;
                case "macdUp": hit = m[2][last] > 0 && m[2][last] > m[2][last - 1]; break;
                case "macdDown": hit = m[2][last] < 0 && m[2][last] < m[2][last - 1]; break;
                case "gapHigh": hit = today.o > prev.h; break;
                case "gapLow": hit = today.o < prev.l; break;
                case "bollinger.1": hit = p > mean + sd; break;
                case "bollinger.2": hit = p > mean + 2 * sd; break;
                case "bollingerEmpty.1": hit = p < mean - sd; break;
                case "bollingerEmpty.2": hit = p < mean - 2 * sd; break;
                default: return null;
            }
            if (hit) out.add(poolStock(s, i));
        }
        return out;
    }

    /** The warning texts (as the app's filter list names them) a stock in a pool matches. */
    static List<String> warnings(Sym s, int i, int side) {
        List<String> w = new ArrayList<>();
        double r = s.rate(i);
        int b = s.battery[i], c = s.codeTable[i];
        if (side == 0) {
            if (r >= 5) w.add("漲幅5%以上");
            if (b >= 7) w.add("電池值7以上");
            if (b >= 5) w.add("電池值5以上");
            if (c >= 3 && b >= 7) w.add("碼表+3且電池值7以上");
        } else {
            if (r <= -5) w.add("跌幅5%以上");
            if (b <= 2) w.add("電池值2以下");
            if (b <= 5) w.add("電池值5以下");
            if (c <= -3 && b <= 2) w.add("碼表-3且電池值2以下");
        }
        return w;
    }

    /** Volume traded at each price: today up to tick i, plus the past days-1 daily bars spread over their O/H/L/C. */
    Map<String, Long> volumeByPrice(Sym s, int i, int days) {
        Map<String, Long> m = new java.util.TreeMap<>(Collections.reverseOrder());
        for (int k = 0; k <= i; k++) m.merge(f2(s.price[k]), Math.round(s.vol[k]), Long::sum);
        for (int d = s.daily.size() - 1; d >= 0 && d >= s.daily.size() - (days - 1); d--) {
            Bar b = s.daily.get(d);
            for (double p : new double[]{b.o, b.h, b.l, b.c}) m.merge(f2(p), Math.round(b.v / 4), Long::sum);
        }
        return m;
    }

    static JsonArray strings(String... values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(v);
        return a;
    }
}

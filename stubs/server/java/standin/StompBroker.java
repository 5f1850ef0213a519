package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

/**
 * STOMP 1.2 over WebSocket on 127.0.0.1:18081, for web_socket_domain (/websocket), web_claud_domain
 * (/cloud-websocket) and the OWL WebSocket (/owl-websocket, the address the OWL ws-auth gives).
 *
 * A "Bearer" header in a CONNECT on /websocket must be the app's (16 characters, then the last 16 hex of
 * md5(those 16 + "ACME")); a CONNECT without one is let in, as the app's industry screens and
 * ActivityAwp send none; on /owl-websocket the token the OWL ws-auth issued. Heart-beats are
 * negotiated from the client's header. Each connection replays the market data file's day from the
 * first moment every symbol has traded, one market timestamp per standin.tickMillis (default
 * 1000 ms): a SUBSCRIBE gets the topic's state at once and then every change. SEND /app/chat/match
 * and /app/chat/sellBuy answer on /user/queue/match (gzip+base64 content) and /user/queue/sellBuy.
 */
final class StompBroker extends WebSocketServer {
    static final int HEARTBEAT = 10000;

    static final class Sub {
        final String id, destination;
        String last;

        Sub(String id, String destination) {
            this.id = id;
            this.destination = destination;
        }
    }

    static final class Session {
        final WebSocket ws;
        final String path;
        final Map<String, Sub> subs = new LinkedHashMap<>();
        boolean connected;
        int step;
        long heartbeat, lastSent = System.currentTimeMillis();
        String sellBuy;

        Session(WebSocket ws, String path, int step) {
            this.ws = ws;
            this.path = path;
            this.step = step;
        }
    }

    private final MarketData market;
    private final Set<String> wsTokens = ConcurrentHashMap.newKeySet();
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicLong messageId = new AtomicLong();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    StompBroker(StandInServer server) {
        super(new InetSocketAddress(StandInServer.HOST, StandInServer.WS_PORT));
        market = server.market;
        setReuseAddr(true);
        setDaemon(true);
        setConnectionLostTimeout(0);
    }

    @Override
    public void start() {
        super.start();
        try {
            started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (startError != null) throw new IllegalStateException("STOMP port " + StandInServer.WS_PORT, startError);
        long tick = Long.getLong("standin.tickMillis", 1000);
        ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "standin-stomp-clock");
            t.setDaemon(true);
            return t;
        });
        clock.scheduleAtFixedRate(this::advance, tick, tick, TimeUnit.MILLISECONDS);
        clock.scheduleAtFixedRate(this::heartbeats, 1, 1, TimeUnit.SECONDS);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    /** A token for the OWL WebSocket (given out by /owl-ws-api/fifth-top). */
    String issueToken() {
        String t = UUID.randomUUID().toString().replace("-", "");
        wsTokens.add(t);
        return t;
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {
        Session s = new Session(ws, handshake.getResourceDescriptor().replaceAll("\\?.*", ""), market.startStep);
        ws.setAttachment(s);
        sessions.add(s);
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        sessions.remove((Session) ws.getAttachment());
    }

    @Override
    public void onError(WebSocket ws, Exception e) {
        if (ws == null) {
            startError = e;
            started.countDown();
        }
    }

    @Override
    public void onMessage(WebSocket ws, String text) {
        Session s = ws.getAttachment();
        for (String chunk : text.split("\0")) {
            String frame = chunk.replaceFirst("^[\r\n]+", "");
            if (frame.isEmpty()) continue;
            int eol = frame.indexOf('\n');
            String command = (eol < 0 ? frame : frame.substring(0, eol)).trim();
            Map<String, String> h = new LinkedHashMap<>();
            int at = eol < 0 ? frame.length() : eol + 1;
            while (at < frame.length()) {
                int next = frame.indexOf('\n', at);
                if (next < 0) next = frame.length();
                String line = frame.substring(at, next).replace("\r", "");
                at = next + 1;
                if (line.isEmpty()) break;
                int colon = line.indexOf(':');
                if (colon > 0) {
                    boolean raw = command.equals("CONNECT") || command.equals("STOMP");
                    h.putIfAbsent(raw ? line.substring(0, colon) : unescape(line.substring(0, colon)),
                            raw ? line.substring(colon + 1) : unescape(line.substring(colon + 1)));
                }
            }
            frame(s, command, h, at < frame.length() ? frame.substring(at) : "");
        }
    }

    private void frame(Session s, String command, Map<String, String> h, String body) {
        synchronized (s) {
            if (!s.connected && !command.equals("CONNECT") && !command.equals("STOMP")) {
                error(s, "not connected");
                return;
            }
            switch (command) {
                case "CONNECT":
                case "STOMP": {
                    if (!allowed(s.path, h.get("Bearer"))) {
                        error(s, "unauthorized");
                        return;
                    }
                    String[] beat = h.getOrDefault("heart-beat", "0,0").split(",");
                    long wants = beat.length > 1 ? Long.parseLong(beat[1].trim()) : 0;
                    s.heartbeat = wants == 0 ? 0 : Math.max(HEARTBEAT, wants);
                    s.connected = true;
                    write(s, "CONNECTED\nversion:1.2\nheart-beat:" + HEARTBEAT + "," + HEARTBEAT + "\nserver:standin\nuser-name:"
                            + s.ws.getRemoteSocketAddress().getPort() + "\n\n\0");
                    break;
                }
                case "SUBSCRIBE": {
                    Sub sub = new Sub(h.getOrDefault("id", h.get("destination")), h.get("destination"));
                    s.subs.put(sub.id, sub);
                    String first = payload(s, sub.destination, true);
                    if (first != null) message(s, sub, first);
                    sub.last = payload(s, sub.destination, false);
                    break;
                }
                case "UNSUBSCRIBE":
                    s.subs.remove(h.get("id"));
                    break;
                case "SEND":
                    send(s, h.getOrDefault("destination", ""), body);
                    break;
                case "DISCONNECT":
                    receipt(s, h);
                    s.ws.close();
                    return;
                default:
                    break;
            }
            receipt(s, h);
        }
    }

    private boolean allowed(String path, String bearer) {
        if (path.equals("/owl-websocket")) return bearer != null && wsTokens.contains(bearer);
        if (!path.equals("/websocket")) return true;
        // the app's industry screens and ActivityAwp connect to web_socket_domain without the header;
        // a header that is sent must be right
        if (bearer == null) return true;
        if (bearer.length() != 32) return false;
        String md5 = AppServer.md5Hex(bearer.substring(0, 16) + "ACME");
        return bearer.substring(16).equals(md5.substring(md5.length() - 16));
    }

    private void send(Session s, String destination, String body) {
        JsonObject req;
        try {
            req = JsonParser.parseString(body).getAsJsonObject();
        } catch (Exception e) {
            req = new JsonObject();
        }
        String symbol = req.has("symbol") ? req.get("symbol").getAsString() : null;
        MarketData.Sym sym = market.get(symbol);
        if (destination.equals("/app/chat/match") && sym != null) {
            int i = MarketData.at(sym, time(s));
            JsonObject m = new JsonObject();
            m.addProperty("exchange", sym.exchange);
            m.addProperty("symbol", sym.symbol);
            JsonArray lines = new JsonArray();
            for (int k = "1".equals(req.has("compressedTillNow") ? req.get("compressedTillNow").getAsString() : "") ? 0 : Math.max(0, i); k <= i; k++) {
                lines.add(market.matchLine(sym, k));
            }
            m.add("match", lines);
            JsonObject wrap = new JsonObject();
            wrap.addProperty("content", gzipBase64(m.toString()));
            deliver(s, "/user/queue/match", wrap.toString());
        } else if (destination.equals("/app/chat/sellBuy") && sym != null) {
            s.sellBuy = symbol;
            deliver(s, "/user/queue/sellBuy", payload(s, "/user/queue/sellBuy", false));
        } else if (!destination.startsWith("/app/")) {
            for (Session other : sessions) {
                if (other.path.equals(s.path)) deliver(other, destination, body);
            }
        }
    }

    private void deliver(Session s, String destination, String body) {
        if (body == null) return;
        synchronized (s) {
            for (Sub sub : s.subs.values()) {
                if (!sub.destination.equals(destination)) continue;
                message(s, sub, body);
                sub.last = body;
            }
        }
    }

    /** Moves every connection's replay clock one market timestamp on and sends what changed. */
    private void advance() {
        for (Session s : sessions) {
            synchronized (s) {
                if (!s.connected || s.step >= market.timeline.length - 1) continue;
                s.step++;
                for (Sub sub : new ArrayList<>(s.subs.values())) {
                    String p = payload(s, sub.destination, false);
                    if (p != null && !p.equals(sub.last)) {
                        message(s, sub, p);
                        sub.last = p;
                    }
                }
            }
        }
    }

    private void heartbeats() {
        long now = System.currentTimeMillis();
        for (Session s : sessions) {
            synchronized (s) {
                if (s.connected && s.heartbeat > 0 && now - s.lastSent >= s.heartbeat - 500) write(s, "\n");
            }
        }
    }

    private int time(Session s) {
        return market.timeline[s.step];
    }

    // ---- topics ----

    /** The body for a destination at the connection's replay time; the first one (initial) may be a full snapshot. */
    private String payload(Session s, String destination, boolean initial) {
        int t = time(s);
        if (destination.equals("/user/queue/sellBuy")) {
            MarketData.Sym sym = market.get(s.sellBuy);
            int i = sym == null ? -1 : MarketData.at(sym, t);
            if (i < 0) return null;
            JsonObject c = new JsonObject();
            c.addProperty("buy", MarketData.vol(sym, sym.buy[i]));
            c.addProperty("sell", MarketData.vol(sym, sym.sell[i]));
            c.addProperty("total", MarketData.vol(sym, sym.total[i]));
            return content(c.toString());
        }
        if (!destination.startsWith("/topic/")) return null;
        String topic = destination.substring(7);
        int dot = topic.indexOf('.');
        String name = dot < 0 ? topic : topic.substring(0, dot), arg = dot < 0 ? null : topic.substring(dot + 1);
        MarketData.Sym sym = market.get(arg);
        int i = sym == null ? -1 : MarketData.at(sym, t);
        switch (name) {
            case "stock0":
                return i < 0 ? null : content(market.quote(sym, i).toString());
            case "stock1":
                return i < 0 || sym.index ? null : content(market.depth(sym, i).toString());
            case "kbarSymbol": {
                if (i < 0) return null;
                List<MarketData.Bar> bars = market.minuteBars(sym, 1, i);
                if (!initial) return content(kbarSymbol(sym, bars.get(bars.size() - 1)));
                JsonArray all = new JsonArray();
                for (MarketData.Bar b : bars) all.add(JsonParser.parseString(content(kbarSymbol(sym, b))));
                return all.toString();
            }
            case "mkAvgPrice":
                return i < 0 ? null : bars(sym, 1, i, initial);
            case "securitiesIndex": {
                if (arg == null) return null;
                if (arg.startsWith("mk")) {
                    String[] p = arg.substring(2).split("\\.");
                    MarketData.Sym index = p.length == 2 && p[0].matches("\\d+") ? market.byStarwaveId(p[1]) : null;
                    int k = index == null ? -1 : MarketData.at(index, t);
                    return k < 0 ? null : bars(index, Integer.parseInt(p[0]), k, initial);
                }
                MarketData.Sym index = market.byStarwaveId(arg);
                int k = index == null ? -1 : MarketData.at(index, t);
                return k < 0 ? null : content(marketIndex(index, k, initial).toString());
            }
            case "index": {
                MarketData.Sym index = market.get("OTC".equals(arg) ? "TWC00" : "TWSE".equals(arg) ? "TWA00" : null);
                int k = index == null ? -1 : MarketData.at(index, t);
                if (k < 0) return null;
                String now = content(marketIndex(index, k, false).toString());
                if (!initial) return now;
                JsonObject base = new JsonObject();
                base.addProperty("data", MarketData.f2(index.ref()) + ",0,0,0," + market.date + "000000," + MarketData.f2(index.ref()));
                return "[" + content(base.toString()) + "," + now + "]";
            }
            case "OHLC":
                return i < 0 ? null : movingAverages(sym, i).toString();
            case "battery":
                return i < 0 ? null : String.valueOf(sym.battery[i]);
            case "codeTable":
                return i < 0 ? null : String.valueOf(sym.codeTable[i]);
            case "batteryCodeTable": {
                if (i < 0) return null;
                JsonArray a = new JsonArray();
                for (int k = 0; k <= i; k++) {
                    JsonObject o = new JsonObject();
                    String hms = MarketData.hhmmss(sym.time[k]);
                    o.addProperty("time", hms.substring(0, 2) + ":" + hms.substring(2, 4));
                    o.addProperty("battery", String.valueOf(sym.battery[k]));
                    o.addProperty("codeTable", String.valueOf(sym.codeTable[k]));
                    a.add(o);
                }
                return a.toString();
            }
            case "stockMatch":
            case "stockMatch5":
            case "stockMatch10": {
                if (i < 0) return null;
                JsonObject m = new JsonObject();
                int days = name.equals("stockMatch") ? 1 : Integer.parseInt(name.substring(10));
                market.volumeByPrice(sym, i, days).forEach(m::addProperty);
                return "[" + m + "]";
            }
            case "poolHistoryDaily":
            case "poolEmptyHistoryDaily":
                return sym == null ? null : stocks(market.log(arg, name.startsWith("poolEmpty") ? 1 : 0, 0, t));
            case "poolHistory":
            case "shortPoolHistory":
                return stocks(market.log(null, name.startsWith("short") ? 1 : 0, 0, t));
            case "pool":
            case "shortPool":
                return arg != null && arg.matches("[1-4]") ? stocks(market.pool(name.startsWith("short") ? 1 : 0, Integer.parseInt(arg), t)) : null;
            case "botShow":
            case "botShowEmpty":
                return arg != null && arg.matches("[1-3]") ? stocks(market.log(null, name.endsWith("Empty") ? 1 : 0, Integer.parseInt(arg), t)) : null;
            case "warning":
            case "turnWarning":
            case "shortWarning":
            case "turnShortWarning":
                return warnings(name.contains("hort") ? 1 : 0, name.startsWith("turn"), t).toString();
            default:
                if (name.matches("mk\\d+")) return i < 0 ? null : bars(sym, Integer.parseInt(name.substring(2)), i, initial);
                List<JsonObject> screen = market.screen(arg == null ? name : name + "." + arg, t);
                return screen == null ? null : stocks(screen);
        }
    }

    private static String content(String json) {
        JsonObject o = new JsonObject();
        o.addProperty("content", json);
        return o.toString();
    }

    private static String stocks(List<JsonObject> list) {
        JsonObject o = new JsonObject();
        o.add("stocks", OwlApi.array(list));
        return o.toString();
    }

    /** n-minute bars (ItemKBar) as content: all of them first, then the bar being built. */
    private String bars(MarketData.Sym sym, int minutes, int i, boolean initial) {
        List<MarketData.Bar> bars = market.minuteBars(sym, Math.max(1, minutes), i);
        JsonArray a = new JsonArray();
        for (int k = initial ? 0 : bars.size() - 1; k < bars.size(); k++) a.add(MarketData.kbar(sym, bars.get(k)));
        return content(a.toString());
    }

    private static String kbarSymbol(MarketData.Sym sym, MarketData.Bar b) {
        JsonObject o = new JsonObject();
        o.addProperty("exchange", "TAI");
        o.addProperty("symbol", sym.symbol);
        o.addProperty("kbar", b.hhmm + "^" + Math.round(b.o * 100) + "^" + Math.round(b.h * 100) + "^" + Math.round(b.l * 100) + "^"
                + Math.round(b.c * 100) + "^" + Math.round(b.v));
        return o.toString();
    }

    /** ItemMarketIndex; the first message also carries the day's records so far (gzip+base64). */
    private JsonObject marketIndex(MarketData.Sym s, int i, boolean withDetails) {
        JsonObject o = new JsonObject();
        o.addProperty("data", market.indexData(s, i));
        o.addProperty("seq", String.valueOf(i + 1));
        o.addProperty("index", MarketData.f2(s.price[i]));
        o.addProperty("previousClose", MarketData.f2(s.ref()));
        o.addProperty("open", MarketData.f2(s.price[0]));
        o.addProperty("high", MarketData.f2(s.high[i]));
        o.addProperty("low", MarketData.f2(s.low[i]));
        o.addProperty("tradingSession", "0");
        if (withDetails) {
            JsonArray rows = new JsonArray();
            for (int k = 0; k <= i; k++) {
                String[] d = market.indexData(s, k).split(",");
                rows.add(MarketData.strings(d[4], d[0], d[1], d[2], d[3], String.valueOf(k + 1)));
            }
            o.addProperty("details", gzipBase64(rows.toString()));
        }
        return o;
    }

    /** ItemMA: averages of the last 5/15/30/60 one-minute closes and of the last 20 daily closes, with their counts. */
    private JsonObject movingAverages(MarketData.Sym s, int i) {
        List<MarketData.Bar> minutes = market.minuteBars(s, 1, i), days = market.dailyBars(s, i);
        JsonObject o = new JsonObject();
        for (int n : new int[]{5, 15, 30, 60}) average(o, "mv" + n, minutes, n);
        average(o, "mvDay", days, 20);
        return o;
    }

    private static void average(JsonObject o, String key, List<MarketData.Bar> bars, int n) {
        int used = Math.min(n, bars.size());
        double sum = 0;
        for (int k = bars.size() - used; k < bars.size(); k++) sum += bars.get(k).c;
        o.addProperty(key, MarketData.f2(sum / used));
        o.addProperty(key + "Count", String.valueOf(used));
    }

    /** {pool1..pool4: [{stockNo, data: [warning texts]}]} for one side; turn: only stocks whose code table just changed sign. */
    private JsonObject warnings(int side, boolean turn, int t) {
        JsonObject o = new JsonObject();
        for (int level = 1; level <= 4; level++) {
            JsonArray list = new JsonArray();
            for (JsonObject st : market.pool(side, level, t)) {
                MarketData.Sym sym = market.get(st.get("stockNo").getAsString());
                int i = MarketData.at(sym, t);
                if (turn && (i == 0 || Integer.signum(sym.codeTable[i]) == Integer.signum(sym.codeTable[i - 1]))) continue;
                JsonObject w = new JsonObject();
                w.addProperty("stockNo", sym.symbol);
                JsonArray data = new JsonArray();
                MarketData.warnings(sym, i, side).forEach(data::add);
                w.add("data", data);
                list.add(w);
            }
            o.add("pool" + level, list);
        }
        return o;
    }

    // ---- frames ----

    private void message(Session s, Sub sub, String body) {
        write(s, "MESSAGE\nsubscription:" + escape(sub.id) + "\nmessage-id:" + messageId.incrementAndGet() + "\ndestination:"
                + escape(sub.destination) + "\ncontent-type:application/json;charset=UTF-8\n\n" + body + "\0");
    }

    private void receipt(Session s, Map<String, String> h) {
        if (h.containsKey("receipt")) write(s, "RECEIPT\nreceipt-id:" + escape(h.get("receipt")) + "\n\n\0");
    }

    private void error(Session s, String message) {
        write(s, "ERROR\nmessage:" + escape(message) + "\ncontent-type:text/plain\n\n" + message + "\0");
        s.ws.close();
    }

    private void write(Session s, String text) {
        if (!s.ws.isOpen()) return;
        s.ws.send(text);
        s.lastSent = System.currentTimeMillis();
    }

    private static String escape(String v) {
        return v.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace(":", "\\c");
    }

    private static String unescape(String v) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '\\' && i + 1 < v.length()) {
                char n = v.charAt(++i);
                c = n == 'r' ? '\r' : n == 'n' ? '\n' : n == 'c' ? ':' : n;
            }
            out.append(c);
        }
        return out.toString();
    }

    static String gzipBase64(String text) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
                gz.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

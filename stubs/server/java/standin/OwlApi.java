package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The market-data HTTP APIs, all answered from the market data file:
 * <ul>
 * <li>OWL API (owl_api_server_url /owl-api/, mini_owl_api_server_url /mini-owl-api/): POST auth with
 * appId/appSecret gives a token; GET &lt;code&gt;[/&lt;symbol&gt;/&lt;n&gt;] with "Authorization: Bearer" gives an
 * {"Title","Data"} table, newest row first. owl_api_ws_server_url /owl-ws-api/fifth-top gives the
 * OWL WebSocket's token and address.</li>
 * <li>owl2-api (owl2_server_domain, app/core/network): auth, data/{table}/{symbol}/{n}, stock/match,
 * stock/mkHistory/{minute}/{symbol}, news/{symbol}/{n}.</li>
 * <li>school logic (http_logic_domain, OwlApiFactory): schoolWebSocket/getRebotAuto(Empty).do,
 * getPoolFilter.do, getPoolEmptyFilter.do, getBattery.do.</li>
 * </ul>
 * A missing or unknown token gets 401.
 */
final class OwlApi {
    private static final long TOKEN_LIFE = 24 * 3600 * 1000L;

    private final StandInServer server;
    private final MarketData market;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    OwlApi(StandInServer server) {
        this.server = server;
        this.market = server.market;
    }

    void register(HttpServer http) {
        http.createContext("/owl-api/", ex -> AppServer.guard(ex, e -> owl(e, "/owl-api/")));
        http.createContext("/mini-owl-api/", ex -> AppServer.guard(ex, e -> owl(e, "/mini-owl-api/")));
        http.createContext("/owl-ws-api/", ex -> AppServer.guard(ex, this::wsAuth));
        http.createContext("/owl2-api/", ex -> AppServer.guard(ex, this::owl2));
        http.createContext("/schoolWebSocket/", ex -> AppServer.guard(ex, this::school));
    }

    // ---- tokens ----

    private void auth(HttpExchange ex) throws IOException {
        Map<String, String> f = StandInServer.form(StandInServer.body(ex));
        for (JsonElement c : market.clients) {
            JsonObject client = c.getAsJsonObject();
            if (client.get("appId").getAsString().equals(f.get("appId")) && client.get("appSecret").getAsString().equals(f.get("appSecret"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, System.currentTimeMillis() + TOKEN_LIFE);
                JsonObject o = new JsonObject();
                o.addProperty("token", token);
                json(ex, 200, o);
                return;
            }
        }
        error(ex, 401, "invalid appId or appSecret");
    }

    /** True when the request carries a live Bearer token; otherwise answers 401. */
    private boolean authorized(HttpExchange ex) throws IOException {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        Long until = h != null && h.startsWith("Bearer ") ? tokens.get(h.substring(7).trim()) : null;
        if (until != null && until > System.currentTimeMillis()) return true;
        error(ex, 401, "invalid or expired token");
        return false;
    }

    // ---- OWL API ----

    private void owl(HttpExchange ex, String base) throws IOException {
        String[] p = ex.getRequestURI().getPath().substring(base.length()).split("/");
        if (p[0].equals("auth") && p.length == 1) {
            auth(ex);
            return;
        }
        if (!authorized(ex)) return;
        String symbol = p.length > 1 ? p[1] : null;
        int n = p.length > 2 ? count(p[2]) : Integer.MAX_VALUE;
        switch (p[0]) {
            case "kbar-day":
            case "kbar-week":
            case "kbar-month": {
                MarketData.Sym s = market.get(symbol);
                if (s == null) {
                    error(ex, 404, "unknown symbol " + symbol);
                    return;
                }
                json(ex, 200, market.kbarTable(s, p[0].equals("kbar-day") ? 'D' : p[0].equals("kbar-week") ? 'W' : 'M', n));
                return;
            }
            default:
                JsonObject table = market.tables.getAsJsonObject(p[0]);
                if (table == null) error(ex, 404, "unknown table " + p[0]);
                else json(ex, 200, MarketData.filter(table, symbol, n));
        }
    }

    private void wsAuth(HttpExchange ex) throws IOException {
        if (!authorized(ex)) return;
        String path = ex.getRequestURI().getPath().substring("/owl-ws-api/".length());
        if (!path.equals("fifth-top")) {
            error(ex, 404, "unknown path " + path);
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("token", server.broker.issueToken());
        o.addProperty("websocketServiceUrl", "ws://" + StandInServer.HOST + ":" + StandInServer.WS_PORT + "/owl-websocket");
        o.addProperty("topicPattern", "/topic/stock1.%s");
        json(ex, 200, o);
    }

    // ---- owl2-api ----

    private void owl2(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/owl2-api/".length());
        if (path.equals("auth")) {
            auth(ex);
            return;
        }
        if (!authorized(ex)) return;
        String[] p = path.split("/");
        if (p.length == 5 && path.startsWith("api/data/")) {
            JsonObject table = market.owl2.getAsJsonObject(p[2]);
            if (table == null) error(ex, 404, "unknown table " + p[2]);
            else json(ex, 200, MarketData.filter(table, p[3], count(p[4])));
        } else if (path.equals("api/stock/match")) {
            JsonArray out = new JsonArray();
            JsonObject body = JsonParser.parseString(new String(StandInServer.body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : body.getAsJsonArray("symbols")) {
                MarketData.Sym s = market.get(e.getAsString());
                if (s != null) out.add(market.quote(s, s.n - 1));
            }
            json(ex, 200, out);
        } else if (p.length == 5 && path.startsWith("api/stock/mkHistory/") && p[3].matches("\\d+") && market.get(p[4]) != null) {
            MarketData.Sym s = market.get(p[4]);
            JsonArray out = new JsonArray();
            for (MarketData.Bar b : market.minuteBars(s, Math.max(1, Integer.parseInt(p[3])), s.n - 1)) out.add(MarketData.kbar(s, b));
            json(ex, 200, out);
        } else if (p.length == 4 && path.startsWith("api/news/")) {
            json(ex, 200, MarketData.filter(market.news, p[2], count(p[3])));
        } else {
            error(ex, 404, "unknown path " + path);
        }
    }

    // ---- school logic ----

    private void school(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/schoolWebSocket/".length());
        String stockNo = StandInServer.form(ex.getRequestURI().getRawQuery()).get("stockNo");
        int end = market.endTime();
        JsonObject o = new JsonObject();
        switch (name) {
            case "getRebotAuto.do":
            case "getRebotAutoEmpty.do":
                if (market.get(stockNo) == null) {
                    error(ex, 404, "unknown stockNo " + stockNo);
                    return;
                }
                o.add("stocks", array(market.log(stockNo, name.contains("Empty") ? 1 : 0, 0, end)));
                json(ex, 200, o);
                return;
            case "getPoolFilter.do":
            case "getPoolEmptyFilter.do": {
                JsonArray stocks = new JsonArray();
                for (MarketData.Sym s : market.stocks()) {
                    if ((name.contains("Empty") ? s.shortLevel : s.longLevel)[s.n - 1] == 0) continue;
                    JsonObject st = new JsonObject();
                    st.addProperty("stockNo", s.symbol);
                    st.addProperty("stockName", s.name);
                    stocks.add(st);
                }
                o.add("stocks", stocks);
                json(ex, 200, o);
                return;
            }
            case "getBattery.do": {
                JsonArray list = new JsonArray();
                for (MarketData.Sym s : market.stocks()) {
                    JsonObject b = new JsonObject();
                    b.addProperty("stockNo", s.symbol);
                    b.addProperty("battery", String.valueOf(s.battery[s.n - 1]));
                    b.addProperty("codeTable", String.valueOf(s.codeTable[s.n - 1]));
                    list.add(b);
                }
                json(ex, 200, list);
                return;
            }
            default:
                error(ex, 404, "unknown path " + name);
        }
    }

    static JsonArray array(Iterable<JsonObject> items) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items) a.add(o);
        return a;
    }

    private static int count(String s) {
        try {
            return Math.max(0, Integer.parseInt(s));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    private static void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        StandInServer.send(ex, status, "application/json; charset=utf-8", body.toString());
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        json(ex, status, o);
    }
}

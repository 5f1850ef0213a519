package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The broker's trading gateway (CapitalOrderPlugin's gatewayUrl, http://gateway-test.example
 * /CapitalTransGatewayApi/dataTrans.do): POST data=&lt;AES&gt;&amp;txid=ICTG_O_xx, encrypted and
 * checksummed the way the app server's requests are (LearnerUtils, keys from the txid), answered
 * with {"response_data": AES({"result","message","datas"})}.
 * <p>
 * ICTG_O_01 login, 02 order, 03 alter (C reduce, P price, D delete), 04 replies (replyType O the
 * orders, D the fills), 05 unrealized, 07 realized, 08 realized detail, 11/12 day trading, 14 stock
 * quota. Clients come from stubs/server/data/broker.json; orders, fills and positions live in memory.
 * An order must be signed with a certificate the certificate service issued to the client and
 * opened (rawData = acno + stock + qty + the time in orderKey). It fills at once, at the market
 * data's last price, when it is a market order or its limit reaches that price; otherwise it waits,
 * and a price alter that reaches the last price fills it. Sells close the oldest open buys (short
 * kinds, 融券 and 借券, the other way round); a close on the day of its open is a day trade.
 */
final class CapitalBroker {

    /** Fields each request appends for its checksum, in order; see CapitalOrderPlugin. */
    private static final Map<String, String> FIELDS = new HashMap<>();

    static {
        String base = "loginId,token,source,brokerId,acno";
        FIELDS.put("ICTG_O_01", "loginId,pwd,source,deviceUid");
        FIELDS.put("ICTG_O_02", "loginId,token,brokerId,acno,stockId,orderType,bs,qty,price,priceType,priceMark,condition,tradeType,source,"
                + "orderKey,rawData,sign,cn,certId,deviceUid");
        FIELDS.put("ICTG_O_03", "loginId,token,brokerId,acno,stockId,orderType,price,qty,tradeType,source,orderKey,priceType,priceMark,"
                + "orseq,orderNo,condition,rawData,sign,cn,certId,deviceUid");
        FIELDS.put("ICTG_O_04", "loginId,token,source,market,replyType,format,brokerId,ibno,acno,subAcno,product,bs,top,deviceUid");
        FIELDS.put("ICTG_O_05", base + ",deviceUid");
        FIELDS.put("ICTG_O_07", base + ",txType,startDate,endDate,deviceUid");
        FIELDS.put("ICTG_O_08", base + ",txType,date,stockId,orderNo,qty,seqNo,deviceUid");
        FIELDS.put("ICTG_O_11", base + ",deviceUid");
        FIELDS.put("ICTG_O_12", base + ",stockId,deviceUid");
        FIELDS.put("ICTG_O_14", "loginId,token,source,stockId,deviceUid");
    }

    private static final long TOKEN_LIFE = 24 * 3600 * 1000L;
    private static final int LOCK_AFTER = 3;
    /** Order kinds (the order's orderType, 信用別): 1 現股, 2 融資, 3 融券, 4 借券賣出; reply codes and names. */
    private static final Map<String, String> CONDITION = Map.of("1", "0", "2", "3", "3", "4", "4", "5");
    private static final Map<String, String> KIND_NAME = Map.of("1", "現股", "2", "融資", "3", "融券", "4", "借券");
    /** Trade units (the order's tradeType): 0 整股, 2 零股, 3 盤後; reply session codes (getSessionName). */
    private static final Map<String, String> SESSION = Map.of("0", "A", "2", "C", "3", "B");

    /** One login of the broker: the person, the password and the trading accounts. */
    static final class Client {
        String loginId, password, name, birthday;
        final List<JsonObject> accounts = new ArrayList<>();
        int errTimes;

        /** The certificate CN the mobile gateway gives this person. */
        String cn() {
            return loginId + "-00-00::0001";
        }

        JsonObject account(String brokerId, String acno) {
            for (JsonObject a : accounts) {
                if (a.get("brokerId").getAsString().equals(brokerId) && a.get("acno").getAsString().equals(acno)) return a;
            }
            return null;
        }
    }

    static final class Order {
        String orderNo, keyNo, brokerId, acno, stockId, bs, kind, priceType, priceMark, condition, unit, date, time;
        double price;
        int originalQty, qty, filled;
        boolean deleted;

        int remaining() {
            return qty - filled;
        }

        boolean opens() {
            return "B".equals(bs) == ("1".equals(kind) || "2".equals(kind));
        }
    }

    static final class Fill {
        String dealNo, date, time;
        Order order;
        int qty, open;
        double price;
        long fee, tax;

        double amount() {
            return qty * price;
        }
    }

    /** Part of an open fill closed by a later fill. */
    static final class Match {
        Fill open, close;
        int qty;
        double tax;

        boolean dayTrade() {
            return open.date.equals(close.date);
        }

        double openCost() {
            return qty * open.price + open.fee * (double) qty / open.qty;
        }

        double closeFee() {
            return close.fee * (double) qty / close.qty;
        }

        /** Net of fees and tax: what closing gave minus what opening took (short kinds the other way round). */
        double profit() {
            double gross = qty * (close.price - open.price) * ("B".equals(open.order.bs) ? 1 : -1);
            return gross - open.fee * (double) qty / open.qty - closeFee() - tax - open.tax * (double) qty / open.qty;
        }
    }

    private final MarketData market;
    private final JsonObject seed;
    final Map<String, Client> clients = new LinkedHashMap<>();
    private final Map<String, Object[]> tokens = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();
    private final List<Match> matches = new ArrayList<>();
    private final Map<String, int[]> quotaUsed = new HashMap<>();
    private CapitalCerts certs;
    private int nextOrder = 1, nextDeal = 1;

    CapitalBroker(StandInServer server) throws IOException {
        market = server.market;
        seed = JsonParser.parseString(new String(Files.readAllBytes(server.data.resolve("broker.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("clients")) {
            JsonObject o = e.getAsJsonObject();
            Client c = new Client();
            c.loginId = o.get("loginId").getAsString();
            c.password = o.get("password").getAsString();
            c.name = o.get("name").getAsString();
            c.birthday = o.get("birthday").getAsString();
            for (JsonElement a : o.getAsJsonArray("accounts")) {
                JsonObject acct = a.getAsJsonObject().deepCopy();
                acct.addProperty("custName", c.name);
                acct.addProperty("text", acct.get("brokerId").getAsString() + "-" + acct.get("acno").getAsString() + " " + c.name);
                c.accounts.add(acct);
            }
            clients.put(c.loginId, c);
        }
    }

    void setCerts(CapitalCerts certs) {
        this.certs = certs;
    }

    JsonObject seed() {
        return seed;
    }

    void register(HttpServer http) {
        http.createContext("/CapitalTransGatewayApi/dataTrans.do", ex -> AppServer.guard(ex, this::handle));
        http.createContext("/SignAgreeWebAPI/SignAgreeWebAPI.aspx", ex -> AppServer.guard(ex, this::signAgree));
    }

    /**
     * The broker's agreement page (ActivityCapitalWeb's web view, https on sign-test.example):
     * LoginID and Token of a gateway login (ICTG_O_01) in the query; a plain page that names the
     * accounts the agreement covers, or asks for a new login.
     */
    private void signAgree(HttpExchange ex) throws IOException {
        StandInServer.body(ex);
        Map<String, String> q = StandInServer.form(ex.getRequestURI().getRawQuery());
        String text;
        synchronized (this) {
            Object[] session = tokens.get(q.getOrDefault("Token", ""));
            if (session == null || (long) session[1] < System.currentTimeMillis() || !((Client) session[0]).loginId.equals(q.get("LoginID"))) {
                text = "登入逾時或身分驗證失敗，請重新登入後再簽署同意書。";
            } else {
                Client c = (Client) session[0];
                StringBuilder accounts = new StringBuilder();
                for (JsonObject a : c.accounts) accounts.append(" ").append(a.get("brokerId").getAsString()).append("-").append(a.get("acno").getAsString());
                text = c.name + " 您好：電子交易同意書（市場 " + q.getOrDefault("Market", "") + "）適用帳號" + accounts + "。";
            }
        }
        StandInServer.send(ex, 200, "text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"><title>電子簽署</title></head><body><h3>電子簽署</h3><p>"
                + text.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>");
    }

    /**
     * The password check both logins share (the gateway's and the certificate service's): null
     * when it is right, else why not. The third wrong password in a row locks the login.
     */
    synchronized String checkPassword(Client c, String password) {
        if (c.errTimes >= LOCK_AFTER) return "密碼錯誤已達 " + LOCK_AFTER + " 次，帳戶已鎖定，請洽營業員";
        if (!c.password.equals(password)) {
            c.errTimes++;
            return c.errTimes >= LOCK_AFTER ? "密碼錯誤已達 " + LOCK_AFTER + " 次，帳戶已鎖定，請洽營業員"
                    : "身分證字號或密碼錯誤（錯誤 " + c.errTimes + " 次）";
        }
        c.errTimes = 0;
        return null;
    }

    // ---- the encrypted gateway ----

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = StandInServer.form(StandInServer.body(ex));
        String txid = form.get("txid"), data = form.get("data");
        if (txid == null || data == null || !"POST".equals(ex.getRequestMethod())) {
            StandInServer.send(ex, 400, "application/json", "{\"result\":\"-1\",\"message\":\"data and txid are required\"}");
            return;
        }
        JsonObject d = null;
        try {
            d = JsonParser.parseString(AppServer.decrypt(data, txid)).getAsJsonObject();
        } catch (Exception e) {
            // not readable with this txid
        }
        JsonObject answer;
        if (!FIELDS.containsKey(txid)) answer = fail("-1", "未知的交易代碼：" + txid);
        else if (d == null) answer = fail("-2", "資料解密失敗");
        else if (!checksum(txid, d).equals(new AppServer.Req(d, null).s("checksum"))) answer = fail("-2", "檢查碼錯誤");
        else synchronized (this) {
            answer = answer(txid, new AppServer.Req(d, null));
        }
        JsonObject wrapped = new JsonObject();
        wrapped.addProperty("response_data", AppServer.encrypt(answer.toString(), txid));
        StandInServer.send(ex, 200, "application/json; charset=utf-8", wrapped.toString());
    }

    private static String checksum(String txid, JsonObject d) {
        StringBuilder sb = new StringBuilder();
        for (String f : FIELDS.get(txid).split(",")) sb.append(new AppServer.Req(d, null).s(f));
        return AppServer.md5Hex(sb + AppServer.sha256Hex(txid).substring(0, 32));
    }

    private JsonObject answer(String txid, AppServer.Req r) {
        if ("ICTG_O_01".equals(txid)) return login(r);
        Object[] session = tokens.get(r.s("token"));
        if (session == null || (long) session[1] < System.currentTimeMillis() || !((Client) session[0]).loginId.equals(r.s("loginId"))) {
            return fail("901", "登入逾時");
        }
        Client c = (Client) session[0];
        if ("ICTG_O_14".equals(txid)) return quota(r.s("stockId"));
        JsonObject acct = c.account(r.s("brokerId"), r.s("acno"));
        if (acct == null) return fail("-1", "查無此帳號：" + r.s("brokerId") + "-" + r.s("acno"));
        switch (txid) {
            case "ICTG_O_02":
                return place(c, r);
            case "ICTG_O_03":
                return alter(c, r);
            case "ICTG_O_04":
                return replies(r);
            case "ICTG_O_05":
                return ok(unrealized(r.s("acno")));
            case "ICTG_O_07":
                return ok(realized(r.s("acno"), r.s("startDate").replaceAll("\\D", ""), r.s("endDate").replaceAll("\\D", "")));
            case "ICTG_O_08":
                return ok(realizedDetail(r.s("acno"), r.s("orderNo")));
            case "ICTG_O_11":
                return ok(dayTrading(r.s("acno")));
            default:
                return ok(dayTradingDetail(r.s("acno"), r.s("stockId")));
        }
    }

    private JsonObject login(AppServer.Req r) {
        Client c = clients.get(r.s("loginId"));
        if (c == null) return fail("-1", "身分證字號或密碼錯誤");
        String refused = checkPassword(c, r.s("pwd"));
        if (refused != null) {
            JsonObject o = fail("-1", refused);
            JsonObject d = new JsonObject();
            d.addProperty("errTimes", String.valueOf(c.errTimes));
            o.add("datas", d);
            return o;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        long until = System.currentTimeMillis() + TOKEN_LIFE;
        tokens.put(token, new Object[]{c, until});
        JsonObject d = new JsonObject();
        d.addProperty("token", token);
        d.addProperty("expiredTime", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(until)));
        d.addProperty("errTimes", "0");
        JsonArray accounts = new JsonArray();
        for (JsonObject a : c.accounts) accounts.add(a.deepCopy());
        d.add("accounts", accounts);
        JsonObject o = ok(d);
        o.addProperty("message", "登入成功");
        return o;
    }

    // ---- orders ----

    private JsonObject place(Client c, AppServer.Req r) {
        MarketData.Sym s = market.get(r.s("stockId"));
        if (s == null || s.index) return fail("-1", "查無此商品：" + r.s("stockId"));
        if (!r.s("bs").matches("[BS]")) return fail("-1", "買賣別有誤");
        if (!CONDITION.containsKey(r.s("orderType"))) return fail("-1", "信用別有誤");
        if (!SESSION.containsKey(r.s("tradeType"))) return fail("-1", "交易單位有誤");
        if (!r.s("qty").matches("\\d{1,9}") || Integer.parseInt(r.s("qty")) <= 0) return fail("-1", "委託數量有誤");
        int qty = Integer.parseInt(r.s("qty"));
        boolean oddLot = "2".equals(r.s("tradeType"));
        if (oddLot ? qty >= 1000 : qty % 1000 != 0) return fail("-1", oddLot ? "零股委託數量須小於 1000 股" : "委託數量須為 1000 股的倍數");
        boolean marketOrder = "1".equals(r.s("priceType"));
        String priceError = marketOrder ? null : priceError(s, r.s("price"));
        if (priceError != null) return fail("-1", priceError);
        String signError = signError(c, r);
        if (signError != null) return fail("-1", signError);

        Order o = new Order();
        o.brokerId = r.s("brokerId");
        o.acno = r.s("acno");
        o.stockId = s.symbol;
        o.bs = r.s("bs");
        o.kind = r.s("orderType");
        o.priceType = marketOrder ? "1" : "2";
        o.priceMark = r.s("priceMark");
        o.condition = r.s("condition");
        o.unit = r.s("tradeType");
        // a market order keeps the price the app showed (its quote), for the replies
        o.price = !marketOrder || r.s("price").matches("\\d+(\\.\\d+)?") ? Double.parseDouble(r.s("price")) : 0;
        o.originalQty = o.qty = qty;
        if (!o.opens() && qty > closable(o)) {
            return fail("-1", ("B".equals(o.bs) ? "可回補股數不足" : "庫存不足") + "，可" + ("B".equals(o.bs) ? "回補 " : "賣出 ") + closable(o) + " 股");
        }
        int[] used = quotaUsed.computeIfAbsent(s.symbol, k -> new int[2]);
        JsonObject rule = rule(s.symbol);
        int lots = (qty + 999) / 1000;
        if (o.opens() && "2".equals(o.kind) && used[0] + lots > rule.get("creditQuota").getAsInt()) return fail("-1", "融資額度不足");
        if (o.opens() && "3".equals(o.kind) && used[1] + lots > rule.get("lendQuota").getAsInt()) return fail("-1", "融券額度不足");
        if (o.opens() && "2".equals(o.kind)) used[0] += lots;
        if (o.opens() && "3".equals(o.kind)) used[1] += lots;

        Date now = new Date();
        o.date = new SimpleDateFormat("yyyyMMdd").format(now);
        o.time = new SimpleDateFormat("HHmmss").format(now);
        o.keyNo = String.format("%08d", nextOrder);
        o.orderNo = String.format("W%04d", nextOrder++);
        orders.add(o);
        tryFill(o);
        JsonObject answer = ok(orderIds(o));
        answer.addProperty("message", "委託成功");
        return answer;
    }

    private JsonObject alter(Client c, AppServer.Req r) {
        Order o = null;
        for (Order x : orders) {
            if (x.orderNo.equals(r.s("orderNo")) && x.acno.equals(r.s("acno")) && x.brokerId.equals(r.s("brokerId"))
                    && (r.s("orseq").isEmpty() || x.keyNo.equals(r.s("orseq")))) o = x;
        }
        if (o == null) return fail("-1", "查無此委託：" + r.s("orderNo"));
        String signError = signError(c, r);
        if (signError != null) return fail("-1", signError);
        if (o.deleted) return fail("-1", "此委託已刪單");
        if (o.remaining() == 0) return fail("-1", "此委託已全部成交");
        String message;
        switch (r.s("orderType")) {
            case "D":
                o.qty = o.filled;
                o.deleted = true;
                message = "刪單成功";
                break;
            case "C":
                if (!r.s("qty").matches("\\d{1,9}") || Integer.parseInt(r.s("qty")) <= 0) return fail("-1", "減量股數有誤");
                int by = Integer.parseInt(r.s("qty"));
                if (by > o.remaining()) return fail("-1", "減量股數不可大於剩餘股數 " + o.remaining());
                o.qty -= by;
                if (o.remaining() == 0) o.deleted = true;
                message = "減量成功";
                break;
            case "P":
                if ("1".equals(o.priceType)) return fail("-1", "市價委託不可改價");
                String priceError = priceError(market.get(o.stockId), r.s("price"));
                if (priceError != null) return fail("-1", priceError);
                o.price = Double.parseDouble(r.s("price"));
                tryFill(o);
                message = "改價成功";
                break;
            default:
                return fail("-1", "改單類別有誤：" + r.s("orderType"));
        }
        JsonObject answer = ok(orderIds(o));
        answer.addProperty("message", message);
        return answer;
    }

    private static JsonObject orderIds(Order o) {
        JsonObject d = new JsonObject();
        d.addProperty("orderNo", o.orderNo);
        d.addProperty("keyNo", o.keyNo);
        return d;
    }

    /** Null when the price is a valid limit for the stock today: within the limits and on a tick. */
    private static String priceError(MarketData.Sym s, String text) {
        double p;
        try {
            p = Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return "委託價格有誤";
        }
        double ref = s.ref(), tick = MarketData.tickSize(s, ref);
        double up = Math.floor(ref * 1.1 / tick + 1e-9) * tick, down = Math.ceil(ref * 0.9 / tick - 1e-9) * tick;
        if (p > up + 1e-9 || p < down - 1e-9) return "委託價格超過漲跌停（" + MarketData.f2(down) + "～" + MarketData.f2(up) + "）";
        double step = MarketData.tickSize(s, p);
        if (Math.abs(p / step - Math.round(p / step)) > 1e-6) return "委託價格不符升降單位 " + step;
        return null;
    }

    /**
     * The order must be signed with an opened certificate of this client, over what the app signs:
     * rawData = acno + stock + qty + the time after the acno in orderKey.
     */
    private String signError(Client c, AppServer.Req r) {
        String acno = r.s("acno"), key = r.s("orderKey");
        if (!key.startsWith(acno) || !r.s("rawData").equals(acno + r.s("stockId") + r.s("qty") + key.substring(acno.length()))) {
            return "簽章內容與委託不符";
        }
        return certs.verify(c, r.s("certId"), r.s("rawData"), r.s("sign"));
    }

    private double lastPrice(String stockId) {
        MarketData.Sym s = market.get(stockId);
        return s.price[s.n - 1];
    }

    /** Shares an order of this kind and side can still close: the open fills less what waiting closes hold. */
    private int closable(Order o) {
        int open = 0;
        for (Fill f : fills) if (same(f.order, o) && f.order.opens()) open += f.open;
        for (Order w : orders) if (w != o && same(w, o) && !w.opens()) open -= w.remaining();
        return Math.max(0, open);
    }

    private static boolean same(Order a, Order b) {
        return a.acno.equals(b.acno) && a.brokerId.equals(b.brokerId) && a.stockId.equals(b.stockId) && a.kind.equals(b.kind);
    }

    /** Fills the rest of the order at the last price if it is a market order or its limit reaches that price. */
    private void tryFill(Order o) {
        double last = lastPrice(o.stockId);
        if (o.deleted || o.remaining() == 0) return;
        if (!"1".equals(o.priceType) && ("B".equals(o.bs) ? o.price < last - 1e-9 : o.price > last + 1e-9)) return;
        JsonObject fees = seed.getAsJsonObject("fees");
        Date now = new Date();
        Fill f = new Fill();
        f.order = o;
        f.dealNo = String.format("D%06d", nextDeal++);
        f.date = new SimpleDateFormat("yyyyMMdd").format(now);
        f.time = new SimpleDateFormat("HHmmss").format(now);
        f.qty = o.remaining();
        f.price = last;
        f.fee = Math.max(fees.get("2".equals(o.unit) ? "oddLotMinimum" : "minimum").getAsLong(), (long) Math.floor(f.amount() * fees.get("rate").getAsDouble()));
        o.filled += f.qty;
        if (o.opens()) {
            f.open = f.qty;
            if ("S".equals(o.bs)) f.tax = (long) Math.floor(f.amount() * fees.get("taxRate").getAsDouble());
        } else {
            int left = f.qty;
            double tax = 0;
            for (Fill open : fills) {
                if (left == 0) break;
                if (open.open == 0 || !same(open.order, o) || !open.order.opens()) continue;
                Match m = new Match();
                m.open = open;
                m.close = f;
                m.qty = Math.min(left, open.open);
                if ("S".equals(o.bs)) {
                    m.tax = m.qty * f.price * fees.get(m.dayTrade() && "1".equals(o.kind) ? "dayTradeTaxRate" : "taxRate").getAsDouble();
                    tax += m.tax;
                }
                open.open -= m.qty;
                left -= m.qty;
                matches.add(m);
            }
            f.tax = (long) Math.floor(tax);
            // the tax is floored on the fill; its parts follow it
            for (Match m : matches) if (m.close == f && tax > 0) m.tax *= f.tax / tax;
        }
        fills.add(f);
    }

    // ---- replies ----

    private JsonObject replies(AppServer.Req r) {
        boolean deals = "D".equals(r.s("replyType"));
        JsonArray list = new JsonArray();
        int top = r.s("top").matches("\\d+") ? Integer.parseInt(r.s("top")) : Integer.MAX_VALUE;
        if (deals) {
            for (Fill f : fills) {
                if (list.size() < top && mine(f.order, r) && (r.s("bs").isEmpty() || r.s("bs").equals(f.order.bs))) {
                    JsonObject o = reply(f.order);
                    o.addProperty("price", MarketData.f2(f.price));
                    o.addProperty("averagePrice", MarketData.f2(f.price));
                    o.addProperty("txQty", String.valueOf(f.qty));
                    o.addProperty("closeDate", f.date);
                    o.addProperty("closeTime", f.time);
                    o.addProperty("closeNo", f.dealNo);
                    o.addProperty("fee", String.valueOf(f.fee));
                    o.addProperty("tax", String.valueOf(f.tax));
                    list.add(o);
                }
            }
        } else {
            for (Order x : orders) {
                if (list.size() < top && mine(x, r) && (r.s("bs").isEmpty() || r.s("bs").equals(x.bs))) list.add(reply(x));
            }
        }
        return ok(list);
    }

    private static boolean mine(Order o, AppServer.Req r) {
        return o.acno.equals(r.s("acno")) && o.brokerId.equals(r.s("brokerId")) && (r.s("product").isEmpty() || r.s("product").equals(o.stockId));
    }

    /** An order as ReplyData: 0 waiting, 1 partly filled, 2 filled, 6 deleted before any fill. */
    private JsonObject reply(Order x) {
        MarketData.Sym s = market.get(x.stockId);
        double amount = 0;
        long fee = 0, tax = 0;
        for (Fill f : fills) {
            if (f.order != x) continue;
            amount += f.amount();
            fee += f.fee;
            tax += f.tax;
        }
        JsonObject o = new JsonObject();
        o.addProperty("keyNo", x.keyNo);
        o.addProperty("originalKeyNo", x.keyNo);
        o.addProperty("orderNo", x.orderNo);
        o.addProperty("market", "TS");
        o.addProperty("exchange", s.exchange);
        o.addProperty("branchId", x.brokerId);
        o.addProperty("acno", x.acno);
        o.addProperty("subAcno", "");
        o.addProperty("productType", "S");
        o.addProperty("productCode", x.stockId);
        o.addProperty("productName", s.name);
        o.addProperty("bs", x.bs);
        o.addProperty("orderCondition", CONDITION.get(x.kind));
        o.addProperty("orderCate", SESSION.get(x.unit));
        o.addProperty("orderMode", x.priceType);
        o.addProperty("priceMark", x.priceMark);
        o.addProperty("condition", x.condition);
        o.addProperty("price", MarketData.f2(x.price));
        o.addProperty("originalPrice", MarketData.f2(x.price));
        o.addProperty("originalQty", String.valueOf(x.originalQty));
        o.addProperty("qty", String.valueOf(x.qty));
        o.addProperty("txQty", String.valueOf(x.filled));
        o.addProperty("remainingQty", String.valueOf(x.remaining()));
        o.addProperty("averagePrice", MarketData.f2(x.filled == 0 ? 0 : amount / x.filled));
        o.addProperty("fee", String.valueOf(fee));
        o.addProperty("tax", String.valueOf(tax));
        o.addProperty("orderStatus", x.deleted && x.filled == 0 ? "6" : x.remaining() == 0 ? "2" : x.filled > 0 ? "1" : "0");
        o.addProperty("orderDate", x.date);
        o.addProperty("orderTime", x.time);
        o.addProperty("orderEffectiveDate", x.date);
        o.addProperty("currency", "NTD");
        o.addProperty("tradingUnitShares", "2".equals(x.unit) ? "1" : "1000");
        o.addProperty("errorStatus", "");
        o.addProperty("errorMessage", "");
        o.addProperty("source", "z3");
        return o;
    }

    // ---- positions and profit ----

    private double feeRate() {
        return seed.getAsJsonObject("fees").get("rate").getAsDouble();
    }

    private long feeOn(double amount, String unit) {
        JsonObject fees = seed.getAsJsonObject("fees");
        return Math.max(fees.get("2".equals(unit) ? "oddLotMinimum" : "minimum").getAsLong(), (long) Math.floor(amount * feeRate()));
    }

    /** Open fills by stock and kind, valued at the last price less the fee and tax of closing them; a 9999 total row last. */
    private JsonArray unrealized(String acno) {
        Map<String, List<Fill>> byPosition = new LinkedHashMap<>();
        for (Fill f : fills) {
            if (f.open > 0 && f.order.acno.equals(acno)) byPosition.computeIfAbsent(f.order.stockId + "/" + f.order.kind, k -> new ArrayList<>()).add(f);
        }
        JsonArray list = new JsonArray();
        double totalCost = 0, totalValue = 0, totalProfit = 0;
        int seq = 1;
        for (List<Fill> open : byPosition.values()) {
            Order first = open.get(0).order;
            MarketData.Sym s = market.get(first.stockId);
            boolean isLong = "B".equals(first.bs);
            int qty = 0;
            double cost = 0, openFee = 0, openTax = 0, proceeds = 0;
            for (Fill f : open) {
                qty += f.open;
                openFee += f.fee * (double) f.open / f.qty;
                openTax += f.tax * (double) f.open / f.qty;
                proceeds += f.open * f.price;
            }
            double last = lastPrice(first.stockId), value = qty * last;
            long preCharge = feeOn(value, first.unit);
            long preTax = isLong ? (long) Math.floor(value * seed.getAsJsonObject("fees").get("taxRate").getAsDouble()) : 0;
            cost = isLong ? proceeds + openFee : proceeds - openFee - openTax;
            double profit = isLong ? value - preCharge - preTax - cost : cost - value - preCharge;
            totalCost += isLong ? cost : proceeds;
            totalValue += value;
            totalProfit += profit;
            JsonObject o = new JsonObject();
            o.addProperty("seqno", String.valueOf(seq++));
            o.addProperty("kind", CONDITION.get(first.kind));
            o.addProperty("tradeKind", KIND_NAME.get(first.kind));
            o.addProperty("stockId", s.symbol);
            o.addProperty("stockName", s.name);
            o.addProperty("currency", "臺幣");
            o.addProperty("stockNos", String.valueOf(qty));
            o.addProperty("unknowNos", "0");
            o.addProperty("amt", String.valueOf(Math.round(proceeds)));
            o.addProperty("cost", String.valueOf(Math.round(cost)));
            o.addProperty("avgPrice", MarketData.f2(cost / qty));
            o.addProperty("marketPrice", MarketData.f2(last));
            o.addProperty("marketPriceChg", MarketData.f2(last - s.ref()));
            o.addProperty("marketValue", String.valueOf(Math.round(value)));
            o.addProperty("charge", String.valueOf(Math.round(openFee)));
            o.addProperty("tax", String.valueOf(Math.round(openTax)));
            o.addProperty("preCharge", String.valueOf(preCharge));
            o.addProperty("preTax", String.valueOf(preTax));
            o.addProperty("profit", String.valueOf(Math.round(profit)));
            o.addProperty("ratio", MarketData.f2(profit * 100 / (isLong ? cost : proceeds)));
            o.addProperty("bep", MarketData.f2(isLong ? cost / qty / (1 - feeRate() - seed.getAsJsonObject("fees").get("taxRate").getAsDouble()) : cost / qty / (1 + feeRate())));
            o.addProperty("netValue", String.valueOf(Math.round(value - preCharge - preTax)));
            o.addProperty("dividends", "0");
            o.addProperty("interest", "0");
            o.addProperty("loanMort", "0");
            o.addProperty("selfSecu", "0");
            o.addProperty("note", "");
            o.addProperty("detial", "Y");
            list.add(o);
        }
        if (list.size() > 0) {
            JsonObject total = new JsonObject();
            total.addProperty("tradeKind", "9999");
            total.addProperty("stockName", "合計");
            total.addProperty("currency", "臺幣");
            total.addProperty("cost", String.valueOf(Math.round(totalCost)));
            total.addProperty("marketValue", String.valueOf(Math.round(totalValue)));
            total.addProperty("profit", String.valueOf(Math.round(totalProfit)));
            total.addProperty("ratio", MarketData.f2(totalProfit * 100 / totalCost));
            list.add(total);
        }
        return list;
    }

    /** One row per closing fill dated within [start, end] (yyyyMMdd; empty is open-ended). */
    private JsonArray realized(String acno, String start, String end) {
        Map<Fill, List<Match>> byClose = new LinkedHashMap<>();
        for (Match m : matches) {
            if (!m.close.order.acno.equals(acno)) continue;
            if (!start.isEmpty() && m.close.date.compareTo(start) < 0 || !end.isEmpty() && m.close.date.compareTo(end) > 0) continue;
            byClose.computeIfAbsent(m.close, k -> new ArrayList<>()).add(m);
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<Fill, List<Match>> e : byClose.entrySet()) {
            Fill close = e.getKey();
            MarketData.Sym s = market.get(close.order.stockId);
            int qty = 0;
            double invest = 0, profit = 0;
            for (Match m : e.getValue()) {
                qty += m.qty;
                invest += m.openCost();
                profit += m.profit();
            }
            JsonObject o = new JsonObject();
            o.addProperty("acno", acno);
            o.addProperty("ymd", close.date);
            o.addProperty("seqnoS", close.dealNo);
            o.addProperty("seqnorS", close.order.orderNo);
            o.addProperty("stockNos", String.valueOf(qty));
            o.addProperty("kind", KIND_NAME.get(close.order.kind));
            o.addProperty("kindN", CONDITION.get(close.order.kind));
            o.addProperty("companyNo", s.symbol);
            o.addProperty("bCompanyNames", s.name);
            o.addProperty("unit", "2".equals(close.order.unit) ? "1" : "1000");
            o.addProperty("price", MarketData.f2(close.price));
            o.addProperty("invest", String.valueOf(Math.round(invest)));
            o.addProperty("profit", String.valueOf(Math.round(profit)));
            o.addProperty("ratio", MarketData.f2(profit * 100 / invest));
            o.addProperty("currency", "臺幣");
            o.addProperty("note", "");
            o.addProperty("dFlag", "Y");
            list.add(o);
        }
        return list;
    }

    /** The closing fill named by its deal number and the opening fills it closed. */
    private JsonArray realizedDetail(String acno, String dealNo) {
        JsonArray list = new JsonArray();
        Fill close = null;
        for (Fill f : fills) if (f.dealNo.equals(dealNo) && f.order.acno.equals(acno)) close = f;
        if (close == null) return list;
        int closed = 0;
        double tax = 0;
        JsonArray opens = new JsonArray();
        for (Match m : matches) {
            if (m.close != close) continue;
            closed += m.qty;
            tax += m.tax;
            opens.add(detailRow(m.open, m.qty, m.open.fee * (double) m.qty / m.open.qty, m.open.tax * (double) m.qty / m.open.qty));
        }
        list.add(detailRow(close, closed, close.fee * (double) closed / close.qty, tax));
        list.addAll(opens);
        return list;
    }

    private JsonObject detailRow(Fill f, int qty, double fee, double tax) {
        double amount = qty * f.price;
        JsonObject o = new JsonObject();
        o.addProperty("companyNo", f.order.stockId);
        o.addProperty("bCompanyNames", market.get(f.order.stockId).name);
        o.addProperty("seqno", f.dealNo);
        o.addProperty("bs", f.order.bs);
        o.addProperty("ymd", f.date);
        o.addProperty("price", MarketData.f2(f.price));
        o.addProperty("stockNos", String.valueOf(qty));
        o.addProperty("offStockNos", String.valueOf(qty));
        o.addProperty("amt", String.valueOf(Math.round(amount)));
        o.addProperty("hCharge", String.valueOf(Math.round(fee)));
        o.addProperty("hTax", String.valueOf(Math.round(tax)));
        o.addProperty("payamt", String.valueOf(Math.round("B".equals(f.order.bs) ? -(amount + fee) : amount - fee - tax)));
        o.addProperty("tradeKind", CONDITION.get(f.order.kind));
        o.addProperty("tradeKindN", KIND_NAME.get(f.order.kind));
        o.addProperty("selfSecu", "0");
        o.addProperty("loanMort", "0");
        o.addProperty("loanCharge", "0");
        o.addProperty("loanInterest", "0");
        o.addProperty("note", "");
        return o;
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    /** Today's day trades by stock: closes of fills opened today, and what of today's fills is still open. */
    private JsonArray dayTrading(String acno) {
        Map<String, List<Match>> byStock = new LinkedHashMap<>();
        for (Match m : matches) {
            if (m.close.order.acno.equals(acno) && m.dayTrade() && m.close.date.equals(today())) {
                byStock.computeIfAbsent(m.close.order.stockId, k -> new ArrayList<>()).add(m);
            }
        }
        JsonArray list = new JsonArray();
        int seq = 1;
        for (Map.Entry<String, List<Match>> e : byStock.entrySet()) {
            MarketData.Sym s = market.get(e.getKey());
            double last = lastPrice(s.symbol);
            int off = 0, openB = 0, openS = 0, nos = 0;
            double cost = 0, amt = 0, fee = 0, tax = 0, real = 0, unreal = 0, openValue = 0;
            long preCharge = 0, preTax = 0;
            for (Match m : e.getValue()) {
                off += m.qty;
                Fill buy = "B".equals(m.open.order.bs) ? m.open : m.close, sell = buy == m.open ? m.close : m.open;
                cost += m.qty * buy.price;
                amt += m.qty * sell.price;
                fee += m.open.fee * (double) m.qty / m.open.qty + m.closeFee();
                tax += m.tax + m.open.tax * (double) m.qty / m.open.qty;
                real += m.profit();
            }
            for (Fill f : fills) {
                if (!f.order.acno.equals(acno) || !f.order.stockId.equals(s.symbol) || !f.date.equals(today())) continue;
                nos += f.qty;
                if (f.open == 0 || !f.order.opens()) continue;
                if ("B".equals(f.order.bs)) openB += f.open;
                else openS += f.open;
                double value = f.open * last;
                long pc = feeOn(value, f.order.unit);
                long pt = "B".equals(f.order.bs) ? (long) Math.floor(value * seed.getAsJsonObject("fees").get("dayTradeTaxRate").getAsDouble()) : 0;
                preCharge += pc;
                preTax += pt;
                openValue += value;
                double openCost = f.open * f.price + f.fee * (double) f.open / f.qty;
                unreal += "B".equals(f.order.bs) ? value - pc - pt - openCost : f.open * f.price - f.fee * (double) f.open / f.qty - f.tax * (double) f.open / f.qty - value - pc;
            }
            JsonObject o = new JsonObject();
            o.addProperty("seqno", String.valueOf(seq++));
            o.addProperty("stockId", s.symbol);
            o.addProperty("stockName", s.symbol + " " + s.name);
            o.addProperty("kind", "現沖");
            o.addProperty("offNos", String.valueOf(off));
            o.addProperty("undealNosB", String.valueOf(openB));
            o.addProperty("undealNosS", String.valueOf(openS));
            o.addProperty("nos", String.valueOf(nos));
            o.addProperty("cansellNos", String.valueOf(openB));
            o.addProperty("cost", String.valueOf(Math.round(cost)));
            o.addProperty("price", MarketData.f2(cost / off));
            o.addProperty("amt", String.valueOf(Math.round(amt)));
            o.addProperty("bfee", String.valueOf(Math.round(fee)));
            o.addProperty("tax", String.valueOf(Math.round(tax)));
            o.addProperty("bCurrency", "臺幣");
            o.addProperty("marketPrice", MarketData.f2(last));
            o.addProperty("marketValue", String.valueOf(Math.round(openValue)));
            o.addProperty("chgPrice", MarketData.f2(last - s.ref()));
            o.addProperty("realProfit", String.valueOf(Math.round(real)));
            o.addProperty("unrealProfit", String.valueOf(Math.round(unreal)));
            o.addProperty("profit", String.valueOf(Math.round(real + unreal)));
            o.addProperty("ratio", MarketData.f2(real * 100 / cost) + "%");
            o.addProperty("netValue", String.valueOf(Math.round(openValue - preCharge - preTax)));
            o.addProperty("preCharge", String.valueOf(preCharge));
            o.addProperty("preTax", String.valueOf(preTax));
            o.addProperty("detail", "Y");
            o.addProperty("note", "");
            list.add(o);
        }
        return list;
    }

    /** Today's fills of the stock, each with how much of it a same-day fill has offset. */
    private JsonArray dayTradingDetail(String acno, String stockId) {
        JsonArray list = new JsonArray();
        MarketData.Sym s = market.get(stockId);
        if (s == null) return list;
        for (Fill f : fills) {
            if (!f.order.acno.equals(acno) || !f.order.stockId.equals(stockId) || !f.date.equals(today())) continue;
            int off = 0;
            for (Match m : matches) if ((m.open == f || m.close == f) && m.dayTrade()) off += m.qty;
            int open = f.order.opens() ? f.open : 0;
            double value = open * lastPrice(stockId);
            JsonObject o = new JsonObject();
            o.addProperty("stockId", s.symbol);
            o.addProperty("stockName", s.name);
            o.addProperty("orderno", f.order.orderNo);
            o.addProperty("nos", String.valueOf(f.qty));
            o.addProperty("offNos", String.valueOf(off));
            o.addProperty("price", MarketData.f2(f.price));
            o.addProperty("cost", String.valueOf(Math.round(f.amount())));
            o.addProperty("charge", String.valueOf(f.fee));
            o.addProperty("tax", String.valueOf(f.tax));
            o.addProperty("payamt", String.valueOf(Math.round("B".equals(f.order.bs) ? -(f.amount() + f.fee) : f.amount() - f.fee - f.tax)));
            o.addProperty("preCharge", String.valueOf(open == 0 ? 0 : feeOn(value, f.order.unit)));
            o.addProperty("preTax", String.valueOf("B".equals(f.order.bs) && open > 0
                    ? (long) Math.floor(value * seed.getAsJsonObject("fees").get("dayTradeTaxRate").getAsDouble()) : 0));
            list.add(o);
        }
        return list;
    }

    // ---- stock quota ----

    private JsonObject rule(String stockId) {
        JsonObject quota = seed.getAsJsonObject("quota"), rule = quota.getAsJsonObject("default").deepCopy();
        if (quota.has(stockId)) for (Map.Entry<String, JsonElement> e : quota.getAsJsonObject(stockId).entrySet()) rule.add(e.getKey(), e.getValue());
        return rule;
    }

    /** StockOrderRule: the margin and short-sale quota left after the margin orders placed. */
    private JsonObject quota(String stockId) {
        MarketData.Sym s = market.get(stockId);
        if (s == null || s.index) return fail("-1", "查無此商品：" + stockId);
        JsonObject rule = rule(stockId);
        int[] used = quotaUsed.getOrDefault(stockId, new int[2]);
        JsonObject o = new JsonObject();
        o.addProperty("companyNo", stockId);
        for (String k : new String[]{"creditPercent", "lendPercent", "contra", "specialLimit", "specialMark", "downPercent",
                "fullAmtMark", "creditStopFlag", "lendStopFlag"}) {
            o.addProperty(k, rule.get(k).getAsString());
        }
        o.addProperty("creditQuota", String.valueOf(Math.max(0, rule.get("creditQuota").getAsInt() - used[0])));
        o.addProperty("lendQuota", String.valueOf(Math.max(0, rule.get("lendQuota").getAsInt() - used[1])));
        JsonArray list = new JsonArray();
        list.add(o);
        return ok(list);
    }

    // ---- answers ----

    private static JsonObject ok(JsonElement datas) {
        JsonObject o = new JsonObject();
        o.addProperty("result", "0");
        o.addProperty("message", "");
        o.add("datas", datas);
        return o;
    }

    private static JsonObject fail(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", code);
        o.addProperty("message", message);
        return o;
    }
}

package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app server (R.string.server_domain, path /api): POST data=&lt;AES&gt;&amp;txid=&lt;api name&gt;. The
 * request is decrypted with the txid, its checksum checked in the field order the app appends them,
 * and the answer is sent as {"response_data": AES(json)} with the same txid. State (accounts,
 * favourites, points, posts, votes) lives in memory, seeded from stubs/server/data/app.json.
 * Also the plain endpoints: stock list, analytics (fridge) and the multipart post editor.
 */
final class AppServer {

    /** Fields each API appends for its checksum, in order (deviceType is the literal "A"); see the app's senders. */
    private static final String D = "deviceToken,deviceUUID,deviceType";
    private static final String[][] ORDER = {
            {"api_forcibly_update_app", "deviceVersion," + D}, {"api_check_member", D + ",memberToken"},
            {"api_check_guest", D}, {"api_device_login", D},
            {"api_login_fb", "fbId,name,email," + D + ",version"}, {"api_login_ig", "googleId,name,email," + D + ",version"},
            {"api_login", "account,pwd," + D + ",version"}, {"api_check_account", "account," + D},
            {"api_register", "account,mobile,pwd1,pwd2," + D}, {"api_re_otp", "memberToken," + D},
            {"api_reset_phone", "memberToken,mobile," + D}, {"api_auth_otp", "code,memberToken," + D},
            {"api_change_pwd", "memberToken,pwd1,pwd2," + D}, {"api_forget_pwd", "account," + D}, {"api_query_admin", D + ",memberToken"},
            {"api_favourite_list", D + ",memberToken"}, {"api_favourite_commit", D + ",memberToken"},
            {"api_get_canrise_list", D + ",memberToken"}, {"api_get_sort_func_status", "memberToken," + D},
            {"api_get_waring_list", D + ",memberToken,stockNo"}, {"api_get_industry_list", D + ",memberToken"},
            {"api_industry_list1", D + ",memberToken"}, {"api_industry_list2", D + ",memberToken,first_id"},
            {"api_industry_list3", D + ",memberToken,second_id"}, {"api_industry_price1", D + ",memberToken,firstId"},
            {"api_industry_price2", D + ",memberToken,secondId"}, {"api_push_list", D + ",memberToken,type"},
            {"api_not_open_push_list", D + ",memberToken"}, {"api_push_delete", D + ",memberToken,id"},
            {"api_push_status", "memberToken," + D}, {"api_push_switch", "memberToken,push_status," + D},
            {"api_get_point", D + ",memberToken"}, {"api_get_point_list", D + ",memberToken"},
            {"api_buy", D + ",memberToken,type,id"}, {"api_video_list", D + ",memberToken"},
            {"api_not_open_video_list", D + ",memberToken"}, {"api_del_video", D + ",memberToken,id"},
            {"api_research_list", D + ",memberToken"}, {"api_research_info", D + ",memberToken,id"},
            {"api_performance", D + ",memberToken"}, {"api_vote", "rebotType,rate,memberToken," + D},
            {"api_vote_result", "type," + D}, {"api_get_iap", D},
            {"api_update_product_pay", "memberToken,productId,receiptData,transactionId," + D},
            {"api_xflash_buy", "product_id,member_id,member_account,no,is_pay"},
    };
    private static final int PAGE_SIZE = 20;

    static final class Account {
        String account, pwd, mobile = "", name, token, uid, uuid, otp, mail, pushStatus = "1";
        boolean verified, admin, mustEditPwd;
        long created = System.currentTimeMillis(), memberUntil;
        int points;
        JsonArray pool = new JsonArray();
        final Set<String> bought = new HashSet<>();
        JsonArray pointLog = new JsonArray();
    }

    /** One decrypted request: its fields and, when its memberToken is known, the account. */
    static final class Req {
        final JsonObject d;
        final Account acct;

        Req(JsonObject d, Account acct) {
            this.d = d;
            this.acct = acct;
        }

        String s(String key) {
            JsonElement e = d.get(key);
            return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
    }

    private final MarketData market;
    private final JsonObject seed;
    private final Path pages;
    private final Map<String, String> apiName = new HashMap<>();
    private final Map<String, Function<Req, JsonObject>> apis = new HashMap<>();
    private final Set<String> memberOnly = new HashSet<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> byToken = new ConcurrentHashMap<>();
    private final List<JsonObject> posts = new ArrayList<>(), videos = new ArrayList<>(), votes = new ArrayList<>();
    private final List<Map<String, String>> analytics = new ArrayList<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final Map<String, byte[]> videoFiles = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextPostId = 1;

    AppServer(StandInServer server) throws IOException {
        market = server.market;
        pages = server.data.resolve("pages");
        seed = JsonParser.parseString(new String(Files.readAllBytes(server.data.resolve("app.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        readApiNames(server.data.getParent().getParent().getParent().resolve("src/main/res/values/strings.xml"));
        for (JsonElement e : seed.getAsJsonArray("posts")) {
            posts.add(e.getAsJsonObject().deepCopy());
            nextPostId = Math.max(nextPostId, e.getAsJsonObject().get("id").getAsInt() + 1);
            // a seeded post's images are files in data (push/...), served as the editor's uploads are
            for (int i = 0; i < 3; i++) {
                JsonObject p = posts.get(posts.size() - 1);
                String key = i == 0 ? "images" : "images" + i;
                if (!p.has(key)) continue;
                images.put(p.get("id").getAsString() + "/" + i, Files.readAllBytes(server.data.resolve(p.get(key).getAsString())));
                p.addProperty(key, "http://" + StandInServer.HOST + ":" + StandInServer.HTTP_PORT + "/push/image/" + p.get("id").getAsString() + "/" + i);
            }
        }
        for (JsonElement e : seed.getAsJsonArray("videos")) videos.add(e.getAsJsonObject().deepCopy());
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            JsonObject o = e.getAsJsonObject();
            Account a = newAccount(o.get("account").getAsString(), o.get("name").getAsString());
            a.pwd = o.get("pwd").getAsString();
            a.mobile = o.get("mobile").getAsString();
            a.verified = true;
            a.admin = o.has("admin") && o.get("admin").getAsBoolean();
            if (o.has("pool")) {
                for (JsonElement g : o.getAsJsonArray("pool")) {
                    JsonObject group = new JsonObject();
                    group.add("groupName", g.getAsJsonObject().get("groupName"));
                    JsonArray stocks = new JsonArray();
                    for (JsonElement no : g.getAsJsonObject().getAsJsonArray("stocks")) stocks.add(stockItem(market.get(no.getAsString())));
                    group.add("stocks", stocks);
                    a.pool.add(group);
                }
            }
        }
        defineApis();
    }

    /** The txid the app sends for each API is the value of its R.string.api_* resource. */
    private void readApiNames(Path stringsXml) throws IOException {
        for (String[] o : ORDER) apiName.put(o[0].substring(4), o[0]);
        if (!Files.exists(stringsXml)) return;
        Matcher m = Pattern.compile("<string name=\"(api_[a-z0-9_]+)\">([^<]*)</string>").matcher(Files.readString(stringsXml));
        while (m.find()) {
            apiName.values().remove(m.group(1));
            apiName.put(m.group(2).trim(), m.group(1));
        }
    }

    void register(HttpServer http) {
        http.createContext("/api", ex -> guard(ex, this::handleApi));
        http.createContext("/stock/list", ex -> guard(ex, this::handleStockList));
        http.createContext("/fridge/collect", ex -> guard(ex, this::handleAnalytics));
        http.createContext("/push/edit", ex -> guard(ex, this::handlePostEdit));
        http.createContext("/push/youtube", ex -> guard(ex, this::handlePostEdit));
        http.createContext("/push/image/", ex -> guard(ex, this::handleImage));
        http.createContext("/xflash/pay", ex -> guard(ex, this::handleXFlash));
        http.createContext("/consent/", ex -> guard(ex, this::handlePage));
        http.createContext("/learn/", ex -> guard(ex, this::handlePage));
        http.createContext("/research/", ex -> guard(ex, this::handlePage));
        http.createContext("/youtube.com/vi/", ex -> guard(ex, this::handlePage));
        http.createContext("/video/edit", ex -> guard(ex, this::handleVideoEdit));
        http.createContext("/video/file/", ex -> guard(ex, this::handleVideoFile));
    }

    interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    static void guard(HttpExchange ex, Handler h) throws IOException {
        try {
            h.handle(ex);
        } catch (Exception e) {
            StandInServer.log("error on " + ex.getRequestURI() + ": " + e);
            StandInServer.send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    // ---- the encrypted API ----

    private void handleApi(HttpExchange ex) throws IOException {
        Map<String, String> form = StandInServer.form(StandInServer.body(ex));
        String txid = form.get("txid"), data = form.get("data");
        if (txid == null || data == null || !"POST".equals(ex.getRequestMethod())) {
            StandInServer.send(ex, 400, "application/json", "{\"result\":\"-1\",\"message\":\"data and txid are required\"}");
            return;
        }
        JsonObject answer;
        String name = apiName.get(txid);
        JsonObject d = null;
        try {
            d = JsonParser.parseString(decrypt(data, txid)).getAsJsonObject();
        } catch (Exception e) {
            // not readable with this txid
        }
        if (name == null || !apis.containsKey(name)) answer = fail("-1", "未知的服務：" + txid);
        else if (d == null) answer = fail("-2", "資料解密失敗");
        else if (!checksum(name, d, txid).equals(new Req(d, null).s("checksum"))) answer = fail("-2", "檢查碼錯誤");
        else {
            Account acct = byToken.get(new Req(d, null).s("memberToken"));
            if (memberOnly.contains(name) && acct == null) answer = fail("-1", "登入資訊已失效，請重新登入");
            else synchronized (this) {
                answer = apis.get(name).apply(new Req(d, acct));
            }
        }
        JsonObject wrapped = new JsonObject();
        wrapped.addProperty("response_data", encrypt(answer.toString(), txid));
        StandInServer.send(ex, 200, "application/json; charset=utf-8", wrapped.toString());
    }

    private static String checksum(String name, JsonObject d, String txid) {
        StringBuilder sb = new StringBuilder();
        for (String[] o : ORDER) {
            if (!o[0].equals(name)) continue;
            for (String f : o[1].split(",")) sb.append(new Req(d, null).s(f));
        }
        return md5Hex(sb + sha256Hex(txid).substring(0, 32));
    }

    // The app's traffic encoding (LearnerUtils): AES/CBC/PKCS5 with key = first 16 and IV = last 16
    // hex characters of SHA-256(txid); the checksum is md5 over the fields plus 32 hex of SHA-256(txid).

    static String encrypt(String text, String txid) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, txid).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String decrypt(String base64, String txid) throws Exception {
        byte[] plain = cipher(Cipher.DECRYPT_MODE, txid).doFinal(Base64.getMimeDecoder().decode(base64));
        return new String(plain, StandardCharsets.UTF_8).trim();
    }

    private static Cipher cipher(int mode, String txid) throws Exception {
        String hex = sha256Hex(txid);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(hex.substring(0, 16).getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(hex.substring(hex.length() - 16).getBytes(StandardCharsets.US_ASCII)));
        return c;
    }

    static String sha256Hex(String s) {
        return hex("SHA-256", s);
    }

    static String md5Hex(String s) {
        return hex("MD5", s);
    }

    private static String hex(String algorithm, String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("result", "0");
        o.addProperty("message", "");
        return o;
    }

    private static JsonObject ok(String key, Object value) {
        JsonObject o = ok();
        o.add(key, value instanceof JsonElement ? (JsonElement) value : new Gson().toJsonTree(value));
        return o;
    }

    private static JsonObject fail(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", code);
        o.addProperty("message", message);
        return o;
    }

    private void api(String name, boolean member, Function<Req, JsonObject> f) {
        apis.put(name, f);
        if (member) memberOnly.add(name);
    }

    private void defineApis() {
        api("api_forcibly_update_app", false, r -> {
            JsonObject v = seed.getAsJsonObject("version"), o = ok();
            o.addProperty("isUpdate", compareVersions(r.s("deviceVersion"), v.get("minimum").getAsString()) < 0 ? "1" : "0");
            o.addProperty("verifyVersion", v.get("verifyVersion").getAsString());
            o.addProperty("store_shelves", v.get("store_shelves").getAsString());
            return o;
        });
        api("api_check_member", true, r -> ok("status", isMember(r.acct) ? "1" : "0"));
        api("api_check_guest", false, r -> ok("isOpen", seed.get("guestOpen").getAsString()));
        api("api_device_login", false, r -> {
            if (r.s("deviceUUID").isEmpty()) return fail("-1", "無法取得裝置識別碼");
            Account a = account("guest:" + r.s("deviceUUID"), "訪客");
            a.verified = true;
            if (System.currentTimeMillis() - a.created > seed.get("guestTrialDays").getAsLong() * 86400000L) {
                return fail("-1", "訪客試用期（" + seed.get("guestTrialDays").getAsInt() + " 天）已結束，請註冊會員後繼續使用。");
            }
            return login(a, "0", "");
        });
        api("api_login_fb", false, r -> social("fb:", r.s("fbId"), r.s("name")));
        api("api_login_ig", false, r -> social("google:", r.s("googleId"), r.s("name")));
        api("api_login", false, r -> {
            Account a = accounts.get(r.s("account"));
            if (a == null || a.account.contains(":") || !a.pwd.equals(r.s("pwd"))) return fail("-1", "帳號或密碼錯誤");
            if (!a.verified) return login(a, "903", "請先完成手機簡訊驗證");
            if (a.memberUntil != 0 && !isMember(a)) return login(a, "999", "會員資格已到期，請續訂後繼續使用");
            return login(a, "0", "");
        });
        api("api_check_account", false, r -> r.s("account").isEmpty() || r.s("account").contains(":") ? fail("-1", "帳號格式有誤")
                : accounts.containsKey(r.s("account")) ? fail("-1", "此帳號已被使用") : ok("status", "1"));
        api("api_register", false, r -> {
            String account = r.s("account"), mobile = r.s("mobile").replace("-", "");
            if (account.isEmpty() || account.contains(":") || r.s("pwd1").isEmpty()) return fail("-1", "註冊資料不得為空");
            if (!r.s("pwd1").equals(r.s("pwd2"))) return fail("-1", "兩次輸入的密碼不一致");
            if (!mobile.matches("09\\d{8}")) return fail("-1", "手機格式有誤");
            if (accounts.containsKey(account)) return fail("-1", "此帳號已被使用");
            Account a = newAccount(account, account);
            a.pwd = r.s("pwd1");
            a.mobile = mobile;
            // the code goes out with the registration: the app's OTP page opens counting down
            sendOtp(a);
            return login(a, "0", "註冊成功");
        });
        api("api_re_otp", true, r -> {
            if (r.acct.mobile.isEmpty()) return fail("-1", "請先設定手機號碼");
            sendOtp(r.acct);
            return ok("status", "1");
        });
        api("api_reset_phone", true, r -> {
            String mobile = r.s("mobile").replace("-", "");
            if (!mobile.matches("09\\d{8}")) return fail("-1", "手機格式有誤");
            r.acct.mobile = mobile;
            r.acct.verified = false;
            return ok("status", "1");
        });
        api("api_auth_otp", true, r -> {
            if (r.acct.otp == null || !r.acct.otp.equals(r.s("code"))) return fail("-1", "驗證碼錯誤");
            r.acct.otp = null;
            r.acct.verified = true;
            return ok("status", "1");
        });
        api("api_change_pwd", true, r -> {
            if (r.s("pwd1").isEmpty() || !r.s("pwd1").equals(r.s("pwd2"))) return fail("-1", "兩次輸入的密碼不一致");
            r.acct.pwd = r.s("pwd1");
            r.acct.mustEditPwd = false;
            return ok("status", "1");
        });
        api("api_forget_pwd", false, r -> {
            Account a = accounts.get(r.s("account"));
            if (a == null || a.pwd == null) return fail("-1", "查無此帳號");
            a.pwd = Long.toString(Math.abs(random.nextLong()), 36).substring(0, 8);
            a.mustEditPwd = true;
            a.mail = "您的新密碼：" + a.pwd + "，登入後請立即修改密碼。";
            StandInServer.log("mail to " + a.account + ": " + a.mail);
            return ok("status", "1");
        });
        api("api_query_admin", true, r -> ok("isAdmin", r.acct.admin ? "1" : "0"));
        api("api_favourite_list", true, r -> ok("pool", r.acct.pool));
        api("api_favourite_commit", true, r -> {
            JsonElement pool = r.d.get("pool");
            if (pool == null || !pool.isJsonArray()) return fail("-1", "自選股資料有誤");
            r.acct.pool = pool.getAsJsonArray().deepCopy();
            return ok("status", "1");
        });
        api("api_get_canrise_list", true, r -> {
            JsonObject group = new JsonObject();
            group.addProperty("groupName", "可漲股");
            JsonArray stocks = new JsonArray();
            for (MarketData.Sym s : market.stocks()) if (s.longLevel[s.n - 1] > 0) stocks.add(stockItem(s));
            group.add("stocks", stocks);
            JsonArray pool = new JsonArray();
            pool.add(group);
            return ok("pool", pool);
        });
        api("api_get_sort_func_status", true, r -> ok("status", seed.get("sortFuncStatus").getAsString()));
        api("api_get_waring_list", true, r -> {
            JsonArray list = new JsonArray();
            JsonObject w = seed.getAsJsonObject("warnings");
            // type n is bit 2^n of the app's levelST: 0 警示 (attention), 1 分盤 (matched in periods), 2 全額 (full-amount delivery)
            if (w.has(r.s("stockNo"))) list.addAll(w.getAsJsonArray(r.s("stockNo")));
            return ok("warningList", list);
        });
        api("api_get_industry_list", true, r -> {
            for (JsonElement f : seed.getAsJsonArray("industries")) {
                for (JsonElement e : f.getAsJsonObject().getAsJsonArray("second")) {
                    JsonObject sec = e.getAsJsonObject();
                    if (!contains(sec.getAsJsonArray("stocks"), r.s("stocks"))) continue;
                    JsonObject o = ok("groupName", sec.get("title").getAsString());
                    JsonArray stocks = new JsonArray();
                    stocks.add(stockItem(market.get(r.s("stocks"))));
                    o.add("stocks", stocks);
                    return o;
                }
            }
            return fail("-1", "查無產業資料");
        });
        api("api_industry_list1", true, r -> {
            JsonArray list = new JsonArray();
            for (JsonElement f : seed.getAsJsonArray("industries")) {
                JsonObject first = f.getAsJsonObject();
                list.add(industry(first.get("first_id").getAsString(), "", first.get("title").getAsString(), members(first, null)));
            }
            return ok("industryFirst", list);
        });
        api("api_industry_list2", true, r -> {
            JsonObject first = firstIndustry(r.s("first_id"));
            if (first == null) return fail("-1", "查無產業資料");
            JsonArray list = new JsonArray();
            for (JsonElement e : first.getAsJsonArray("second")) {
                JsonObject sec = e.getAsJsonObject();
                list.add(industry(r.s("first_id"), sec.get("second_id").getAsString(), sec.get("title").getAsString(), members(first, sec.get("second_id").getAsString())));
            }
            JsonObject o = ok("industrySecond", list);
            o.addProperty("first_id", r.s("first_id"));
            return o;
        });
        api("api_industry_list3", true, r -> {
            JsonArray list = new JsonArray();
            for (MarketData.Sym s : members(null, r.s("second_id"))) {
                JsonObject o = new JsonObject();
                o.addProperty("id", s.symbol);
                o.addProperty("title", s.name);
                o.addProperty("rate", Double.parseDouble(MarketData.f2(s.rate(s.n - 1))));
                list.add(o);
            }
            return list.size() == 0 ? fail("-1", "查無產業資料") : ok("stock", list);
        });
        api("api_industry_price1", true, r -> industryPrices(members(firstIndustry(r.s("firstId")), null)));
        api("api_industry_price2", true, r -> industryPrices(members(null, r.s("secondId"))));
        api("api_push_list", true, r -> pushPage(r, true));
        api("api_not_open_push_list", true, r -> r.acct.admin ? pushPage(r, false) : fail("-1", "權限不足"));
        api("api_push_delete", true, r -> r.acct.admin && posts.removeIf(p -> p.get("id").getAsString().equals(r.s("id")))
                ? ok("status", "1") : fail("-1", "刪除失敗"));
        api("api_push_status", true, r -> ok("push_status", r.acct.pushStatus));
        api("api_push_switch", true, r -> {
            if (!r.s("push_status").matches("[01]")) return fail("-1", "設定值有誤");
            r.acct.pushStatus = r.s("push_status");
            return ok("push_status", r.acct.pushStatus);
        });
        api("api_get_point", true, r -> ok("point", String.valueOf(r.acct.points)));
        api("api_get_point_list", true, r -> ok("memberPoint", r.acct.pointLog));
        api("api_buy", true, r -> {
            List<JsonObject> items = "1".equals(r.s("type")) ? videos : posts;
            JsonObject item = null;
            for (JsonObject o : items) if (o.get("id").getAsString().equals(r.s("id"))) item = o;
            if (item == null || !r.s("type").matches("[01]")) return fail("-1", "查無此項目");
            String key = r.s("type") + ":" + r.s("id");
            int price = Integer.parseInt(item.get("point").getAsString());
            if (r.acct.bought.contains(key) || price == 0) return ok("status", "1");
            if (r.acct.points < price) return fail("-1", "點數不足，目前點數 " + r.acct.points + " 點");
            r.acct.bought.add(key);
            addPoints(r.acct, -price, "購買" + ("1".equals(r.s("type")) ? "影音：" + item.get("title").getAsString() : "文章 #" + r.s("id")));
            return ok("status", "1");
        });
        api("api_video_list", true, r -> ok("media", videoList(r.acct, true)));
        api("api_not_open_video_list", true, r -> r.acct.admin ? ok("media", videoList(r.acct, false)) : fail("-1", "權限不足"));
        api("api_del_video", true, r -> r.acct.admin && videos.removeIf(v -> v.get("id").getAsString().equals(r.s("id")))
                ? ok("status", "1") : fail("-1", "刪除失敗"));
        api("api_research_list", true, r -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : seed.getAsJsonArray("research")) {
                JsonObject o = e.getAsJsonObject().deepCopy();
                o.remove("stocks");
                list.add(o);
            }
            return ok("report", list);
        });
        api("api_research_info", true, r -> {
            for (JsonElement e : seed.getAsJsonArray("research")) {
                JsonObject src = e.getAsJsonObject();
                if (!src.get("id").getAsString().equals(r.s("id"))) continue;
                JsonObject o = ok();
                for (String k : new String[]{"id", "title", "content", "releaseTime", "images"}) o.add(k, src.get(k));
                JsonArray stocks = new JsonArray();
                for (JsonElement no : src.getAsJsonArray("stocks")) {
                    MarketData.Sym s = market.get(no.getAsString());
                    JsonObject st = stockItem(s);
                    st.addProperty("stock_no", s.symbol);
                    st.addProperty("stock_name", s.name);
                    st.addProperty("marketType", s.marketType);
                    st.addProperty("price", MarketData.f2(s.price[s.n - 1]));
                    st.addProperty("reference", s.ref());
                    // the report's bull/bear score (0-100) of the stock: its battery value (0-8) on that scale
                    st.addProperty("fraction", String.valueOf(Math.round(s.battery[s.n - 1] * 100.0 / 8)));
                    stocks.add(st);
                }
                o.add("stock", stocks);
                return o;
            }
            return fail("-1", "查無此研究報告");
        });
        api("api_performance", true, r -> ok("performance", seed.getAsJsonArray("performance")));
        api("api_vote", true, r -> {
            if (!r.s("rate").matches("[0-4]") || !r.s("rebotType").matches("\\d+")) return fail("-1", "投票資料有誤");
            String week = week(LocalDate.now());
            votes.removeIf(v -> v.get("account").getAsString().equals(r.acct.account) && v.get("week").getAsString().equals(week)
                    && v.get("rebotType").getAsString().equals(r.s("rebotType")));
            JsonObject v = new JsonObject();
            v.addProperty("account", r.acct.account);
            v.addProperty("week", week);
            v.addProperty("rebotType", r.s("rebotType"));
            v.addProperty("rate", r.s("rate"));
            votes.add(v);
            // the app shows the answer's message when the vote is taken
            JsonObject o = ok("status", "1");
            o.addProperty("message", "投票成功");
            return o;
        });
        api("api_vote_result", false, r -> {
            String week = week("1".equals(r.s("type")) ? LocalDate.now() : LocalDate.now().minusWeeks(1));
            JsonArray list = new JsonArray();
            for (JsonElement p : seed.getAsJsonArray("performance")) {
                String type = p.getAsJsonObject().get("rebotType").getAsString();
                for (int rate = 0; rate < 5; rate++) {
                    int total = 0;
                    for (JsonObject v : votes) {
                        if (v.get("week").getAsString().equals(week) && v.get("rebotType").getAsString().equals(type)
                                && v.get("rate").getAsString().equals(String.valueOf(rate))) total++;
                    }
                    JsonObject o = new JsonObject();
                    o.addProperty("rebotType", type);
                    o.addProperty("type", r.s("type"));
                    o.addProperty("rate", String.valueOf(rate));
                    o.addProperty("total", String.valueOf(total));
                    list.add(o);
                }
            }
            return ok("vote", list);
        });
        api("api_get_iap", false, r -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : seed.getAsJsonArray("products")) {
                JsonObject o = new JsonObject();
                for (String k : new String[]{"title", "price", "tag", "android_product_id", "ios_product_id"}) o.add(k, e.getAsJsonObject().get(k));
                list.add(o);
            }
            return ok("productList", list);
        });
        api("api_update_product_pay", true, r -> {
            JsonObject product = null;
            for (JsonElement e : seed.getAsJsonArray("products")) {
                if (e.getAsJsonObject().get("android_product_id").getAsString().equals(r.s("productId"))) product = e.getAsJsonObject();
            }
            if (product == null) return fail("-1", "查無此商品");
            if (!validReceipt(r.s("receiptData"), r.s("productId"), r.s("transactionId"))) {
                return fail("-1", "購買憑證驗證失敗");
            }
            if (product.has("membershipDays")) extendMembership(r.acct, product.get("membershipDays").getAsInt());
            if (product.has("points")) addPoints(r.acct, product.get("points").getAsInt(), "購買 " + product.get("title").getAsString());
            return ok("status", "1");
        });
    }

    // ---- accounts ----

    private Account newAccount(String account, String name) {
        Account a = new Account();
        a.account = account;
        a.name = name;
        a.token = UUID.randomUUID().toString().replace("-", "");
        a.uid = UUID.randomUUID().toString().replace("-", "");
        a.uuid = UUID.randomUUID().toString();
        accounts.put(account, a);
        byToken.put(a.token, a);
        return a;
    }

    private Account account(String account, String name) {
        Account a = accounts.get(account);
        return a != null ? a : newAccount(account, name);
    }

    private void sendOtp(Account a) {
        a.otp = String.format("%06d", random.nextInt(1000000));
        StandInServer.log("OTP for " + a.account + " (" + a.mobile + "): " + a.otp);
    }

    private JsonObject social(String kind, String id, String name) {
        if (id.isEmpty()) return fail("-1", "無法取得社群帳號");
        Account a = account(kind + id, name.isEmpty() ? id : name);
        a.verified = true;
        return login(a, "0", "");
    }

    private JsonObject login(Account a, String code, String message) {
        JsonObject o = fail(code, message);
        o.addProperty("memberToken", a.token);
        o.addProperty("name", a.name);
        o.addProperty("uuid", a.uuid);
        o.addProperty("memberUid", a.uid);
        o.addProperty("mobile", a.mobile);
        o.addProperty("pwd_status", a.pwd == null ? "0" : "1");
        o.addProperty("is_pay", isMember(a) ? "1" : "0");
        o.addProperty("mustEditPwd", a.mustEditPwd ? "1" : "0");
        return o;
    }

    private static boolean isMember(Account a) {
        return a.memberUntil > System.currentTimeMillis();
    }

    private static void extendMembership(Account a, int days) {
        a.memberUntil = Math.max(a.memberUntil, System.currentTimeMillis()) + days * 86400000L;
    }

    private static void addPoints(Account a, int points, String title) {
        a.points += points;
        JsonObject o = new JsonObject();
        o.addProperty("title", title);
        o.addProperty("point", (points > 0 ? "+" : "") + points);
        o.addProperty("createTime", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
        JsonArray log = new JsonArray();
        log.add(o);
        log.addAll(a.pointLog);
        a.pointLog = log;
    }

    /**
     * A Google Play receipt: {"data": purchase JSON, "signature": base64}. It must name this product and
     * order, and its signature must verify with the app's billing public key (SHA1withRSA).
     */
    private boolean validReceipt(String receipt, String productId, String orderId) {
        try {
            JsonObject r = JsonParser.parseString(receipt).getAsJsonObject();
            String data = r.get("data").getAsString();
            JsonObject purchase = JsonParser.parseString(data).getAsJsonObject();
            if (!productId.equals(purchase.get("productId").getAsString()) || !orderId.equals(purchase.get("orderId").getAsString())) return false;
            if (purchase.has("purchaseState") && purchase.get("purchaseState").getAsInt() != 0) return false;
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(seed.get("billingPublicKey").getAsString())));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(data.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.getDecoder().decode(r.get("signature").getAsString()));
        } catch (Exception e) {
            return false;
        }
    }

    /** The stand-in's own calls, for tests: grant-membership, grant-points, last-otp, last-mail. */
    synchronized String control(String op, Map<String, String> args) {
        Account a = accounts.get(String.valueOf(args.get("account")));
        switch (op) {
            case "grant-membership":
                if (a == null) throw new IllegalArgumentException("no account " + args.get("account"));
                extendMembership(a, Integer.parseInt(args.get("days")));
                return "ok";
            case "grant-points":
                if (a == null) throw new IllegalArgumentException("no account " + args.get("account"));
                addPoints(a, Integer.parseInt(args.get("points")), "系統贈點");
                return "ok";
            case "last-otp":
                return a == null ? null : a.otp;
            case "last-mail":
                return a == null ? null : a.mail;
            case "events":
                List<Map<String, String>> events = new ArrayList<>();
                synchronized (analytics) {
                    for (Map<String, String> e : analytics) if (args.get("category").equals(e.get("ec"))) events.add(e);
                }
                return new Gson().toJson(events);
            default:
                return null;
        }
    }

    // ---- lists ----

    private JsonObject pushPage(Req r, boolean open) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : posts) {
            // type "0" is the list's first tab, every session's posts; the editor's types are 1-3
            if (p.get("open").getAsBoolean() == open && (!open || "0".equals(r.s("type")) || p.get("type").getAsString().equals(r.s("type")))) list.add(p);
        }
        list.sort((a, b) -> b.get("releaseTime").getAsString().compareTo(a.get("releaseTime").getAsString()));
        int pages = Math.max(1, (list.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = r.s("page").matches("\\d+") ? Math.max(1, Integer.parseInt(r.s("page"))) : 1;
        JsonArray daily = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(list.size(), page * PAGE_SIZE); i++) {
            JsonObject o = list.get(i).deepCopy();
            o.remove("open");
            o.addProperty("isBuy", bought(r.acct, "0", o) ? "1" : "0");
            for (String k : new String[]{"images", "images1", "images2"}) if (!o.has(k)) o.addProperty(k, "");
            daily.add(o);
        }
        JsonObject o = ok("daily", daily);
        o.addProperty("page", String.valueOf(page));
        o.addProperty("pageSize", String.valueOf(pages));
        return o;
    }

    private JsonArray videoList(Account a, boolean open) {
        JsonArray list = new JsonArray();
        for (JsonObject v : videos) {
            if (v.get("open").getAsBoolean() != open) continue;
            JsonObject o = v.deepCopy();
            o.remove("open");
            o.addProperty("isBuy", bought(a, "1", o) ? "1" : "0");
            list.add(o);
        }
        return list;
    }

    private static boolean bought(Account a, String type, JsonObject item) {
        return a.admin || "0".equals(item.get("point").getAsString()) || a.bought.contains(type + ":" + item.get("id").getAsString());
    }

    private JsonObject stockItem(MarketData.Sym s) {
        JsonObject o = new JsonObject();
        o.addProperty("stockNo", s.symbol);
        o.addProperty("stockName", s.name);
        for (JsonElement f : seed.getAsJsonArray("industries")) {
            for (JsonElement e : f.getAsJsonObject().getAsJsonArray("second")) {
                if (contains(e.getAsJsonObject().getAsJsonArray("stocks"), s.symbol)) {
                    o.addProperty("industryId", e.getAsJsonObject().get("second_id").getAsString());
                    o.addProperty("industryName", e.getAsJsonObject().get("title").getAsString());
                }
            }
        }
        return o;
    }

    private static boolean contains(JsonArray a, String value) {
        for (JsonElement e : a) if (e.getAsString().equals(value)) return true;
        return false;
    }

    private JsonObject firstIndustry(String id) {
        for (JsonElement f : seed.getAsJsonArray("industries")) {
            if (f.getAsJsonObject().get("first_id").getAsString().equals(id)) return f.getAsJsonObject();
        }
        return null;
    }

    /** The stocks of a first-level industry (all its seconds), or of one second-level industry. */
    private List<MarketData.Sym> members(JsonObject first, String secondId) {
        List<MarketData.Sym> out = new ArrayList<>();
        for (JsonElement f : seed.getAsJsonArray("industries")) {
            if (first != null && f.getAsJsonObject() != first) continue;
            for (JsonElement e : f.getAsJsonObject().getAsJsonArray("second")) {
                if (secondId != null && !e.getAsJsonObject().get("second_id").getAsString().equals(secondId)) continue;
                for (JsonElement no : e.getAsJsonObject().getAsJsonArray("stocks")) out.add(market.get(no.getAsString()));
            }
        }
        return out;
    }

    /** An industry as a price-weighted index of its stocks: real_time = last prices, history = previous closes. */
    private static JsonObject industry(String firstId, String secondId, String title, List<MarketData.Sym> stocks) {
        double now = 0, before = 0;
        for (MarketData.Sym s : stocks) {
            now += s.price[s.n - 1];
            before += s.ref();
        }
        JsonObject o = new JsonObject();
        o.addProperty("first_id", firstId);
        // a first-level industry has no second_id: the app opens its second level when it is absent
        if (!secondId.isEmpty()) o.addProperty("second_id", secondId);
        o.addProperty("title", title);
        o.addProperty("real_time", MarketData.f2(now));
        o.addProperty("history", MarketData.f2(before));
        o.addProperty("diff", Double.parseDouble(MarketData.f2(now - before)));
        o.addProperty("rate", Double.parseDouble(MarketData.f2((now - before) * 100 / before)));
        return o;
    }

    /** Daily OHLC of the industry's price-weighted index, oldest first. */
    private JsonObject industryPrices(List<MarketData.Sym> stocks) {
        if (stocks.isEmpty()) return fail("-1", "查無產業資料");
        Map<String, double[]> byDate = new java.util.TreeMap<>();
        for (MarketData.Sym s : stocks) {
            for (MarketData.Bar b : market.dailyBars(s, s.n - 1)) {
                double[] v = byDate.computeIfAbsent(b.date, k -> new double[4]);
                v[0] += b.o;
                v[1] += b.h;
                v[2] += b.l;
                v[3] += b.c;
            }
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, double[]> e : byDate.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("openPrice", MarketData.f2(e.getValue()[0]));
            o.addProperty("highPrice", MarketData.f2(e.getValue()[1]));
            o.addProperty("lowPrice", MarketData.f2(e.getValue()[2]));
            o.addProperty("closePrice", MarketData.f2(e.getValue()[3]));
            o.addProperty("tradingDate", e.getKey());
            list.add(o);
        }
        return ok("stock", list);
    }

    private static String week(LocalDate d) {
        return d.get(IsoFields.WEEK_BASED_YEAR) + "-" + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    // ---- plain endpoints ----

    private void handleStockList(HttpExchange ex) throws IOException {
        StandInServer.body(ex);
        JsonArray list = new JsonArray();
        for (MarketData.Sym s : market.stocks()) {
            JsonObject o = new JsonObject();
            o.addProperty("stockNo", s.symbol);
            o.addProperty("stockName", s.name);
            o.addProperty("marketType", s.marketType);
            list.add(o);
        }
        StandInServer.send(ex, 200, "application/json; charset=utf-8", ok("stocks", list).toString());
    }

    private void handleAnalytics(HttpExchange ex) throws IOException {
        Map<String, String> event = StandInServer.form(StandInServer.body(ex));
        if (event.isEmpty()) {
            StandInServer.send(ex, 400, "application/json", fail("-1", "empty event").toString());
            return;
        }
        synchronized (analytics) {
            analytics.add(event);
        }
        StandInServer.send(ex, 200, "application/json", ok("count", analytics.size()).toString());
    }

    /** push_edit_domain / push_youtube_domain: an admin's multipart post, stored as a post (new, or the one named by id). */
    private void handlePostEdit(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!"POST".equals(ex.getRequestMethod()) || !bm.find()) {
            StandInServer.send(ex, 400, "application/json", fail("-1", "multipart/form-data expected").toString());
            return;
        }
        String raw = new String(StandInServer.body(ex), StandardCharsets.ISO_8859_1);
        Map<String, String> f = new HashMap<>();
        List<byte[]> files = new ArrayList<>();
        for (String part : raw.split("--" + Pattern.quote(bm.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split), value = part.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!nm.find()) continue;
            if (head.contains("filename=")) files.add(value.getBytes(StandardCharsets.ISO_8859_1));
            // the app's uploader ends its body with an extra line break before the closing boundary
            else f.put(nm.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).replaceAll("[\r\n]+$", ""));
        }
        JsonObject answer;
        synchronized (this) {
            Account a = byToken.get(f.getOrDefault("memberToken", ""));
            if (a == null || !a.admin) answer = fail("-1", "權限不足");
            else if (f.getOrDefault("content", "").trim().isEmpty()) answer = fail("-1", "內容不得為空");
            else {
                JsonObject post = null;
                for (JsonObject p : posts) if (p.get("id").getAsString().equals(f.get("id"))) post = p;
                if (post == null) {
                    post = new JsonObject();
                    post.addProperty("id", String.valueOf(nextPostId++));
                    posts.add(post);
                }
                String id = post.get("id").getAsString();
                String show = f.getOrDefault("show_time", "").replace('-', '/');
                String now = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                post.addProperty("type", f.getOrDefault("type", "0"));
                post.addProperty("content", f.get("content"));
                post.addProperty("point", f.getOrDefault("point", "0").matches("\\d+") ? f.get("point") : "0");
                post.addProperty("rebot_type", f.getOrDefault("rebot_type", ""));
                post.addProperty("stock", f.getOrDefault("stock", ""));
                post.addProperty("youtube", f.getOrDefault("youtube", ""));
                post.addProperty("releaseTime", show.isEmpty() ? now : show);
                post.addProperty("open", (show.isEmpty() ? now : show).compareTo(now) <= 0);
                for (int i = 0; i < files.size() && i < 3; i++) {
                    images.put(id + "/" + i, files.get(i));
                    post.addProperty(i == 0 ? "images" : "images" + i, "http://" + StandInServer.HOST + ":" + StandInServer.HTTP_PORT + "/push/image/" + id + "/" + i);
                }
                answer = ok("id", id);
                answer.addProperty("message", "發布成功");
            }
        }
        StandInServer.send(ex, 200, "application/json; charset=utf-8", answer.toString());
    }

    /** xflash_url: the WebView's order form (data/txid as for /api). The order is checked and shown; no payment is taken here. */
    private void handleXFlash(HttpExchange ex) throws IOException {
        Map<String, String> form = StandInServer.form(StandInServer.body(ex));
        String txid = form.getOrDefault("txid", ""), text;
        JsonObject d = null;
        try {
            // the web view posts the Base64 unescaped, so its '+' arrive as spaces
            d = JsonParser.parseString(decrypt(form.getOrDefault("data", "").replace(' ', '+'), txid)).getAsJsonObject();
        } catch (Exception e) {
            // unreadable
        }
        if (d == null || !"api_xflash_buy".equals(apiName.get(txid)) || !checksum("api_xflash_buy", d, txid).equals(new Req(d, null).s("checksum"))) {
            text = "訂單資料有誤，請重新操作。";
        } else {
            Account a = accounts.get(new Req(d, null).s("member_account"));
            text = a == null || !a.uid.equals(new Req(d, null).s("member_id")) ? "查無此會員，請重新登入。"
                    : "訂單 " + new Req(d, null).s("no") + "（" + new Req(d, null).s("product_id") + "）：此付款方式目前無法使用，未扣款，會員資格未變更。";
        }
        StandInServer.send(ex, 200, "text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"></head><body><p>"
                + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</p></body></html>");
    }

    /** The plain pages the web views open (consent1_url, consent2_url, tutorial_url, official_website_learn, a research report's image): data/pages; a folder gives its index.html. */
    private void handlePage(HttpExchange ex) throws IOException {
        StandInServer.body(ex);
        String path = ex.getRequestURI().getPath();
        Path file = pages.resolve(path.substring(1) + (path.endsWith("/") ? "index.html" : "")).normalize();
        if (!file.startsWith(pages) || !Files.isRegularFile(file)) {
            StandInServer.send(ex, 404, "text/html; charset=utf-8", "<html><body><p>找不到網頁：" + path.replace("<", "&lt;") + "</p></body></html>");
        } else {
            StandInServer.send(ex, 200, MEDIA_TYPES.getOrDefault(file.toString().replaceAll(".*\\.", ""), "text/html; charset=utf-8"), Files.readAllBytes(file));
        }
    }

    /** The learning site's videos (the media list's mediaLink) are HLS: a playlist and its segments. */
    private static final Map<String, String> MEDIA_TYPES = Map.of("m3u8", "application/vnd.apple.mpegurl", "ts", "video/mp2t", "jpg", "image/jpeg");

    /**
     * push_video_edit_domain: the admin's video page in ActivityUpLoad's web view. GET shows the form
     * (filled from the video named by ?id=); its POST (multipart, with the mp4 from the file chooser)
     * stores the video, new or that one, and answers with the page's "儲存資料成功" alert.
     */
    private void handleVideoEdit(HttpExchange ex) throws IOException {
        String id = StandInServer.form(String.valueOf(ex.getRequestURI().getRawQuery())).getOrDefault("id", "");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        String alert = null;
        synchronized (this) {
            JsonObject video = null;
            for (JsonObject v : videos) if (v.get("id").getAsString().equals(id)) video = v;
            if ("POST".equals(ex.getRequestMethod()) && bm.find()) {
                Map<String, String> f = new HashMap<>();
                byte[] file = null;
                String raw = new String(StandInServer.body(ex), StandardCharsets.ISO_8859_1);
                for (String part : raw.split("--" + Pattern.quote(bm.group(1)))) {
                    int split = part.indexOf("\r\n\r\n");
                    Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
                    if (!nm.find()) continue;
                    String value = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                    if (part.substring(0, split).contains("filename=")) file = value.isEmpty() ? null : value.getBytes(StandardCharsets.ISO_8859_1);
                    else f.put(nm.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
                if (f.getOrDefault("title", "").trim().isEmpty()) alert = "請輸入標題";
                else if (video == null && file == null) alert = "請選擇影片檔案";
                else {
                    if (video == null) {
                        int next = 1;
                        for (JsonObject v : videos) next = Math.max(next, v.get("id").getAsInt() + 1);
                        video = new JsonObject();
                        video.addProperty("id", String.valueOf(next));
                        video.addProperty("originalLink", "http://" + StandInServer.HOST + ":" + StandInServer.HTTP_PORT + "/learn/");
                        video.addProperty("releaseTime", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
                        videos.add(video);
                    }
                    if (file != null) {
                        videoFiles.put(video.get("id").getAsString(), file);
                        video.addProperty("mediaLink", "http://" + StandInServer.HOST + ":" + StandInServer.HTTP_PORT + "/video/file/" + video.get("id").getAsString() + ".mp4");
                    }
                    video.addProperty("title", f.get("title").trim());
                    video.addProperty("point", f.getOrDefault("point", "0").matches("\\d+") ? f.get("point") : "0");
                    video.addProperty("open", "1".equals(f.get("open")));
                    id = video.get("id").getAsString();
                    alert = "儲存資料成功";
                }
            } else {
                StandInServer.body(ex);
            }
            String title = video == null ? "" : video.get("title").getAsString(), point = video == null ? "0" : video.get("point").getAsString();
            boolean open = video == null || video.get("open").getAsBoolean();
            StandInServer.send(ex, 200, "text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"><title>" + (video == null ? "新增影音" : "編輯影音")
                    + "</title></head><body><form method=\"post\" enctype=\"multipart/form-data\" action=\"/video/edit" + (id.isEmpty() ? "" : "?id=" + id) + "\">"
                    + "<p>標題 <input name=\"title\" value=\"" + title.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"></p>"
                    + "<p>解鎖點數 <input name=\"point\" value=\"" + point + "\"></p>"
                    + "<p><label><input type=\"checkbox\" name=\"open\" value=\"1\"" + (open ? " checked" : "") + "> 公開</label></p>"
                    + "<p>影片 <input type=\"file\" name=\"file\" accept=\"video/mp4\"></p>"
                    + "<p><button type=\"submit\">儲存</button></p></form>"
                    + (alert == null ? "" : "<script>alert(" + new Gson().toJson(alert) + ");</script>") + "</body></html>");
        }
    }

    private void handleVideoFile(HttpExchange ex) throws IOException {
        byte[] file = videoFiles.get(ex.getRequestURI().getPath().substring("/video/file/".length()).replace(".mp4", ""));
        if (file == null) StandInServer.send(ex, 404, "text/plain", "not found");
        else StandInServer.send(ex, 200, "video/mp4", file);
    }

    private void handleImage(HttpExchange ex) throws IOException {
        byte[] img = images.get(ex.getRequestURI().getPath().substring("/push/image/".length()));
        if (img == null) StandInServer.send(ex, 404, "text/plain", "not found");
        else StandInServer.send(ex, 200, "image/jpeg", img);
    }
}

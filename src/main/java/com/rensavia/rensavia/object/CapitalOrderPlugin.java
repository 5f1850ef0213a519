/*
 * Builds encrypted trading-gateway requests and sends them for login, placing and altering orders,
 * stock order rules, order replies, realized and unrealized positions and day-trading data, then
 * decodes each reply for a typed callback. Each request method deep-copies the shared session
 * fields in baseParams, adds its own fields, encrypts the JSON with its transaction id and hands
 * it to postRequest. The listener that postRequest sets routes the raw reply to onResponse under
 * that same id. onResponse decrypts the reply, picks the payload type by transaction id and
 * callback interface, then reacts to the result code with a dialog or a login prompt.
 * LoginResultHandler fills the session state (loginId, loginPassword, loginData and the token in
 * baseParams) after a successful login, and saveAccount fills brokerId and acno, so both must
 * happen before account requests carry real values.
 */
package com.rensavia.rensavia.object;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velrilio.capitalcertlib.CapitalCert;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemCapitalData;
import com.rensavia.rensavia.object.order.CapitalSignCallback;
import com.rensavia.rensavia.object.order.LoginDialog;
import com.rensavia.rensavia.object.order.OrderLabels;
import com.rensavia.rensavia.utils.HtmlUtils;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.ScreenHelper;
import com.rensavia.rensavia.utils.base.ChainableTextView;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;

import app.ui.DeviceUtils;
import app.ui.DialogHelper;
import app.network.RequestParams;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CapitalOrderPlugin {

    /**
     * Shared shape of every reply callback: the full decoded reply plus the per-method payload of
     * type K, which onResponse converts from the reply's datas field.
     */
    public interface ResultCallback<K> {
        void onResult(ItemCapitalData capitalData, K data);
    }

    /**
     * A non-static inner class, so a subclass needs an enclosing CapitalOrderPlugin instance when
     * it is constructed. It reduces the reply to a success flag that is true only when a reply
     * exists and its result code is exactly "0".
     */
    public abstract class LoginCallback implements ResultCallback<ItemCapitalData.LoginData> {
        @Override
        public void onResult(ItemCapitalData capitalData, ItemCapitalData.LoginData data) {
            onLoginResult(capitalData != null && "0".equals(capitalData.result), capitalData, data);
        }

        public abstract void onLoginResult(boolean success, ItemCapitalData capitalData, ItemCapitalData.LoginData data);
    }

    /**
     * Each typed sub-interface marks which payload a caller expects. onResponse invokes a callback
     * only when its interface matches the transaction id, so a callback of the wrong kind is never
     * called.
     */
    public interface CapitalDataCallback extends ResultCallback<ItemCapitalData> {
    }

    public interface StockOrderRuleCallback extends ResultCallback<ItemCapitalData.StockOrderRule> {
    }

    public interface RealizedCallback extends ResultCallback<List<ItemCapitalData.RealizedData>> {
    }

    public interface RealizedDetailCallback extends ResultCallback<List<ItemCapitalData.RealizedDetail>> {
    }

    public interface UnRealizedCallback extends ResultCallback<List<ItemCapitalData.UnRealizedData>> {
    }

    public interface ReplyCallback extends ResultCallback<List<ItemCapitalData.ReplyData>> {
    }

    public interface DayTradingCallback extends ResultCallback<List<ItemCapitalData.DayTradingData>> {
    }

    public interface DayTradingDetailCallback extends ResultCallback<List<ItemCapitalData.DayTradingDetail>> {
    }

    private Context context;
    /**
     * Chooses the encrypted JSON gateway path over the sendRequest path in the methods that have
     * both. It is package-visible because LoginResultHandler reads it to decide which key names to
     * seed into baseParams.
     */
    boolean useJsonApi = true;
    private boolean testMode = true;
    private String gatewayUrl;
    /**
     * Host name that SignAgreementListener uses to build the agreement page address.
     */
    String host;
    private com.rensavia.rensavia.utils.ScreenHelper screenHelper;
    private SharedPreferences prefs;
    /**
     * Session fields sent with every request. Request methods work on a deepCopy, so per-request
     * fields never leak back into this shared object; only the constructor, saveAccount and
     * LoginResultHandler change it.
     */
    JsonObject baseParams = new JsonObject();
    /**
     * LoginResultHandler sets loginId and loginPassword after a successful login, and signAndSend
     * reuses them to open the certificate; until then both are empty strings.
     */
    String loginId = "";
    /**
     * Payload of the last successful login. showLoginPrompt treats an empty value as not logged
     * in.
     */
    ItemCapitalData.LoginData loginData;
    /**
     * Optional outside listener that is told about successful logins made through the login
     * dialog.
     */
    LoginCallback loginCallback;
    /**
     * Created lazily by showLoginDialog and then reused.
     */
    LoginDialog loginDialog;
    String loginPassword = "";
    private CapitalCert capitalCert;

    /**
     * These are shared, mutable SimpleDateFormat instances, which are not thread-safe, so call the
     * format helpers below from one thread at a time.
     */
    public final SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyMMdd");
    public final SimpleDateFormat yyyyMMddFormat = new SimpleDateFormat("yyyyMMdd");
    public final SimpleDateFormat timeCompactFormat = new SimpleDateFormat("kkmmss");
    public final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM/dd");
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("kk:mm:ss");
    public final DecimalFormat amountFormat = LearnerUtils.amountFormat;
    /**
     * Indexed by account type code, so position matters. Index 1 is 證 and index 13 is 信託, and the
     * blank entries at 0 and 9 make getAccountTypeName return an empty name for those codes.
     */
    public final List<String> accountTypeNames = new ArrayList<>(Arrays.asList(
            "", "證", "期", "債", "複", "海外基金", "海外股市", "海外債券", "保經保代", "", "海外期貨", "衍生商品", "海外期貨(IB)", "信託"
    ));

    /**
     * useJsonApi and testMode are fixed for the life of the object. testMode selects the gateway
     * URL and host, and it is also passed to CapitalCert.
     */
    public CapitalOrderPlugin(Context context, boolean useJsonApi, boolean testMode) {
        this.useJsonApi = useJsonApi;
        this.testMode = testMode;
        this.context = context;
        this.screenHelper = new ScreenHelper(this.context);
        this.prefs = this.screenHelper.getPreferences();
        this.capitalCert = new CapitalCert(testMode);
        if (testMode) {
            this.gatewayUrl = "http://gateway-test.example/CapitalTransGatewayApi/dataTrans.do";
            this.host = "test-tradeweb.velrilio.com.tw";
        } else {
            this.gatewayUrl = "";
            this.host = "";
        }
        // The five keys are seeded up front so request builders can call get(...).getAsString()
        // before login, because JsonObject.get returns null for an absent key. source is the fixed
        // client tag z3 that every request sends again.
        this.baseParams.addProperty("loginId", "");
        this.baseParams.addProperty("token", "");
        this.baseParams.addProperty("brokerId", "");
        this.baseParams.addProperty("acno", "");
        this.baseParams.addProperty("source", "z3");
    }

    /**
     * Handles every gateway reply through the listener set in postRequest. It stops silently,
     * without calling the callback, when the activity is finishing or when decryption or parsing
     * fails, so callers cannot count on hearing back. Otherwise it converts the payload, calls a
     * matching callback, and only then reacts to the result code, so the callback always runs
     * before any dialog appears.
     */
    private void onResponse(Activity activity, String method, ResultCallback callback, String response, RequestManager requestManager) {
        Log.e("kf [CapitalOrderPlugin]", "onFinish: " + response);
        if (activity.isFinishing()) {
            return;
        }
        ApiResponseParser responseParser = new ApiResponseParser(this.context, requestManager);
        // Any exception from decryption or Gson is swallowed and leaves capitalData null, which
        // ends handling just below.
        ItemCapitalData capitalData = null;
        try {
            // decrypted with the second parameter of the sent request
            capitalData = new Gson().fromJson(responseParser.decryptResponse(response, (String) ((Pair) requestManager.peekRequest("", null, null).callback.getPairs().get(1)).second), ItemCapitalData.class);
        } catch (Exception e) {
        }
        if (capitalData == null) {
            return;
        }
        // Each case round-trips capitalData.datas through Gson to rebuild it as the concrete class
        // for that transaction id.
        switch (method) {
            case "ICTG_O_01":
                ItemCapitalData.LoginData loginData2 = new Gson().fromJson(new Gson().toJson(capitalData.datas), ItemCapitalData.LoginData.class);
                // errTimes is compared as the string "2". At that count a warning dialog appears
                // before the callback runs, whether or not the login succeeded.
                if (loginData2 != null && "2".equals(loginData2.errTimes)) {
                    new DialogHelper().showConfirm(activity, context.getString(R.string.alert_button_ok), null, null, null, "輸入錯誤次數已達 2 次，累計 3 次即鎖定帳戶");
                }
                if (callback != null && (callback instanceof LoginCallback)) {
                    callback.onResult(capitalData, loginData2);
                }
                break;
            // Order placement (ICTG_O_02) and order alteration (ICTG_O_03) pass the whole reply
            // back as the payload.
            case "ICTG_O_02":
            case "ICTG_O_03":
                if (callback != null && (callback instanceof CapitalDataCallback)) {
                    callback.onResult(capitalData, capitalData);
                }
                break;
            case "ICTG_O_04":
                ArrayList<ItemCapitalData.ReplyData> fromJson = new Gson().fromJson(new Gson().toJson(capitalData.datas), new TypeToken<ArrayList<ItemCapitalData.ReplyData>>() {
                }.getType());
                if (callback != null && (callback instanceof ReplyCallback)) {
                    callback.onResult(capitalData, fromJson);
                }
                break;
            case "ICTG_O_05":
                ArrayList<ItemCapitalData.UnRealizedData> fromJson2 = new Gson().fromJson(new Gson().toJson(capitalData.datas), new TypeToken<ArrayList<ItemCapitalData.UnRealizedData>>() {
                }.getType());
                if (callback != null && (callback instanceof UnRealizedCallback)) {
                    callback.onResult(capitalData, fromJson2);
                }
                break;
            case "ICTG_O_06":
                ArrayList<ItemCapitalData.UnRealizedDetail> fromJson3 = new Gson().fromJson(new Gson().toJson(capitalData.datas), new TypeToken<ArrayList<ItemCapitalData.UnRealizedDetail>>() {
                }.getType());
                break;
            case "ICTG_O_07":
                ArrayList<ItemCapitalData.RealizedData> fromJson4 = new Gson().fromJson(new Gson().toJson(capitalData.datas), new TypeToken<ArrayList<ItemCapitalData.RealizedData>>() {
                }.getType());
                if (callback != null && (callback instanceof RealizedCallback)) {
                    callback.onResult(capitalData, fromJson4);
                }
                break;
            case "ICTG_O_08":
                ArrayList<ItemCapitalData.RealizedDetail> fromJson5 = new Gson().fromJson(new Gson().toJson(capitalData.datas), new TypeToken<ArrayList<ItemCapitalData.RealizedDetail>>() {
                }.getType());
                if (callback != null && (callback instanceof RealizedDetailCallback)) {
                    callback.onResult(capitalData, fromJson5);
                }
                break;
            case "ICTG_O_11":
                ArrayList<ItemCapitalData.DayTradingData> fromJson6 = new Gson().fromJson(new Gson().toJson(capitalData.datas), new TypeToken<ArrayList<ItemCapitalData.DayTradingData>>() {
                }.getType());
                if (callback != null && (callback instanceof DayTradingCallback)) {
                    callback.onResult(capitalData, fromJson6);
                }
                break;
            case "ICTG_O_12":
                ArrayList<ItemCapitalData.DayTradingDetail> fromJson7 = new Gson().fromJson(new Gson().toJson(capitalData.datas), new TypeToken<ArrayList<ItemCapitalData.DayTradingDetail>>() {
                }.getType());
                if (callback != null && (callback instanceof DayTradingDetailCallback)) {
                    callback.onResult(capitalData, fromJson7);
                }
                break;
            case "ICTG_O_14":
                List fromJson8 = new Gson().fromJson(new Gson().toJson(capitalData.datas), new TypeToken<ArrayList<ItemCapitalData.StockOrderRule>>() {
                }.getType());
                if (callback != null && (callback instanceof StockOrderRuleCallback)) {
                    // Only the first rule is passed on. An empty or missing list yields null, so
                    // StockOrderRuleCallback implementations must accept a null payload.
                    callback.onResult(capitalData, !LearnerUtils.isEmptyValue(fromJson8).booleanValue() ? fromJson8.get(0) : null);
                }
                break;
            default:
                break;
        }
        if (capitalData != null) {
            // Codes 0, 1 and 907 show nothing here; for login replies, LoginResultHandler handles
            // 907. Codes 901, 908 to 911 and 913 ask the user to log in again, with order-failure
            // wording when the reply is for ICTG_O_02. Any other code shows the server message in
            // a plain dialog.
            switch (capitalData.result) {
                case "0":
                case "1":
                case "907":
                    break;
                case "901":
                case "908":
                case "909":
                case "910":
                case "911":
                case "913":
                    showLoginPrompt(activity, "ICTG_O_02".equals(method) ? String.format("「  下單失敗  」\n%s，請再次登入。", capitalData.message) : capitalData.message + "，請再次登入。");
                    break;
                default:
                    new DialogHelper().showConfirm(activity, activity.getString(R.string.alert_button_ok), null, null, null, capitalData.message);
                    break;
            }
        }
    }

    private void sendRequest(Activity activity, String endpoint, String data, ResultCallback callback) {
    }

    /**
     * Posts one encrypted payload to gatewayUrl, with data added before txid. onResponse decrypts
     * with the second pair it reads back from the request manager, which lines up with txid, the
     * same id each caller passed to encryptAes. Keep this parameter order.
     */
    private void postRequest(final Activity activity, String postData, final String communicationId, final ResultCallback callback) {
        if (activity.isFinishing()) {
            return;
        }
        RequestDispatcher dispatcher = new RequestDispatcher(activity);
        RequestParams requestParams = new RequestParams();
        requestParams.add("data", postData);
        requestParams.add("txid", communicationId);
        // The transaction id travels to onResponse as its method argument, and that argument is
        // how onResponse chooses the payload type.
        dispatcher.setListener((s, requestManager) -> {
            CapitalOrderPlugin.this.onResponse(activity, communicationId, callback, s, requestManager);
        });
        dispatcher.executeRequest(this.gatewayUrl, requestParams, true, false);
    }

    /**
     * Confirm action of the login prompt: it closes the prompt, then opens the login dialog,
     * reusing it if it already exists.
     */
    private void cancelAndShowLogin(Activity activity, Dialog dialog) {
        dialog.cancel();
        showLoginDialog(activity);
    }

    /**
     * Sends an order change as ICTG_O_03. In the JSON path, field values pass through one
     * LearnerUtils instance in a fixed order before computeChecksum is called on that instance.
     * That order includes session values read back from the copy and the source tag, which are not
     * re-added. When adding or moving fields, keep that order and that instance. The bs argument
     * is sent as tradeType.
     */
    public void alterOrder(Activity activity, String stockId, String orderType, String price, String qty, String bs, String orderKey, String priceType, String priceMark, String orseq, String orderNo, String condition, String rawData, String sign, String cn, String certId, CapitalDataCallback callback) {
        JsonObject deepCopy = this.baseParams.deepCopy();
        if (this.useJsonApi) {
            LearnerUtils utils = new LearnerUtils();
            utils.appendToBuffer(deepCopy.get("loginId").getAsString());
            utils.appendToBuffer(deepCopy.get("token").getAsString());
            utils.appendToBuffer(deepCopy.get("brokerId").getAsString());
            utils.appendToBuffer(deepCopy.get("acno").getAsString());
            deepCopy.addProperty("stockId", utils.appendToBuffer(stockId));
            deepCopy.addProperty("orderType", utils.appendToBuffer(orderType));
            deepCopy.addProperty("price", utils.appendToBuffer(price));
            deepCopy.addProperty("qty", utils.appendToBuffer(qty));
            deepCopy.addProperty("tradeType", utils.appendToBuffer(bs));
            utils.appendToBuffer(deepCopy.get("source").getAsString());
            deepCopy.addProperty("orderKey", utils.appendToBuffer(orderKey));
            deepCopy.addProperty("priceType", utils.appendToBuffer(priceType));
            deepCopy.addProperty("priceMark", utils.appendToBuffer(priceMark));
            deepCopy.addProperty("orseq", utils.appendToBuffer(orseq));
            deepCopy.addProperty("orderNo", utils.appendToBuffer(orderNo));
            deepCopy.addProperty("condition", utils.appendToBuffer(condition));
            deepCopy.addProperty("rawData", utils.appendToBuffer(rawData));
            deepCopy.addProperty("sign", utils.appendToBuffer(sign));
            deepCopy.addProperty("cn", utils.appendToBuffer(cn));
            deepCopy.addProperty("certId", utils.appendToBuffer(certId));
            deepCopy.addProperty("deviceUid", utils.appendToBuffer(DeviceUtils.getDeviceId(this.context)));
            deepCopy.addProperty("checksum", utils.appendToBuffer(utils.computeChecksum("ICTG_O_03")));
            postRequest(activity, LearnerUtils.encryptAes(deepCopy.toString(), "ICTG_O_03"), "ICTG_O_03", callback);
            return;
        }
        deepCopy.addProperty("StockID", "");
        deepCopy.addProperty("OrderType", "");
        deepCopy.addProperty("Price", "");
        deepCopy.addProperty("Qty", "");
        deepCopy.addProperty("TradeType", "");
        deepCopy.addProperty("OrderKey", "");
        deepCopy.addProperty("PriceType", "");
        deepCopy.addProperty("PriceMark", "");
        deepCopy.addProperty("Orseq", "");
        deepCopy.addProperty("OrderNo", "");
        deepCopy.addProperty("Condition", "");
        deepCopy.addProperty("TranType", "");
        deepCopy.addProperty("RawData", "");
        deepCopy.addProperty("Sign", "");
        deepCopy.addProperty("CN", "");
        deepCopy.addProperty("CertID", "");
        sendRequest(activity, "AlterOrder.ashx", deepCopy.toString(), callback);
    }

    /**
     * Requests the day-trading summary list as ICTG_O_11 using only session fields. Here the
     * buffer order is loginId, token, source, brokerId, acno, which differs from the order the
     * order methods use.
     */
    public void fetchDayTradingList(Activity activity, DayTradingCallback callback) {
        JsonObject deepCopy = this.baseParams.deepCopy();
        LearnerUtils utils = new LearnerUtils();
        utils.appendToBuffer(deepCopy.get("loginId").getAsString());
        utils.appendToBuffer(deepCopy.get("token").getAsString());
        deepCopy.addProperty("source", utils.appendToBuffer("z3"));
        utils.appendToBuffer(deepCopy.get("brokerId").getAsString());
        utils.appendToBuffer(deepCopy.get("acno").getAsString());
        deepCopy.addProperty("deviceUid", utils.appendToBuffer(DeviceUtils.getDeviceId(this.context)));
        deepCopy.addProperty("checksum", utils.appendToBuffer(utils.computeChecksum("ICTG_O_11")));
        postRequest(activity, LearnerUtils.encryptAes(deepCopy.toString(), "ICTG_O_11"), "ICTG_O_11", callback);
    }

    /**
     * Same as fetchDayTradingList plus stockId, sent as ICTG_O_12 to get one stock's day-trading
     * detail.
     */
    public void fetchDayTradingDetail(Activity activity, String stockId, DayTradingDetailCallback callback) {
        JsonObject deepCopy = this.baseParams.deepCopy();
        LearnerUtils utils = new LearnerUtils();
        utils.appendToBuffer(deepCopy.get("loginId").getAsString());
        utils.appendToBuffer(deepCopy.get("token").getAsString());
        deepCopy.addProperty("source", utils.appendToBuffer("z3"));
        utils.appendToBuffer(deepCopy.get("brokerId").getAsString());
        utils.appendToBuffer(deepCopy.get("acno").getAsString());
        deepCopy.addProperty("stockId", utils.appendToBuffer(stockId));
        deepCopy.addProperty("deviceUid", utils.appendToBuffer(DeviceUtils.getDeviceId(this.context)));
        deepCopy.addProperty("checksum", utils.appendToBuffer(utils.computeChecksum("ICTG_O_12")));
        postRequest(activity, LearnerUtils.encryptAes(deepCopy.toString(), "ICTG_O_12"), "ICTG_O_12", callback);
    }

    /**
     * Login builds a fresh JsonObject instead of copying baseParams, so the request carries only
     * id, password, source, device id and checksum. onResponse handles the reply under ICTG_O_01
     * and gives the LoginCallback the decoded LoginData.
     */
    public void login(Activity activity, String loginId, String password, LoginCallback callback) {
        if (this.useJsonApi) {
            LearnerUtils utils = new LearnerUtils();
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("loginId", utils.appendToBuffer(loginId));
            jsonObject.addProperty("pwd", utils.appendToBuffer(password));
            jsonObject.addProperty("source", utils.appendToBuffer("z3"));
            jsonObject.addProperty("deviceUid", utils.appendToBuffer(DeviceUtils.getDeviceId(this.context)));
            jsonObject.addProperty("checksum", utils.computeChecksum("ICTG_O_01"));
            postRequest(activity, LearnerUtils.encryptAes(jsonObject.toString(), "ICTG_O_01"), "ICTG_O_01", callback);
            return;
        }
        sendRequest(activity, "Login.ashx", "", callback);
    }

    /**
     * Places a new order as ICTG_O_02. In both request forms the tradeType argument is sent as bs
     * and the bs argument as tradeType. In the JSON path, values go through one LearnerUtils
     * instance in the listed order before computeChecksum.
     */
    public void placeOrder(Activity activity, String stockId, String orderType, String tradeType, String qty, String price, String priceType, String priceMark, String condition, String bs, String orderKey, String rawData, String sign, String cn, String certId, CapitalDataCallback callback) {
        JsonObject deepCopy = this.baseParams.deepCopy();
        if (this.useJsonApi) {
            LearnerUtils utils = new LearnerUtils();
            utils.appendToBuffer(deepCopy.get("loginId").getAsString());
            utils.appendToBuffer(deepCopy.get("token").getAsString());
            utils.appendToBuffer(deepCopy.get("brokerId").getAsString());
            utils.appendToBuffer(deepCopy.get("acno").getAsString());
            deepCopy.addProperty("stockId", utils.appendToBuffer(stockId));
            deepCopy.addProperty("orderType", utils.appendToBuffer(orderType));
            deepCopy.addProperty("bs", utils.appendToBuffer(tradeType));
            deepCopy.addProperty("qty", utils.appendToBuffer(qty));
            deepCopy.addProperty("price", utils.appendToBuffer(price));
            deepCopy.addProperty("priceType", utils.appendToBuffer(priceType));
            deepCopy.addProperty("priceMark", utils.appendToBuffer(priceMark));
            deepCopy.addProperty("condition", utils.appendToBuffer(condition));
            deepCopy.addProperty("tradeType", utils.appendToBuffer(bs));
            utils.appendToBuffer(deepCopy.get("source").getAsString());
            deepCopy.addProperty("orderKey", utils.appendToBuffer(orderKey));
            deepCopy.addProperty("rawData", utils.appendToBuffer(rawData));
            deepCopy.addProperty("sign", utils.appendToBuffer(sign));
            deepCopy.addProperty("cn", utils.appendToBuffer(cn));
            deepCopy.addProperty("certId", utils.appendToBuffer(certId));
            deepCopy.addProperty("deviceUid", utils.appendToBuffer(DeviceUtils.getDeviceId(this.context)));
            deepCopy.addProperty("checksum", utils.appendToBuffer(utils.computeChecksum("ICTG_O_02")));
            postRequest(activity, LearnerUtils.encryptAes(deepCopy.toString(), "ICTG_O_02"), "ICTG_O_02", callback);
            return;
        }
        deepCopy.addProperty("StockID", stockId);
        deepCopy.addProperty("OrderType", orderType);
        deepCopy.addProperty("BS", tradeType);
        deepCopy.addProperty("Qty", qty);
        deepCopy.addProperty("Price", price);
        deepCopy.addProperty("PriceType", priceType);
        deepCopy.addProperty("PriceMark", "''");
        deepCopy.addProperty("Condition", condition);
        deepCopy.addProperty("TradeType", bs);
        deepCopy.addProperty("OrderKey", orderKey);
        deepCopy.addProperty("RawData", rawData);
        deepCopy.addProperty("Sign", sign);
        deepCopy.addProperty("CN", cn);
        deepCopy.addProperty("CertID", certId);
        sendRequest(activity, "Order.ashx", deepCopy.toString(), callback);
    }

    /**
     * Fetches the order rules for one stock as ICTG_O_14. Only loginId, token, source and stockId
     * feed the buffer, although the copy still carries brokerId and acno. The callback receives
     * the first rule or null.
     */
    public void fetchStockQuota(Activity activity, String stockId, StockOrderRuleCallback callback) {
        JsonObject deepCopy = this.baseParams.deepCopy();
        if (this.useJsonApi) {
            LearnerUtils utils = new LearnerUtils();
            utils.appendToBuffer(deepCopy.get("loginId").getAsString());
            utils.appendToBuffer(deepCopy.get("token").getAsString());
            deepCopy.addProperty("source", utils.appendToBuffer("z3"));
            deepCopy.addProperty("stockId", utils.appendToBuffer(stockId));
            deepCopy.addProperty("deviceUid", utils.appendToBuffer(DeviceUtils.getDeviceId(this.context)));
            deepCopy.addProperty("checksum", utils.appendToBuffer(utils.computeChecksum("ICTG_O_14")));
            postRequest(activity, LearnerUtils.encryptAes(deepCopy.toString(), "ICTG_O_14"), "ICTG_O_14", callback);
            return;
        }
        deepCopy.addProperty("Program", "/Stocks/Stock/GetSKQuota");
        deepCopy.addProperty("STOCK", stockId);
        sendRequest(activity, "SRVGWPortal.ashx", deepCopy.toString(), callback);
    }

    /**
     * Fetches realized profit and loss between startDate and endDate as ICTG_O_07. Both date
     * strings are sent unchanged, and txType is always sent empty.
     */
    public void fetchRealized(Activity activity, String startDate, String endDate, RealizedCallback callback) {
        JsonObject deepCopy = this.baseParams.deepCopy();
        LearnerUtils utils = new LearnerUtils();
        utils.appendToBuffer(deepCopy.get("loginId").getAsString());
        utils.appendToBuffer(deepCopy.get("token").getAsString());
        deepCopy.addProperty("source", utils.appendToBuffer("z3"));
        utils.appendToBuffer(deepCopy.get("brokerId").getAsString());
        utils.appendToBuffer(deepCopy.get("acno").getAsString());
        deepCopy.addProperty("txType", utils.appendToBuffer(""));
        deepCopy.addProperty("startDate", utils.appendToBuffer(startDate));
        deepCopy.addProperty("endDate", utils.appendToBuffer(endDate));
        deepCopy.addProperty("deviceUid", utils.appendToBuffer(DeviceUtils.getDeviceId(this.context)));
        deepCopy.addProperty("checksum", utils.appendToBuffer(utils.computeChecksum("ICTG_O_07")));
        postRequest(activity, LearnerUtils.encryptAes(deepCopy.toString(), "ICTG_O_07"), "ICTG_O_07", callback);
    }

    /**
     * Fetches the trades behind one realized entry as ICTG_O_08. The arguments are sent by
     * position: realizedDate as date, sideType as orderNo, tradeNo as qty and orderType as seqNo.
     */
    public void fetchRealizedDetail(Activity activity, String realizedDate, String stockId, String sideType, String tradeNo, String orderType, RealizedDetailCallback callback) {
        JsonObject deepCopy = this.baseParams.deepCopy();
        LearnerUtils utils = new LearnerUtils();
        utils.appendToBuffer(deepCopy.get("loginId").getAsString());
        utils.appendToBuffer(deepCopy.get("token").getAsString());
        deepCopy.addProperty("source", utils.appendToBuffer("z3"));
        utils.appendToBuffer(deepCopy.get("brokerId").getAsString());
        utils.appendToBuffer(deepCopy.get("acno").getAsString());
        deepCopy.addProperty("txType", utils.appendToBuffer(""));
        deepCopy.addProperty("date", utils.appendToBuffer(realizedDate));
        deepCopy.addProperty("stockId", utils.appendToBuffer(stockId));
        deepCopy.addProperty("orderNo", utils.appendToBuffer(sideType));
        deepCopy.addProperty("qty", utils.appendToBuffer(tradeNo));
        deepCopy.addProperty("seqNo", utils.appendToBuffer(orderType));
        deepCopy.addProperty("deviceUid", utils.appendToBuffer(DeviceUtils.getDeviceId(this.context)));
        deepCopy.addProperty("checksum", utils.appendToBuffer(utils.computeChecksum("ICTG_O_08")));
        postRequest(activity, LearnerUtils.encryptAes(deepCopy.toString(), "ICTG_O_08"), "ICTG_O_08", callback);
    }

    /**
     * Fetches order replies as ICTG_O_04. Unlike the other requests, it takes brokerId and acno
     * from the saved account and overwrites them in the copy. The arguments map as searchId to
     * format, searchDate to product, replyCondition to bs and replyTime to top, and ibno and
     * subAcno are given null.
     */
    public void fetchReplies(Activity activity, String replyMarket, String replyType, String searchId, String searchDate, String replyCondition, String replyTime, ReplyCallback callback) {
        JsonObject deepCopy = this.baseParams.deepCopy();
        if (this.useJsonApi) {
            // getAccountData never returns null, so with no saved account the request uses the
            // fields of an empty AccountData.
            ItemCapitalData.AccountData accountData = getAccountData();
            LearnerUtils utils = new LearnerUtils();
            utils.appendToBuffer(deepCopy.get("loginId").getAsString());
            utils.appendToBuffer(deepCopy.get("token").getAsString());
            utils.appendToBuffer(deepCopy.get("source").getAsString());
            deepCopy.addProperty("market", utils.appendToBuffer(replyMarket));
            deepCopy.addProperty("replyType", utils.appendToBuffer(replyType));
            deepCopy.addProperty("format", utils.appendToBuffer(searchId));
            deepCopy.addProperty("brokerId", utils.appendToBuffer(accountData.brokerId));
            deepCopy.addProperty("ibno", utils.appendToBuffer(null));
            deepCopy.addProperty("acno", utils.appendToBuffer(accountData.acno));
            deepCopy.addProperty("subAcno", utils.appendToBuffer(null));
            deepCopy.addProperty("product", utils.appendToBuffer(searchDate));
            deepCopy.addProperty("bs", utils.appendToBuffer(replyCondition));
            deepCopy.addProperty("top", utils.appendToBuffer(replyTime));
            deepCopy.addProperty("deviceUid", utils.appendToBuffer(DeviceUtils.getDeviceId(this.context)));
            deepCopy.addProperty("checksum", utils.appendToBuffer(utils.computeChecksum("ICTG_O_04")));
            postRequest(activity, LearnerUtils.encryptAes(deepCopy.toString(), "ICTG_O_04"), "ICTG_O_04", callback);
            return;
        }
        deepCopy.addProperty("Market", "TS");
        deepCopy.addProperty("ReplyType", "D");
        deepCopy.addProperty("Format", "1");
        deepCopy.addProperty("BrokerId", "9182");
        deepCopy.addProperty("Source", "z3");
        sendRequest(activity, "Reply.ashx", deepCopy.toString(), callback);
    }

    /**
     * Fetches unrealized positions as ICTG_O_05 using session fields and an empty txType.
     */
    public void fetchUnRealized(Activity activity, UnRealizedCallback callback) {
        JsonObject deepCopy = this.baseParams.deepCopy();
        LearnerUtils utils = new LearnerUtils();
        utils.appendToBuffer(deepCopy.get("loginId").getAsString());
        utils.appendToBuffer(deepCopy.get("token").getAsString());
        deepCopy.addProperty("source", utils.appendToBuffer("z3"));
        utils.appendToBuffer(deepCopy.get("brokerId").getAsString());
        utils.appendToBuffer(deepCopy.get("acno").getAsString());
        deepCopy.addProperty("txType", "");
        deepCopy.addProperty("deviceUid", utils.appendToBuffer(DeviceUtils.getDeviceId(this.context)));
        deepCopy.addProperty("checksum", utils.appendToBuffer(utils.computeChecksum("ICTG_O_05")));
        postRequest(activity, LearnerUtils.encryptAes(deepCopy.toString(), "ICTG_O_05"), "ICTG_O_05", callback);
    }

    /**
     * Wraps a signed number in an HTML color. Percent signs and commas are stripped before
     * parsing, so 1,234.5% becomes 1234.5 and is red, and a negative value is green. Zero, null or
     * unparsable text stays white. The original text, not the parsed number, is what gets wrapped.
     */
    public String colorizeChange(String value) {
        String color = "#FFFFFF";
        try {
            float v = Float.valueOf(value.replaceAll("%", "").replaceAll(",", ""));
            if (v > 0.0f) {
                color = "#FF0000";
            } else if (v < 0.0f) {
                color = "#00FF00";
            }
        } catch (Exception e) {
        }
        return HtmlUtils.wrapColor(color, value);
    }

    public void setLoginCallback(LoginCallback callback) {
        this.loginCallback = callback;
    }

    /**
     * Shows the single login dialog, or nothing if the activity is finishing. The dialog is built
     * once and reused, so it keeps the activity it was first created with.
     */
    public void showLoginDialog(Activity activity) {
        if (activity.isFinishing()) {
            return;
        }
        if (this.loginDialog == null) {
            this.loginDialog = new PluginLoginDialog(this, activity, activity);
        }
        this.loginDialog.show();
    }

    /**
     * Builds a top-aligned custom toast: a one-line, bold white label on the given background
     * color, full screen width and 45 density-scaled units tall, shown for the long duration.
     */
    public void showToast(int color, String text) {
        ChainableTextView textView = new ChainableTextView(this.context);
        textView.withLayoutParams(new ViewGroup.LayoutParams((int) this.screenHelper.getScreenWidth(), this.screenHelper.scaleByDensity(45)));
        textView.withBackgroundColor(color);
        textView.withTextColor(Color.WHITE);
        textView.withTextSize(18.0f);
        textView.withTypeface(Typeface.DEFAULT_BOLD);
        textView.withGravity(Gravity.CENTER);
        textView.withLines(1);
        textView.withText(text);
        RelativeLayout layout = new RelativeLayout(this.context);
        layout.addView(textView);
        Toast toast = new Toast(this.context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Persists the chosen account with commit, which writes synchronously, and copies its brokerId
     * and acno into baseParams for later requests. Passing null stores Gson's null text and clears
     * both fields to empty strings; getAccountData then returns an empty account.
     */
    public void saveAccount(ItemCapitalData.AccountData account) {
        this.prefs.edit().putString("capital_user_account", new Gson().toJson(account)).commit();
        if (account != null) {
            this.baseParams.addProperty("brokerId", account.brokerId);
            this.baseParams.addProperty("acno", account.acno);
        } else {
            this.baseParams.addProperty("brokerId", "");
            this.baseParams.addProperty("acno", "");
        }
    }

    /**
     * Picks which of the login's accounts to use. It returns null when there is no login data or
     * no accounts. Otherwise it defaults to the first account and switches to any account whose
     * acno, custName, brokerId and market all equal the saved ones. The loop does not stop at a
     * match, so with duplicates the last one wins. An account whose compared field is null throws
     * inside the try and is skipped.
     */
    public ItemCapitalData.AccountData findAccount(ItemCapitalData.LoginData loginData) {
        ItemCapitalData.AccountData savedAccount = new Gson().fromJson(this.prefs.getString("capital_user_account", ""), ItemCapitalData.AccountData.class);
        if (loginData == null || LearnerUtils.isEmptyValue(loginData.accounts).booleanValue()) {
            return null;
        }
        ItemCapitalData.AccountData matchedAccount = loginData.accounts.get(0);
        if (savedAccount != null) {
            for (ItemCapitalData.AccountData account : loginData.accounts) {
                try {
                    if (account.acno.equals(savedAccount.acno) && account.custName.equals(savedAccount.custName) && account.brokerId.equals(savedAccount.brokerId) && account.market.equals(savedAccount.market)) {
                        matchedAccount = account;
                    }
                } catch (Exception e) {
                }
            }
        }
        return matchedAccount;
    }

    /**
     * Asks the user to log in. When no login data or id is stored, the given message is ignored
     * and a generic not-logged-in question appears. Otherwise the message appears with a re-login
     * button. Confirm goes through cancelAndShowLogin, and cancel has no action attached.
     */
    public void showLoginPrompt(Activity activity, String message) {
        if (activity.isFinishing()) {
            return;
        }
        String confirmButton;
        String msg;
        if (LearnerUtils.isEmptyValue(this.loginData) || LearnerUtils.isEmptyValue(this.loginId)) {
            confirmButton = "是";
            msg = "您尚未登入，是否要前往登入？";
        } else {
            confirmButton = "重新登入";
            msg = message;
        }
        new DialogHelper().showConfirm(activity,
                confirmButton, dialog -> cancelAndShowLogin(activity, dialog),
                activity.getString(R.string.alert_button_cancel), null,
                msg);
    }

    public ItemCapitalData.LoginData getLoginData() {
        return this.loginData;
    }

    /**
     * Turns yyyyMMdd text into MM/dd. Text that does not parse comes back unchanged.
     */
    public String formatMonthDay(String s) {
        try {
            s = this.monthDayFormat.format(this.yyyyMMddFormat.parse(s));
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Gives the same MM/dd output as formatMonthDay but parses with compactDateFormat. Unparsable
     * text is returned as given.
     */
    public String formatCompactDate(String date) {
        try {
            date = this.monthDayFormat.format(this.compactDateFormat.parse(date));
        } catch (Exception e) {
        }
        return date;
    }

    /**
     * Returns the label at the type index, or an empty string when the list is empty or the index
     * is at or past its end. With 14 entries, 13 is the last code that has a label.
     */
    public String getAccountTypeName(int accountType) {
        return LearnerUtils.isEmptyValue(this.accountTypeNames).booleanValue() || this.accountTypeNames.size() <= accountType ? "" : this.accountTypeNames.get(accountType);
    }

    /**
     * Maps session codes A to E to labels in two steps: first to an index from 0 to 4, then to the
     * label. Any other code, including lowercase letters, gives an empty string.
     */
    public String getSessionName(String sessionCode) {
        char c;
        switch (sessionCode) {
            case "A":
                c = 0;
                break;
            case "B":
                c = 1;
                break;
            case "C":
                c = 2;
                break;
            case "D":
                c = 3;
                break;
            case "E":
                c = 4;
                break;
            default:
                c = 65535;
                break;
        }
        switch (c) {
            case 0:
                return "一般";
            case 1:
                return "盤後";
            case 2:
                return "零股";
            case 3:
                return "拍實";
            case 4:
                return "鉅額";
            default:
                return "";
        }
    }

    /**
     * Builds the condition label and colors it by side, comparing case-insensitively. bs B gives
     * red text followed by the buy label, and S gives green text followed by the sell label. An
     * empty or other bs returns the plain label, and a null reply gives an empty string.
     */
    public String formatReply(ItemCapitalData.ReplyData replyData) {
        if (replyData == null) {
            return "";
        }
        String formatted = formatOrderCondition(replyData.orderCondition);
        if (LearnerUtils.isEmptyValue(replyData.bs)) {
            return formatted;
        }
        if ("B".equals(replyData.bs.toUpperCase())) {
            return HtmlUtils.wrapColor("#FF0000", formatted) + OrderLabels.buyLabel;
        } else if ("S".equals(replyData.bs.toUpperCase())) {
            return HtmlUtils.wrapColor("#00FF00", formatted) + OrderLabels.sellLabel;
        } else {
            return formatted;
        }
    }

    /**
     * Maps an order condition code to its label. Code 7, unknown codes and null all give an empty
     * string.
     */
    public String formatOrderCondition(String orderCondition) {
        if (orderCondition == null) {
            return "";
        }
        switch (orderCondition) {
            case "1":
                return "代資";
            case "2":
                return "代券";
            case "3":
                return "融資";
            case "4":
                return "融券";
            case "5":
                return "一般策略性借券實出";
            case "6":
                return "略性交易借券實出";
            case "8":
                return "無券";
            case "0":
                return "現股";
            default:
                return "";
        }
    }

    /**
     * Returns two order keys stamped to the second: acno plus the timestamp, and acno, side and
     * stock id plus the same timestamp. For acno A, side B, stock S and stamp T they are AT and
     * ABST. Two calls within the same second produce identical keys.
     */
    public String[] buildOrderKeys(String bs, String stockId) {
        String acNo = getAccountData().acno;
        String timeString = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        return new String[]{
                acNo + timeString,
                acNo + bs + stockId + timeString
        };
    }

    /**
     * Formats to two decimals with a dot whatever the device locale, so 12.3 becomes 12.30.
     * Parsing goes through float. Text that LearnerUtils.isFloat rejects is returned unchanged.
     */
    public String formatPrice(String value) {
        return LearnerUtils.isFloat(value) ? String.format(Locale.US, "%.2f", Float.valueOf(value)) : value;
    }

    /**
     * Formats through the shared amountFormat when the text parses as a float; otherwise returns
     * it unchanged.
     */
    public String formatAmount(String value) {
        return LearnerUtils.isFloat(value) ? this.amountFormat.format(Float.valueOf(value)) : value;
    }

    // Quantities and money columns share the grouped amount format.
    public String formatNumber(String value) {
        return formatAmount(value);
    }

    /**
     * Quantities go through the same grouped format as amounts.
     */
    public String formatQty(String value) {
        return formatAmount(value);
    }

    /**
     * Signs order data with the user's certificate, showing a loading dialog first. CapitalCert is
     * initialized with the id and password stored by the last successful login, so calling this
     * before login passes empty strings. On success, the activity and dialog go to signCallback
     * through attach before getSign runs with an empty certificate password, and the dialog is not
     * closed in that branch. On failure, this method cancels the dialog.
     */
    public void signAndSend(Activity activity, String orderData, CapitalSignCallback signCallback) {
        Dialog dialog = LearnerUtils.createLoadingDialog(activity);
        dialog.show();
        this.capitalCert.initCert(this.loginId, this.loginPassword, activity, new com.velrilio.capitalcertlib.callback.CertCallback() {
            @Override
            public void onSuccess(String result) {
                CapitalOrderPlugin plugin = CapitalOrderPlugin.this;
                CapitalCert certManager = plugin.capitalCert;
                String loginId = CapitalOrderPlugin.this.loginId;
                String encryptedData = orderData;
                String certPassword = "";
                signCallback.attach(activity, dialog);
                certManager.getSign(loginId, encryptedData, certPassword, signCallback);
            }

            @Override
            public void onFailure(String code, int errorResult, String message) {
                dialog.cancel();
                // The prompt is posted with runOnUiThread because the failure callback may arrive
                // off the UI thread, and it is skipped when the activity is finishing.
                if (!activity.isFinishing()) {
                    activity.runOnUiThread(() -> showError(activity, message));
                }
            }

            private void showError(Activity activity2, String message) {
                CapitalOrderPlugin plugin = CapitalOrderPlugin.this;
                String formatted = String.format("「  下單失敗  」\n%s，請再次登入。", message);
                plugin.showLoginPrompt(activity2, formatted);
            }
        });
    }

    /**
     * Reads the saved account from preferences and never returns null. With nothing saved, or null
     * saved, it returns a fresh empty AccountData, which must be built through an ItemCapitalData
     * instance because AccountData is an inner class.
     */
    public ItemCapitalData.AccountData getAccountData() {
        ItemCapitalData.AccountData accountData = new Gson().fromJson(this.prefs.getString("capital_user_account", ""), ItemCapitalData.AccountData.class);
        return accountData == null ? new ItemCapitalData().new AccountData() : accountData;
    }

    /**
     * Turns kkmmss text into kk:mm:ss, so 093015 becomes 09:30:15. Unparsable text is returned
     * unchanged.
     */
    public String formatTime(String value) {
        try {
            value = this.timeFormat.format(this.timeCompactFormat.parse(value));
        } catch (Exception e) {
        }
        return value;
    }
}

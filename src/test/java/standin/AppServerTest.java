package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemGroupPool;
import com.rensavia.rensavia.domain.ItemInAppBilling;
import com.rensavia.rensavia.domain.StockItem;
import com.rensavia.rensavia.domain.result.ItemResultBase;
import com.rensavia.rensavia.domain.result.ItemResultLogin;
import com.rensavia.rensavia.domain.result.ItemResultMember;
import com.rensavia.rensavia.domain.result.ItemResultOTP;
import com.rensavia.rensavia.domain.result.ItemResultProgram;
import com.rensavia.rensavia.domain.result.ItemResultRegister;
import com.rensavia.rensavia.domain.result.ItemResultSandPool;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.network.HttpClient;
import app.network.RequestParams;

/**
 * Part 1, the app server: requests go out through the app's HttpClient to R.string.server_domain,
 * built from the app's request classes. LearnerUtils and RequestDispatcher don't compile yet, so
 * Sender below appends, checksums and encrypts the way LearnerUtils does.
 */
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class AppServerTest {

    @BeforeClass
    public static void startStandIn() {
        StandInServer.start();
    }

    @Test
    public void registeredAccountVerifiesPhoneLogsInKeepsFavouritesAndChangesPassword() throws Exception {
        String account = "tester" + System.nanoTime() % 100000;
        Sender s = new Sender(R.string.api_register);
        ItemResultRegister reg = new ItemResultRegister();
        reg.account = s.add(account);
        reg.mobile = s.add("0912000111");
        reg.pwd1 = s.add("secret1");
        reg.pwd2 = s.add("secret1");
        s.deviceFields(reg);
        JsonObject registered = s.send(reg);
        assertEquals("0", registered.get("result").getAsString());
        String token = registered.get("memberToken").getAsString();
        assertEquals("0", registered.get("is_pay").getAsString());

        assertEquals("903", login(account, "secret1").get("result").getAsString());
        assertEquals("0", member(R.string.api_re_otp, token, true).get("result").getAsString());
        Sender otp = new Sender(R.string.api_auth_otp);
        ItemResultOTP code = new ItemResultOTP();
        code.code = otp.add(StandInServer.lastOtp(account));
        code.memberToken = otp.add(token);
        otp.deviceFields(code);
        assertEquals("0", otp.send(code).get("result").getAsString());

        JsonObject in = login(account, "secret1");
        assertEquals("0", in.get("result").getAsString());
        assertEquals("0", in.get("is_pay").getAsString());
        assertEquals("0", member(R.string.api_get_point, token, false).get("point").getAsString());
        assertEquals(0, member(R.string.api_favourite_list, token, false).getAsJsonArray("pool").size());

        Sender commit = new Sender(R.string.api_favourite_commit);
        ItemResultSandPool pools = new ItemResultSandPool();
        ItemGroupPool group = new ItemGroupPool();
        group.groupName = "半導體";
        group.stocks.add(new StockItem().set("2330", "台積電"));
        pools.pool.add(group);
        commit.deviceFields(pools);
        pools.memberToken = commit.add(token);
        assertEquals("0", commit.send(pools).get("result").getAsString());
        JsonObject saved = member(R.string.api_favourite_list, token, false).getAsJsonArray("pool").get(0).getAsJsonObject();
        assertEquals("半導體", saved.get("groupName").getAsString());
        assertEquals("2330", saved.getAsJsonArray("stocks").get(0).getAsJsonObject().get("stockNo").getAsString());

        Sender change = new Sender(R.string.api_change_pwd);
        ItemResultRegister pwd = new ItemResultRegister();
        pwd.memberToken = change.add(token);
        pwd.pwd1 = change.add("secret2");
        pwd.pwd2 = change.add("secret2");
        change.deviceFields(pwd);
        assertEquals("0", change.send(pwd).get("result").getAsString());
        assertEquals("-1", login(account, "secret1").get("result").getAsString());
        assertEquals("0", login(account, "secret2").get("result").getAsString());
    }

    @Test
    public void membershipComesOnlyFromAValidReceiptOrTheStandInsOwnCall() throws Exception {
        String account = "buyer" + System.nanoTime() % 100000;
        String token = registerVerified(account);
        Sender pay = new Sender(R.string.api_update_product_pay);
        ItemInAppBilling receipt = new ItemInAppBilling();
        receipt.data = "{\"orderId\":\"GPA.1\",\"productId\":\"member_ticket_month\",\"purchaseState\":0}";
        receipt.signature = Base64.encodeToString(new byte[256], Base64.NO_WRAP);
        ItemResultProgram program = new ItemResultProgram();
        program.memberToken = pay.add(token);
        program.productId = pay.add("member_ticket_month");
        program.receiptData = pay.add(new Gson().toJson(receipt));
        program.transactionId = pay.add("GPA.1");
        pay.deviceFields(program);
        assertEquals("-1", pay.send(program).get("result").getAsString());
        assertEquals("0", member(R.string.api_check_member, token, false).get("status").getAsString());

        StandInServer.grantMembership(account, 30);
        assertEquals("1", member(R.string.api_check_member, token, false).get("status").getAsString());
        assertEquals("1", login(account, "pw").get("is_pay").getAsString());
    }

    @Test
    public void wrongChecksumIsRefused() throws Exception {
        Sender s = new Sender(R.string.api_check_guest);
        ItemResultMember guest = new ItemResultMember();
        s.deviceFields(guest);
        s.tamper = true;
        JsonObject answer = s.send(guest);
        assertEquals("-2", answer.get("result").getAsString());
        assertTrue(!answer.has("isOpen"));
    }

    // ---- helpers ----

    private static JsonObject login(String account, String pwd) throws Exception {
        Sender s = new Sender(R.string.api_login);
        ItemResultLogin login = new ItemResultLogin();
        login.account = s.add(account);
        login.pwd = s.add(pwd);
        s.deviceFields(login);
        login.version = s.add("1.24.0");
        return s.send(login);
    }

    /** A request of base fields and memberToken, memberToken first (re_otp) or last (most others). */
    private static JsonObject member(int api, String token, boolean tokenFirst) throws Exception {
        Sender s = new Sender(api);
        ItemResultMember m = new ItemResultMember();
        if (tokenFirst) m.memberToken = s.add(token);
        s.deviceFields(m);
        if (!tokenFirst) m.memberToken = s.add(token);
        return s.send(m);
    }

    static String registerVerified(String account) throws Exception {
        Sender s = new Sender(R.string.api_register);
        ItemResultRegister reg = new ItemResultRegister();
        reg.account = s.add(account);
        reg.mobile = s.add("0912000222");
        reg.pwd1 = s.add("pw");
        reg.pwd2 = s.add("pw");
        s.deviceFields(reg);
        String token = s.send(reg).get("memberToken").getAsString();
        member(R.string.api_re_otp, token, true);
        Sender otp = new Sender(R.string.api_auth_otp);
        ItemResultOTP code = new ItemResultOTP();
        code.code = otp.add(StandInServer.lastOtp(account));
        code.memberToken = otp.add(token);
        otp.deviceFields(code);
        assertEquals("0", otp.send(code).get("result").getAsString());
        return token;
    }

    /** One request as the app builds it: appended fields, checksum, AES with the txid, POSTed by HttpClient. */
    static final class Sender {
        final Context context = RuntimeEnvironment.getApplication();
        final String txid;
        final StringBuilder buffer = new StringBuilder();
        boolean tamper;

        Sender(int api) {
            txid = context.getString(api);
        }

        String add(String value) {
            if (value == null) return "";
            buffer.append(value);
            return value;
        }

        void deviceFields(ItemResultBase item) {
            item.deviceToken = add("fcm-token");
            item.deviceUUID = add("device-uuid-1");
            add("A");
        }

        JsonObject send(ItemResultBase item) throws Exception {
            item.checksum = md5(buffer + hex(MessageDigest.getInstance("SHA-256").digest(txid.getBytes("UTF-8"))).substring(0, 32))
                    + (tamper ? "0" : "");
            RequestParams params = new RequestParams();
            params.add("data", Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(new Gson().toJson(item).getBytes("UTF-8")), Base64.NO_WRAP));
            params.add("txid", txid);
            String body = post(context, context.getString(R.string.server_domain), params);
            String wrapped = JsonParser.parseString(body).getAsJsonObject().get("response_data").getAsString();
            return JsonParser.parseString(new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(wrapped, Base64.DEFAULT)), "UTF-8").trim())
                    .getAsJsonObject();
        }

        private Cipher cipher(int mode) throws Exception {
            String h = hex(MessageDigest.getInstance("SHA-256").digest(txid.getBytes("UTF-8")));
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, new SecretKeySpec(h.substring(0, 16).getBytes(), "AES"), new IvParameterSpec(h.substring(h.length() - 16).getBytes()));
            return c;
        }
    }

    static String md5(String s) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** POSTs through the app's HttpClient and runs the main looper until its callback comes. */
    static String post(Context context, String url, RequestParams params) {
        AtomicReference<String> result = new AtomicReference<>();
        new HttpClient(context).post(url, params, callback(result));
        return await(result);
    }

    static HttpClient.ErrorListener callback(AtomicReference<String> result) {
        return new HttpClient.ErrorListener() {
            public void onSuccess(String data) {
                result.set(data);
            }

            public void onNetworkUnavailable(String url, RequestParams params, HttpClient.ErrorListener listener) {
                result.set("no network");
            }

            public void onHttpError(String url, RequestParams params, HttpClient.ErrorListener listener, int status) {
                result.set("HTTP " + status);
            }

            public void onTimeout(String url, RequestParams params, HttpClient.ErrorListener listener) {
                result.set("timeout");
            }

            public void onException(String url, RequestParams params, HttpClient.ErrorListener listener, String data) {
                result.set("exception");
            }

            public void onFinish() {
            }
        };
    }

    static String await(AtomicReference<String> result) {
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertNotNull("no answer from the stand-in", result.get());
        return result.get();
    }
}

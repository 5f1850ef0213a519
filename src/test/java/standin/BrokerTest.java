package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.domain.ItemCapitalData;
import com.rensavia.rensavia.object.CapitalOrderPlugin;
import com.rensavia.rensavia.object.order.CapitalSignCallback;
import com.velrilio.capitalcertlib.CapitalCert;
import com.velrilio.capitalcertlib.R;
import com.velrilio.capitalcertlib.callback.CertCallback;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Part 4, the broker: CapitalOrderPlugin's gateway requests and CapitalCert's certificate service,
 * sent by the app's own code to the host names it writes (http://gateway-test.example, https
 * test-api / test-apgateway.broker.example), which the hosts file points at the stand-in.
 */
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class BrokerTest {
    private static final String ID = "A123456789", PASSWORD = "capital123", ACNO = "0012345";
    /** The client whose password is got wrong (the third wrong one in a row locks a login). */
    private static final String OTHER_ID = "B223456789", OTHER_PASSWORD = "capital456";

    @BeforeClass
    public static void startStandIn() {
        StandInServer.start();
    }

    @Test
    public void brokerLoginWorksAndAWrongPasswordIsRefused() {
        Activity activity = activity();
        CapitalOrderPlugin plugin = new CapitalOrderPlugin(activity, true, true);

        AtomicReference<Object[]> wrong = new AtomicReference<>();
        plugin.login(activity, OTHER_ID, "not-the-password", plugin.new LoginCallback() {
            @Override
            public void onLoginResult(boolean success, ItemCapitalData capitalData, ItemCapitalData.LoginData data) {
                wrong.set(new Object[]{success, capitalData, data});
            }
        });
        await(() -> wrong.get() != null, "the refused gateway login");
        assertFalse((Boolean) wrong.get()[0]);
        assertEquals("-1", ((ItemCapitalData) wrong.get()[1]).result);
        assertEquals("1", ((ItemCapitalData.LoginData) wrong.get()[2]).errTimes);

        // The certificate service's login: the password RSA-encrypted with its public key.
        AtomicReference<String> failure = new AtomicReference<>();
        new CapitalCert(true).initCert(OTHER_ID, "not-the-password", activity, new CertCallback() {
            @Override
            public void onSuccess(String id) {
                failure.set("success");
            }

            @Override
            public void onFailure(String id, int code, String message) {
                failure.set(code + " " + message);
            }
        });
        await(() -> failure.get() != null, "the refused certificate login");
        assertTrue(failure.get(), failure.get().startsWith("100 ") && failure.get().contains("錯誤 2 次"));

        // The right password, which also clears the count.
        AtomicReference<Object[]> right = new AtomicReference<>();
        plugin.login(activity, OTHER_ID, OTHER_PASSWORD, plugin.new LoginCallback() {
            @Override
            public void onLoginResult(boolean success, ItemCapitalData capitalData, ItemCapitalData.LoginData data) {
                right.set(new Object[]{success, capitalData, data});
            }
        });
        await(() -> right.get() != null, "the gateway login");
        assertTrue((Boolean) right.get()[0]);
        ItemCapitalData.LoginData login = (ItemCapitalData.LoginData) right.get()[2];
        assertEquals("0", login.errTimes);
        assertEquals(32, login.token.length());
        assertEquals(2, login.accounts.size());
        assertEquals("0067890", login.accounts.get(0).acno);
        assertEquals("9183", login.accounts.get(0).brokerId);
    }

    @Test
    public void certificateIssuedForTheAppsCsrSignsAnOrderThatFills() throws Exception {
        Activity activity = activity();
        CapitalOrderPlugin plugin = new CapitalOrderPlugin(activity, true, true);

        // The plugin's own login dialog, then the account OrderView keeps.
        plugin.showLoginDialog(activity);
        List<View> views = views(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        List<EditText> inputs = new ArrayList<>();
        for (View v : views) if (v instanceof EditText) inputs.add((EditText) v);
        inputs.get(0).setText(ID);
        inputs.get(1).setText(PASSWORD);
        for (View v : views) if (v instanceof TextView && "登入".contentEquals(((TextView) v).getText())) v.performClick();
        await(() -> plugin.getLoginData() != null, "the dialog's login");
        plugin.saveAccount(plugin.findAccount(plugin.getLoginData()));
        assertEquals(ACNO, plugin.getAccountData().acno);

        // Signing as OrderPanel does. The first time: CN, key and CSR, the certificate issued for
        // it, and the status "not opened" that brings up CapitalCert's opening dialog (birthday).
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        AtomicReference<CapitalSignCallback.CapitalSignData> signed = new AtomicReference<>();
        plugin.signAndSend(activity, ACNO + "2330" + "1000" + time, new CapitalSignCallback() {
            @Override
            public void onDataReceived(CapitalSignData data) {
                signed.set(data);
            }
        });
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.certstartup_edit_Year) != null,
                "the opening dialog");
        AlertDialog opening = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) opening.findViewById(R.id.certstartup_edit_Year)).setText("69");
        ((EditText) opening.findViewById(R.id.certstartup_edit_Month)).setText("1");
        ((EditText) opening.findViewById(R.id.certstartup_edit_day)).setText("1");
        opening.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> signed.get() != null, "the signature");

        // The certificate is the stand-in CA's, for the key CapitalCert made, with the id it signed with.
        List<String> certFile = Files.readAllLines(new File(new File(activity.getFilesDir(), "TestCert"), ID + ".cert").toPath());
        X509Certificate cert = x509(Base64.getDecoder().decode(certFile.get(1).trim()));
        X509Certificate ca = x509(StandInServer.brokerCaCertificate().getBytes(StandardCharsets.US_ASCII));
        cert.verify(ca.getPublicKey());
        assertEquals("CN=" + certFile.get(0), cert.getSubjectX500Principal().getName());
        assertTrue(certFile.get(0).startsWith(ID));
        assertEquals(cert.getSerialNumber().toString(16).toUpperCase(), signed.get().price);

        // An order whose quantity is not what was signed is refused; the signed one fills at once (market order).
        CapitalSignCallback.CapitalSignData s = signed.get();
        int heldBefore = held(plugin, activity);
        assertEquals("-1", order(plugin, activity, "2000", ACNO + time, s).result);
        ItemCapitalData placed = order(plugin, activity, "1000", ACNO + time, s);
        assertEquals("0", placed.result);
        String orderNo = String.valueOf(((Map<?, ?>) placed.datas).get("orderNo"));

        AtomicReference<List<ItemCapitalData.ReplyData>> orders = new AtomicReference<>(), deals = new AtomicReference<>();
        plugin.fetchReplies(activity, "TS", "O", "1", null, null, null, (r, list) -> orders.set(list));
        await(() -> orders.get() != null, "the order replies");
        plugin.fetchReplies(activity, "TS", "D", "1", null, null, null, (r, list) -> deals.set(list));
        await(() -> deals.get() != null, "the fill replies");
        ItemCapitalData.ReplyData mine = null, fill = null;
        for (ItemCapitalData.ReplyData o : orders.get()) if (orderNo.equals(o.orderNo)) mine = o;
        for (ItemCapitalData.ReplyData d : deals.get()) if (orderNo.equals(d.orderNo)) fill = d;
        assertNotNull(mine);
        assertEquals("2", mine.orderStatus);
        assertEquals("1000", mine.txQty);
        assertEquals("0", mine.remainingQty);
        assertNotNull(fill);

        // Held at the last price, the fill's price; after fees and tax the position is at a loss.
        assertEquals(heldBefore + 1000, held(plugin, activity));
        ItemCapitalData.UnRealizedData position = position(plugin, activity);
        assertEquals(fill.price, position.marketPrice);
        assertEquals("現股", position.tradeKind);
        assertTrue(Long.parseLong(position.profit) < 0);
    }

    // ---- helpers ----

    private static Activity activity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // What AppApplication sets up for the app's helpers and views (its onCreate is not run here).
        AppApplication.preferences = activity.getSharedPreferences("standin-broker-test", Context.MODE_PRIVATE);
        if (!Fresco.hasBeenInitialized()) Fresco.initialize(activity.getApplicationContext());
        return activity;
    }

    /** Shares of 2330 held in cash (現股), as the unrealized list reports them. */
    private static int held(CapitalOrderPlugin plugin, Activity activity) {
        ItemCapitalData.UnRealizedData p = position(plugin, activity);
        return p == null ? 0 : Integer.parseInt(p.stockNos);
    }

    private static ItemCapitalData.UnRealizedData position(CapitalOrderPlugin plugin, Activity activity) {
        AtomicReference<List<ItemCapitalData.UnRealizedData>> held = new AtomicReference<>();
        plugin.fetchUnRealized(activity, (r, list) -> held.set(list));
        await(() -> held.get() != null, "the unrealized positions");
        for (ItemCapitalData.UnRealizedData p : held.get()) if ("2330".equals(p.stockId) && "現股".equals(p.tradeKind)) return p;
        return null;
    }

    /** A market order for 2330 with the signature's values, as OrderPanel places it. */
    private static ItemCapitalData order(CapitalOrderPlugin plugin, Activity activity, String qty, String orderKey,
                                         CapitalSignCallback.CapitalSignData s) {
        AtomicReference<ItemCapitalData> result = new AtomicReference<>();
        plugin.placeOrder(activity, "2330", "1", "B", qty, "", "1", "''", "0", "0", orderKey,
                s.account, s.token, s.remark, s.price, (r, same) -> result.set(r));
        await(() -> result.get() != null, "the order's answer");
        return result.get();
    }

    private static X509Certificate x509(byte[] bytes) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
    }

    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return all;
    }

    /** Runs the main looper until the condition holds (answers come on other threads and the looper). */
    private static void await(BooleanSupplier done, String what) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("no " + what + " from the stand-in", done.getAsBoolean());
    }
}

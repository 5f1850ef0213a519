package com.velrilio.capitalcertlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.widget.EditText;

import com.rensavia.rensavia.UserActions;
import com.velrilio.capitalcertlib.callback.CertCallback;
import com.velrilio.capitalcertlib.callback.SignCallback;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

/**
 * CapitalCert against the stand-in's certificate service: the password login, the key and CSR it
 * makes, the certificate issued for them, the opening with the birthday (NetCertCheckFlag) and the
 * signatures it makes with the key, checked with the issued certificate as the gateway does; and
 * the refusals on the way.
 */
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class CapitalCertServiceTest {
    private static final String ID = "A123456789", PASSWORD = "capital123";
    /** What OrderPanel signs for an order: account, stock, shares and the time. */
    private static final String ORDER = "0012345" + "2330" + "1000" + "20261216093000";

    @BeforeClass
    public static void startStandIn() {
        standin.StandInServer.start();
    }

    @Test
    public void aCertificateIsIssuedOpenedWithTheBirthdayAndSignsWhatItsPublicKeyVerifies() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CapitalCert cert = new CapitalCert(true);
        assertEquals("100 憑證未初始化", sign(cert)[0]);

        // a wrong birthday does not open it, and it does not sign
        assertEquals("300 999,生日資料不符", init(cert, activity, PASSWORD, "70"));
        assertFalse(cert.ready);
        assertTrue(sign(cert)[0].startsWith("200 "));
        // the key and certificate stay; the status query finds it not opened and asks again
        assertEquals("ok " + ID, init(cert, activity, PASSWORD, "69"));
        assertTrue(cert.ready);

        String[] signed = sign(cert);
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(signed[5])));
        X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(standin.StandInServer.brokerCaCertificate().getBytes(StandardCharsets.US_ASCII)));
        x509.verify(ca.getPublicKey());
        assertEquals("CN=" + signed[3], x509.getSubjectX500Principal().getName());
        assertEquals(x509.getSerialNumber().toString(16).toUpperCase(), signed[4]);
        assertEquals(ORDER, signed[1]);
        Signature check = Signature.getInstance("SHA256withRSA");
        check.initVerify(x509.getPublicKey());
        check.update(ORDER.getBytes(StandardCharsets.UTF_8));
        assertTrue(check.verify(Base64.getDecoder().decode(signed[2])));
    }

    @Test
    public void theStoredOpenedCertificateSignsAgainWithoutANewOneOrTheDialog() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CapitalCert cert = new CapitalCert(true);
        assertEquals("ok " + ID, init(cert, activity, PASSWORD, "69"));
        String certId = sign(cert)[4];

        // the app started again: the stored key and opened certificate are used, without a new one or the dialog
        int dialogs = ShadowDialog.getShownDialogs().size();
        CapitalCert again = new CapitalCert(true);
        assertEquals("ok " + ID, init(again, activity, PASSWORD, null));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(certId, sign(again)[4]);
    }

    @Test
    public void aWrongPasswordIsRefusedWithItsCountAndAFailedConnectionIsReported() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the password goes RSA-encrypted with the service's public key
        String refused = init(new CapitalCert(true), activity, "not-the-password", null);
        assertTrue(refused, refused.matches("100 .*錯誤 \\d 次.*"));

        String[] answer = new String[1];
        HttpRequest request = new HttpRequest("CapitalCertServiceTest");
        request.setPostData("http://127.0.0.1:1/Gateway/GetRSAPublicKey.ashx", "{}");
        request.setCallBackAddr((seq, data) -> answer[0] = data);
        request.start();
        UserActions.waitFor("the failed request", () -> answer[0] != null);
        assertTrue(answer[0].startsWith("E999:"));
    }

    /** initCert with the data file's id; the opening dialog, when it comes, gets the year (民國) and 1/1. */
    private static String init(CapitalCert cert, Activity activity, String password, String year) {
        AtomicReference<String> result = new AtomicReference<>();
        int dialogs = ShadowDialog.getShownDialogs().size();
        cert.initCert(ID, password, activity, new CertCallback() {
            @Override
            public void onSuccess(String id) {
                result.set("ok " + id);
            }

            @Override
            public void onFailure(String id, int code, String message) {
                result.set(code + " " + message);
            }
        });
        if (year != null) {
            UserActions.waitFor("the opening dialog", () -> ShadowDialog.getShownDialogs().size() > dialogs || result.get() != null);
            AlertDialog opening = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) opening.findViewById(R.id.certstartup_edit_Year)).setText(year);
            ((EditText) opening.findViewById(R.id.certstartup_edit_Month)).setText("1");
            ((EditText) opening.findViewById(R.id.certstartup_edit_day)).setText("1");
            opening.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        UserActions.waitFor("the certificate service", () -> result.get() != null);
        return result.get();
    }

    /** getSign of ORDER: the failure ("code message") or what onSigned gives, in its order. */
    private static String[] sign(CapitalCert cert) {
        AtomicReference<String[]> result = new AtomicReference<>();
        cert.getSign(ID, ORDER, "", new SignCallback() {
            @Override
            public void onFailure(String id, int code, String message) {
                result.set(new String[]{code + " " + message});
            }

            @Override
            public void onSigned(String id, String plain, String sign, String cn, String certId, String certData,
                                 String notBefore, String notAfter, String issuer, String subject, String binary) {
                result.set(new String[]{id, plain, sign, cn, certId, certData});
            }
        });
        return result.get();
    }
}

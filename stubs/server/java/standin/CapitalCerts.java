package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * The broker's certificate service, as CapitalCert and RequestMobileGateway use it (https on the
 * (test-)api and (test-)apgateway hosts):
 * <ul>
 * <li>POST Gateway/GetRSAPublicKey.ashx {"Source"}: {"Code":"000","datas":{"PublicKey_PEM","KeyName"}},
 * the RSA key the password is encrypted with (made on first use).</li>
 * <li>POST Gateway/Login.ashx {LoginID, Password (RSA/PKCS#1 v1.5, Base64), KeyName, Source}:
 * "000" with datas.Account [{Acno, BrokerID}], or "999" and why (the gateway login's password
 * count and lock).</li>
 * <li>GET vorderGW/MobileGateway.aspx?FUNC=QueryCertCN|ApplyCert|RenewCert|CheckCertStatus with
 * IDNO, CN, CSR, CERTID: "66521|CN"; "0|&lt;Base64 DER&gt;" (the CSR signed by the stand-in's CA, which
 * is made on first use; a new certificate revokes the person's previous one); "0|CN|cert|status|
 * notBefore|notAfter|certId|opened" (status 0 valid, 20 revoked or unknown, 30 expired, 31 expiring
 * within 30 days).</li>
 * <li>GET vorderGW/NetCertCheckFlag.aspx?RETTYPE=comma&amp;...&amp;CERTID&amp;UDATA=id,birthday,broker,acno,OF:
 * opens the certificate when the birthday and account match: "0,..." or "999,why".</li>
 * </ul>
 * Other replies that fail start with a code other than 0 (never "E999:", the app's mark for a
 * failed connection).
 */
final class CapitalCerts {
    private static final long DAY = 86400_000L;

    /** One certificate issued to a person. */
    static final class Issued {
        String loginId, cn;
        X509Certificate cert;
        boolean revoked, opened;

        String id() {
            return cert.getSerialNumber().toString(16).toUpperCase();
        }
    }

    private final CapitalBroker broker;
    private final int validDays;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Issued> issued = new LinkedHashMap<>();
    private final Map<String, Issued> current = new HashMap<>();
    private KeyPair loginKey, caKey;
    private String keyName;
    private X509Certificate caCert;

    CapitalCerts(CapitalBroker broker) {
        this.broker = broker;
        validDays = broker.seed().get("certValidDays").getAsInt();
    }

    void register(HttpServer http) {
        http.createContext("/Gateway/GetRSAPublicKey.ashx", ex -> AppServer.guard(ex, this::publicKey));
        http.createContext("/Gateway/Login.ashx", ex -> AppServer.guard(ex, this::login));
        http.createContext("/vorderGW/MobileGateway.aspx", ex -> AppServer.guard(ex, this::mobileGateway));
        http.createContext("/vorderGW/NetCertCheckFlag.aspx", ex -> AppServer.guard(ex, this::checkFlag));
    }

    // ---- password login ----

    private synchronized KeyPair loginKey() throws Exception {
        if (loginKey == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048, random);
            loginKey = g.generateKeyPair();
            keyName = "STANDIN-" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        }
        return loginKey;
    }

    private void publicKey(HttpExchange ex) throws Exception {
        StandInServer.body(ex);
        if (!"POST".equals(ex.getRequestMethod())) {
            StandInServer.send(ex, 405, "text/plain", "POST only");
            return;
        }
        JsonObject datas = new JsonObject();
        datas.addProperty("PublicKey_PEM", "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(loginKey().getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----");
        datas.addProperty("KeyName", keyName);
        sendJson(ex, code("000", "", datas));
    }

    private void login(HttpExchange ex) throws Exception {
        JsonObject d;
        try {
            d = JsonParser.parseString(new String(StandInServer.body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            sendJson(ex, code("998", "資料格式有誤", null));
            return;
        }
        AppServer.Req r = new AppServer.Req(d, null);
        if (!r.s("KeyName").equals(keyName)) {
            sendJson(ex, code("998", "金鑰已失效，請重新取得", null));
            return;
        }
        String password;
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, loginKey().getPrivate());
            password = new String(c.doFinal(Base64.getMimeDecoder().decode(r.s("Password"))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            sendJson(ex, code("998", "密碼解密失敗", null));
            return;
        }
        CapitalBroker.Client client = broker.clients.get(r.s("LoginID"));
        String refused = client == null ? "身分證字號或密碼錯誤" : broker.checkPassword(client, password);
        if (refused != null) {
            StandInServer.log("certificate login of " + r.s("LoginID") + " refused: " + refused);
            sendJson(ex, code("999", refused, null));
            return;
        }
        JsonArray accounts = new JsonArray();
        for (JsonObject a : client.accounts) {
            JsonObject o = new JsonObject();
            o.addProperty("Acno", a.get("acno").getAsString());
            o.addProperty("BrokerID", a.get("brokerId").getAsString());
            accounts.add(o);
        }
        JsonObject datas = new JsonObject();
        datas.add("Account", accounts);
        sendJson(ex, code("000", "", datas));
    }

    private static JsonObject code(String code, String message, JsonObject datas) {
        JsonObject o = new JsonObject();
        o.addProperty("Code", code);
        o.addProperty("Message", message);
        if (datas != null) o.add("datas", datas);
        return o;
    }

    private static void sendJson(HttpExchange ex, JsonObject o) throws IOException {
        StandInServer.send(ex, 200, "application/json; charset=utf-8", o.toString());
    }

    // ---- certificates ----

    private synchronized void ensureCa() throws Exception {
        if (caCert != null) return;
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048, random);
        caKey = g.generateKeyPair();
        X500Name name = new X500Name("CN=Stand-in Broker CA,OU=Certification Service Provider,O=stand-in,C=TW");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - DAY), new Date(now + 3650 * DAY),
                name, caKey.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        b.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(caKey.getPublic()));
        caCert = new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())));
    }

    /** The CA certificate in PEM (for tests that check what was issued). */
    String caPem() throws Exception {
        ensureCa();
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(caCert.getEncoded()) + "\n-----END CERTIFICATE-----\n";
    }

    private void mobileGateway(HttpExchange ex) throws Exception {
        StandInServer.body(ex);
        Map<String, String> q = StandInServer.form(ex.getRequestURI().getRawQuery());
        String func = q.getOrDefault("FUNC", ""), idNo = q.getOrDefault("IDNO", ""), cn = q.getOrDefault("CN", "");
        CapitalBroker.Client client = broker.clients.get(idNo);
        String answer;
        synchronized (this) {
            if (client == null) answer = "1|查無此身分證字號";
            else if ("QueryCertCN".equals(func)) answer = "66521|" + client.cn();
            else if ("ApplyCert".equals(func) || "RenewCert".equals(func)) {
                Issued old = current.get(idNo);
                if (!client.cn().equals(cn)) answer = "1|CN 與身分證字號不符";
                else if ("RenewCert".equals(func) && (old == null || old.revoked)) answer = "1|無可展延的憑證";
                else answer = issue(client, q.getOrDefault("CSR", ""), old != null && "RenewCert".equals(func) && old.opened);
            } else if ("CheckCertStatus".equals(func)) answer = status(client, q.getOrDefault("CERTID", ""));
            else answer = "1|未知的功能：" + func;
        }
        StandInServer.send(ex, 200, "text/plain; charset=utf-8", answer);
    }

    /** Signs the CSR (PEM or Base64 DER) when it is well signed and names the person's CN; the previous certificate is revoked. */
    private String issue(CapitalBroker.Client client, String csrText, boolean opened) throws Exception {
        PKCS10CertificationRequest csr;
        try {
            csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(csrText.replaceAll("-----[A-Z ]+-----", "")));
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) return "2|憑證請求簽章有誤";
        } catch (Exception e) {
            return "2|憑證請求格式有誤";
        }
        if (!csr.getSubject().equals(new X500Name("CN=" + client.cn()))) return "2|憑證請求的主體與 CN 不符";
        ensureCa();
        PublicKey key = new JcaPKCS10CertificationRequest(csr).getPublicKey();
        BigInteger serial;
        do {
            serial = new BigInteger(64, random);
        } while (serial.signum() == 0 || issued.containsKey(serial.toString(16).toUpperCase()));
        long now = System.currentTimeMillis();
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(caCert, serial, new Date(now - 60_000L), new Date(now + validDays * DAY),
                csr.getSubject(), key);
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(caCert));
        b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
        Issued i = new Issued();
        i.loginId = client.loginId;
        i.cn = client.cn();
        i.cert = new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())));
        i.opened = opened;
        Issued old = current.put(client.loginId, i);
        if (old != null) old.revoked = true;
        issued.put(i.id(), i);
        StandInServer.log("certificate " + i.id() + " issued to " + client.loginId);
        return "0|" + Base64.getEncoder().encodeToString(i.cert.getEncoded());
    }

    /** The named certificate (or, with no CERTID, the person's current one); an unknown one reads as revoked. */
    private String status(CapitalBroker.Client client, String certId) throws Exception {
        Issued i = certId.isEmpty() ? current.get(client.loginId) : issued.get(certId.toUpperCase());
        if (i == null || !i.loginId.equals(client.loginId)) return "0|" + client.cn() + "||20|||" + (certId.isEmpty() ? "-" : certId) + "|0";
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        long left = i.cert.getNotAfter().getTime() - System.currentTimeMillis();
        String state = i.revoked ? "20" : left <= 0 ? "30" : left < 30 * DAY ? "31" : "0";
        return "0|" + i.cn + "|" + Base64.getEncoder().encodeToString(i.cert.getEncoded()) + "|" + state + "|" + f.format(i.cert.getNotBefore())
                + "|" + f.format(i.cert.getNotAfter()) + "|" + i.id() + "|" + (i.opened ? "1" : "0");
    }

    /** 憑證開通: UDATA is id,birthday(yyyyMMdd),brokerId,acno,OF; the certificate must be the person's current one. */
    private void checkFlag(HttpExchange ex) throws IOException {
        StandInServer.body(ex);
        Map<String, String> q = StandInServer.form(ex.getRequestURI().getRawQuery());
        String idNo = q.getOrDefault("IDNO", "");
        String[] u = q.getOrDefault("UDATA", "").split(",", -1);
        CapitalBroker.Client client = broker.clients.get(idNo);
        String answer;
        synchronized (this) {
            Issued i = current.get(idNo);
            if (client == null || u.length < 4 || !u[0].equals(idNo)) answer = "999,查無此身分證字號";
            else if (i == null || i.revoked || !i.id().equals(q.getOrDefault("CERTID", "").toUpperCase())) answer = "999,憑證不存在或已註銷";
            else if (!client.birthday.equals(u[1])) answer = "999,生日資料不符";
            else if (client.account(u[2], u[3]) == null) answer = "999,查無此帳號";
            else {
                i.opened = true;
                StandInServer.log("certificate " + i.id() + " opened for " + idNo);
                answer = "0,憑證開通成功";
            }
        }
        StandInServer.send(ex, 200, "text/plain; charset=utf-8", answer);
    }

    /**
     * Null when sign is the client's SHA256withRSA signature of data with its current, opened and
     * valid certificate certId; else why the order is refused.
     */
    synchronized String verify(CapitalBroker.Client client, String certId, String data, String sign) {
        Issued i = issued.get(certId.toUpperCase());
        if (i == null || !i.loginId.equals(client.loginId)) return "查無此憑證，請重新登入";
        if (i.revoked) return "憑證已註銷，請重新登入";
        if (i.cert.getNotAfter().getTime() < System.currentTimeMillis()) return "憑證已逾期，請重新登入";
        if (!i.opened) return "憑證未開通";
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(i.cert.getPublicKey());
            s.update(data.getBytes(StandardCharsets.UTF_8));
            if (s.verify(Base64.getMimeDecoder().decode(sign))) return null;
        } catch (Exception e) {
            // an unreadable signature is a wrong one
        }
        return "簽章驗證失敗";
    }
}

package com.velrilio.capitalcertlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.velrilio.capitalcertlib.callback.CertCallback;
import com.velrilio.capitalcertlib.callback.SignCallback;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * CapitalCert's key, CSR and signing steps as the app runs them, without the gateway: the test
 * plays the gateway's part (issuing a certificate for the CSR) and sets what the status reply
 * would set. HttpRequest is checked against a local server.
 */
// The manifest's AppApplication is not in the build yet: a plain Application, as in StartApp.
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class CapitalCertTest {
    // The password CapitalCert passes to every key operation.
    private static final String KEY_PASSWORD = "KEY_PASSWORD_PLACEHOLDER";
    private static final String ID = "A123456789";

    @Test
    public void keyCsrAndSignatureRoundTrip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CapitalCert cert = new CapitalCert(true);
        // What initCert and the CN query set before step 0.
        cert.filesDir = app.getFilesDir();
        cert.context = app;
        cert.idNumber = ID;
        cert.commonName = ID + "-00-TEST";
        cert.processStep(1);

        // Step 0: key file, then the CSR from it.
        cert.saveKeyFile();
        File keyFile = new File(new File(app.getFilesDir(), "TestCert"), ID + ".key");
        List<String> lines = readLines(keyFile);
        assertEquals(cert.commonName, lines.get(0));
        assertEquals("-----BEGIN ENCRYPTED PRIVATE KEY-----", lines.get(1));
        // processStep(-1) reads the key back line by line, appending "\n" to each body line.
        StringBuilder reread = new StringBuilder();
        for (String line : lines.subList(1, lines.size())) {
            reread.append(line).append("\n");
        }
        assertEquals(cert.keyData, reread.toString());
        assertNull(cert.crypto.loadKey(cert.keyData, "wrong password"));

        String csrText = cert.crypto.createCsr(cert.keyData, KEY_PASSWORD, "CN=" + cert.commonName, 4, 0);
        assertTrue(csrText.startsWith("-----BEGIN CERTIFICATE REQUEST-----\n"));
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(der(csrText));
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
        assertEquals("CN=" + cert.commonName, csr.getSubject().toString());

        // The gateway's reply "0|<certificate>" and the status reply "certificate opened".
        X509Certificate issued = issue(csr);
        cert.certData = Base64.encodeToString(issued.getEncoded(), Base64.NO_WRAP);
        CapitalCert.setInitialized(cert, true);
        CapitalCert.setReady(cert, true);

        final String[] signed = new String[11];
        String message = "68613242330100020191218163000";
        cert.getSign(ID, message, "", new SignCallback() {
            @Override
            public void onFailure(String id, int code, String text) {
                throw new AssertionError(code + " " + text);
            }

            @Override
            public void onSigned(String id, String msg, String sign, String commonName, String certId,
                                 String certData, String notBefore, String notAfter, String issuerDN,
                                 String subjectDN, String certBytes) {
                String[] values = {id, msg, sign, commonName, certId, certData, notBefore, notAfter, issuerDN, subjectDN, certBytes};
                System.arraycopy(values, 0, signed, 0, values.length);
            }
        });

        assertEquals(ID, signed[0]);
        assertEquals(message, signed[1]);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(issued.getPublicKey());
        verifier.update(message.getBytes());
        assertTrue(verifier.verify(Base64.decode(signed[2], Base64.DEFAULT)));
        assertEquals(cert.commonName, signed[3]);
        assertEquals(issued.getSerialNumber().toString(16).toUpperCase(), signed[4]);
        assertEquals(cert.certData, signed[5]);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
        assertEquals(format.format(issued.getNotBefore()), signed[6]);
        assertEquals(format.format(issued.getNotAfter()), signed[7]);
        assertTrue(signed[9].endsWith(",CN=" + cert.commonName));
        assertEquals(Arrays.toString(Base64.encode(cert.certData.getBytes(), Base64.NO_WRAP)), signed[10]);
        // The certificate as processStep(-1) reads it back from its file, with a trailing "\n".
        assertEquals(signed[4], cert.crypto.getCertId(cert.certData + "\n"));
        assertEquals("", cert.crypto.getCertId(""));
    }

    @Test
    public void signRefusedBeforeInitialisationAndReadiness() {
        CapitalCert cert = new CapitalCert(true);
        cert.idNumber = ID;
        cert.statusText = "無憑證";
        final List<String> failures = new ArrayList<>();
        SignCallback callback = new SignCallback() {
            @Override
            public void onFailure(String id, int code, String text) {
                failures.add(code + " " + text);
            }

            @Override
            public void onSigned(String id, String msg, String sign, String commonName, String certId,
                                 String certData, String notBefore, String notAfter, String issuerDN,
                                 String subjectDN, String certBytes) {
                throw new AssertionError("signed");
            }
        };
        cert.getSign(ID, "data", "", callback);
        CapitalCert.setInitialized(cert, true);
        cert.getSign(ID, "data", "", callback);
        assertEquals(Arrays.asList("100 憑證未初始化", "200 無憑證"), failures);
    }

    @Test
    public void httpRequestPostsJsonAndReportsFailures() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String[] received = new String[2];
        server.createContext("/Gateway/GetRSAPublicKey.ashx", exchange -> {
            received[0] = exchange.getRequestHeaders().getFirst("Content-Type");
            try (InputStream in = exchange.getRequestBody()) {
                received[1] = new String(readAll(in), StandardCharsets.UTF_8);
            }
            byte[] body = "{\"Code\":\"000\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            assertEquals("{\"Code\":\"000\"}", call("http://127.0.0.1:" + port + "/Gateway/GetRSAPublicKey.ashx", "{\"Source\":\"R\"}"));
            assertTrue(received[0].startsWith("application/json"));
            assertEquals("{\"Source\":\"R\"}", received[1]);
            assertTrue(call("http://127.0.0.1:" + port + "/missing", "{}").startsWith("E999:"));
        } finally {
            server.stop(0);
        }
    }

    private static String call(String url, String post) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final String[] result = new String[1];
        HttpRequest request = new HttpRequest("CapitalCertTest");
        request.setPostData(url, post);
        request.setCallBackAddr((seq, data) -> {
            result[0] = data;
            done.countDown();
        });
        request.start();
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertNotNull(result[0]);
        return result[0];
    }

    private static X509Certificate issue(PKCS10CertificationRequest csr) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair ca = generator.generateKeyPair();
        Date notBefore = new Date(System.currentTimeMillis() / 1000 * 1000);
        Date notAfter = new Date(notBefore.getTime() + 365L * 24 * 3600 * 1000);
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                new X500Name("C=TW,O=Test CA,CN=Test CA"), new BigInteger(64, new java.security.SecureRandom()),
                notBefore, notAfter, csr.getSubject(), new JcaPKCS10CertificationRequest(csr).getPublicKey());
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
    }

    private static byte[] der(String pem) {
        return Base64.decode(pem.replaceAll("-----[A-Z ]+-----", ""), Base64.DEFAULT);
    }

    private static List<String> readLines(File file) throws Exception {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

package standin;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * TLS for the host names the app writes in full (the broker's https hosts): a self-signed
 * certificate for those names, made at start, for the stand-in's HTTPS port, and the trust that
 * lets this JVM's HTTPS clients accept it. The names reach 127.0.0.1 through the hosts file
 * (stubs/server/data/hosts, -Djdk.net.hosts.file in the surefire argLine); nothing here changes an
 * address.
 * <p>
 * trust() makes the JVM's default SSLContext (SSLContext.getDefault and HttpsURLConnection's
 * default socket factory, which HttpURLConnection and the app's TlsSocketFactory wrap) trust the
 * JDK's own CA list plus this one certificate: every other certificate is judged exactly as before.
 * Clients that build their own TrustManagerFactory (OkHttp) still see only the JDK's list.
 * <p>
 * Under Robolectric, Conscrypt is the first security provider while a test runs. The JDK's TLS
 * reads the parameters of every named curve once, from the first provider, and Conscrypt can't
 * describe the binary ones: TLS would then fail for the rest of the JVM. So trust() sets the JDK's
 * TLS up with the JDK's own providers first, Conscrypt stepping aside for that moment.
 */
final class LoopbackTls {
    /** The names the certificate is good for: the ones the code writes in its https URLs. */
    static final String[] HOSTS = {
            "test-api.broker.example", "api.broker.example",
            "test-apgateway.broker.example", "apgateway.broker.example",
            "gateway-test.example", "sign-test.example", "localhost"};

    private static final char[] PASSWORD = "stand-in".toCharArray();

    final X509Certificate certificate;
    final SSLContext serverContext;

    LoopbackTls() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), new SecureRandom());
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=stand-in loopback TLS,O=stand-in");
        long now = System.currentTimeMillis();
        List<GeneralName> names = new ArrayList<>();
        for (String host : HOSTS) names.add(new GeneralName(GeneralName.dNSName, host));
        names.add(new GeneralName(GeneralName.iPAddress, StandInServer.HOST));
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, new BigInteger(63, new SecureRandom()),
                new Date(now - 3600_000L), new Date(now + 30L * 86400_000L), name, pair.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(new GeneralName[0])));
        certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("tls", pair.getPrivate(), PASSWORD, new X509Certificate[]{certificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), "SunJSSE");
        kmf.init(keys, PASSWORD);
        serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(kmf.getKeyManagers(), null, null);
    }

    String pem() {
        try {
            return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                    .encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static X509Certificate parse(String pem) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    /** Makes this JVM's default SSLContext trust the JDK's CAs and, besides them, the stand-in's certificate. */
    static synchronized void trust(X509Certificate standIn) throws Exception {
        initJdkTls();
        TrustManagerFactory jdk = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        jdk.init((KeyStore) null);
        KeyStore own = KeyStore.getInstance("PKCS12");
        own.load(null, null);
        own.setCertificateEntry("stand-in", standIn);
        TrustManagerFactory ours = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        ours.init(own);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, new TrustManager[]{new Either(first(jdk), first(ours))}, null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** The JDK's TLS classes initialised (once per JVM) while the JDK's providers answer. */
    private static void initJdkTls() throws Exception {
        Provider[] providers = Security.getProviders();
        int at = -1;
        for (int i = 0; i < providers.length; i++) if ("Conscrypt".equals(providers[i].getName())) at = i;
        if (at >= 0) Security.removeProvider("Conscrypt");
        try {
            SSLContext jdk = SSLContext.getInstance("TLS", "SunJSSE");
            jdk.init(null, null, null);
            jdk.createSSLEngine();
        } finally {
            if (at >= 0) Security.insertProviderAt(providers[at], at + 1);
        }
    }

    private static X509ExtendedTrustManager first(TrustManagerFactory f) {
        for (TrustManager t : f.getTrustManagers()) if (t instanceof X509ExtendedTrustManager) return (X509ExtendedTrustManager) t;
        throw new IllegalStateException("no X509 trust manager");
    }

    /** Trusts a server whose chain either trust manager accepts (host name checks included). */
    private static final class Either extends X509ExtendedTrustManager {
        private final X509ExtendedTrustManager a, b;

        Either(X509ExtendedTrustManager a, X509ExtendedTrustManager b) {
            this.a = a;
            this.b = b;
        }

        interface Check {
            void run(X509ExtendedTrustManager t) throws CertificateException;
        }

        private void either(Check check) throws CertificateException {
            try {
                check.run(a);
            } catch (CertificateException first) {
                check.run(b);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            either(t -> t.checkServerTrusted(chain, authType, socket));
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            either(t -> t.checkServerTrusted(chain, authType, engine));
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            either(t -> t.checkServerTrusted(chain, authType));
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            a.checkClientTrusted(chain, authType, socket);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            a.checkClientTrusted(chain, authType, engine);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            a.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            X509Certificate[] x = a.getAcceptedIssuers(), y = b.getAcceptedIssuers();
            X509Certificate[] all = Arrays.copyOf(x, x.length + y.length);
            System.arraycopy(y, 0, all, x.length, y.length);
            return all;
        }
    }
}

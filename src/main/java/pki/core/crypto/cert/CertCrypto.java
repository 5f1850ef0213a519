package pki.core.crypto.cert;

import android.util.Base64;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;

import pki.core.crypto.key.KeyHolder;

/**
 * RSA keys, PKCS#10 requests and X.509 certificates as text.
 * <p>
 * A key is kept as a password-encrypted PKCS#8 (PBES2, AES-256-CBC, PBKDF2-HMAC-SHA256) in PEM
 * form ("ENCRYPTED PRIVATE KEY", 64-character lines, every line ending in "\n"). The format
 * argument of generateKey and createCsr selects the text form: 0 is PEM, any other value one line
 * of Base64 of the DER. Certificates are read from PEM or from bare Base64 of the DER; whitespace
 * is ignored.
 */
public class CertCrypto {
    private static final String[] SIGNATURE_ALGORITHMS = {
            "NONEwithRSA", "MD5withRSA", "SHA1withRSA", "SHA224withRSA",
            "SHA256withRSA", "SHA384withRSA", "SHA512withRSA"};

    // Passed as an object, not registered: Android ships its own trimmed "BC" provider.
    private static final Provider PROVIDER = new BouncyCastleProvider();

    private final SecureRandom random = new SecureRandom();

    /** Selector 4, used for CSRs and signatures, is SHA256withRSA. */
    public static String getSignatureAlgorithm(int algorithm) {
        return SIGNATURE_ALGORITHMS[algorithm];
    }

    /** A new RSA key of keySize bits, encrypted with password. */
    public String generateKey(int keySize, String password, int format) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(keySize, random);
            KeyPair keyPair = generator.generateKeyPair();
            JceOpenSSLPKCS8EncryptorBuilder encryptor = new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC)
                    .setPRF(PKCS8Generator.PRF_HMACSHA256)
                    .setIterationCount(10000)
                    .setRandom(random)
                    .setPassword(password.toCharArray())
                    .setProvider(PROVIDER);
            byte[] der = new JcaPKCS8Generator(keyPair.getPrivate(), encryptor.build()).generate().getContent();
            return toText("ENCRYPTED PRIVATE KEY", der, format);
        } catch (Exception e) {
            throw new IllegalStateException("key generation failed", e);
        }
    }

    /** Decrypts keyData from generateKey. Null when the text or the password is wrong. */
    public KeyHolder loadKey(String keyData, String password) {
        try {
            PKCS8EncryptedPrivateKeyInfo info = new PKCS8EncryptedPrivateKeyInfo(fromText(keyData));
            PrivateKey privateKey = new JcaPEMKeyConverter().getPrivateKey(info.decryptPrivateKeyInfo(
                    new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(PROVIDER).build(password.toCharArray())));
            RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey) privateKey;
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(rsaKey.getModulus(), rsaKey.getPublicExponent()));
            return new KeyHolder(privateKey, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public PrivateKey getPrivateKey(KeyHolder keyHolder) {
        return keyHolder.privateKey;
    }

    /** A PKCS#10 request for subjectDN ("CN=..."), signed with the key in keyData. */
    public String createCsr(String keyData, String password, String subjectDN, int algorithm, int format) {
        KeyHolder keyHolder = loadKey(keyData, password);
        if (keyHolder == null) {
            throw new IllegalStateException("key cannot be loaded");
        }
        try {
            byte[] der = new JcaPKCS10CertificationRequestBuilder(new X500Name(subjectDN), keyHolder.publicKey)
                    .build(new JcaContentSignerBuilder(getSignatureAlgorithm(algorithm)).build(keyHolder.privateKey))
                    .getEncoded();
            return toText("CERTIFICATE REQUEST", der, format);
        } catch (Exception e) {
            throw new IllegalStateException("CSR creation failed", e);
        }
    }

    /** The certificate's serial number in upper-case hex; "" when certData is no certificate. */
    public String getCertId(String certData) {
        X509Certificate certificate = parseCert(certData);
        return certificate == null ? "" : certificate.getSerialNumber().toString(16).toUpperCase();
    }

    /** Null when certData is no certificate. */
    public Date getNotBefore(String certData) {
        X509Certificate certificate = parseCert(certData);
        return certificate == null ? null : certificate.getNotBefore();
    }

    /** Null when certData is no certificate. */
    public Date getNotAfter(String certData) {
        X509Certificate certificate = parseCert(certData);
        return certificate == null ? null : certificate.getNotAfter();
    }

    /** Base64 of data with android.util.Base64 flags (DEFAULT, NO_WRAP, ...). */
    public byte[] encodeBytes(byte[] data, int flags) {
        return Base64.encode(data, flags);
    }

    private X509Certificate parseCert(String certData) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(fromText(certData)));
        } catch (Exception e) {
            return null;
        }
    }

    private static String toText(String type, byte[] der, int format) {
        String body = Base64.encodeToString(der, Base64.NO_WRAP);
        if (format != 0) {
            return body;
        }
        StringBuilder pem = new StringBuilder("-----BEGIN ").append(type).append("-----\n");
        for (int i = 0; i < body.length(); i += 64) {
            pem.append(body, i, Math.min(body.length(), i + 64)).append('\n');
        }
        return pem.append("-----END ").append(type).append("-----\n").toString();
    }

    /** DER from PEM or bare Base64: armour lines are dropped, whitespace is skipped. */
    private static byte[] fromText(String text) {
        StringBuilder body = new StringBuilder();
        for (String line : text.split("\n")) {
            if (!line.trim().startsWith("-----")) {
                body.append(line.trim());
            }
        }
        return Base64.decode(body.toString(), Base64.DEFAULT);
    }
}

package pki.core.crypto.key;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A decrypted key pair as returned by CertCrypto.loadKey. The public half is derived from the
 * private key, so it always matches.
 */
public class KeyHolder {
    public final PrivateKey privateKey;
    public final PublicKey publicKey;

    public KeyHolder(PrivateKey privateKey, PublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }
}

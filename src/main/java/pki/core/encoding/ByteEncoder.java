package pki.core.encoding;

import android.util.Base64;

/**
 * Text form of binary values such as signatures: standard Base64 on one line, without line
 * breaks.
 */
public class ByteEncoder {

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}

package com.rensavia.rensavia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** The request rules every server call rests on: the field checksum and the AES of the body. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LearnerUtilsTest {

    private static String hex(String algorithm, String text) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    @Test
    public void checksumIsMd5OfTheFieldsInAppendOrderAndTheTxidKey() throws Exception {
        LearnerUtils utils = new LearnerUtils();
        utils.appendToBuffer("token");
        utils.appendToBuffer(null);
        utils.addField("uuid-1");
        String expected = hex("MD5", "tokenuuid-1" + hex("SHA-256", "login").substring(0, 32));
        assertEquals(expected, utils.computeChecksum("login"));

        LearnerUtils swapped = new LearnerUtils();
        swapped.appendToBuffer("uuid-1");
        swapped.appendToBuffer("token");
        assertNotEquals(expected, swapped.computeChecksum("login"));
    }

    @Test
    public void aesRoundTripsWithTheSameTxidOnly() throws Exception {
        String body = "{\"account\":\"someone\",\"pwd\":\"秘密\"}";
        String sealed = LearnerUtils.encryptAes(body, "login");
        assertNotEquals(body, sealed);
        assertEquals(body, LearnerUtils.decryptAes(sealed, "login"));
        try {
            assertNotEquals(body, LearnerUtils.decryptAes(sealed, "register"));
        } catch (Exception expected) {
            // a wrong key usually fails the padding check
        }
        assertEquals(LearnerUtils.encryptAes(body, "login"), sealed);
    }
}

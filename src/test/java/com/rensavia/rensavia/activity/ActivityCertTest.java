package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.rensavia.rensavia.UserActions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * Settings' 憑證管理: ActivityCert runs CapitalCert.initCert with its own fixed login, whose
 * password is a placeholder ("YOUR_PASSWORD") that the stand-in's certificate service refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityCertTest extends UserActions {

    @Before
    public void logIn() throws Exception {
        login(ADMIN, ADMIN_PASSWORD);
    }

    @Test
    public void theCertificateServiceRefusesItsPlaceholderPasswordAndNoCertificateIsMade() {
        ActivityCert activity = open(ActivityCert.class, new Intent());
        waitFor("the certificate service's answer", () -> !ShadowLog.getLogsForTag("kf? (Cert)").isEmpty());
        String answer = ShadowLog.getLogsForTag("kf? (Cert)").get(0).msg;
        assertTrue(answer, answer.matches("certError: A123456789 , 100 , \"身分證字號或密碼錯誤.*\""));
        assertFalse(new File(new File(activity.getFilesDir(), "TestCert"), "A123456789.key").exists());
    }
}

package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.UserActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Account login (ActivityLogin, LoginView mode 2) and the result codes ApiResponseParser.login takes. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest extends UserActions {

    @Test
    public void result0StoresTheSessionAndOpensTheDisclaimer() {
        login("admin", "admin1234");
        awaitStarted(ActivityDuty.class);
        SharedPreferences prefs = AppApplication.preferences;
        assertFalse(prefs.getString("member_token", "").isEmpty());
        assertEquals("member", prefs.getString("member_type", ""));
        assertEquals("管理員", prefs.getString("member_name", ""));
        assertEquals("admin", prefs.getString("member_account", ""));
        assertTrue(prefs.getBoolean("is_member_login", false));
        assertFalse(prefs.getBoolean("is_dplayer_login", true));
    }

    @Test
    public void result903AsksForThePhoneCheck() {
        String account = register()[0];
        login(account, PASSWORD);
        Dialog dialog = awaitDialog("請完成手機驗證 !");
        assertFalse(AppApplication.preferences.getString("member_token", "").isEmpty());
        tap(dialog, "確定");
        assertFalse(awaitStarted(ActivityPhoneCert.class).getBooleanExtra("Lock_OTP", true));
    }

    @Test
    public void result999LeadsToThePurchase() {
        String account = registerVerified();
        // a membership that ended yesterday
        StandInServer.grantMembership(account, -1);
        login(account, PASSWORD);
        // the stand-in's verifyVersion is the app's 1.24.0: the Play purchase screen, not XFlash
        Dialog dialog = awaitDialog("會員資格已到期，請續訂後繼續使用");
        assertEquals("0", AppApplication.preferences.getString("member_status", ""));
        tap(dialog, "確定");
        awaitStarted(ActivityPurchasing.class);
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndAnEmptyFieldIsRefused() {
        ActivityLogin screen = login("admin", "not-the-password");
        awaitDialog("帳號或密碼錯誤");
        assertEquals("", AppApplication.preferences.getString("member_token", ""));

        login("admin", "   ");
        awaitDialog("請輸入帳號及密碼");
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}

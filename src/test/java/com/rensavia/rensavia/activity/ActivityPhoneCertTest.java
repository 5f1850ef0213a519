package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.UserActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The phone check after registering: the code sent, a changed number, the verified login. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPhoneCertTest extends UserActions {

    @Test
    public void theCodeSentWithTheRegistrationVerifiesThePhoneForTheLogin() {
        String account = register()[0];
        // opened as ActivityRegister opens it: the code is on its way, so sending again waits
        ActivityPhoneCert screen = open(ActivityPhoneCert.class, new Intent());
        assertTrue(label(screen).startsWith("發送驗證碼("));
        type(screen, "請輸入您的驗證碼", StandInServer.lastOtp(account));
        tap(screen, "提交驗證碼");
        tap(awaitDialog("簡訊驗證成功！"), "確定");
        assertTrue(screen.isFinishing());

        login(account, PASSWORD);
        awaitStarted(ActivityDuty.class);
    }

    @Test
    public void aNewNumberIsSetBeforeItsCodeIsSent() {
        String account = register()[0];
        String mobile = newIdentity()[1];
        // opened as the login's result 903 opens it
        ActivityPhoneCert screen = open(ActivityPhoneCert.class, new Intent().putExtra("Lock_OTP", false));
        type(screen, "請輸入您的手機", mobile);
        tap(screen, "發送驗證碼");
        waitFor("the countdown of the code sent", () -> label(screen).startsWith("發送驗證碼("));
        assertEquals(mobile, AppApplication.preferences.getString("member_phone", ""));

        type(screen, "請輸入您的驗證碼", StandInServer.lastOtp(account));
        tap(screen, "提交驗證碼");
        awaitDialog("簡訊驗證成功！");
    }

    /** The send button's label, which counts down while a code is on its way. */
    private static String label(ActivityPhoneCert screen) {
        for (String text : texts(screen.getWindow().getDecorView())) if (text.startsWith("發送驗證碼")) return text;
        return "";
    }
}

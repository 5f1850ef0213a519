package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.UserActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Register: the account is checked, then registered, and the phone check opens with its code sent. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRegisterTest extends UserActions {

    @Test
    public void checksAndRegistersTheAccount() throws Exception {
        String[] id = newIdentity();
        ActivityRegister screen = open(ActivityRegister.class, new Intent());
        type(screen, "請輸入有效email信箱", id[0]);
        tap(screen, "驗證");
        awaitDialog("您可使用此名稱作為會員帳號");

        type(screen, "請輸入您的密碼", PASSWORD);
        type(screen, "請輸入您的密碼", PASSWORD);
        type(screen, "請輸入您的手機號碼", id[1]);
        tap(screen, "下一步");
        awaitStarted(ActivityPhoneCert.class);
        assertFalse(AppApplication.preferences.getString("member_token", "").isEmpty());
        assertEquals(id[1], AppApplication.preferences.getString("member_phone", ""));
        assertNotNull(StandInServer.lastOtp(id[0]));
    }
}

package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.UserActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Change of password for a logged-in member; the next login takes the new one. */
@RunWith(RobolectricTestRunner.class)
public class ActivityChangePwdTest extends UserActions {

    @Test
    public void theNewPasswordIsTheOneThatLogsIn() throws Exception {
        String account = registerVerified();
        login(account, PASSWORD);
        awaitStarted(ActivityDuty.class);

        ActivityChangePwd screen = open(ActivityChangePwd.class, new Intent());
        type(screen, "請輸入您的新密碼", "xyz98765");
        type(screen, "請再次輸入您的新密碼", "xyz98765");
        tap(screen, "確定");
        tap(awaitDialog("密碼修改完成 !"), "確定");
        awaitStarted(ActivityHomePage.class);
        assertEquals("xyz98765", AppApplication.preferences.getString("member_password", ""));

        login(account, PASSWORD);
        awaitDialog("帳號或密碼錯誤");
        login(account, "xyz98765");
        awaitStarted(ActivityDuty.class);
    }
}

package com.rensavia.rensavia.activity;

import android.content.Intent;

import com.rensavia.rensavia.UserActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Forgotten password: the new password is mailed, and the login with it asks for a new one. */
@RunWith(RobolectricTestRunner.class)
public class ActivityForgetPwdTest extends UserActions {

    @Test
    public void theMailedPasswordLogsInToTheChangeOfPassword() throws Exception {
        String account = registerVerified();
        ActivityForgetPwd screen = open(ActivityForgetPwd.class, new Intent());
        type(screen, "請輸入您註冊的電子信箱", account);
        tap(screen, "確定");
        awaitDialog("新密碼已寄至您的電子信箱 !");

        Matcher mailed = Pattern.compile("新密碼：(\\w+)").matcher(StandInServer.lastMail(account));
        mailed.find();
        login(account, mailed.group(1));
        awaitStarted(ActivityChangePwd.class);
    }
}

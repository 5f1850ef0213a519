package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.UserActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DreamPlayer login: ActivityDPLogin, LoginView mode 1. */
@RunWith(RobolectricTestRunner.class)
public class ActivityDPLoginTest extends UserActions {

    @Test
    public void logsInAsADreamPlayer() throws Exception {
        ActivityDPLogin screen = open(ActivityDPLogin.class, new Intent());
        type(screen, "請輸入帳號", "admin");
        type(screen, "請輸入密碼", "admin1234");
        tap(screen, "DreamPlayer登入");
        awaitStarted(ActivityDuty.class);
        SharedPreferences prefs = AppApplication.preferences;
        assertEquals("dplayer", prefs.getString("member_type", ""));
        assertTrue(prefs.getBoolean("is_dplayer_login", false));
        assertFalse(prefs.getBoolean("is_member_login", true));
        assertFalse(prefs.getString("member_token", "").isEmpty());
    }
}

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

/** The startup check: ActivityLoading's version and member checks, then the route they decide. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLoadingTest extends UserActions {

    @Test
    public void anUnpaidAccountLandsOnTheLoginScreen() {
        // AppApplication.onCreate's loaders run against the stand-in: the battery values come in
        waitFor("the battery loader", () -> AppApplication.socketMap.get("2330") != null);
        login(registerVerified(), PASSWORD);
        awaitStarted(ActivityDuty.class);
        assertEquals("0", AppApplication.preferences.getString("member_status", ""));

        open(ActivityLoading.class, new Intent());
        awaitStarted(ActivityMain.class);
        assertTrue(AppApplication.preferences.getString("member_token", "").isEmpty());
        open(ActivityMain.class, new Intent());
        awaitStarted(ActivityLogin.class);
    }

    @Test
    public void aPaidMemberGoesToTheHomePage() {
        String account = registerVerified();
        StandInServer.grantMembership(account, 30);
        login(account, PASSWORD);
        Intent duty = awaitStarted(ActivityDuty.class);
        tap(open(ActivityDuty.class, duty), "同意");
        awaitStarted(ActivityHomePage.class);

        open(ActivityLoading.class, new Intent());
        awaitStarted(ActivityHomePage.class);
    }
}

package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.UserActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Job 32: the member centre shows the balance and point history the stand-in keeps. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMemberCenterTest extends UserActions {

    @Test
    public void theBalanceAndHistoryComeFromTheStandInAndTopUpLeadsToThePurchase() {
        String account = registerVerified();
        StandInServer.grantPoints(account, 30);
        login(account, PASSWORD);
        waitFor("the session", () -> AppApplication.preferences.getBoolean("is_member_login", false));
        ActivityMemberCenter screen = open(ActivityMemberCenter.class, new Intent());
        View root = screen.getWindow().getDecorView();
        waitFor("the balance", () -> String.join("", texts(root)).contains("您目前還有金幣"));
        assertTrue(String.join("", texts(root)).contains(" 30枚"));
        waitFor("the history", () -> texts(root).contains("系統贈點"));

        tap(screen, "儲值");
        awaitStarted(ActivityPurchasing.class);
    }
}

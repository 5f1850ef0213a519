package com.rensavia.rensavia.activity;

import static com.rensavia.rensavia.UserActions.awaitDialog;
import static com.rensavia.rensavia.UserActions.open;
import static com.rensavia.rensavia.UserActions.tap;
import static com.rensavia.rensavia.UserActions.texts;
import static com.rensavia.rensavia.UserActions.waitFor;

import android.content.Intent;
import android.view.View;

import com.rensavia.rensavia.AppHost;
import com.rensavia.rensavia.MemberLogin;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The pool log as the pools tab opens it: the day's long and short pools from the school REST
 * (getPoolFilter.do, getPoolEmptyFilter.do), and a stock's touch log from the cloud topics.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityPoolLogTest {

    @BeforeClass
    public static void startServers() {
        standin.StandInServer.start();
    }

    @Test
    public void theDaysPoolsAndAStocksTouchLog() throws Exception {
        AppHost.installProviders(RuntimeEnvironment.getApplication());
        MemberLogin.asAdmin();
        ActivityPoolLog log = open(ActivityPoolLog.class, new Intent());
        View screen = log.getWindow().getDecorView();
        // at the stand-in's close 聯發科 and 元大台灣50 are in the long pools, 鴻海 in the short ones
        waitFor("the long pools", () -> texts(screen).contains("聯發科2454") && texts(screen).contains("元大台灣500050"));
        tap(log, "空方");
        waitFor("the short pools", () -> texts(screen).contains("鴻海2317") && !texts(screen).contains("聯發科2454"));

        tap(log, "日誌");
        waitFor("鴻海's touch log", () -> texts(awaitDialog("鴻海2317觸及紀錄").getWindow().getDecorView()).size() > 1);
    }
}

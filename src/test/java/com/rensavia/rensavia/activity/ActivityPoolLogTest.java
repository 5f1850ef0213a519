package com.rensavia.rensavia.activity;

import android.content.Intent;
import android.view.View;

import com.rensavia.rensavia.UserActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The pool log as the pools tab opens it: the day's long and short pools from the school REST
 * (getPoolFilter.do, getPoolEmptyFilter.do), and a stock's touch log from the cloud topics.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityPoolLogTest extends UserActions {

    @Test
    public void theDaysPoolsAndAStocksTouchLog() throws Exception {
        login(ADMIN, ADMIN_PASSWORD);
        ActivityPoolLog log = open(ActivityPoolLog.class, new Intent());
        View screen = log.getWindow().getDecorView();
        // at the stand-in's close 台積電, 聯發科 and 元大台灣50 are in the long pools (the rows on screen: two of them), 鴻海 in the short ones
        List<String> longs = List.of("台積電2330", "聯發科2454", "元大台灣500050");
        waitFor("the long pools", () -> texts(screen).stream().filter(longs::contains).count() >= 2 && !texts(screen).contains("鴻海2317"));
        tap(log, "空方");
        waitFor("the short pools", () -> texts(screen).contains("鴻海2317") && !texts(screen).contains("聯發科2454"));

        tap(log, "日誌");
        waitFor("鴻海's touch log", () -> texts(awaitDialog("鴻海2317觸及紀錄").getWindow().getDecorView()).size() > 1);
    }
}

package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.UserActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 33: the web screens on the stand-in's pages (ActivityWeb GET and POST, the broker's, the tutorial). */
@RunWith(RobolectricTestRunner.class)
public class ActivityWebTest extends UserActions {

    @Test
    public void aPageIsLoadedAndAFormPostedAsTheCallersAsk() {
        String terms = RuntimeEnvironment.getApplication().getString(R.string.consent2_url);
        shows(open(ActivityWeb.class, new Intent().putExtra("title_string", "使用者條款").putExtra("url_string", terms)),
                "本服務提供之資訊僅供參考");
        // check_login posts the encrypted order form; with no session the stand-in knows no member
        String xflash = RuntimeEnvironment.getApplication().getString(R.string.xflash_url);
        shows(open(ActivityWeb.class, new Intent().putExtra("url_string", xflash).putExtra("item_id", "B102").putExtra("check_login", true)),
                "查無此會員，請重新登入。");
        // the broker's agreement page, posted with the first commit's placeholder token
        shows(open(ActivityCapitalWeb.class, new Intent().putExtra("title_string", "電子簽署")
                .putExtra("url_string", "https://sign-test.example/SignAgreeWebAPI/SignAgreeWebAPI.aspx")), "登入逾時或身分驗證失敗");
    }

    @Test
    public void theTutorialRowsOpenTheirPagesAndTheSitesTutorialLoads() {
        ActivityTutorial menu = open(ActivityTutorial.class, new Intent());
        tap(menu, "K棒教學");
        Intent page = awaitStarted(ActivityWeb.class);
        assertEquals("K棒教學", page.getStringExtra("title_string"));
        assertEquals(menu.getString(R.string.tutorial_url) + "learn_08.html", page.getStringExtra("url_string"));
        shows(open(ActivityWeb.class, page), "紅K代表收盤高於開盤");
        shows(open(ActivityWebTutorial.class, new Intent()), "進出場操作教學");
    }

    private static void shows(Activity screen, String text) {
        waitFor("the page saying " + text, () -> String.join("", texts(screen.getWindow().getDecorView())).contains(text));
    }
}

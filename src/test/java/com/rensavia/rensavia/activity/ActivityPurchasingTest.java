package com.rensavia.rensavia.activity;

import static com.rensavia.rensavia.UserActions.awaitStarted;
import static com.rensavia.rensavia.UserActions.login;
import static com.rensavia.rensavia.UserActions.open;
import static com.rensavia.rensavia.UserActions.tap;
import static com.rensavia.rensavia.UserActions.texts;
import static com.rensavia.rensavia.UserActions.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.AppHost;
import com.rensavia.rensavia.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Job 30: the Play purchase screen lists the stand-in's products (api_get_iap). */
@RunWith(RobolectricTestRunner.class)
public class ActivityPurchasingTest {

    @BeforeClass
    public static void startServers() {
        StandInServer.start();
    }

    @Before
    public void startApp() throws Exception {
        AppHost.installProviders(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aNonMemberGetsTheSubscriptionsOnlyAndTheConsentLinkOpensItsPage() {
        login("admin", "admin1234");
        waitFor("the session", () -> AppApplication.preferences.getBoolean("is_member_login", false));
        ActivityPurchasing screen = open(ActivityPurchasing.class, new Intent());
        View root = screen.getWindow().getDecorView();
        waitFor("the product list", () -> texts(root).contains("NT$990 訂閱"));
        assertFalse("the points are for members", texts(root).contains("NT$150 金幣"));
        assertEquals(View.GONE, ((View) screen.findViewById(R.id.program_btn_point).getParent()).getVisibility());

        tap(screen, "隱私權政策");
        Intent page = awaitStarted(ActivityWeb.class);
        assertEquals("隱私權政策", page.getStringExtra("title_string"));
        assertEquals(screen.getString(R.string.consent1_url), page.getStringExtra("url_string"));
    }
}

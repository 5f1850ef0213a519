package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.UserActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 30: the Play purchase screen lists the stand-in's products (api_get_iap). */
@RunWith(RobolectricTestRunner.class)
public class ActivityPurchasingTest extends UserActions {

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

package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.UserActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 31: a zone code on ActivityXFlashCode, and the stand-in's xflash page answering the order. */
@RunWith(RobolectricTestRunner.class)
public class ActivityXFlashTest extends UserActions {

    @Test
    public void anEmptyCodeIsRefusedAndAnEnteredOneIsAnsweredAsAnUnpaidOrder() throws Exception {
        login("admin", "admin1234");
        waitFor("the session", () -> AppApplication.preferences.getBoolean("is_member_login", false));
        ActivityXFlash plans = open(ActivityXFlash.class, new Intent());
        assertFalse("renewal is for members", texts(plans.getWindow().getDecorView()).contains("App續訂"));
        tap(plans, "鉅亨專區");
        ActivityXFlashCode code = open(ActivityXFlashCode.class, awaitStarted(ActivityXFlashCode.class));

        tap(code, "送出");
        tap(awaitDialog("請輸入代碼"), "確定");
        assertNull(shadowOf(code).getNextStartedActivity());

        type(code, "輸入代碼", "B102");
        // the send button takes one tap in one and a half seconds
        Thread.sleep(1600);
        tap(code, "送出");
        Intent order = awaitStarted(ActivityXFlashWeb.class);
        assertEquals("B102", order.getStringExtra("item_id"));
        assertTrue(code.isFinishing());
        ActivityXFlashWeb page = open(ActivityXFlashWeb.class, order);
        waitFor("the stand-in's answer", () -> String.join("", texts(page.getWindow().getDecorView()))
                .contains("訂單 B102（A01）：此付款方式目前無法使用，未扣款，會員資格未變更。"));
    }
}

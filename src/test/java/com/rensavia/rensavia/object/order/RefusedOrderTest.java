package com.rensavia.rensavia.object.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.activity.ActivityOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Signed orders that the stand-in gateway refuses: the user sees the gateway's reason. */
@RunWith(RobolectricTestRunner.class)
public class RefusedOrderTest extends UserActions {

    @Test
    public void aSaleBeyondTheHoldingsAndAnOddLotOfAThousandSharesAreRefused() throws Exception {
        ActivityOrder activity = OrderScreen.open();
        OrderScreen.logIn(activity);
        OrderScreen.order(activity, "賣出", "999");
        OrderScreen.openCertificate();
        waitFor("the refusal", () -> dialogText("庫存不足，可賣出 \\d+ 股") != null);
        tap(dialog(dialogText("庫存不足，可賣出 \\d+ 股")), "確定");

        // 零股 counts shares: a thousand of them is a board lot
        OrderPanel panel = OrderScreen.panel(activity);
        tap(find(panel, "整股 ▾"));
        tap(ShadowDialog.getLatestDialog(), "零股");
        waitFor("the odd-lot unit", () -> "單位 1 股".equals(panel.trade.unitHint.getText().toString().split(" , ")[0]));
        run(1600);
        OrderScreen.order(activity, "買進", "1000");
        waitFor("the refusal", () -> dialogText("零股委託數量須小於 1000 股") != null);
        assertEquals(1, panel.lotSize);
        assertNotNull(dialog("零股委託數量須小於 1000 股"));
    }
}

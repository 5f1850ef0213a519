package com.rensavia.rensavia.object.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;

import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.activity.ActivityOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The broker login in the order screen's dialog (PluginLoginDialog), against the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest extends UserActions {

    @Test
    public void aWrongPasswordIsRefusedWithTheGatewaysMessageAndTheRightOneShowsTheAccount() throws Exception {
        ActivityOrder activity = OrderScreen.open();
        OrderScreen.logIn(activity, OrderScreen.ID, "capital000");
        waitFor("the gateway's refusal", () -> dialogText("身分證字號或密碼錯誤（錯誤 \\d 次）") != null);
        String refusal = dialogText("身分證字號或密碼錯誤（錯誤 \\d 次）");
        assertEquals("", OrderScreen.orderView(activity).accountDropdown.getText().toString());
        tap(dialog(refusal), "確定");
        // the login button takes one tap in 1.5 s
        run(1500);

        // the login box stays open for another try
        Dialog login = dialog("帳   戶   登   入");
        assertNotNull(login);
        type(login, "請輸入密碼", OrderScreen.PASSWORD);
        tap(login, "登入");
        waitFor("the account", () -> OrderScreen.ACCOUNT.equals(OrderScreen.orderView(activity).accountDropdown.getText().toString()));
        assertFalse(login.isShowing());
    }
}

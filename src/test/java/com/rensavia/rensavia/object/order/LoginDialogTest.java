package com.rensavia.rensavia.object.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;

import com.rensavia.rensavia.AppHost;
import com.rensavia.rensavia.MemberLogin;
import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.activity.ActivityOrder;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The broker login in the order screen's dialog (PluginLoginDialog), against the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

    @BeforeClass
    public static void startServers() {
        standin.StandInServer.start();
    }

    @Before
    public void installProviders() throws Exception {
        AppHost.installProviders(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheGatewaysMessageAndTheRightOneShowsTheAccount() throws Exception {
        ActivityOrder activity = OrderScreen.open();
        OrderScreen.logIn(activity, OrderScreen.ID, "capital000");
        UserActions.waitFor("the gateway's refusal", () -> OrderScreen.dialogText("身分證字號或密碼錯誤（錯誤 \\d 次）") != null);
        String refusal = OrderScreen.dialogText("身分證字號或密碼錯誤（錯誤 \\d 次）");
        assertEquals("", OrderScreen.orderView(activity).accountDropdown.getText().toString());
        UserActions.tap(UserActions.dialog(refusal), "確定");
        // the login button takes one tap in 1.5 s
        MemberLogin.run(1500);

        // the login box stays open for another try
        Dialog login = UserActions.dialog("帳   戶   登   入");
        assertNotNull(login);
        OrderScreen.type(login, "請輸入密碼", OrderScreen.PASSWORD);
        UserActions.tap(login, "登入");
        UserActions.waitFor("the account", () -> OrderScreen.ACCOUNT.equals(OrderScreen.orderView(activity).accountDropdown.getText().toString()));
        assertFalse(login.isShowing());
    }
}

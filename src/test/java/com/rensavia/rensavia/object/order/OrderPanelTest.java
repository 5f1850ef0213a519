package com.rensavia.rensavia.object.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.rensavia.rensavia.AppHost;
import com.rensavia.rensavia.MemberLogin;
import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.activity.ActivityOrder;
import com.rensavia.rensavia.domain.ItemCapitalData;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Placing an order on OrderPanel and altering it in OrderDialog, signed by CapitalCert and sent to the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class OrderPanelTest {

    @BeforeClass
    public static void startServers() {
        standin.StandInServer.start();
    }

    @Before
    public void installProviders() throws Exception {
        AppHost.installProviders(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aLimitOrderWaitsInTheListAndAPriceAlterFillsIt() throws Exception {
        ActivityOrder activity = OrderScreen.open();
        OrderScreen.logIn(activity);
        View root = activity.getWindow().getDecorView();

        // a buy below the broker's last price waits
        OrderScreen.panel(activity).trade.priceInput.priceEdit.setText("880");
        OrderScreen.order(activity, "買進", "2");
        OrderScreen.openCertificate();
        OrderScreen.awaitAccepted("委託成功 買進 台積電 2000 股");
        OrderScreen.touch(activity, "委託");
        EntrustView orders = OrderScreen.find(root, EntrustView.class);
        UserActions.waitFor("the order in the list", () -> orders.replies != null && orders.replies.size() == 1);
        ItemCapitalData.ReplyData placed = orders.replies.get(0);
        assertEquals("B", placed.bs);
        assertEquals("880.00", placed.price);
        assertEquals("2000", placed.remainingQty);
        assertNotNull(MemberLogin.find(root, "餘2,000\n成0"));

        // its row's edit icon opens the alter dialog; 改價 to the limit up fills it at the last price
        OrderScreen.touch(MemberLogin.find(root, "\uFFFC"));
        UserActions.waitFor("the alter dialog", () -> orders.detailDialog.isShowing());
        OrderScreen.touch(MemberLogin.find(orders.detailDialog.getWindow().getDecorView(), "改價"));
        UserActions.waitFor("the dialog's quote", () -> orders.detailDialog.stockPrice != null);
        orders.detailDialog.priceInputView.priceEdit.setText("968");
        UserActions.tap(orders.detailDialog, "確認");
        UserActions.waitFor("the filled order", () -> orders.replies.size() == 1 && "0".equals(orders.replies.get(0).remainingQty));
        assertEquals("2", orders.replies.get(0).orderStatus);
        assertNotNull(MemberLogin.find(root, "餘0\n成2,000"));
    }
}

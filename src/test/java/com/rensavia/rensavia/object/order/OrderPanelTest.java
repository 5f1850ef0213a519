package com.rensavia.rensavia.object.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.activity.ActivityOrder;
import com.rensavia.rensavia.domain.ItemCapitalData;
import com.talrevex.starwave_meta.params.RFStockPrice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Placing an order on OrderPanel and altering it in OrderDialog, signed by CapitalCert and sent to the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class OrderPanelTest extends UserActions {

    @Test
    public void aLimitOrderWaitsInTheListAndAPriceAlterFillsIt() throws Exception {
        ActivityOrder activity = OrderScreen.open();
        OrderScreen.logIn(activity);

        // a buy below the broker's last price waits
        OrderScreen.panel(activity).trade.priceInput.priceEdit.setText("880");
        OrderScreen.order(activity, "買進", "2");
        OrderScreen.openCertificate();
        OrderScreen.awaitAccepted("委託成功 買進 台積電 2000 股");
        tap(activity, "委託");
        EntrustView orders = find(activity, EntrustView.class);
        waitFor("the order in the list", () -> orders.replies != null && orders.replies.size() == 1);
        ItemCapitalData.ReplyData placed = orders.replies.get(0);
        assertEquals("B", placed.bs);
        assertEquals("880.00", placed.price);
        assertEquals("2000", placed.remainingQty);
        assertNotNull(find(activity, "餘2,000\n成0"));

        // its row's edit icon opens the alter dialog; 改價 to the limit up fills it at the last price
        tap(find(activity, "\uFFFC"));
        waitFor("the alter dialog", () -> orders.detailDialog.isShowing());
        tap(find(orders.detailDialog, "改價"));
        waitFor("the dialog's quote", () -> orders.detailDialog.stockPrice != null);
        // its rows as the next quote comes: the live price under 目前價格, then the order's price and
        // the average of its fills
        RFStockPrice quote = orders.detailDialog.stockPrice;
        waitFor("the next quote", () -> orders.detailDialog.stockPrice != quote);
        run(500);
        assertTrue(String.join(" ", texts(orders.detailDialog)).matches(".*目前價格 \\d+\\.\\d{2} 委託價格 880\\.00 成交均價 .*"));
        orders.detailDialog.priceInputView.priceEdit.setText("968");
        // the typed price stays as later quotes come
        RFStockPrice typedAt = orders.detailDialog.stockPrice;
        waitFor("a later quote", () -> orders.detailDialog.stockPrice != typedAt);
        run(500);
        assertEquals("968", orders.detailDialog.priceInputView.priceEdit.getText().toString());
        tap(orders.detailDialog, "確認");
        waitFor("the filled order", () -> orders.replies.size() == 1 && "0".equals(orders.replies.get(0).remainingQty));
        assertEquals("2", orders.replies.get(0).orderStatus);
        assertNotNull(find(activity, "餘0\n成2,000"));
    }
}

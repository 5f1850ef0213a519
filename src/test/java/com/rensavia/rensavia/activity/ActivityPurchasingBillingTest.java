package com.rensavia.rensavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.View;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.UserActions;
import com.rensavia.rensavia.utils.billing.PlayBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;

/**
 * The unpaid path of the billing helper as ActivityPurchasing's buttons and the login's
 * InAppPurchaseManager drive it against the billing stand-in: nothing is bought, no receipt goes
 * to the server, and membership stays as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityPurchasingBillingTest extends UserActions {

    private static final String CANCELLED = "Unable to buy item (response: 1:User canceled)";

    @After
    public void forgetOwnedItems() {
        PlayBillingService.clearOwnedPurchases();
    }

    @Test
    public void aNonMembersSubscriptionEndsCancelledWithoutAReceipt() {
        ActivityPurchasing screen = signedIn("admin", "admin1234", "0");
        tap(screen, "NT$990 訂閱");
        tap(awaitDialog(CANCELLED), "確定");
        // a receipt accepted would have made a member and opened the home page
        assertEquals("0", AppApplication.preferences.getString("member_status", ""));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aMembersPointsEndCancelledAndASecondSubscriptionIsRefused() throws Exception {
        String account = registerVerified();
        StandInServer.grantMembership(account, 30);
        ActivityPurchasing screen = signedIn(account, PASSWORD, "1");
        // members open on the one-time items, with the coin count
        assertTrue(texts(screen.getWindow().getDecorView()).contains("150枚"));
        tap(screen, "NT$150 金幣");
        tap(awaitDialog(CANCELLED), "確定");

        screen.findViewById(R.id.program_btn_ticket).performClick();
        waitFor("the subscriptions", () -> texts(screen.getWindow().getDecorView()).contains("NT$990 訂閱"));
        // the buy buttons take one tap in two seconds
        Thread.sleep(2100);
        tap(screen, "NT$990 訂閱");
        awaitDialog("已訂閱商品");
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void anOwnedItemNotSignedForTheAppLeavesAnExpiredMemberToThePurchase() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(generator.generateKeyPair().getPrivate());
        String json = "{\"orderId\":\"GPA.9\",\"productId\":\"member_ticket_month\",\"purchaseState\":0,\"purchaseToken\":\"t9\"}";
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        PlayBillingService.addOwnedPurchase("subs", json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));

        String account = registerVerified();
        StandInServer.grantMembership(account, -1);
        login(account, PASSWORD);
        // InAppPurchaseManager's query fails the signature check, so nothing is sent as a receipt
        tap(awaitDialog("會員資格已到期，請續訂後繼續使用"), "確定");
        awaitStarted(ActivityPurchasing.class);

        login(account, PASSWORD);
        awaitDialog("會員資格已到期，請續訂後繼續使用");
    }

    /** Logs in, checks the membership the login stored, and opens the purchase screen on its list. */
    private static ActivityPurchasing signedIn(String account, String password, String memberStatus) {
        login(account, password);
        waitFor("the session", () -> AppApplication.preferences.getBoolean("is_member_login", false));
        assertEquals(memberStatus, AppApplication.preferences.getString("member_status", ""));
        ActivityPurchasing screen = open(ActivityPurchasing.class, new Intent());
        View root = screen.getWindow().getDecorView();
        waitFor("the product list", () -> texts(root).contains("1".equals(memberStatus) ? "NT$150 金幣" : "NT$990 訂閱"));
        // the screens the login opened are passed over
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // dropped
        }
        return screen;
    }
}

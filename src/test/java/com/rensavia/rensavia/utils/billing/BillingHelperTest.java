package com.rensavia.rensavia.utils.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.UserActions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The billing calls as ActivityPurchasing makes them, against the stand-in Play billing service.
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {

    private static final String GEM = "com.rensavia.gem_1";
    private static final String TICKET = "com.rensavia.ticket_1";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void forgetOwnedPurchases() {
        PlayBillingService.clearOwnedPurchases();
    }

    @Test
    public void unpaidSetupQueryAndPurchaseEndCancelledWithNothingOwned() throws Exception {
        BillingHelper helper = setUp(activity.getString(R.string.google_base64EncodedPublicKey));

        Object[] query = queryInventory(helper, true, Arrays.asList(GEM, TICKET));
        BillingResult result = (BillingResult) query[0];
        Inventory inv = (Inventory) query[1];
        assertTrue(result.isSuccess());
        assertTrue(inv.getAllPurchases().isEmpty());
        assertEquals("inapp", inv.getSkuDetails(GEM).getType());
        assertEquals("subs", inv.getSkuDetails(TICKET).getType());

        // buyInApp and buySubscription: request code 1108, the empty pending payload.
        List<Object[]> ends = new ArrayList<>();
        helper.launchPurchaseFlow(activity, GEM, 1108, (r, p) -> ends.add(new Object[]{r, p}), "");
        helper.launchSubscriptionPurchaseFlow(activity, TICKET, 1108, (r, p) -> ends.add(new Object[]{r, p}), "");
        assertEquals(2, ends.size());
        for (Object[] end : ends) {
            BillingResult r = (BillingResult) end[0];
            // A failure other than -1005: ActivityPurchasing clears the pending fields and shows it.
            assertTrue(r.isFailure());
            assertEquals(BillingService.RESULT_USER_CANCELED, r.getResponseCode());
            assertEquals("Unable to buy item (response: 1:User canceled)", r.getMessage());
            assertNull(end[1]);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(helper.handleActivityResult(1108, Activity.RESULT_OK, new Intent()));

        helper.dispose();
        assertFalse(helper.isSetupDone());
    }

    @Test
    public void anOwnedItemIsReportedOnlyWhenAddedByTheTestAndSignedForTheKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"" + GEM + "\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        PlayBillingService.addOwnedPurchase("inapp", json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));

        // The app's key does not verify the item: the query fails and gives no inventory.
        Object[] query = queryInventory(setUp(activity.getString(R.string.google_base64EncodedPublicKey)), false, null);
        assertEquals(BillingHelper.RESULT_VERIFICATION_FAILED, ((BillingResult) query[0]).getResponseCode());
        assertNull(query[1]);

        BillingHelper helper = setUp(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        Purchase purchase = ((Inventory) queryInventory(helper, false, null)[1]).getPurchase(GEM);
        assertTrue(purchase.isValid());
        assertEquals("GPA.1", purchase.getOrderId());
        assertTrue(purchase.getItemType() == "inapp");

        BillingResult[] consumed = new BillingResult[1];
        helper.consumeAsync(purchase, (p, r) -> consumed[0] = r);
        UserActions.waitFor("the consumption", () -> consumed[0] != null);
        assertTrue(consumed[0].isSuccess());
        assertTrue(((Inventory) queryInventory(helper, false, null)[1]).getAllPurchases().isEmpty());
    }

    private BillingHelper setUp(String publicKey) {
        BillingHelper helper = new BillingHelper(activity, publicKey);
        helper.enableDebugLogging(true);
        BillingResult[] setup = new BillingResult[1];
        helper.startSetup(r -> setup[0] = r);
        assertTrue(setup[0].isSuccess());
        assertTrue(helper.isSetupDone());
        return helper;
    }

    private static Object[] queryInventory(BillingHelper helper, boolean details, List<String> skus) throws Exception {
        Object[] query = new Object[2];
        helper.queryInventoryAsync(details, skus, (r, inv) -> {
            query[0] = r;
            query[1] = inv;
        });
        UserActions.waitFor("the inventory", () -> query[0] != null);
        return query;
    }
}

package com.rensavia.rensavia.object;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemInAppBilling;
import com.rensavia.rensavia.domain.result.ItemResultProgram;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.billing.BillingHelper;
import com.rensavia.rensavia.utils.billing.BillingResult;
import com.rensavia.rensavia.utils.billing.BillingService;
import com.rensavia.rensavia.utils.billing.Inventory;

import app.network.RequestParams;
import app.ui.DeviceUtils;

/**
 * Billing for the login flow: sets up a BillingHelper when created, reads the owned items, and
 * sends an earlier purchase's receipt to the server again.
 */
public class InAppPurchaseManager {

    private Context context;
    private BillingHelper iabHelper;

    public InAppPurchaseManager(Context context) {
        this.context = context;
        iabHelper = new BillingHelper(context, context.getString(R.string.google_base64EncodedPublicKey));
        iabHelper.startSetup(new BillingHelper.OnIabSetupListener() {
            public void onIabSetupFinished(BillingResult result) {
                // isSetupDone tells callers how the setup went; a failure is only logged here.
                if (result.isFailure()) {
                    Log.d("KF_IAB", "setup: " + result.getMessage());
                }
            }
        });
    }

    public BillingHelper getIabHelper() {
        return iabHelper;
    }

    public boolean isSetupDone() {
        return iabHelper.isSetupDone();
    }

    public void dispose() {
        iabHelper.dispose();
    }

    /**
     * Owned items only, without SKU details. A query that can't start because another billing
     * operation is running is reported to the listener as a failed query.
     */
    public void queryInventory(final BillingHelper.QueryInventoryFinishedListener listener) {
        try {
            iabHelper.queryInventoryAsync(false, null, new BillingHelper.OnInventoryListener() {
                public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
                    listener.onInventoryReceived(result, inv);
                }
            });
        } catch (BillingHelper.IabException e) {
            listener.onInventoryReceived(new BillingResult(BillingService.RESULT_ERROR, e.getMessage()), null);
        }
    }

    /**
     * Sends the receipt the way ActivityPurchasing does after a purchase (api_update_product_pay).
     * The listener gets the server's reply; with null the reply is not read.
     */
    public void purchase(String memberToken, String productId, String orderId, ItemInAppBilling billingData, RequestDispatcher.ResultListener listener) {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();

        RequestDispatcher requestDispatcher = new RequestDispatcher(context);
        String sTx = context.getString(R.string.api_update_product_pay);
        ItemResultProgram resultProgram = new ItemResultProgram();

        // Same buffer-then-checksum order as ActivityPurchasing.sendReceipt.
        LearnerUtils appUtil = new LearnerUtils();
        resultProgram.memberToken = appUtil.appendToBuffer(memberToken);
        resultProgram.productId = appUtil.appendToBuffer(productId);
        resultProgram.receiptData = appUtil.appendToBuffer(gson.toJson(billingData));
        resultProgram.transactionId = appUtil.appendToBuffer(orderId);
        resultProgram.deviceToken = appUtil.appendToBuffer(LearnerUtils.getFirebaseToken());
        resultProgram.deviceUUID = appUtil.appendToBuffer(DeviceUtils.getDeviceId(context));
        appUtil.appendToBuffer("A");
        resultProgram.checksum = appUtil.computeChecksum(sTx);

        RequestParams params = new RequestParams();
        params.add("data", LearnerUtils.encryptAes(gson.toJson(resultProgram), sTx));
        params.add("txid", sTx);

        requestDispatcher.setListener(listener);
        requestDispatcher.executeRequest(context.getString(R.string.server_domain), params, false, false);
    }
}

package com.rensavia.rensavia.utils.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's billing service for one screen. Queries and consumes run on a worker
 * thread and report on the main thread; a purchase ends in handleActivityResult. Only one of these
 * operations may run at a time. Every owned item the service reports must carry a signature that
 * verifies against the app's public key.
 */
public class BillingHelper {

    // The helper's own result codes, beside the service's 0..8.
    static final int RESULT_REMOTE_EXCEPTION = -1001;
    static final int RESULT_BAD_RESPONSE = -1002;
    static final int RESULT_VERIFICATION_FAILED = -1003;
    static final int RESULT_SEND_INTENT_FAILED = -1004;
    static final int RESULT_USER_CANCELLED = -1005;
    static final int RESULT_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int RESULT_MISSING_TOKEN = -1007;
    static final int RESULT_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    static final int RESULT_INVALID_CONSUMPTION = -1010;

    private static final String TAG = "BillingHelper";

    private final Context context;
    private final String base64PublicKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingService service;
    private boolean setupDone;
    private boolean subscriptionsSupported;
    private boolean debugLogging;

    private String asyncOperation;

    // The purchase flow waiting for its activity result.
    private int requestCode;
    private String purchaseItemType;
    private OnPurchaseListener purchaseListener;

    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        this.debugLogging = enable;
    }

    public boolean isSetupDone() {
        return this.setupDone;
    }

    /**
     * Connects to the billing service and checks that it supports one-time items; the listener
     * hears the outcome before this returns. Subscriptions are checked too, and their flows fail
     * later when they are not supported.
     */
    public void startSetup(OnIabSetupListener listener) {
        logDebug("Starting in-app billing setup.");
        // The original bound to Play's service here; the service that can be had is the stand-in.
        service = new PlayBillingService();
        String packageName = context.getPackageName();
        try {
            int response = service.isBillingSupported(packageName, BillingService.ITEM_TYPE_INAPP);
            if (response != BillingService.RESULT_OK) {
                listener.onIabSetupFinished(new BillingResult(response, "Error checking for billing support."));
                return;
            }
            subscriptionsSupported = service.isBillingSupported(packageName, BillingService.ITEM_TYPE_SUBS) == BillingService.RESULT_OK;
        } catch (RemoteException e) {
            listener.onIabSetupFinished(new BillingResult(RESULT_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
            return;
        }
        setupDone = true;
        logDebug("Setup done; subscriptions " + (subscriptionsSupported ? "supported." : "not supported."));
        listener.onIabSetupFinished(new BillingResult(BillingService.RESULT_OK, "Setup successful."));
    }

    /**
     * Stops reporting a pending purchase. The stand-in holds no connection, so there is nothing
     * to unbind.
     */
    public void dispose() {
        logDebug("Disposing.");
        setupDone = false;
        purchaseListener = null;
    }

    /**
     * Reads the owned items of both types and, when querySkuDetails is set, the details of the
     * given product ids. On failure the inventory passed on is null.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final OnInventoryListener listener) throws IabException {
        startAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                BillingResult result = new BillingResult(BillingService.RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreSkus);
                } catch (BillingException e) {
                    result = e.getResult();
                }
                final BillingResult finalResult = result;
                final Inventory finalInventory = inventory;
                mainHandler.post(new Runnable() {
                    public void run() {
                        endAsync();
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Uses up an owned one-time item so that it can be bought again. Subscriptions can't be
     * consumed.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeListener listener) throws IabException {
        startAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                BillingResult result = new BillingResult(BillingService.RESULT_OK, "Successful consume of sku " + purchase.getSku());
                try {
                    consume(purchase);
                } catch (BillingException e) {
                    result = e.getResult();
                }
                final BillingResult finalResult = result;
                mainHandler.post(new Runnable() {
                    public void run() {
                        endAsync();
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnPurchaseListener listener, String extraData) throws IabException {
        launchFlow(act, sku, BillingService.ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnPurchaseListener listener, String extraData) throws IabException {
        launchFlow(act, sku, BillingService.ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Asks the service for the purchase screen and starts it for a result under requestCode.
     * When the service refuses, the listener hears its response code at once.
     */
    private void launchFlow(Activity act, String sku, String itemType, int requestCode, OnPurchaseListener listener, String extraData) throws IabException {
        startAsync("launchPurchaseFlow");
        if (BillingService.ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
            endAsync();
            listener.onIabPurchaseFinished(new BillingResult(RESULT_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            return;
        }

        logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
        try {
            Bundle buyIntentBundle = service.getBuyIntent(context.getPackageName(), sku, itemType, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BillingService.RESULT_OK) {
                endAsync();
                listener.onIabPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BillingService.BUY_INTENT);
            this.requestCode = requestCode;
            this.purchaseItemType = itemType;
            this.purchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            endAsync();
            purchaseListener = null;
            listener.onIabPurchaseFinished(new BillingResult(RESULT_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            endAsync();
            listener.onIabPurchaseFinished(new BillingResult(RESULT_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the activity result of a purchase flow started here. Returns false, without touching
     * anything, for any other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != this.requestCode) {
            return false;
        }

        OnPurchaseListener listener = purchaseListener;
        purchaseListener = null;
        endAsync();

        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new BillingResult(RESULT_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new BillingResult(RESULT_BAD_RESPONSE, "Null data in purchase result"), null);
            return true;
        }

        int response = getResponseCode(data.getExtras());
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new BillingResult(RESULT_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
            return true;
        }
        if (response != BillingService.RESULT_OK) {
            listener.onIabPurchaseFinished(new BillingResult(response, "Problem purchasing item."), null);
            return true;
        }

        String purchaseData = data.getStringExtra(BillingService.PURCHASE_DATA);
        String dataSignature = data.getStringExtra(BillingService.DATA_SIGNATURE);
        if (purchaseData == null || dataSignature == null) {
            listener.onIabPurchaseFinished(new BillingResult(RESULT_BAD_RESPONSE, "Purchase data or signature missing."), null);
            return true;
        }

        Purchase purchase;
        try {
            purchase = new Purchase(purchaseItemType, purchaseData, dataSignature);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new BillingResult(RESULT_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        if (!verifyPurchase(purchaseData, dataSignature)) {
            listener.onIabPurchaseFinished(new BillingResult(RESULT_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
            return true;
        }

        logDebug("Purchase signature verified for sku " + purchase.getSku());
        listener.onIabPurchaseFinished(new BillingResult(BillingService.RESULT_OK, "Success"), purchase);
        return true;
    }

    Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws BillingException {
        Inventory inventory = new Inventory();
        queryPurchases(inventory, BillingService.ITEM_TYPE_INAPP);
        if (querySkuDetails) {
            querySkuDetails(inventory, BillingService.ITEM_TYPE_INAPP, moreSkus);
        }
        if (subscriptionsSupported) {
            queryPurchases(inventory, BillingService.ITEM_TYPE_SUBS);
            if (querySkuDetails) {
                querySkuDetails(inventory, BillingService.ITEM_TYPE_SUBS, moreSkus);
            }
        }
        return inventory;
    }

    /**
     * A single owned item whose signature does not verify fails the whole query.
     */
    private void queryPurchases(Inventory inventory, String itemType) throws BillingException {
        String continuationToken = null;
        do {
            Bundle owned;
            try {
                owned = service.getPurchases(context.getPackageName(), itemType, continuationToken);
            } catch (RemoteException e) {
                throw new BillingException(RESULT_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
            }

            int response = getResponseCode(owned);
            if (response != BillingService.RESULT_OK) {
                throw new BillingException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> dataList = owned.getStringArrayList(BillingService.PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(BillingService.SIGNATURE_LIST);
            if (dataList == null || signatureList == null) {
                throw new BillingException(RESULT_BAD_RESPONSE, "Owned items answer lacks its lists.");
            }

            for (int i = 0; i < dataList.size(); i++) {
                if (!verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    throw new BillingException(RESULT_VERIFICATION_FAILED, "Signature verification failed for an owned item.");
                }
                try {
                    inventory.addPurchase(new Purchase(itemType, dataList.get(i), signatureList.get(i)));
                } catch (JSONException e) {
                    throw new BillingException(RESULT_BAD_RESPONSE, "Failed to parse an owned item.", e);
                }
            }
            continuationToken = owned.getString(BillingService.CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
    }

    private void querySkuDetails(Inventory inventory, String itemType, List<String> skus) throws BillingException {
        if (skus == null || skus.isEmpty()) {
            return;
        }

        Bundle query = new Bundle();
        query.putStringArrayList(BillingService.ITEM_ID_LIST, new ArrayList<String>(skus));
        Bundle details;
        try {
            details = service.getSkuDetails(context.getPackageName(), itemType, query);
        } catch (RemoteException e) {
            throw new BillingException(RESULT_REMOTE_EXCEPTION, "Remote exception while querying SKU details.", e);
        }

        int response = getResponseCode(details);
        if (response != BillingService.RESULT_OK) {
            throw new BillingException(response, "Error refreshing inventory (querying prices of items).");
        }
        ArrayList<String> detailsList = details.getStringArrayList(BillingService.DETAILS_LIST);
        if (detailsList == null) {
            throw new BillingException(RESULT_BAD_RESPONSE, "SKU details answer lacks its list.");
        }
        for (String json : detailsList) {
            try {
                inventory.addSkuDetails(new SkuDetails(itemType, json));
            } catch (JSONException e) {
                throw new BillingException(RESULT_BAD_RESPONSE, "Failed to parse SKU details.", e);
            }
        }
    }

    void consume(Purchase purchase) throws BillingException {
        if (!BillingService.ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            throw new BillingException(RESULT_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        String token = purchase.getToken();
        if (TextUtils.isEmpty(token)) {
            throw new BillingException(RESULT_MISSING_TOKEN, "Can't consume " + purchase.getSku() + ". No token.");
        }

        int response;
        try {
            response = service.consumePurchase(context.getPackageName(), token);
        } catch (RemoteException e) {
            throw new BillingException(RESULT_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku(), e);
        }
        if (response != BillingService.RESULT_OK) {
            throw new BillingException(response, "Error consuming sku " + purchase.getSku());
        }
        logDebug("Successfully consumed sku: " + purchase.getSku());
    }

    /**
     * SHA1withRSA over the purchase JSON with the app's X.509 public key. A key or signature that
     * is missing or not Base64 does not verify.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Signature not verified: " + e);
            return false;
        }
    }

    /**
     * A bundle without a response code counts as OK. The code may come as an Integer or a Long.
     */
    private static int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get(BillingService.RESPONSE_CODE);
        if (code == null) {
            return BillingService.RESULT_OK;
        }
        return ((Number) code).intValue();
    }

    public static String getResponseDescription(int code) {
        String text;
        switch (code) {
            case 0: text = "OK"; break;
            case 1: text = "User canceled"; break;
            case 2: text = "Service unavailable"; break;
            case 3: text = "Billing unavailable"; break;
            case 4: text = "Item unavailable"; break;
            case 5: text = "Developer error"; break;
            case 6: text = "Error"; break;
            case 7: text = "Item already owned"; break;
            case 8: text = "Item not owned"; break;
            case RESULT_REMOTE_EXCEPTION: text = "Remote exception"; break;
            case RESULT_BAD_RESPONSE: text = "Bad response"; break;
            case RESULT_VERIFICATION_FAILED: text = "Purchase signature verification failed"; break;
            case RESULT_SEND_INTENT_FAILED: text = "Send intent failed"; break;
            case RESULT_USER_CANCELLED: text = "User cancelled"; break;
            case RESULT_UNKNOWN_PURCHASE_RESPONSE: text = "Unknown purchase response"; break;
            case RESULT_MISSING_TOKEN: text = "Missing token"; break;
            case RESULT_SUBSCRIPTIONS_NOT_AVAILABLE: text = "Subscriptions not available"; break;
            case RESULT_INVALID_CONSUMPTION: text = "Invalid consumption attempt"; break;
            default: text = "Unknown"; break;
        }
        return code + ":" + text;
    }

    private synchronized void startAsync(String operation) throws IabException {
        if (asyncOperation != null) {
            throw new IabException("Can't start " + operation + " because " + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private synchronized void endAsync() {
        logDebug("Ending async operation: " + asyncOperation);
        asyncOperation = null;
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    /**
     * Thrown when an operation is asked for while another is still running.
     */
    public static class IabException extends Exception {
        public IabException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface OnInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inv);
    }

    /**
     * The owned items only, as InAppPurchaseManager reads them.
     */
    public interface QueryInventoryFinishedListener {
        void onInventoryReceived(BillingResult result, Inventory inventory);
    }

    public interface OnPurchaseListener {
        void onIabPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface OnConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }
}

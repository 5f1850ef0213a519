/*
 * Stand-in for Google Play's in-app billing service (the IInAppBillingService that the app bound
 * to through "com.android.vending.billing.InAppBillingService.BIND"), which can't be had here.
 *
 * It answers UNPAID. Billing is supported for one-time items and subscriptions. SKU details come
 * back only for the product ids asked for, typed by the app's own split (ActivityPurchasing lists
 * ids containing "ticket" as subscriptions and all others as one-time items), so each id is known
 * under one type only. Nothing is owned. Every purchase flow ends as if the user backed out: the
 * buy intent is refused with USER_CANCELED and no purchase screen is shown. Nothing is granted by
 * any setting; only a test's own call to addOwnedPurchase makes it report an owned item, and
 * BillingHelper checks that item's signature against the app's public key like any other.
 */
package com.rensavia.rensavia.utils.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlayBillingService implements BillingService {

    // Owned items as {itemType, purchaseToken, purchase JSON, signature}, kept only for a test.
    private static final List<String[]> owned = new ArrayList<String[]>();

    /**
     * For tests only: reports an owned item of the given type from now on, until it is consumed
     * or clearOwnedPurchases is called.
     */
    public static synchronized void addOwnedPurchase(String itemType, String purchaseJson, String signature) throws JSONException {
        String token = new JSONObject(purchaseJson).optString("purchaseToken");
        owned.add(new String[]{itemType, token, purchaseJson, signature});
    }

    public static synchronized void clearOwnedPurchases() {
        owned.clear();
    }

    @Override
    public int isBillingSupported(String packageName, String itemType) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(String packageName, String itemType, Bundle skus) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus.getStringArrayList(ITEM_ID_LIST)) {
            if (sku.contains("ticket") == ITEM_TYPE_SUBS.equals(itemType)) {
                details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":" + JSONObject.quote(itemType) + "}");
            }
        }
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        answer.putStringArrayList(DETAILS_LIST, details);
        return answer;
    }

    @Override
    public Bundle getPurchases(String packageName, String itemType, String continuationToken) {
        ArrayList<String> dataList = new ArrayList<String>();
        ArrayList<String> signatureList = new ArrayList<String>();
        synchronized (PlayBillingService.class) {
            for (String[] item : owned) {
                if (item[0].equals(itemType)) {
                    dataList.add(item[2]);
                    signatureList.add(item[3]);
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        answer.putStringArrayList(PURCHASE_DATA_LIST, dataList);
        answer.putStringArrayList(SIGNATURE_LIST, signatureList);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(String packageName, String sku, String itemType, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_USER_CANCELED);
        return answer;
    }

    @Override
    public int consumePurchase(String packageName, String purchaseToken) {
        synchronized (PlayBillingService.class) {
            for (Iterator<String[]> it = owned.iterator(); it.hasNext(); ) {
                if (it.next()[1].equals(purchaseToken)) {
                    it.remove();
                    return RESULT_OK;
                }
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}

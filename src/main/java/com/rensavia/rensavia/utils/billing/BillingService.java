package com.rensavia.rensavia.utils.billing;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * What BillingHelper asks of Google Play's billing service. Every answer carries a response code;
 * the bundles carry it under RESPONSE_CODE next to the lists named below.
 */
public interface BillingService {

    String ITEM_TYPE_INAPP = "inapp";
    String ITEM_TYPE_SUBS = "subs";

    // Response codes of the service. BillingHelper's own codes are negative.
    int RESULT_OK = 0;
    int RESULT_USER_CANCELED = 1;
    int RESULT_ERROR = 6;
    int RESULT_ITEM_NOT_OWNED = 8;

    String RESPONSE_CODE = "RESPONSE_CODE";
    String ITEM_ID_LIST = "ITEM_ID_LIST";
    String DETAILS_LIST = "DETAILS_LIST";
    String BUY_INTENT = "BUY_INTENT";
    String PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    String SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    String CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    int isBillingSupported(String packageName, String itemType) throws RemoteException;

    /**
     * The product ids are asked under ITEM_ID_LIST; the answer lists one JSON text per known
     * product under DETAILS_LIST.
     */
    Bundle getSkuDetails(String packageName, String itemType, Bundle skus) throws RemoteException;

    /**
     * Owned items as parallel lists of purchase JSON and signature. A continuation token in the
     * answer means more items follow when asked again with it.
     */
    Bundle getPurchases(String packageName, String itemType, String continuationToken) throws RemoteException;

    /**
     * On success the answer holds a PendingIntent under BUY_INTENT for the purchase screen, which
     * reports back through the activity result.
     */
    Bundle getBuyIntent(String packageName, String sku, String itemType, String developerPayload) throws RemoteException;

    int consumePurchase(String packageName, String purchaseToken) throws RemoteException;
}

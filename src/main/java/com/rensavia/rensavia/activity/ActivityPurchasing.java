/*
 * Runs the product purchase screen: it fetches the product list from the server, shows it in a
 * list split into two tabs by whether the product ID contains "ticket", and drives the billing
 * helper through setup, inventory query, purchase and consume. A tapped product row finds its SKU
 * through the product ID stored as the button's tag, launches the matching purchase flow, and
 * hands a successful purchase to handlePurchase. handlePurchase then calls sendReceipt, which
 * posts the Base64-encoded receipt to the server. The server reply either marks the member as
 * subscribed and restarts the home screen, or consumes the in-app purchase so it can be bought
 * again. The "member_status" preference, read and written here, decides which tab is reachable and
 * whether a subscription may be bought.
 */
package com.rensavia.rensavia.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemInAppBilling;
import com.rensavia.rensavia.domain.ItemProduct;
import com.rensavia.rensavia.domain.result.ItemResultBase;
import com.rensavia.rensavia.domain.result.ItemResultMember;
import com.rensavia.rensavia.domain.result.ItemResultProgram;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.billing.BillingHelper;
import com.rensavia.rensavia.utils.billing.BillingResult;
import com.rensavia.rensavia.utils.billing.Inventory;
import com.rensavia.rensavia.utils.billing.Purchase;
import com.rensavia.rensavia.utils.billing.SkuDetails;

import app.network.RequestParams;
import app.ui.prefs.PreferenceKeys;
import app.ui.DeviceUtils;
import app.ui.DialogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity fields are filled in onCreate or by the server callbacks, so products, mainLayout and
 * the adapter stay null or hidden until productListCallback has run.
 */
public class ActivityPurchasing extends Activity {
    private Context context;
    private SharedPreferences prefs;
    private Dialog loadingDialog;
    private LinearLayout mainLayout;
    private RecyclerView productRecycler;
    private ViewPager viewPager;
    private LinearLayout pointLayout;
    private ImageView pointButton;
    private ImageView ticketButton;
    private TextView infoText;
    private TextView privacyButton;
    private TextView clauseButton;
    private List<LinearLayout> pageLayouts;
    /**
     * Server-supplied products in server order; getItemCount and onBindViewHolder filter this list
     * on the fly instead of keeping a per-tab copy.
     */
    private List<ItemProduct> products;

    private String logTag = "KF_IAB";
    /**
     * A new helper is created on every product tap, replacing any earlier one; consumePurchases,
     * onActivityResult and onDestroy all check it for null first.
     */
    BillingHelper iabHelper;
    /**
     * Passed as the payload argument to both purchase flows and reset to an empty string when a
     * purchase fails.
     */
    private String pendingPayload = "";
    private String pendingOrderId;

    private ProductAdapter productAdapter;
    /**
     * Cycled by list position for products that are neither gem product, so positions 0, 1, 2, 3
     * use indexes 0, 1, 2, 0.
     */
    private int[] ticketIcons = {R.mipmap.ico_ticket_o, R.mipmap.ico_ticket_p, R.mipmap.ico_ticket_g};
    /**
     * Either "inapp" (products without "ticket" in their ID) or "subs" (products with it); the
     * adapter's count and binding both filter on this value.
     */
    private String productType = "inapp";
    /**
     * select product button
     */
    private ThrottledClickListener buyClickListener = new ThrottledClickListener(2000) {
        // The 2000 ms throttle keeps a double tap from starting two setups. Each tap sets up
        // billing, queries the inventory for every listed product ID, and then acts only on the
        // SKU whose ID equals the tapped button's tag, which onBindViewHolder sets to the product
        // ID.
        @Override
        public void onDebouncedClick(View v) {
            // The public key string resource is handed to the billing helper, which is expected to
            // use it when verifying purchase signatures.
            String publicKey = context.getString(R.string.google_base64EncodedPublicKey);
            iabHelper = new BillingHelper(context, publicKey);

            iabHelper.enableDebugLogging(true);

            // Setup is asynchronous; everything after this point runs in the listener once setup
            // finishes.
            iabHelper.startSetup(new BillingHelper.OnIabSetupListener() {
                public void onIabSetupFinished(BillingResult result) {
                    if (result == null) {
                        return;
                    }

                    // Setup failure clears the pending payload and order ID and shows a fixed
                    // message in place of result.getMessage().
                    if (!result.isSuccess()) {
                        pendingPayload = "";
                        pendingOrderId = "";
                        (new DialogHelper()).showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, "此裝置尚未登入GooglePlay商店 !");
                        return;
                    }

                    try {
                        // The tap is ignored while the product list is empty or not yet loaded.
                        if (products == null || products.size() == 0) {
                            return;
                        }

                        final List<String> productList = new ArrayList<>();
                        for (ItemProduct product : products) {
                            productList.add(product.android_product_id);
                        }

                        // The first argument asks for SKU details as well as purchases, which the
                        // loop below needs for getSkuDetails and getType.
                        iabHelper.queryInventoryAsync(true, productList, new BillingHelper.OnInventoryListener() {
                            public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
                                if (result.isFailure()) {
                                    String message = result.getMessage();
                                    // Response code 6 swaps the helper's message for a fixed
                                    // account-verification message; any other failure code shows
                                    // the helper's own message.
                                    if (result.getResponseCode() == 6) {
                                        message = "請確認此Google帳戶已通過登入驗證。";
                                    }

                                    (new DialogHelper()).showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, message);
                                    return;
                                }

                                try {
                                    // Debug dump of the inventory; the empty catch keeps a logging
                                    // failure, such as a null inv, from reaching the null check
                                    // below.
                                    Log.d(logTag + "onQueryInventory", "1 = " + (new Gson()).toJson(inv.getAllPurchaseSkus()));
                                    Log.d(logTag + "onQueryInventory", "2 = " + (new Gson()).toJson(inv.getAllSkuDetails()));
                                    Log.d(logTag + "onQueryInventory", "3 = " + (new Gson()).toJson(inv.getAllSkus()));
                                    Log.d(logTag + "onQueryInventory", "4 = " + (new Gson()).toJson(inv.getAllPurchases()));
                                } catch (Exception e) {
                                }

                                if (inv == null) {
                                    return;
                                }

                                // Every queried SKU is checked, but only the one matching the
                                // tapped tag continues. With tag "com.rensavia.gem_5", the details
                                // for "com.rensavia.gem_1" are skipped.
                                for (final String sku : productList) {
                                    SkuDetails skuDetails = inv.getSkuDetails(sku);
                                    if (skuDetails == null || !skuDetails.getProductId().equals(v.getTag().toString())) {
                                        continue;
                                    }

                                    if ("inapp".equals(skuDetails.getType())) {
                                        // An in-app SKU that is still owned is consumed first and
                                        // bought again in the consume callback. buyInApp runs
                                        // there whatever the consume result is.
                                        if (inv.getAllPurchaseSkus().contains(sku)) {
                                            try {
                                                iabHelper.consumeAsync(inv.getPurchase(sku), new BillingHelper.OnConsumeListener() {
                                                    public void onConsumeFinished(Purchase purchase, BillingResult result) {
                                                        buyInApp(sku);
                                                    }
                                                });
                                            } catch (BillingHelper.IabException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            buyInApp(sku);
                                        }
                                    } else if ("subs".equals(skuDetails.getType())) {
                                        // A member whose status is "1" is stopped here with a
                                        // message instead of being sent into a second subscription
                                        // purchase.
                                        if ("1".equals(prefs.getString("member_status", ""))) {
                                            (new DialogHelper()).showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, "已訂閱商品");
                                            return;
                                        }

                                        buySubscription(sku);
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (iabHelper != null) {
                    }

                }
            });
        }
    };

    /**
     * select plan button
     */
    private ThrottledClickListener tabClickListener = new ThrottledClickListener(0) {
        // Sets the tab type and dims the other tab button to half alpha, then refreshes the list
        // so getItemCount and onBindViewHolder filter again. The throttle of 0 applies no delay.
        public void onDebouncedClick(View v) {
            if (pointButton == v) {
                productType = "inapp";
                ticketButton.setAlpha(0.5f);
                pointButton.setAlpha(1f);
                infoText.setText(context.getString(R.string.product_inapp_info));
            } else if (ticketButton == v) {
                productType = "subs";
                ticketButton.setAlpha(1f);
                pointButton.setAlpha(0.5f);
                infoText.setText(context.getString(R.string.product_sub_info));
            }

            // Members whose status is not "1" are forced back to "subs" even after tapping the
            // point tab. The tab alpha and info text still change, but the list stays on
            // subscription products.
            if (!"1".equals(prefs.getString("member_status", ""))) {
                productType = "subs";
            }

            if (productAdapter != null) {
                productAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * RequestDispatcher (receipt of a non-inapp purchase, marks the member as subscribed)
     */
    private RequestDispatcher.ResultListener inAppCallback = new RequestDispatcher.ResultListener() {
        // Server reply for a receipt sent by sendReceipt; this listener is used when the
        // purchase's item type does not match "inapp" in the check there.
        public void onSuccess(String result, RequestManager reqManager) {
            LearnerUtils.dismissDialogSafely(context, loadingDialog, true);
            ApiResponseParser responseParser = new ApiResponseParser(context, reqManager);
            // parseStatus is handed the same API string resource that sendReceipt used as its
            // txid.
            if (responseParser.parseStatus(result, context.getString(R.string.api_update_product_pay))) {
                // commit() writes synchronously, so the home screen started next already reads "1"
                // for member_status.
                prefs.edit().putString("member_status", "1").commit();

                // NEW_TASK together with CLEAR_TASK drops this screen and everything under it, so
                // Back cannot return to the purchase page.
                final Intent intent = new Intent(context, ActivityHomePage.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            } else {
                (new DialogHelper()).showConfirm(context, context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {
                    public void onPressed(Dialog alertDialog) {
                        final Intent intent = new Intent(context, ActivityMain.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                    }
                }, null, null, responseParser.getCached("message") + "\n請重新登入 !");
            }
        }
    };

    /**
     * RequestDispatcher (receipt of an inapp purchase, consumes it afterwards)
     */
    private RequestDispatcher.ResultListener subscriptionCallback = new RequestDispatcher.ResultListener() {
        // Server reply for an in-app receipt. On success the loading dialog is left open, and the
        // consume callback in consumePurchases dismisses it.
        public void onSuccess(String result, RequestManager reqManager) {
            ApiResponseParser responseParser = new ApiResponseParser(context, reqManager);
            if (responseParser.parseStatus(result, context.getString(R.string.api_update_product_pay))) {
                // Null means every owned non-subscription purchase in the inventory is consumed,
                // not only the one just bought.
                consumePurchases(null);
            } else {
                // On failure the dialog is dismissed here because no consume step follows. OK then
                // restarts the main screen as a fresh task.
                LearnerUtils.dismissDialogSafely(context, loadingDialog, true);
                (new DialogHelper()).showConfirm(context, context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {
                    public void onPressed(Dialog alertDialog) {
                        final Intent intent = new Intent(context, ActivityMain.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                    }
                }, null, null, responseParser.getCached("message") + "\n請重新登入 !");
            }
        }
    };

    /**
     * RequestDispatcher (product list)
     */
    private RequestDispatcher.ResultListener productListCallback = new RequestDispatcher.ResultListener() {
        // Parses the product list. An empty or null list shows the server's message and closes the
        // screen on OK, so the main layout stays hidden.
        public void onSuccess(String result, RequestManager reqManager) {
            ApiResponseParser responseParser = new ApiResponseParser(context, reqManager);
            products = responseParser.parseProducts(result, context.getString(R.string.api_get_iap));
            if (products == null || products.size() <= 0) {
                (new DialogHelper()).showConfirm(context, context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {
                    public void onPressed(Dialog alertDialog) {
                        finish();
                    }
                }, null, null, responseParser.getCached("message"));
                return;
            }

            // The main layout was hidden in onCreate; it only becomes visible once there are
            // products to show.
            mainLayout.setVisibility(View.VISIBLE);
            setupProductView();

            // Non-members only see subscription products: the row holding the point tab button is
            // hidden and the info text switches to the subscription text.
            if (!"1".equals(prefs.getString("member_status", ""))) {
                productType = "subs";
                ((LinearLayout) pointButton.getParent()).setVisibility(View.GONE);
                infoText.setText(context.getString(R.string.product_sub_info));
            }

            // The adapter is created only after products is set, because getItemCount iterates
            // products with no null check.
            productAdapter = new ProductAdapter();
            productRecycler.setAdapter(productAdapter);
        }
    };

    /**
     * load products
     */
    private void loadProducts() {
        // Requests the product list. The member data carries the device token, the device ID and a
        // checksum, is serialised with Gson, encrypted with the API string as the second argument,
        // and posted with that string as "txid".
        RequestDispatcher requestDispatcher = new RequestDispatcher(context);
        String sToken = context.getString(R.string.api_get_iap);
        ItemResultBase memberData = new ItemResultMember();

        LearnerUtils appUtil = new LearnerUtils();
        // Keep these calls in order: the checksum is taken last, after the trailing "A", on the
        // same LearnerUtils instance that received each value.
        memberData.deviceToken = appUtil.appendToBuffer(LearnerUtils.getFirebaseToken());
        memberData.deviceUUID = appUtil.appendToBuffer(DeviceUtils.getDeviceId(context));
        appUtil.appendToBuffer("A");
        memberData.checksum = appUtil.computeChecksum(sToken);

        RequestParams params = new RequestParams();
        params.add("data", LearnerUtils.encryptAes((new Gson()).toJson(memberData), sToken));
        params.add("txid", sToken);

        requestDispatcher.setListener(productListCallback);
        // The reply arrives in productListCallback, which also fills the screen.
        requestDispatcher.executeRequest(context.getString(R.string.server_domain), params, true, false);
    }

    /**
     * send payload to server
     */
    private void sendReceipt(String sToken, Purchase purchase, ItemInAppBilling billingData) {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();

        RequestDispatcher requestDispatcher = new RequestDispatcher(context);
        String sTx = context.getString(R.string.api_update_product_pay);
        ItemResultProgram resultProgram = new ItemResultProgram();

        LearnerUtils appUtil = new LearnerUtils();
        // Each appendToBuffer result is stored in the matching field, and the same instance
        // collects them in this order (token, SKU, receipt JSON, order ID, device token, device
        // ID, then "A") before the checksum is computed over them.
        resultProgram.memberToken = appUtil.appendToBuffer(sToken);
        resultProgram.productId = appUtil.appendToBuffer(purchase.getSku());
        resultProgram.receiptData = appUtil.appendToBuffer(gson.toJson(billingData));
        resultProgram.transactionId = appUtil.appendToBuffer(purchase.getOrderId());
        resultProgram.deviceToken = appUtil.appendToBuffer(LearnerUtils.getFirebaseToken());
        resultProgram.deviceUUID = appUtil.appendToBuffer(DeviceUtils.getDeviceId(context));
        appUtil.appendToBuffer("A");
        resultProgram.checksum = appUtil.computeChecksum(sTx);

        RequestParams params = new RequestParams();
        // The whole program object is encrypted with the same transaction string that is sent as
        // "txid".
        params.add("data", LearnerUtils.encryptAes(gson.toJson(resultProgram), sTx));
        params.add("txid", sTx);

        // The purchase's item type picks the reply handler: subscriptionCallback consumes the
        // purchase afterwards, while inAppCallback marks membership and restarts the home screen.
        requestDispatcher.setListener(purchase.getItemType() == "inapp" ? subscriptionCallback : inAppCallback);
        requestDispatcher.executeRequest(context.getString(R.string.server_domain), params, false, false);

        // The loading dialog is shown only after the request is dispatched. Both reply handlers
        // dismiss it, one directly and the other through the consume callback.
        LearnerUtils.showDialogSafely(context, loadingDialog);
    }

    /**
     * confirm purchases
     */
    private void consumePurchases(final Purchase specificPurchase) {
        // Consumes owned purchases so in-app products can be bought again. When specificPurchase
        // is null every non-subscription purchase is consumed; otherwise only purchases with the
        // same SKU are.
        try {
            if (products == null || products.size() == 0) {
                return;
            }

            final List<String> productList = new ArrayList<>();
            for (ItemProduct product : products) {
                productList.add(product.android_product_id);
            }

            // onDestroy sets the helper to null, so a reply that arrives after the screen is gone
            // stops here.
            if (iabHelper == null) {
                return;
            }

            iabHelper.queryInventoryAsync(true, productList,
                    new BillingHelper.OnInventoryListener() {
                        public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
                            // The inventory is refreshed for every listed product ID rather than
                            // reusing the one from the tap, so purchases made since then are
                            // included.
                            List<Purchase> purchases = inv.getAllPurchases();
                            if (purchases == null) {
                                return;
                            }

                            // Each matching purchase gets its own consume call, and each callback
                            // shows its own dialog; two owned in-app products lead to two
                            // completion dialogs.
                            for (Purchase item : purchases) {
                                if (item.getItemType() == "subs") {
                                    continue;
                                }

                                if (specificPurchase != null) {
                                    if (!specificPurchase.getSku().equals(item.getSku())) {
                                        continue;
                                    }
                                }

                                try {
                                    // Checked again inside the loop because the activity may be
                                    // destroyed while the inventory query is running.
                                    if (iabHelper == null) {
                                        return;
                                    }

                                    iabHelper.consumeAsync(item, new BillingHelper.OnConsumeListener() {
                                        public void onConsumeFinished(Purchase purchase, BillingResult result) {
                                            // The dialog opened in sendReceipt is closed here
                                            // whether or not the consume succeeded.
                                            LearnerUtils.dismissDialogSafely(context, ActivityPurchasing.this.loadingDialog, true);

                                            // Success closes this screen after OK. Failure shows
                                            // the billing message with a re-login prompt and
                                            // restarts the main screen as a new task.
                                            if (result.isSuccess()) {
                                                (new DialogHelper()).showConfirm(context, context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {
                                                    public void onPressed(Dialog alertDialog) {
                                                        alertDialog.cancel();
                                                        finish();
                                                    }
                                                }, null, null, "購買完成！");
                                            } else {
                                                (new DialogHelper()).showConfirm(context, context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {
                                                    public void onPressed(Dialog alertDialog) {
                                                        final Intent intent = new Intent(context, ActivityMain.class);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        context.startActivity(intent);
                                                    }
                                                }, null, null, result.getMessage() + "\n請重新登入 !");
                                            }
                                        }
                                    });
                                } catch (BillingHelper.IabException e) {
                                    e.printStackTrace();

                                    (new DialogHelper()).showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, e.getMessage());
                                }


                            }
                        }
                    });
        } catch (BillingHelper.IabException e) {
            e.printStackTrace();

            (new DialogHelper()).showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, e.getMessage());
        }
    }

    /**
     * buy in app
     */
    private void buyInApp(String skuId) {
        try {
            // Starts the in-app purchase flow on this activity with request code 1108. The result
            // comes back through onActivityResult, which passes it to
            // iabHelper.handleActivityResult, which calls the listener below.
            iabHelper.launchPurchaseFlow(
                    (Activity) context,
                    skuId,
                    1108,
                    new BillingHelper.OnPurchaseListener() {
                        public void onIabPurchaseFinished(BillingResult result, Purchase purchase) {
                            if (result == null) {
                                return;
                            }

                            // A successful purchase goes straight to handlePurchase, which posts
                            // the receipt to the server.
                            if (result.isSuccess()) {
                                handlePurchase(purchase);
                            }

                            // A failure with code -1005 returns quietly, with no dialog and
                            // without clearing the pending values.
                            if (result.isFailure() && result.getResponseCode() == -1005) {
                                return;
                            }

                            // Any other failure clears the pending order ID and payload and shows
                            // the helper's message.
                            if (result.isFailure()) {
                                pendingOrderId = "";
                                pendingPayload = "";
                                (new DialogHelper()).showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, result.getMessage());
                            }
                        }
                    }, pendingPayload);
        } catch (BillingHelper.IabException e) {
            e.printStackTrace();

            (new DialogHelper()).showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, e.getMessage());
        }
    }

    /**
     * buy subscription
     */
    private void buySubscription(String skuId) {
        // Same flow as buyInApp but for subscriptions; it catches every Exception rather than only
        // the helper's exception.
        try {
            iabHelper.launchSubscriptionPurchaseFlow(
                    (Activity) context,
                    skuId,
                    1108,
                    new BillingHelper.OnPurchaseListener() {
                        // Unlike buyInApp there is no early return on a null result; each branch
                        // checks for null itself.
                        public void onIabPurchaseFinished(BillingResult result, Purchase purchase) {
                            if (result != null && result.isSuccess()) {
                                handlePurchase(purchase);
                            }

                            if (result != null && result.isFailure() && result.getResponseCode() == -1005) {
                                return;
                            }

                            if (result != null && result.isFailure()) {
                                pendingOrderId = "";
                                pendingPayload = "";
                                (new DialogHelper()).showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, result.getMessage());
                            }
                        }
                    }, pendingPayload);
        } catch (Exception e) {
            e.printStackTrace();

            (new DialogHelper()).showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, e.getMessage());
        }
    }

    /**
     * handle purchase
     */
    private void handlePurchase(Purchase purchase) {
        // Wraps the purchase's original JSON and signature for the server. Both are UTF-8 bytes
        // Base64-encoded with NO_WRAP, so the strings carry no line breaks.
        ItemInAppBilling billingData = new ItemInAppBilling();
        try {
            // If encoding throws, the exception is only printed and the receipt is still sent with
            // whatever fields were set.
            billingData.data = new String(android.util.Base64.encode(purchase.getOriginalJson().getBytes("UTF-8"), Base64.NO_WRAP));
            billingData.signature = new String(android.util.Base64.encode(purchase.getSignature().getBytes("UTF-8"), Base64.NO_WRAP));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The receipt is sent only when a non-empty member token comes back; an empty token skips
        // sendReceipt, so no server call is made and no loading dialog is shown.
        String sToken = LearnerUtils.getMemberTokenOrLogin(context);
        if (!"".equals(sToken)) {
            sendReceipt(sToken, purchase, billingData);
        }
    }

    /**
     * set product view
     */
    private void setupProductView() {
        // Builds the info pager and its dot indicator. It is called once from productListCallback;
        // a second call would add another four pages and dots, because pageLayouts is only created
        // when null.
        infoText = (TextView) findViewById(R.id.program_txt_info);

        // The letter spacing call needs API 21 (Lollipop), so older devices keep the default
        // spacing.
        infoText.setLineSpacing(1.2f, 1.2f);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            infoText.setLetterSpacing(0.1f);
        }
        infoText.setText(context.getString(R.string.product_inapp_info));

        String[] infoString = new String[]{"快手傑克", "衝浪高手", "九尾妖狐", "獨孤求勝"};
        if (pageLayouts == null) {
            pageLayouts = new ArrayList<LinearLayout>();
        }

        LinearLayout.LayoutParams layoutParams;
        // Four pages are built, each holding an image and a caption taken from infoString by the
        // same index.
        for (int i = 0; i < 4; i++) {
            LinearLayout pageLayout = new LinearLayout(context);
            pageLayout.setOrientation(LinearLayout.VERTICAL);

            SimpleDraweeView subImageView = new SimpleDraweeView(context);
            // Sizes are in pixels: the stored density times 110 dp. With density 2.0 the image is
            // 220 px square with 20 px top and bottom margins; a missing density (default 0) gives
            // a zero size.
            layoutParams = new LinearLayout.LayoutParams(
                    (int) (110 * prefs.getFloat(PreferenceKeys.density, 0)),
                    (int) (110 * prefs.getFloat(PreferenceKeys.density, 0)));
            layoutParams.setMargins(0, (int) (10 * prefs.getFloat(PreferenceKeys.density, 0)), 0, (int) (10 * prefs.getFloat(PreferenceKeys.density, 0)));
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            subImageView.setImageResource(R.mipmap.img_ultraman_body_1 + i);
            pageLayout.addView(subImageView, layoutParams);

            TextView subTextView = new TextView(context);
            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            subTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            subTextView.setTextColor(Color.WHITE);
            subTextView.setGravity(Gravity.CENTER);
            subTextView.setText(Html.fromHtml(infoString[i]));
            pageLayout.addView(subTextView, layoutParams);

            pageLayouts.add(pageLayout);

            // One dot per page, 7 dp square with 7 dp side margins, so the child index of
            // pointLayout matches the page index.
            View pointView = new View(context);
            layoutParams = new LinearLayout.LayoutParams(DeviceUtils.dpToPx(7, context), DeviceUtils.dpToPx(7, context));
            layoutParams.setMargins(DeviceUtils.dpToPx(7, context), 0, DeviceUtils.dpToPx(7, context), 0);
            pointView.setBackgroundResource(R.drawable.bg_point_gray);
            // The first dot starts blue because the pager opens on page 0.
            if (i == 0) {
                pointView.setBackgroundResource(R.drawable.bg_point_blue);
            }
            // The fourth dot is hidden because the scroll listener below never lets page 3 become
            // current.
            if (i == (4 - 1)) {
                pointView.setVisibility(View.GONE);
            }
            pointLayout.addView(pointView, layoutParams);
        }

        // Negative page margin and padding make the pages overlap and shift to the left. With
        // density 2.0 the margin is -230 px, the left padding -70 px and the right padding 260 px.
        viewPager.setClipToPadding(false);
        // the density is truncated to a whole number before scaling
        viewPager.setPageMargin((int) (prefs.getFloat(PreferenceKeys.density, 0) * (117 - 2) * -1));
        viewPager.setPadding((int) (prefs.getFloat(PreferenceKeys.density, 0) * -1 * 35), 0, (int) (prefs.getFloat(PreferenceKeys.density, 0) * 130), 0);
        // The adapter hands out the prebuilt pageLayouts rather than inflating new pages.
        viewPager.setAdapter(new InfoPagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Scrolling past page 2 pins the scroll offset to density × 140 × 2 (560 px at
                // density 2.0) and forces item 2, so page 3 can never be selected.
                if (position == 2 && positionOffset > 0) {
                    viewPager.setScrollX((int) (prefs.getFloat(PreferenceKeys.density, 0) * 140) * position);
                    viewPager.setCurrentItem(2);
                }
            }

            public void onPageSelected(int arg0) {
            }

            // On every scroll state change all dots are reset to gray and the current item's dot
            // is painted blue; this assumes the current item is below the number of dots.
            public void onPageScrollStateChanged(int arg0) {
                for (int i = 0; i < pointLayout.getChildCount(); i++) {
                    pointLayout.getChildAt(i).setBackgroundResource(R.drawable.bg_point_gray);
                }

                pointLayout.getChildAt(viewPager.getCurrentItem()).setBackgroundResource(R.drawable.bg_point_blue);
            }
        });
    }

    /**
     * page adapter for view pager
     */
    private class InfoPagerAdapter extends PagerAdapter {
        /**
         * Pages are the shared views from pageLayouts, so removing one from the container keeps it
         * available for a later instantiateItem.
         */
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageLayouts.get(position));
        }

        public int getCount() {
            return pageLayouts.size();
        }

        /**
         * Returns the view itself as the page key, which is why isViewFromObject can compare by
         * identity.
         */
        public Object instantiateItem(ViewGroup container, int position) {
            LinearLayout pageLayout = pageLayouts.get(position);
            container.addView(pageLayout);

            return pageLayout;
        }

        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    /***********************************/
    /*           MAIN METHOD           */
    /***********************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loads the layout, wires the buttons and starts the product request; the main layout
        // stays hidden until productListCallback shows it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program);

        context = this;
        prefs = AppApplication.preferences;

        mainLayout = (LinearLayout) findViewById(R.id.program_main_layout);
        mainLayout.setVisibility(View.GONE);

        TitleView titleView = (TitleView) findViewById(R.id.program_title_view);
        productRecycler = (RecyclerView) findViewById(R.id.program_recycler_view);
        productRecycler.setLayoutManager(new BaseLinearLayoutManager(context));

        viewPager = (ViewPager) findViewById(R.id.program_view_pager);
        pointLayout = (LinearLayout) findViewById(R.id.program_point_layout);
        pointButton = (ImageView) findViewById(R.id.program_btn_point);
        ticketButton = (ImageView) findViewById(R.id.program_btn_ticket);
        privacyButton = (TextView) findViewById(R.id.program_btn_private);
        clauseButton = (TextView) findViewById(R.id.program_btn_clause);

        // The loading dialog is created here and dismissed in the receipt callbacks and in the
        // consume callback.
        loadingDialog = LearnerUtils.showLoadingDialog(context, 0);

        // Both tab buttons share one listener, which tells them apart by comparing the clicked
        // view.
        pointButton.setOnClickListener(tabClickListener);
        ticketButton.setOnClickListener(tabClickListener);

        privacyButton.setText(Html.fromHtml("<u>隱私權政策</u>"));
        clauseButton.setText(Html.fromHtml("<u>使用者條款</u>"));
        // The policy and terms links open the in-app web screen with a title and a URL from string
        // resources, throttled to one open per 1500 ms.
        privacyButton.setOnClickListener(new ThrottledClickListener(1500) {
            public void onDebouncedClick(View v) {
                Intent intent = new Intent(context, ActivityWeb.class);
                intent.putExtra("title_string", "隱私權政策");
                intent.putExtra("url_string", context.getString(R.string.consent1_url));
                context.startActivity(intent);
            }
        });
        clauseButton.setOnClickListener(new ThrottledClickListener(1500) {
            public void onDebouncedClick(View v) {
                Intent intent = new Intent(context, ActivityWeb.class);
                intent.putExtra("title_string", "使用者條款");
                intent.putExtra("url_string", context.getString(R.string.consent2_url));
                context.startActivity(intent);
            }
        });
        // The pager height is the stored density times 165, for example 330 px at density 2.0.
        viewPager.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (prefs.getFloat(PreferenceKeys.density, 0) * 165)));

        titleView.setTitle("購買項目");
        // Called last, so every view the reply handler touches has already been found.
        loadProducts();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 判断iabHelper是不是为空的
        if (iabHelper == null) return;

        // A purchase result with request code 1108 is expected to be claimed by the helper; any
        // result it does not handle falls through to the default handling.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(logTag, "onActivityResult handled by IABUtil.");
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // dispose is only called once setup has finished; the field is cleared in every case so
        // pending billing callbacks can see the screen is gone.
        if (iabHelper != null && iabHelper.isSetupDone())
            iabHelper.dispose();

        iabHelper = null;
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Lists the products of the current tab. Rows are not backed by a filtered list: each bind
     * walks products to find the entry at that position in the tab.
     */
    private class ProductAdapter extends RecyclerView.Adapter {
        public ProductAdapter() {
        }

        /**
         * Product ViewHolder
         */
        private class ProductViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rowLayout;
            LinearLayout buttonLayout;
            ImageView iconView;
            TextView iconText;
            TextView priceText;

            /**
             * Sizes are scaled from the stored density, for example a 40 × 34 dp icon is 80 × 68
             * px at density 2.0. The price label is half the stored screen width.
             */
            public ProductViewHolder(View itemView) {
                super(itemView);

                rowLayout = (LinearLayout) itemView;
                buttonLayout = (LinearLayout) itemView.findViewById(R.id.view_product_btn);
                iconView = (ImageView) itemView.findViewById(R.id.view_product_icon);
                iconText = (TextView) itemView.findViewById(R.id.view_product_icon_text);
                priceText = (TextView) itemView.findViewById(R.id.view_product_txt_price);
                priceText.setBackgroundResource(R.drawable.bg_button_blue_1);

                buttonLayout.setPadding((int) (prefs.getFloat(PreferenceKeys.density, 0) * 3), 0, (int) (prefs.getFloat(PreferenceKeys.density, 0) * 3), 0);
                iconView.getLayoutParams().width = (int) (prefs.getFloat(PreferenceKeys.density, 0) * 40);
                iconView.getLayoutParams().height = (int) (prefs.getFloat(PreferenceKeys.density, 0) * 34);
                priceText.getLayoutParams().width = (int) (prefs.getFloat(PreferenceKeys.screenWidth, 0) / 2);

                // The product ID is attached to this button as its tag in onBindViewHolder, which
                // is how buyClickListener knows which SKU was tapped.
                buttonLayout.setOnClickListener(buyClickListener);
            }
        }

        /**
         * Counts the products in the current tab. With IDs gem_1, ticket_a and gem_5, "inapp"
         * gives 2 and "subs" gives 1.
         */
        public int getItemCount() {
            int count = 0;

            for (ItemProduct p : products) {
                if ("inapp".equals(productType) && !p.android_product_id.contains("ticket")) {
                    ++count;
                }
                if ("subs".equals(productType) && p.android_product_id.contains("ticket")) {
                    ++count;
                }
            }

            return count;
        }

        /**
         * Finds the product for this position by counting only the entries that match the tab.
         * With IDs gem_1, ticket_a, gem_5 on "inapp", position 1 skips ticket_a and resolves to
         * gem_5.
         */
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ProductViewHolder producetHolder = (ProductViewHolder) holder;
            ItemProduct productData = products.get(position);

            // get product by position
            ItemProduct product = null;
            int indexCount = -1;
            // The loop has no upper bound; it relies on position being below getItemCount, or
            // products.get throws once it runs past the end.
            for (int i = 0; ; i++) {
                product = products.get(i);

                if ("inapp".equals(productType) && !product.android_product_id.contains("ticket")) {
                    ++indexCount;
                    if (indexCount != position) product = null;
                } else if ("subs".equals(productType) && product.android_product_id.contains("ticket")) {
                    ++indexCount;
                    if (indexCount != position) product = null;
                } else {
                    product = null;
                }

                if (product != null) {
                    break;
                }
            }

            if ("inapp".equals(productType) && product.android_product_id.contains("ticket")) {
                producetHolder.rowLayout.setVisibility(View.GONE);
            }
            if ("subs".equals(productType) && !product.android_product_id.contains("ticket")) {
                producetHolder.rowLayout.setVisibility(View.GONE);
            }

            // The icon caption shows the price followed by a unit character. It is cleared again
            // below for products other than the two gem IDs.
            producetHolder.iconText.setText(product.price + "枚");
            // The two gem IDs get the small and large coin icons; any other ID takes a ticket icon
            // by position modulo 3.
            switch (product.android_product_id) {
                case "com.rensavia.gem_1":
                    producetHolder.iconView.setBackgroundResource(R.mipmap.ico_ticket_coin_s);
                    break;
                case "com.rensavia.gem_5":
                    producetHolder.iconView.setBackgroundResource(R.mipmap.ico_ticket_coin_l);
                    break;
                default:
                    producetHolder.iconView.setBackgroundResource(ticketIcons[position % 3]);
                    producetHolder.iconText.setText("");
                    break;
            }

            // The price line appends the product tag in triple-nested small tags, so the tag is
            // drawn much smaller than the price.
            producetHolder.priceText.setText(Html.fromHtml("NT$" + product.price + "<small><small><small> " + product.tag + "</small></small></small>"));
            producetHolder.buttonLayout.setTag(product.android_product_id);
        }

        /**
         * Every row is inflated from the same product button layout; the holder wires its click
         * listener once, and the tag is updated on each bind.
         */
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View productButton = LayoutInflater.from(context).inflate(R.layout.view_product_button, null);
            return new ProductViewHolder(productButton);
        }
    }
}

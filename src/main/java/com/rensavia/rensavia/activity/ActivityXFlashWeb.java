/*
 * Hosts the purchase web page in an EscapeWebView. onCreate takes item_id, title, URL and the
 * check_login and is_renewal flags from the intent, or from the bundle written by
 * onSaveInstanceState after recreation. It then either POSTs an AES-encrypted member payload from
 * buildPurchasePostData or loads the URL with a plain GET. UrlWebViewClient sets purchaseFinished
 * when a URL containing purchaseFinish.do starts, and hands phone, mail, intent and market links
 * to other apps. DialogWebChromeClient turns JS alerts into app dialogs and drives a progress
 * dialog. onKeyUp combines purchaseFinished with fromHomePage, computed at creation, to decide
 * where back goes.
 */
package com.rensavia.rensavia.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.result.ItemResultXFlash;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.project.util.web.EscapeWebView;

import app.ui.DialogHelper;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class ActivityXFlashWeb extends FragmentActivity {

    private SharedPreferences preferences;
    private ProgressDialog progressDialog;
    private TitleView titleView;
    private EscapeWebView webView;
    /**
     * Holds the JsResult of the alert being shown, so the dialog callback can confirm it. A second
     * alert arriving before the first is dismissed overwrites it.
     */
    private JsResult pendingJsResult;

    private Context context;
    private String itemId;
    private String titleText;
    private String urlString;
    private boolean checkLogin;
    private boolean isRenewal;

    /**
     * Set once in onCreate by checkFromHomePage; it stays false if that lookup throws.
     */
    private boolean fromHomePage = false;
    /**
     * Only ever set to true, in onPageStarted, and never reset for the life of this activity.
     */
    private boolean purchaseFinished = false;

    // 檢查從哪個Activity點進來的
    private void checkFromHomePage() {

        try {
            ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);

            // Only the top task is requested. Its baseActivity is the task root, and the match is
            // a substring test of the full class name against ActivityHomePage's simple name.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            if(taskInfo.get(0).baseActivity.getClassName().contains(ActivityHomePage.class.getSimpleName())) {
                fromHomePage = true;
            }else{
                fromHomePage = false;
            }
        } catch (Exception e) {
            // Any exception, such as an empty task list, leaves fromHomePage at its previous
            // value.
            e.printStackTrace();
        }
    }

    /**
     * @param data String to be encoded
     * @param charset Charset to be used for encoding
     * @return a non-null byte[] representing the encoded entity
     */
    private byte[] encodeData(final String data, final String charset) {

        // Rejects a null string and a null or empty charset name before encoding.
        if (data == null) {
            throw new IllegalArgumentException("data may not be null");
        }
        if (charset == null || charset.length() == 0) {
            throw new IllegalArgumentException("charset may not be null or empty");
        }

        try {
            return data.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name falls back to the platform default charset. The only caller
            // passes "UTF-8", which Java always supports.
            return data.getBytes();
        }
    }

    // 建立購買的POST資料
    private String buildPurchasePostData() {

        // This single string resource serves three roles: the checksum input, the AES key and the
        // txid parameter.
        String token = context.getString(R.string.api_xflash_buy);
        LearnerUtils learnerUtil = new LearnerUtils();

        ItemResultXFlash objectValue = new ItemResultXFlash();
        objectValue.product_id = (learnerUtil.appendToBuffer("A01"));
        objectValue.member_id = (learnerUtil.appendToBuffer(preferences.getString("member_id", "")));
        objectValue.member_account = (learnerUtil.appendToBuffer(preferences.getString("member_account", "")));
        objectValue.no = (learnerUtil.appendToBuffer(itemId));
        // A renewal always sends "0". Otherwise the stored member_status is sent, e.g. "1", or ""
        // when it is absent.
        objectValue.is_pay = (learnerUtil.appendToBuffer(isRenewal ? "0" : preferences.getString("member_status", "")));
        // member_mobile is the only field assigned without going through appendToBuffer.
        objectValue.member_mobile = preferences.getString("member_phone", "");

        // computeChecksum runs on the same LearnerUtils instance after all the appendToBuffer
        // calls above.
        objectValue.checksum = learnerUtil.computeChecksum(token);

        String data = new Gson().toJson(objectValue);

        // Produces a form body of the shape data=<encrypted JSON>&txid=<token>. The encrypted text
        // is concatenated as returned, with no further encoding here.
        return "data="+ LearnerUtils.encryptAes(data, token) +"&txid="+ token;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = this;
        preferences = AppApplication.preferences;

        setContentView(R.layout.activity_web);

        // Runs before the intent is read, so the back-key logic knows whether the task was rooted
        // at the home page.
        checkFromHomePage();

        // The dialog cannot be cancelled by touch or back, so only onProgressChanged dismisses it.
        progressDialog = new ProgressDialog(context, R.style.progressDStyle);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);


        // A fresh start reads the intent. Here item_id and title_string can be null, as when
        // opened from ActivityXFlash. After recreation, Bundle.getString with a default turns
        // those stored nulls into "".
        if (savedInstanceState == null) {
            itemId = getIntent().getStringExtra("item_id");
            titleText = getIntent().getStringExtra("title_string");
            urlString = getIntent().getStringExtra("url_string");
            checkLogin = getIntent().getBooleanExtra("check_login", false);
            isRenewal = getIntent().getBooleanExtra("is_renewal", false);
        } else {
            itemId = savedInstanceState.getString("item_id", "");
            titleText = savedInstanceState.getString("title_string", "");
            urlString = savedInstanceState.getString("url_string", "");
            checkLogin = savedInstanceState.getBoolean("check_login", false);
            isRenewal = savedInstanceState.getBoolean("is_renewal", false);
        }

        titleView = (TitleView)findViewById(R.id.web_title_view);
        webView = (EscapeWebView) findViewById(R.id.web_escape_webview);

        webView.setWebViewClient(new UrlWebViewClient());
        webView.setWebChromeClient(new DialogWebChromeClient());
        webView.setProgressEnable(true);
        webView.setProgressLayout(R.layout.view_progress);

        // Neither ActivityXFlash nor ActivityXFlashCode passes title_string, so in those flows the
        // title bar is hidden.
        if(titleText != null && !"".equals(titleText)) {
            titleView.setTitle(titleText);
        }else{
            titleView.setVisibility(View.GONE);
        }

        // Because onCreate runs again after recreation, a restored activity repeats the POST with
        // the same data.
        if (checkLogin) {
            webView.postUrl(urlString, encodeData(buildPurchasePostData(), "UTF-8"));
        } else {
            webView.loadUrl(urlString);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){

        if(keyCode == KeyEvent.KEYCODE_BACK){

            // There are four outcomes. After a purchase, the activity finishes if it came from the
            // home page; otherwise it restarts at ActivityLogin. Before a purchase, the user is
            // asked to confirm only if the page has history, and otherwise the activity simply
            // finishes.
            if(fromHomePage && purchaseFinished) {
                finish();
            }else if(!fromHomePage && purchaseFinished){
                    Intent intent = new Intent(context, ActivityLogin.class);
                    // NEW_TASK with CLEAR_TASK empties the whole task, so nothing older stays
                    // under the login screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
            }else if(webView.canGoBack()){
                DialogHelper dialogHelper = new DialogHelper();
                // OK closes the dialog and finishes the activity. The close button has no
                // callback, so it only dismisses the dialog.
                dialogHelper.showConfirm(context, context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {
                    @Override
                    public void onPressed(Dialog dialog) {
                        dialog.cancel();
                        finish();
                    }
                }, context.getString(R.string.alert_button_close), null, "是否確定離開？");
            }else{
                finish();
            }
            // Consuming the key keeps the default back handling from also running.
            return true;
        }else{
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Pausing and resuming the web view together with the activity stops page work while the
        // screen is not visible.
        webView.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {

        super.onSaveInstanceState(bundle);

        // Writes under the same keys that onCreate reads back from the saved bundle.
        bundle.putString("item_id", itemId);
        bundle.putString("title_string", titleText);
        bundle.putString("url_string", urlString);
        bundle.putBoolean("check_login", checkLogin);
        bundle.putBoolean("is_renewal", isRenewal);
    }

    private final class DialogWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

            // Returning true below tells WebView the app handles the alert, so the page's script
            // waits until pendingJsResult.confirm() runs in the dialog callback.
            pendingJsResult = result;

            DialogHelper dialogHelper = new DialogHelper();
            dialogHelper.showConfirm(context, "確定", new DialogHelper.ButtonCallback() {
                @Override
                public void onPressed(Dialog dialog) {
                    dialog.dismiss();
                    pendingJsResult.confirm();
                    pendingJsResult = null;
                }
            }, null, null, message);

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            // At 100 the dialog closes one second later. Below 100 it is shown if it is not
            // already showing, then its content is replaced with view_progress.
            if (newProgress == 100) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                }, 1000);
            } else {
                // Skips showing the dialog while the activity is finishing, since its window may
                // already be gone.
                if (!((Activity) context).isFinishing()) {
                    if (progressDialog != null && !progressDialog.isShowing()) {
                        progressDialog.show();
                        progressDialog.setContentView(R.layout.view_progress);
                    }
                }
            }
        }
    }

    private class UrlWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
            // This is a substring match on every started URL; once matched, the flag stays set
            // even if the user navigates elsewhere.
            if(url.contains("purchaseFinish.do"))
                purchaseFinished = true;

            Log.d("KF_Web","onPageStarted: " + url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Intent intent = null;

            // Only these eight schemes leave the web view; every other URL is loaded in place, and
            // both branches return true.
            if (url.startsWith("tel:") || url.startsWith("sms:") ||
                    url.startsWith("smsto:") || url.startsWith("mms:") ||
                    url.startsWith("mmsto:") || url.startsWith("mailto:") ||
                    url.startsWith("intent:") || url.startsWith("market:")) {

                if (url.startsWith("intent:")) {
                    try {
                        // Clearing the component and selector and adding BROWSABLE means the
                        // parsed intent resolves only to activities that accept browsable intents,
                        // not to a component named by the page.
                        intent = Intent.parseUri(url, 0);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);

                        context.startActivity(intent);
                        return true;

                    } catch (Exception e) {
                        // If parsing or launching fails, a URL mentioning the
                        // jp.naver.line.android package opens its store page instead. Any other
                        // failing intent URL is silently dropped.
                        if (url.contains("jp.naver.line.android")) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.naver.line.android"));
                        } else {
                            return true;
                        }
                    }
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }

                try {
                    // A missing handler app is only logged, and the link is still reported as
                    // handled.
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            } else {
                // 其他網址直接在此WebView載入
                webView.loadUrl(url);
                return true;

            }
        }
    }
}

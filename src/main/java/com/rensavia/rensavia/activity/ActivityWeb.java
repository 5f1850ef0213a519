/*
 * Opens a URL in an in-app web view under an optional title bar, keeping item id, title, URL and
 * login flag across recreation. URLs containing ".pdf" (outside Google Drive) and PDF links
 * reported by the web view go to openPdf. With the login flag set, the page is loaded by POSTing
 * an encrypted purchase body built from stored member details; otherwise it is a plain GET. A
 * chosen file returns through onActivityResult with request code 123 and is handed to the web
 * view.
 */
package com.rensavia.rensavia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.result.ItemResultXFlash;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.project.util.web.EscapeWebView;

import java.io.UnsupportedEncodingException;

public class ActivityWeb extends FragmentActivity {

    // ---------- Variables ----------

    private Context context;
    private SharedPreferences prefs;

    private String itemId;
    private String titleString;
    private String urlString;
    /**
     * When true, the page is requested by POST carrying the encrypted member body instead of by
     * GET.
     */
    private boolean checkLogin;
    private TitleView titleView;
    protected EscapeWebView webView;

    // ---------- System ----------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        prefs = AppApplication.preferences;

        setContentView(R.layout.activity_web);

        if (savedInstanceState == null) {
            itemId = getIntent().getStringExtra("item_id");
            titleString = getIntent().getStringExtra("title_string");
            urlString = getIntent().getStringExtra("url_string");
            checkLogin = getIntent().getBooleanExtra("check_login", false);
        } else {
            // Restored values default to empty strings when absent, whereas missing intent extras
            // stay null.
            itemId = savedInstanceState.getString("item_id", "");
            titleString = savedInstanceState.getString("title_string", "");
            urlString = savedInstanceState.getString("url_string", "");
            checkLogin = savedInstanceState.getBoolean("check_login", false);
        }

        titleView = (TitleView) findViewById(R.id.web_title_view);
        webView = (EscapeWebView) findViewById(R.id.web_escape_webview);
        webView.setProgressEnable(true);
        webView.setProgressLayout(R.layout.view_progress);
        webView.setOnGotoPdfReaderListener(pdfListener);

        // A null or empty title hides the title bar entirely.
        if (titleString == null || "".equals(titleString)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setTitle(titleString);
        }

        // Google Drive PDF links are loaded as web pages rather than passed to openPdf.
        if (urlString.contains(".pdf") && !urlString.startsWith("https://drive.google.com/")) {
            openPdf(urlString);
        } else {
            if (checkLogin) {
                byte[] bytes = encodeBytes(buildPurchaseBody(), "UTF-8");
                webView.postUrl(urlString, bytes);
            } else {
                webView.loadUrl(urlString);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Without result data there is no file to hand to the web view.
        if (data == null) {
            return;
        }

        // Only request code 123 is treated as a file chooser result; the single returned URI is
        // passed as a one-element array.
        if (requestCode == 123) {
            Log.d("KF_WEB","data = " + data.getData());
            webView.onFileChosen(new Uri[]{data.getData()});
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("item_id", itemId);
        outState.putString("title_string", titleString);
        outState.putString("url_string", urlString);
        outState.putBoolean("check_login", checkLogin);
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    // ---------- Functions ----------

    private String buildPurchaseBody() {
        // The transaction id is both the encryption input and the txid field. The checksum covers
        // the fields in the order they are appended below, so reordering them changes it.
        String txScore = context.getString(R.string.api_xflash_buy);

        LearnerUtils tools = new LearnerUtils();
        ItemResultXFlash it = new ItemResultXFlash();

        it.product_id = tools.appendToBuffer("A01");
        // Missing member values are sent as empty strings.
        it.member_id = tools.appendToBuffer(prefs.getString("member_id", ""));
        it.member_account = tools.appendToBuffer(prefs.getString("member_account", ""));
        it.no = tools.appendToBuffer(itemId);
        it.is_pay = tools.appendToBuffer(prefs.getString("member_status", ""));
        it.checksum = tools.computeChecksum(txScore);

        // Produces a body of the form data=...&txid=... for postUrl.
        StringBuilder content = new StringBuilder();
        // include the "data" as a field.
        content.append("data=");
        content.append(LearnerUtils.encryptAes(new Gson().toJson(it), txScore));
        content.append("&txid=");
        content.append(txScore);

        return content.toString();
    }

    /**
     * Rejects null content or an empty charset name; an unsupported charset falls back to the
     * platform default encoding.
     */
    private byte[] encodeBytes(String content, String encoding) {
        if (content == null) {
            throw new IllegalArgumentException("data may not be null");
        }
        if (encoding == null || encoding.length() == 0) {
            throw new IllegalArgumentException("charset may not be null or empty");
        }

        try {
            return content.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            return content.getBytes();
        }
    }

    private void openPdf(String urlString) {
    }

    // ==================== 我是一條華麗的分隔線哦 ====================

    private EscapeWebView.PdfReaderListener pdfListener = new EscapeWebView.PdfReaderListener() {
        @Override
        public void openPdf(String urlString) {
            // Routes PDF links found by the web view to the same handler used for the start URL.
            ActivityWeb.this.openPdf(urlString);
        }
    };
}

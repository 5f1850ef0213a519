package com.rensavia.rensavia;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.view.View;
import android.widget.TextView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The WebView's page engine (Chromium), which Robolectric, the host here, leaves out: its WebView
 * records loadUrl and ignores postUrl. This one loads the page as the engine would, GET for
 * loadUrl and a form POST for postUrl (on the stand-in servers, the only ones that resolve), tells
 * the WebViewClient and WebChromeClient (page started, progress, page finished) and shows the
 * page's text, black on white, as the WebView's content. Scripts and styles are not run.
 * Registered for every test and the start command in robolectric.properties.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

    @RealObject
    private WebView view;

    private final Handler main = new Handler(Looper.getMainLooper());
    /** Loads started; a page shows only if no later load has started, as a new one stops the old. */
    private int loads;

    @Override
    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        open(url, null);
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        super.loadUrl(url, null);
        open(url, postData);
    }

    /**
     * The engine's size: the space the layout gives, or the page's when the layout asks for its
     * content's size; the page is white over all of it, as a browser's is.
     */
    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0, height = 0;
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            child.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            width = Math.max(width, child.getMeasuredWidth());
            height = Math.max(height, child.getMeasuredHeight());
        }
        width = View.resolveSize(width, widthMeasureSpec);
        height = View.resolveSize(height, heightMeasureSpec);
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            child.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.max(height, child.getMeasuredHeight()), View.MeasureSpec.EXACTLY));
        }
        ReflectionHelpers.callInstanceMethod(View.class, view, "setMeasuredDimension",
                ClassParameter.from(int.class, width), ClassParameter.from(int.class, height));
    }

    /** The engine takes the frame the layout gives it (Robolectric's leaves the view 0 by 0). */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewFrame.class, view).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    private void open(final String url, final byte[] postData) {
        final WebViewClient client = getWebViewClient();
        final WebChromeClient chrome = getWebChromeClient();
        final int load = ++loads;
        main.post(() -> {
            if (client != null) client.onPageStarted(view, url, null);
            if (chrome != null) chrome.onProgressChanged(view, 10);
        });
        new Thread(() -> {
            String page;
            try {
                page = fetch(url, postData);
            } catch (IOException e) {
                page = "<h3>無法連上網頁</h3><p>" + Html.escapeHtml(url) + "</p><p>" + Html.escapeHtml(String.valueOf(e)) + "</p>";
            }
            final String html = page;
            main.post(() -> {
                if (load != loads) return;
                show(html);
                if (chrome != null) chrome.onProgressChanged(view, 100);
                if (client != null) client.onPageFinished(view, url);
            });
        }, "host-webview").start();
    }

    private static String fetch(String url, byte[] postData) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(escape(url)).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        if (postData != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(postData);
            }
        }
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                stream.transferTo(body);
            }
        }
        return body.toString(StandardCharsets.UTF_8.name());
    }

    /** The URL as the engine sends it: characters a URL may not hold ({, }, spaces, non-ASCII ...) percent-encoded. */
    private static String escape(String url) {
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0) sb.append(String.format("%%%02X", b & 0xff));
            else sb.append(c);
        }
        return sb.toString();
    }

    /** The page's text as the WebView's one child, the head, scripts and styles left out. */
    private void show(String html) {
        String text = html.replaceAll("(?is)<(head|script|style)\\b.*?</\\1>", "");
        TextView page = view.findViewWithTag(HostWebView.class);
        if (page == null) {
            page = new TextView(view.getContext());
            page.setTag(HostWebView.class);
            page.setBackgroundColor(Color.WHITE);
            page.setTextColor(Color.BLACK);
            int pad = (int) (8 * view.getResources().getDisplayMetrics().density);
            page.setPadding(pad, pad, pad, pad);
            view.addView(page, new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT,
                    AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0));
        }
        page.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
    }
}

/*
 * A WebView that rewrites every address before loading it. Addresses containing ".pdf" are
 * wrapped, percent-encoded, in an embedded viewer URL, other addresses pass through escapeUrl, and
 * only results starting with "http" reach the WebView. Its web client takes over navigation:
 * phone, messaging, mail, intent and market links go to other activities, PDF links go to a
 * PdfReaderListener when one is set, and anything else goes back through loadUrl. Its chrome
 * client shows JavaScript alerts in app dialogs and keeps the pending JsResult in a shared field
 * so that either the dialog button or onPause can confirm it. Progress handling and one alert path
 * cast the context to Activity.
 */
package com.project.util.web;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.ui.DialogHelper;
import app.ui.StyleIds;

public class EscapeWebView extends WebView {
	private Context context;
	private ProgressDialog progressDialog;
	/**
	 * When true on API 16 and up, escapeUrl escapes angle brackets; otherwise it strips several
	 * characters.
	 */
	private boolean htmlEscapeEnabled = true;
	private boolean progressEnabled = true;
	/**
	 * Zero means no layout was set, and onProgressChanged then never shows the dialog.
	 */
	private int progressLayoutId;
	/**
	 * onFileChosen delivers to filesCallback when it is set, else to fileCallback, then clears
	 * both.
	 */
	ValueCallback<Uri> fileCallback;
	ValueCallback<Uri[]> filesCallback;
	private PdfReaderListener pdfListener;
	/**
	 * Holds an alert's result until a dialog button or onPause confirms it; each of those paths
	 * nulls it afterwards, so it is confirmed once.
	 */
	private JsResult pendingJsResult;

	public EscapeWebView(Context context) {
		super(context);
		init(context);
	}
	public EscapeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/** Whether the URL starts with http (also matches https) */
	private boolean isHttpUrl(String url) {
		// Also admits "https". loadUrl and postUrl drop any other scheme without loading it.
		if (url.startsWith("http"))
			return true;
		return false;
	}

	private void init(Context context) {
		this.context = context;

		getSettings().setSupportZoom(true);
		getSettings().setBuiltInZoomControls(true);
		getSettings().setDisplayZoomControls(false);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setUseWideViewPort(true);
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setLoadsImagesAutomatically(true);
		getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // Java Script window open

		setWebViewClient(new EscapeWebViewClient());
		setWebChromeClient(new EscapeWebChromeClient());

		getSettings().setPluginState(WebSettings.PluginState.ON);

		// Built once here; onProgressChanged nulls it after its first dismissal, so later loads
		// show no progress dialog.
		progressDialog = new ProgressDialog(this.context, StyleIds.dialogAltTheme);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
	}

	private String escapeUrl(String url) {
		String result;

		// Only the tag brackets are escaped, so query separators, spaces and non-ASCII characters
		// survive.
		if (htmlEscapeEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			result = url.replace("<", "&lt;").replace(">", "&gt;"); // HTML tag brackets escaped.
		else
			result = url.replace(">", "").replace("%", "").replace("'", "").replace(";", "").replace(")", "");

		return result;
	}

	/** 選擇檔案結束 */
	public void onFileChosen(Uri[] uriData) {
		// A null array or a null first element counts as a cancel: the multi-file callback gets
		// null and only it is cleared.
		if (uriData == null || uriData[0] == null) { // 取消
			filesCallback.onReceiveValue(null);
			filesCallback = null;
			return;
		}

		// 回傳檔案位置
		if (filesCallback != null)
			filesCallback.onReceiveValue(uriData);
		else
			fileCallback.onReceiveValue(uriData[0]);

		// 恢復 ValueCallback
		filesCallback = null;
		// Clearing both ends this chooser round, so a result is delivered once.
		fileCallback = null;
	}

	/** 轉換PDF URL */
	@Override
	public void loadUrl(String url) {
		// Any URL containing ".pdf" is wrapped, encoded, in the viewer; viewer URLs are excluded
		// so they are not wrapped twice.
		if (url.contains(".pdf") && !url.startsWith("https://drive.google.com/"))
			url = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(url);
		else
			url = escapeUrl(url);

		// Viewer URLs always pass, since they start with https.
		if (isHttpUrl(url))
			super.loadUrl(url);
	}

	@Override
	public void onPause() {
		// Confirming here releases a page still blocked in alert() when the user leaves before
		// pressing the dialog button.
		super.onPause();

		// 等待中的 JS Result
		if (pendingJsResult != null) {
			pendingJsResult.confirm();
			pendingJsResult = null;
		}
	}

	/** 轉換PDF URL */
	@Override
	public void postUrl(String url, byte[] postData) {
		// Same rewriting as loadUrl; the post body is sent to the rewritten address.
		if (url.contains(".pdf") && !url.startsWith("https://drive.google.com/"))
			url = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(url);
		else
			url = escapeUrl(url);

		if (isHttpUrl(url))
			super.postUrl(url, postData);
	}

	/** 設定是否啟用 HTML字串淨化 */
	public void setHtmlEscapeEnable(boolean enable) {
		htmlEscapeEnabled = enable;
	}

	/** 設定PDF轉址 */
	public void setOnGotoPdfReaderListener(PdfReaderListener listener) {
		pdfListener = listener;
	}

	/** 設定是否使用讀取框 */
	public void setProgressEnable(boolean enable) {
		progressEnabled = enable;
	}

	/** 設定讀取框版面 */
	public void setProgressLayout(int layout) {
		progressLayoutId = layout;
	}

	/** WebChromeClient子類別 */
	private final class EscapeWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
			// Stored before the dialog opens, so onPause can confirm it if the dialog is never
			// answered.
			pendingJsResult = result;

			// This exact message gets a fixed notice instead, and confirming it also finishes the
			// hosting Activity.
			if ("app_fail_lottery".equals(message)) {
				new DialogHelper().showConfirm(EscapeWebView.this.context, "確定", new DialogHelper.ButtonCallback() {
					public void onPressed(Dialog dialog) {
						dialog.dismiss();
						if (pendingJsResult != null)
							pendingJsResult.confirm();
						pendingJsResult = null;
						// 返回
						((Activity) EscapeWebView.this.context).finish();
					}
				}, null, null, "目前沒有抽獎活動，敬請期待");
			}
			else {
				new DialogHelper().showConfirm(EscapeWebView.this.context, "確定", new DialogHelper.ButtonCallback() {
					public void onPressed(Dialog dialog) {
						dialog.dismiss();
						if (pendingJsResult != null)
							pendingJsResult.confirm();
						pendingJsResult = null;
					}
				}, null, null, message);
			}
			// True tells the WebView the alert is handled here, so it shows no default dialog and
			// waits for the confirm.
			return true;
		}

		/** 讀取進度條顯示 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (progressEnabled) {
				if (newProgress == 100) {
					// At 100 the dismissal runs 1000 ms later, and is skipped if the Activity is
					// finishing.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							if (!((Activity) context).isFinishing() && progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}
						}

					}, 1000);
				}
				else {
					if (!((Activity) context).isFinishing() && progressDialog != null) {
						// Shown only when a layout id is set and the dialog is not already up; the
						// layout is applied after show.
						if (progressLayoutId != 0 && !progressDialog.isShowing()) {
							progressDialog.show();
							progressDialog.setContentView(progressLayoutId);
						}
					}
				}
			}
		}

	}

	/** WebViewClient子類別 */
	private class EscapeWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.d("KF_Web", "onPageFinished: " + url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.d("KF_Web", "onPageStarted: " + url);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}

		/**
		 * Always returns true, so the WebView never follows a link itself; every link goes to an
		 * activity, the PDF listener, or loadUrl.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("KF_Web", "shouldOverrideUrlLoading: " + url);

			if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("smsto:") //
					|| url.startsWith("mms:") || url.startsWith("mmsto:") //
					|| url.startsWith("mailto:") || url.startsWith("intent:") || url.startsWith("market:")) {
				Intent intent;

				if (url.startsWith("intent:")) {
					try {
						// The parsed intent gets the BROWSABLE category, and its component and
						// selector are cleared, so it resolves only through intent filters.
						intent = Intent.parseUri(url, 0);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
							intent.setSelector(null);
						EscapeWebView.this.context.startActivity(intent);
					} catch (Exception e) {
						// When parsing or launching fails and the URL names this package id, its
						// store page opens instead; other failures are dropped.
						if (url.contains("jp.naver.line.android")) {
							try {
								EscapeWebView.this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.naver.line.android")));
							} catch (ActivityNotFoundException e2) {
								Log.d("KF_Web", "No activity for: " + url);
							}
						}
					}
				}
				else {
					try {
						EscapeWebView.this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						Log.d("KF_Web", "No activity for: " + url);
					}
				}
			}
			else {
				// With a listener the PDF link is handed off and not loaded. Without one it is
				// wrapped here, and loadUrl, seeing the viewer prefix, only runs it through
				// escapeUrl.
				if (url.contains(".pdf") && !url.startsWith("https://drive.google.com/")) {
					// PDF轉址
					if (pdfListener != null) {
						pdfListener.openPdf(url);
						return true;
					}
					else
						url = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(url);
				}
				EscapeWebView.this.loadUrl(url);
			}

			return true;
		}

	}

	/**
	 * Receives PDF links taken from navigation in place of loading them in the view.
	 */
	public interface PdfReaderListener {
		public void openPdf(String url);
	}

}

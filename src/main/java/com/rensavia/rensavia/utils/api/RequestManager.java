/*
 * Runs requests for a screen and keeps only the latest one as the current RequestInfo. Each start
 * creates a non-cancelable progress dialog and can post its showing to the main looper. It then
 * sends through an ErrorDialogHelper, which also owns the error dialog, retry queue, header and
 * timeout. Each show*Error method logs to Crashlytics and opens a retry dialog. A 401 from either
 * owl domain instead refreshes the token first. hideProgress and cancelRequest act on the current
 * request, so a start must come first.
 */
package com.rensavia.rensavia.utils.api;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityHomePage;
import com.rensavia.rensavia.activity.ActivityMain;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.StaticTables;

import app.network.HttpClient.ErrorListener;
import app.network.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RequestManager {
    private Context context;
    private RequestInfo currentRequest;
    private ErrorDialogHelper errorDialog;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Puts the token into the helper's single header slot, so every later send carries it, then
     * shows a retry dialog with the 401 message. The resend happens when the user presses retry.
     */
    private void retryWithToken(RequestInfo request, int responseCode, String token) {
        errorDialog.setHeader("Authorization", "Bearer " + token);
        errorDialog.showErrorDialog(request, "重試", StaticTables.httpErrorMessages.get(responseCode));
    }

    /**
     * Formats "[time] url [info]", for example "[<time>] <url> [HTTP ERROR 404]", where kk gives
     * hours 1 to 24. The line is written both as a Crashlytics log entry and as a recorded
     * non-fatal Throwable. A null request logs a placeholder URL.
     */
    private void logRequestError(RequestInfo request, String failureInfo) {
        String url = request != null ? request.url : "url is null ..";
        String errorMsg = String.format("[%s] %s [%s]", new SimpleDateFormat("yyyy/MM/dd kk:mm:ss").format(new Date()), url, failureInfo);
        FirebaseCrashlytics.getInstance().log(errorMsg);
        FirebaseCrashlytics.getInstance().recordException(new Throwable(errorMsg));
    }

    // Back on the progress dialog closes the current screen, or restarts the home page when it is on top.
    private DialogInterface.OnKeyListener keyListener = (dialog, keyCode, event) -> {
        try {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                ActivityManager.RunningTaskInfo topTask = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0);
                ComponentName topActivity = topTask.topActivity;
                // Any screen other than the home page consumes the key, and ActivityMain is not
                // finished, so back does nothing there. On the home page the key is left
                // unconsumed after the restart.
                if (!topActivity.getClassName().contains(ActivityHomePage.class.getSimpleName())) {
                    if (!topActivity.getClassName().contains(ActivityMain.class.getSimpleName())) {
                        ((Activity) context).finish();
                    }
                    return true;
                }
                Intent intent = new Intent(context, ActivityHomePage.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            // A failure here, such as a context that is not an Activity, is printed and leaves the
            // key unconsumed.
            e.printStackTrace();
        }
        return false;
    };

    /**
     * Reads currentRequest when it runs rather than when it was posted, so the dialog of a newer
     * request is the one shown. Failures are swallowed.
     */
    private Runnable showProgressTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (!((Activity) context).isFinishing()) {
                    currentRequest.progressDialog.show();
                    currentRequest.progressDialog.setContentView(R.layout.view_progress);
                }
            } catch (Exception ex) {
            }
        }
    };

    public RequestManager(Context context) {
        this.context = context;
        errorDialog = new ErrorDialogHelper();
        errorDialog.setContext(this.context);
    }

    public void showNetworkStatusError(RequestInfo requestInfo) {
        if (requestInfo != null) {
            errorDialog.showErrorDialog(requestInfo, "重試", "請確認網路狀態！");
        }
    }

    public RequestInfo getCurrentRequest() {
        return currentRequest;
    }

    public RequestInfo peekRequest(String url, RequestParams params, ErrorListener listener) {
        return currentRequest;
    }

    public String getCurrentUrl() {
        return currentRequest != null ? currentRequest.url : "";
    }

    /**
     * Replaces the current request, so errors and progress calls from earlier requests then refer
     * to this one. The dialog is created even when unused so that hideProgress can always check
     * it. The request is sent as POST because the callback is set.
     */
    public void startRequest(String url, RequestParams respListener, boolean isShowProgressDialog, ErrorListener errorListener) {
        currentRequest = new RequestInfo();
        currentRequest.url = url;
        currentRequest.callback = respListener;
        currentRequest.errorListener = errorListener;
        currentRequest.showProgress = isShowProgressDialog;
        currentRequest.progressDialog = new ProgressDialog(context, R.style.progressStyle);
        currentRequest.progressDialog.setCancelable(false);
        currentRequest.progressDialog.setCanceledOnTouchOutside(false);
        currentRequest.progressDialog.setOnKeyListener(keyListener);
        if (isShowProgressDialog) {
            // Posted rather than shown inline, so the show happens on the main thread and
            // hideProgress can remove it while it is still pending.
            handler.post(showProgressTask);
        }
        errorDialog.sendRequestWithCallback(currentRequest);
    }

    public void startSimpleRequest(String url, boolean isShowProgressDialog, ErrorListener errorListener) {
        currentRequest = new RequestInfo();
        currentRequest.url = url;
        currentRequest.errorListener = errorListener;
        currentRequest.showProgress = isShowProgressDialog;
        currentRequest.progressDialog = new ProgressDialog(context, R.style.progressStyle);
        currentRequest.progressDialog.setCancelable(false);
        currentRequest.progressDialog.setCanceledOnTouchOutside(false);
        currentRequest.progressDialog.setOnKeyListener(keyListener);
        if (isShowProgressDialog) {
            handler.post(showProgressTask);
        }
        if (currentRequest.url != null) {
            errorDialog.sendRequest(currentRequest);
        }
    }

    public void showExceptionError(RequestInfo requestInfo) {
        logRequestError(requestInfo, "onException");
        if (requestInfo != null) {
            errorDialog.showErrorDialog(requestInfo, "重試", "網路連線錯誤！");
        }
    }

    public synchronized void showHttpError(RequestInfo requestInfo, int statusCode) {
        logRequestError(requestInfo, "HTTP ERROR " + statusCode);
        if (requestInfo == null) {
            return;
        }
        String url = requestInfo.url;
        // A status missing from StaticTables.httpErrorMessages, or an empty URL, gets the generic
        // connection-failed message instead.
        if (StaticTables.httpErrorMessages.indexOfKey(statusCode) != -1 && !LearnerUtils.isEmptyValue(url)) {
            if (url.contains(context.getString(R.string.owl_server_domain))
                    || url.contains(context.getString(R.string.mini_owl_server_domain))) {
                // The cached token is cleared unless a refresh is already running, and getToken
                // then supplies the token to retryWithToken. No dialog is shown here.
                if (401 == statusCode) {
                    if (!AppApplication.owlAuthManager.isRefreshing()) {
                        AppApplication.owlAuthManager.clearToken();
                    }
                    AppApplication.owlAuthManager.getToken(context, token -> retryWithToken(requestInfo, statusCode, token));
                    return;
                }
            }
            errorDialog.showErrorDialog(requestInfo, "重試", StaticTables.httpErrorMessages.get(statusCode));
        } else {
            errorDialog.showErrorDialog(requestInfo, "重試", "網路連線失敗！");
        }
    }

    public void cancelRequest() {
        // Throws NullPointerException if no request has been started yet.
        errorDialog.removePending(currentRequest.url);
    }

    public void showTimeoutError(RequestInfo requestInfo) {
        logRequestError(requestInfo, "TimeoutException");
        if (requestInfo != null) {
            errorDialog.showErrorDialog(requestInfo, "重試", "網路連線逾時！");
        }
    }

    public void hideProgress() {
        // Removing the pending show task first means a request that finishes before the main loop
        // runs it never shows its dialog. Dismissal is skipped while the Activity is finishing,
        // and exceptions are swallowed.
        handler.removeCallbacks(showProgressTask);
        try {
            if (currentRequest.progressDialog != null
                    && !((Activity) context).isFinishing()
                    && currentRequest.progressDialog.isShowing()) {
                currentRequest.progressDialog.dismiss();
            }
        } catch (Exception ex) {
        }
    }

    public void setAuthHeader(String headerName, String authHeader) {
        errorDialog.setHeader(headerName, authHeader);
    }

    public void setDialogBlocked(Boolean isDialogBlocked) {
        if (errorDialog != null) {
            errorDialog.setDialogBlocked(isDialogBlocked);
        }
    }

    public void setTimeout(int timeout) {
        errorDialog.setTimeout(timeout);
    }

    public synchronized void showMessage(String path, String message) {
        // showMessageDialog uses the first argument as the button label.
        errorDialog.showMessageDialog(path, message);
    }
}

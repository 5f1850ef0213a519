/*
 * Sends HTTP requests with a shared timeout and an optional single header, and shows one reused,
 * non-cancelable error or message dialog on the bound Activity. RequestManager calls setContext
 * first and then routes its sends and error reports here. An error shown with the retry label "重試"
 * queues its request by URL. Pressing that button resends every queued request, and an entry
 * leaves the queue only through removePending. While the dialog is showing, further calls to
 * either show method return without effect.
 */
package com.rensavia.rensavia.utils.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.LearnerUtils;

import app.network.HttpClient;

import java.util.HashMap;
import java.util.Map;

public class ErrorDialogHelper {
    /**
     * Static, so setTimeout on any instance changes the millisecond timeout used by every
     * instance's later sends; it starts at 30000.
     */
    private static int timeoutMs = 30000;

    private Context context;
    private Dialog dialog;
    /**
     * Keyed by URL, so a second failing request to the same URL replaces the first.
     */
    private Map<String, RequestInfo> pendingRequests = new HashMap<String, RequestInfo>();
    /**
     * One header slot: setHeader overwrites both fields, and a send attaches the header only when
     * the name is non-null and non-empty.
     */
    private String headerName;
    private String headerValue;
    /**
     * When true, both show methods return at once, so the error is dropped and nothing is queued.
     */
    private Boolean dialogBlocked = false;

    public ErrorDialogHelper() {
    }

    private void addPending(String url, RequestInfo requestInfo) {
        pendingRequests.put(url, requestInfo);
    }

    /**
     * Resends each queued request without removing it, so an entry is resent on every retry until
     * removePending drops it, as RequestManager.cancelRequest does on success. A null callback
     * selects GET; otherwise the request goes out as POST.
     */
    private void retryPending() {
        for (String key : pendingRequests.keySet()) {
            RequestInfo requestInfo = pendingRequests.get(key);
            if (requestInfo.showProgress) {
                requestInfo.progressDialog.show();
                // The layout is set after show() because ProgressDialog builds its own layout when
                // first shown, which would replace a view set earlier.
                requestInfo.progressDialog.setContentView(R.layout.view_progress);
            }
            if (requestInfo.callback == null) {
                sendRequest(requestInfo);
            } else {
                sendRequestWithCallback(requestInfo);
            }
        }
    }

    /**
     * Builds a new client for each call with the current timeout and header, then issues a GET
     * whose results arrive through the request's errorListener.
     */
    public void sendRequest(RequestInfo requestInfo) {
        HttpClient client = new HttpClient(context);
        client.setTimeout(timeoutMs);
        if (!"".equals(headerName) && headerName != null) {
            client.setHeader(headerName, headerValue);
        }
        client.get(requestInfo.url, requestInfo.errorListener);
    }

    /**
     * A URL that is not queued is ignored.
     */
    public void removePending(String url) {
        if (pendingRequests.containsKey(url)) {
            pendingRequests.remove(url);
        }
    }

    public void sendRequestWithCallback(RequestInfo requestInfo) {
        HttpClient client = new HttpClient(context);
        client.setTimeout(timeoutMs);
        if (!"".equals(headerName) && headerName != null) {
            client.setHeader(headerName, headerValue);
        }
        client.post(requestInfo.url, requestInfo.callback, requestInfo.errorListener);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setHeader(String key, String value) {
        this.headerName = key;
        this.headerValue = value;
    }

    public void setDialogBlocked(Boolean value) {
        dialogBlocked = value;
    }

    public void setTimeout(int timeoutTime) {
        ErrorDialogHelper.timeoutMs = timeoutTime;
    }

    /**
     * Any failed check drops the error: the dialog must not be blocked, the context must be a
     * non-finishing Activity, and the shared dialog must not be showing. Only the retry label
     * queues the request.
     */
    public synchronized void showErrorDialog(RequestInfo requestInfo, String buttonText, String errorMessage) {
        if (dialogBlocked) {
            return;
        }
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        if (activity.isFinishing()) {
            return;
        }
        if (dialog == null) {
            dialog = new Dialog(context, R.style.dialogStyle);
        }
        if (dialog.isShowing()) {
            return;
        }
        if (requestInfo != null && "重試".equals(buttonText)) {
            addPending(requestInfo.url, requestInfo);
            if (pendingRequests.size() != 0 && dialog.isShowing()) {
                return;
            }
        }
        // The layout is set after show() and its views are looked up afterwards, so findViewById
        // searches the inflated layout.
        dialog.setCancelable(false);
        dialog.show();
        dialog.setContentView(R.layout.view_error_alart);
        TextView textMsg = (TextView) dialog.findViewById(R.id.error_alart_msg);
        textMsg.setText(errorMessage);
        if (buttonText == null) {
            buttonText = "";
        }
        if (!"".equals(buttonText)) {
            // Only a label that is neither empty nor "確定" gets the text button. Its click
            // dismisses the dialog and resends the queue only when the label is the retry text.
            if (!"確定".equals(buttonText)) {
                Button button1 = (Button) dialog.findViewById(R.id.error_alart_button1);
                button1.setVisibility(View.VISIBLE);
                button1.setText(buttonText);
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Button btn = (Button) v;
                        dialog.dismiss();
                        if ("重試".equals(btn.getText())) {
                            retryPending();
                        }
                    }
                });
            }
        }
        ImageView button2 = (ImageView) dialog.findViewById(R.id.error_alart_button2);
        button2.setVisibility(View.GONE);
        if ("".equals(buttonText) || "確定".equals(buttonText)) {
            button2.setVisibility(View.VISIBLE);
        }
        // The close icon ends up visible whatever the label, and its click only dismisses the
        // dialog.
        button2.setVisibility(View.VISIBLE);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    /**
     * Applies the same blocked, finishing and already-showing checks, but casts the context to
     * Activity directly, so the context must be an Activity here.
     */
    public synchronized void showMessageDialog(String buttonText, String errorMessage) {
        if (dialogBlocked) {
            return;
        }
        Activity activity = (Activity) context;
        if (activity.isFinishing()) {
            return;
        }
        if (dialog == null) {
            dialog = new Dialog(context, R.style.dialogStyle);
        }
        if (dialog.isShowing()) {
            return;
        }
        dialog.setCancelable(false);
        dialog.show();
        dialog.setContentView(R.layout.view_error_alart);
        TextView textMsg = (TextView) dialog.findViewById(R.id.error_alart_msg);
        textMsg.setText(errorMessage);
        if (buttonText == null) {
            buttonText = "";
        }
        if (!"".equals(buttonText)) {
            if (!"確定".equals(buttonText)) {
                Button button1 = (Button) dialog.findViewById(R.id.error_alart_button1);
                button1.setVisibility(View.VISIBLE);
                button1.setText(buttonText);
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Button btn = (Button) v;
                        dialog.dismiss();
                        if ("重試".equals(btn.getText())) {
                            retryPending();
                        }
                    }
                });
            }
        }
        Button button1 = (Button) dialog.findViewById(R.id.error_alart_button1);
        // The text button is always visible: an empty label leaves the layout's own text, and "確定"
        // is displayed as "確認".
        button1.setVisibility(View.VISIBLE);
        if ("".equals(buttonText) || "確定".equals(buttonText)) {
            if ("確定".equals(buttonText)) {
                button1.setText("確認");
            }
        }
        // This is the click action the button ends with: dismiss, then clear the member session
        // when the message contains "請重新登入". errorMessage must therefore be non-null.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (errorMessage.contains("請重新登入")) {
                    LearnerUtils.clearMemberSession(context);
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }
}

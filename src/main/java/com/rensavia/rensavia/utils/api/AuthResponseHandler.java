/*
 * Handles the auth server's reply for OwlAuthManager. The body is parsed as ItemOwlAuth. A usable
 * token goes to storeToken, which releases the queued callers; a bad reply opens a retry dialog
 * instead.
 */
package com.rensavia.rensavia.utils.api;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.rensavia.rensavia.domain.ItemOwlAuth;
import com.rensavia.rensavia.utils.LearnerUtils;

import app.ui.DialogHelper;

class AuthResponseHandler implements RequestDispatcher.ResultListener {

    final OwlAuthManager authManager;
    final Context context;

    AuthResponseHandler(OwlAuthManager authManager, Context context) {
        this.authManager = authManager;
        this.context = context;
    }

    @Override
    public void onSuccess(String result, RequestManager manager) {
        ItemOwlAuth data = null;
        try {
            data = new Gson().fromJson(result, ItemOwlAuth.class);
        } catch (Exception e1) {
            // The raw body is attached to the crash report so the failing payload can be inspected
            // alongside the exception.
            FirebaseCrashlytics.getInstance().setCustomKey("OwlAuthLoader.httpOwlAuth", result);
            FirebaseCrashlytics.getInstance().recordException(e1);
        }

        // storeToken is not called on this path, so the manager's refreshing flag stays set. Later
        // getToken calls only queue until a retry succeeds.
        if (data == null || LearnerUtils.isEmptyValue(data.token)) {
            new DialogHelper().showConfirm(context, "重新連線", new RetryCancelListener(this), null, null, "與伺服器連結失敗，請稍後再試(0)");
            return;
        }

        authManager.storeToken(this.context, data.token);
    }

}

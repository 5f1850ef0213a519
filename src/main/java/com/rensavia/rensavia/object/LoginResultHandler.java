/*
 * Receives the outcome of a login started from PluginLoginDialog and updates the plugin's session
 * state. On success it records the id, password and login data on the plugin and saves the id and
 * password to preferences. It then seeds baseParams, notifies the plugin's loginCallback and
 * closes the dialog. On result 907 it offers the agreement page through SignAgreementListener.
 */
package com.rensavia.rensavia.object;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemCapitalData;

import app.ui.DialogHelper;

class LoginResultHandler extends CapitalOrderPlugin.LoginCallback {
    final PluginLoginDialog loginDialog;
    final String accountId;
    final String password;

    LoginResultHandler(PluginLoginDialog loginDialog, String accountId, String password) {
        // LoginCallback is an inner class of CapitalOrderPlugin
        loginDialog.plugin.super();
        this.loginDialog = loginDialog;
        this.accountId = accountId;
        this.password = password;
    }

    @Override
    public void onLoginResult(boolean success, ItemCapitalData capitalData, ItemCapitalData.LoginData data) {
        // A success with no reply or no payload leaves all state untouched.
        if (success) {
            if (capitalData == null || data == null) {
                return;
            }
            loginDialog.plugin.loginId = accountId;
            loginDialog.plugin.loginPassword = password;
            loginDialog.plugin.loginData = data;
            // Saved under capital_user_id and capital_user_pw with a synchronous commit.
            loginDialog.prefs.edit().putString("capital_user_id", accountId).putString("capital_user_pw", password).commit();
            // Seeds the key names that the selected request path reads. The JSON path uses
            // lowercase keys and the token from the login payload.
            if (loginDialog.plugin.useJsonApi) {
                loginDialog.plugin.baseParams.addProperty("source", "z3");
                loginDialog.plugin.baseParams.addProperty("loginId", accountId);
                loginDialog.plugin.baseParams.addProperty("token", data.token);
            } else {
                loginDialog.plugin.baseParams.addProperty("Source", "z3");
                loginDialog.plugin.baseParams.addProperty("LoginID", "TESTLOGIN1");
                loginDialog.plugin.baseParams.addProperty("Token", "YOUR_TOKEN_HERE");
                loginDialog.plugin.baseParams.addProperty("BrokerID", "9182");
                loginDialog.plugin.baseParams.addProperty("Acno", "0000000");
            }
            // The outside listener runs only after the plugin state is updated, so it can start
            // requests right away.
            if (loginDialog.plugin.loginCallback != null) {
                loginDialog.plugin.loginCallback.onLoginResult(success, capitalData, data);
            }
            if (loginDialog.plugin.loginDialog != null) {
                loginDialog.plugin.loginDialog.cancel();
            }
        } else if ("907".equals(capitalData.result)) {
            new DialogHelper().showConfirm(loginDialog.activity,
                    loginDialog.context.getString(R.string.alert_button_ok),
                    new SignAgreementListener(this, capitalData),
                    loginDialog.context.getString(R.string.alert_button_cancel), null,
                    "此帳戶尚未簽署 API 服務同意書，是否前往簽署");
        }
    }
}

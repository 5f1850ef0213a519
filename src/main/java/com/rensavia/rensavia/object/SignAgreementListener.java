/*
 * Confirm action for the unsigned-agreement prompt that LoginResultHandler shows on result 907. It
 * closes the prompt and opens the agreement page in a browser chosen by the user.
 */
package com.rensavia.rensavia.object;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.rensavia.rensavia.domain.ItemCapitalData;

import app.ui.DialogHelper;

class SignAgreementListener implements DialogHelper.ButtonCallback {
    final LoginResultHandler handler;
    final ItemCapitalData data;

    SignAgreementListener(LoginResultHandler handler, ItemCapitalData data) {
        this.handler = handler;
        this.data = data;
    }

    @Override
    public void onPressed(Dialog dialog) {
        dialog.cancel();
        // The page address combines the plugin's host with the login id and the reply's
        // passwordKey as its token. When no activity can open it, a short toast appears instead of
        // the chooser.
        String url = "https://" + handler.loginDialog.plugin.host + "/SignAgreeWebAPI/SignAgreeWebAPI.aspx?LoginID=" + handler.accountId + "&Token=" + data.passwordKey + "&Source=z3&Market=S";
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        if (intent.resolveActivity(handler.loginDialog.activity.getPackageManager()) != null) {
            handler.loginDialog.activity.startActivity(Intent.createChooser(intent, "請選擇用以下瀏覽器開啟連結"));
        } else {
            Toast.makeText(handler.loginDialog.activity, "在此裝置中找不到瀏覽器，請自行安裝瀏覽器。", Toast.LENGTH_SHORT).show();
        }
    }
}

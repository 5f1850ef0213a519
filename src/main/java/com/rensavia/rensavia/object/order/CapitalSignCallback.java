/*
 * Adapts the library's SignCallback so that subclasses get each signing result as one
 * CapitalSignData object, and closes an attached dialog after success or failure. Call attach
 * before a result can arrive. Until then, activity and dialog stay null and the dialog is never
 * dismissed.
 */
package com.rensavia.rensavia.object.order;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import com.velrilio.capitalcertlib.callback.SignCallback;

public abstract class CapitalSignCallback implements SignCallback {
    private Activity activity;
    private Dialog dialog;

    @Override
    public void onFailure(String title, int code, String msg) {
        dismissDialog();
    }

    @Override
    public void onSigned(String csr, String account, String token,
                  String signature, String data, String price,
                  String note, String logoMd5, String logoPath,
                  String remark, String remark3) {

        // The subclass handles the data before the dialog is cancelled, so the dialog is still
        // showing while onDataReceived runs.
        onDataReceived(new CapitalSignData(
                csr, account, token, signature, data, price, note,
                logoMd5, logoPath, remark, remark3
        ));
        dismissDialog();
    }

    private void dismissDialog() {
        // The isFinishing check skips cancelling when the owning activity is already closing.
        if (dialog != null && activity != null && !activity.isFinishing()) {
            dialog.cancel();
        }
    }


    public abstract void onDataReceived(CapitalSignData data);

    /**
     * Returns this so the callback can be attached inline where it is created.
     */
    public CapitalSignCallback attach(Activity act, Dialog dlg) {
        this.activity = act;
        this.dialog = dlg;
        return this;
    }

    public class CapitalSignData {
        public String account, token, price, remark;

        /**
         * Reads eleven positional values, so a shorter array throws
         * ArrayIndexOutOfBoundsException. Only four of them are kept in public fields.
         */
        public CapitalSignData(String...args){
            String csr =  args[0];
            account = args[1];
            token = args[2];
            String signature =  args[3];
            price = args[4];
            String data =  args[5];
            String note =  args[6];
            String logoMd5 =  args[7];
            String logoPath =  args[8];
            remark = args[9];
            String remark3 =  args[10];
            // the signing result is sensitive, so only its arrival is logged
            Log.e("KF", "CapitalSignData received");
        }
    }
}

/*
 * Runs a certificate setup followed by a signing request with the bundled certificate library, and
 * logs each outcome. onCreate starts initCertificate, whose success callback triggers requestSign.
 * Signing therefore runs only after a successful init, and failures at either step are only
 * logged.
 */
package com.rensavia.rensavia.activity;

import android.os.Bundle;
import android.util.Log;

import com.velrilio.capitalcertlib.CapitalCert;
import com.velrilio.capitalcertlib.callback.CertCallback;
import com.velrilio.capitalcertlib.callback.SignCallback;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.base.BaseActivity2;

public class ActivityCert extends BaseActivity2 {
  /**
   * One certificate client is shared by both steps, so the signing call uses the state left by
   * initCert.
   */
  private CapitalCert capitalCert = new CapitalCert(true);

  /**
   * Passes the credentials and this activity's context to the library; the result comes back only
   * through the callback.
   */
  private void initCertificate(String loginId, String loginPwd) {
    capitalCert.initCert(loginId, loginPwd, context, new CertCallback() {
      @Override
      public void onFailure(String message, int code, String data) {
        Log.d("kf? (Cert)", "certError: " + message + " , " + code + " , " + data);
      }

      @Override
      public void onSuccess(String data) {
        Log.d("kf? (Cert)", "certSuccess: " + (data == null ? "null" : data));

        // The signing request is chained here, so it never runs if initialisation fails.
        requestSign("A123456789");
      }
    });
  }

  /**
   * Requests a signature for a fixed numeric string with an empty third argument.
   */
  private void requestSign(String loginId) {
    capitalCert.getSign(
            loginId,
            "68613242330100020191218163000",
            "", new SignCallback() {
      @Override
      public void onFailure(String message, int code, String data) {
        Log.d("kf? (Cert)", "certError: " + message + " , " + data);
      }

      // Every field of the signed result is written to the debug log, one line each; nothing is
      // stored or shown on screen.
      @Override
      public void onSigned(String userId,
                    String plaintext,
                    String signText,
                    String certCN,
                    String serialNo,
                    String startDate,
                    String endDate,
                    String issdn,
                    String subdn,
                    String finger,
                    String other) {
        Log.d("kf? (Cert)", "certSignString: userId = " + userId);
        Log.d("kf? (Cert)", "certSignString: plaintext = " + plaintext);
        Log.d("kf? (Cert)", "certSignString: signText = " + signText);
        Log.d("kf? (Cert)", "certSignString: certCN = " + certCN);
        Log.d("kf? (Cert)", "certSignString: serialNo = " + serialNo);
        Log.d("kf? (Cert)", "certSignString: startDate = " + startDate);
        Log.d("kf? (Cert)", "certSignString: endDate = " + endDate);
        Log.d("kf? (Cert)", "certSignString: issdn = " + issdn);
        Log.d("kf? (Cert)", "certSignString: subdn = " + subdn);
        Log.d("kf? (Cert)", "certSignString: finger = " + finger);
        Log.d("kf? (Cert)", "certSignString: ???? = " + other);
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_cert);

    initCertificate("A123456789", "YOUR_PASSWORD");
  }
}

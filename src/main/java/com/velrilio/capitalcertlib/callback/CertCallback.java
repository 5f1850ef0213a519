package com.velrilio.capitalcertlib.callback;

/**
 * Result of CapitalCert.initCert / openCert. Both methods may be called on a background thread.
 */
public interface CertCallback {

    /** id is the login ID, code the failure class (100, 200, 300, 998, 999). */
    void onFailure(String id, int code, String message);

    /** The certificate is usable; id is the login ID. */
    void onSuccess(String id);
}

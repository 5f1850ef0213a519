package com.velrilio.capitalcertlib.callback;

/**
 * Result of CapitalCert.getSign.
 */
public interface SignCallback {

    /** id is the login ID, code 100 (not initialised), 200 (not ready) or 999 (signing failed). */
    void onFailure(String id, int code, String message);

    /**
     * sign is the Base64 signature of the message; certId the certificate serial number in hex;
     * cert the certificate as stored; notBefore/notAfter formatted with the caller's pattern;
     * certBytes the decimal byte list of the certificate's Base64 text.
     */
    void onSigned(String id, String message, String sign, String commonName, String certId,
                  String cert, String notBefore, String notAfter, String issuerDN,
                  String subjectDN, String certBytes);
}

package com.velrilio.capitalcertlib;

/**
 * JSON body of GetRSAPublicKey.ashx and Login.ashx (serialised with Gson; null fields are left
 * out). Password is the RSA-encrypted password in Base64.
 */
public class RequestLoginData {
    public String LoginID;
    public String Password;
    public String KeyName;
    public String Source;
}

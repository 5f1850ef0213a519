package com.velrilio.capitalcertlib;

/**
 * Parts of the "datas" object in the Gateway replies, read with Gson.
 */
public class ReceivedLoginData {

    /** One entry of datas.Account in the Login.ashx reply. */
    public static class Account {
        public String Acno;
        public String BrokerID;
    }

    /** datas of the GetRSAPublicKey.ashx reply: the PEM public key and the name to log in with. */
    public static class KeyData {
        public String PublicKey_PEM;
        public String KeyName;
    }
}

/*
 * Pairs a billing data payload with its signature, both as strings.
 */
package com.rensavia.rensavia.domain;

public class ItemInAppBilling {

    public String data;
    public String signature;

}

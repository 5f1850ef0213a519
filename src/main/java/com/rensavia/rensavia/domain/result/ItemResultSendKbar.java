/*
 * Adds prevND to the match request fields, and the constructor sets it to "0".
 */
package com.rensavia.rensavia.domain.result;

public class ItemResultSendKbar extends ItemResultSendMatch {
    public String prevND;

    public ItemResultSendKbar() {
        prevND = "0";
    }
}

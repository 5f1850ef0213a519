/*
 * Holds the base request fields, and every instance, including subclasses, has deviceType fixed to
 * "A".
 */
package com.rensavia.rensavia.domain.result;

public class ItemResultBase {
    public ItemResultBase() {
        deviceType = "A";
    }

    public final String deviceType;
    public String deviceToken;
    public String deviceUUID;
    public String checksum;
}

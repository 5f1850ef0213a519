/*
 * Adds a device version to the member request fields.
 */
package com.rensavia.rensavia.domain.result;

public class ItemResultAppVersion extends ItemResultMember {
    public String deviceVersion;
}

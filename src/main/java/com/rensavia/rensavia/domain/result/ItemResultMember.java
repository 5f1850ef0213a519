/*
 * Adds a member token to the base request fields.
 */
package com.rensavia.rensavia.domain.result;

public class ItemResultMember extends ItemResultBase {
    public String memberToken;
}

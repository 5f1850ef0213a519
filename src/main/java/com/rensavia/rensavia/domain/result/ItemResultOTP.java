/*
 * Adds a code string to the member request fields.
 */
package com.rensavia.rensavia.domain.result;

public class ItemResultOTP extends ItemResultMember {
    public String code;
}

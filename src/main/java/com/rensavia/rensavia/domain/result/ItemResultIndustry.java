/*
 * Adds first_id and second_id strings to the member request fields.
 */
package com.rensavia.rensavia.domain.result;

public class ItemResultIndustry extends ItemResultMember {
    public String first_id;
    public String second_id;
}

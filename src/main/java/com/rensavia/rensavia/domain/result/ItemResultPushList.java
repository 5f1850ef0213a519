/*
 * Adds a type string and a page string to the member request fields.
 */
package com.rensavia.rensavia.domain.result;

public class ItemResultPushList extends ItemResultMember {
    public String type;
    public String page;
}

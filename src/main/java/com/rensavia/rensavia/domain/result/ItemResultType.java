/*
 * Adds id and type strings to the member request fields.
 */
package com.rensavia.rensavia.domain.result;

public class ItemResultType extends ItemResultMember {
    public String id;
    public String type;
}

/*
 * Adds a push status string to the member request fields.
 */
package com.rensavia.rensavia.domain.result;

public class ItemResultPush extends ItemResultMember {

    public String push_status;
}

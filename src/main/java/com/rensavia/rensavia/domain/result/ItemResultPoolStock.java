/*
 * Adds a stock number to the member request fields.
 */
package com.rensavia.rensavia.domain.result;

public class ItemResultPoolStock extends ItemResultMember {
    public String stockNo;
}

/*
 * Adds a single stocks string to the member request fields.
 */
package com.rensavia.rensavia.domain.result;

public class ItemResultStocks extends ItemResultMember {
    public String stocks;
}

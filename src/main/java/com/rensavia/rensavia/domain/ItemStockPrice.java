/*
 * Holds a single content string.
 */
package com.rensavia.rensavia.domain;

public class ItemStockPrice {
    public String content;
}

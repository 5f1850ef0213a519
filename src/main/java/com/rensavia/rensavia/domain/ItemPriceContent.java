/*
 * Adds no members to RFStockPrice and serves as a separate type with the same fields.
 */
package com.rensavia.rensavia.domain;

import com.talrevex.starwave_meta.params.RFStockPrice;

public class ItemPriceContent extends RFStockPrice {

}

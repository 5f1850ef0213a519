/*
 * Adds receipt data, a transaction id and a product id to the member request.
 */
package com.rensavia.rensavia.domain.result;

public class ItemResultProgram extends ItemResultMember {
    public String receiptData;
    public String transactionId;
    public String productId;
}

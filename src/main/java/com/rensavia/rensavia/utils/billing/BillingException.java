/*
 * Checked exception that carries a BillingResult. The code-and-message constructors build the
 * result first and all chain down to the first constructor, so the exception's message is always
 * the result's composed message.
 */
package com.rensavia.rensavia.utils.billing;

public class BillingException extends Exception {

    BillingResult result;

    public BillingException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }

    public BillingException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    public BillingException(BillingResult r) {
        this(r, null);
    }

    public BillingException(int response, String message) {
        this(new BillingResult(response, message));
    }

    public BillingResult getResult() {
        return this.result;
    }
}

/*
 * Pairs a billing response code with a readable message; code 0 alone counts as success, and every
 * other code is a failure.
 */
package com.rensavia.rensavia.utils.billing;

public class BillingResult {

    String message;
    int responseCode;

    public BillingResult(int responseCode, String message) {
        this.responseCode = responseCode;
        // A null or blank message becomes the code's description alone; otherwise the description
        // is appended, so code 0 with message "bad" gives "bad (response: " plus the description
        // of 0 plus ")".
        this.message = message == null || message.trim().length() == 0 ? BillingHelper.getResponseDescription(responseCode) :
                message + " (response: " + BillingHelper.getResponseDescription(responseCode) + ")";
    }

    public String getMessage() {
        return this.message;
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public boolean isSuccess() {
        return this.responseCode == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}

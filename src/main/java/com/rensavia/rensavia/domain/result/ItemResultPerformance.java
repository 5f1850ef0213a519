/*
 * Adds firstId and secondId strings to the member request fields.
 */
package com.rensavia.rensavia.domain.result;

public class ItemResultPerformance extends ItemResultMember {
    public String firstId;
    public String secondId;
}

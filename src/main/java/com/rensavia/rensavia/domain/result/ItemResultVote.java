/*
 * Adds rebotType, type, rate and total strings to the member request.
 */
package com.rensavia.rensavia.domain.result;

public class ItemResultVote extends ItemResultMember {
    public String rebotType;
    public String type;
    public String rate;
    public String total;
}

/*
 * Adds product, member, mobile, payment flag, number and account strings to the member request.
 */
package com.rensavia.rensavia.domain.result;

public class ItemResultXFlash extends ItemResultMember {
    public String product_id;
    public String member_id;
    public String member_mobile;
    public String is_pay;
    public String no;
    public String member_account;
}

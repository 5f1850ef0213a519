/*
 * Extends the base request with account, member token, pwd1, pwd2 and mobile.
 */
package com.rensavia.rensavia.domain.result;

public class ItemResultRegister extends ItemResultBase {
    public String account;
    public String memberToken;
    public String pwd1;
    public String pwd2;
    public String mobile;

}

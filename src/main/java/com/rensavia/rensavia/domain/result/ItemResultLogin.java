/*
 * Extends the base request with account, password and version strings.
 */
package com.rensavia.rensavia.domain.result;

public class ItemResultLogin extends ItemResultBase {
    public String account;
    public String pwd;
    public String version;
}

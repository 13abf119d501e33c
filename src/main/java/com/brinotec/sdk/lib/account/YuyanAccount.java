/*
 * A password login built on the guest account: accountId serves as the username, and the password
 * is kept beside it, left null by the one-argument constructor.
 */
package com.brinotec.sdk.lib.account;

public class YuyanAccount extends VisitorAccount {
    private String password;

    public YuyanAccount(String accountId, String password) {
        super(accountId);
        this.password = password;
    }

    public YuyanAccount(String accountId) {
        super(accountId);
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String getThirdName() {
        return "yy-user";
    }

    @Override
    public String getType() {
        return "password";
    }
}

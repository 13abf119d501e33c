/*
 * A guest account identified only by the accountId given at construction; it has no third-party
 * object or token, returns fixed name and type strings, and never counts as expired.
 */
package com.brinotec.sdk.lib.account;

public class VisitorAccount extends BaseAccount<Void> {

    private String accountId;

    public VisitorAccount(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }

    @Override
    public String getThirdId() {
        return accountId;
    }

    @Override
    public String getThirdName() {
        return "Visitor-ss";
    }

    @Override
    public String getThirdToken() {
        return null;
    }

    @Override
    public String getType() {
        return "visitor_identity";
    }

    @Override
    public boolean isTokenExpired() {
        return false;
    }
}

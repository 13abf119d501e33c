/*
 * Adapts a Facebook AccessToken given at construction to the account interface; id and token are
 * read from it, and a null token gives null for both and counts as expired.
 */
package com.brinotec.sdk.lib.account;

import com.facebook.AccessToken;

public class FacebookAccount extends BaseAccount {

    /**
     * Held here rather than in thirdAccount, which this class leaves unused.
     */
    private AccessToken accessToken;

    private String name;
    private String id;

    public FacebookAccount(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public String getThirdId() {
        return accessToken != null ? accessToken.getUserId() : null;
    }

    @Override
    public String getThirdName() {
        return name;
    }

    @Override
    public String getThirdToken() {
        return accessToken != null ? accessToken.getToken() : null;
    }

    @Override
    public boolean isTokenExpired() {
        return accessToken == null || accessToken.isExpired();
    }

    @Override
    public String getType() {
        return "facebook";
    }

}

/*
 * Reads id, display name, ID token and expiry from the GoogleSignInAccount in thirdAccount, which
 * must be set with setThirdAccount after construction; until then the getters return null and
 * isTokenExpired returns true.
 */
package com.brinotec.sdk.lib.account;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class GoogleAccount extends BaseAccount<GoogleSignInAccount> {


    @Override
    public String getThirdId() {
        return thirdAccount != null ? thirdAccount.getId() : null;
    }

    @Override
    public String getThirdName() {
        return thirdAccount != null ? thirdAccount.getDisplayName() : null;
    }

    @Override
    public String getThirdToken() {
        return thirdAccount != null ? thirdAccount.getIdToken() : null;
    }

    @Override
    public boolean isTokenExpired() {
        return thirdAccount == null || thirdAccount.isExpired();
    }

    @Override
    public String getType() {
        return "google";
    }
}

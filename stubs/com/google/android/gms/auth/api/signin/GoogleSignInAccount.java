/*
 * Stand-in for Google Sign-In's GoogleSignInAccount: the signed-in account, made by GoogleSignIn
 * from the sign-in screen's result.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;
    private final String displayName;
    private final String idToken;
    private final long expiresAt;

    GoogleSignInAccount(String id, String displayName, String idToken, long expiresAt) {
        this.id = id;
        this.displayName = displayName;
        this.idToken = idToken;
        this.expiresAt = expiresAt;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdToken() {
        return idToken;
    }

    public boolean isExpired() {
        return expiresAt <= System.currentTimeMillis();
    }
}

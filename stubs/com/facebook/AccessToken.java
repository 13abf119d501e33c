/*
 * Stand-in for the Facebook SDK's AccessToken: a login token with its user id and expiry (epoch ms),
 * and the current token, set by a successful login and cleared by LoginManager.logOut().
 */
package com.facebook;

public class AccessToken {
    private static volatile AccessToken current;

    private final String token;
    private final String userId;
    private final long expiresAt;

    public AccessToken(String token, String userId, long expiresAt) {
        this.token = token;
        this.userId = userId;
        this.expiresAt = expiresAt;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return expiresAt <= System.currentTimeMillis();
    }
}

/*
 * Stand-in for Google Sign-In's GoogleSignInOptions: what sign-in asks for (an id token for a
 * server client id, the e-mail address).
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    String serverClientId;
    boolean requestEmail;

    public static class Builder {
        private final GoogleSignInOptions options = new GoogleSignInOptions();

        public Builder(GoogleSignInOptions base) {
            options.serverClientId = base.serverClientId;
            options.requestEmail = base.requestEmail;
        }

        public Builder requestIdToken(String serverClientId) {
            options.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            options.requestEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return options;
        }
    }
}

/*
 * Stand-in for Google Sign-In's GoogleSignIn. The Google account screen is started with
 * GoogleSignInClient.getSignInIntent(): action "com.google.android.gms.auth.SIGN_IN", extras
 * "serverClientId" (String, from requestIdToken) and "requestEmail" (boolean). The screen's result
 * intent carries the chosen account as String extras "id", "displayName", "idToken" and the long
 * "expiresAt" (epoch ms; one hour from now when absent). No intent, or one without "id" (as on a
 * cancel), is a failed sign-in. The last signed-in account is kept until GoogleSignInClient.signOut().
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    static volatile GoogleSignInAccount lastAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    /** A successful Task with the screen's account, else one failed with ApiException 12501. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null) {
            return new Task<>(null, new ApiException(12501, "Sign in canceled."));
        }
        lastAccount = new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("displayName"),
                data.getStringExtra("idToken"), data.getLongExtra("expiresAt", System.currentTimeMillis() + 3600000L));
        return new Task<>(lastAccount, null);
    }
}

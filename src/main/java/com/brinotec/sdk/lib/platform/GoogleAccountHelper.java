/*
 * Google Sign-In for the SDK. _internalLogin builds a GoogleSignInClient that requests an ID token
 * for the server client id plus email. An unexpired last-signed-in account is used directly;
 * otherwise the sign-in activity is started with a request code that records whether this is a
 * login or a bind. onActivityResult maps that code back to the flag, and handleLoginResult turns
 * the account into a GoogleAccount for doSdkLogin or doSdkBindVisitor. Logout reports success only
 * after Google's own signOut completes.
 */
package com.brinotec.sdk.lib.platform;

import android.app.Activity;
import android.content.Intent;

import com.brinotec.sdk.lib.account.BaseAccount;
import com.brinotec.sdk.lib.account.GoogleAccount;
import com.brinotec.sdk.lib.util.Logger;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleAccountHelper extends BasePlatformHelper<GoogleAccount> {
    /**
     * The two request codes are the only way the login-or-bind choice survives the activity round
     * trip.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_SIGN_IN_BIND_VISITOR= 9002;
    /**
     * Always overwritten by the constructor argument, which must be non-null.
     */
    private String mServerClientId = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
    /**
     * Created by each _internalLogin; it is null until a login or bind has run, which is why
     * clearCache checks it.
     */
    private GoogleSignInClient mGoogleSignInClient;

    public GoogleAccountHelper(Activity activity, String serverClientId) {
        super(activity);
        TAG = this.getClass().getSimpleName();
        if (serverClientId == null) {
            throw new RuntimeException("init GoogleAccountHelper error. no clientId.");
        }
        this.mServerClientId = serverClientId;
    }

    @Override
    public void init() {
        if (this.activity == null || this.mServerClientId == null) {
            throw new RuntimeException("init GoogleAccountHelper error, param not set");
        }
        // Repeat calls return here, so init starts at most one sign-in per helper.
        if (this.inited) {
            return;
        }

        // init therefore begins signing in at once and may show the Google sign-in screen.
        this.login();
        this.inited = true;
    }

    @Override
    public Platform getPlatform() {
        return Platform.GOOGLE;
    }

    @Override
    public void login(String... params) {
        _internalLogin(false);
    }

    @Override
    public void visitorBind(String... params) {
        _internalLogin(true);
    }

    @Override
    public void clearCache() {
        if (mGoogleSignInClient != null) {
            mGoogleSignInClient.signOut();
        }
    }

    private void _internalLogin(boolean isVisitorBind) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(mServerClientId)
                .requestEmail()
                .build();

        // Rebuilt on every call, replacing any earlier client.
        mGoogleSignInClient = GoogleSignIn.getClient(this.activity, gso);

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this.activity);
        // A cached, unexpired account skips the UI for both login and bind.
        if (account != null && !account.isExpired()) {
            Logger.d(TAG, "google local login success.");
            GoogleAccount act = new GoogleAccount();
            act.setThirdAccount(account);
            if (isVisitorBind) {
                doSdkBindVisitor(act);
            } else {
                doSdkLogin(act);
            }
            return;
        }

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        int requestCode = isVisitorBind ? RC_SIGN_IN_BIND_VISITOR : RC_SIGN_IN;
        this.activity.startActivityForResult(signInIntent, requestCode);
    }

    @Override
    public void logout() {
        // Without a successful login, logout only logs and sends no callback at all.
        if (this.currentAccount == null) {
            Logger.e(TAG, "can't logout. not login yet.");
            return;
        }

        doSDKLogout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so the host can forward every result here.
        if (requestCode == RC_SIGN_IN || requestCode == RC_SIGN_IN_BIND_VISITOR) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleLoginResult(task, requestCode == RC_SIGN_IN_BIND_VISITOR);
        }
    }

    private void handleLoginResult(Task<GoogleSignInAccount> completedTask, boolean isVisitorBind) {
        try {
            // Throws ApiException when sign-in failed or was cancelled; both cases become an error
            // callback for the matching action.
            GoogleSignInAccount googleSignInAccount = completedTask.getResult(ApiException.class);
            GoogleAccount act = new GoogleAccount();
            act.setThirdAccount(googleSignInAccount);
            Logger.d(TAG, "google login success.");
            if (isVisitorBind) {
                doSdkBindVisitor(act);
            } else {
                doSdkLogin(act);
            }
        } catch (ApiException e) {
            e.printStackTrace();
            SDKAction action = isVisitorBind ? SDKAction.BindVisitor : SDKAction.Login;
            sendErrorCallback(action, this.getPlatform(), e);
        }
    }

    @Override
    public BaseAccount getThirdAccount() {
        return this.currentAccount;
    }

    @Override
    protected void sendResultCallback(SDKAction action, Platform platform, BaseAccount account) {
        if (action == SDKAction.Logout) {
             // The success callback is delayed until signOut completes, whether or not it
             // succeeded. Binding the listener to the activity ties it to that activity's
             // lifecycle.
             mGoogleSignInClient.signOut().addOnCompleteListener(activity, task -> super.sendResultCallback(action, platform, account));
        } else {
            super.sendResultCallback(action, platform, account);
        }
    }

    @Override
    public void release() {
        // mGoogleSignInClient is left in place.
        this.currentAccount = null;
        this.activity = null;
    }
}

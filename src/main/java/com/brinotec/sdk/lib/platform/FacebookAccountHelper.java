/*
 * Facebook sign-in for the SDK. login reuses a cached, unexpired AccessToken without showing any
 * UI; otherwise it registers a FacebookCallback with LoginManager and starts a public_profile
 * read-permission login. The returned token becomes a FacebookAccount passed to doSdkLogin or
 * doSdkBindVisitor. callbackManager links the two halves, so the host must forward
 * onActivityResult or the callback never fires. A successful logout also clears the Facebook
 * session.
 */
package com.brinotec.sdk.lib.platform;

import android.app.Activity;
import android.content.Intent;

import com.brinotec.sdk.lib.account.BaseAccount;
import com.brinotec.sdk.lib.account.FacebookAccount;
import com.brinotec.sdk.lib.util.Logger;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class FacebookAccountHelper extends BasePlatformHelper<FacebookAccount> {
    private CallbackManager callbackManager;

    public FacebookAccountHelper(Activity activity) {
        super(activity);
        // release unregisters and nulls this manager, after which forwarded activity results are
        // ignored.
        callbackManager = CallbackManager.Factory.create();
        TAG = this.getClass().getSimpleName();
    }

    @Override
    public void init() {
    }

    @Override
    public void login(String... params) {
        AccessToken loginToken = AccessToken.getCurrentAccessToken();
        // Only login takes this shortcut; visitorBind always goes through the Facebook login
        // screen.
        if (loginToken != null && !loginToken.isExpired()) {
            Logger.d(TAG, "fb local login success.");
            FacebookAccount act = new FacebookAccount(loginToken);
            doSdkLogin(act);
            return;
        }

        _internalLogin(false);
    }

    @Override
    public void visitorBind(String... params) {
        _internalLogin(true);
    }

    @Override
    public void logout() {
        doSDKLogout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.callbackManager != null) {
            this.callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void release() {
        LoginManager.getInstance().unregisterCallback(callbackManager);
        this.callbackManager = null;
        this.activity = null;
        this.currentAccount = null;
    }

    @Override
    public BaseAccount getThirdAccount() {
        return this.currentAccount;
    }

    @Override
    public Platform getPlatform() {
        return Platform.FACEBOOK;
    }

    @Override
    protected void sendResultCallback(SDKAction action, Platform platform, BaseAccount account) {
        // The Facebook session is cleared only after the backend logout succeeded; a failed logout
        // leaves it signed in.
        if (SDKAction.Logout == action) {
            LoginManager.getInstance().logOut();
        }
        super.sendResultCallback(action, platform, account);
    }

    @Override
    public void clearCache() {
        // Clears only the Facebook session, not the SDK token or currentAccount.
        LoginManager.getInstance().logOut();
    }

    private void _internalLogin(boolean isVisitorBind) {
        // Fixed before the flow starts, so cancel and error are reported under the operation that
        // began it.
        final SDKAction action = isVisitorBind ? SDKAction.BindVisitor : SDKAction.Login;
        FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                FacebookAccount act = new FacebookAccount(loginResult.getAccessToken());
                if (isVisitorBind) {
                    doSdkBindVisitor(act);
                } else {
                    doSdkLogin(act);
                }
            }

            @Override
            public void onCancel() {
                // A plain Exception reaches sendErrorCallback with code -1.
                Exception exc = new Exception(isVisitorBind ? "Bind canceled." : "Login canceled.");
                sendErrorCallback(action, getPlatform(), exc);
            }

            @Override
            public void onError(FacebookException e) {
                sendErrorCallback(action, getPlatform(), e);
            }
        };

        // The callback is registered before login starts so the result delivered through
        // callbackManager reaches it.
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
        LoginManager.getInstance().logInWithReadPermissions(this.activity, Arrays.asList("public_profile"));
    }
}

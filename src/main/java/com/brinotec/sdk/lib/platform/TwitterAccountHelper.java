/*
 * Twitter sign-in through the Twitter SDK. The constructor initializes Twitter with the key and
 * secret held by YYSDKManager. login reuses an active session whose token has not expired;
 * otherwise _internalLogin calls authorize, and its callback turns the session into a
 * TwitterAccount for doSdkLogin or doSdkBindVisitor. A single, lazily created TwitterAuthClient
 * handles authorize, activity results and cancellation, so the host must forward onActivityResult.
 * A successful logout cancels pending authorization and clears the active session.
 */
package com.brinotec.sdk.lib.platform;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.brinotec.sdk.lib.YYSDKManager;
import com.brinotec.sdk.lib.account.BaseAccount;
import com.brinotec.sdk.lib.account.TwitterAccount;
import com.brinotec.sdk.lib.util.Logger;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

public class TwitterAccountHelper extends BasePlatformHelper<TwitterAccount> {
    /**
     * Volatile so the double-checked creation below publishes a fully built client; release nulls
     * it, and the next use creates a new one.
     */
    private volatile TwitterAuthClient authClient;

    private TwitterAuthClient getTwitterAuthClient() {
        if (authClient == null) {
            // Locks on the class, which all instances share; the second check stops two racing
            // threads from each creating a client.
            synchronized (TwitterAccountHelper.class) {
                if (authClient == null) {
                    authClient = new TwitterAuthClient();
                }
            }
        }
        return authClient;
    }

    public TwitterAccountHelper(Activity activity) {
        super(activity);
        // Runs on every construction, with debug mode on and logging at DEBUG level.
        Twitter.initialize(
                new TwitterConfig.Builder(activity.getApplicationContext())
                        .logger(new DefaultLogger(Log.DEBUG))
                        .twitterAuthConfig(new TwitterAuthConfig(
                                YYSDKManager.get().getTwitterKey(),
                                YYSDKManager.get().getTwitterSecret()))
                        .debug(true)
                        .build()
        );
    }

    @Override
    public void init() {
    }

    @Override
    public void login(String... params) {
        TwitterSession activeSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
        // An expired session falls through to the interactive authorize flow.
        if (activeSession != null && !activeSession.getAuthToken().isExpired()) {
            Logger.d(TAG, "twitter local login success.");
            TwitterAccount act = new TwitterAccount(activeSession);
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
        // Forwarded for every request code, not only Twitter's.
        getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public BaseAccount getThirdAccount() {
        return this.currentAccount;
    }

    @Override
    public void release() {
        this.currentAccount = null;
        this.authClient = null;
        this.activity = null;
    }

    @Override
    protected void sendResultCallback(SDKAction action, Platform platform, BaseAccount account) {
        if (SDKAction.Logout == action) {
            // Reached only after the backend logout succeeded; a failed logout keeps the local
            // session.
            getTwitterAuthClient().cancelAuthorize();
            TwitterCore.getInstance().getSessionManager().clearActiveSession();
        }
        super.sendResultCallback(action, platform, account);
    }

    @Override
    public Platform getPlatform() {
        return Platform.TWITTER;
    }

    @Override
    public void clearCache() {
        // Clears only the local session, not the SDK token or currentAccount.
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }

    private void _internalLogin(boolean isVisitorBind) {
        // Fixed before authorize, so a failure is reported under the operation that began it.
        final SDKAction action = isVisitorBind ? SDKAction.BindVisitor : SDKAction.Login;
        getTwitterAuthClient().authorize(activity, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                TwitterAccount act = new TwitterAccount(result.data);
                if (isVisitorBind) {
                    doSdkBindVisitor(act);
                } else {
                    doSdkLogin(act);
                }
            }

            @Override
            public void failure(TwitterException exception) {
                sendErrorCallback(action, getPlatform(), exception);
            }
        });
    }
}

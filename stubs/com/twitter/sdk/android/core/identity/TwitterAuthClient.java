/*
 * Stand-in for Twitter Kit's TwitterAuthClient. authorize starts the Twitter authorize screen with
 * startActivityForResult, request code 140, action "com.twitter.AUTHORIZE", and keeps the callback.
 * The screen's result: RESULT_CANCELED or no intent fails with "Authorize canceled."; no String
 * extra "token" fails with "Authorize failed."; otherwise the long extra "userId" and String extras
 * "userName", "token", "secret" make a TwitterSession, which becomes the active session, then
 * success. Needs Twitter.initialize first.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    private static final int REQUEST_CODE = 140;
    private final TwitterCore core = TwitterCore.getInstance();
    private volatile Callback<TwitterSession> pending;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        pending = callback;
        activity.startActivityForResult(new Intent("com.twitter.AUTHORIZE"), REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback<TwitterSession> callback = pending;
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        pending = null;
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            callback.failure(new TwitterException("Authorize canceled."));
        } else if (data.getStringExtra("token") == null) {
            callback.failure(new TwitterException("Authorize failed."));
        } else {
            TwitterSession session = new TwitterSession(new TwitterAuthToken(data.getStringExtra("token"),
                    data.getStringExtra("secret")), data.getLongExtra("userId", 0), data.getStringExtra("userName"));
            core.getSessionManager().setActiveSession(session);
            callback.success(new Result<>(session));
        }
    }

    public void cancelAuthorize() {
        pending = null;
    }
}

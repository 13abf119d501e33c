/*
 * Stand-in for the Facebook SDK's LoginManager. logInWithReadPermissions starts the Facebook login
 * screen with startActivityForResult, request code 64206, action "com.facebook.LOGIN" and the
 * permissions as the String ArrayList extra "permissions". The screen's result, passed on by a
 * CallbackManager, goes to the callback registered for that manager: a String extra "error" gives
 * onError(FacebookException(error)); RESULT_CANCELED or no intent gives onCancel(); otherwise the
 * String extras "token", "userId" and the long "expiresAt" (epoch ms; 60 days from now when absent)
 * become the current AccessToken and onSuccess(LoginResult).
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

public class LoginManager {
    private static final int REQUEST_CODE = 64206;
    private static final LoginManager INSTANCE = new LoginManager();
    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new WeakHashMap<>();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    public synchronized void unregisterCallback(CallbackManager callbackManager) {
        callbacks.remove(callbackManager);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent("com.facebook.LOGIN")
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions)), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** Called by CallbackManager (the real SDK does this inside its own callback manager). */
    public boolean onActivityResult(CallbackManager callbackManager, int requestCode, int resultCode, Intent data) {
        FacebookCallback<LoginResult> callback;
        synchronized (this) {
            callback = callbacks.get(callbackManager);
        }
        if (requestCode != REQUEST_CODE || callback == null) {
            return false;
        }
        if (data != null && data.hasExtra("error")) {
            callback.onError(new FacebookException(data.getStringExtra("error")));
        } else if (resultCode == Activity.RESULT_CANCELED || data == null) {
            callback.onCancel();
        } else {
            AccessToken token = new AccessToken(data.getStringExtra("token"), data.getStringExtra("userId"),
                    data.getLongExtra("expiresAt", System.currentTimeMillis() + 60L * 24 * 3600000));
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        }
        return true;
    }
}

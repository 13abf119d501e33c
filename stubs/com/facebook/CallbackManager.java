/*
 * Stand-in for the Facebook SDK's CallbackManager: the host passes its activity results here and
 * they reach the FacebookCallback that LoginManager registered for this manager.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public interface CallbackManager {
    /** True when the result was the Facebook login screen's and went to a registered callback. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return LoginManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
                }
            };
        }
    }
}

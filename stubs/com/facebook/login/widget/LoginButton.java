/*
 * Stand-in for the Facebook SDK's LoginButton: a Button whose click listener, from
 * getNewLoginClickListener(), logs in with the "public_profile" read permission for the activity
 * the button is in.
 */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.login.LoginManager;

import java.util.Arrays;

public class LoginButton extends Button {
    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(getNewLoginClickListener());
    }

    protected LoginClickListener getNewLoginClickListener() {
        return new LoginClickListener();
    }

    protected class LoginClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Context context = getContext();
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            LoginManager.getInstance().logInWithReadPermissions((Activity) context, Arrays.asList("public_profile"));
        }
    }
}

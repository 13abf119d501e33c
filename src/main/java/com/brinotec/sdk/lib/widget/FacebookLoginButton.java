/*
 * Facebook LoginButton variant whose click-listener factory returns null, so the button does not
 * get the library's own login click listener.
 */
package com.brinotec.sdk.lib.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.login.widget.LoginButton;

public class FacebookLoginButton extends LoginButton {
    public FacebookLoginButton(Context context) {
        super(context);
    }

    public FacebookLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null takes the place of the listener the base class would otherwise create.
     */
    @Override
    protected LoginClickListener getNewLoginClickListener() {
        return null;
    }
}

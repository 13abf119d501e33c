/*
 * Builds the in-SDK account screen: the signed-in name and id, sign-in by visitor, Google,
 * Facebook, Twitter or password, and a logout button. Taps go through login, which binds instead
 * of logging in when the current user is a visitor. The view listens to the SDK manager for
 * results and errors. Both only hide the loading dialog and redraw from the manager's current
 * state through updateLoginStatus. init must be called after construction to register the
 * listener, and finish removes it.
 */
package com.brinotec.sdk.lib.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotec.sdk.lib.R;
import com.brinotec.sdk.lib.YYSDKManager;
import com.brinotec.sdk.lib.account.BaseAccount;
import com.brinotec.sdk.lib.platform.Platform;
import com.brinotec.sdk.lib.platform.PlatformListener;
import com.brinotec.sdk.lib.platform.SDKAction;
import com.brinotec.sdk.lib.platform.SdkError;
import com.brinotec.sdk.lib.widget.LoadingDialog;

public class AccountView extends FrameLayout implements View.OnClickListener, PlatformListener<BaseAccount> {
    private TextView    btnVisitor, btnGoogle, btnFacebook, btnTwitter, btnLogout, btnPassword, tvName, tvId, platformTip;
    private EditText etPassword;

    private View     infoLayout, pwdLayout, platformLayout;

    private LoadingDialog loadingDialog;

    public AccountView(@NonNull Context context) {
        this(context, null);
    }

    public AccountView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        //R.layout.activity_yy_account
        onCreate(null);
    }

    /**
     * The constructors do not call this; the owner must. The listener is registered before the
     * automatic login below, so that login's result reaches onResult. That login runs only when
     * the manager reports a current platform; otherwise the user picks one from the list.
     */
    public void init() {
        YYSDKManager.get().addActionListener(this);
        updateLoginStatus();
        //if not logined, login first
        if (!YYSDKManager.get().isLogined()) {
            if (YYSDKManager.get().getCurrentPlatform() != null)
                YYSDKManager.get().login(YYSDKManager.get().getCurrentPlatform());
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Inflates into this FrameLayout itself, so each findViewById below searches the inflated
        // layout. The constructors call this, so the views exist before init or any callback.
        LayoutInflater.from(getContext()).inflate(R.layout.activity_yy_account, this);

        infoLayout = findViewById(R.id.info_layout);
        platformLayout = findViewById(R.id.platform_layout);
        pwdLayout = findViewById(R.id.pwd_layout);

        platformTip = findViewById(R.id.tvPlatformTip);

        btnVisitor = findViewById(R.id.btn_visitor);
        btnGoogle = findViewById(R.id.btn_google);
        btnFacebook = findViewById(R.id.btn_facebook);
        btnTwitter = findViewById(R.id.btn_twitter);
        btnPassword = findViewById(R.id.btn_register);
        etPassword = findViewById(R.id.et_pwd);

        tvName = findViewById(R.id.tv_name);
        tvId = findViewById(R.id.tv_user_id);

        btnLogout = findViewById(R.id.btn_logout);

        findViewById(R.id.btnBack).setOnClickListener(this);
        btnVisitor.setOnClickListener(this);
        btnGoogle.setOnClickListener(this);
        btnFacebook.setOnClickListener(this);
        btnTwitter.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
        btnPassword.setOnClickListener(this);

        loadingDialog = LoadingDialog.create(getContext());
    }

    private void updateLoginStatus() {
        // Relies on getThirdAccount being non-null whenever isLogined is true.
        if (YYSDKManager.get().isLogined()) {
            BaseAccount mAccount = YYSDKManager.get().getThirdAccount();
            tvName.setText(mAccount.getThirdName());
            tvId.setText(mAccount.getThirdId());

            platformLayout.setVisibility(View.INVISIBLE);
            btnLogout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.VISIBLE);

            // A visitor sees the platform list again as bind targets, plus the password box, but
            // no visitor button. A non-visitor sees only their info and the logout button.
            boolean isVisitor = YYSDKManager.get().isVisitor();
            platformTip.setText(isVisitor ? "Bind with: " : "Login with: ");
            platformLayout.setVisibility(isVisitor ? View.VISIBLE : View.GONE);
            btnVisitor.setVisibility(isVisitor ? View.GONE : View.VISIBLE);
            pwdLayout.setVisibility(isVisitor ? View.VISIBLE : View.GONE);
        } else {
            tvName.setText("");
            tvId.setText("");
            infoLayout.setVisibility(View.GONE);
            btnLogout.setVisibility(View.GONE);
            pwdLayout.setVisibility(View.GONE);

            platformTip.setText("Login with: ");
            btnVisitor.setVisibility(View.VISIBLE);
            platformLayout.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_logout) {
            // 登出
            if (!YYSDKManager.get().useSdkLoading()) {
                loadingDialog.show();
            }
            // The loading dialog shown just above is dismissed in onResult or onError when the
            // logout reports back.
            YYSDKManager.get().logout();
        } else if (id == R.id.btnBack) {
            // Unregisters the listener before leaving, so this view gets no more callbacks once
            // the user center is closed.
            this.finish();
            YYSDKManager.get().exitUserCenter();
        } else if (id == R.id.btn_visitor) {
            // guest 登录
            login(Platform.VISITOR);
        } else if (id == R.id.btn_facebook) {
            login(Platform.FACEBOOK);
        } else if (id == R.id.btn_twitter) {
            login(Platform.TWITTER);
        } else if (id == R.id.btn_google) {
            login(Platform.GOOGLE);
        } else if (id == R.id.btn_register) {
            //注册或登录
            String password = etPassword.getText().toString().trim();
            // An all-blank entry is rejected before any loading dialog appears, because trim turns
            // it into an empty string.
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(getContext(), "password is empty", Toast.LENGTH_SHORT).show();
                return;
            }
            // The text is passed as one parameter; login below decides whether it becomes a bind
            // or a login.
            login(Platform.YU_YAN, password);
        }
    }

    private void login(Platform platform, String... params) {
        if (!YYSDKManager.get().useSdkLoading()) {
            loadingDialog.show();
        }
        // A logged-in visitor binds the chosen platform to the visitor account instead of starting
        // a fresh login. Tapping the visitor button in that state sends no request.
        if (YYSDKManager.get().isLogined() && YYSDKManager.get().isVisitor()) {
            // logged in as visitor: bind the platform instead of logging in
            if (platform == Platform.VISITOR)
                return;
            YYSDKManager.get().bindPlatform(platform, params);
        } else {
            YYSDKManager.get().login(platform, params);
        }
    }

    @Override
    public void onResult(SDKAction action, Platform platform, final BaseAccount response) {
        // Every action ends here, including logins started from init. The view redraws from the
        // manager, not from response.
        if (!YYSDKManager.get().useSdkLoading()) {
            loadingDialog.dismiss();
        }
        updateLoginStatus();
    }


    @Override
    public void onError(SDKAction action, Platform platform, SdkError error) {
        if (!YYSDKManager.get().useSdkLoading()) {
            loadingDialog.dismiss();
        }
        // The SdkError's toString is shown as is, then the status is redrawn the same way as on
        // success.
        Toast.makeText(getContext(), error.toString(), Toast.LENGTH_LONG).show();
        updateLoginStatus();
    }

    /**
     * Package-private and reached here only from the back button. It detaches the view from
     * manager callbacks but does not remove the view.
     */
    void finish() {
        YYSDKManager.get().removeActionListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}

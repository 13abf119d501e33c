/*
 * Abstract base for per-platform account helpers. Subclasses obtain a third-party credential and
 * hand it to doSdkLogin or doSdkBindVisitor, which exchange it with the backend through AccountApi
 * and store it in currentAccount only on success. Every outcome leaves through sendResultCallback
 * or sendErrorCallback, which forward to YYSDKManager; subclasses override sendResultCallback to
 * clear their own SDK session on Logout. Binding and user-info requests first wait for
 * checkRefreshTokenAsync, so they never run if the token refresh fails. currentAccount is the
 * state shared across all calls: it is set by login or bind, read by getUserInfo and cleared by
 * logout.
 */
package com.brinotec.sdk.lib.platform;

import android.app.Activity;
import android.content.Intent;

import com.solmetec.base.job.AsyncJob;
import com.solmetec.base.job.BaseRetryFunc;
import com.solmetec.base.net.HttpResponseException;
import com.brinotec.sdk.lib.ActionListener;
import com.brinotec.sdk.lib.YYSDKManager;
import com.brinotec.sdk.lib.account.BaseAccount;
import com.brinotec.sdk.lib.account.UserInfo;
import com.brinotec.sdk.lib.account.VisitorAccount;
import com.brinotec.sdk.lib.account.YuyanAccount;
import com.brinotec.sdk.lib.api.AccountApi;
import com.brinotec.sdk.lib.api.TokenInfo;
import com.brinotec.sdk.lib.api.TokenManager;
import com.brinotec.sdk.lib.util.Logger;

public abstract class BasePlatformHelper<T extends BaseAccount> {
    /**
     * Not final, so subclass constructors can replace it with their own class name for logging.
     */
    protected String TAG = BasePlatformHelper.class.getSimpleName();

    protected Activity activity;
    protected boolean inited = false;
    /**
     * Holds an account only after the backend accepted it; it is null before any successful login
     * and after a successful logout.
     */
    protected T currentAccount;

    public BasePlatformHelper(Activity activity) {
        // Rejected up front because subclasses use the activity to start sign-in screens and to
        // read preferences.
        if (activity == null) {
            throw new RuntimeException("init PlatformHelper error. no activity.");
        }
        this.activity = activity;
    }

    public abstract void init();

    public abstract Platform getPlatform();

    public abstract void login(String... params);

    public abstract void visitorBind(String... params);

    public abstract void logout();

    /**
     * Default does nothing; the host activity must forward its results here so that helpers driven
     * by activity results can finish sign-in.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public abstract BaseAccount getThirdAccount();

    public abstract void release();

    public abstract void clearCache();

    /**
     * Runs getToken off the calling thread via AsyncJob, retried through BaseRetryFunc(3).
     * currentAccount is assigned only in the success handler, so a failed attempt keeps the
     * previous account.
     */
    protected void doSdkLogin(T account) {
        Logger.d(TAG, "start sdk login.");
        AsyncJob.create(observable -> {
            try {
                String visitorId;
                // Visitor accounts send their account id as the visitor id; every other type sends
                // null.
                if (account instanceof VisitorAccount) {
                    visitorId = ((VisitorAccount) account).getAccountId();
                } else {
                    visitorId = null;
                }

                String username = null;
                String password = null;
                // Only YuyanAccount supplies a username and password; other types send nulls and
                // rely on type and third-party token.
                if (account != null && account instanceof YuyanAccount) {
                    YuyanAccount act = (YuyanAccount) account;
                    username = act.getAccountId();
                    password = act.getPassword();
                }

                AccountApi.getToken(account.getType(), visitorId, null, account.getThirdToken(), username, password);
                // The emitted value is ignored; it only triggers the success handler.
                observable.onNext(1);
            } catch (Exception exc) {
                // Routing the exception to onError lets the retry policy see it before the error
                // callback fires.
                observable.onError(exc);
            }
        }).defaultSchedules()
                .retryWhen(new BaseRetryFunc(3))
                .doOnNext(integer -> {
                    Logger.d(TAG, "sdk login success.");
                    currentAccount = account;
                    sendResultCallback(SDKAction.Login, getPlatform(), currentAccount);
                })
                .doOnError(throwable -> {
                    Logger.e(TAG, "sdk login error. " + throwable.getMessage());
                    sendErrorCallback(SDKAction.Login, getPlatform(), throwable);
                })
                .subscribe();
    }

    /**
     * The social account's type and third-party token go to bindSocialAccount only after a token
     * refresh succeeds; a refresh failure is reported as a BindVisitor error without calling the
     * API.
     */
    protected void doSdkBindVisitor(T account) {
        Logger.d(TAG, "start bind visitor");
        YYSDKManager.get().checkRefreshTokenAsync(new ActionListener<TokenInfo>() {
            @Override
            public void onSuccess(TokenInfo tokenInfo) {
                AccountApi.bindSocialAccount(account.getType(), account.getThirdToken())
                        .doOnNext(voidResult -> {
                            Logger.d(TAG, "bind visitor success");
                            currentAccount = account;
                            sendResultCallback(SDKAction.BindVisitor, getPlatform(), currentAccount);
                        })
                        .doOnError(throwable -> {
                            Logger.e(TAG, "bind visitor error. " + throwable.getMessage());
                            sendErrorCallback(SDKAction.BindVisitor, getPlatform(), throwable);
                        })
                        .subscribe();
            }

            @Override
            public void onFail(Throwable throwable) {
                sendErrorCallback(SDKAction.BindVisitor, getPlatform(), throwable);
            }
        });
    }

    /**
     * The response object is wrapped in UserInfo and attached to currentAccount. With no logged-in
     * account the info is dropped and the callback receives a null account.
     */
    public void getUserInfo() {
        YYSDKManager.get().checkRefreshTokenAsync(new ActionListener<TokenInfo>() {
            @Override
            public void onSuccess(TokenInfo tokenInfo) {
                AccountApi.getAccountInfo()
                        .doOnNext(sdkUserInfoResult -> {
                            UserInfo sdkUserInfo = new UserInfo(sdkUserInfoResult.getObject());
                            if (currentAccount != null) {
                                currentAccount.setSdkUserInfo(sdkUserInfo);
                            }
                            sendResultCallback(SDKAction.GetUserInfo, getPlatform(), currentAccount);
                        })
                        .doOnError(throwable -> sendErrorCallback(SDKAction.GetUserInfo, getPlatform(), throwable))
                        .subscribe();
            }

            @Override
            public void onFail(Throwable throwable) {
                sendErrorCallback(SDKAction.GetUserInfo, getPlatform(), throwable);
            }
        });
    }

    protected void doSDKLogout() {
        // The stored token is removed only after the backend logout succeeds; on error both the
        // token and currentAccount stay.
        AccountApi.logout().doOnNext(voidResult -> {
            currentAccount = null;
            TokenManager.get().removeToken();
            sendResultCallback(SDKAction.Logout, getPlatform(), null);
        }).doOnError(throwable -> sendErrorCallback(SDKAction.Logout, getPlatform(), throwable)).subscribe();
    }

    protected void sendResultCallback(SDKAction action, Platform platform, BaseAccount account) {
        YYSDKManager.get().sendResultCallback(action, platform, account);
    }

    protected void sendErrorCallback(SDKAction action, Platform platform, Throwable throwable) {
        String msg = throwable.getMessage();
        // Stays -1 unless the failure is an HttpResponseException carrying its own code; the
        // message may be null.
        int code = -1;
        if (throwable instanceof HttpResponseException) {
            HttpResponseException exc = (HttpResponseException) throwable;
            code = exc.getErrorCode();
        }
        YYSDKManager.get().sendErrorCallback(action, platform, SdkError.create(code, msg));
    }
}

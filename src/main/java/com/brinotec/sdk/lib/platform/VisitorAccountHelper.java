/*
 * Guest login keyed by a random id kept in preferences, so the same install reuses one visitor id
 * until those preferences are cleared. login contacts the backend only when the stored token has
 * expired and otherwise reports success at once. visitorBind does nothing for this platform.
 */
package com.brinotec.sdk.lib.platform;

import android.app.Activity;

import com.solmetec.base.util.PrefsUtil;
import com.brinotec.sdk.lib.account.BaseAccount;
import com.brinotec.sdk.lib.account.VisitorAccount;
import com.brinotec.sdk.lib.api.TokenManager;

import java.util.UUID;

public class VisitorAccountHelper extends BasePlatformHelper<VisitorAccount> {

    public VisitorAccountHelper(Activity activity) {
        super(activity);
        TAG = this.getClass().getSimpleName();
    }

    @Override
    public void init() {
        inited = true;
    }

    @Override
    public void login(String... params) {
        VisitorAccount account = new VisitorAccount(getVisitorId());
        // An unexpired token means an earlier login still holds, so the account is set locally and
        // success is sent without a network call.
        if (TokenManager.get().isExpired()) {
            doSdkLogin(account);
        } else {
            currentAccount = account;
            sendResultCallback(SDKAction.Login, getPlatform(), account);
        }
    }

    @Override
    public void visitorBind(String... params) {
    }

    protected String getVisitorId() {
        String visitorId = PrefsUtil.get(activity.getApplication()).getString("visitorId", null);
        if (visitorId == null) {
            // A UUID's 36 characters minus its 4 hyphens leave a 32-character hex id.
            visitorId = UUID.randomUUID().toString().replace("-", "");
            PrefsUtil.get(activity.getApplication()).putString("visitorId", visitorId);
        }
        return visitorId;
    }

    @Override
    public void logout() {
        doSDKLogout();
    }

    @Override
    public BaseAccount getThirdAccount() {
        return this.currentAccount;
    }

    @Override
    public void release() {
        this.activity = null;
        this.currentAccount = null;
    }

    @Override
    public void clearCache() {
    }

    @Override
    public Platform getPlatform() {
        return Platform.VISITOR;
    }
}

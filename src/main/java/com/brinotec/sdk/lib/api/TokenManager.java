/*
 * Process-wide holder of the current TokenInfo, mirrored in preferences under "token_info".
 * setApplication must come before init, setTokenInfo and removeToken, because they reach
 * preferences through the Application. init restores a saved token, setTokenInfo stores a new one
 * from a server response, and refreshToken requests a new token using the current account's
 * credentials.
 */
package com.brinotec.sdk.lib.api;

import android.app.Application;
import android.text.TextUtils;

import com.solmetec.base.net.HttpResponseException;
import com.solmetec.base.util.PrefsUtil;
import com.brinotec.sdk.lib.YYSDKManager;
import com.brinotec.sdk.lib.account.BaseAccount;
import com.brinotec.sdk.lib.account.VisitorAccount;
import com.brinotec.sdk.lib.account.YuyanAccount;
import com.brinotec.sdk.lib.util.Logger;

import org.json.JSONException;

public class TokenManager {

    private TokenInfo tokenInfo;
    private Application application;
    private static TokenManager ourInstance;

    /**
     * Created lazily on the first call; every later caller gets the same instance.
     */
    public static TokenManager get() {
        if (ourInstance == null) {
            ourInstance = new TokenManager();
        }
        return ourInstance;
    }

    private TokenManager() {
    }

    public TokenManager setApplication(Application application) {
        this.application = application;
        return this;
    }

    public void init() {
        // With no application, or with nothing saved, tokenInfo stays null and isExpired reports
        // true.
        if (application == null) return;
        String json = PrefsUtil.get(application).getString("token_info");

        if (TextUtils.isEmpty(json)) {
            return;
        }
        // Uses recover, not create, because the saved expiry is already absolute.
        this.tokenInfo = TokenInfo.recover(json);
    }

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }


    public void setTokenInfo(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        // The in-memory token is replaced before saving, so if the JSON conversion fails the token
        // is still usable for this session.
        tokenInfo = TokenInfo.create(json);
        try {
            PrefsUtil.get(application).putString("token_info", tokenInfo.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getToken() {
        return tokenInfo != null ? tokenInfo.getAccessToken() : null;
    }

    public boolean isExpired() {
        return tokenInfo == null || tokenInfo.isExpired();
    }

    public void removeToken() {
        tokenInfo = null;
        PrefsUtil.get(application).remove("token_info");
    }

    public void refreshToken() throws Exception {
        BaseAccount account = YYSDKManager.get().getThirdAccount();
        TokenInfo tokenInfo = get().getTokenInfo();
        // With no earlier token there is nothing to refresh; the thrown exception carries code
        // 11008.
        if (tokenInfo == null) {
            throw new HttpResponseException("last token  is null", 11008);
        }

        String input_token = account == null ? null : account.getThirdToken();
        String refresh_token = tokenInfo == null ? null : tokenInfo.getRefreshToken();
        // YuyanAccount extends VisitorAccount, so a password account sends its account id both as
        // visitor_identity and as username.
        String visitor_identity = account != null && account instanceof VisitorAccount ? ((VisitorAccount) account).getAccountId() : null;

        String username = null;
        String password = null;
        if (account != null && account instanceof YuyanAccount) {
            username = ((YuyanAccount) account).getAccountId();
            password = ((YuyanAccount) account).getPassword();
        }
        Logger.d("api", "start refresh token");
        // On success AccountApi.getToken stores the new token through setTokenInfo; on failure it
        // throws and the old token stays in place.
        AccountApi.getToken("refresh_token", visitor_identity, refresh_token, input_token, username, password);
    }
}

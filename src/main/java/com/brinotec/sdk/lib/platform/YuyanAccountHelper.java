/*
 * Logs in with this platform's own accounts, building on the visitor helper. With no arguments it
 * reuses the device's visitor id, refreshing the token first if it has expired. With a username
 * and password it passes a Base64-encoded password to the inherited SDK login. It also upgrades a
 * visitor by registering a password. Results go out through the inherited result and error
 * callbacks, tagged with this helper's platform.
 */
package com.brinotec.sdk.lib.platform;

import android.app.Activity;
import android.util.Base64;

import com.brinotec.sdk.lib.ActionListener;
import com.brinotec.sdk.lib.YYSDKManager;
import com.brinotec.sdk.lib.account.YuyanAccount;
import com.brinotec.sdk.lib.api.AccountApi;
import com.brinotec.sdk.lib.api.TokenInfo;
import com.brinotec.sdk.lib.api.TokenManager;

public class YuyanAccountHelper extends VisitorAccountHelper {
    public YuyanAccountHelper(Activity activity) {
        super(activity);
    }

    @Override
    public void login(String... params) {
        if (params == null || params.length == 0){
            //refresh token
            if(TokenManager.get().isExpired()){
                // Set before the refresh starts so that onSuccess can report it; a failed refresh
                // leaves it set as well.
                currentAccount = new YuyanAccount(getVisitorId(), null);
                //refresh token
                YYSDKManager.get().refreshTokenAsync(new ActionListener<TokenInfo>() {
                    @Override
                    public void onSuccess(TokenInfo data) {
                        sendResultCallback(SDKAction.Login,getPlatform(),currentAccount);
                    }
                    @Override
                    public void onFail(Throwable e) {
                        sendErrorCallback(SDKAction.Login, getPlatform(), e);
                    }
                });
            }else{
                currentAccount = new YuyanAccount(getVisitorId(), null);
                sendResultCallback(SDKAction.Login, getPlatform(), currentAccount);
            }
            return;
        }

        // Apart from the no-argument case, only exactly a username and a password are accepted;
        // one or three arguments throw.
        if (params.length != 2){
            throw new RuntimeException("params length correct. ");
        }
        //yuyan account
        String username = params[0];
        // Base64.DEFAULT ends its output with a newline, which trim removes: "abc" encodes to
        // "YWJj\n" and is stored as "YWJj". getBytes uses the platform default charset.
        String password = Base64.encodeToString(params[1].getBytes(), Base64.DEFAULT).trim();
        currentAccount = new YuyanAccount(username, password);
        doSdkLogin(currentAccount);
    }

    @Override
    public Platform getPlatform() {
        return Platform.YU_YAN;
    }


    @Override
    public void visitorBind(String... params) {
        if (params == null || params.length == 0)
            return;
        // The account keeps the raw first argument as its password, while the register call gets
        // the encoded form. It becomes currentAccount only when the register stream emits.
        final YuyanAccount account = new YuyanAccount(getVisitorId(), params[0]);
        String password = Base64.encodeToString(params[0].getBytes(), Base64.DEFAULT).trim();
        //注册
       AccountApi.visitorRegister(password)
               .doOnNext(o -> {
                   currentAccount = account;
                   sendResultCallback(SDKAction.VisitorRegister, getPlatform(), account);
               }).doOnError(throwable -> {
                   sendErrorCallback(SDKAction.VisitorRegister, getPlatform(), throwable);
       }).subscribe();
    }

    @Override
    public void logout() {
        super.logout();
    }

    @Override
    public void release() {
        super.release();
    }
}

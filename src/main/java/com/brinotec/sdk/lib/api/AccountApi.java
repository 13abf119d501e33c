/*
 * Calls the SDK's OAuth and user endpoints. getToken runs synchronously and, on success, passes
 * the response body to TokenManager, which parses and stores it. Every other call reads the
 * current access token from TokenManager and returns an AsyncJob built through wrap, which adds
 * default scheduling and up to three retries. Calls marked for token checking retry through
 * TokenExpireRetryFunc, which refreshes the token before each such retry.
 */
package com.brinotec.sdk.lib.api;

import com.solmetec.base.bean.JsonBean;
import com.solmetec.base.job.AsyncJob;
import com.solmetec.base.job.BaseRetryFunc;
import com.solmetec.base.net.HttpResponse;
import com.solmetec.base.net.HttpResponseException;
import com.solmetec.base.net.HttpTask;
import com.solmetec.base.net.ParamBuilder;
import com.brinotec.sdk.lib.YYSDKManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountApi {

    // 获取token
    public static void getToken(String grant_type, String visitor_identity, String refresh_token, String input_token, String username, String password) throws Exception {


        // All six credential fields go into one request, so the same call serves each grant type;
        // TokenManager.refreshToken calls it with grant type "refresh_token" and whichever fields
        // its account type supplies.
        HttpResponse response = HttpTask.create("api/authz/oauth2/token.json")
                .httpParam(
                        ParamBuilder.create()
                                .add("client_id", YYSDKManager.get().getClient_id())
                                .add("grant_type", grant_type)
                                .add("visitor_identity", visitor_identity)
                                .add("refresh_token", refresh_token)
                                .add("input_token", input_token)
                                .add("username", username)
                                .add("password", password)
                                .build()
                )
                .buildHttpTaskRunnable().fetchUrl();


        // A failed response throws with the response attached and leaves the stored token
        // unchanged, so the failure reaches refreshToken's caller.
        if (!response.isSuccess()) {
            throw new HttpResponseException("error response.", response);
        }

        // Persists the new token so later requests, and init after a restart, pick it up.
        TokenManager.get().setTokenInfo(response.getBody());
    }

    // 授权退出
    public static AsyncJob<JsonBean> logout() {
        // Logout retries through the plain retry function, not the token-refreshing one.
        ParamBuilder builder = ParamBuilder.create()
                .add("access_token", TokenManager.get().getToken());

        return wrap(HttpTask.create("api/authz/oauth2/token/revoke.json")
                .method("POST")
                .httpParam(builder.build())
                .build(), false);
    }


    // 获取账户信息
    public static AsyncJob<JsonBean> getAccountInfo() {
        // The raw access token is the whole Authorization header value, with no scheme prefix.
        ParamBuilder builder = ParamBuilder.create()
                .add("Authorization", TokenManager.get().getToken());

        return wrap(HttpTask.create("api/authz/user/info.json")
                .method("GET")
                .headers(builder.build())
                .build(), true);
    }


    // 绑定账户
    public static AsyncJob<JsonBean> bindSocialAccount(
            String type,
            String token
    ) {

        ParamBuilder builder = ParamBuilder.create()
                .add("type", type)
                .add("token", token);

        ParamBuilder headers = ParamBuilder.create()
                .add("Authorization", TokenManager.get().getToken());

        return wrap(HttpTask.create("api/authz/user/visitor/social/bind.json")
                .method("POST")
                .httpParam(builder.build())
                .headers(headers.build())
                .build(), true);
    }

    // google 支付验证
    public static AsyncJob<JsonBean> googlePayVerify(
            String areaId,
            String productId,
            String productName,
            String unitPrice,
            int quantity,
            String orderId,
            String roleId,
            String packageName,
            String purchaseToken,
            String ext
    ) {

        // The order fields travel as one JSON string under the single "json" parameter, sent with
        // method "JSON"; quantity stays numeric while the other fields are strings.
        JSONObject object = new JSONObject();
        try {
            object.put("areaId", areaId);
            object.put("productId", productId);
            object.put("productName", productName);
            object.put("unitPrice", unitPrice);
            object.put("quantity", quantity);
            object.put("orderId", orderId);
            object.put("roleId", roleId);
            object.put("packageName", packageName);
            object.put("purchaseToken", purchaseToken);
            object.put("ext", ext);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ParamBuilder builder = ParamBuilder.create()
                .add("json", object.toString());

        ParamBuilder headers = ParamBuilder.create()
                .add("Authorization", TokenManager.get().getToken());

        return wrap(HttpTask.create("api/trade/google/order/verify.json")
                .method("JSON")
                .httpParam(builder.build())
                .headers(headers.build())
                .build(), true);
    }

    // 设置游客密码
    public static AsyncJob<JsonBean> visitorRegister(String pwd) {
        ParamBuilder builder = ParamBuilder.create()
                .add("pwd", pwd);

        ParamBuilder headers = ParamBuilder.create()
                .add("Authorization", TokenManager.get().getToken());

        return wrap(HttpTask.create("api/authz/user/set/pwd.json")
                .method("POST")
                .httpParam(builder.build())
                .headers(headers.build())
                .build(), true);
    }


    /**
     * When checkToken is true, TokenExpireRetryFunc is used: on server code 10002 or a locally
     * expired token it refreshes and retries. A new instance is made for each call, so each job
     * gets its own budget of three retries.
     */
    private static <T> AsyncJob<T> wrap(AsyncJob<T> job, boolean checkToken) {
        return job.defaultSchedules()
                .retryWhen(checkToken ? new TokenExpireRetryFunc(3) : new BaseRetryFunc(3));
    }
}

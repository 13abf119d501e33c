/*
 * Holds an access token, a refresh token and an absolute expiry time. create builds one from a
 * fresh server response and turns expires_in seconds into a deadline; recover rebuilds one from
 * the JSON that toJSON wrote, where expires_in already holds that deadline.
 */
package com.brinotec.sdk.lib.api;

import android.util.Log;

import com.solmetec.base.bean.JsonBean;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenInfo {

    private String accessToken;
    private String refreshToken;
    /**
     * Epoch milliseconds at which the token counts as expired, not a duration.
     */
    private long expireIn;

    public static TokenInfo create(String json) {
        JsonBean bean = new JsonBean(json);

        TokenInfo tokenInfo = TokenInfo.create(
                bean.get("access_token"),
                bean.get("refresh_token"),
                bean.getInt("expires_in")
        );
        Log.d("token", "create: expires_in=" + tokenInfo.expireIn);
        return tokenInfo;
    }

    public static TokenInfo recover(String json) {
        JsonBean bean = new JsonBean(json);

        // The stored value is already absolute, so it is taken as is; adding the current time
        // again would push expiry far into the future.
        TokenInfo tokenInfo = TokenInfo.recover(
                bean.get("access_token"),
                bean.get("refresh_token"),
                (long) bean.getDouble("expires_in")
        );

        Log.d("token", "recover: expires_in=" + tokenInfo.expireIn);
        return tokenInfo;
    }


    public static TokenInfo recover(String accessToken, String refreshToken, long expireIn) {
        return new TokenInfo(accessToken, refreshToken, expireIn);
    }

    // 过期时间提前两分钟
    public static TokenInfo create(String accessToken, String refreshToken, long expireIn) {
        // Seconds become an epoch-millisecond deadline two minutes early: expires_in 3600 gives
        // now + 3,600,000 − 120,000 = now + 3,480,000 ms. An expires_in below 120 yields a token
        // that is already expired.
        return new TokenInfo(accessToken, refreshToken, System.currentTimeMillis() + expireIn * 1000 - 60 * 2 * 1000);
    }

    private TokenInfo(String accessToken, String refreshToken, long expireIn) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expireIn = expireIn;
    }

    public boolean isExpired() {
        return expireIn - System.currentTimeMillis() < 0;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("access_token", accessToken);
        jsonObject.put("refresh_token", refreshToken);
        jsonObject.put("expires_in", expireIn);
        return jsonObject.toString();
    }
}

/*
 * Adapts a TwitterSession to the account interface. Its token is not the raw OAuth token but a
 * signed, Base64-encoded JSON payload that getThirdToken rebuilds on each call, using getSha1 to
 * sign the user id, a timestamp, the token and the secret.
 */
package com.brinotec.sdk.lib.account;

import android.util.Base64;

import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterAccount extends BaseAccount {

    private TwitterSession twitterSession;

    public TwitterAccount(TwitterSession twitterSession) {
        this.twitterSession = twitterSession;
    }

    @Override
    public String getThirdId() {
        return twitterSession != null ? twitterSession.getUserId() + "" : null;
    }

    @Override
    public String getThirdName() {
        return twitterSession != null ? twitterSession.getUserName() : null;
    }

    /**
     * twitter 对sign 的处理
     *
     * @param theString
     * @return
     */
    public static String getSha1(String theString) {
        // Null or empty input yields null rather than a digest.
        if (theString == null || theString.length() == 0) {
            return null;
        }
        String str = null;
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        // If either exception below is caught, str stays null and the caller gets null instead of
        // a hash.
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            messageDigest.update(theString.getBytes("UTF-8"));

            byte[] dataBytes = messageDigest.digest();
            int j = dataBytes.length;
            char hexChars[] = new char[j * 2];
            int k = 0;
            // Each digest byte becomes two lowercase hex characters, high nibble first, so the
            // 20-byte SHA-1 digest gives a 40-character string; for example byte 0x3c gives "3c",
            // and byte -1 gives "ff" because the mask keeps only four bits after the
            // sign-extending shift.
            for (int i = 0; i < j; i++) {
                byte byte0 = dataBytes[i];
                hexChars[k++] = hexDigits[byte0 >>> 4 & 0xf];
                hexChars[k++] = hexDigits[byte0 & 0xf];
            }
            str = new String(hexChars);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    @Override
    public String getThirdToken() {

        if (twitterSession == null) {
            return null;
        }
        // One millisecond timestamp feeds both the signature and the payload, so two calls return
        // different tokens.
        Long timeMills = new Date().getTime();
        // The signed string joins a fixed prefix, the numeric user id, the timestamp, the token
        // and the secret in that order, with no separators.
        String sign = getSha1("SIGN_SALT_PLACEHOLDER" + twitterSession.getUserId() + timeMills +
                twitterSession.getAuthToken().token +
                twitterSession.getAuthToken().secret);

        JSONObject object = new JSONObject();
        try {
            object.put("userId", String.valueOf(twitterSession.getUserId()));
            object.put("authToken", twitterSession.getAuthToken().token);
            object.put("authTokenSecret", twitterSession.getAuthToken().secret);
            object.put("timestamp", timeMills);
            object.put("signature", sign);

            // URL_SAFE replaces '+' and '/' with '-' and '_' and NO_WRAP omits line breaks, so the
            // result is a single line; the JSON bytes use the platform default charset.
            return Base64.encodeToString(object.toString().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only when building the JSON fails.
        return null;
    }

    public String getThirdTokenSercet() {

        return twitterSession != null ? twitterSession.getAuthToken().secret : null;
    }

    @Override
    public boolean isTokenExpired() {
        return twitterSession != null && twitterSession.getAuthToken().isExpired();
    }

    @Override
    public String getType() {
        return "twitter";
    }


}

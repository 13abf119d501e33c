/*
 * One in-app purchase, as the billing service reports it: the purchase JSON (orderId, packageName,
 * productId, purchaseTime, purchaseState, developerPayload, purchaseToken) and its signature,
 * which IabHelper has checked.
 */
package com.brinotec.sdk.lib.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the raw JSON and signature next to the fields read from them. toString shows both raw
 * texts.
 */
public class Purchase {

    private final String mJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mPackageName;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String json, String signature) throws JSONException {
        // Throws JSONException only if the text is not a JSON object. optString reads an absent
        // field as an empty string, not null, so getToken and getSku never return null.
        JSONObject o = new JSONObject(json);
        mJson = json;
        mSignature = signature;
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getToken() {
        return mToken;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    @Override
    public String toString() {
        return "Purchase: " + mJson + " signature: " + mSignature;
    }
}

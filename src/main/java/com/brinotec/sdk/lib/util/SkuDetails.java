/*
 * Store listing of one in-app product, read from the billing service's details JSON
 * (productId, type, price, title, description).
 */
package com.brinotec.sdk.lib.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String mJson;
    private final String mSku;
    private final String mTitle;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mJson = json;
        mSku = o.optString("productId");
        mTitle = o.optString("title");
    }

    String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + mJson;
    }
}

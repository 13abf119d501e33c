/*
 * Stand-in for the Google Play Store's in-app billing service (API version 3). It sells only the
 * products its caller adds and answers unpaid: nothing is owned, and its purchase screen never
 * reports a purchase, so that screen ends cancelled. Only a test's own call to markPurchased makes
 * an item owned, and every purchase it reports carries the signature "unsigned", which is no
 * valid Google signature, so the app's signature check refuses it. A run registers an instance as
 * the binder of the service answering "com.android.vending.billing.InAppBillingService.BIND".
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingStore extends IInAppBillingService.Stub {

    /** Action of the purchase screen's intent (extras "sku" and "developerPayload"). */
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    /** The only signature this store gives its purchases. */
    public static final String SIGNATURE = "unsigned";

    private final Context mContext;
    private final Map<String, String> mProducts = new LinkedHashMap<>();  // sku -> details JSON
    private final Map<String, JSONObject> mOwned = new LinkedHashMap<>(); // sku -> purchase JSON
    private int mOrders;

    public StandInBillingStore(Context context) {
        mContext = context;
    }

    /** Puts an in-app product on sale. */
    public synchronized void addProduct(String sku, String title, String price) {
        try {
            mProducts.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                    .put("price", price).put("title", title).put("description", title).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Test-only: records the item as bought with the payload, as if a purchase had been paid.
     *
     * @return the purchase JSON, which the store reports with the signature {@link #SIGNATURE}
     */
    public synchronized String markPurchased(String sku, String developerPayload) {
        mOrders++;
        try {
            JSONObject purchase = new JSONObject().put("orderId", "STANDIN." + mOrders)
                    .put("packageName", mContext.getPackageName()).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .put("purchaseToken", "token." + sku + "." + mOrders);
            mOwned.put(sku, purchase);
            return purchase.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if ("inapp".equals(type) && mProducts.containsKey(sku)) {
                details.add(mProducts.get(sku));
            }
        }
        Bundle answer = response(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        if (!mProducts.containsKey(sku)) {
            return response(4); // item unavailable
        }
        if (mOwned.containsKey(sku)) {
            return response(7); // already owned
        }
        Intent screen = new Intent(ACTION_PURCHASE).setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle answer = response(0);
        answer.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(mContext, mOrders, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if ("inapp".equals(type)) {
            for (JSONObject purchase : mOwned.values()) {
                data.add(purchase.toString());
                signatures.add(SIGNATURE);
            }
        }
        Bundle answer = response(0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<JSONObject> it = mOwned.values().iterator(); it.hasNext(); ) {
            if (it.next().optString("purchaseToken").equals(purchaseToken)) {
                it.remove();
                return 0;
            }
        }
        return 8; // not owned
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }
}

/*
 * Runs Google Play in-app purchases and server-side verification on top of IabHelper. The
 * constructor starts billing setup, which is asynchronous. Only after setup succeeds is a
 * purchase-update receiver registered and inited set, and inventory queries need inited.
 * purchase() saves an OrderInfo in preferences under its uuid, then launches the flow with that
 * uuid as the developer payload. onActivityResult feeds the result back to IabHelper, whose
 * purchase listener reports to the SDK and starts verification. Verification looks up the stored
 * order by payload, asks the server through AccountApi, deletes the stored order and consumes the
 * purchase. Inventory queries replay the same path for owned purchases of registered products.
 * release() unregisters and disposes, after which the callbacks stop at their mHelper null checks.
 */
package com.brinotec.sdk.lib.pay;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;
import android.util.Log;

import com.solmetec.base.util.PrefsUtil;
import com.brinotec.sdk.lib.ActionListener;
import com.brinotec.sdk.lib.api.AccountApi;
import com.brinotec.sdk.lib.platform.SDKAction;
import com.brinotec.sdk.lib.util.IabBroadcastReceiver;
import com.brinotec.sdk.lib.util.IabHelper;
import com.brinotec.sdk.lib.util.IabResult;
import com.brinotec.sdk.lib.util.Inventory;
import com.brinotec.sdk.lib.util.Logger;
import com.brinotec.sdk.lib.util.Purchase;
import com.brinotec.sdk.lib.util.SkuDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance is tied to one Activity: that Activity receives the purchase flow and owns the
 * broadcast registration.
 */
public class GooglePayHelper extends BasePayHelper {

    // (arbitrary) request code for the purchase flow
    private static final int RC_REQUEST = 10001;

    // The helper object
    private IabHelper mHelper;

    // Provides purchase notification while this app is running
    private IabBroadcastReceiver mBroadcastReceiver;

    // Current Activity (MUST).
    private Activity mActivity;

    // Google Play public key
    private String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtDD2yQU/GrGVZa3mHlAD1EXKZjbE8oxUBgzf5ftwWbYVhsDiwlg+u7nfUti9E7E1LQxuxEsxavNCss8yi7P00zUdIWLHFnns3XAHJGKsBg58/0bGafQ2ouZntKkxTwMh+ZREXoWnd1XAFOmvcT/rl3Us/RqqCbSW0V2MYAJGgbYLCmveaLmxPM8UB/InSaSpexDF+GdO+pStzCQQ42xIjchlZpT4BiWF6r/bU82UWS9yZPgO/Y1t28MdHJzfXePrQ1pFYFjyfoWwTzqJVwA2SEVVDqh08fEDtah+kGLmHeKlPtcOwnePkJhJ0H8qa7pgnTH78RpEOId6YB7S+8a1bQIDAQAB";

    // productId -> amount sent to the server for verification
    private HashMap<String, Integer> mProductMap = new HashMap<>();

    /**
     * Set only inside the successful setup callback. Until then QueryInventory refuses to run and
     * checkRemainOrder returns false.
     */
    private boolean inited = false;

    private String _payload = "yy-sdk-pay-xx";

    /**
     * Holds the order most recently built by purchase(). Verification does not read this field; it
     * reloads each order from preferences by payload.
     */
    private OrderInfo orderInfo;

    /**
     * setup pay
     *
     * @param activity  current activity
     * @param publicKey google play public key
     */
    public GooglePayHelper(Activity activity, String publicKey) {
        // Assigned before init() so that setup logs already use this tag.
        TAG = "GooglePayHelper";

        if (activity == null) {
            throw new RuntimeException("constructor GooglePayHelper error. no activity set.");
        }

        if (publicKey == null) {
            throw new RuntimeException("constructor GooglePayHelper error. no publicKey set.");
        }

        mActivity = activity;
        this.publicKey = publicKey;

        // Returns before setup completes, so isInited() can still be false right after
        // construction.
        init();
    }

    private void init() {
        if (inited) {
            return;
        }

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(mActivity, publicKey);

        // debug logging is disabled
        mHelper.enableDebugLogging(false, TAG);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(result -> {
            Logger.d(TAG, "Setup finished.");

            // On failure, PayInit is reported with the IabResult as its data and inited stays
            // false, so later inventory queries are refused.
            if (!result.isSuccess()) {
                sendPayResultCallback(SDKAction.PayInit, false, "pay init fail", result);
                return;
            }

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Dynamically register for broadcast messages about updated purchases.
            mBroadcastReceiver = new IabBroadcastReceiver(() -> {
                Logger.d(TAG, "Received broadcast notification. Querying inventory.");
                // A purchase update outside the normal flow runs the same verify-and-consume pass
                // as checkRemainOrder.
                QueryInventory();
            });
            IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            // Registered against the Activity; release() unregisters it only when this point was
            // reached.
            mActivity.registerReceiver(mBroadcastReceiver, broadcastFilter);

            // Set last, so inited implies that both the helper and the receiver are ready.
            inited = true;
        });
    }

    public boolean isInited() {
        return inited;
    }

    /**
     * Only products in this map are verified and consumed, both after a purchase and during
     * inventory queries. The amount is sent to the server as a string, for example 6 becomes "6".
     * Adding an existing productId replaces its amount.
     */
    public GooglePayHelper addProduct(String productId, Integer rmb) {
        mProductMap.put(productId, rmb);
        return this;
    }

    /**
     * Keeps a reference to the caller's map, so later changes to that map take effect here. A null
     * map leaves the current products in place.
     */
    public GooglePayHelper setProducts(HashMap<String, Integer> map) {
        if (map != null) {
            mProductMap = map;
        }
        return this;
    }

    /**
     * The IabHelper is built with the key in the constructor, and init() runs only from there, so
     * a key set afterwards does not reach the existing helper.
     */
    public GooglePayHelper setPublicKey(String publicKey) {
        this.publicKey = publicKey;
        return this;
    }

    /*
     * Handle pay result of Google play service.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored, so the host Activity can forward every
        // result here.
        if (requestCode != RC_REQUEST) {
            return;
        }

        if (mHelper == null) {
            return;
        }

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper: report as cancelled
            sendPayResultCallback(SDKAction.Pay, false, "cancel", null);
        } else {
            // When handled, the outcome arrives through mPurchaseFinishedListener instead of a
            // callback from here.
            Logger.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * check for remaining orders that have not been consumed yet.
     */
    @Override
    public boolean checkRemainOrder() {
        Log.d(TAG, "checkRemainOrder");
        // The return value tells whether a query was started, not whether orders remain. Any
        // leftover purchases are handled later in mGotInventoryListener.
        return QueryInventory();
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Logger.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Logger.d(TAG, "query inventory fail");
                return;
            }

            // A failed query only logs, so leftover purchases wait for the next query.
            Logger.d(TAG, "Query inventory was successful.");

            // Verify and consume owned purchases of the known products
            for (Map.Entry<String, Integer> entry : mProductMap.entrySet()) {
                // Looks up each registered product only; owned purchases of products missing from
                // mProductMap are never consumed here.
                final Purchase purchase = inventory.getPurchase(entry.getKey());
                if (purchase == null) {
                    continue;
                }
                Log.d(TAG, "lose: " + purchase.toString());
                // Passing the inventory lets verification take SkuDetails from this query without
                // querying again. Consumption happens only on success; on failure the purchase
                // stays owned and the next query retries it.
                verifyDeveloperPayload(purchase, inventory, entry.getValue(), new ActionListener<Integer>() {
                    @Override
                    public void onSuccess(Integer data) {
                        _consume(purchase);
                    }

                    @Override
                    public void onFail(Throwable e) {
                        complain(e.getMessage());
                    }
                });
            }

            Logger.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    // Called when consumption is complete
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Logger.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // The consumption outcome is only logged; no pay callback is sent for it.
            if (result.isSuccess()) {
                Logger.i(TAG, "Consumption successful.");
            } else {
                Logger.e(TAG, "consume fail: " + result.getMessage());
            }
        }
    };

    // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Logger.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                // The failure callback is sent first, whatever the response code, then the
                // follow-up below runs.
                sendPayResultCallback(SDKAction.Pay, false, "purchase fail.", new Exception(result.getMessage()));
                // 7: item already owned, 1: user canceled
                if (result.getResponse() == 7) {
                    Logger.d(TAG, "Purchase finished: IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
                    // A purchase that is still owned is found again by the inventory query, which
                    // verifies and consumes it so that the product can be bought again.
                    QueryInventory();
                } else if (result.getResponse() == 1
                        && purchase != null) {
                    // On cancel, the stored order keyed by this payload is removed so that it is
                    // never verified later.
                    deleteOrderInfo(purchase.getDeveloperPayload());
                }
                return;
            }
            // Success here means Play completed the purchase; server verification and consumption
            // follow and report no further pay callback.
            sendPayResultCallback(SDKAction.Pay, true, "purchase success.", null);
            Logger.d(TAG, "Purchase successful.");

            // Purchases of unregistered products are left owned and unverified.
            if (!mProductMap.containsKey(purchase.getSku())) {
                return;
            }

            // With a null inventory, verifyDeveloperPayload queries SKU details itself before
            // calling the server.
            verifyDeveloperPayload(purchase, null, mProductMap.get(purchase.getSku()), new ActionListener<Integer>() {
                @Override
                public void onSuccess(Integer data) {
                    _consume(purchase);
                }

                @Override
                public void onFail(Throwable e) {
                    complain(e.getMessage());
                }
            });
        }
    };

    /**
     * @return false if billing setup has not finished yet
     */
    private boolean QueryInventory() {
        // Before setup completes, mHelper may not be ready, so no query is attempted.
        if (!inited) {
            return false;
        }
        try {
            // If another async operation is running, the query is skipped and only logged, yet
            // true is still returned.
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Logger.w(TAG, e.getMessage());
        }
        return true;
    }

    @Override
    public void purchase(String areaId, String productId, int quantity, String uuid, String userid) {
        Logger.d(TAG, "ProductId:" + productId + " PayLoad:" + uuid);

        // The uuid becomes both the developer payload and the preferences key of the order, so an
        // empty one is rejected before anything is stored.
        if (uuid == null || uuid.isEmpty()) {
            sendPayResultCallback(SDKAction.Pay, false, "pay load error", new Exception("pay load error"));
            return;
        }

        orderInfo = new OrderInfo(areaId, productId, quantity, uuid, userid);
        // The order is stored before launching, so it is still in preferences when the result or a
        // later inventory query arrives.
        if (!storeOrderInfo(uuid, orderInfo)) {
            sendPayResultCallback(SDKAction.Pay, false, "store order info error", new Exception("store order info error"));
            return;
        }

        try {
            // verifyDeveloperPayload reads the uuid back from purchase.getDeveloperPayload() to
            // find this order.
            mHelper.launchPurchaseFlow(mActivity, productId, RC_REQUEST, mPurchaseFinishedListener, uuid);
        } catch (IabHelper.IabAsyncInProgressException e) {
            // The stored order from above stays in preferences when the launch is refused.
            sendPayResultCallback(SDKAction.Pay, false, "Another async operation in progress", e);
        }
    }

    /**
     * Reads the order saved by storeOrderInfo, which sits under key "o-" plus the payload; payload
     * "abc" maps to key "o-abc". It returns null once release() has cleared the Activity.
     */
    private OrderInfo findOrderInfo(String payload) {
        if (mActivity == null) {
            return null;
        }
        Log.d(TAG, "findOrderInfo: " + payload);
        String json = PrefsUtil.get(mActivity.getApplication()).getString("o-" + payload);
        if (json != null) {
            // Reverses the Base64 step of storeOrderInfo. fromJson gives null for empty or
            // malformed JSON, and that null is returned as is.
            OrderInfo o = OrderInfo.fromJson(new String(Base64.decode(json, Base64.DEFAULT)));
            if (o != null) {
                Log.d(TAG, "findOrderInfo: " + o.toJson());
            }
            return o;
        }
        return null;
    }

    private boolean storeOrderInfo(String payload, OrderInfo orderInfo) {
        if (orderInfo == null || mActivity == null) {
            return false;
        }

        Log.d(TAG, "storeOrderInfo: " + orderInfo.toJson());
        try {
            // The JSON is Base64-encoded before storing, and findOrderInfo decodes it the same
            // way.
            String json = Base64.encodeToString(orderInfo.toJson().getBytes(), Base64.DEFAULT);
            PrefsUtil.get(mActivity.getApplication()).putString("o-" + payload, json);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure here makes purchase() report an error and skip the launch.
            return false;
        }

        return true;
    }

    private void deleteOrderInfo(String payload) {
        if (mActivity == null) {
            return;
        }

        Log.d(TAG, "deleteOrderInfo: " + payload);
        // Called after server verification and on a user cancel, so each stored order is removed
        // once it is settled.
        PrefsUtil.get(mActivity.getApplication()).remove("o-" + payload);
    }

    /**
     * Verifies developer payload is correct
     *
     * @param purchase utils.Purchase object.
     */
    private void verifyDeveloperPayload(Purchase purchase, Inventory inventory, Integer rmb, ActionListener<Integer> listener) {
        // This local variable shadows the field of the same name; the value comes from the
        // purchase itself.
        String _payload = purchase.getDeveloperPayload();
        Logger.d(TAG, "付费校验: " + purchase);

        OrderInfo orderInfo = findOrderInfo(_payload);
        // Without a stored order, success with 0 is reported, so the caller consumes the purchase
        // without any server call.
        if (orderInfo == null) {
            listener.onSuccess(0);
            return;
        }

        // On a mismatch onFail is called, so the purchase stays owned and unconsumed.
        if (!_payload.equals(orderInfo.payload)) {
            listener.onFail(new Exception("payload verified fail."));
            return;
        }

        // The inventory path reuses the SkuDetails already fetched by the query.
        if (inventory != null) {
            sdkVerifyPurchase(purchase, inventory.getSkuDetails(purchase.getSku()), orderInfo, rmb, listener);
            return;
        }

        // After release() this returns without calling the listener, so nothing is consumed.
        if (mHelper == null) {
            return;
        }

        try {
            // Queries inventory with details to get this SKU's SkuDetails before calling the
            // server.
            mHelper.queryInventoryAsync(true, null, null, (result, inv) -> {
                sdkVerifyPurchase(purchase, inv.getSkuDetails(purchase.getSku()), orderInfo, rmb, listener);
            });
        } catch (Exception e) {
            // Only exceptions thrown while starting the query reach here; a failed query result
            // arrives in the lambda.
            listener.onFail(e);
        }
    }

    private void sdkVerifyPurchase(Purchase purchase, SkuDetails skuDetails, OrderInfo orderInfo, Integer rmb, ActionListener<Integer> listener) {
        if (null == skuDetails) {
            // With no SkuDetails the server is not asked; reporting success with 0 leads the
            // caller to consume the purchase.
            listener.onSuccess(0);
            return;
        }

        Log.d(TAG, "sdkVerifyPurchase: Purchase " + purchase.toString());
        Log.d(TAG, "sdkVerifyPurchase: SkuDetails " + skuDetails.toString());
        Log.d(TAG, "sdkVerifyPurchase: OrderInfo " + orderInfo.toJson());

        String areaid = orderInfo.areaId;
        // The roleId saved at purchase time is sent as the user id.
        String userid = orderInfo.roleId;

        // Sends the SKU, its title, the registered amount, the stored quantity, Play's order id,
        // package name and token, and the original payload for server-side checking.
        AccountApi.googlePayVerify(areaid,
                purchase.getSku(),
                skuDetails.getTitle(),
                String.valueOf(rmb),
                orderInfo.quantity,
                purchase.getOrderId(),
                userid,
                purchase.getPackageName(),
                purchase.getToken(),
                orderInfo.payload
        ).doOnNext(jsonBean -> {
            // The stored order is deleted whatever the result value, and every onSuccess caller
            // consumes the purchase.
            int result = jsonBean.getInt("result");
            deleteOrderInfo(purchase.getDeveloperPayload());
            listener.onSuccess(result);
        }).doOnError(listener::onFail).subscribe();
    }

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void release() {
        // Registration happens only after a successful setup, hence the null check.
        if (mBroadcastReceiver != null) {
            mActivity.unregisterReceiver(mBroadcastReceiver);
        }

        Logger.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            // Setting mHelper to null after disposing makes pending callbacks stop at their null
            // checks.
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
        // With no Activity, the find, store and delete calls on stored orders do nothing.
        mActivity = null;
    }

    private void _consume(Purchase purchase) {
        try {
            // If another operation is in progress, consumption is only logged and skipped; the
            // purchase stays owned and the next inventory query retries it.
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Logger.d(TAG, "consume fail: " + e.getMessage());
        }
    }
}

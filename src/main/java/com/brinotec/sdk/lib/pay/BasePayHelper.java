/*
 * Abstract base for payment helpers. Subclasses implement purchasing, activity-result handling,
 * pending-order checks and release, and share two helpers: one logs errors under TAG, the other
 * forwards pay results to YYSDKManager.
 */
package com.brinotec.sdk.lib.pay;

import android.content.Intent;
import android.util.Log;

import com.brinotec.sdk.lib.YYSDKManager;
import com.brinotec.sdk.lib.platform.SDKAction;

public abstract class BasePayHelper {

    /**
     * Subclasses overwrite this in their constructor, so complain() logs under their own tag.
     */
    protected String TAG = "BasePayHelper";

    protected void complain(String message) {
        Log.e(TAG, "Error: " + message);
    }

    protected void sendPayResultCallback(SDKAction action, boolean success, String description, Object o) {
        YYSDKManager.get().sendPayResultCallback(action, success, description, o);
    }

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract boolean checkRemainOrder();

    public abstract void purchase(String groupid, String productId, int quantity, String uuid, String userid);

    public abstract void release();
}

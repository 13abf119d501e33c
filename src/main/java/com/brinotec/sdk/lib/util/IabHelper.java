/*
 * The app's client of Google Play's in-app billing service (API version 3): binds the service,
 * reads owned items and product details, starts the purchase screen, checks each purchase's
 * signature against the app's public key and consumes purchases.
 */
package com.brinotec.sdk.lib.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Besides the billing API's response codes, results carry: -1001 RemoteException,
 * -1002 missing or unreadable data, -1003 signature not verified, -1004 purchase screen not
 * started; a purchase flow before setup succeeded gets 6 (error). One operation (inventory query,
 * purchase flow, consume) runs at a time; another one throws {@link IabAsyncInProgressException}.
 */
public class IabHelper {

    /**
     * Billing API version passed to every service call. "inapp" is the only item type this helper
     * ever asks for.
     */
    private static final int API = 3;
    private static final String INAPP = "inapp";
    /**
     * Bundle and intent extra key under which both the service and the purchase screen return
     * their response code.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Thrown by flagStartAsync when another operation still holds the busy flag.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * The application context, so the helper does not keep an Activity reachable through its
     * service binding.
     */
    private final Context mContext;
    private final String mPublicKey;
    /**
     * Background threads post their results here, so flagEndAsync and every query or consume
     * listener run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null turns logging off.
     */
    private String mDebugTag;

    private IInAppBillingService mService;
    private ServiceConnection mConnection;
    /**
     * Set only when isBillingSupported answered 0. launchPurchaseFlow refuses to start without it.
     */
    private boolean mSetupDone;
    /**
     * Name of the running operation, or null when idle. It is read and written only inside the
     * synchronized methods.
     */
    private String mAsyncOperation;
    /**
     * Records that a dispose was asked for while an operation was running. flagEndAsync finishes
     * that dispose when the operation ends.
     */
    private boolean mDisposeAfterAsync;

    /**
     * Request code and listener of the purchase flow waiting for its activity result. A null
     * listener means no flow is waiting.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param base64PublicKey the app's Google Play key (Base64 X.509) that signs purchases
     */
    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    /** With enable, each operation's result is logged under tag. */
    public void enableDebugLogging(boolean enable, String tag) {
        mDebugTag = enable ? tag : null;
    }

    /**
     * Returns its argument, so each result can be logged inline where it is handed to a listener.
     */
    private IabResult logged(IabResult result) {
        if (mDebugTag != null) {
            Log.d(mDebugTag, result.toString());
        }
        return result;
    }

    /** Binds the billing service; the listener gets response 3 where no service exists. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // The intent names the Play Store package explicitly. If no service answers it, setup ends
        // at once with response 3 and nothing is bound, which leaves mConnection null.
        if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
            listener.onIabSetupFinished(logged(new IabResult(3, "Billing service unavailable on device.")));
            return;
        }
        // Setup's result is delivered only from onServiceConnected, which runs after bindService
        // has connected.
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // Only a response of 0 marks setup done. Any other code reaches the listener
                    // as it is, with the "not supported" message.
                    int response = mService.isBillingSupported(API, mContext.getPackageName(), INAPP);
                    mSetupDone = response == 0;
                    result = new IabResult(response, mSetupDone ? "Setup successful." : "Billing not supported.");
                } catch (RemoteException e) {
                    result = new IabResult(-1001, "RemoteException during setup.");
                }
                listener.onIabSetupFinished(logged(result));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // BIND_AUTO_CREATE creates the service if it is not running. The call returns immediately,
        // and the listener is called later.
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /** Unbinds the service now, or when the running operation ends. */
    public synchronized void disposeWhenFinished() {
        // With an operation running, this only records the request and returns. flagEndAsync
        // clears mAsyncOperation first and then calls back here, so the second pass unbinds.
        mDisposeAfterAsync = mAsyncOperation != null;
        if (mDisposeAfterAsync) {
            return;
        }
        // A setup that found no service never bound, so there is nothing to unbind.
        if (mConnection != null) {
            mContext.unbindService(mConnection);
        }
        mConnection = null;
        mService = null;
        mSetupDone = false;
        mPurchaseListener = null;
    }

    /**
     * The check and the set happen under one lock, so only one caller can start. For example,
     * consumeAsync during an inventory query throws "Can't start consume: queryInventory in
     * progress."
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + ": " + mAsyncOperation + " in progress.");
        }
        mAsyncOperation = operation;
    }

    /**
     * Clears the flag before a deferred dispose runs, because disposeWhenFinished only unbinds
     * when no operation is running.
     */
    private synchronized void flagEndAsync() {
        mAsyncOperation = null;
        if (mDisposeAfterAsync) {
            disposeWhenFinished();
        }
    }

    /** Starts the purchase screen; its result comes back through {@link #handleActivityResult}. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload)
            throws IabAsyncInProgressException {
        // Checked before flagStartAsync, so this early failure leaves no operation flagged.
        if (!mSetupDone) {
            listener.onIabPurchaseFinished(logged(new IabResult(6, "IAB helper is not set up.")), null);
            return;
        }
        // On success the flag stays set until handleActivityResult sees this request code.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle buy = mService.getBuyIntent(API, mContext.getPackageName(), sku, INAPP, payload);
            int response = buy.getInt(RESPONSE_CODE);
            // The flow is now waiting for handleActivityResult, which clears the flag and calls
            // the listener, so this path returns without calling flagEndAsync.
            if (response == 0) {
                PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy " + sku + ".");
        } catch (RemoteException e) {
            failure = new IabResult(-1001, "RemoteException starting purchase.");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(-1004, "Failed to send purchase intent.");
        }
        // The flag is cleared before the listener is called, so the listener may start another
        // operation right away.
        flagEndAsync();
        listener.onIabPurchaseFinished(logged(failure), null);
    }

    /**
     * Hands the purchase screen's result to the purchase listener.
     *
     * @return false if no purchase flow with this request code is waiting
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // An activity result with another request code, or one arriving when no flow is waiting,
        // is left to the caller.
        if (listener == null || requestCode != mRequestCode) {
            return false;
        }
        // Cleared before anything else, so a repeated result with the same code returns false and
        // a new operation can start.
        mPurchaseListener = null;
        flagEndAsync();

        // With no data intent, or no response extra, the response counts as 0, and only resultCode
        // decides.
        int response = data == null ? 0 : data.getIntExtra(RESPONSE_CODE, 0);
        String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        IabResult result;
        Purchase purchase = null;
        // Order of checks: a cancel (result code or response 1) wins; then any nonzero response or
        // non-OK result code, reported with that response or 6 if the response was 0; then missing
        // JSON; then a failed signature; then parsing. For example, RESULT_OK with response 7
        // gives result 7, "Problem purchasing item."
        if (resultCode == Activity.RESULT_CANCELED || response == 1) {
            result = new IabResult(1, "User canceled.");
        } else if (response != 0 || resultCode != Activity.RESULT_OK) {
            result = new IabResult(response != 0 ? response : 6, "Problem purchasing item.");
        } else if (json == null) {
            result = new IabResult(-1002, "No purchase data in result.");
        } else if (!verify(json, signature)) {
            result = new IabResult(-1003, "Signature verification failed.");
        } else {
            try {
                purchase = new Purchase(json, signature);
                result = new IabResult(0, "Purchase successful.");
            } catch (JSONException e) {
                result = new IabResult(-1002, "Bad purchase data.");
            }
        }
        listener.onIabPurchaseFinished(logged(result), purchase);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Asks for product details and passes no extra SKUs.
        queryInventoryAsync(true, null, null, listener);
    }

    /**
     * Off the main thread reads the owned in-app items and, if asked, their details; the listener
     * gets the result and the inventory on the main thread.
     * Subscriptions are not queried.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // The flag is set on the caller's thread, so a second call throws before any worker thread
        // starts.
        flagStartAsync("queryInventory");
        // The service calls block, so they run on a new thread and not on the caller's.
        new Thread(() -> {
            Inventory inv = new Inventory();
            IabResult result;
            try {
                queryInventory(inv, querySkuDetails);
                result = new IabResult(0, "Inventory refresh successful.");
            } catch (IabException e) {
                result = e.getResult();
            } catch (RemoteException e) {
                result = new IabResult(-1001, "RemoteException refreshing inventory.");
            } catch (JSONException e) {
                result = new IabResult(-1002, "Bad inventory data.");
            }
            final IabResult done = logged(result);
            // flagEndAsync runs on the main thread just before the listener, so the listener can
            // start the next operation. The inventory may be partly filled when the result is a
            // failure.
            mMainHandler.post(() -> {
                flagEndAsync();
                listener.onQueryInventoryFinished(done, inv);
            });
        }).start();
    }

    private void queryInventory(Inventory inv, boolean querySkuDetails)
            throws IabException, RemoteException, JSONException {
        // A null token asks for the first page of owned items.
        String token = null;
        do {
            // check turns a nonzero response into an IabException, which ends the loop and becomes
            // the listener's result.
            Bundle owned = check(mService.getPurchases(API, mContext.getPackageName(), INAPP, token));
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists are parallel: signature i belongs to purchase data i.
            for (int i = 0; i < data.size(); i++) {
                // an owned item whose signature does not verify is left out
                if (verify(data.get(i), signatures.get(i))) {
                    Purchase purchase = new Purchase(data.get(i), signatures.get(i));
                    // Keyed by SKU, so a later entry for the same SKU replaces the earlier one.
                    inv.mPurchases.put(purchase.getSku(), purchase);
                }
            }
            // Each page may carry a continuation token. The loop fetches pages until the token is
            // null or empty.
            token = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (token != null && !token.isEmpty());

        // Details are requested only for SKUs that were found owned. With none owned, the service
        // is not asked for details at all.
        ArrayList<String> skus = new ArrayList<>(inv.mPurchases.keySet());
        if (!querySkuDetails || skus.isEmpty()) {
            return;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = check(mService.getSkuDetails(API, mContext.getPackageName(), INAPP, query));
        // Each entry is a JSON text. A malformed one throws JSONException, and the query result
        // becomes -1002.
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            SkuDetails d = new SkuDetails(json);
            inv.mDetails.put(d.getSku(), d);
        }
    }

    /**
     * Used on every service bundle during inventory reads, so any nonzero response ends the query
     * with that code.
     */
    private static Bundle check(Bundle answer) throws IabException {
        int response = answer.getInt(RESPONSE_CODE);
        if (response != 0) {
            throw new IabException(response, "Error refreshing inventory.");
        }
        return answer;
    }

    /** Consumes the purchase off the main thread; the listener gets the result on the main thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        // Busy-flagged like the other operations, so it cannot overlap a query or a purchase flow.
        flagStartAsync("consume");
        new Thread(() -> {
            IabResult result;
            try {
                // The purchase's token identifies what to consume. The service's code is passed
                // through as the result, with only the message depending on whether it is 0.
                int response = mService.consumePurchase(API, mContext.getPackageName(), purchase.getToken());
                result = new IabResult(response, (response == 0 ? "Consumed " : "Error consuming ") + purchase.getSku());
            } catch (RemoteException e) {
                result = new IabResult(-1001, "RemoteException consuming " + purchase.getSku());
            }
            final IabResult done = logged(result);
            mMainHandler.post(() -> {
                flagEndAsync();
                listener.onConsumeFinished(purchase, done);
            });
        }).start();
    }

    /** True only if signature is a SHA1withRSA signature of json under the app's public key. */
    private boolean verify(String json, String signature) {
        // The key is decoded on every call. Any exception (bad key, bad Base64, null input) makes
        // verification fail instead of propagating.
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
            sig.update(json.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}

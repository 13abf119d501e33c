package com.brinotec.sdk.lib.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.StandInBillingStore;
import com.brinotec.sdk.lib.YYSDKManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import testkit.GameHarness;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /** The Play Store, watched: which thread read the owned items, and how often details were asked. */
    static class Store extends StandInBillingStore {
        /**
         * Set to the calling thread by getPurchases; awaitQuery waits for it to appear, joins it,
         * then clears it so the next wait needs a fresh query.
         */
        volatile Thread query;
        /**
         * Bumped on every getSkuDetails call; the remaining-order check at the end expects it
         * still at 0.
         */
        volatile int details;

        Store(Application app) {
            super(app);
        }

        @Override
        public Bundle getPurchases(int api, String pkg, String type, String token) {
            query = Thread.currentThread();
            return super.getPurchases(api, pkg, type, token);
        }

        @Override
        public Bundle getSkuDetails(int api, String pkg, String type, Bundle skus) {
            details++;
            return super.getSkuDetails(api, pkg, type, skus);
        }

        /** Waits until the running inventory query has ended. */
        void awaitQuery() throws InterruptedException {
            // The query runs off the main thread, so this first waits until getPurchases has at
            // least been entered.
            GameHarness.idleUntil(() -> query != null);
            query.join();
            // Cleared so a later awaitQuery blocks on the next query instead of returning at once
            // on this finished thread.
            query = null;
            // Runs whatever the finished query posted back to the main thread, such as pay events,
            // before the caller asserts on them.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Releases the billing receiver while this test's activity still lives. */
    @After
    public void release() {
        YYSDKManager.destroy();
    }

    /**
     * Blocks until a pay event exists and removes the oldest one, so successive calls read events
     * in arrival order.
     */
    private static String pay(GameHarness game) {
        GameHarness.idleUntil(() -> !game.payEvents.isEmpty());
        return game.payEvents.remove(0);
    }

    /** Without a billing service, setup() reports PayInit failure, and so does checkRemainOrder. */
    @Test
    public void payInitFailsWithoutBilling() throws Exception {
        GameHarness.reset();
        GameHarness game = new GameHarness();
        game.activity = GameHarness.launch();
        // The listener is added before configure() so the init result that configure triggers is
        // captured; each event is formatted as "action ok description".
        YYSDKManager.get().addPayListener((a, ok, d, o) -> game.payEvents.add(a + " " + ok + " " + d));
        game.configure();
        assertEquals("PayInit false pay init fail", pay(game));
        YYSDKManager.get().checkRemainOrder();
        // Because init failed, checkRemainOrder answers with its own no-init message instead of
        // querying.
        assertEquals("PayInit false Pay no init", pay(game));
    }

    /** With the store bound, a purchase through the store's screen; payload, cancel and signature refusal. */
    @Test
    public void purchaseThroughStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Store store = new Store(app);
        store.addProduct("gem", "Gems", "$1.00");
        // The resolve info lets the package manager find a service for the bind intent, and the
        // bind mapping hands Store back as its binder; both must exist before start() so setup can
        // bind.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "BillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), store);

        GameHarness game = GameHarness.start();
        // Registered before login, since login starts the owned-items query that awaitQuery then
        // waits on.
        YYSDKManager.get().addGoogleProduct("gem", 100);
        game.loginVisitor();
        store.awaitQuery();
        // Store holds no purchase yet, so the query produces no pay event.
        assertTrue(game.payEvents.isEmpty());

        YYSDKManager.get().purchase("1", "gem", 1, "", "role");
        // An empty payload is rejected before any store screen is started.
        assertEquals("Pay false pay load error", pay(game));

        YYSDKManager.get().purchase("1", "gem", 1, "order-1", "role");
        IntentForResult screen = shadowOf(game.activity).getNextStartedActivityForResult();
        // The store screen is started for result under request code 10001, carrying the order id
        // as developerPayload.
        assertEquals(10001, screen.requestCode);
        assertEquals("order-1", screen.intent.getStringExtra("developerPayload"));
        shadowOf(game.activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Pay false purchase fail.", pay(game));

        YYSDKManager.get().purchase("1", "gem", 1, "order-2", "role");
        screen = shadowOf(game.activity).getNextStartedActivityForResult();
        String json = store.markPurchased("gem", "order-2");
        shadowOf(game.activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", StandInBillingStore.SIGNATURE));
        assertEquals("Pay false purchase fail.", pay(game));

        YYSDKManager.get().checkRemainOrder();
        store.awaitQuery();
        // After the refused purchase, the owned-items query asks for no SKU details and reports no
        // pay event.
        assertEquals(0, store.details);
        assertTrue(game.payEvents.isEmpty());
    }
}

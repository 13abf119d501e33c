/*
 * What an inventory query found: the owned purchases whose signature verified and the product
 * details asked for, each keyed by SKU. IabHelper fills it; callers only read it.
 */
package com.brinotec.sdk.lib.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    final Map<String, Purchase> mPurchases = new HashMap<>();
    final Map<String, SkuDetails> mDetails = new HashMap<>();

    /** The owned purchase of the SKU, or null if it is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    /** The details of the SKU, or null if they were not queried. */
    public SkuDetails getSkuDetails(String sku) {
        return mDetails.get(sku);
    }
}

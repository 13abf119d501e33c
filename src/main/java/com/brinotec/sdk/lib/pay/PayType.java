package com.brinotec.sdk.lib.pay;

/**
 * The store that purchases go through.
 */
public enum PayType {
    google
}

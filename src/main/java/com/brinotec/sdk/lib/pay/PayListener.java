package com.brinotec.sdk.lib.pay;

import com.brinotec.sdk.lib.platform.SDKAction;

public interface PayListener {

    /**
     * call when pay action finish.
     *
     * @param action callback action
     * @param success true(success) or false(failure)
     * @param description callback description
     * @param o callback data
     */
    void onPayResult(SDKAction action, boolean success, String description, Object o);
}

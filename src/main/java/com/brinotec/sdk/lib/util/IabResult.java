/*
 * Outcome of an in-app billing operation: the billing API's response code (0 is OK) or one of
 * IabHelper's own negative codes, and a message for the log.
 */
package com.brinotec.sdk.lib.util;

public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    /** True only for response 0 (OK). */
    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}

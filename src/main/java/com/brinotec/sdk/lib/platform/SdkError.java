package com.brinotec.sdk.lib.platform;

/**
 * Error handed to PlatformListener.onError: the server's code (-1 when there is none) and its
 * message.
 */
public class SdkError {

    private int code;
    private String msg;

    private SdkError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public static SdkError create(int code, String msg) {
        return new SdkError(code, msg);
    }

    @Override
    public String toString() {
        return "SdkError{code=" + code + ", msg=" + msg + "}";
    }
}

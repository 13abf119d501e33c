/*
 * Static gate over android.util.Log: each level method forwards tag and message only while the
 * shared debug flag is on, so nothing is logged until setDebugAble(true) is called.
 */
package com.brinotec.sdk.lib.util;

import android.util.Log;

public class Logger {

    /**
     * Shared by all callers and defaults to false.
     */
    private static boolean debugAble;

    public static void setDebugAble(boolean debugAble) {
        Logger.debugAble = debugAble;
    }

    public static void v(String tag, String msg) {
        if (debugAble)
            Log.v(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (debugAble)
            Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (debugAble)
            Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (debugAble)
            Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (debugAble)
            Log.e(tag, msg);
    }
}

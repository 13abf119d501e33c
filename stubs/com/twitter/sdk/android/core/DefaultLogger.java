/*
 * Stand-in for Twitter Kit's DefaultLogger: the kit's logger, made with its minimum android.util.Log
 * level (the stand-in kit writes no log).
 */
package com.twitter.sdk.android.core;

public class DefaultLogger {

    public DefaultLogger(int level) {
    }
}

/*
 * Stand-in for Twitter Kit's DefaultLogger: the kit's logger, holding its minimum android.util.Log
 * level (the stand-in kit writes no log).
 */
package com.twitter.sdk.android.core;

public class DefaultLogger {
    final int level;

    public DefaultLogger(int level) {
        this.level = level;
    }
}

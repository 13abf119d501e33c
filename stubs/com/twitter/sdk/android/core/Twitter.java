/*
 * Stand-in for Twitter Kit's Twitter: initialize keeps the kit's configuration; TwitterCore and
 * TwitterAuthClient can be used only after it.
 */
package com.twitter.sdk.android.core;

public class Twitter {
    static volatile TwitterConfig config;

    public static void initialize(TwitterConfig config) {
        Twitter.config = config;
    }
}

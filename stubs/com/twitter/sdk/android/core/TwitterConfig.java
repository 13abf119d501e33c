/*
 * Stand-in for Twitter Kit's TwitterConfig: built from the application context, logger, app keys
 * and debug flag, and given to Twitter.initialize.
 */
package com.twitter.sdk.android.core;

import android.content.Context;

public class TwitterConfig {

    public static class Builder {
        private final TwitterConfig config = new TwitterConfig();

        public Builder(Context context) {
        }

        public Builder logger(DefaultLogger logger) {
            return this;
        }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public TwitterConfig build() {
            return config;
        }
    }
}

/*
 * Stand-in for Twitter Kit's TwitterConfig: the application context, logger, app keys and debug
 * flag given to Twitter.initialize.
 */
package com.twitter.sdk.android.core;

import android.content.Context;

public class TwitterConfig {
    Context context;
    DefaultLogger logger;
    TwitterAuthConfig authConfig;
    boolean debug;

    public static class Builder {
        private final TwitterConfig config = new TwitterConfig();

        public Builder(Context context) {
            config.context = context;
        }

        public Builder logger(DefaultLogger logger) {
            config.logger = logger;
            return this;
        }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
            config.authConfig = authConfig;
            return this;
        }

        public Builder debug(boolean debug) {
            config.debug = debug;
            return this;
        }

        public TwitterConfig build() {
            return config;
        }
    }
}

// Stand-in for Twitter Kit (not served): Twitter.getLogger(), a logger that writes to
// android.util.Log.
package com.twitter.sdk.android.core;

import android.util.Log;

public class Twitter {
    private static final Logger LOGGER = new Logger() {
        @Override
        public void e(String tag, String msg, Throwable throwable) {
            Log.e(tag, msg, throwable);
        }
    };

    private Twitter() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}

// Stand-in for Twitter Kit (not served): the logger that Twitter.getLogger() hands out.
package com.twitter.sdk.android.core;

public interface Logger {
    void e(String tag, String msg, Throwable throwable);
}

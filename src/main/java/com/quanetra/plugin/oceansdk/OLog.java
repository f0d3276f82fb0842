package com.quanetra.plugin.oceansdk;

import android.util.Log;

/**
 * Log helper of the bridge.
 */
public class OLog {
    private static final String TAG = "--ocean";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}

package com.quanetra.plugin.nativeutils;

import android.util.Log;

/**
 * Log helper of the nativeutils package.
 */
public class NLog {
    public static void d(String msg) {
        Log.d("OceanSDK", msg);
    }
}

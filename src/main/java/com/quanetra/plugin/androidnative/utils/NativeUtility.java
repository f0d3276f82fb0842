package com.quanetra.plugin.androidnative.utils;

import android.text.TextUtils;

/**
 * Lists travel to and from Unity as one string, the items joined by "|".
 */
public class NativeUtility {

    public static String[] StringToArray(String text) {
        return TextUtils.isEmpty(text) ? new String[0] : text.split("\\|");
    }

    public static String ArrayToString(String[] items) {
        return TextUtils.join("|", items);
    }

    public static String ArrayToString(int[] items) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            sb.append(i > 0 ? "|" : "").append(items[i]);
        }
        return sb.toString();
    }
}

/*
 * getInfo resolves each requested key through read and collects the answers into one
 * OData.BaseData. Errors are caught per key, so a failing key is logged and stored as "" while the
 * rest are still read. One example is a SecurityException, another a null interface when there is
 * no wlan0. read creates a TelephonyManager and a DisplayMetrics on every call, even for keys that
 * use neither.
 */
package com.quanetra.plugin.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.quanetra.plugin.oceansdk.OData;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * Reads device and network facts by key name, as OAnalytics.getIdInfo asks for them.
 */
public class DeviceUtil {

    /**
     * Each asked key gets its value, or "" when the device will not tell (no permission, no
     * network, no SIM, a key this class does not know).
     */
    public static OData.BaseData getInfo(Context context, List<String> keys) {
        // A key listed twice is read twice and stored once.
        OData.BaseData data = new OData.BaseData();
        for (String key : keys) {
            String value = "";
            try {
                value = read(context, key);
            } catch (Exception e) {
                SDKTool.FLog("DeviceUtil", key + " not available: " + e);
            }
            // Read values can also come back null, for example android_id or the SIM operator.
            // They are stored as "" like failures.
            data.SetData(key, value == null ? "" : value);
        }
        return data;
    }

    private static String read(Context context, String key) throws Exception {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        switch (key) {
            case "mac_address":
                // Android 6.0 and newer hide it, and then no address comes back.
                byte[] mac = NetworkInterface.getByName("wlan0").getHardwareAddress();
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
                }
                return sb.toString();
            case "imei":
                // Throws SecurityException without READ_PHONE_STATE, and for every normal app on
                // Android 10 and newer.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
            case "android_id":
                return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            case "network_type":
                NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                // No active network, or one that is not connected, gives "" rather than a type
                // name.
                return ni == null || !ni.isConnected() ? "" : ni.getTypeName();
            case "phone_ip":
                for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                        // A four-byte address means IPv4. The first non-loopback IPv4 address
                        // found while walking the interfaces wins, and IPv6 addresses are skipped.
                        if (!addr.isLoopbackAddress() && addr.getAddress().length == 4) {
                            return addr.getHostAddress();
                        }
                    }
                }
                return "";
            case "sim_operator_id":
                return tm.getSimOperator();
            case "phone_model":
                return Build.MODEL;
            case "phone_productor":
                return Build.MANUFACTURER;
            case "system_version":
                return Build.VERSION.RELEASE;
            case "screen_width":
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
                return String.valueOf(dm.widthPixels);
            case "screen_height":
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
                return String.valueOf(dm.heightPixels);
            case "gles_version":
                return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().getGlEsVersion();
            // An unknown key gives "" with no log line, unlike a key that throws.
            default:
                return "";
        }
    }
}

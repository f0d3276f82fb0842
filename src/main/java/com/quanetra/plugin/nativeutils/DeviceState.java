/*
 * Reads device facts for native callers: whether the device is an emulator, the battery level and
 * charging state, the real screen size and the Wi-Fi signal level. Only checkEmulator is
 * asynchronous: it binds to EmulatorCheckService and reports through the static callback once the
 * service connects. The other methods return their value at once.
 */
package com.quanetra.plugin.nativeutils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.quanetra.antifake.IEmulatorCheck;
import com.quanetra.antifake.jni.EmulatorCheckService;

public class DeviceState {

    /**
     * Shared by all checks, so a second checkEmulator call before the first one connects replaces
     * the earlier callback, which then never fires.
     */
    public static IntCallback callback = null;

    public static IntCallback getCallback() {
        return callback;
    }

    public static IntCallback setCallback(IntCallback _callback) {
        return callback = _callback;
    }

    /**
     * Binding with BIND_AUTO_CREATE starts the service if needed; nothing is reported until
     * onServiceConnected runs.
     */
    public static void checkEmulator(Activity activity, IntCallback _callback) {

        callback = _callback;

        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                IEmulatorCheck emulatorCheck = IEmulatorCheck.Stub.asInterface(iBinder);
                // A null interface skips the report entirely and leaves the service bound.
                if (emulatorCheck != null) {
                    // Stays -1 when the remote call throws, so the callback gets 1 for an
                    // emulator, 0 for a device, and -1 when the call failed.
                    int result = -1;
                    try {
                        result = emulatorCheck.isEmulator() ? 1 : 0;
                    } catch (RemoteException ignored) {

                    }

                    if (getCallback() != null) {
                        getCallback().onCallback(result);
                        // Clearing the callback makes the report one-shot for this connection.
                        setCallback(null);
                    }

                    // Unbinds before stopping the remote check; errors from stop are only printed.
                    activity.unbindService(this);

                    try {
                        emulatorCheck.stop();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        };
        Intent intent = new Intent(activity, EmulatorCheckService.class);
        activity.bindService(intent, conn,
                Context.BIND_AUTO_CREATE);
    }

    public static int getBatteryLevel(Activity activity) {
        Context applicationContext = activity.getApplicationContext();
        IntentFilter intentfilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        // Passing a null receiver returns the last sticky BATTERY_CHANGED intent without
        // registering anything.
        Intent batteryStatus = applicationContext.registerReceiver(null, intentfilter);
        // This is the raw level extra, not divided by the scale extra; it is -1 when the extra is
        // missing.
        return batteryStatus.getIntExtra("level", -1);
    }

    public static int getBatteryState(Activity activity) {
        Context applicationContext = activity.getApplicationContext();
        IntentFilter intentfilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        Intent batteryStatus = applicationContext.registerReceiver(null, intentfilter);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int batteryStatue = -1;
        // Maps discharging or not charging to 0, charging to 1 and full to 2; an unknown or
        // missing status gives -1.
        switch (status) {
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                batteryStatue = 0;
                break;
            case BatteryManager.BATTERY_STATUS_CHARGING:
                batteryStatue = 1;
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                batteryStatue = 2;
                break;
            default:
                break;
        }

        return batteryStatue;
    }

    public static String getPhysicalScreenResolution(Activity activity) {
        Point point = new Point();
        // getRealSize includes the system bars, so a 1080 by 2340 panel gives "1080x2340".
        activity.getWindowManager().getDefaultDisplay().getRealSize(point);
        int with = point.x;
        int height = point.y;
        return String.format("%dx%d", with, height);
    }

    public static int getWIFISignalStrength(Activity activity) {
        Context applicationContext = activity.getApplicationContext();
        WifiManager wifiManager = (WifiManager)applicationContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Buckets the current RSSI into 5 levels, numbered 0 to 4.
        return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
    }
}

/*
 * Each bind builds a fresh anonymous IEmulatorCheck.Stub, and the service itself keeps no state.
 * The binder's three calls read only Build constants, the current process id and the service's own
 * lifecycle.
 */
package com.quanetra.antifake.jni;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;

import com.quanetra.antifake.IEmulatorCheck;

/**
 * Bound by DeviceState.checkEmulator. The binder answers whether the build properties are those of
 * an emulator, ends the process that hosts this service, or stops the service.
 */
public class EmulatorCheckService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new IEmulatorCheck.Stub() {
            @Override
            public boolean isEmulator() {
                // True as soon as any one marker matches. Only the BRAND and DEVICE test needs two
                // fields together, so a generic BRAND alone does not count. For example, HARDWARE
                // "ranchu" alone makes the answer true, whatever the other fields say.
                return Build.FINGERPRINT.startsWith("generic")
                        || Build.FINGERPRINT.startsWith("unknown")
                        || Build.MODEL.contains("Emulator")
                        || Build.MODEL.contains("Android SDK built for")
                        || Build.MANUFACTURER.contains("Genymotion")
                        || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                        || "sdk".equals(Build.PRODUCT)
                        || "google_sdk".equals(Build.PRODUCT)
                        || Build.PRODUCT.startsWith("sdk_gphone")
                        || "goldfish".equals(Build.HARDWARE)
                        || "ranchu".equals(Build.HARDWARE);
            }

            @Override
            public void kill() {
                // Ends whichever process runs this service, together with everything else in that
                // process.
                Process.killProcess(Process.myPid());
            }

            @Override
            public void stop() {
                // Asks Android to stop the service; a service that clients still have bound stays
                // alive until they unbind.
                stopSelf();
            }
        };
    }
}

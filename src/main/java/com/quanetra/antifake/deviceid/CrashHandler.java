/*
 * Uncaught-exception handler that ends the current process rather than letting the exception
 * propagate.
 */
package com.quanetra.antifake.deviceid;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import java.util.List;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public Application application;

    public CrashHandler(Application application) {
        this.application = application;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        int pid = android.os.Process.myPid();
        // The process kills itself by its own pid.
        android.os.Process.killProcess(pid);

        // Looks up this pid among the running app processes.
        ActivityManager am = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : infos) {
            if (info.pid == android.os.Process.myPid()) {
                // A process whose name differs from the package name is a secondary process, and
                // it is killed again.
                if (!application.getPackageName().equals(info.processName)) {
                    pid = android.os.Process.myPid();
                    android.os.Process.killProcess(pid);
                }
                // Stops at the first matching pid, since each pid is listed once.
                break;
            }
        }
    }
}

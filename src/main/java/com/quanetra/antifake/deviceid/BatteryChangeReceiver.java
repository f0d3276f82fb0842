/*
 * Records the battery level and charging state from each broadcast it receives, for callers to
 * read later through the getters.
 */
package com.quanetra.antifake.deviceid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class BatteryChangeReceiver extends BroadcastReceiver {
    public boolean charging;
    /**
     * Stays 0 until the first broadcast arrives.
     */
    public int level;

    public int getCurrentLevel() {
        return level;
    }

    public boolean isCharging() {
        return charging;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status extra gives 0, which matches none of the cases, so charging keeps its
        // previous value.
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        // Raw EXTRA_LEVEL, not scaled by EXTRA_SCALE.
        level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        switch (status) {
            // An unknown status counts as charging.
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
            case BatteryManager.BATTERY_STATUS_CHARGING:
            case BatteryManager.BATTERY_STATUS_FULL:
                charging = true;
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                charging = false;
                break;
        }
    }
}

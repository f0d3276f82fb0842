/*
 * Tests DeviceState's readings: the emulator check through a bound EmulatorCheckService, battery
 * level and state from a sticky battery broadcast, physical screen resolution, and the Wi-Fi
 * signal level. Before checkEmulator runs, the service's binder is registered with Robolectric's
 * bind lookup. The result arrives through a callback, so each test idles until it has one.
 */
package com.quanetra.plugin.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;

import com.calravik.fsgp.SdkTestBase;
import com.quanetra.antifake.jni.EmulatorCheckService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 360 by 640 dp at xhdpi, a scale of 2, gives the 720x1280 px the resolution assertion expects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceStateTest extends SdkTestBase {

    /** Binding EmulatorCheckService reaches the service's own binder, as Android would. */
    private ServiceController<EmulatorCheckService> registerService() {
        // The binder from the created service's onBind is registered for an equal intent, so a
        // bindService with it connects to this instance.
        Intent intent = new Intent(activity, EmulatorCheckService.class);
        ServiceController<EmulatorCheckService> service = Robolectric.buildService(EmulatorCheckService.class, intent).create();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(activity, EmulatorCheckService.class), service.get().onBind(intent));
        return service;
    }

    private void battery(int level, int status) {
        // Sent sticky, so a later read of ACTION_BATTERY_CHANGED sees these values; each call
        // replaces the previous one.
        Intent sticky = new Intent(Intent.ACTION_BATTERY_CHANGED);
        sticky.putExtra(BatteryManager.EXTRA_LEVEL, level);
        sticky.putExtra(BatteryManager.EXTRA_STATUS, status);
        activity.getApplicationContext().sendStickyBroadcast(sticky);
    }

    @Test
    public void reportsEmulatorBatteryScreenAndWifi() throws Exception {
        launchMain();
        ServiceController<EmulatorCheckService> service = registerService();
        List<Integer> results = new ArrayList<>();
        DeviceState.checkEmulator(activity, results::add);
        idleUntil(() -> !results.isEmpty());
        // The default Robolectric build reads as a real device, giving 0. The service must then
        // stop itself, and its connection must be unbound once.
        assertEquals(Integer.valueOf(0), results.get(0));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());

        // Level 57 is read back as is, and charging maps to state 1.
        battery(57, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(57, DeviceState.getBatteryLevel(activity));
        assertEquals(1, DeviceState.getBatteryState(activity));

        assertEquals("720x1280", DeviceState.getPhysicalScreenResolution(activity));

        // The shadow maps any RSSI to this share of the top level (the default is the top).
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        try {
            assertEquals(2, DeviceState.getWIFISignalStrength(activity));
        } finally {
            // The shadow's percentage is static, so it is restored even on failure to keep it from
            // leaking into other tests.
            ShadowWifiManager.setSignalLevelInPercent(1f);
        }
    }

    @Test
    public void emulatorBuildAndBatteryStatesMapToTheirCodes() throws Exception {
        launchMain();
        registerService();
        // An emulator-style fingerprint must make the check answer 1.
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:15");
        List<Integer> results = new ArrayList<>();
        DeviceState.checkEmulator(activity, results::add);
        idleUntil(() -> !results.isEmpty());
        assertEquals(Integer.valueOf(1), results.get(0));

        // Battery status to expected state: discharging and not charging give 0, full gives 2,
        // unknown gives -1. Charging, giving 1, is checked in the other test.
        int[][] cases = {
                {BatteryManager.BATTERY_STATUS_DISCHARGING, 0},
                {BatteryManager.BATTERY_STATUS_NOT_CHARGING, 0},
                {BatteryManager.BATTERY_STATUS_FULL, 2},
                {BatteryManager.BATTERY_STATUS_UNKNOWN, -1}};
        for (int[] c : cases) {
            battery(80, c[0]);
            assertEquals("status " + c[0], c[1], DeviceState.getBatteryState(activity));
        }
    }
}

/*
 * Checks the game's start-up under Robolectric. Launching MainActivity registers it with the Unity
 * bridge, and sdkInit asks the server for the config before Unity is told that the update
 * finished.
 */
package com.calravik.fsgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends SdkTestBase {

    @Test
    public void mainActivityRegistersTheBridge() throws Exception {
        launchMain();
        // MainActivity must be both Unity's current activity and the bridge's, because later tests
        // read the screens they start from this activity.
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, bonjour.appActivity);
        assertEquals("sea", bonjour.platformData.GetData("sub_channel_id"));
        assertSame(bonjour, bonjour.notify.sdkContext);
    }

    @Test
    public void initNotifiesUnityAfterTheServerConfig() throws Exception {
        launchAndInit();
        // NotifyUpdateFinish carries the platform data as JSON, including the sub channel set at
        // launch.
        JSONObject platform = new JSONObject(awaitMessage("NotifyUpdateFinish"));
        assertEquals("sea", platform.getString("sub_channel_id"));
        assertTrue(server.last("/api/v1/config").query.contains("channel_name=google"));
        assertEquals(APP_ID, server.last("/api/v1/config").header("X-Game-ID"));
    }
}

package com.calravik.fsgp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;

import com.quanetra.plugin.flowsdkoversea.Flow;
import com.quanetra.plugin.flowsdkoversea.FlowConst;
import com.quanetra.plugin.flowsdkoversea.google.GooglePay;
import com.quanetra.plugin.flowsdkoversea.official.FlowLogin;
import com.quanetra.plugin.flowsdkoversea.tools.NetConst;
import com.quanetra.plugin.oceansdk.OConst;
import com.quanetra.plugin.utils.SDKTool;
import com.quanetra.sdkserver.SdkServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the SDK server stand-in on 127.0.0.1, points every server setting at it, and resets the
 * SDK's singletons, so that each test starts the program afresh the way Android and Unity do.
 */
public abstract class SdkTestBase {
    public static final String APP_ID = "1001";
    public static final String APP_KEY = "test-app-key";
    protected static final String PW = "secret1";

    protected SdkServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected OceanBonjour bonjour;

    @Before
    public void startServer() throws Exception {
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        server = new SdkServer(APP_ID, APP_KEY).start();
        NetConst.ServerApi.Server = server.getBaseUrl();
        NetConst.ServerApi.ParamsServer = server.getBaseUrl();
        OConst.FlowServerApi.Server = server.getBaseUrl();
        SDKTool.new_sdk_server = server.getBaseUrl();
        setStatic(Flow.class, "flow", null);
        setStatic(FlowLogin.class, "flowLogin", null);
        setStatic(GooglePay.class, "instance", null);
    }

    @After
    public void stopServer() {
        Flow.getInstance().stopHeartBeat();
        server.stop();
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Android starts MainActivity; the dev file Flow reads at init gives the test app id and key. */
    protected MainActivity launchMain() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bonjour = OceanBonjour.Instance();
        JSONObject dev = new JSONObject();
        dev.put("env", "null");
        dev.put("server", server.getBaseUrl());
        dev.put("test_log", "1");
        dev.put("app_id", APP_ID);
        dev.put("app_key", APP_KEY);
        dev.put("location", "");
        File file = new File(activity.getExternalFilesDir("/bundles/android/"), "Trojan&Horse&SDK");
        try (FileWriter w = new FileWriter(file)) {
            w.write(dev.toString());
        }
        return activity;
    }

    /** Launches the game and runs sdkInit until Unity hears NotifyInitFinish. */
    protected void launchAndInit() throws Exception {
        launchMain();
        bonjour.sdkInit();
        awaitMessage("NotifyInitFinish");
    }

    /** Runs the main looper until the condition holds (server answers come on other threads). */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Payloads Unity's "TypeSDK" object got for one method, in order. */
    protected static List<String> messages(String method) {
        List<String> out = new ArrayList<>();
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                if (m[0].equals("TypeSDK") && m[1].equals(method)) {
                    out.add(m[2]);
                }
            }
        }
        return out;
    }

    /** Waits for a message to Unity and returns its latest payload. */
    protected static String awaitMessage(String method) {
        idleUntil(() -> !messages(method).isEmpty());
        List<String> all = messages(method);
        return all.get(all.size() - 1);
    }

    /** The activity started last from the given one. */
    protected static <T extends Activity> T startedActivity(Activity from, Class<T> cls) {
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no " + cls.getSimpleName() + " started", intent != null
                && intent.getComponent().getClassName().equals(cls.getName()));
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Logs in by email as the login screen does (account made with PW if new); waits for its NotifyLogin, gives the uid. */
    protected String login(String email) {
        long known = server.uidOf("flow", email);
        String uid = String.valueOf(known < 0 ? server.addEmailAccount(email, PW) : known);
        int before = messages("NotifyLogin").size();
        FlowLogin.getInstance().VerifyLogin(1, null, null, null, email, PW, null, false);
        idleUntil(() -> messages("NotifyLogin").size() > before && uid.equals(FlowLogin.getInstance().getUserId()));
        return uid;
    }

    /** The SDK's own SharedPreferences (FlowConst). */
    protected SharedPreferences prefs() {
        return activity.getSharedPreferences(FlowConst.FlowLocalData.SharedPreferences, 0);
    }

    /** Clicks a view of the screen and runs what the click posted. */
    protected static void click(Activity screen, int id) {
        assertNotNull(screen.findViewById(id));
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A string resource of the app. */
    protected String text(int res) {
        return activity.getString(res);
    }
}

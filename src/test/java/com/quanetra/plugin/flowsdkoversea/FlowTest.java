/*
 * Robolectric tests that drive the SDK through the bridge object and the Flow singleton against a
 * local SdkServer, then check what the server recorded, which Unity messages arrived and what was
 * left in shared preferences. Init, logout, heartbeat and log upload all finish off the test
 * thread, so each check first waits with idleUntil, await or awaitMessage. Most tests start with
 * launchAndInit; the two that test init itself or its absence use launchMain instead. lastStarted
 * pops started intents one at a time, so each screen a test opens is checked with exactly one
 * call.
 */
package com.quanetra.plugin.flowsdkoversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.widget.TextView;

import com.calravik.fsgp.SdkTestBase;
import com.quanetra.plugin.flowsdkoversea.official.FlowLoginActivity;
import com.quanetra.plugin.flowsdkoversea.tools.CustomClickableSpan;
import com.quanetra.plugin.utils.FlowWebView;
import com.quanetra.sdkserver.SdkServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlowTest extends SdkTestBase {
    private static final String AGREEMENTS = "https://resource-global.publisher.example/agreement/eng/";

    /** Logs in a new email account and returns the token Unity got. */
    private String loginToken(String email) throws Exception {
        login(email);
        // The token is taken from the NotifyLogin message the game received, so later checks
        // compare what the game holds with what reached the server.
        return new JSONObject(awaitMessage("NotifyLogin")).getString("user_token");
    }

    private Intent lastStarted() {
        // getNextStartedActivity removes the intent it returns, so a second call gives the next
        // start, or null if there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void initTakesTheAppIdAndKeyFromTheParamsFile() throws Exception {
        // The second app has to be registered, or requests signed with id 2002 and key-2 would not
        // be accepted after the switch.
        server.addApp("2002", "key-2");
        JSONObject target = new JSONObject().put("log", "1").put("newAppId", "2002").put("newAppKey", "key-2")
                .put("serverType", "").put("env", "live");
        // the entry is looked up by the id and key the game passes to init (OceanBonjour.sdkInit)
        server.setParams("YOUR_GAME_ID", "YOUR_CLIENT_KEY", target);
        launchAndInit();
        assertEquals("GET", server.last("/sdk_params.txt").method);
        // The params are applied after the GET returns, so the env is polled rather than read at
        // once.
        idleUntil(() -> "live".equals(Flow.getInstance().getEnv()));

        Flow.getInstance().uploadLog("init_done", "info", "after params", null);
        // The extra argument is null here, and the headers on this log are the evidence that id
        // 2002 and env live replaced the launch values.
        SdkServer.Received log = server.await("/api/v1/log_upload", 1, 10000).get(0);
        assertEquals(200, log.status);
        assertEquals("2002", log.header("X-Game-ID"));
        assertEquals("live", log.header("X-ENV-FLAG"));
    }

    @Test
    public void configErrorCodeFailsInitWithoutNotify() throws Exception {
        server.setConfigError(SdkServer.BAD_REQUEST);
        launchMain();
        bonjour.isInitFinish = true; // InitFail sets it false
        bonjour.sdkInit();
        idleUntil(() -> !bonjour.isInitFinish);
        // The error code is checked in the body the server sent, so the test knows init saw the
        // error and was not simply slow.
        assertTrue(server.last("/api/v1/config").response.contains("10002"));
        assertTrue(messages("NotifyInitFinish").isEmpty());
        assertTrue(messages("NotifyUpdateFinish").isEmpty());
    }

    @Test
    public void logoutEndsTheSessionAndSwitchAccountOpensTheLoginScreen() throws Exception {
        launchAndInit();
        String token = loginToken("ann@example.com");
        bonjour.sdkLogout();
        awaitMessage("NotifyLogout");
        JSONObject sent = server.await("/api/v1/logout", 1, 10000).get(0).json();
        assertEquals(token, sent.getString("access_token"));
        // The notify can arrive before the server has dropped the token, hence the wait.
        idleUntil(() -> !server.isTokenLive(token));
        // Logout removes the key outright, whereas a dead token on a heartbeat leaves an empty
        // string instead.
        assertNull(prefs().getString(FlowConst.FlowLocalData.LastLoginToken, null));
        assertFalse(bonjour.isLogin);
        bonjour.sdkLogout(); // no session left: nothing to end on the server
        idleUntil(() -> messages("NotifyLogout").size() == 2);
        // The second logout still notifies the game, but the server still has only the one logout
        // request.
        assertEquals(1, server.received("/api/v1/logout").size());

        login("ann2@example.com");
        bonjour.sdkSwitchAccount();
        // Switching account notifies a logout as well, so the count goes to three before the login
        // screen is checked.
        idleUntil(() -> messages("NotifyLogout").size() == 3);
        assertEquals(FlowLoginActivity.class.getName(), lastStarted().getComponent().getClassName());
    }

    @Test
    public void exitAsksForConfirmation() throws Exception {
        launchMain();
        bonjour.sdkExit();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button is matched by the plugin's confirm string, so the test needs no
        // locale-specific text.
        assertEquals(activity.getString(com.quanetra.plugin.nativeutils.R.string.confirm),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // confirming calls System.exit: not clicked
    }

    @Test
    public void setTorjanHorseInitsAgainAgainstTheNewServer() throws Exception {
        launchAndInit();
        // without the dev file, whose server would win again at the next init
        new File(activity.getExternalFilesDir("/bundles/android/"), "Trojan&Horse&SDK").delete();
        // The new server uses the same id and key, so only the base URL separates the two servers;
        // finally stops it even when a check fails.
        SdkServer other = new SdkServer(APP_ID, APP_KEY).start();
        try {
            bonjour.setTorjanHorse("1", "staging", other.getBaseUrl());
            SdkServer.Received config = other.await("/api/v1/config", 1, 10000).get(0);
            assertEquals(200, config.status);
            assertEquals("staging", config.header("X-ENV-FLAG"));
            assertEquals(APP_ID, config.header("X-Game-ID"));
            // A second init finish, with still only one config call on the first server, shows the
            // re-init used the new server alone.
            idleUntil(() -> messages("NotifyInitFinish").size() == 2);
            assertEquals(1, server.received("/api/v1/config").size());
        } finally {
            other.stop();
        }
    }

    @Test
    public void heartbeatTakesTheServerIntervalAndDropsADeadLogin() throws Exception {
        launchAndInit();
        // The interval is set before login, so every heartbeat answer already carries 1 s.
        server.setHeartbeatInterval(1);
        String token = loginToken("bo@example.com");
        // config said 300 s: a third beat within seconds means the heartbeat's 1 s took over
        List<SdkServer.Received> beats = server.await("/api/v1/heartbeat", 3, 10000);
        assertEquals(3, beats.size());
        // The beats carry the token from the login, and the token stays saved while it is live.
        assertEquals(token, beats.get(0).json().getString("access_token"));
        assertEquals(token, prefs().getString(FlowConst.FlowLocalData.LastLoginToken, null));

        server.killToken(token);
        // Once the server kills the token, the next heartbeat fails and both token and uid are
        // reset to an empty string.
        idleUntil(() -> "".equals(prefs().getString(FlowConst.FlowLocalData.LastLoginToken, null)));
        assertEquals("", prefs().getString(FlowConst.FlowLocalData.LastLoginUID, null));
    }

    @Test
    public void agreementLinksOpenTheConfiguredPage() throws Exception {
        launchAndInit();
        bonjour.sdkLogin(null);
        FlowLoginActivity screen = startedActivity(activity, FlowLoginActivity.class);
        // The agreement line is read only after this click, so its spans are taken from the screen
        // as it stands then.
        screen.findViewById(R.id.official_rect).performClick();
        Spanned text = (Spanned) ((TextView) screen.findViewById(R.id.agreement_text)).getText();
        for (CustomClickableSpan link : text.getSpans(0, text.length(), CustomClickableSpan.class)) {
            // Only the privacy span is clicked; spans of any other type in the line are skipped.
            if (link.type == FlowConst.ProtocolType.Privacy) {
                link.onClick(null);
            }
        }
        Intent page = lastStarted();
        assertEquals(FlowWebView.class.getName(), page.getComponent().getClassName());
        assertEquals(AGREEMENTS + "privacy-policy-en.html", page.getStringExtra("url"));

        // showAgreement starts the page from the main activity too, so lastStarted sees it.
        Flow.getInstance().showAgreement(FlowConst.ProtocolType.LogoffAgreement);
        assertEquals(AGREEMENTS + "account-deletion-agreement-en.html", lastStarted().getStringExtra("url"));
        // no child privacy page in the config: the user agreement instead
        Flow.getInstance().showAgreement(FlowConst.ProtocolType.ChildPrivacy);
        assertEquals(AGREEMENTS + "user-agreement-en.html", lastStarted().getStringExtra("url"));
    }

    @Test
    public void uploadLogSendsItsFieldsAndXDataFollowsTheLogin() throws Exception {
        server.setXData("{\"X-Trace\":\"t-7\"}");
        launchAndInit();
        login("cy@example.com");
        long uid = server.uidOf("flow", "cy@example.com");
        // The login request has no X-Trace header while the later log upload does, so the server's
        // extra headers are applied only after login.
        assertNull(server.last("/api/v1/login").header("X-Trace"));

        // The five-argument form adds extra and pay channel, which come back inside extra_info.
        Flow.getInstance().uploadLog("pay_error", "error", "no receipt", "order 9", 19);
        SdkServer.Received log = server.await("/api/v1/log_upload", 1, 10000).get(0);
        JSONObject body = log.json();
        assertEquals("pay_error", body.getString("event_name"));
        assertEquals("error", body.getString("level"));
        assertEquals("no receipt", body.getString("message"));
        assertEquals("google", body.getString("channel_name"));
        assertEquals("android", body.getString("device_os"));
        assertEquals(uid, body.getLong("sdk_user_id"));
        assertEquals(APP_ID, body.getString("game_id"));
        assertEquals("order 9", body.getJSONObject("extra_info").getString("extra"));
        assertEquals(19, body.getJSONObject("extra_info").getInt("pay_channel_id"));
        assertEquals("t-7", log.header("X-Trace"));
        // The user id header and sdk_user_id both carry the uid the server gave this email.
        assertEquals(String.valueOf(uid), log.header("X-User-ID"));
    }
}

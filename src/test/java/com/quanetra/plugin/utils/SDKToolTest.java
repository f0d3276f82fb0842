/*
 * Exercises SDKTool's static helpers under Robolectric against the local test server. It covers
 * the agreement, logoff and web-view screens SDKTool starts, the config-driven heartbeat and
 * logout, payment orders and receipt checks, role and load-event uploads, the TrojanHorse
 * environment switch, permission requests, and the signed, retrying HTTP calls beneath them. Most
 * tests first log a channel account in through postWithRetry to get a real sdk_user_id and access
 * token, then await what the server recorded per path. SDKTool keeps its state in static fields,
 * so resetTool sets them before each test and clearTool clears them after it.
 */
package com.quanetra.plugin.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calravik.fsgp.SdkTestBase;
import com.quanetra.plugin.oceansdk.OAnalytics;
import com.quanetra.plugin.oceansdk.OData;
import com.quanetra.plugin.oceansdk.R;
import com.quanetra.sdkserver.SdkServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SDKToolTest extends SdkTestBase {

    /**
     * A leftover true isAgreementShowing would make showAgreement start no screen, as the
     * agreement test's second call shows. Resetting the interval to 500 means the config test's
     * wait for 1 can only pass once the server's value arrives.
     */
    @Before
    public void resetTool() {
        SDKTool.isAgreementShowing = false;
        SDKTool.isWebViewShowing = false;
        SDKTool.setHeartBeatInterval(500);
        OAnalytics.setIsAgreementChecked(false);
    }

    @After
    public void clearTool() {
        // The heartbeat stops first so that no thread started by a test outlives it.
        SDKTool.stopHeartBeat();
        SDKTool.isLogin = false;
        SDKTool.userID = null;
        SDKTool.env = null;
        SDKTool.use_test_log = false;
        SDKTool.XData.clear();
    }

    private static Map<String, String> json() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    /** A channel account's login data (sdk_user_id, access_token), straight from the server. */
    private JSONObject channelLogin(String id) throws Exception {
        // postWithRetry returns an envelope whose info holds the server's reply, hence info.data.
        // The id is spliced into the JSON unescaped, so callers pass plain ids.
        String result = SDKTool.postWithRetry(APP_KEY, APP_ID, server.getBaseUrl() + "/api/v1/login",
                "{\"authentication\":{\"google\":{\"id\":\"" + id + "\"}}}", json());
        return new JSONObject(result).getJSONObject("info").getJSONObject("data");
    }

    private String api(String path) {
        return server.getBaseUrl() + path;
    }

    @Test
    public void showAgreementShowsTheScreenOnceThenCallsBackAtOnce() throws Exception {
        launchMain();
        int[] agreed = {0};
        SDKTool.showAgreement(activity, APP_ID, APP_KEY, () -> agreed[0]++);
        FlowAgreement screen = startedActivity(activity, FlowAgreement.class);
        // called again while the screen shows: no second screen, nothing agreed yet
        SDKTool.showAgreement(activity, APP_ID, APP_KEY, () -> agreed[0]++);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(OAnalytics.isAgreementChecked);
        assertEquals(0, agreed[0]);

        TextView text = screen.findViewById(R.id.permission_text);
        // The permission text carries two link spans; the first opens FlowWebView with the game id
        // and app key as extras.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(text);
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(FlowWebView.class.getName(), page.getComponent().getClassName());
        assertEquals(APP_ID, page.getStringExtra("gameId"));
        assertEquals(APP_KEY, page.getStringExtra("appKey"));

        // Agreeing calls back once, finishes the screen and sets OAnalytics.isAgreementChecked;
        // from then on showAgreement calls back at once and starts nothing.
        screen.findViewById(R.id.permission_button_agree).performClick();
        assertEquals(1, agreed[0]);
        assertTrue(screen.isFinishing());
        assertTrue(OAnalytics.isAgreementChecked);
        SDKTool.showAgreement(activity, APP_ID, APP_KEY, () -> agreed[0]++);
        assertEquals(2, agreed[0]);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void showLogoffDeletesTheAccountOnTheServerAndCallsBack() throws Exception {
        launchMain();
        JSONObject user = channelLogin("g-off");
        boolean[] loggedOff = {false};
        SDKTool.showLogoff(activity, APP_ID, "102", "google", APP_KEY, user.getString("sdk_user_id"),
                user.getString("access_token"),
                "{\"allInfo\":[{\"server_name\":\"S1\",\"role_name\":\"Rin\",\"role_level\":\"30\"}]}",
                () -> loggedOff[0] = true);
        FlowChannelLogoff screen = startedActivity(activity, FlowChannelLogoff.class);

        // Confirm before ticking agree_check only shows a toast. After ticking, the first confirm
        // reveals the role list built from allInfo, and the next one opens screen.dialog.
        screen.findViewById(R.id.confirm).performClick();
        assertEquals(screen.getString(R.string.agree_logoff_agreement), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.agree_check).performClick();
        screen.findViewById(R.id.confirm).performClick();
        LinearLayout roles = screen.findViewById(R.id.role_info_linear);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.info_area).getVisibility());
        assertEquals(2, roles.getChildCount()); // heading and one role
        assertEquals("Rin", ((TextView) roles.getChildAt(1).findViewById(R.id.roleinfo_name)).getText().toString());
        screen.findViewById(R.id.confirm).performClick();
        screen.dialog.findViewById(R.id.agree).performClick();

        // Agreeing in the dialog deletes the account on the server, so deleteTimeOf is set, then
        // calls back and finishes the screen.
        idleUntil(() -> loggedOff[0]);
        assertNotNull(server.deleteTimeOf(user.getLong("sdk_user_id")));
        assertTrue(screen.isFinishing());
        List<String> steps = new ArrayList<>();
        // Each step the screen passes reaches /api/v1/event as its own event; containsAll accepts
        // the three in any order.
        for (SdkServer.Received event : server.await("/api/v1/event", 3, 15000)) {
            steps.add(event.json().getString("load_step"));
        }
        assertTrue(steps.toString(), steps.containsAll(List.of("protocolagree", "logoffconfirm", "logoff")));
    }

    @Test
    public void showWebviewLoadsTheSignedPageAndAsksTheCameraForUploads() throws Exception {
        launchMain();
        SDKTool.XData.put("X-Trace", "t1");
        // Port 9 only serves as a URL the shadow WebView records; the query a=1&b=2 is what gets
        // signed.
        String url = "http://127.0.0.1:9/page?a=1&b=2";
        SDKTool.showWebview(activity, url, "77", APP_ID, APP_KEY);
        FlowWebView screen = startedActivity(activity, FlowWebView.class);
        assertTrue(SDKTool.isWebViewShowing);
        WebView webView = screen.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(webView);
        assertEquals(url, web.getLastLoadedUrl());
        Map<String, String> headers = web.getLastAdditionalHttpHeaders();
        assertEquals(APP_ID, headers.get("X-Game-ID"));
        assertEquals("77", headers.get("X-User-ID"));
        assertEquals("t1", headers.get("X-Trace"));
        // Sign decodes from Base64 into game id, hex HMAC and seconds, split by slashes. The HMAC
        // uses APP_KEY over the query alone, and the time must lie within 300 s of now.
        String[] sign = new String(Base64.getDecoder().decode(headers.get("Sign")), StandardCharsets.UTF_8).split("/");
        assertEquals(APP_ID, sign[0]);
        assertEquals(SdkServer.hmacHex(APP_KEY, "a=1&b=2"), sign[1]);
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(sign[2])) < 300);

        Uri[][] picked = {null};
        // Opening the file chooser asks for CAMERA and starts a chooser with request code 101; the
        // result's data Uri comes back through the callback.
        web.getWebChromeClient().onShowFileChooser(webView, uris -> picked[0] = uris, null);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(101, chooser.requestCode);
        Uri image = Uri.parse("content://images/1");
        screen.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, picked[0]);

        // Back finishes the screen and clears isWebViewShowing.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(SDKTool.isWebViewShowing);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void configSetsTheHeartbeatThatRunsUntilStoppedAndLogoutEndsTheToken() throws Exception {
        server.setHeartbeatInterval(1);
        SDKTool.getConfig(APP_KEY, APP_ID, "http://unused", "google", "");
        idleUntil(() -> SDKTool.getHeartBeatInterval() == 1);
        assertEquals("channel_name=google", server.last("/api/v1/config").query);

        JSONObject user = channelLogin("g-beat");
        String uid = user.getString("sdk_user_id");
        String token = user.getString("access_token");
        SDKTool.startHeartBeat(APP_KEY, APP_ID, uid, token, api("/api/v1/heartbeat"));
        // With interval 1, two beats arrive within the wait, and each answer carries code 0 while
        // the token is live.
        assertEquals(2, server.await("/api/v1/heartbeat", 2, 15000).size());
        assertTrue(server.last("/api/v1/heartbeat").response.contains("\"code\":0"));
        SDKTool.stopHeartBeat();
        // join waits for the heartbeat thread to end before isAlive is checked.
        SDKTool.heartBeatThread.join(15000);
        assertFalse(SDKTool.heartBeatThread.isAlive());

        SDKTool.isLogin = true;
        // logout clears isLogin at once, before the server call lands, which is why the test
        // awaits /api/v1/logout before checking that the token is dead.
        SDKTool.logout(APP_KEY, APP_ID, uid, token, api("/api/v1/logout"));
        assertFalse(SDKTool.isLogin);
        server.await("/api/v1/logout", 1, 15000);
        assertFalse(server.isTokenLive(token));
    }

    @Test
    public void payInfoOrdersAndPaySuccVerifiesTheReceipt() throws Exception {
        JSONObject user = channelLogin("g-pay");
        OData.BaseData order = new OData.BaseData();
        order.SetData("user_token", user.getString("access_token"));
        order.SetData("user_id", user.getString("sdk_user_id"));
        order.SetData("game_id", APP_ID);
        order.SetData("product_id", "gem_1");
        order.SetData("pay_channel_type", "19");
        order.SetData("pay_url", api("/api/v1/order"));
        order.SetData("flow_app_key", APP_KEY);
        String[] got = new String[2];
        // Success puts the server's answer in got[0]; failure puts the code and message, joined by
        // a space, in got[1].
        SDKTool.payCallback callback = new SDKTool.payCallback() {
            public void getPayInfoSucc(String answer) {
                got[0] = answer;
            }

            public void getPayInfoFail(String code, String msg) {
                got[1] = code + " " + msg;
            }
        };
        // getPayInfo answers through the callback, so the test idles until got fills.
        SDKTool.getPayInfo(order, callback);
        idleUntil(() -> got[0] != null);
        JSONObject data = new JSONObject(got[0]).getJSONObject("data");
        assertEquals("gem_1", data.getString("product_id"));

        OData.BaseData paid = new OData.BaseData();
        paid.SetData("user_token", user.getString("access_token"));
        paid.SetData("user_id", user.getString("sdk_user_id"));
        paid.SetData("pay_type", "19");
        paid.SetData("extra", "receipt-1");
        paid.SetData("sdk_order_id", data.getString("order_id"));
        paid.SetData("open_order_id", "GPA.1");
        paid.SetData("app_key", APP_KEY);
        paid.SetData("game_id", APP_ID);
        paid.SetData("verifyurl", api("/api/v1/pay/verify_receipt"));
        String[] verified = {null};
        // The verify callback gets the server's raw reply as msg, and its data.order_id must match
        // the order just made.
        SDKTool.notifySDKPaySucc(paid, (ok, code, msg) -> verified[0] = msg);
        idleUntil(() -> verified[0] != null);
        assertEquals(data.getLong("order_id"), new JSONObject(verified[0]).getJSONObject("data").getLong("order_id"));

        // A dead token gets the server's TOKEN_INVALID code and message as the failure.
        order.SetData("user_token", "dead");
        SDKTool.getPayInfo(order, callback);
        idleUntil(() -> got[1] != null);
        assertEquals(SdkServer.TOKEN_INVALID + " access token invalid", got[1]);

        // a mistyped port: the I/O error quotes it (Error at index 0 in: "x") and still comes back
        order.SetData("pay_url", "http://127.0.0.1:x/api/v1/order");
        SDKTool.getPayInfo(order, callback);
        // -1 is the failure code when no server answer exists, here because the URL cannot be
        // parsed.
        idleUntil(() -> got[1].startsWith("-1 "));
        assertTrue(got[1], got[1].contains("\"x\""));
    }

    @Test
    public void roleInfoAndLoadEventsReachTheServer() throws Exception {
        JSONObject user = channelLogin("g-role");
        OData.BaseData role = new OData.BaseData();
        role.SetData("user_token", user.getString("access_token"));
        role.SetData("user_id", user.getString("sdk_user_id"));
        role.SetData("role_id", "r1");
        // The quotes check that the upload escapes the name in the JSON body; role_level, set as a
        // string, arrives as the number 12.
        role.SetData("role_name", "Mi \"K\"");
        role.SetData("server_id", "s1");
        role.SetData("role_level", "12");
        role.SetData("event_id", "2");
        role.SetData("app_key", APP_KEY);
        role.SetData("game_id", APP_ID);
        role.SetData("verifyurl", api("/api/v1/roleinfo/upload"));
        SDKTool.uploadInfo(role);
        // uploadInfo takes no callback, so the test waits on the server's record of the upload.
        SdkServer.Received upload = server.await("/api/v1/roleinfo/upload", 1, 15000).get(0);
        assertEquals("Mi \"K\"", upload.json().getString("role_name"));
        assertEquals(12, upload.json().getInt("role_level"));
        assertEquals(0, new JSONObject(upload.response).getInt("code"));

        SDKTool.uploadEvent(3, "login", true, APP_ID, "1.0", "dev-1", null, "google", "sea", APP_KEY);
        JSONObject event = server.await("/api/v1/event", 1, 15000).get(0).json();
        assertEquals("login", event.getString("load_step"));
        assertEquals(1, event.getInt("load_type"));
        assertEquals("sea", event.getString("sub_channel_name"));
        assertFalse(event.has("extra_info"));
    }

    @Test
    public void trojanHorseOverridesTheSettingsAndRewritesTheEnvFiles() throws Exception {
        launchMain();
        // Both files live under the external files directory at bundles/android.
        File dir = activity.getExternalFilesDir("/bundles/android");
        File patch = new File(dir, "patch_version");
        Files.writeString(patch.toPath(), "http://l1-api.prod.sdk.example/p\n");
        // With 1, test logging turns on, env and new_sdk_server are set, env is written to
        // Trojan&Horse, and the prod host in patch_version is rewritten to the test host.
        SDKTool.TrojanHorse(activity, "1", "pre", "http://127.0.0.1:9");
        assertTrue(SDKTool.use_test_log);
        assertEquals("pre", SDKTool.env);
        assertEquals("http://127.0.0.1:9", SDKTool.new_sdk_server);
        assertEquals("pre", Files.readString(new File(dir, "Trojan&Horse").toPath()));
        assertEquals("http://api.test.sdk.example/p\n", Files.readString(patch.toPath()));

        // With 0, logging turns off, INTARNET is written instead of the env, and the prod host
        // comes back.
        SDKTool.TrojanHorse(activity, "0", "qa", "http://127.0.0.1:9");
        assertFalse(SDKTool.use_test_log);
        assertEquals("INTARNET", Files.readString(new File(dir, "Trojan&Horse").toPath()));
        assertEquals("http://l1-api.prod.sdk.example/p\n", Files.readString(patch.toPath()));

        // All nulls delete Trojan&Horse.
        SDKTool.TrojanHorse(activity, null, null, null);
        assertFalse(new File(dir, "Trojan&Horse").exists());
    }

    @Test
    public void requestPermissionAsksOnlyWhenOneIsMissing() throws Exception {
        launchMain();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the only listed permission granted, nothing is asked. When one of two is missing,
        // both are requested, not only the missing one.
        SDKTool.requestPermission(activity, "[\"" + Manifest.permission.ACCESS_FINE_LOCATION + "\"]");
        assertNull(shadowOf(activity).getLastRequestedPermission());
        String[] both = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA};
        SDKTool.requestPermission(activity, new org.json.JSONArray(both).toString());
        assertArrayEquals(both, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void requestsAreSignedXDataReturnsAndServerErrorsAreTriedThrice() throws Exception {
        String body = "{\"load_step\":\"s\"}";
        // On success the envelope's result is the string true and its info holds the server's
        // JSON.
        JSONObject posted = new JSONObject(SDKTool.postWithRetry(APP_KEY, APP_ID, api("/api/v1/event"), body, json()));
        assertEquals("true", posted.getString("result"));
        assertEquals(0, posted.getJSONObject("info").getInt("code"));
        JSONObject got = new JSONObject(SDKTool.getWithRetry(APP_KEY, APP_ID, api("/api/v1/config?channel_name=google")));
        assertEquals(0, got.getJSONObject("info").getInt("code"));
        // a wrong key: the server's refusal (HTTP 401) is an answer, not retried
        JSONObject refused = new JSONObject(SDKTool.postWithRetry("wrong", APP_ID, api("/api/v1/event"), body, json()));
        assertEquals("401", refused.getString("code"));
        assertEquals(SdkServer.SIGN_ERROR, refused.getJSONObject("info").getInt("code"));
        // Two events are counted, the signed post and the refused one; a retried 401 would make
        // three.
        assertEquals(2, server.received("/api/v1/event").size());

        // Set-X-Data is kept and, once logged in, sent back with the user id
        server.setXData("{\"X-Trace\":\"t1\"}");
        SDKTool.postWithRetry(APP_KEY, APP_ID, api("/api/v1/event"), body, json());
        SDKTool.isLogin = true;
        SDKTool.userID = "9";
        SDKTool.postWithRetry(APP_KEY, APP_ID, api("/api/v1/event"), body, json());
        assertEquals("t1", server.last("/api/v1/event").header("X-Trace"));
        assertEquals("9", server.last("/api/v1/event").header("X-User-ID"));

        // HTTP 500: three tries, then the server's answer is handed on as a failure
        AtomicInteger tries = new AtomicInteger();
        // A raw socket on a free loopback port answers each request with HTTP 500 and counts the
        // tries.
        try (ServerSocket busy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                // The loop ends when accept throws, which happens once try-with-resources closes
                // busy.
                while (true) {
                    try (Socket s = busy.accept()) {
                        // The whole request is read first, so the answer follows a complete
                        // request.
                        readRequest(s.getInputStream());
                        tries.incrementAndGet();
                        String answer = "{\"code\":-1,\"msg\":\"busy\"}";
                        // answer.length() matches the byte count only because the body is ASCII.
                        s.getOutputStream().write(("HTTP/1.1 500 Error\r\nContent-Length: " + answer.length()
                                + "\r\nConnection: close\r\n\r\n" + answer).getBytes(StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        return;
                    }
                }
            }).start();
            JSONObject failed = new JSONObject(SDKTool.postWithRetry(APP_KEY, APP_ID,
                    "http://127.0.0.1:" + busy.getLocalPort() + "/api/v1/event", body, json()));
            // Exactly three tries are made: a 500 is retried, unlike the 401 above, and the last
            // answer comes back with result false and code 500.
            assertEquals(3, tries.get());
            assertEquals("false", failed.getString("result"));
            assertEquals("500", failed.getString("code"));
            assertEquals("busy", failed.getJSONObject("info").getString("msg"));
        }
    }

    /** Reads a request's head and its Content-Length body. */
    private static void readRequest(InputStream in) throws Exception {
        StringBuilder head = new StringBuilder();
        // Reading one byte at a time up to the blank line consumes no body byte early; a closed
        // stream ends the read.
        while (!head.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) {
                return;
            }
            head.append((char) c);
        }
        String lower = head.toString().toLowerCase();
        int at = lower.indexOf("content-length:");
        // Lower-casing finds the header in any case, and 15 is the length of content-length:. For
        // example, Content-Length: 17 gives 17 bytes to read; with no header, nothing is read.
        int length = at < 0 ? 0 : Integer.parseInt(lower.substring(at + 15, lower.indexOf('\r', at)).trim());
        // readNBytes blocks until length bytes arrive or the stream ends.
        in.readNBytes(length);
    }
}

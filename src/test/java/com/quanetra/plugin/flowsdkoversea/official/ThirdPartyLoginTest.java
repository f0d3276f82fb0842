/*
 * Tests the third-party and guest logins: Google through an activity result, Apple through a web
 * view redirect, and guest login by device id. It also covers the pending-deletion alert, the
 * TestFunc login helpers and the per-channel fields that VerifyLogin sends. The helpers read the
 * last /api/v1/login body the server got and check its account_channel_id. They also match the
 * NotifyLogin that Unity got to the server's account for a channel and id. Singletons are nulled
 * through setStatic and Unity's message list is cleared to simulate a fresh run in the same test.
 */
package com.quanetra.plugin.flowsdkoversea.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import com.calravik.fsgp.SdkTestBase;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.quanetra.plugin.flowsdkoversea.Flow;
import com.quanetra.plugin.flowsdkoversea.R;
import com.quanetra.plugin.flowsdkoversea.apple.AppleLoginWebActivity;
import com.quanetra.plugin.flowsdkoversea.tools.ClientTools;
import com.quanetra.plugin.flowsdkoversea.tools.TestFunc;
import com.quanetra.sdkserver.SdkServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest extends SdkTestBase {

    private FlowLoginActivity loginScreen() throws Exception {
        launchAndInit();
        // Opens the login screen with null login data.
        bonjour.sdkLogin(null);
        return startedActivity(activity, FlowLoginActivity.class);
    }

    /** The channel block of the last login the server got, after checking its channel id. */
    private JSONObject lastLogin(String channel, int channelId) throws Exception {
        // The server keeps each request body; the channel's fields sit under
        // authentication.<channel>.
        JSONObject login = server.last("/api/v1/login").json();
        assertEquals(channelId, login.getInt("account_channel_id"));
        return login.getJSONObject("authentication").getJSONObject(channel);
    }

    /** Unity's NotifyLogin names the server's account for that channel id. */
    private void assertUnityLoggedIn(String channel, String id) throws Exception {
        JSONObject user = new JSONObject(awaitMessage("NotifyLogin"));
        // Compares the uid against the server's own mapping of channel and external id.
        assertEquals(String.valueOf(server.uidOf(channel, id)), user.getString("user_id"));
        assertTrue(server.isTokenLive(user.getString("user_token")));
    }

    @Test
    public void googleSignInResultComesBackThroughTheMainActivity() throws Exception {
        // The Google button starts the sign-in hub for a result from the game's activity, so
        // results are delivered there.
        loginScreen().findViewById(R.id.google_rect).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9002, signIn.requestCode);
        assertTrue(signIn.intent.getComponent().getClassName().endsWith(".SignInHubActivity"));
        // a cancelled sign-in comes back with no data: the game hears of the failure
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        awaitMessage("NotifyLoginFail");

        // the sign-in screen answers with the account in the extra GoogleSignIn reads
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", "g-4711")
                .put("tokenId", "google-id-token").put("expirationTime", "4102444800")
                .put("grantedScopes", new JSONArray()).put("obfuscatedIdentifier", "o").toString());
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account));

        assertUnityLoggedIn("google", "g-4711");
        // Google logs in under channel id 102.
        JSONObject google = lastLogin("google", 102);
        assertEquals("g-4711", google.getString("user_id"));
        assertEquals("google-id-token", google.getString("token"));
    }

    @Test
    public void appleRedirectWithIdTokenLogsIn() throws Exception {
        FlowLoginActivity screen = loginScreen();
        screen.findViewById(R.id.apple_rect).performClick();
        AppleLoginWebActivity apple = startedActivity(screen, AppleLoginWebActivity.class);
        WebView web = apple.findViewById(R.id.webview);
        String redirect = apple.getString(R.string.apple_login_redirect_url);
        // The authorize URL carries the client id and redirect URI from resources.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://appleid.apple.com/auth/authorize?client_id="
                + apple.getString(R.string.apple_login_client_id) + "&redirect_uri=" + redirect));

        // pages on the way stay in the web view
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://appleid.apple.com/auth/next"));
        assertEquals("https://appleid.apple.com/auth/next", shadowOf(web).getLastLoadedUrl());
        assertFalse(apple.isFinishing());

        // The payload part is URL-safe base64 of {"sub":"apple-sub-1"} with no padding, between
        // fixed header and signature parts; its sub becomes the Apple account id.
        String idToken = "eyJhbGciOiJSUzI1NiJ9."
                + Base64.encodeToString("{\"sub\":\"apple-sub-1\"}".getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)
                + ".c2ln";
        // The redirect URL with an id_token in its fragment ends the web login.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect + "#code=c1&id_token=" + idToken);
        assertTrue(apple.isFinishing());
        assertUnityLoggedIn("apple", "apple-sub-1");
        // Apple uses channel id 3 and sends the whole id token.
        assertEquals(idToken, lastLogin("apple", 3).getString("token"));
    }

    @Test
    public void guestLoginKeepsItsDeviceIdAcrossRuns() throws Exception {
        launchAndInit();
        // The device id cache is cleared after the secure setting changes, so ClientTools reads
        // the new value.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        setStatic(ClientTools.class, "DEVICEID", null);
        Flow.getInstance().loginVisitor();
        assertUnityLoggedIn("device_code", "a1b2c3d4e5f60718");
        // Guest logins use channel 52 and send the device id as code.
        assertEquals("a1b2c3d4e5f60718", lastLogin("device_code", 52).getString("code"));
        Flow.getInstance().logout();

        // next run: the device reports another id, the guest keeps the first one
        setStatic(Flow.class, "flow", null);
        setStatic(FlowLogin.class, "flowLogin", null);
        setStatic(ClientTools.class, "DEVICEID", null);
        // The new run's device reports a different id.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9999999999999999");
        // Cleared while holding the list's lock, so the await below sees only this run's messages.
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        launchAndInit();
        Flow.getInstance().loginVisitor();
        awaitMessage("NotifyLogin");
        // The guest login still sends the first run's id.
        assertEquals("a1b2c3d4e5f60718", lastLogin("device_code", 52).getString("code"));
    }

    /** The pending-deletion alert shows; agreeing logs in again with cancel_del; returns that login. */
    private JSONObject agreeToPendingDeletionAlert(long uid) throws Exception {
        // The alert shows after the server's reply, so it is waited for.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.account_logoffing),
                ((TextView) alert.findViewById(R.id.alert_text)).getText().toString());
        // No NotifyLogin before the player agrees.
        assertTrue(messages("NotifyLogin").isEmpty());

        alert.findViewById(R.id.agree).performClick();
        JSONObject user = new JSONObject(awaitMessage("NotifyLogin"));
        assertEquals(String.valueOf(uid), user.getString("user_id"));
        JSONObject again = server.last("/api/v1/login").json();
        // The repeat login sets cancel_del in extra_option, and the server then clears the pending
        // deletion time.
        assertTrue(again.getJSONObject("extra_option").getBoolean("cancel_del"));
        assertNull(server.deleteTimeOf(uid));
        return again;
    }

    @Test
    public void pendingDeletionAlertAgreedLogsInWithCancelDel() throws Exception {
        long uid = server.addEmailAccount("leaving@example.com", "secret123");
        server.setPendingDeletion(uid, true);
        FlowLoginActivity screen = loginScreen();
        screen.findViewById(R.id.official_rect).performClick();
        ((TextView) screen.findViewById(R.id.input_email)).setText("leaving");
        ((TextView) screen.findViewById(R.id.email_postfix)).setText("@example.com");
        ((TextView) screen.findViewById(R.id.input_password)).setText("secret123");
        screen.findViewById(R.id.agree_policy_icon).performClick();
        screen.findViewById(R.id.sign_in).performClick();

        JSONObject again = agreeToPendingDeletionAlert(uid);
        // The repeat login resends the same email credentials under the "flow" block.
        assertEquals("leaving@example.com", again.getJSONObject("authentication").getJSONObject("flow").getString("email"));
    }

    // A guest login opens no login screen: the alert shows on the game's activity.
    @Test
    public void pendingDeletionAlertShowsWithoutTheLoginScreen() throws Exception {
        launchAndInit();
        Flow.getInstance().loginVisitor();
        // The guest uid is kept to mark that account pending deletion.
        long uid = Long.parseLong(new JSONObject(awaitMessage("NotifyLogin")).getString("user_id"));
        Flow.getInstance().logout();
        server.setPendingDeletion(uid, true);
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }

        Flow.getInstance().loginVisitor();
        agreeToPendingDeletionAlert(uid);
        // The repeat login after agreeing is again a guest login on channel 52.
        assertEquals(52, server.last("/api/v1/login").json().getInt("account_channel_id"));
    }

    @Test
    public void testFuncPlaceholderLoginsReachTheServer() throws Exception {
        FlowLoginActivity screen = loginScreen();
        // The Apple helper finishes the screen it is given; the other two return true.
        TestFunc.appleTestLogin(screen);
        assertTrue(screen.isFinishing());
        assertTrue(TestFunc.googleTestLogin());
        assertTrue(TestFunc.twitterTestLogin());
        // All three logins reach Unity, and the server has an account for each fixed id.
        idleUntil(() -> messages("NotifyLogin").size() == 3);
        assertTrue(server.uidOf("apple", "APPLE_ID_TOKEN_PLACEHOLDER") > 0);
        assertTrue(server.uidOf("google", "GOOGLE_USER_ID_PLACEHOLDER") > 0);
        assertTrue(server.uidOf("twitter", "TWITTER_USER_ID_PLACEHOLDER") > 0);
    }

    /** Each channel's id comes from the config's account_channel and its block carries its own fields. */
    @Test
    public void verifyLoginSendsEachChannelWithItsConfiguredIdAndFields() throws Exception {
        launchAndInit();
        // The config from init lists each channel's name and id under account_channel.
        JSONArray configured = new JSONObject(server.last("/api/v1/config").response)
                .getJSONObject("data").getJSONArray("account_channel");
        String[][] cases = {
                // channel type, channel name, the block VerifyLogin("u", "t", "s") sends
                {"3", "apple", "{code:'u',token:'t'}"},
                {"52", "device_code", "{code:'u'}"},
                {"102", "google", "{token:'t',user_id:'u'}"},
                {"133", "twitter", "{access_token:'t',access_secret:'s',user_id:'u'}"},
                {"155", "esprit", "{game_user_id:'u',session_key:'t'}"},
                {"136", "ourpalm", "{id:'u',token_id:'t'}"},
                {"137", "qipa", "{token:'t',super_user_id:'u'}"},
                {"138", "samsung", "{token:'t'}"},
        };
        for (String[] c : cases) {
            // Every channel gets the same "u", "t" and "s", so the expected blocks show which
            // field each value lands in.
            FlowLogin.getInstance().VerifyLogin(Integer.parseInt(c[0]), "u", "t", "s", null, null, null, false);
        }
        // Waits up to 15 seconds for all eight login requests.
        List<SdkServer.Received> logins = server.await("/api/v1/login", cases.length, 15000);
        assertEquals(cases.length, logins.size());
        idleUntil(() -> messages("NotifyLogin").size() == cases.length);
        for (String[] c : cases) {
            JSONObject sent = null;
            // Each case's block name differs, so this picks that channel's request.
            for (SdkServer.Received r : logins) {
                if (r.json().getJSONObject("authentication").has(c[1])) {
                    sent = r.json();
                }
            }
            int configuredId = -1;
            // Looks up the id the config gives that channel name.
            for (int i = 0; i < configured.length(); i++) {
                if (configured.getJSONObject(i).getString("account_channel_name").equals(c[1])) {
                    configuredId = configured.getJSONObject(i).getInt("account_channel_id");
                }
            }
            assertEquals(c[1], configuredId, sent.getInt("account_channel_id"));
            JSONObject block = sent.getJSONObject("authentication").getJSONObject(c[1]);
            JSONObject expected = new JSONObject(c[2]);
            // Equal key counts plus the per-key checks mean no missing or extra fields.
            assertEquals(c[1], expected.length(), block.length());
            for (Iterator<String> keys = expected.keys(); keys.hasNext(); ) {
                String key = keys.next();
                assertEquals(c[1] + "." + key, expected.getString(key), block.getString(key));
            }
        }
    }
}

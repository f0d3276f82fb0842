/*
 * Checks under Robolectric what ONotify hands to Unity. Each test launches the main activity,
 * drives bonjour.notify, then reads the message awaited under a Unity method name such as
 * NotifyLogin. For logins it also reads the body the local server recorded at /api/v1/login. The
 * login tests use the server's account store (uidOf, setPendingDeletion, deleteTimeOf) and the
 * logoff dialog, while the notifier test pins most payloads to an exact key set. Login state lives
 * in static fields of SDKTool and ONotify, so resetLogin clears it after each test.
 */
package com.quanetra.plugin.oceansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.calravik.fsgp.SdkTestBase;
import com.quanetra.plugin.utils.SDKTool;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ONotifyTest extends SdkTestBase {

    /**
     * These statics outlive a test, so without this reset a later test could start already logged
     * in or with a logoff still pending.
     */
    @After
    public void resetLogin() {
        SDKTool.isLogin = false;
        SDKTool.userID = null;
        ONotify.pendingLogoffParams = null;
    }

    private String loginUrl() {
        return server.getBaseUrl() + "/api/v1/login";
    }

    @Test
    public void channelLoginSendsTheServerTokenToUnity() throws Exception {
        launchMain();
        OData.BaseData extra = new OData.BaseData();
        extra.SetData("server_id", "s1");
        // The channel's own user id 42 ends up as sdk_user_id in userInfo, while Unity's user_id
        // is the uid the server assigns.
        bonjour.recordToken("42", "tok");
        bonjour.notify.pay(true, "ok"); // empties the shared payload
        // The fourth argument is a JSON fragment without braces; the request body nests it under
        // authentication.sea, as checked below.
        bonjour.notify.sendTokenSDK(loginUrl(), APP_ID, APP_KEY, "\"uid\":\"p-7\"", extra);

        // user_id is the server's uid for sea account p-7, not the 42 recorded above, and
        // server_id comes from the extra data.
        JSONObject login = new JSONObject(awaitMessage("NotifyLogin"));
        assertEquals(String.valueOf(server.uidOf("sea", "p-7")), login.getString("user_id"));
        assertTrue(server.isTokenLive(login.getString("user_token")));
        assertEquals("s1", login.getString("server_id"));
        assertEquals("android", login.getString("platform"));
        JSONObject sent = server.last("/api/v1/login").json();
        assertEquals(0, sent.getInt("channel_type"));
        assertEquals("p-7", sent.getJSONObject("authentication").getJSONObject("sea").getString("uid"));
        assertEquals("android", sent.getJSONObject("extra_info").getString("device_os"));
        assertEquals(login.getString("user_token"), bonjour.userInfo.GetData("user_token"));
        assertEquals("42", bonjour.userInfo.GetData("sdk_user_id"));
        idleUntil(() -> SDKTool.isLogin); // set just after the message
    }

    @Test
    public void refusalFailsAndPendingDeletionAsksThenLogsInWithCancelDel() throws Exception {
        launchMain();
        // no account id in the block: the server's msg reaches Unity as the failure
        bonjour.notify.sendTokenSDK(loginUrl(), APP_ID, APP_KEY, "", null);
        assertEquals("no account id for sea", awaitMessage("NotifyLoginFail"));

        // With a uid the same call succeeds, which creates the account so its uid can be looked up
        // and marked for deletion.
        bonjour.notify.sendTokenSDK(loginUrl(), APP_ID, APP_KEY, "\"uid\":\"p-8\"", null);
        awaitMessage("NotifyLogin");
        long uid = server.uidOf("sea", "p-8");
        server.setPendingDeletion(uid, true);
        // Once the account is pending deletion, this login shows logoffDialog instead of
        // notifying, so NotifyLogin still counts one.
        bonjour.notify.sendTokenSDK(loginUrl(), APP_ID, APP_KEY, "\"uid\":\"p-8\"", null);
        idleUntil(() -> bonjour.notify.logoffDialog != null && bonjour.notify.logoffDialog.isShowing());
        assertEquals(1, messages("NotifyLogin").size());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.logoff_cancel_agree),
                ((TextView) dialog.findViewById(R.id.agree)).getText().toString());
        // Agreeing resends the login with extra_option.cancel_del true; the server then clears the
        // deletion time and Unity gets a second NotifyLogin.
        dialog.findViewById(R.id.agree).performClick();
        idleUntil(() -> messages("NotifyLogin").size() == 2);
        assertFalse(dialog.isShowing());
        JSONObject resent = server.last("/api/v1/login").json();
        assertTrue(resent.getJSONObject("extra_option").getBoolean("cancel_del"));
        assertEquals("p-8", resent.getJSONObject("authentication").getJSONObject("sea").getString("uid"));
        assertNull(server.deleteTimeOf(uid));
        assertEquals(String.valueOf(uid), new JSONObject(awaitMessage("NotifyLogin")).getString("user_id"));
    }

    @Test
    public void notifiersSendTheirOwnPayloads() throws Exception {
        launchMain();
        ONotify n = bonjour.notify;
        bonjour.platformData.SetData("channel_id", "c0");
        bonjour.recordToken("42", "tok");
        // channel_id comes from the argument c9, not from platformData's c0, and the user id and
        // token come from recordToken.
        n.sendToken("c9");
        assertPayload(awaitMessage("NotifyLogin"), "platform", "android", "user_id", "42", "user_token", "tok", "channel_id", "c9");

        n.pay(true, "ok");
        assertPayload(awaitMessage("NotifyPayResult"), "pay_result", "true", "pay_result_reason", "ok");
        // The empty first argument adds no key, since the payload must hold exactly pay_result and
        // product_id.
        n.paySucc("", "gem");
        assertPayload(awaitMessage("NotifyPayResult"), "pay_result", "true", "product_id", "gem");
        // A null reason leaves pay_result_reason out, and the code arrives as the string 6.
        n.payFail(6, null);
        assertPayload(awaitMessage("NotifyPayResult"), "pay_result", "false", "pay_result_code", "6");
        n.payCancel("user");
        assertPayload(awaitMessage("NotifyPayCancel"), "pay_result", "false", "pay_result_reason", "user");
        n.logout("c1");
        assertPayload(awaitMessage("NotifyLogout"), "channel_id", "c1");
        n.loginCancel();
        assertPayload(awaitMessage("NotifyLoginCancel"));
        // A null reason reaches Unity as an empty string rather than as JSON.
        n.loginFail(null);
        assertEquals("", awaitMessage("NotifyLoginFail"));
        // init sends the platformData string twice, as NotifyInitFinish and then
        // NotifyUpdateFinish.
        n.init();
        assertEquals(bonjour.platformData.DataToString(), awaitMessage("NotifyInitFinish"));
        assertEquals(bonjour.platformData.DataToString(), awaitMessage("NotifyUpdateFinish"));
        // The given type share replaces the other_msg_type already in the JSON, and the other keys
        // pass through.
        n.getCommonMsg("share", "{\"a\":1,\"other_msg_type\":\"x\"}");
        assertPayload(awaitMessage("NotifyGetOtherMsg"), "a", "1", "other_msg_type", "share");
        n.pickImage(true, "/p.png", "");
        assertPayload(awaitMessage("NotifyPickImage"), "common_result", "true", "image_file_path", "/p.png", "common_reason", "");
        // The float 0f arrives as the text 0.0 in both coordinates.
        n.getLocation(false, "permission denied", "", 0f, 0f);
        assertPayload(awaitMessage("NotifyGetLocation"), "common_result", "false", "common_reason", "permission denied",
                "city_name", "", "latitude", "0.0", "longitude", "0.0");
    }

    /** The payload holds exactly these keys with these values. */
    private static void assertPayload(String payload, String... keysAndValues) throws Exception {
        JSONObject json = new JSONObject(payload);
        // Half the varargs gives the expected key count, for example eight strings for four keys,
        // so an extra key fails here; with no varargs the payload must be an empty object.
        assertEquals(payload, keysAndValues.length / 2, json.length());
        for (int i = 0; i < keysAndValues.length; i += 2) {
            assertEquals(payload, keysAndValues[i + 1], json.getString(keysAndValues[i]));
        }
    }
}

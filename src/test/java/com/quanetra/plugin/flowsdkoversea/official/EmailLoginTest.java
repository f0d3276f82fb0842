/*
 * Exercises the SDK's email ("official") account flows under Robolectric against a test server.
 * These are sign-in, failed sign-in, auto login from a stored token, sign-up through a captcha and
 * an emailed code, password reset and password change, plus the captcha screen, input-check toasts
 * and email masking. Each test starts from launchAndInit and drives FlowLoginActivity by setting
 * text views and clicking views by id. Outcomes are read from three places: the messages Unity
 * gets (NotifyLogin, NotifyLoginFail, NotifyLogout), the latest toast, and the requests the server
 * recorded. Verification codes are read back out of a toast, so no other toast may appear between
 * sending a code and reading it.
 */
package com.quanetra.plugin.flowsdkoversea.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.calravik.fsgp.SdkTestBase;
import com.quanetra.plugin.flowsdkoversea.Flow;
import com.quanetra.plugin.flowsdkoversea.FlowAgeGate;
import com.quanetra.plugin.flowsdkoversea.FlowConst;
import com.quanetra.plugin.flowsdkoversea.R;
import com.quanetra.plugin.flowsdkoversea.tools.ClientTools;
import com.quanetra.plugin.oceansdk.OData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class EmailLoginTest extends SdkTestBase {
    /**
     * The screens split an address into the typed prefix and a postfix view; the tests type only
     * "player", and the assertions show the default postfix completes it to this address.
     */
    private static final String EMAIL = "player@gmail.com";

    @Test
    public void emailSignInNotifiesUnityWelcomesAndOpensTheAgeGate() throws Exception {
        launchAndInit();
        long uid = server.addEmailAccount(EMAIL, "secret1");
        FlowLoginActivity login = openOfficialLogin();
        type(login, R.id.input_email, "player");
        type(login, R.id.input_password, "secret1");
        // The policy is not yet agreed, so sign-in stops at the policy toast and the next line
        // proves no login request went out.
        click(login, R.id.sign_in);
        assertEquals(text(R.string.policy_agree_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(server.received("/api/v1/login").isEmpty());

        // Agreeing to the policy lets the very same sign-in go through on the second click.
        click(login, R.id.agree_policy_icon);
        click(login, R.id.sign_in);
        // The NotifyLogin payload is JSON carrying the server's user_id and user_token.
        JSONObject user = new JSONObject(awaitMessage("NotifyLogin"));
        assertEquals(String.valueOf(uid), user.getString("user_id"));
        assertTrue(server.isTokenLive(user.getString("user_token")));
        assertTrue(login.isFinishing());
        assertNull(prefs().getString(FlowConst.FlowLocalData.LastLoginPassword, null)); // not asked to remember
        // The welcome toast uses a custom view; its text is the uid followed by the
        // flow_welcome_account string, e.g. 42 followed by that string.
        TextView welcome = ShadowToast.getLatestToast().getView().findViewById(R.id.welcome_user);
        assertEquals(uid + text(R.string.flow_welcome_account), welcome.getText().toString());
        // After login the SDK starts FlowAgeGate from the game's activity, not from the login
        // screen.
        assertEquals(FlowAgeGate.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The heartbeat then carries the new token; the await allows up to 5000 ms for the first
        // one.
        assertEquals(user.getString("user_token"), server.await("/api/v1/heartbeat", 1, 5000).get(0).json().getString("access_token"));
    }

    @Test
    public void wrongPasswordAndUnknownAccountNotifyLoginFail() throws Exception {
        launchAndInit();
        server.addEmailAccount(EMAIL, "secret1");
        FlowLoginActivity login = openOfficialLogin();
        // Here the policy is agreed before typing, so the click reaches the server.
        click(login, R.id.agree_policy_icon);
        type(login, R.id.input_email, "player");
        type(login, R.id.input_password, "secret2");
        click(login, R.id.sign_in);
        // The server's own failure text is passed unchanged both to Unity and to the toast.
        assertEquals("wrong password", awaitMessage("NotifyLoginFail"));
        assertEquals("wrong password", ShadowToast.getTextOfLatestToast());

        // Only the address changes; the wrong password from before stays in its field.
        type(login, R.id.input_email, "nobody");
        click(login, R.id.sign_in);
        // An unknown account is a second failure. Its toast is the local no_registed string rather
        // than server text.
        idleUntil(() -> messages("NotifyLoginFail").size() == 2);
        assertEquals(text(R.string.no_registed), ShadowToast.getTextOfLatestToast());
        assertTrue(messages("NotifyLogin").isEmpty());
        // Failures leave the screen open for another try.
        assertFalse(login.isFinishing());
    }

    @Test
    public void storedTokenStillValidAtInitLogsInWithoutTheScreen() throws Exception {
        launchAndInit();
        server.addEmailAccount(EMAIL, "secret1");
        // Channel type 1 with an email and password logs in without the screen; the token it gets
        // is the one the next run must reuse.
        FlowLogin.getInstance().VerifyLogin(1, null, null, null, EMAIL, "secret1", null, false);
        JSONObject first = new JSONObject(awaitMessage("NotifyLogin"));

        // The next run: Flow and FlowLogin afresh; init checks the stored token with the server.
        Flow.getInstance().stopHeartBeat();
        setStatic(Flow.class, "flow", null);
        setStatic(FlowLogin.class, "flowLogin", null);
        // Cleared so the FlowAgeGate check below sees only this run's start.
        shadowOf(activity).clearNextStartedActivities();
        bonjour.sdkInit();
        // The private flag is read by reflection; sdkLogin is called only after it reads true, so
        // it runs after init's token check has answered.
        Field canAutoLogin = FlowLogin.class.getDeclaredField("isCanAutoLogin");
        canAutoLogin.setAccessible(true);
        idleUntil(() -> {
            try {
                return canAutoLogin.getBoolean(FlowLogin.getInstance());
            } catch (IllegalAccessException e) {
                // A checked exception can't leave the lambda, so it is turned into a test failure.
                throw new AssertionError(e);
            }
        });
        bonjour.sdkLogin(new OData.BaseData());
        idleUntil(() -> messages("NotifyLogin").size() == 2);
        JSONObject again = new JSONObject(awaitMessage("NotifyLogin"));
        assertEquals(first.getString("user_id"), again.getString("user_id"));
        assertEquals(first.getString("user_token"), again.getString("user_token"));
        // The stored token was checked through /api/v1/userinfo rather than a new login.
        assertEquals(first.getString("user_token"), server.last("/api/v1/userinfo").json().getString("access_token"));
        assertEquals(FlowAgeGate.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpPassesTheCaptchaThenLogsInWithTheEmailCode() throws Exception {
        // Captcha is switched on at the server before init, so the config that init fetches turns
        // it on.
        server.setGraphCaptcha(true);
        launchAndInit();
        FlowLoginActivity login = openOfficialLogin();
        click(login, R.id.agree_policy_icon);
        click(login, R.id.sign_up);
        type(login, R.id.input_email, "newbie");
        type(login, R.id.input_password, "secret1");
        type(login, R.id.input_confirm_password, "secret1");
        // With captcha on, next_step starts FlowCaptchaActivity for a result instead of sending
        // the code at once.
        click(login, R.id.next_step);

        // The request is kept so the captcha's result can be handed back to the login screen as
        // its activity result.
        Intent request = shadowOf(login).peekNextStartedActivity();
        FlowCaptchaActivity captcha = startedActivity(login, FlowCaptchaActivity.class);
        // Calling getData on the bridge with a ticket the server issued plays the page's
        // successful answer.
        JsBridge bridge = (JsBridge) shadowOf((WebView) captcha.findViewById(R.id.webview)).getJavascriptInterface("jsBridge");
        bridge.getData(server.issueCaptchaTicket());
        assertTrue(captcha.isFinishing());
        // Robolectric does not route results between activities by itself, so the result is
        // delivered by hand.
        shadowOf(login).receiveResult(request, shadowOf(captcha).getResultCode(), shadowOf(captcha).getResultIntent());

        String code = codeFromToast();
        assertEquals(code, server.verifyCodeOf("newbie@gmail.com"));
        // The info line ends in the masked address: "newbie" has six characters, so two stay and
        // four become stars, giving ne****.
        assertTrue(((TextView) login.findViewById(R.id.info)).getText().toString().endsWith(" ne****@gmail.com"));
        type(login, R.id.input_verify_code, code);
        click(login, R.id.do_verify);
        JSONObject user = new JSONObject(awaitMessage("NotifyLogin"));
        // The new account lives under the "flow" channel and keeps the password typed at sign-up.
        assertEquals(String.valueOf(server.uidOf("flow", "newbie@gmail.com")), user.getString("user_id"));
        assertEquals("secret1", server.passwordOf("newbie@gmail.com"));
    }

    @Test
    public void forgottenPasswordChecksTheCodeResetsAndOpensTheLoginAgain() throws Exception {
        launchAndInit();
        server.addEmailAccount(EMAIL, "secret1");
        FlowLoginActivity login = openOfficialLogin();
        // The forgotten-password path is reached without agreeing to the policy.
        click(login, R.id.forget_password_text);
        type(login, R.id.input_email, "player");
        click(login, R.id.forget_next_step);
        String code = codeFromToast();

        // Any six digits other than the real code; 111111 is used only if the code itself is
        // 000000.
        type(login, R.id.input_verify_code, "000000".equals(code) ? "111111" : "000000");
        click(login, R.id.do_verify);
        idleUntil(() -> "wrong verify code".equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.input_verify_code, code);
        click(login, R.id.do_verify);
        // The reset form appears only after the server accepts the code.
        idleUntil(() -> login.findViewById(R.id.do_reset_password) != null);
        assertEquals("reset_password", server.last("/api/v1/check_verify_code").json().getString("useby"));
        // a reset the server refuses keeps the screen open and shows why
        ShadowToast.reset();
        // Called directly with code "x", which the server refuses.
        FlowLogin.getInstance().resetPassword(EMAIL, "secret8", "x");
        idleUntil(() -> "wrong verify code".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        type(login, R.id.input_password, "secret9");
        type(login, R.id.input_confirm_password, "secret9");
        click(login, R.id.do_reset_password);
        // A successful reset closes the screen, after which the login screen is started again from
        // the game's activity.
        idleUntil(login::isFinishing);
        assertEquals("secret9", server.passwordOf(EMAIL));
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        startedActivity(activity, FlowLoginActivity.class);
    }

    @Test
    public void changePasswordCallsTheServerThenSwitchesAccount() throws Exception {
        launchAndInit();
        server.addEmailAccount("player@yahoo.com", "secret1");
        FlowLogin.getInstance().VerifyLogin(1, null, null, null, "player@yahoo.com", "secret1", null, false);
        String token = new JSONObject(awaitMessage("NotifyLogin")).getString("user_token");
        shadowOf(activity).clearNextStartedActivities();
        // modifyPassword opens FlowLoginActivity as the change-password form.
        FlowLogin.getInstance().modifyPassword(activity);
        FlowLoginActivity change = startedActivity(activity, FlowLoginActivity.class);

        // Old password secret0 is wrong, so the server answers "wrong password".
        type(change, R.id.input_old_password, "secret0");
        type(change, R.id.input_password, "secret2");
        type(change, R.id.input_confirm_password, "secret2");
        click(change, R.id.next_step);
        idleUntil(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast()));

        type(change, R.id.input_old_password, "secret1");
        click(change, R.id.next_step);
        // A successful change logs the player out; the logout request carries the token from
        // before the change.
        awaitMessage("NotifyLogout");
        assertEquals("secret2", server.passwordOf("player@yahoo.com"));
        assertTrue(change.isFinishing());
        assertEquals(token, server.await("/api/v1/logout", 1, 5000).get(0).json().getString("access_token"));
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        FlowLoginActivity again = startedActivity(activity, FlowLoginActivity.class);
        // The reopened screen fills in the last address split into prefix and postfix, here with a
        // non-default postfix.
        click(again, R.id.official_rect);
        assertEquals("player", ((TextView) again.findViewById(R.id.input_email)).getText().toString());
        assertEquals("@yahoo.com", ((TextView) again.findViewById(R.id.email_postfix)).getText().toString());
    }

    @Test
    public void captchaScreenLoadsTheConfiguredPageAndClosesOnItsAnswer() throws Exception {
        server.setGraphCaptcha(true);
        launchAndInit();
        // The type and email extras are set as the captcha activity's result before any answer, as
        // the asserts below show.
        Intent intent = new Intent(activity, FlowCaptchaActivity.class).putExtra("type", 1771).putExtra("email", EMAIL);
        FlowCaptchaActivity captcha = Robolectric.buildActivity(FlowCaptchaActivity.class, intent).setup().get();
        WebView web = captcha.findViewById(R.id.webview);
        // The page URL is the server base URL plus /captcha.html?device_os=android.
        assertEquals(server.getBaseUrl() + "/captcha.html?device_os=android", shadowOf(web).getLastLoadedUrl());
        // links of the page's own origin load where page script reaches jsBridge; others do not
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/captcha.html");
        // The other origin's link was not loaded: the last URL is unchanged.
        assertEquals(server.getBaseUrl() + "/captcha.html?device_os=android", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.getBaseUrl() + "/captcha.html?step=2");
        assertEquals(server.getBaseUrl() + "/captcha.html?step=2", shadowOf(web).getLastLoadedUrl());
        assertEquals(1771, shadowOf(captcha).getResultCode());
        assertEquals(EMAIL, shadowOf(captcha).getResultIntent().getStringExtra("email"));

        ((JsBridge) shadowOf(web).getJavascriptInterface("jsBridge")).getData("{\"ret\":2}");
        assertTrue(captcha.isFinishing());
        assertFalse(FlowLogin.getInstance().getIsCaptchaPass());
        assertNull(FlowLogin.getInstance().getTicket());
    }

    /** Every input check of the login screens, in the order the screens run them. */
    @Test
    public void loginScreenInputChecksShowTheirToasts() throws Exception {
        launchAndInit();
        FlowLoginActivity login = openOfficialLogin();
        // sign_up, like sign_in, first asks for policy agreement.
        click(login, R.id.sign_up);
        assertToast(R.string.policy_agree_toast);
        click(login, R.id.agree_policy_icon);
        // Each row breaks one rule, in check order: empty address, an @ in the prefix, empty
        // password, then 5 and 17 characters, which both fail the length check while 7 passes.
        String[][] signIn = {{"", "secret1"}, {"a@b", "secret1"}, {"player", ""}, {"player", "12345"}, {"player", "12345678901234567"}};
        int[] signInToasts = {R.string.email_input_error_toast, R.string.email_input_contains_At_toast,
                R.string.password_input_error_toast, R.string.password_length_error_toast, R.string.password_length_error_toast};
        for (int i = 0; i < signIn.length; i++) {
            type(login, R.id.input_email, signIn[i][0]);
            type(login, R.id.input_password, signIn[i][1]);
            click(login, R.id.sign_in);
            assertToast(signInToasts[i]);
        }

        // Switches to the sign-up form, whose rows add the empty-confirmation and mismatch checks.
        click(login, R.id.sign_up);
        String[][] signUp = {{"", "secret1", "secret1"}, {"a@", "secret1", "secret1"}, {"player", "", ""},
                {"player", "secret1", ""}, {"player", "secret1", "secret2"}, {"player", "12345", "12345"}};
        int[] signUpToasts = {R.string.email_input_error_toast, R.string.email_input_contains_At_toast, R.string.password_input_error_toast,
                R.string.password_confirm_input_error_toast, R.string.password_not_same_toast, R.string.password_length_error_toast};
        for (int i = 0; i < signUp.length; i++) {
            type(login, R.id.input_email, signUp[i][0]);
            type(login, R.id.input_password, signUp[i][1]);
            type(login, R.id.input_confirm_password, signUp[i][2]);
            click(login, R.id.next_step);
            assertToast(signUpToasts[i]);
        }
        // Captcha off, so next_step goes straight to emailing a code.
        FlowLogin.getInstance().setGraphVerifyOpen(false);
        type(login, R.id.input_email, "newbie");
        type(login, R.id.input_password, "secret1");
        type(login, R.id.input_confirm_password, "secret1");
        click(login, R.id.next_step);
        // Waits only for the code toast; its value is not needed.
        codeFromToast();
        // Five digits fail the local length check before any request.
        type(login, R.id.input_verify_code, "12345");
        click(login, R.id.do_verify);
        assertToast(R.string.verify_code_length_error_toast);
        assertTrue(server.received("/api/v1/login").isEmpty());

        // The action extra 1 opens the change-password form directly.
        FlowLoginActivity change = Robolectric.buildActivity(FlowLoginActivity.class,
                new Intent(activity, FlowLoginActivity.class).putExtra("action", 1)).setup().get();
        // Rows: empty old password, new and confirmation differ, new equals old, new too short.
        String[][] passwords = {{"", "secret2", "secret2"}, {"secret1", "secret2", "secret3"}, {"secret1", "secret1", "secret1"}, {"secret1", "12345", "12345"}};
        int[] passwordToasts = {R.string.password_input_error_toast, R.string.password_not_same_toast,
                R.string.password_same_toast, R.string.password_length_error_toast};
        for (int i = 0; i < passwords.length; i++) {
            type(change, R.id.input_old_password, passwords[i][0]);
            type(change, R.id.input_password, passwords[i][1]);
            type(change, R.id.input_confirm_password, passwords[i][2]);
            click(change, R.id.next_step);
            assertToast(passwordToasts[i]);
        }
        assertTrue(server.received("/api/v1/change_password").isEmpty());
    }

    @Test
    public void emailMaskHidesFourCharactersOfLongPrefixes() {
        // Four characters or fewer stay as they are. Longer prefixes keep up to three leading
        // characters, then four stars, then the rest. So "alice" becomes a****, "abcdefg" becomes
        // abc****, and "abcdefghij" becomes abc****hij.
        assertEquals("abcd@x.com", ClientTools.getEmailWithMark("abcd@x.com"));
        assertEquals("a****@x.com", ClientTools.getEmailWithMark("alice@x.com"));
        assertEquals("abc****@x.com", ClientTools.getEmailWithMark("abcdefg@x.com"));
        assertEquals("abc****hij@x.com", ClientTools.getEmailWithMark("abcdefghij@x.com"));
        assertEquals("user", ClientTools.getEmailPrefix("user@mail.example"));
        assertEquals("@mail.example", ClientTools.getEmailPostfix("user@mail.example"));
    }

    // ---- helpers ----

    /** sdkLogin opens the login screen; the player picks the official (email) way. */
    private FlowLoginActivity openOfficialLogin() {
        // Empty login data makes sdkLogin start the login screen from the game's activity.
        bonjour.sdkLogin(new OData.BaseData());
        FlowLoginActivity login = startedActivity(activity, FlowLoginActivity.class);
        click(login, R.id.official_rect);
        return login;
    }

    private String codeFromToast() {
        // String.valueOf turns a missing toast into "null", so the wait simply keeps polling until
        // a toast ends in six digits.
        idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches(".*[0-9]{6}"));
        // Strips everything but digits, so the toast must hold no digits other than the code.
        return ShadowToast.getTextOfLatestToast().replaceAll("[^0-9]", "");
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private void assertToast(int id) {
        assertEquals(text(id), ShadowToast.getTextOfLatestToast());
    }
}

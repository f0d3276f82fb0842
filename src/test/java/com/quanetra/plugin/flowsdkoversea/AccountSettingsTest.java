/*
 * Opens the account settings screen through the Unity bridge after email and guest logins and
 * checks each row: masked account name, uid copy, privacy page, account deletion, password change
 * and account switch. Each test launches the game, logs in and calls sdkSwitchAccount. While a
 * user is logged in, that call starts the settings screen from the main activity; once the user is
 * logged out, it starts the login screen instead.
 */
package com.quanetra.plugin.flowsdkoversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.quanetra.plugin.flowsdkoversea.official.FlowLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest extends ScreenTestBase {
    /**
     * Account info handed to the bridge; the deletion screen gets it back unchanged as its
     * accountInfo extra.
     */
    private static final String INFO = "{\"allInfo\":\"[]\"}";

    private FlowAccountSettings open() {
        // The screen is started from the main activity, so startedActivity reads it from there.
        bonjour.sdkSwitchAccount(INFO);
        return startedActivity(activity, FlowAccountSettings.class);
    }

    /** The account screen from the bridge: account, uid copy, privacy page, deletion screen. */
    @Test
    public void accountScreenFromTheBridge() throws Exception {
        launchIn("");
        String uid = loginPassed("player.one@example.com");
        FlowAccountSettings screen = open();
        // The email is shown masked: the first three and last three characters of the local part
        // stay, with four asterisks between, so "player.one" becomes "pla****one".
        assertEquals("pla****one@example.com", textOf(screen, R.id.phone_number));
        assertEquals(uid, textOf(screen, R.id.uid));

        click(screen, R.id.copy_uid);
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(uid, clip.getPrimaryClip().getItemAt(0).getText().toString());
        // The toast is the uid followed by the copied message.
        assertEquals(uid + text(R.string.copyed), lastToast());

        click(screen, R.id.policy_area);
        assertTrue(openedPage().contains("privacy-policy"));

        click(screen, R.id.logoff_area);
        // The deletion screen is started from the settings screen itself, and the settings screen
        // closes.
        Intent logoff = shadowOf(screen).getNextStartedActivity();
        assertEquals(FlowLogoff.class.getName(), logoff.getComponent().getClassName());
        assertEquals(INFO, logoff.getStringExtra("accountInfo"));
        assertTrue(screen.isFinishing());
    }

    /** Password change for email accounts, switch account, and the login screen once logged out. */
    @Test
    public void emailAccountRows() throws Exception {
        launchIn("");
        loginPassed("player@example.com");
        FlowAccountSettings screen = open();
        click(screen, R.id.change_password_area);
        assertTrue(screen.isFinishing());
        // Password change closes settings and starts the login screen from the main activity with
        // action 1.
        Intent change = shadowOf(activity).getNextStartedActivity();
        assertEquals(FlowLoginActivity.class.getName(), change.getComponent().getClassName());
        assertEquals(1, change.getIntExtra("action", 0));

        screen = open();
        click(screen, R.id.switch_account);
        assertTrue(screen.isFinishing());
        // Switching logs the user out first, then opens the login screen from the main activity
        // with action 0.
        awaitMessage("NotifyLogout");
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(FlowLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(0, login.getIntExtra("action", 0));

        // With nobody logged in, the same bridge call opens the login screen instead of settings.
        bonjour.sdkSwitchAccount(INFO);
        startedActivity(activity, FlowLoginActivity.class);
    }

    /** A guest account has no password: a toast, and the screen stays until back. */
    @Test
    public void guestCannotChangePassword() throws Exception {
        launchIn("");
        // A visitor login makes a guest account with no email or password.
        Flow.getInstance().loginVisitor();
        awaitMessage("NotifyLogin");
        shadowOf(activity).getNextStartedActivity(); // the age gate of the new account
        FlowAccountSettings screen = open();
        assertEquals(text(R.string.guest_user), textOf(screen, R.id.phone_number));
        click(screen, R.id.change_password_area);
        // For a guest, password change only shows a toast and the screen stays open.
        assertEquals(text(R.string.third_no_change_psw), lastToast());
        assertFalse(screen.isFinishing());
        click(screen, R.id.back_btn);
        assertTrue(screen.isFinishing());
    }
}

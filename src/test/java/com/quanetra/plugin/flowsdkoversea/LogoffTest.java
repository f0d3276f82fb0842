/*
 * Robolectric tests of the FlowLogoff account-deletion screen, which each test opens directly with
 * an accountInfo extra after launching with an empty location and logging in an email account that
 * has already passed the age gate. Deletion goes in stages: the agreement must be ticked, a valid
 * role list is shown first, a further confirm opens a dialog, and agree sends the delete request.
 * The checks read views, the latest dialog and toast, Unity messages and the server's record of
 * the request.
 */
package com.quanetra.plugin.flowsdkoversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanetra.plugin.flowsdkoversea.official.FlowLogin;
import com.quanetra.sdkserver.SdkServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LogoffTest extends ScreenTestBase {

    /** The screen as the account screen starts it, with the accountInfo Unity gave. */
    private FlowLogoff open(String accountInfo) {
        Intent intent = new Intent(activity, FlowLogoff.class).putExtra("accountInfo", accountInfo);
        // setup runs the activity through create, start and resume, so its views and listeners are
        // ready before the first click.
        return Robolectric.buildActivity(FlowLogoff.class, intent).setup().get();
    }

    private static String roles() throws Exception {
        JSONArray roles = new JSONArray()
                .put(new JSONObject().put("server_name", "S1").put("role_name", "Ann").put("role_level", "12"))
                .put(new JSONObject().put("server_name", "S2").put("role_name", "Bob").put("role_level", "3"));
        // allInfo holds the role array serialized as a string inside the outer object, so the
        // screen must parse twice; two roles give three list children.
        return new JSONObject().put("allInfo", roles.toString()).toString();
    }

    private static void answer(Dialog dialog, int button) {
        // Buttons are looked up inside the dialog's own view, since they are not part of the
        // screen.
        dialog.findViewById(button).performClick();
    }

    /** Tick, role list, confirm dialog, deletion on the server, logout. */
    @Test
    public void deletesTheAccountAndLogsOut() throws Exception {
        launchIn("");
        String uid = loginPassed("leaver@example.com");
        // The token is read before deletion so the request can be matched against it.
        String token = FlowLogin.getInstance().getUserToken();
        FlowLogoff screen = open(roles());
        click(screen, R.id.agree_check);
        // With roles present, the first confirm only shows the role list; the delete dialog comes
        // from the second confirm.
        click(screen, R.id.confirm);
        ViewGroup list = screen.findViewById(R.id.role_info_linear);
        assertEquals(3, list.getChildCount()); // the heading, then a row per role
        // Rows follow the array order: child 1 is S1, Ann, level 12 and child 2 is Bob.
        assertEquals("Bob", textOf(list.getChildAt(2), R.id.roleinfo_name));
        assertEquals("S1", textOf(list.getChildAt(1), R.id.roleinfo_server));
        assertEquals("12", textOf(list.getChildAt(1), R.id.roleinfo_level));
        assertTrue(shown(screen, R.id.info_area));
        assertFalse(shown(screen, R.id.text_area));

        click(screen, R.id.confirm);
        answer(ShadowDialog.getLatestDialog(), R.id.agree);
        awaitMessage("NotifyLogout");
        JSONObject sent = server.last("/api/v1/user/delete").json();
        assertEquals(token, sent.getString("access_token"));
        assertEquals(Long.parseLong(uid), sent.getLong("sdk_user_id"));
        // A non-null delete time shows the server recorded the deletion, not merely received it.
        assertNotNull(server.deleteTimeOf(Long.parseLong(uid)));
        assertTrue(screen.isFinishing());
    }

    /** No tick: a toast; no role list: straight to the dialog; a refusal: its message, no logout. */
    @Test
    public void logoffSteps() throws Exception {
        launchIn("");
        loginPassed("stayer@example.com");
        // accountInfo that is not JSON yields no role list, so the first ticked confirm goes
        // straight to the dialog.
        FlowLogoff screen = open("not json");
        click(screen, R.id.confirm);
        assertEquals(text(R.string.agree_logoff_agreement), lastToast());
        click(screen, R.id.agree_check);
        // The second click unticks the box, so this confirm opens no dialog.
        click(screen, R.id.agree_check);
        click(screen, R.id.confirm);
        assertNull(ShadowDialog.getLatestDialog());

        click(screen, R.id.agree_check);
        click(screen, R.id.confirm);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        answer(dialog, R.id.disagree);
        assertFalse(dialog.isShowing());

        // With the token dead, the delete request fails and the test can observe the refusal path.
        server.killToken(FlowLogin.getInstance().getUserToken());
        click(screen, R.id.confirm);
        dialog = ShadowDialog.getLatestDialog();
        answer(dialog, R.id.agree);
        // The toast shows the server's message text.
        idleUntil(() -> "access token invalid".equals(lastToast()));
        assertFalse(dialog.isShowing());
        assertFalse(screen.isFinishing());
        assertTrue(messages("NotifyLogout").isEmpty());
        // The server's answer carries the token-invalid code, so the refusal came from the server
        // and not from the client.
        assertEquals(SdkServer.TOKEN_INVALID, new JSONObject(server.last("/api/v1/user/delete").response).getInt("code"));

        // the terms link covers its name and opens the deletion terms
        Spanned line = (Spanned) ((TextView) screen.findViewById(R.id.agreement_text)).getText();
        // The first clickable span is taken, and it should be the only link in the line.
        ClickableSpan link = line.getSpans(0, line.length(), ClickableSpan.class)[0];
        assertEquals(text(R.string.logoff_agreement_text), line.subSequence(line.getSpanStart(link), line.getSpanEnd(link)).toString());
        // onClick takes no view here; the page is started from the main activity, where openedPage
        // looks for it.
        link.onClick(null);
        assertTrue(openedPage().contains("account-deletion"));
    }
}

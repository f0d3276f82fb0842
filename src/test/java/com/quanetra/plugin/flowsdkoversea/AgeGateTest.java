/*
 * Exercises the age gate shown after a login, in its two forms: a birth-date field and a list of
 * four tick boxes. Tests log in through the base helpers, take the gate from the main activity and
 * fill it in. They then check the toast, the per-user key stored in the SDK's preferences, and
 * whether Unity and the server hear of a logout. The last test checks ClientTools' date and
 * country rules directly, setting the default locale and whereAmI and restoring the locale
 * afterwards.
 */
package com.quanetra.plugin.flowsdkoversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.quanetra.plugin.flowsdkoversea.official.FlowLogin;
import com.quanetra.plugin.flowsdkoversea.tools.ClientTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AgeGateTest extends ScreenTestBase {

    /**
     * Formats today's date moved back by the given number of years as yyyyMMdd; a negative count
     * gives a future date.
     */
    private static String birthYearsAgo(int years) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -years);
        return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
    }

    /**
     * The login before this call must already have started the gate from the main activity.
     */
    private FlowAgeGate enterBirth(String birth) {
        FlowAgeGate gate = startedActivity(activity, FlowAgeGate.class);
        ((EditText) gate.findViewById(R.id.input_birth)).setText(birth);
        click(gate, R.id.verify_agegate);
        return gate;
    }

    /** A new account in a listed country gives a birth date under 18: locked 24 h, logged out. */
    @Test
    public void underAgeLocksLoginForADay() throws Exception {
        launchIn("DE");
        server.addEmailAccount("kid@example.com", PW);
        String uid = login("kid@example.com");
        // Seconds since the epoch, the unit of the stored countdown, taken before the gate is
        // filled in.
        long now = System.currentTimeMillis() / 1000;

        FlowAgeGate gate = enterBirth(birthYearsAgo(10));
        assertEquals(text(R.string.agegate_under_18), lastToast());
        long until = prefs().getLong(FlowConst.FlowLocalData.AgeGateCountDown + uid, 0);
        // The lock ends 24 h ahead, 24 * 3600 = 86400 s after now, with 60 s allowed for the time
        // the test takes.
        assertTrue(until >= now + 24 * 3600 && until <= now + 24 * 3600 + 60);
        assertTrue(gate.isFinishing());
        awaitMessage("NotifyLogout");
        // The server receives a logout for the same uid.
        assertEquals(uid, server.await("/api/v1/logout", 1, 5000).get(0).json().get("sdk_user_id").toString());

        // a later login is refused
        FlowLogin.getInstance().VerifyLogin(1, null, null, null, "kid@example.com", PW, null, false);
        // A refused login sends a second NotifyLogout while NotifyLogin stays at one, so Unity is
        // not told of this login.
        idleUntil(() -> messages("NotifyLogout").size() == 2);
        assertEquals(1, messages("NotifyLogin").size());
        assertEquals(text(R.string.agegate_under_18), lastToast());
        assertFalse(FlowLogin.getInstance().getIsLogin());
        // No gate is started again while the lock lasts.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Listed country from the device locale: bad dates keep the gate open, adults are stored per user. */
    @Test
    public void birthDateFormStoresAdultsPerUser() throws Exception {
        launchIn("");
        server.addEmailAccount("a@example.com", PW);
        server.addEmailAccount("b@example.com", PW);
        String uid = login("a@example.com");
        // A 31st of February is rejected as invalid, and the gate stays open.
        FlowAgeGate gate = enterBirth("19900231");
        assertEquals(text(R.string.agegate_invaild_birth), lastToast());
        // A full back press, down then up, does not close the gate.
        gate.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        gate.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(gate.isFinishing());
        ((EditText) gate.findViewById(R.id.input_birth)).setText("19900131");
        click(gate, R.id.verify_agegate);
        assertTrue(gate.isFinishing());
        // The accepted date is stored as typed, keyed by uid.
        assertEquals("19900131", prefs().getString(FlowConst.FlowLocalData.AgeGate1 + uid, null));
        assertTrue(messages("NotifyLogout").isEmpty());

        // The same user is not asked again, while a different user on the same device gets the
        // gate.
        login("a@example.com");
        assertNull(shadowOf(activity).getNextStartedActivity());
        login("b@example.com");
        startedActivity(activity, FlowAgeGate.class);
    }

    /** Elsewhere four ticks, box 4 ticking all; only all four ticked store the pass. */
    @Test
    public void tickFormOutsideListedCountries() throws Exception {
        launchIn("JP");
        server.addEmailAccount("c@example.com", PW);
        String uid = login("c@example.com");
        FlowAgeGate gate = startedActivity(activity, FlowAgeGate.class);
        // This form has no birth field, and its third line states the age.
        assertNull(gate.findViewById(R.id.input_birth));
        assertEquals("I am 18 years of age or older.", textOf(gate, R.id.agreement_text_3));

        // Confirming with no boxes ticked gives the agree notice.
        click(gate, R.id.confirm);
        assertEquals(text(R.string.agegate_agree_notice), lastToast());
        // Box 4 ticks all four, so the next click on box 1 unticks it and confirm is refused.
        click(gate, R.id.agree_check_4);
        click(gate, R.id.agree_check_1);
        click(gate, R.id.confirm);
        assertFalse(gate.isFinishing());
        // Ticking box 1 again completes all four, and confirm closes the gate.
        click(gate, R.id.agree_check_1);
        click(gate, R.id.confirm);
        assertTrue(gate.isFinishing());
        // The tick form stores the fixed string "pass" under its own key, apart from the
        // birth-date key.
        assertEquals("pass", prefs().getString(FlowConst.FlowLocalData.AgeGate2 + uid, null));

        // the links cover their names and open their pages
        String[] pages = {"user-agreement", "privacy-policy"};
        int[] names = {R.string.user_agreement_text, R.string.privacy_agreement_text};
        int[] lines = {R.id.agreement_text_1, R.id.agreement_text_2};
        for (int i = 0; i < 2; i++) {
            Spanned line = (Spanned) ((TextView) gate.findViewById(lines[i])).getText();
            // The first clickable span in each line must cover exactly the localized name of its
            // document.
            ClickableSpan link = line.getSpans(0, line.length(), ClickableSpan.class)[0];
            assertEquals(text(names[i]), line.subSequence(line.getSpanStart(link), line.getSpanEnd(link)).toString());
            // Clicking the span opens a page whose address contains that document's name.
            link.onClick(null);
            assertTrue(openedPage().contains(pages[i]));
        }
    }

    /** ClientTools' rules: birth date yyyyMMdd (0 invalid, 1 under 18, 2 adult) and the country list. */
    @Test
    public void ageAndCountryRules() {
        // Invalid cases are null, seven and nine digits, month 13, a 30th of February, a 29th of
        // February in a non-leap year, a dashed format and a date one year ahead.
        for (String bad : new String[]{null, "1990011", "199001011", "19901301", "19900230", "20230229", "1990-1-1", birthYearsAgo(-1)}) {
            assertEquals(bad, 0, ClientTools.isValidDate(bad));
        }
        // The leap day of a leap year is valid, and a birth on that day is under 18.
        assertEquals(1, ClientTools.isValidDate("20240229"));
        // A birth exactly 18 years ago today counts as adult.
        assertEquals(2, ClientTools.isValidDate(birthYearsAgo(18)));
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -18);
        // One day later puts the 18th birthday tomorrow, so still under 18; two months before that
        // is adult.
        c.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(1, ClientTools.isValidDate(new SimpleDateFormat("yyyyMMdd").format(c.getTime())));
        c.add(Calendar.MONTH, -2);
        assertEquals(2, ClientTools.isValidDate(new SimpleDateFormat("yyyyMMdd").format(c.getTime())));

        Locale device = Locale.getDefault();
        try {
            Locale.setDefault(Locale.JAPAN);
            // Before whereAmI is set here, the device locale's country decides: Japan is not
            // listed and Germany is.
            assertFalse(ClientTools.IsMidTypeAgeGate());
            Locale.setDefault(Locale.GERMANY);
            assertTrue(ClientTools.IsMidTypeAgeGate());
            // Once set, whereAmI wins over the locale, so JP gives false even with a German
            // locale.
            ClientTools.whereAmI = "JP";
            assertFalse(ClientTools.IsMidTypeAgeGate());
            Locale.setDefault(Locale.JAPAN);
            // Listed codes give true even with a Japanese locale.
            for (String listed : new String[]{"AT", "GB", "SK", "US", "BR", "CA"}) {
                ClientTools.whereAmI = listed;
                assertTrue(listed, ClientTools.IsMidTypeAgeGate());
            }
            // The comparison is case-sensitive, so lowercase "de" is not listed.
            ClientTools.whereAmI = "de";
            assertFalse(ClientTools.IsMidTypeAgeGate());
        } finally {
            // The default locale is global, so it is restored for later tests.
            Locale.setDefault(device);
        }
    }
}

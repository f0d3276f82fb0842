/*
 * Tests PermissionManager's request flows. When the system asks for a rationale, a custom dialog
 * is shown before the system prompt; otherwise the system is asked directly. Also covered are a
 * JSON list request, a notifications-off prompt leading to notification settings, and, for a
 * legacy target SDK, an AlertDialog leading to app settings. PermissionManager keeps static state,
 * so @Before resets it and relaunches the activity. Requests are observed through the shadow
 * activity's last permission request and the latest dialog.
 */
package com.quanetra.plugin.nativeutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.calravik.fsgp.SdkTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest extends SdkTestBase {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

    @Before
    public void freshState() throws Exception {
        // A rationale or flag set in one test would otherwise carry into the next, because these
        // fields are static.
        PermissionManager.initialized = false;
        PermissionManager.rationales.clear();
        PermissionManager.notificationRationale = null;
        launchMain();
    }

    private PermissionsRequest lastRequest() {
        // Null until the activity has asked the system for anything.
        return shadowOf(activity).getLastRequestedPermission();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Clicks "yes" on the latest system dialog; its click arrives through the main looper. */
    private static void clickYes(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestShowsTheRationaleThenAsksTheSystem() {
        // Camera is not granted by default.
        assertFalse(PermissionManager.getPermissionSate(activity, CAMERA));
        // Making the system ask for a rationale is what routes the request through the custom
        // dialog.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        PermissionManager.requestPermission(activity, CAMERA);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Permission request", text(dialog, R.id.alert_title));
        assertEquals(activity.getString(R.string.permission_desc_camera), text(dialog, R.id.alert_text));
        assertEquals("Allow", text(dialog, R.id.agree));
        // Nothing is asked of the system while the dialog is showing.
        assertNull(lastRequest());

        dialog.findViewById(R.id.agree).performClick();
        assertFalse(dialog.isShowing());
        assertArrayEquals(new String[]{CAMERA}, lastRequest().requestedPermissions);
        // The system request uses request code 0.
        assertEquals(0, lastRequest().requestCode);

        // Once the permission is granted, asking again makes no new request, so the last request
        // stays the same object.
        PermissionsRequest asked = lastRequest();
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertTrue(PermissionManager.getPermissionSate(activity, CAMERA));
        PermissionManager.requestPermission(activity, CAMERA);
        assertSame(asked, lastRequest());
    }

    @Test
    public void ownRationaleAndTextsDeclineAndDirectRequest() {
        // A text set for the permission replaces the default camera description.
        PermissionManager.setRationale(CAMERA, "Photos for your avatar");
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        // This overload's last two arguments label the agree and disagree buttons.
        PermissionManager.requestPermission(activity, CAMERA, "Yes", "No");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Photos for your avatar", text(dialog, R.id.alert_text));
        assertEquals("Yes", text(dialog, R.id.agree));
        assertEquals("No", text(dialog, R.id.disagree));
        // Declining closes the dialog and asks the system nothing.
        dialog.findViewById(R.id.disagree).performClick();
        assertFalse(dialog.isShowing());
        assertNull(lastRequest());

        // The system asks for no rationale: straight to the system prompt.
        PermissionManager.requestPermission(activity, AUDIO);
        // No new dialog appears.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertArrayEquals(new String[]{AUDIO}, lastRequest().requestedPermissions);
    }

    @Test
    public void severalAtOnceAskForAllWhenOneIsMissing() {
        // With one of the two granted, both are still requested, in the JSON order.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        PermissionManager.requestPermissions(activity, "[\"" + CAMERA + "\",\"" + AUDIO + "\"]");
        PermissionsRequest asked = lastRequest();
        assertArrayEquals(new String[]{CAMERA, AUDIO}, asked.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(AUDIO);
        // With all granted nothing is requested. A malformed list requests nothing either, and the
        // test expects it not to throw.
        PermissionManager.requestPermissions(activity, "[\"" + CAMERA + "\",\"" + AUDIO + "\"]");
        PermissionManager.requestPermissions(activity, "not json");
        assertSame(asked, lastRequest());
    }

    @Test
    public void notificationsOffPromptOpensTheirSettings() {
        // Notifications start enabled under the shadow, so no prompt appears.
        PermissionManager.checkNotificationEnabled(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        PermissionManager.checkNotificationEnabled(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission request", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.permission_rationale_notification), shadowOf(dialog).getMessage().toString());
        // The positive button opens this package's notification settings.
        clickYes(dialog);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(activity.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void legacyTargetConfirmsThenOpensAppSettings() {
        // A target below 23 predates runtime permission requests, so the manager sends the user to
        // app settings instead.
        activity.getApplicationInfo().targetSdkVersion = 22;
        PermissionManager.requestPermission(activity, CAMERA);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission request", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.permission_desc_camera), shadowOf(dialog).getMessage().toString());
        // Nothing is opened before the user confirms.
        assertNull(shadowOf(activity).getNextStartedActivity());
        clickYes(dialog);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The settings screen is addressed by a package: URI.
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());

        // No rationale for this one: the settings open without asking.
        PermissionManager.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        // No new dialog appears, app settings open at once, and the system is never asked.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(lastRequest());
    }
}

/*
 * Drives the native proxy activity and the OAuth sign-in activity under Robolectric and reads what
 * they report to Unity. Each test first launches MainActivity and calls a static starter. It then
 * builds the proxy from the intent the main activity started and answers the picker, permission
 * prompt or page that the proxy opened. Results are checked two ways: as the intents the proxy
 * launched, and as the pipe-separated payloads recorded for each Unity object, in order of
 * arrival.
 */
package com.quanetra.plugin.androidnative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calravik.fsgp.MainActivity;
import com.calravik.fsgp.SdkTestBase;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidNativeProxyTest extends SdkTestBase {

    /** A media store that knows one video. */
    public static class Media extends ContentProvider {
        /**
         * Returning true marks the provider as loaded; each test that needs it registers it under
         * an authority with Robolectric.setupContentProvider.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection and selection and returns one row with a single _data
         * column, so any content URI under this authority resolves to the same file path.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            c.addRow(new Object[]{"/sdcard/DCIM/clip.mp4"});
            return c;
        }
        /**
         * The remaining operations do nothing and return null or zero.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Every test needs MainActivity up first, because the static starters launch the proxy from
     * the registered activity, which is where getNextStartedActivity looks.
     */
    @Before
    public void launch() throws Exception {
        launchMain();
    }

    /** Payloads one Unity object's method got, in order. */
    private static List<String> unity(String object, String method) {
        // Unlike messages() in the base class, this takes the object name, since the proxy reports
        // to AndroidCamera, PermissionsManager and AndroidNativeUtility.
        List<String> out = new ArrayList<>();
        // The shared list is read under its own lock, the same way the base class clears and reads
        // it.
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                if (m[0].equals(object) && m[1].equals(method)) {
                    out.add(m[2]);
                }
            }
        }
        return out;
    }

    private static <T extends Activity> T started(Activity from, Class<T> cls) {
        // Throws if nothing was started, because getComponent is called on a null intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the proxy's own start-up runs and it opens
        // whatever it asks for.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The picker the proxy opened, answered with the given result; returns the request. */
    private static IntentForResult answer(AndroidNativeProxy proxy, int resultCode, Intent data) {
        // getNextStartedActivityForResult removes the request from the queue, so each proxy is
        // answered once; receiveResult then hands the proxy the result for that same intent.
        IntentForResult asked = shadowOf(proxy).getNextStartedActivityForResult();
        shadowOf(proxy).receiveResult(asked.intent, resultCode, data);
        // The proxy closes itself after it handles the result, and every caller relies on that.
        assertTrue(proxy.isFinishing());
        return asked;
    }

    private static Intent picked(String uri) {
        // Pickers return the chosen item as the intent's data URI.
        return new Intent().setData(Uri.parse(uri));
    }

    /** The sign-in screen for redirect http://localhost, and its consent page. */
    private ActivityController<OAuthProxyActivity> oauth() {
        // The starter launches from the registered main activity, so the sign-in screen is built
        // from the intent found there.
        OAuthProxyActivity.StartGenerateRefreshTokenRequest("http://localhost", "client-1");
        return Robolectric.buildActivity(OAuthProxyActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    private static WebView page(OAuthProxyActivity oauth) {
        // The WebView is expected as the first child of the content frame; the cast fails if some
        // other view is there.
        return (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void imagePickSendsItsPathToUnity() {
        // The picker request comes from the proxy, not from the main activity, so it is read
        // through started and answer.
        AndroidNativeProxy.startImageChooserProxy();
        AndroidNativeProxy proxy = started(activity, AndroidNativeProxy.class);
        IntentForResult asked = answer(proxy, Activity.RESULT_OK, picked("file:///sdcard/Pictures/a.png"));
        // The request code is pinned; each starter in these tests uses its own fixed code.
        assertEquals(291, asked.requestCode);
        // The proxy's request wraps the real pick intent under EXTRA_INTENT, so the action and
        // MIME type are read from the inner intent.
        Intent pick = asked.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The payload is the result code (-1 is RESULT_OK), then the file path with the file
        // scheme removed.
        assertEquals(List.of("-1|/sdcard/Pictures/a.png"), unity("AndroidCamera", "OnImagePickedCallback"));
        // An image result must not reach the video callback.
        assertTrue(unity("AndroidCamera", "OnVideoPickedCallback").isEmpty());
    }

    @Test
    public void severalImagesOrNoneReportTheirResult() {
        AndroidNativeProxy.startImagesChooserProxy();
        AndroidNativeProxy proxy = started(activity, AndroidNativeProxy.class);
        Intent two = new Intent();
        // ClipData carries multiple picks: the item from newRawUri is the first image, and addItem
        // appends the second.
        two.setClipData(ClipData.newRawUri("", Uri.parse("file:///sdcard/a.png")));
        two.getClipData().addItem(new ClipData.Item(Uri.parse("file:///sdcard/b.png")));
        IntentForResult asked = answer(proxy, Activity.RESULT_OK, two);
        assertEquals(2930, asked.requestCode);
        // The multi-image request sets EXTRA_ALLOW_MULTIPLE on the wrapped intent.
        assertTrue(asked.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                .getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Each picked path follows the result code, separated by '|', in ClipData order.
        assertEquals(List.of("-1|/sdcard/a.png|/sdcard/b.png"), unity("AndroidCamera", "OnImagesPickedCallback"));

        AndroidNativeProxy.startImageChooserProxy();
        // A cancel with no data still reports, starting with 0 for RESULT_CANCELED.
        answer(started(activity, AndroidNativeProxy.class), Activity.RESULT_CANCELED, null);
        assertEquals(List.of("0|0"), unity("AndroidCamera", "OnImagePickedCallback"));
    }

    @Test
    public void videoPickReadsTheMediaPathAndShareOpensTheChooser() {
        // Registers Media under media.test, so the picked content URI below resolves through its
        // _data column.
        Robolectric.setupContentProvider(Media.class, "media.test");
        AndroidNativeProxy.startVideoChooserProxy();
        IntentForResult asked = answer(started(activity, AndroidNativeProxy.class), Activity.RESULT_OK,
                picked("content://media.test/video/42"));
        assertEquals(5, asked.requestCode);
        // For a content URI, the reported path is the provider's _data value, not the path part of
        // the URI.
        assertEquals(List.of("-1|/sdcard/DCIM/clip.mp4"), unity("AndroidCamera", "OnVideoPickedCallback"));

        // Sharing first runs a video pick in a fresh proxy and then opens a share chooser from
        // that same proxy.
        AndroidNativeProxy.getVideoAndStartSharing("Look at this", "Share clip");
        AndroidNativeProxy proxy = started(activity, AndroidNativeProxy.class);
        assertEquals(6, answer(proxy, Activity.RESULT_OK, picked("file:///sdcard/c.mp4")).requestCode);
        // The chooser is started with a plain start from the proxy after the pick, and its title
        // is the starter's second argument.
        Intent chooser = shadowOf(proxy).getNextStartedActivity();
        assertEquals("Share clip", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Look at this", send.getStringExtra(Intent.EXTRA_TEXT));
        // A file URI is sent as the stream unchanged, and the first argument becomes the shared
        // text.
        assertEquals(Uri.parse("file:///sdcard/c.mp4"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // The count stays at one, which shows the sharing pick does not report to Unity's video
        // callback.
        assertEquals(1, unity("AndroidCamera", "OnVideoPickedCallback").size());
    }

    @Test
    public void returningFromThePickerDoesNotOpenItAgain() {
        AndroidNativeProxy.startVideoChooserProxy();
        ActivityController<AndroidNativeProxy> proxy = Robolectric.buildActivity(AndroidNativeProxy.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        // Setting up the proxy starts the chooser once, and reading it here empties the queue.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(proxy.get()).getNextStartedActivity().getAction());
        // Leaving and returning runs onRestart and onResume again; a second chooser request would
        // show up in the assertion below.
        proxy.pause().stop().restart().resume();
        assertNull(shadowOf(proxy.get()).getNextStartedActivity());
    }

    @Test
    public void shareOfAPickedContentVideoSendsItsUri() {
        Robolectric.setupContentProvider(Media.class, "media.test");
        AndroidNativeProxy.getVideoAndStartSharing("Look at this", "Share clip");
        AndroidNativeProxy proxy = started(activity, AndroidNativeProxy.class);
        answer(proxy, Activity.RESULT_OK, picked("content://media.test/video/42"));
        Intent send = shadowOf(proxy).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // Unlike the video callback, sharing passes the content URI itself, not the _data path
        // that Media would give.
        assertEquals(Uri.parse("content://media.test/video/42"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void permissionsBridgedIntentAndTwitterUrl() {
        // Permission names arrive as one '|'-separated string and are requested as an array in the
        // same order.
        AndroidNativeProxy.startPermisionsRequestProxy("android.permission.CAMERA|android.permission.RECORD_AUDIO");
        AndroidNativeProxy proxy = started(activity, AndroidNativeProxy.class);
        String[] asked = shadowOf(proxy).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, asked);
        // The grant results are fed in directly: 0 is PERMISSION_GRANTED and -1 is
        // PERMISSION_DENIED.
        proxy.onRequestPermissionsResult(123, asked, new int[]{0, -1});
        // The payload lists the names, then '%', then each result in the same order.
        assertEquals(List.of("android.permission.CAMERA|android.permission.RECORD_AUDIO|%|0|-1"),
                unity("PermissionsManager", "OnPermissionsResult"));
        assertTrue(proxy.isFinishing());

        // A caller's own intent and request code pass through the proxy unchanged.
        AndroidNativeProxy.startProxyForResult(new Intent("com.example.PICK"), 77);
        IntentForResult bridged = answer(started(activity, AndroidNativeProxy.class), Activity.RESULT_OK, null);
        assertEquals("com.example.PICK", bridged.intent.getAction());
        assertEquals(77, bridged.requestCode);

        // The sign-in URL is opened with ACTION_VIEW for a result under its own fixed request
        // code.
        AndroidNativeProxy.StartTwitterProxyActivity("https://twitter.example/authorize?t=1");
        IntentForResult twitter = answer(started(activity, AndroidNativeProxy.class), Activity.RESULT_CANCELED, null);
        assertEquals(Intent.ACTION_VIEW, twitter.intent.getAction());
        assertEquals("https://twitter.example/authorize?t=1", twitter.intent.getDataString());
        assertEquals(3, twitter.requestCode);
        // A cancelled result from this request does not reach the video callback.
        assertTrue(unity("AndroidCamera", "OnVideoPickedCallback").isEmpty());
    }

    @Test
    public void notificationClickCancelsItAndRelaunchesTheGame() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A live notification with id 7 lets the test see the proxy cancel it.
        nm.notify(7, new Notification.Builder(activity, "game").build());
        // The notification's data is nested as an intent inside the "bundle" extra, and ID_KEY is
        // put there as an int.
        Intent inner = new Intent().putExtra("ID_KEY", 7).putExtra("USER_INFO", "gift").putExtra("EXTEND", "x");
        // With this action, setting up the proxy handles the intent as a notification click, with
        // no static starter involved.
        Intent open = new Intent(activity, AndroidNativeProxy.class)
                .setAction("com.quanetra.plugin.androidnative.local.intent.OPEN").putExtra("bundle", inner);
        AndroidNativeProxy proxy = Robolectric.buildActivity(AndroidNativeProxy.class, open).setup().get();
        // The notification whose id came in ID_KEY has been cancelled.
        assertEquals(0, nm.getActiveNotifications().length);
        Intent relaunch = shadowOf(proxy).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.getBooleanExtra(AndroidNativeProxy.APP_ACTIVATED_BY_NOTIFICATOIN, false));
        assertEquals("gift", relaunch.getStringExtra(AndroidNativeProxy.NOTIFICATION_USER_INFO));
        assertEquals("x", relaunch.getStringExtra("EXTEND"));
        // ID_KEY goes back to the game as the string "7", though it came in as an int.
        assertEquals("7", relaunch.getStringExtra("ID_KEY"));
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void oauthRedirectSendsTheCodeAndLeavingWithoutOneSendsZero() {
        OAuthProxyActivity.StartGenerateRefreshTokenRequest("http://localhost", "client-1");
        // The intent is kept so that a second sign-in screen can be built from it below.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<OAuthProxyActivity> oauth = Robolectric.buildActivity(OAuthProxyActivity.class, intent).setup();
        WebView web = (WebView) ((ViewGroup) oauth.get().findViewById(android.R.id.content)).getChildAt(0);
        String page = shadowOf(web).getLastLoadedUrl();
        // The consent page is Google's OAuth authorize endpoint, read as the last URL the WebView
        // loaded.
        assertTrue(page, page.startsWith("https://accounts.google.com/o/oauth2/auth?"));
        // redirect_uri and client_id are appended at the end, unencoded, from the starter's two
        // arguments.
        assertTrue(page, page.endsWith("&redirect_uri=http://localhost&client_id=client-1"));
        // A page start away from the redirect URI reports nothing, as the single message below
        // shows.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://accounts.google.com/o/oauth2/approval", null);
        // Reaching the redirect with a code finishes the screen; the code is taken up to '#', so
        // "4/abc#" gives "4/abc".
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://localhost?code=4/abc#", null);
        assertTrue(oauth.get().isFinishing());
        oauth.pause().stop();
        // Stopping a screen that already reported a code adds no "0"; the payload is 1, then the
        // code.
        assertEquals(List.of("1|4/abc"), unity("AndroidNativeUtility", "RefreshTokenCodeReceived"));

        oauth = Robolectric.buildActivity(OAuthProxyActivity.class, intent).setup();
        // Finishing without reaching the redirect and then stopping reports 0.
        oauth.get().finish();
        oauth.pause().stop();
        assertEquals(List.of("1|4/abc", "0"), unity("AndroidNativeUtility", "RefreshTokenCodeReceived"));
    }

    @Test
    public void oauthCodeLastInTheRedirectIsSentWhole() {
        WebView web = page(oauth().get());
        // When the code ends the URL with no '#', it is taken to the end and reported as soon as
        // the page starts.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://localhost?code=4/abc", null);
        assertEquals(List.of("1|4/abc"), unity("AndroidNativeUtility", "RefreshTokenCodeReceived"));
    }

    @Test
    public void oauthDenialReportsTheFailure() {
        ActivityController<OAuthProxyActivity> oauth = oauth();
        WebView web = page(oauth.get());
        // An error parameter instead of a code finishes the screen.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://localhost?error=access_denied", null);
        assertTrue(oauth.get().isFinishing());
        oauth.pause().stop();
        // The failure is reported as a bare 0, the same as leaving without a code.
        assertEquals(List.of("0"), unity("AndroidNativeUtility", "RefreshTokenCodeReceived"));
    }

    @Test
    public void oauthSwitchingAppsKeepsThePageAndReportsNothing() {
        ActivityController<OAuthProxyActivity> oauth = oauth();
        WebView web = page(oauth.get());
        // Pausing and stopping without finishing, as when switching apps, must report nothing.
        oauth.pause().stop();
        assertTrue(unity("AndroidNativeUtility", "RefreshTokenCodeReceived").isEmpty());
        oauth.restart().resume();
        // The same WebView instance survives the restart, so the consent page is not rebuilt.
        assertSame(web, page(oauth.get()));
    }
}

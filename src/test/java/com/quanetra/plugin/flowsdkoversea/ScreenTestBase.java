package com.quanetra.plugin.flowsdkoversea;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calravik.fsgp.SdkTestBase;
import com.quanetra.plugin.flowsdkoversea.tools.ClientTools;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

/** Launch with a dev-file location, and log in by email as the login screen does. */
abstract class ScreenTestBase extends SdkTestBase {

    @Before
    @After
    public void forgetLocation() {
        ClientTools.whereAmI = "";
    }

    /** Launches, sets the dev file's location (empty keeps the device's country), runs sdkInit. */
    protected void launchIn(String location) throws Exception {
        launchMain();
        File file = new File(activity.getExternalFilesDir("/bundles/android/"), "Trojan&Horse&SDK");
        JSONObject dev = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        dev.put("location", location);
        try (FileWriter w = new FileWriter(file)) {
            w.write(dev.toString());
        }
        bonjour.sdkInit();
        awaitMessage("NotifyInitFinish");
    }

    /** A new email account that has passed the age gate before, logged in; gives the uid. */
    protected String loginPassed(String email) {
        long uid = server.addEmailAccount(email, PW);
        prefs().edit().putString(FlowConst.FlowLocalData.AgeGate2 + uid, "pass").commit();
        return login(email);
    }

    protected String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String textOf(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String textOf(Activity screen, int id) {
        return textOf(screen.getWindow().getDecorView(), id);
    }

    /** The agreement page that showAgreement opened from the main activity. */
    protected String openedPage() {
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.quanetra.plugin.utils.FlowWebView.class.getName(), page.getComponent().getClassName());
        return page.getStringExtra("url");
    }

    protected static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}

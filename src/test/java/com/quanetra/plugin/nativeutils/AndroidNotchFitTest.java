/*
 * Checks the top offsets AndroidNotchFit reports for full-screen and translucent layouts. Without
 * a cutout, both must equal the platform status bar height. With the shadowed window's 90 px top
 * cutout, both must be 90.
 */
package com.quanetra.plugin.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Insets;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.calravik.fsgp.SdkTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidNotchFitTest extends SdkTestBase {

    /** Windows on a screen with a 90 px notch at the top. */
    @Implements(className = "android.view.ViewRootImpl", isInAndroidSdk = false)
    public static class NotchedWindow extends ShadowViewRootImpl {
        /**
         * Every window reports one cutout with a 90 px top safe inset and a bounding box 400 to
         * 680 px wide, 0 to 90 px tall; the other sides are zero.
         */
        @Implementation
        protected WindowInsets getWindowInsets(boolean forceConstruct) {
            DisplayCutout notch = new DisplayCutout(Insets.of(0, 90, 0, 0), null, new Rect(400, 0, 680, 90), null, null);
            return new WindowInsets.Builder().setDisplayCutout(notch).build();
        }
    }

    /**
     * Each fit call hands back its offset through a callback that may run later, so the method
     * idles until both have arrived. The two values are equal in each test, so their arrival order
     * cannot change the outcome.
     */
    private List<Integer> offsets() throws Exception {
        launchMain();
        List<Integer> offsets = new ArrayList<>();
        AndroidNotchFit.notchFitFullScreen(activity, offsets::add);
        AndroidNotchFit.notchFitTranslucent(activity, offsets::add);
        idleUntil(() -> offsets.size() == 2);
        return offsets;
    }

    @Test
    public void noNotchGivesTheStatusBarHeight() throws Exception {
        List<Integer> offsets = offsets();
        int statusBar = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        // Guards against a missing resource, which would otherwise let the comparison pass as 0
        // equals 0.
        assertTrue(statusBar > 0);
        assertEquals(List.of(statusBar, statusBar), offsets);
    }

    @Test
    @Config(shadows = NotchedWindow.class)
    public void aNotchGivesItsHeight() throws Exception {
        assertEquals(List.of(90, 90), offsets());
    }
}

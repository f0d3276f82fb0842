// Stand-in for the notch library build that AndroidNotchFit calls (not available here): the
// status bar height.
package com.taltarex.notchfit.utils;

import android.app.Activity;
import android.content.res.Resources;

public class SizeUtils {

    private SizeUtils() {
    }

    /**
     * The status bar height in pixels, from the system dimension "status_bar_height"; 0 when the
     * system has none.
     */
    public static int a(Activity activity) {
        Resources resources = activity.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}

// Stand-in for the notch library build that AndroidNotchFit calls (not available here):
// NotchFit.a reads the display cutout of the activity's window and answers the callback once.
package com.taltarex.notchfit;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.taltarex.notchfit.args.NotchProperty;
import com.taltarex.notchfit.args.NotchScreenType;
import com.taltarex.notchfit.core.OnNotchCallBack;

public class NotchFit {
    private static final String TAG = "NotchFit";

    private NotchFit() {
    }

    /**
     * Reads the cutout from the window's insets and calls callBack once with it. The insets are
     * only known once the decor view is attached to its window, so before that the read is posted
     * to the decor view and runs when it attaches. Below Android 9 there is no cutout API and the
     * answer is "no notch". The screen type is only logged: this stand-in reads, it does not
     * change the window.
     */
    public static void a(final Activity activity, final NotchScreenType screenType, final OnNotchCallBack callBack) {
        final View decorView = activity.getWindow().getDecorView();
        if (decorView.isAttachedToWindow()) {
            answer(decorView, screenType, callBack);
        } else {
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    answer(decorView, screenType, callBack);
                }
            });
        }
    }

    private static void answer(View decorView, NotchScreenType screenType, OnNotchCallBack callBack) {
        NotchProperty property = read(decorView);
        Log.d(TAG, screenType + ": " + property);
        if (callBack != null) {
            callBack.onNotchReady(property);
        }
    }

    private static NotchProperty read(View decorView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return new NotchProperty(false, 0);
        }
        WindowInsets insets = decorView.getRootWindowInsets();
        DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
        if (cutout == null) {
            return new NotchProperty(false, 0);
        }
        boolean notch = !cutout.getBoundingRects().isEmpty();
        return new NotchProperty(notch, Math.max(0, cutout.getSafeInsetTop()));
    }
}

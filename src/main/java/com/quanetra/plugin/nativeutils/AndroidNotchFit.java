/*
 * Reports a screen offset height to an IntCallback for full-screen or translucent layouts. Both
 * methods post the work to the UI thread and pass the activity and a screen type to NotchFit.a. In
 * the OnNotchCallBack they take notchProperty.b() when notchProperty.e() is true, and
 * SizeUtils.a(activity) otherwise. The two methods differ only in the screen type and the log tag.
 */
package com.quanetra.plugin.nativeutils;

import android.app.Activity;
import android.util.Log;

import com.taltarex.notchfit.NotchFit;
import com.taltarex.notchfit.args.NotchProperty;
import com.taltarex.notchfit.args.NotchScreenType;
import com.taltarex.notchfit.core.OnNotchCallBack;
import com.taltarex.notchfit.utils.SizeUtils;

public class AndroidNotchFit {
    public static void notchFitFullScreen(final Activity activity, final IntCallback callback) {
        // A null activity returns at once, without calling the callback.
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NotchFit.a(activity, NotchScreenType.FULL_SCREEN, new OnNotchCallBack() {
                    @Override
                    public void onNotchReady(NotchProperty notchProperty) {
                        int offsetHeight = 0;
                        if (notchProperty.e()) {
                            offsetHeight = notchProperty.b();
                        } else {
                            offsetHeight = SizeUtils.a(activity);
                        }
                        Log.e("--notchfit full", String.valueOf(offsetHeight));
                        // A null callback is allowed; the height is then only logged.
                        if (callback != null) {
                            callback.onCallback(offsetHeight);
                        }
                    }
                });
            }
        });
    }

    /**
     * Same flow as notchFitFullScreen, using NotchScreenType.TRANSLUCENT.
     */
    public static void notchFitTranslucent(final Activity activity, final IntCallback callback) {
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NotchFit.a(activity, NotchScreenType.TRANSLUCENT, new OnNotchCallBack() {
                    @Override
                    public void onNotchReady(NotchProperty notchProperty) {
                        int offsetHeight = 0;
                        if (notchProperty.e()) {
                            offsetHeight = notchProperty.b();
                        } else {
                            offsetHeight = SizeUtils.a(activity);
                        }
                        Log.e("--notchfit trans", String.valueOf(offsetHeight));
                        if (callback != null) {
                            callback.onCallback(offsetHeight);
                        }
                    }
                });
            }
        });
    }

}
